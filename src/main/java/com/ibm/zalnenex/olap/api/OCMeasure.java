package com.ibm.zalnenex.olap.api;

import java.sql.SQLException;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * <p>
 * An <code>OCMeasure</code> object represents a &quot;measure&quot;, which
 * corresponds to what some call a &quot;fact&quot;. Measures are the numeric
 * values accessible from a relational database that are used for analysis in a
 * data cube, such as Sales, Number of Units Sold, or Current Market Value. You
 * can use measures to calculate various aggregate values, such as Sales as a
 * percentage of Total Sales. Measures are represented by columns within one or
 * more fact tables in the relational database.
 * </p>
 * <p>
 * Use <code>OCMeasure</code> constructors to create measures. Note that if you
 * create an <code>OCMeasure</code> and do not add it to <code>OCFacts</code> or to an
 * <code>OCCubeFacts</code> object of a Cube object, it has no utility. These objects
 * represent the fact tables in which an <code>OCMeasure</code> is defined.
 * </p>
 */
public class OCMeasure
	extends OCLogicalColumn
{

	static final String XML_MEASURE_TAG = "measure";

	/**
	 * XML Tag to read aggregator attributes
	 */
	private static final String XML_AGGREGATOR_TAG = "aggregator";

	/**
	 * A container of one or more <code>OCAggregation</code> objects
	 */
	private Vector aggregations;

	/**
	 * One more <code>OCSqlExpression</code> object.
	 */
	private OCSqlExpression secondSqlExpression;

	/**
	 * Constant indicating the measure has no aggregation type assigned to it.
	 */
	public static final int AGGR_NONE = 0;

	/**
	 * Constant indicating the measure has simple aggregation type assigned to
	 * it, such as &quot;sum&quot;, or &quot;median&quot;.
	 */
	public static final int AGGR_SIMPLE = 1;

	/**
	 * Constant indicating the measure has complex aggregation type assigned to
	 * it, such as &quot;avg by time&quot;.
	 */
	public static final int AGGR_COMPLEX = 2;

	/**
	 * Used when rolling back the transaction to see if measure has changed.
	 */
	private Vector oldAggregations = null;

	/**
	 * Used when rolling back the transaction to restore the second SQL
	 * expression.
	 */
	private OCSqlExpression oldSecondSqlExpression = null;

	/**
	 * The aggregated datatype for the measure.
	 */
	private OCSqlDataType aggregationDataType = null;

	/**
	 * Create an <code>OCMeasure</code>.
	 * 
	 * @param name
	 *            a column name (required)
	 * @param schema
	 *            a catalog for an Oracle database, a schema for DB2 or MSSQL
	 *            database (required)
	 * @param description
	 *            a description for this member (optional)
	 * @param displayName
	 *            a display name for this member (optional)
	 * @param sqlExpr
	 *            an OCSqlExpression object (required)
	 * @param aggregation
	 *            the aggregation for this object, specified as an
	 *            <code>OCAggregation</code> object (required)
	 * @param db
	 *            The database owning this column
	 */
	OCMeasure(
		String name,
		String schema,
		String description,
		String displayName,
		OCSqlExpression sqlExpr,
		OCAggregation aggregation,
		OCDatabase db)
	{
		super(name, schema, description, displayName, sqlExpr, db);
		aggregations = new Vector();

		// aggregation must be non-null. Its owner is set before its listeners are added.
		aggregations.add(aggregation);
		aggregation.setOwningMeasure(this);

		aggregation.addActionListeners();

	}//end constructor

	/**
	 * Create an <code>OCMeasure</code>.
	 * 
	 * @param name
	 *            a column name (required)
	 * @param schema
	 *            a catalog for an Oracle database, a schema for DB2 or MSSQL
	 *            database (required)
	 * @param description
	 *            a description for this member (optional)
	 * @param displayName
	 *            a display name for this member (optional)
	 * @param sqlExpr
	 *            an OCSqlExpression object (required)
	 * @param db
	 *            The database owning this column
	 */
	OCMeasure(
		String name,
		String schema,
		String description,
		String displayName,
		OCSqlExpression sqlExpr,
		OCDatabase db)
	{
		super(name, schema, description, displayName, sqlExpr, db);
		aggregations = new Vector();

	}//end constructor

	/**
	 * Create an <code>OCMeasure</code>.
	 * 
	 * @param name
	 *            a column name (required)
	 * @param schema
	 *            a catalog for an Oracle database, a schema for DB2 or MSSQL
	 *            database (required)
	 * @param description
	 *            a description for this member (optional)
	 * @param displayName
	 *            a display name for this member (optional)
	 * @param column
	 *            the column this measure is based on (required)
	 * @param function
	 *            the aggregation function to add for this measure
	 * @param db
	 *            The database owning this column
	 */
	OCMeasure(
		String name,
		String schema,
		String description,
		String displayName,
		OCColumn column,
		String function,
		OCDatabase db)
	{
		super(name, schema, description, displayName, column, db);
		aggregations = new Vector();

		addNewAggregation(function);

	}//end constructor

	/**
	 * Creates an uninitialized <code>OCMeasure</code> object with member values
	 * specified in the specified Attributes object.
	 * 
	 * @param attrs
	 *            an Attributes object from which to set initial values
	 * @param db
	 *            The database owning this column
	 */
	OCMeasure(Attributes attrs, OCDatabase db)
	{
		super(attrs, db);
		// The measure starts with no aggregations, so getAggregationType reports AGGR_NONE until
		// some are added.
		aggregations = new Vector();
	}

	/**
	 * Replaces the current array of <code>OCAggregation</code> objects in this
	 * measure with a new set of aggregations, and uses the passed-in
	 * sqlExpression as the second expression.
	 * 
	 * @param aggrs A vector of <code>OCAggregation</code> objects to use for
	 *               this measure
	 * @param sqlExpr The second SQL expression.
	 */
	public void replaceAggregations(Vector aggrs, OCSqlExpression sqlExpr)
	{
		replaceContents(sqlExpression, aggrs, sqlExpr);
	}

	/**
	 * Replaces the current SQL expression, aggregations and second SQL
	 * expression for this measure object.
	 * 
	 * @param sqlExpr
	 *            the new SQL expression
	 * @param aggrs
	 *            new aggregations for the measure, a vector of OCAggregation
	 *            objects.
	 * @param secondSqlExpr
	 *            the new second SQL expression
	 */
	public void replaceContents(
		OCSqlExpression sqlExpr,
		Vector aggrs,
		OCSqlExpression secondSqlExpr)
	{
		boolean fired = false;
		OCAggregation aggr;

		// Replace the SQL expression
		if (sqlExpression != null
			&& sqlExpr != null
			&& !sqlExpression.equals(sqlExpr))
		{
			// Reached only when both expressions are non-null and unequal, so a null sqlExpr never
			// clears the SQL expression.
			fired = true;
			if(sqlExpression != null) 
			{
				sqlExpression.removeActionListeners();
				sqlExpression.setOwningLogicalColumn(null);
			}
			sqlExpression = sqlExpr;
			if(sqlExpression != null)
			{
				sqlExpression.setOwningLogicalColumn(this);
				sqlExpression.addActionListeners();
			}
			
		}

		// Aggregations are swapped only when both vectors are non-null and differ element by
		// element, so a null aggrs keeps the current list. The old aggregations are detached from
		// this measure before the new ones are attached.
		if (aggregations != null && aggrs != null && !aggregations.equals(aggrs))
		{
			fired = true;
			// Replace the aggregations
			for (int i = 0; i < aggregations.size(); i++)
			{
				aggr = (OCAggregation)aggregations.elementAt(i);
				aggr.removeActionListeners();
				aggr.setOwningMeasure(null);
			}

			// The caller's vector itself becomes the aggregation list, so later changes made
			// through that reference also change this measure.
			aggregations = aggrs;

			for (int j = 0; j < aggregations.size(); j++)
			{
				aggr = (OCAggregation)aggregations.elementAt(j);
				aggr.setOwningMeasure(this);
				aggr.addActionListeners();
			}
		}

		// Replace the secondSQLExpression
		if (secondSqlExpression != null
			&& secondSqlExpr != null
			&& !secondSqlExpression.equals(secondSqlExpr)
			|| (secondSqlExpression == null && secondSqlExpr != null)
			|| (secondSqlExpression != null && secondSqlExpr == null))
		{
			// This condition is true whenever the two differ, including when exactly one is null,
			// so unlike the first expression a null secondSqlExpr does clear the second
			// expression.
			fired = true;
			if(secondSqlExpression != null) 
			{
				secondSqlExpression.removeActionListeners();
				secondSqlExpression.setOwningLogicalColumn(null);
			}
			secondSqlExpression = secondSqlExpr;
			if(secondSqlExpression != null)
			{
				secondSqlExpression.setOwningLogicalColumn(this);
				secondSqlExpression.addActionListeners();
			}		
			
		}

		// Both cached data types are cleared so getDataType and getAggregationDataType look them
		// up again. Only one update is sent, however many parts changed.
		if(fired == true) {
			sqlDataType = null; //Force datatype to be rebuilt
		    aggregationDataType = null;
		    updated("Replace contents of Measure.");
		}
		
	}//end replaceContents

	/**
	 * Gets a copy of the vector of <code>OCAggregation</code> objects
	 * specified for this measure. Only the vector is copied; the aggregations
	 * in it are the ones held by this measure.
	 * 
	 * @return the aggregations as a vector of OCAggregation objects
	 */
	public Vector getAggregations()
	{
		return (Vector)aggregations.clone();

	}//end getAggregations

	/**
	 * Adds this measure to the given Vector, then lets its SQL expressions add
	 * the measures they refer to.
	 * 
	 * @param referredMeasures
	 *            a Vector that may already have OCMeasure objects
	 */
	public void getReferencedMeasuresToVector(Vector referredMeasures)
	{
		referredMeasures.add(this);
		// This measure is added first with no check for duplicates, then the measures referred to
		// by the first and second expressions.
		if(sqlExpression != null)
		{
			sqlExpression.getReferencedMeasuresToVector(referredMeasures);
		}
		if (secondSqlExpression != null)
		{
			secondSqlExpression.getReferencedMeasuresToVector(
				referredMeasures);
		}
		
	}//end getReferencedMeasuresToVector

	/**
	 * Runs after a dimension has been dropped/removed. Removes references to
	 * the dimension from the measure.
	 * 
	 * @param influencingDim
	 *            a dimension which is influencing this logical column
	 * @param listenerCount
	 *            a count of the number of listeners attached to a dimension
	 */
	public void removeReferencesTo(
		OCDimension influencingDim,
		int listenerCount) throws OCException
	{
		// Only AGGR_COMPLEX measures are changed. If the dimension shares an aggregation with
		// others, only the dimension is taken out. If it is that aggregation's only dimension, the
		// whole aggregation is removed.
		OCAggregation affectedAggregation;

		//if this measure is a complex measure we care about if
		// influencingDim is in the agg list
		if (getAggregationType() == AGGR_COMPLEX)
		{
			affectedAggregation =
				getAggregationWhereDimIsSpecified(influencingDim);

			// if it is in a aggregate
			if (affectedAggregation != null)
			{
				//if there are more than one dims in the aggregate
				if (affectedAggregation.getDimensions().size() > 1)
				{
					//remove in dimension from aggregate list
					affectedAggregation.remove(influencingDim);
					//tell the user their measure has been updated
					updated(
						"Remove references to dimension "+influencingDim+" from Measure");
				}
				//else there are not more than one dim in the aggregate list 
				else
				{
					//remove the aggregate
					remove(affectedAggregation);
					//tell the user their measure has been updated
					updated(
						"Remove references to dimension "+influencingDim+" from Measure");
				}
			}
			//else influencingDim is not in an aggregation
			else
			{
				//if there was only one explicit dimension specified for this
				//measure
				if (getExplicitDimCount() == listenerCount - 1)
				{
					//remove the aggregate that has no dims and get the
					// previous
					//aggregate
					remove(getAggregationWithNoDims());
					// This branch runs when getExplicitDimCount() equals listenerCount - 1, for
					// example with 2 explicit dimensions and 3 listeners. With the dimensionless
					// aggregation removed, the then-last aggregation loses all its dimensions. If
					// none is left, an aggregation with the data type's default function is added,
					// since an empty list would make the type AGGR_NONE.
					affectedAggregation = getLastAggregation();

					//make sure there is an agg
					if (affectedAggregation != null)
					{
						//remove all the dims of the new last aggregation
						affectedAggregation.removeAllDimensions();
					}
					//else there are no aggs
					else
					{
						//add a dimensionless agg
						addNewAggregation(
							getDataType().getDefaultFunction());
						//tell the user their measure has been updated
						updated(
							"Remove references to dimension "+influencingDim+" from Measure");
					}
				}
			}
		}//end if the measure was complex

	}//end removeReferencesTo

	/**
	 * Method isAggrSettableToNone
	 * 
	 * @return boolean
	 */
	public boolean isAggrSettableToNone()
	{
		// This needs a non-null SQL expression, and the answer comes from that expression alone,
		// not from the aggregations.
		return sqlExpression.refersOnlyToMeasures();

	}//end isAggrSettableToNone

	/**
	 * Returns the set aggregation type. Will be set to one of three constants
	 * defined in OCMeasure: AGGR_NONE, AGGR_SIMPLE or AGGR_COMPLEX.
	 * 
	 * @return the aggregation type, one of the above-mentioned constants
	 */
	public int getAggregationType()
	{
		//if there are no aggregation functions
		if (aggregations.size() == 0)
		{
			//there is no aggregation set for this measure
			return AGGR_NONE;
		}
		//else if there is one aggregation function and no secondSQLExpression
		else if (
			aggregations.size() == 1
				&& secondSqlExpression == null
				//and there are no dims
				&& ((OCAggregation)aggregations.elementAt(0))
					.getDimensions()
					.size()
					== 0)
		{
			// SIMPLE needs all three: exactly one aggregation, no second SQL expression, and an
			// empty dimension list. For example, one aggregation with one dimension, two
			// aggregations, or one aggregation plus a second expression each give AGGR_COMPLEX.
			return AGGR_SIMPLE;
		}
		//else this is a complex aggregation
		else
		{
			return AGGR_COMPLEX;

		}//end if aggregations has no elements

	}//end getAggregationType

	/**
	 * Gets the simple aggregation function used by this <code>OCMeasure</code>
	 * object.
	 * 
	 * @return the function name, or null if no simple aggregation is set
	 */
	public String getSimpleAggregationFunction()
	{
		//if there is only one aggregation function and it has no dims
		if (aggregations.size() == 1
			&& ((OCAggregation)aggregations.elementAt(0))
				.getDimensions()
				.size()
				== 0)
		{
			// Unlike getAggregationType, this does not check the second SQL expression, so a
			// function can be returned for a measure that reports AGGR_COMPLEX.
			return ((OCAggregation)aggregations.elementAt(0)).getFunction();
		}

		return null; //not set with a simple agg

	} //end getSimpleAggregationFunction

	/**
	 * Gets the second SQL parse tree, if any, for the measure.
	 * 
	 * @return the 2nd SQL parse tree (an <code>OCSqlExpression</code> object)
	 */
	public OCSqlExpression getSecondSQLExpression()
	{
		return secondSqlExpression;

	}//end getSecondSQLExpression

	/**
	 * Set the aggregated datatype used for this measure.
	 * 
	 * @param destDataType
	 *            the aggregated datatype used for this measure
	 */
	public void setExpressionSqlDataType(OCSqlDataType destDataType)
	{
		this.aggregationDataType = destDataType;

	}//end setExpressionSqlDataType

	/**
	 * Gets the data type of this measure. If it cannot be determined and the
	 * measure has no aggregation, an "unknown" data type is set instead of
	 * failing.
	 * @return an OCSqlDataType object, or null if not defined.
	 */
	public OCSqlDataType getDataType() throws OCException
	{
		// If the measure is wiped on metadata release it must go get the
		// datatype
		if (sqlDataType == null
			|| (sqlDataType.getNullable() == null
				|| sqlDataType.getNullable().equals("unknown")))
		{
			// The lookup runs while no type is cached or its nullable value is null or "unknown".
			try
			{
				return super.getDataType();
			}
			catch (OCException e)
			{
				if (true == isAggregationNone())
				{
					OCLog.trace(
						"Setting the source datatype to NONE for the measure "
							+ getQualifiedName());
					// Only a measure without aggregation gets this placeholder instead of the
					// exception. Its nullable value "unknown" makes the next call try the lookup
					// again.
					sqlDataType = new OCSqlDataType("", "", 0, 0, "unknown");
				}
				else
				{
					throw e;
				}
			}

		}

		return sqlDataType;

	}//end getDataType

	/**
	 * If this measure has no aggregation type set, then find the first parent
	 * of this measure who has an aggregation type set and returns that measure.
	 * 
	 * @return OCMeasure the aggregation parent measure
	 */
	public OCMeasure getAncestorWithoutNoneAggregation()
	{
		OCMeasure ancestorMeasure;
		OCMeasure foundMeasure;

		foundMeasure = null;
		ancestorMeasure = null;

		// The search goes depth first through listeners that are measures, in listener order. The
		// first one with an aggregation wins; otherwise that measure's own listeners are searched.
		// This measure's own aggregation is never looked at. The result is null when no such
		// measure is found.
		for (int i = 0; i < actionListeners.size(); i++)
		{
			//if this is a measure
			if (actionListeners.elementAt(i) instanceof OCMeasure)
			{

				//cast the measure
				ancestorMeasure = (OCMeasure)(actionListeners.elementAt(i));
				//if it has an agg other than none
				if (!ancestorMeasure.isAggregationNone())
				{
					//set it to be the found agg
					foundMeasure = ancestorMeasure;
					break;
				}
				else
				{
					foundMeasure = ancestorMeasure.getAncestorWithoutNoneAggregation();
					if (foundMeasure != null)
					{
						break;
					}//else try the next parent
				}//end if the agg of the parent is not none
			}//end if the parent is a measure
		}//end for

		return foundMeasure;

	}//end getAncestorWithoutNoneAggregation

	/**
	 * Returns whether this measure has a aggregation type set
	 * 
	 * @return boolean true if no aggregation type is set
	 */
	public boolean isAggregationNone()
	{
		if (getAggregationType() == AGGR_NONE)
		{
			return true;
		}

		return false;

	} //end isAggregationNone

	/**
	 * Checks whether this object can be dropped, and throws an OCException
	 * naming the cause if it cannot.
	 * 
	 * @throws OCException
	 */
	public void canBeDropped() throws OCException
	{

		// Listeners are checked in order and the first blocking one throws. A logical column or
		// cube facts listening to this measure blocks the drop, and so does an OCFacts holding one
		// measure or fewer.
		for (int x = 0; x < actionListeners.size(); x++)
		{
			if (actionListeners.elementAt(x) instanceof OCLogicalColumn
				|| actionListeners.elementAt(x) instanceof OCCubeFacts)
			{
				String args[] =
					{
						getName(),
						((OCObject)actionListeners.elementAt(x)).getName(),
						((OCMetaObject)actionListeners.elementAt(x))
							.getTypeDisplayName(),
						};

					throw new OCException(
						"OC_ERR_API_OBJECT_NOT_DROPPABLE",
						args);

			}
			else if (
				actionListeners.elementAt(x) instanceof OCFacts)
			{
				if(((OCFacts)actionListeners.elementAt(x)).getMeasures().size() <= 1) {
					throw new OCException("OC_ERR_COM_CANT_DROP_LAST_F_MEASURE");
				}
	
		
			}

		}

	}//end canBeDropped

	/**
	 * Method isAttached
	 * 
	 * @return boolean
	 */
	public boolean isAttached()
	{
		// True only when some listener is an OCFacts or OCCubeFacts; other listeners do not count.
		for (int x = 0; x < actionListeners.size(); x++)
		{

			if (actionListeners.elementAt(x) instanceof OCFacts
				|| actionListeners.elementAt(x) instanceof OCCubeFacts)
			{
				return true;
			}
		} // end for

		return false;

	}//end isAttached

	/**
	 * Prints out debugging info about this measure.
	 */
	public void print()
	{
		OCLog.trace("Measure = " + getName());
		super.print();
		OCLog.trace("Aggregations: ");

		for (int i = 0; i < aggregations.size(); i++)
		{
			((OCAggregation)aggregations.elementAt(i)).print();
		}
	}//end print



	//   INTER-PACKAGE

	/**
	 * Sets the variable secondSQLExpression to the value of p with p's
	 * owningLogicalColumn set to this measure.
	 * 
	 * @param p
	 *            the SQL expression to set as the secondSQLExpression
	 */
	void setSecondSqlExpression(OCSqlExpression p)
	{
		// This does not detach any previous second expression, clear the cached data types or send
		// an update; replaceContents does all three.
		secondSqlExpression = p;
		if(secondSqlExpression != null)
		{
			secondSqlExpression.setOwningLogicalColumn(this);
			secondSqlExpression.addActionListeners();
		}
	}

	/**
	 * Adds an <code>OCAggregation</code> object to the end of the list of
	 * aggregations associated with this measure.
	 * 
	 * @param aggr
	 *            an OCAggregation aggregation
	 */
	void add(OCAggregation aggr)
	{
		// A null aggregation is ignored. This measure listens to each dimension of the aggregation
		// and tells its own listeners about each one. The aggregation's own addActionListeners is
		// not called here.
		if (aggr != null)
		{
			aggregations.add(aggr);
			aggr.setOwningMeasure(this);
			Vector dims = aggr.getDimensions();
			if (dims != null)
			{
				for (int j = 0; j < dims.size(); j++)
				{
					OCDimension dependingDim =
						(OCDimension)dims.elementAt(j);
					
					dependingDim.addOCObjectActionListener(this);
					//tell our listeners I added this dim
					notifyActionListenersOfAdd(dependingDim);
				}
			}
		}

	} //end add(OCAggregation)

	/**
	 * Method drop
	 * 
	 * @throws OCException
	 */
	void drop() throws OCException
	{

		if (null != secondSqlExpression)
		{
			secondSqlExpression.removeActionListeners();
			secondSqlExpression.setOwningLogicalColumn(null);
			secondSqlExpression = null;
		}

		super.drop();
			
	}//end drop

	/**
	 * Returns the XML tag name used for this object.
	 * 
	 * @return the XML tag name
	 */
	String getXMLTag()
	{
		return XML_MEASURE_TAG;
	}

	/**
	 * @see OCObject#writeXML(OCXMLWriter)
	 */
	void writeXML(OCXMLWriter out)
	{
		// Write order is common fields first, then the elements shared with calculations, then the
		// second SQL expression if any, then every aggregation in list order.
		out.writeOpenElement(XML_MEASURE_TAG);

		writeXMLCommonFields(out);

		out.writeCloseElementln();

		//write out elements common with calculation
		super.writeXMLElements(out);

		if (secondSqlExpression != null)
        {
            secondSqlExpression.writeXML(out);
        }
	
		for (int i = 0; i < aggregations.size(); i++)
		{
			((OCAggregation)aggregations.elementAt(i)).writeXML(out);
		}
	
		out.writeEndTagln(XML_MEASURE_TAG);
	}//end writeXML


	//PRIVATE


	/**
	 * Method getAggregationWhereDimIsSpecified
	 * 
	 * @param influencingDim
	 * @return OCAggregation
	 */
	private OCAggregation getAggregationWhereDimIsSpecified(OCDimension influencingDim)
	{
		OCAggregation currentAgg;

		//for all the aggregations of this measure
		for (int i = 0; i < aggregations.size(); i++)
		{
			currentAgg = (OCAggregation)aggregations.elementAt(i);
			//if the aggregation has dims and contains the influencingDim
			if (currentAgg.getDimensions() != null
				&& currentAgg.getDimensions().contains(influencingDim))
			{
				return currentAgg;
			}
		}

		return null;

	}//end getAggregationWhereDimIsSpecified

	/**
	 * Method getAggregationWithNoDims
	 * 
	 * @return OCAggregation
	 */
	private OCAggregation getAggregationWithNoDims()
	{
		OCAggregation currentAgg;

		//for all the aggregations of this measure
		for (int i = 0; i < aggregations.size(); i++)
		{
			currentAgg = (OCAggregation)aggregations.elementAt(i);
			//if the aggregation has a dimension list and it is empty
			if (currentAgg.getDimensions() != null
				&& currentAgg.getDimensions().size() == 0)
			{
				return currentAgg;
			}
		}

		return null;

	}//end getAggregationWithNoDims

	/**
	 * Method addNewAggregation
	 * 
	 * @param function
	 */
	private void addNewAggregation(String function)
	{

		OCAggregation newAggregation = new OCAggregation(function);
		aggregations.add(newAggregation);

		newAggregation.setOwningMeasure(this);
		newAggregation.addActionListeners();

	}//end addNewAggregation

	/**
	 * Method remove
	 * 
	 * @param aggregation
	 */
	private void remove(OCAggregation aggregation)
	{
		//get the first aggregation
		OCAggregation firstAggregation = getFirstAggregation();

		//if the firstagg aggregation is the aggregation being removed
		if (firstAggregation != null && firstAggregation.equals(aggregation))
		{
			//remove the second sql expression
			secondSqlExpression = null;
		}
		// Removing the first aggregation also sets the second SQL expression to null. The
		// aggregation is detached from this measure after it leaves the list.
		aggregations.remove(aggregation);
		aggregation.removeActionListeners();
		aggregation.setOwningMeasure(null);

	}//end remove

	/**
	 * Method getExplicitDimCount
	 * 
	 * @return int
	 */
	private int getExplicitDimCount()
	{
		// Sums the dimensions over all aggregations, with a null dimension list counting as zero.
		// For example, aggregations with 2, 0 and 1 dimensions give 3.
		int numExplicitDims = 0;
		OCAggregation currentAgg;

		//for all the aggregations of this measure
		for (int i = 0; i < aggregations.size(); i++)
		{
			currentAgg = (OCAggregation)aggregations.elementAt(i);
			//if this agg has dims
			if (currentAgg.getDimensions() != null)
			{
				numExplicitDims += currentAgg.getDimensions().size();
			}
		}

		return numExplicitDims;

	}//end getExplicitDimCount

    /**
     * Gets the last aggregation specified for this measure and returns it.
     * 
     * @return the last aggregation
     */
    public OCAggregation getLastAggregation()
    {
        if (aggregations != null && aggregations.size() > 0)
            return (OCAggregation) aggregations
                    .elementAt(aggregations.size() - 1);
        else
            return null;

    }//end getLastAggregation

	public OCAggregation getFirstAggregation()
	{
		// The first aggregation supplies the function for getAggregationDataType.
		if(aggregations != null && aggregations.size() > 0) {
			return (OCAggregation)aggregations.elementAt(0);
		}
		else return null;
		
	}//end getFirstAggregation

	/**
	 * Get the OCSqlDataType object that represents the source data type inside
	 * the OLAP server. In other words, the aggregated data type.
	 */
	public OCSqlDataType getAggregationDataType() throws OCException
	{
		// The cache rule is the same as in getDataType: the type is looked up again while it is
		// null or its nullable value is null or "unknown", including values given through
		// setExpressionSqlDataType or setAggregatedDataType.
		if (aggregationDataType == null
			|| (aggregationDataType.getNullable() == null
				|| aggregationDataType.getNullable().equals("unknown")))
		{
		    try {
			    // Without aggregation, no function or second expression is passed. Otherwise the
			    // first aggregation's function and the second SQL expression are passed.
			    if(isAggregationNone()) {
			        aggregationDataType = database.getAggregatedDataType(getSqlExpression(), null);
			    }
			    else {
			        aggregationDataType = database.getAggregatedDataType(getSqlExpression(), 
			                getFirstAggregation().getFunction(), getSecondSQLExpression()); 
			    }
		    }
		    catch(SQLException sqle) {
		        // The SQLException becomes an OCException carrying the name, schema and exception
		        // message, and the cached type stays as it was.
		        Object[] args = new Object[3];
		        args[0] = getName();
		        args[1] = getSchema();
		        args[2] = sqle.getMessage();
		        OCLog.trace("Could not get the aggregated dataType for the measure=" + getName());
			    throw new OCException("OC_ERR_NO_OBJECT_DATATYPE", args);
		    }

		}

		return aggregationDataType;

	}//end getAggregationDataType	

	/**
	 * Stores any information in memory that is necessary to recover the last
	 * committed state of this object if the current transaction is rolled back.
	 */
	public void startTransaction()
	{
		if (sqlExpression != null)
		{
			// Backups are clones, so edits made after this point do not reach them. A part that is
			// null now leaves its previous backup in place, which commit normally has set to null.
			oldSqlExpression = (OCSqlExpression)sqlExpression.clone();
		}
		if (aggregations != null)
		{
			oldAggregations = new Vector();
			for (int i = 0; i < aggregations.size(); i++)
			{
				// Each aggregation is cloned, not just the vector, so rollback can compare the
				// aggregations element by element.
				oldAggregations.add(((OCAggregation)aggregations.elementAt(i)).clone());
			}
		}



		if (secondSqlExpression != null)
		{
			oldSecondSqlExpression = (OCSqlExpression)secondSqlExpression.clone();
		}

	}//end startTransaction

	/**
	 * Rolls this metadata object back to the last transaction committed state.
	 */
	public void rollback()
	{

		//if they are not equal for some reason
		if (!compareSqlExpressions()
			|| !compareOldAndCurrentAggregations()
			|| !compareSecondSqlExpressions()
        )
		{
			//replace the object with our backup
			replaceContents(oldSqlExpression, oldAggregations, oldSecondSqlExpression);

		} //end if we need to replace the object

		// Restoring goes through replaceContents, so a null backup SQL expression or aggregation
		// list leaves that part unchanged, while a null second expression backup clears it. A
		// restore sends an update notice, and the backups are always cleared afterwards.
		commit();

	}//end rollback

	/**
	 * Permanently stores revisions since the last committed state of this
	 * object, and frees any resources reserved for rollback.
	 */
	public void commit()
	{
		oldSqlExpression = null;
		oldAggregations = null;

		oldSecondSqlExpression = null;

	} //end commit

	/**
	 * Method compareSecondSqlExpressions
	 * 
	 * @return boolean
	 */
	private boolean compareSecondSqlExpressions()
	{
		//if they both null
		if (secondSqlExpression == null && oldSecondSqlExpression == null)
		{
			return true;
			//if they are both non-null
		}
		else if (
			secondSqlExpression != null && oldSecondSqlExpression != null)
		{
			return secondSqlExpression.equals(oldSecondSqlExpression);
		}

		//they're not both null and they're not both non-null
		return false;

	}//end compareSecondSqlExpressions



	/**
	 * Method compareOldAndCurrentAggregations
	 * 
	 * @return boolean
	 */
	private boolean compareOldAndCurrentAggregations()
	{
		Object currentObj, oldObj;

		//if both are null
		if (oldAggregations == null && aggregations == null)
		{
			return true;
			//if both are not null
		}
		else if (oldAggregations != null && aggregations != null)
		{
			//if the sizes dont match
			if (oldAggregations.size() != aggregations.size())
			{
				return false;
			}

			//sizes match, compare the elements
			for (int x = 0; x < aggregations.size(); x++)
			{
				// Pairs where either element is not an OCAggregation are skipped and count as
				// equal.
				currentObj = aggregations.elementAt(x);
				oldObj = oldAggregations.elementAt(x);

				//if both types match, assert their equivalence
				if (currentObj instanceof OCAggregation
					&& oldObj instanceof OCAggregation)
				{
					if (((OCAggregation)currentObj).equals(
						(OCAggregation)oldObj) == false)
					{
						return false;
					}
				}
				
			}//end for

			//if the execution got this far the two vectors must be equal
			return true;
		}
		else
		{
			//exactly one is not null, therefore they cant be equal
			return false;
		}//end if one of the elements is not null

	}//end compareOldAndCurrentAggregations

	/**
	 * Sets the aggregated datatype of this object during metadata release.
	 * 
	 * @param attrs
	 *            The xml attributes containing the datatype information.
	 */
	void setAggregatedDataType(Attributes attrs) 
	{
        aggregationDataType = new OCSqlDataType(attrs);

	}//end setAggregatedDataType	
	
}//end OCMeasure
