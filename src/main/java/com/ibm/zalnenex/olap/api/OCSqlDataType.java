package com.ibm.zalnenex.olap.api;

import java.util.Objects;

import org.xml.sax.Attributes;

/**
 * Defines a SQL Data Type.
 */

class OCSqlDataType 
{
	
	// tag names for data type XML representation	
	static final String XML_DATA_TYPE_TAG  = "datatype";
	/**
	 * Attribute names read by the XML constructor; length and scale must be present and numeric
	 * there.
	 */
	private static final String XML_TYPE_NAME_TAG = "name";
	private static final String XML_TYPE_SCHEMA_TAG = "schema";
	private static final String XML_TYPE_LENGTH_TAG = "length";
	private static final String XML_TYPE_SCALE_TAG = "scale";
	private static final String XML_TYPE_NULLABLE_TAG = "nullable";

	// Catagories of data types
	private static final String BIGINT ="BIGINT";
	
	private static final String DECIMAL ="DECIMAL";
	private static final String NUMERIC ="NUMERIC";
	private static final String DOUBLE ="DOUBLE";
	private static final String FLOAT ="FLOAT";
	private static final String INTEGER ="INTEGER";
	private static final String REAL ="REAL";
	private static final String SMALLINT ="SMALLINT";

	private static final String CHAR ="CHAR";
	private static final String CHARACTER ="CHARACTER";
	private static final String VARCHAR ="VARCHAR";
	private static final String GRAPHIC ="GRAPHIC";
	private static final String VARGRAPHIC ="VARGRAPHIC";
	
	// Set of allowed functions
	private static final String MIN ="MIN";
	private static final String MAX ="MAX";
	private static final String COUNT ="COUNT";
	private static final String COUNT_BIG ="COUNT_BIG";
	
	/**
	 * Instance fields, though constant: getDefaultFunction returns one of these two or null.
	 */
	private final String defaultSUMFunction = "SUM";
	private final String defaultCOUNTFunction = "COUNT";

	// Text strings for nullable
	public static final String NULLABLE_YES = "yes";
	public static final String NULLABLE_NO = "no";
	public static final String NULLABLE_UNKNOWN = "unknown";

	/**
	 * Mutable and static, so setNoneFunctionString changes the value for every caller in the
	 * process; it starts as the empty string.
	 */
	public static  String defaultNONEFunction="";
	// the actual data type
	private String name = null;
	private String schema = null;
	private int length = 0;
	private int scale = 0;
	private String nullable = null;

	// constructor
	
	OCSqlDataType(String name, String schema, int length, int scale, String nullable)
	{
		this.name = name;
		this.schema = schema;
		this.length = length;
		this.scale = scale;
		// verify that the nullable string contains one of the valid text strings
		if ((null != nullable) && (nullable.equals(NULLABLE_YES) ||
					nullable.equals(NULLABLE_NO) ||
					nullable.equals(NULLABLE_UNKNOWN)))
			this.nullable = nullable;				
	} // OCSqlDataType

	// constructor using XML attributes (fromXML)
	
	OCSqlDataType(Attributes thisElement)
	{
		// Unlike the other constructor, nullable is stored without checking it against the three
		// allowed strings.
		name = thisElement.getValue(XML_TYPE_NAME_TAG);
		schema = thisElement.getValue(XML_TYPE_SCHEMA_TAG);
		// Integer.parseInt throws NumberFormatException when the attribute is absent (null) or not
		// an integer.
		length = Integer.parseInt(thisElement.getValue(XML_TYPE_LENGTH_TAG));
		scale = Integer.parseInt(thisElement.getValue(XML_TYPE_SCALE_TAG));
		nullable = thisElement.getValue(XML_TYPE_NULLABLE_TAG);
	} // OCSqlDataType

	public String getName()
	{
		return name;
	} // getName
	
	public String getSchema()
	{
		return schema;
	} // getSchema
	
	public int getLength()
	{
		return length;
	} // getLength
	
	public int getScale()
	{
		return scale;
	} // getScale
	
	public String getNullable()
	{
		return nullable;
	} // getNullable

	/**
	* Print all the details about the OCSqlDataType object
	*/
	
	public void print()
	{
		OCLog.trace ("SQL Data Type:");
		if (name != null)
			OCLog.trace ("Name = "+name);
		if (schema != null)
			OCLog.trace ("Schema = "+schema);
	} // OCSqlDataType::print

	/**
	* Returns a String representation of the SQL Data Type. Example:
	*   "SCHEMA.NAME (12)"
	* or: "DECIMAL (5,2)"
	* @return SQL compatible string describing the SQL Data Type
	*/
	
