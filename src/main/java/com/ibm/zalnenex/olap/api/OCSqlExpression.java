package com.ibm.zalnenex.olap.api;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Defines an SQL Statement.  The SQL Statement is represented by a template string and number of tokens.
 */


public class OCSqlExpression
{

	/**
	 * SINGLE_OBJECT_EXPRESSION is a string representing a static
	 * value which is used for templates in some SQL Expression
	 * classes. This represents any expression (calculated attribute, etc)
	 * which maps to a single object.
	 */
	
	private static final String SINGLE_OBJECT_EXPRESSION = "{$$1}";
	// xml tags for SQLExpression attributes
	static final String XML_SQLEXPRESSION_TAG  = "sqlExpression";
	/**
	 * Placeholders in the template are written {$$n}, where n is one-based: {$$1} stands for
	 * variables element 0, {$$2} for element 1.
	 */
	static final String XML_TEMPLATE_TAG  = "template";
	static final String XML_ATTR_REF_TAG  = "attributeRef";
	static final String XML_MEASURE_REF_TAG  = "measureRef";
	
	private String template; 
	private Vector variables;
	
	// pointer to the logical column that has ownership of this expression
	private OCLogicalColumn owningLogicalColumn;
	

	// constructor
	OCSqlExpression (String template, Vector variables)
	{
		this.template = template;
		this.variables = variables;
	}

	/**
	 * Constructor used from XML
	 * @param thisElement
	 */
	OCSqlExpression (Attributes thisElement)
	{
		this.template = thisElement.getValue (XML_TEMPLATE_TAG);
		this.variables = new Vector ();
	} // OCSqlExpression
	
	// the following constructor is used to create a single object expression
	
	OCSqlExpression (OCColumn column)
	{
		this.template = SINGLE_OBJECT_EXPRESSION;
		this.variables = new Vector ();
		this.variables.add (column);
	} // OCSqlExpression

	/**
	 * @return String the template
	 */
	public String getTemplate ()
	{
		return template;
	} // getTemplate

	/**
	* Returns a Boolean where TRUE means that this expression
	* maps to a single measure.
	* @return boolean True or false
	*/
	
	public boolean mapsToSingleMeasure ()
	{
		// When the template is exactly {$$1}, the variables must hold at least one element,
		// otherwise elementAt(0) throws.
		if (!template.equals (SINGLE_OBJECT_EXPRESSION))
			return false;
		else
			if (variables.elementAt(0) instanceof OCMeasure)
				return true;
	
		return false;
	} // mapsToSingleMeasure

	/**
	* Returns a Boolean where TRUE means that this expression
	* maps to a single column.
	* @return boolean True or false
	*/
	
	public boolean mapsToSingleColumn ()
	{
		if (!template.equals (SINGLE_OBJECT_EXPRESSION))
			return false;
		else
			if (variables.elementAt(0) instanceof OCColumn)
				return true;
	
		return false;
	} // mapsToSingleColumn

	/**
	* Returns a Boolean where TRUE means that this expression
	* maps to a single database object (measure or column).
	* @return boolean True or false
	*/
	
	public boolean mapsToSingleObject()
	{
		if (template.equals(SINGLE_OBJECT_EXPRESSION))
            return true;
	
		return false;
	} // mapsToSingleObject

		/**
	* @return clone of variables
	*/
	
	public Vector getVariables ()
	{
		// This is a shallow copy: callers cannot change our vector through it, but the element
		// objects are shared.
		return (Vector)variables.clone ();
	} // getVariables

	
	/* 
	*	Replaces the internal (template and variabled vector) with passed contents
	*	without freezing or removing any variables (just stops listening)
	*  The caller is assumed to know what they're doing.  This routine is strictly
	*  intended to offer "setXXX" semantics and will report update regardless of 
	*  nature of change
	*/
	public void replaceContents (String newTemplate, Vector newVariables)
	{
		// Both template and variables must be non-null here. The variables are compared with
		// Vector.equals, element by element and in order.
		if (!template.equals (newTemplate) || !variables.equals (newVariables))
		{
			template = newTemplate;

			// First remove old ones
			OCObject obj = null;
			// Each variable is detached before it is removed, so the owning column stops receiving
			// events from objects no longer in the expression.
			for (int i = 0; i < variables.size (); i++)
			{
				if (variables.elementAt (i) instanceof OCLogicalColumn ||
					variables.elementAt (i) instanceof OCColumn )
				{
					((OCObject)variables.elementAt (i)).removeOCObjectActionListener (owningLogicalColumn);
				}
						
				obj = (OCObject) variables.elementAt(i);
				// Decrementing i after the removal keeps the index at 0, so the loop empties the
				// old vector completely.
				variables.remove (i);
				i--;
				
			// notify event manager of remove of SQL expression

				owningLogicalColumn.notifyActionListenersOfRemove (obj);
			}

			// now set new variables
			variables = newVariables;
			for (int i = 0; i < variables.size (); i++)
			{
				// owningLogicalColumn must be set before any change reaches this point; the notify
				// and updated calls dereference it unconditionally.
				owningLogicalColumn.notifyActionListenersOfAdd ((OCObject) variables.elementAt(i));
				if( variables.elementAt (i) instanceof OCLogicalColumn ||
	    		   	variables.elementAt (i) instanceof OCColumn )
				{
					((OCObject)variables.elementAt (i)).addOCObjectActionListener (owningLogicalColumn);
				}
			}


			owningLogicalColumn.updated ("Replace contents of SQL Expression.");
		}
	} // replaceContents
	

