/*
 * Converts one OCJoin into a join entry on a CubeDefinition.Dimension. init() must run first: it
 * reads the predicate template and its column references and marks the join mappable only when it
 * is an inner join. convert() then writes the template and columns either as the dimension's fact
 * join or as a join between two schema-qualified tables, depending on the flag given at
 * construction, and logs each predicate column.
 */
package com.zalnenex.mdx.cvbridge;

import com.zalnenex.mdx.CubeDefinition.Dimension;
import com.zalnenex.mdx.CubeDefinition.TableColumn;
import com.zalnenex.mdx.CubeException;
import com.ibm.zalnenex.olap.api.OCColumn;
import com.ibm.zalnenex.olap.api.OCJoin;
import com.ibm.zalnenex.olap.api.OCTable;

import java.util.Vector;

public class JoinConverter
{
   private OCJoin    cvJoin;
   private boolean   isFact2DimJoin;
   IBridgeMessageManager   messageMgr;
   /**
    * Stays false until init() finds an inner join; convert() throws while it is false.
    */
   private boolean   joinCanMap = false;
   private String      joinPredicateSqlExpressionTemplate;
   /**
    * Passed to getPredicateTemplateAndColumnRefs in init(); convert() and dump() then read its
    * entries as OCColumn references.
    */
   private Vector  cvJoinPredicateColumns;  
   
   public JoinConverter(OCJoin cvJoin, boolean isFact2DimJoin, IBridgeMessageManager messageMgr )
   {
      this.cvJoin    = cvJoin;
      this.isFact2DimJoin = isFact2DimJoin;
      this.messageMgr = messageMgr;
      this.cvJoinPredicateColumns = new Vector();
   }
   
   public void init()
   {
      // Get join predicate template and the columns it refers to
      joinPredicateSqlExpressionTemplate = cvJoin.getPredicateTemplateAndColumnRefs(cvJoinPredicateColumns); 

      // only inner joins can be converted
      if( cvJoin.getType() != com.ibm.zalnenex.olap.api.OCJoin.Type.INNER )
         joinCanMap = false;
      else
         joinCanMap = true;
   }
   
   public boolean cvJoinCanBeMapped()
   {
      return joinCanMap;
   }

   public void dump()
   {
      System.out.println("JoinConverter.dump(), join: " + cvJoin.getName());
      System.out.println(" PredicateTemplate: " + this.joinPredicateSqlExpressionTemplate);
      
      OCColumn col;
      for( int i = 0; i < cvJoinPredicateColumns.size(); i++) 
      {
         col = (OCColumn)cvJoinPredicateColumns.elementAt(i);
         System.out.println( col.getTable().getSchema().getName() + "." + col.getTable().getName() + "." + col.getName() );
      }
   }

   public void convert(Dimension dim) throws CubeException 
   {
      if( !joinCanMap )
      {
         messageMgr.logMessage( "CVB_CANNOT_CONVERT", new Object[] { cvJoin.getName(), "Join" }, 6, null );
         throw new CubeException.CubeViewsBridgeCannotConvertException(cvJoin.getName(), "Join");
      }
      
      OCTable cvLeftTable  = cvJoin.getLeftTable();
      OCTable cvRightTable = cvJoin.getRightTable();
      // The table names are used only by addJoin; a fact join is stored with just its template and
      // columns.
      String leftTableName    = CubeConverter.getSchemaQualifiedName( cvLeftTable.getSchema().getName(),  cvLeftTable.getName() );
      String rightTableName   = CubeConverter.getSchemaQualifiedName( cvRightTable.getSchema().getName(), cvRightTable.getName() );
      
      // Create the join expression with the join template SQL and column idents
      TableColumn cols[] = CubeConverter.toCubeDefTableColumn( cvJoinPredicateColumns );
      
      if( isFact2DimJoin )
         dim.setFactJoin( this.joinPredicateSqlExpressionTemplate, cols );
       else
          dim.addJoin( this.joinPredicateSqlExpressionTemplate, leftTableName, rightTableName, cols );

       messageMgr.logMessage( "CVB_INFO_EXPRESSION", new Object[] { cvJoin.getName(), "JOIN", this.joinPredicateSqlExpressionTemplate }, 2, null );
      // Log each predicate column as an expression variable
       for( int i = 0; i < cols.length; i++ )
      {
         String columnName = cols[i].getTable() + "." + cols[i].getColumn();
         messageMgr.logMessage( "CVB_INFO_EXPR_VAR", new Object[] { new Integer(i+1), this.joinPredicateSqlExpressionTemplate, columnName }, 2, null);
      }
    }
}
