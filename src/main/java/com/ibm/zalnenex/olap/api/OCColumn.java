package com.ibm.zalnenex.olap.api;

import java.util.Vector;

/**
 * Represents a column in the metadata.
 */
public class OCColumn extends OCObject{


    static final String XML_COLUMN_TAG = "column";
    static final String XML_COL_NAME_TAG = "name";


    private OCTable table = null;
    private OCSqlDataType sqlDataType = null;
    private boolean isVirtual = false;


    OCColumn( OCTable table, String name, boolean isVirtual ) 
    {
        super( name );
        this.table = table;
        this.isVirtual = isVirtual;
    }

    public OCTable getTable()
    {
        return table;
    }

    public boolean isVirtual()
    {
        return this.isVirtual;
    }

    public boolean isKeyColumn(OCDatabase database)
    {
        Vector theKeyCols = database.getKeyCols();
        for( int i = 0; i < theKeyCols.size(); i++ )
        {
            // Every element of the key column vector is cast to OCColumn. Membership uses equals,
            // which compares name and table.
            if (this.equals((OCColumn)theKeyCols.elementAt( i )))
                return true;
        }
        return false;
    }

    // Collects the attributes or measures (by type) mapped to this column, including their own mappings.
    public Vector getMappedLogicalCols( OCMetaObject.Type type ){
        // The listeners are collected depth-first, each followed by its own mappings. Duplicates
        // are not removed.
        Vector physicalCols = new Vector();

        for( int i = 0; i < actionListeners.size(); i++ ){
            // Any type other than ATTRIBUTE or MEASURE returns an empty vector.
            if( ( ( actionListeners.elementAt( i ) instanceof OCAttribute ) && type == OCMetaObject.Type.ATTRIBUTE ) ||
                   ( ( actionListeners.elementAt( i ) instanceof OCMeasure ) && type == OCMetaObject.Type.MEASURE ) ){
                physicalCols.add( actionListeners.elementAt( i ) );
                ( ( OCLogicalColumn )actionListeners.elementAt( i ) ).getMappedLogicalCols( physicalCols, type );
            }
        }
        return physicalCols;
    }


  public boolean equals(Object obj)
  {
      if( obj == null )
          return false;
      if (obj instanceof OCColumn) 
        if( this.name.equals(((OCColumn)obj).getName()) 
                && this.table.equals( ((OCColumn)obj).getTable() ) )
            return true;
        else
            return false;
      return false;
  }

    public boolean refersToTable( OCTable table ) 
    {
        if (this.table.equals(table) )
            return true;
        return false;
    }


    public void print(){
        OCLog.trace("Column = " + this);
    }
    public String toString(){
        return this.name;
    }

    /**
     * Gets the String for use in SQL.
     *
     * @return A string in the form <I>"schemaname"."tablename"."columnName"</I>.
     */
    public String getSqlString(){
        String str = null;
        // For schema S, table T and column C this gives "S"."T"."C". It throws if the table or
        // schema is null.
        str = new String( "\"" + this.getTable().getSchema().getName() + "\"." +
                "\"" + this.getTable().getName() + "\"." +
                "\"" +  this.getName() + "\"");
        return str;
    }

    // write out in 'archive' format, does not write out mappings
    void writeXML(OCXMLWriter xml){
        xml.writeOpenElement(XML_COLUMN_TAG);
        xml.writeAttr(XML_COL_NAME_TAG, name);
        // The table element is nested inside the column element.
        table.writeXML(xml);
        xml.writeEndSingleElementln();
    }


    /**
    * Gets the data type info for the column.
    *
    * @return the OCSqlDataType of the column, or null if it has not been set
    */
    public OCSqlDataType getDataType(){
        return this.sqlDataType;
    }


    // Given 'Y', return 'yes'; 'N' return 'no'
    void setOCSqlDataType(String dataTypeName, String javaTypeName, int length, int scale, String isNullable){
        // Matching is case-sensitive. Any value other than "Y" or "N" stores null, and a null
        // argument throws NullPointerException.
        if (isNullable.equals("Y"))
            isNullable = "yes";
        else if  (isNullable.equals("N"))
            isNullable = "no";
        else
            isNullable = null;
        sqlDataType = new OCSqlDataType ( dataTypeName,  javaTypeName,  length,  scale, isNullable);
    }

}
