/*
 * Evaluates a list of calculated cells and stores each result in one of two ways. In intermediate
 * mode the raw AbstractValue is written to the ICubeResultSet under the cell's mAddr address,
 * where later lookups can read it. Otherwise the value becomes a display object written under
 * mCellLoc, to the CubeResultSet when one is given and else to the ICubeResultSet. Numbers and
 * errors are kept as they are, dates are formatted in the server locale, and anything else goes
 * through toString. The constructor flag decides whether an error result in intermediate mode is
 * raised as infinite recursion.
 */
package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.ICubeResultSet;
import com.zalnenex.mdx.compiler.EvaluationContext;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.ibm.icu.text.DateFormat;

import java.util.ArrayList;
import java.util.Date;

public class IntermediateExecutionPlan
{
    public IntermediateExecutionPlan(boolean resultSetForCalcCell)
    {
        mResultSetForCalcCell = false;
        mResultSetForCalcCell = resultSetForCalcCell;
    }

    /**
     * Cells are evaluated in list order, so in intermediate mode a value stored for an earlier
     * cell can be read back through the result set while a later cell is evaluated. As the
     * assertion below requires, intermediate callers pass null for the CubeResultSet.
     */
    public void processCalculatedCells(EvaluationContext evaluationcontext, ArrayList arraylist, ICubeResultSet icuberesultset, CubeResultSet cuberesultset, boolean intermediate)
        throws CubeException{

        for(int i = 0; i < arraylist.size(); i++)
        {
            CalculatedCell calculatedcell = (CalculatedCell)arraylist.get(i);
            AbstractValue abstractvalue = calculatedcell.evaluateCell(evaluationcontext);
            if (intermediate)
            {
                // An error value is fatal only when this plan serves calculated-cell evaluation;
                // otherwise it is stored like any other value.
                if (abstractvalue.isErrorValue() && mResultSetForCalcCell)
                    throw new CubeException.CalcCellHasInfiniteRecursion();
                assert cuberesultset == null;
                icuberesultset.setResultValue(calculatedcell.getCellLocation().mAddr.mAddress, abstractvalue);
            } else
            {
                // A null or missing result becomes an empty cell: addCell gets true as its third
                // argument here, and false for real values below.
                if (abstractvalue == null || abstractvalue.isMissingValue())
                {
                    if (cuberesultset != null)
                        cuberesultset.addCell(calculatedcell.getCellLocation().mCellLoc, null, true);
                    else
                        icuberesultset.setResultValue(calculatedcell.getCellLocation().mCellLoc, null);
                } else
                {
                    Object obj = abstractvalue.getObjectValue();
                    if ((obj instanceof Number) || (obj instanceof ErrorValue))
                    {
                        // numbers and errors are passed on unchanged
                    } else
                    if(obj instanceof Date) {
                            // Dates are formatted with date style 2 in the server locale, so the
                            // stored value is a String rather than a Date.
                            DateFormat df = DateFormat.getDateInstance(2, CubeMessage.getServerLocale());
                            obj = df.format((Date)obj);
                    }else
                    {
                        obj = obj.toString();
                    }
                    if (cuberesultset != null)
                        cuberesultset.addCell(calculatedcell.getCellLocation().mCellLoc, obj, false);
                    else
                        icuberesultset.setResultValue(calculatedcell.getCellLocation().mCellLoc, obj);
                }
            }
        }
    }

    private boolean mResultSetForCalcCell;
    static Class intermediateExecutionPlanClass;

    /**
     * Loads a class by name, turning the checked ClassNotFoundException into a
     * NoClassDefFoundError whose cause is the original exception.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
