/*
 * Converts one cube measure into a CubeDefinition.Measure. init() decides whether the measure can
 * be mapped and, if so, expands its SQL template, filling cvColumns with the column references it
 * uses. convert() then builds the measure from that template and those columns, logging the
 * mapping, the expression and each column. If init() found the measure unmappable, convert() logs
 * and throws instead.
 */
package com.zalnenex.mdx.cvbridge;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.ibm.zalnenex.olap.api.OCColumn;
import com.ibm.zalnenex.olap.api.OCMeasure;

import java.util.Vector;

public class MeasureConverter
{
    //cube views measure being converted
    private OCMeasure 				    cvMeasure;

    IBridgeMessageManager               messageMgr;

    //set by init() to whether the measure can be mapped
    private boolean 					measureCanMap	= false;

    // store the expression and columns for this measure
    private String						sqlExpressionTemplate;
    /**
     * Filled by init() through template expansion; convert() turns it into table columns and
     * dump() prints each entry as schema.table.column.
     */
    private Vector						cvColumns;

    public MeasureConverter(OCMeasure cvMeasure, IBridgeMessageManager messageMgr)
    {
        this.cvMeasure	= cvMeasure;
        this.messageMgr = messageMgr;
        this.cvColumns = new Vector();
        // Starts empty, so dump() prints an empty template for a measure that cannot be mapped,
        // since init() replaces it only on success.
        this.sqlExpressionTemplate = new String();
    }

    public void init()
    {
        measureCanMap = measureCanMap(cvMeasure);
        if(measureCanMap)
            sqlExpressionTemplate =	cvMeasure.expandTemplateToColumnRefs(cvColumns, true);
    }
    /**
     * A measure can be mapped if it has at most one aggregation; with none,
     * every variable must itself be a measure that can be mapped (checked recursively).
     */
    private static boolean	measureCanMap(OCMeasure cvMeasure)
    {
        // Examples: one aggregation returns true and two return false. With no aggregations,
        // variables [a mappable measure, a column] return false because of the column, and no
        // variables at all return true.
        boolean canMap = true;
        if ( cvMeasure.getAggregations().size() > 1)
        {
             canMap = false;
        }
        //no aggregation means the nested measures have to be checked
        else if ( cvMeasure.getAggregations().size() == 0)
        {
            Vector childVar =  cvMeasure.getSqlExpression().getVariables();
            for (int i=0; i<childVar.size(); i++)
            {
                Object cvObject = childVar.elementAt(i);
                if (cvObject instanceof OCMeasure)
                {
                    // A nested measure that cannot map ends the check at once, while a non-measure
                    // variable only clears canMap and the loop goes on.
                    if (!measureCanMap((OCMeasure)cvObject))
                        return false;
                    else
                    {
                        continue; //remains true
                    }
                }
                else
                    canMap = false;
            }
        }

        return canMap;
    }
    //returns true if init() found that the measure can be mapped, else false
    public boolean cvMeasureCanBeMapped()
    {
        return measureCanMap;
    }

    public void dump()
    {
        System.out.println("MeasureConverter.dump(), measure: " + cvMeasure.getName());
        System.out.println(" Template: " + sqlExpressionTemplate);

        for (int i = 0; i < cvColumns.size(); i++)
        {
           OCColumn col = (OCColumn) cvColumns.elementAt(i);
           String colFullName = col.getTable().getSchema().getName() + "." + col.getTable().getName() + "." +
                   col.getName();
           System.out.println(colFullName);
        }
    }

    public CubeDefinition.Measure convert(boolean useBusinessName)
        throws CubeException
    {
        // measureCanMap starts false, so this also rejects a converter whose init() was never
        // called.
        if(measureCanMap != true)
        {
            messageMgr.logMessage(  "CVB_CANNOT_CONVERT", 				//CubeViews Bridge cannot convert object.
                                  new Object[] { cvMeasure.getName(), "Measure" },
                                  6,
                                  null);

            throw new CubeException.CubeViewsBridgeCannotConvertException (cvMeasure.getName(), "Measure");
        }
        CubeDefinition.Measure	measure	= new CubeDefinition.Measure();

        if(useBusinessName)
        {
            measure.setMeasureName(cvMeasure.getBusinessName());
        }
        else
            measure.setMeasureName(cvMeasure.getName());

        // Converted once and used both for the expression and for the per-column messages below.
        CubeDefinition.TableColumn dirColumns[] = CubeConverter.toCubeDefTableColumn(cvColumns);
        measure.setExpression(sqlExpressionTemplate, dirColumns);

        //Issuing message for successfully mapped object
        messageMgr.logMessage("CVB_INFO_MISC_MAPPED",
                              new Object[] { cvMeasure.getName(), "MEASURE", measure.getMeasureName() },
                              2,
                             null);

        messageMgr.logMessage("CVB_INFO_EXPRESSION",
                new Object[] { cvMeasure.getName(), "MEASURE", sqlExpressionTemplate},
                2,
                null);

         // Each column gets its own message numbered from 1, written as table.column. For example,
         // a template over two columns logs numbers 1 and 2.
         for (int i=0; i < dirColumns.length; i++ )
         {
             String columnRef = dirColumns[i].getTable() + "." + dirColumns[i].getColumn();
             messageMgr.logMessage("CVB_INFO_EXPR_VAR",
                   new Object[] { new Integer(i+1),  sqlExpressionTemplate, columnRef },
                   2,
                   null);
         }

        return measure;
    }

    /**
     * Null gives false; otherwise the result comes from OCMeasure.equals rather than from
     * comparing names.
     */
    public boolean isSameMeasure(OCMeasure referencedMeasure)
    {
        if (referencedMeasure == null)
        	return false;
    	
        return this.cvMeasure.equals(referencedMeasure);
    }
}