	public String toString()
	{	
		String returnString = "";
		
		// add schema prefix if schema is not null and not SYSIBM
		if ((null != schema) && (!schema.equalsIgnoreCase("SYSIBM")))
			returnString = schema + ".";
		
		// add name (uppercase) to return string
		if (null != name)
		{
			returnString = returnString + name.toUpperCase();
			
			// special case - for decimal types, include length and scale in the SQL data type
			if (name.equalsIgnoreCase(DECIMAL) || (name.equalsIgnoreCase(NUMERIC)))
			{					
				returnString = returnString + " (" + length + "," + scale + ")";
					
			}
			// special case - for character types, include length in the SQL data type
			else if (name.equalsIgnoreCase(CHAR) || (name.equalsIgnoreCase(CHARACTER)) || (name.equalsIgnoreCase(VARCHAR))
				|| (name.equalsIgnoreCase(GRAPHIC)) || (name.equalsIgnoreCase(VARGRAPHIC)))
			{
				returnString =	returnString + " (" + length + ")";
			}
			// for other types return the SQL data type which is the "name"
		}
		return returnString;

	} 
	/**
	 * This method is used to compare the two OCSqlDataType Objects. This compares the 
	 * "name", "length", "scale", "nullable" and "schema".
	 * @param SQL Data Type object
	 * @return true if both SQL Data Type objects are same
	 */

	public boolean equals(Object obj){
		if(obj instanceof OCSqlDataType){            
			OCSqlDataType dbe = (OCSqlDataType) obj;          
			// All five fields must match. Name and schema are compared case-sensitively here,
			// although toString and the type checks ignore case.
			if(Objects.equals(dbe.name, this.name) && Objects.equals(dbe.schema, this.schema) && dbe.length == this.length ){
			    if(dbe.scale == this.scale && Objects.equals(dbe.nullable, this.nullable))
					return true;
			}
			return false;
		} 
		return false;
	}

	/**
	 * Returns the Default Function of the given SQL Data type. If Data type is not null then it
	 * returns "SUM" if Data type is numeric type else it returns "COUNT". If Data Type is null then
	 * it returns null.
	 * @return function Default SQL function for the SQL data type.
	 */
	public String getDefaultFunction()
	{
		String function = null;
		String dataType = getName();

		// The name is checked first because isNumericDataType dereferences it without a null test.
		// A null or empty name yields null, not COUNT.
		if(dataType!=null && !dataType.equals("")){
			if(isNumericDataType()){
				function = defaultSUMFunction;
			}else{
				function = defaultCOUNTFunction;
			}
		}
		return function;
	}
	/**
	 * This method is used to check whether the source Data Type is numeric 
	 * category or non-numeric category
	 * @return result whether the source Data Type is numeric or non-numeric 
	 */
	public boolean isNumericDataType()
	{   
		String dataType = getName();
		// Matching ignores case. Only these eight names count as numeric, so any other name falls
		// through to false.
		if(dataType.equalsIgnoreCase(BIGINT)){
			return true;
		}
		else if(dataType.equalsIgnoreCase(DECIMAL)){
			return true;
		}
		else if (dataType.equalsIgnoreCase(NUMERIC)){
			return true;
		}
		else if(dataType.equalsIgnoreCase(DOUBLE)){
			return true;
		}else if(dataType.equalsIgnoreCase(FLOAT)){
			return true;
		}else if(dataType.equalsIgnoreCase(INTEGER)){
			return true;
		}else if(dataType.equalsIgnoreCase(REAL)){
			return true;
		}else if(dataType.equalsIgnoreCase(SMALLINT)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Tells if the datatype is available.
	 * @return true if there is no datatype
	 */
	public boolean isEmptyDataType()
	{
		boolean isEmpty = false;
		if( this.name==null || this.name.equals("") ){
			isEmpty = true;
		}
		return isEmpty;
	}
	
	/**
	 * This method is used to check whether the given function 
	 * is either MIN or MAX or COUNT or COUNT_BIG
	 * @param function
	 * @return result True if function is either MIN or MAX or COUNT or COUNT_BIG else it 
	 * returns false for any other values of functions.
	 */
	public static boolean isFunctionValidForNonNumericDT(String function)
	{   
		// Matching ignores case; a null function throws NullPointerException.
		if(function.equalsIgnoreCase(MIN)){
             return true;
		}
		else if(function.equalsIgnoreCase(MAX)){
             return true;
		}
		else if (function.equalsIgnoreCase(COUNT)){
             return true;
		}
		else if(function.equalsIgnoreCase(COUNT_BIG)){
             return true;
		}
		else{
			return false;
		}
	}
    /**
     * Sets the String Representation of the default Function when no SUM / COUNT can be applied.
     * By default this is the blank string "".
     * 
     * @param noAggregatedSource String Representation of the datatype of No Aggregated source of the attribute or measure.
     */    
  public static void setNoneFunctionString(String noAggregatedSource) {
	   defaultNONEFunction=noAggregatedSource;
   }

	/**
	* Get the xml tag for this object
	*/
	String getXMLTag()
	{
		return XML_DATA_TYPE_TAG;
	} // getXMLTag
	
	/**
	* Returns NULL cast as this datatype, or null if there is no datatype name.
	* @return a valid SQL expression
	*/
	String getBogusCastSql() 
	{
		// Example: name DECIMAL, length 5, scale 2 gives "CAST (NULL AS DECIMAL (5,2))".
		if (null != this.name && !this.name.equals(""))
		return "CAST (NULL AS " + toString() + ")";
		else
			return null;
	}
} // OCSqlDataType