		/**
	* Adds tables utilized by this sql expression to vector passed in if not already present
	* Descends through nested logical columns as necessary
	* @param tablesInUse vector
	*/
	
	public void getTablesInUse (Vector tablesInUse)
	{
		for (int i = 0; i < variables.size (); i++)
		{
			if (variables.elementAt (i) instanceof OCColumn)
			{
				OCColumn col = (OCColumn)variables.elementAt (i);
				OCTable table = col.getTable ();
				// Deduplication relies on OCTable.equals through Vector.contains, so a table used
				// by several columns is added once.
				if (!tablesInUse.contains (table))
				{
					tablesInUse.add (table);
				}						
			}
			else if (variables.elementAt (i) instanceof OCLogicalColumn)
			{
				((OCLogicalColumn)variables.elementAt (i)).getTablesInUse (tablesInUse);
			}
		}
	} // getTablesInUse


	/**
	* Adds schemas utilized by this sql expression to vector passed in if not already present
	* Descends through nested logical columns as necessary
	* @param schemas vector
	*/
	
	public void getSchemas (Vector schemas)
	{
		for (int i = 0; i < variables.size (); i++)
		{
			if (variables.elementAt (i) instanceof OCLogicalColumn)
			{
				((OCLogicalColumn)variables.elementAt (i)).getSchemas (schemas);
			}
			else if (variables.elementAt (i) instanceof OCColumn)
			{
			    OCColumn col = (OCColumn)variables.elementAt (i);
			    OCTable table=col.getTable ();
				OCSchema schema = table.getSchema ();
				if (!schemas.contains (schema))
				{
					schemas.add (schema);
				}
			}
		}
	} // getSchemas
	
	/** 
	 * Collects all of the measure objects
	 * @param measure vector
	 */
	
	public void getReferencedMeasuresToVector (Vector mVect)
	{
		// Only measures are followed. Columns and attributes add nothing to the vector.
		for (int i = 0; i < variables.size (); i++)
		{
			if (variables.elementAt (i) instanceof OCMeasure)
			{
				((OCMeasure)variables.elementAt (i)).getReferencedMeasuresToVector (mVect);
			}
		}
	} // getReferencedMeasuresToVector
	

	/**
	* Determine if this expression involves a calculation
	* @return false if this represents a simple reference to a column, true if it is a calculation
	*/
	
	public boolean isCalculated ()
	{
		// Only a lone OCColumn counts as uncalculated. A lone attribute or measure reference
		// reports true.
		if (template.equals (SINGLE_OBJECT_EXPRESSION) && variables.elementAt(0) instanceof OCColumn)
			return false;
		
		return true;
	} // isCalculated


	/**
	* Determine if this expression is based on any virtual source columns
	* @return true if any of the source columns referenced by this expression are virtual
	*/
	
	public boolean isVirtual ()
	{
		// One virtual source is enough. An expression with no variables reports false.
		for (int i = 0; i < variables.size (); i++)
		{
			if (variables.elementAt (i) instanceof OCColumn)
			{
				OCColumn col = (OCColumn)variables.elementAt (i);
				if (col.isVirtual ())
					return true;
			}
			else if (variables.elementAt (i) instanceof OCLogicalColumn)
			{
				OCLogicalColumn lc = (OCLogicalColumn)variables.elementAt (i);
				if (lc.isVirtual ())
					return true;
			}
		}
		
		return false;			
	} 
	
	/** 
	 * Return 'true' if any of the OCAttribute, OCMeasure or OCLogicalColumn objects in the
	 * sql statement reference information from any of the OCTable objects contained
	 * in the tables vector that are passed in.
	 * @param tables [OCTable]
	 * @return Boolean True/False
	 */
	public boolean refersToTables(Vector tables) {
		Iterator i = tables.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			// Non-table entries are logged and skipped rather than failing the check. An empty
			// vector yields false.
			if (obj instanceof OCTable) {
				if (this.refersToTable((OCTable)obj))
					return true;
			} else {
				OCLog.traceFn("refersToTables", "Error element in tables array is not a table.");
			}
		}
		return false;
	}// refersToTables
	
	/**
	 * Return 'true' if the OCTable object that is passed in
	 * is referenced by this object.
	 *  
	 * @param table OCTable
	 * @return Boolean True/False
	 */
	public boolean refersToTable(OCTable table) {
		Iterator i = variables.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			// Attributes and measures delegate through their logical-column form. Anything else is
			// logged and treated as not referring to the table.
			if (obj instanceof OCAttribute || obj instanceof OCMeasure) {
			if	(((OCLogicalColumn)obj).refersToTable(table))
				return true;
			} else if (obj instanceof OCColumn) {
				if (((OCColumn)obj).refersToTable(table))
					return true;
			} else {
				OCLog.traceFn("refersToTable", "Error element in variables array is not Attribute, Measure or Column");
			}
		}
		return false;
	} // refersToTable

	/**
	 * Determine if this expression references only measures or literals
	 * @return true if this only contains measure references and not empty, false if there are other objects
	 * It will return "false" if it contains a "null" like "CAST(1 as INTEGER)"  */
	public boolean refersOnlyToMeasures()
	{
		// With no variables at all, the answer is false, so a literal-only expression still gets a
		// data-type-based default function.
		if ( (variables.size() ) == 0  ){
			return false;
		}
		
		for (int i = 0; i < variables.size (); i++){
			if (!(variables.elementAt(i) instanceof OCMeasure)) return false;
		}
		
		return true;
	}//referersOnlyToMeasures
		
	
	/**
	* Print all the details about this OCSqlExpression object
	*/
	
	public void print ()
	{
		OCLog.trace ("SQL Expression:");
		if (template != null)
			OCLog.trace ("Template = "+template);
		if (variables != null)
		{
			OCLog.trace ("Variables");
			for (int i = 0; i < variables.size (); i++)
			{
				if (variables.elementAt (i) instanceof OCLogicalColumn)
				{
					((OCLogicalColumn)variables.elementAt (i)).print ();
				}
				else if (variables.elementAt (i) instanceof OCColumn)
				{
					OCColumn col = (OCColumn)variables.elementAt (i);
					col.print ();
				}
			}
		}
	} // OCSqlExpression::print

	/**
	* Clone the OCSC Sql Expression
	*/
	
	public Object clone ()
	{
		// The clone gets a new vector holding the same element objects. It carries no owning
		// column and registers no listeners.
		OCSqlExpression cloneSQL = new OCSqlExpression (this.template, (Vector)variables.clone ());
		return (Object)cloneSQL;
	} // OCSqlExpression::clone

	/**
	* Compare the input OCSC Sql Expression to this OCSC Sql Expression
	* @param object - OCSqlExpression 
	* @return true if both OCSC Sql Expressions are the same
	*/
	
	public boolean equals(Object obj)
	{
		if (null ==  obj) return false;
		if (obj instanceof OCSqlExpression)
		{
		    OCSqlExpression objSQL = (OCSqlExpression)obj;
		    if ( objSQL.getTemplate().equals(this.template) && compareVariables(objSQL.getVariables()) ) 
			return true;
		    else
		    	return false;
		}
		else
			return false;
	} // OCSqlExpression::equals
	
	/**
	* Compare the variables
	*/
	private boolean compareVariables(Vector vars){
		if (vars==null && variables==null) return true;
		if (vars==null || variables==null) return false;
		
		if(vars.size() != variables.size() ) return false;
		
		// Comparison is positional, so the same variables in a different order are unequal.
		for(int i = 0; i < vars.size(); i++) {

			Object o1 = vars.elementAt(i);
			Object o2 = variables.elementAt(i);
			
			if (o1 instanceof OCMeasure && o2 instanceof OCMeasure){
				if (! ((OCMeasure)o1).equals((OCMeasure)o2) ) return false;
			}
			
			else if (o1 instanceof OCAttribute && o2 instanceof OCAttribute){
				if (! ((OCAttribute)o1).equals((OCAttribute)o2)) return false;
			}
			
			else if (o1 instanceof OCColumn && o2 instanceof OCColumn){
				if ( !((OCColumn)o1).equals((OCColumn)o2) ) return false;
			}						
		}
		return true;
		
	} // compareVariables
	/**
	* Specify owning logical column of expression
	*/

	void setOwningLogicalColumn (OCLogicalColumn col)
	{
		owningLogicalColumn = col;
	} // setOwningLogicalColumn
	
		/**
	* For use by editor - appends specified logical column to the expression
	*/
	
	void add (OCLogicalColumn col)
	{
		variables.add (col);

		// The variable is appended even when it is null or no owner is set. Events and listener
		// registration happen only when both are present.
		if (null != owningLogicalColumn && null != col)
		{
			owningLogicalColumn.notifyActionListenersOfAdd (col);
			col.addOCObjectActionListener (owningLogicalColumn);
		}
	} // add

		/**
	* For use by editor - appends specified column to the expression
	*/
	
	void add (OCColumn col)
	{
		variables.add (col);
		
		if (null != owningLogicalColumn && null != col)
		{
			owningLogicalColumn.notifyActionListenersOfAdd (col);
			col.addOCObjectActionListener (owningLogicalColumn);
		}
	} // add
	
	/**
	 * Get the XML tag name for this object
	 */
	String getXMLTag ()
	{
		return XML_SQLEXPRESSION_TAG;
	} // getXMLTag

	/**
	* write XML for this expression to the writer passed in
	*/
	
	void writeXML (OCXMLWriter writer)
	{
		// Variables are written in vector order, which keeps the {$$n} numbering meaningful.
		// Columns are written in full; attributes and measures are written as references.
		writer.writeOpenElement (XML_SQLEXPRESSION_TAG);
		writer.writeAttr (XML_TEMPLATE_TAG, template);
		writer.writeCloseElementln ();

		for (int i = 0; i < variables.size (); i++)
		{
			if (variables.elementAt (i) instanceof OCColumn)
			{
				OCColumn col = (OCColumn)variables.elementAt (i);
				col.writeXML (writer);
			}
			else if (variables.elementAt (i) instanceof OCAttribute)
			{
				OCAttribute attr = (OCAttribute)variables.elementAt (i);
				attr.writeXMLasReference (writer, XML_ATTR_REF_TAG);	
			}
			else if (variables.elementAt (i) instanceof OCMeasure)
			{
				OCMeasure mea = (OCMeasure)variables.elementAt (i);
				mea.writeXMLasReference (writer, XML_MEASURE_REF_TAG);	
			}
		}
		writer.writeEndTagln (XML_SQLEXPRESSION_TAG);
	} // writeXML



	/**
	 * Add logical column (if we have one) as global listener onto every object variable
	 * that we support the listener interface (ie, logical column and column)
	 */
	void addActionListeners ()
	{
		// This registers whatever owner is set at the time of the call, so setOwningLogicalColumn
		// must come first.
		for (int i = 0; i < variables.size (); i++)
		{
			if( variables.elementAt (i) instanceof OCLogicalColumn ||
	    		   	variables.elementAt (i) instanceof OCColumn )
			{
				((OCObject)variables.elementAt (i)).addOCObjectActionListener (owningLogicalColumn);
			}
		}
	} // addActionListeners

	/**
	 * remove logical column as global listener from every object variable that we support
	 * that can be listened to (ie, logical columns and columns) 
	 */
	
	void removeActionListeners ()
	{
		for (int i = 0; i < variables.size (); i++)
		{
			if( variables.elementAt (i) instanceof OCLogicalColumn ||
	    		   	variables.elementAt (i) instanceof OCColumn ) 
			{
				((OCObject)variables.elementAt (i)).removeOCObjectActionListener (owningLogicalColumn);
			}
		}
	} // removeActionListeners

	/**
	* OCSqlExpression::getDataType (OCDatabase) - first checks the datatype on the variables themselves
	* and if it cannot be determined simply by looking at the variables then it
	* asks the database for the source datatype of the expression.
	*/
	
	public OCSqlDataType getDataType(OCDatabase db) throws SQLException, OCException {
		OCSqlDataType dataType = null;

//		 Attempt to derive the data type from what we know
		 
		if (template.equals(SINGLE_OBJECT_EXPRESSION)) {
			if (variables.elementAt(0) instanceof OCColumn) {
				OCColumn col = ((OCColumn)variables.elementAt(0));
				dataType = col.getDataType();
			} else if (variables.elementAt(0) instanceof OCAttribute) {
				OCAttribute attr = ((OCAttribute)variables.elementAt(0));
				dataType = attr.getDataType();
			} else if (variables.elementAt(0) instanceof OCMeasure) {
				OCMeasure msr = ((OCMeasure)variables.elementAt(0));
				dataType = msr.getDataType();
			}
		}

		// If we couldn't figure out the data type from the variables then ask the database

		if (dataType == null)
			dataType = db.getSourceDataType(this);

		return dataType;
	}    
	
	/**
	* OCSqlExpression::getDefaultFunction (OCDatabase) - gets the default
	* function for the data type. If the expression is based only on measures
	* then we return the string set as the "none" function.
	* Otherwise, we call getDataType (OCDatabase) and ask
	* it for the default function for that data type.
	*/
	
	public String getDefaultFunction(OCDatabase db) {
		
	
		// Measure-only expressions skip the data-type lookup entirely and use the process-wide
		// "none" string.
		if (	refersOnlyToMeasures() ) {
			return OCSqlDataType.defaultNONEFunction;
		}
			
		String function = null;
		
		// A null data type from getDataType throws NullPointerException on the next line and ends
		// up in this catch as well.
		try {
			OCSqlDataType adt = getDataType(db);
			function = adt.getDefaultFunction();
		} catch (Exception e) {
			// any failure to determine the data type falls back to the "none" function
			function = OCSqlDataType.defaultNONEFunction;
		}
		

		return function;
	} 

	/**
	 * This method will return a bogus cast wrapped SQL expression for
	 * those measures, attributes and columns that are referenced within this expression.
	 * If there are no variables in the expression, then we return
	 * the expression by itself.  This routine throws an exception if,
	 * when not qualified, a measure contained in the expression does not
	 * have a source data type.
	 */
	String getBogusExpression(boolean qualified) throws OCException
	{
		if ((null == template) || (template.equals("")))
			return ("");
		String bogusExpression=template;
		OCSqlDataType datatype = null;
		// Filled in the specified variables into the expression
		int startvar = -1;
		int endvar = -1;
		if ( (null != variables) && (variables.size() > 0) )
		{
			for ( int nvar=0; nvar < variables.size(); nvar++ )
			{
				// The search string includes the closing brace, so "{$$1}" does not match inside
				// "{$$10}".
				startvar = bogusExpression.indexOf(("{$$".concat(Integer.toString(nvar+1)).concat("}")), 0);
				endvar = bogusExpression.indexOf("}", startvar+1);
				// Every occurrence of the placeholder is replaced by a typed NULL cast. Example:
				// "{$$1} / {$$2}" over a DECIMAL(5,2) column and an INTEGER attribute becomes
				// "CAST (NULL AS DECIMAL (5,2)) / CAST (NULL AS INTEGER)".
				while ( (-1 != startvar)&&(-1 != endvar) )
				{
					OCObject col = (OCObject)variables.elementAt(nvar);
					if (col instanceof OCColumn)
						datatype = ((OCColumn)col).getDataType();
					else if (col instanceof OCMeasure)
					{
						// A qualified expression uses the measure's aggregation type. An
						// unqualified one uses its source type and fails with
						// OC_ERR_NO_MSR_SOURCE_DATATYPE when that is missing.
						if(qualified){
							datatype = ((OCMeasure)col).getAggregationDataType();
						}else{
							datatype = ((OCMeasure)col).getDataType();
							if(datatype == null){
								Object[] args = {((OCMeasure)col).getName(),((OCMeasure)col).getSchema()};
								OCException e = new OCException("OC_ERR_NO_MSR_SOURCE_DATATYPE", args);
								throw e;
							}
						}
					}
					else if (col instanceof OCAttribute)
						datatype = ((OCAttribute)col).getDataType();
					bogusExpression = bogusExpression.substring(0, startvar)
						.concat(datatype.getBogusCastSql())
						.concat(bogusExpression.substring((endvar)+1, bogusExpression.length()));
					startvar = bogusExpression.indexOf(("{$$".concat(Integer.toString(nvar+1)).concat("}")), (endvar+1));
					if( -1 != startvar )
						endvar = bogusExpression.indexOf("}", startvar+1);
				}
			}
		}
		return (bogusExpression);

	} // getBogusExpression
	
} // OCSqlExpression
