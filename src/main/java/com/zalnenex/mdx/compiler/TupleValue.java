/*
 * Pairs an axis tuple with a value so a list of such pairs can be sorted by value. Four static
 * comparators do the sorting: the ascending ones put missing values first, the descending ones put
 * them last, and otherwise each picks its comparison from the class of the first argument's value:
 * numbers by their double, arrays of arrays position by position, and strings through
 * StringValue's comparator. Only ascendingComparator also orders axis-tuple values by member ids.
 * The two descending comparators differ in where a longer row goes when its shorter rival is a
 * prefix of it.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.ArrayArrayValue;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.BooleanValue;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.datamodel.NumericValue;
import com.zalnenex.mdx.datamodel.StringValue;

import java.util.Comparator;

/**
 * The TupleValue class is used to store tuples and values.
 * It provides a comparator to sort the tuples based on the values.
 */
class TupleValue
{
	// fields
	private AxisTuple	mTuple;
    /**
     * Must be non-null for toString and for every comparator, since each calls isMissingValue on
     * it first; the tuple, by contrast, may be null.
     */
    private AbstractValue    mValue; 


	/**
	 * Constructor
	 * @param Tuple
	 */
	TupleValue(AxisTuple Tuple, AbstractValue value)
	{
		mTuple = Tuple;
        mValue = value;
	}

	/**
	 * Constructor.  This is a shallow copy.
	 * @param other The other <code>TupleValue</code> object to copy.
	 */
	TupleValue(TupleValue other)
	{
		// Both references are shared with other, so setValue on the copy leaves the original
		// alone, but any change made inside the shared tuple or value objects shows through both.
		mTuple = other.mTuple;
        mValue = other.mValue;
	}

	public String toString()
	{
        // A null tuple prints as an empty slot before the comma, so the value is still shown.
        if(mTuple != null)
            return "(" + mTuple.toString() + "," + mValue.toString() + ")";
        else
            return "( ," + mValue.toString() + ")";
	}

	/**
	 * Gets the tuples this object represents.
	 * @return the tuples.
	 */
	public AxisTuple getTuple()
	{
		return mTuple;
	}

    /**
     * Gets the value as a Double
     */
    public double getDouble()
    {
        if(mValue instanceof INumericValue)
        {
            // Only INumericValue values yield a number; any other value trips the assertion and,
            // with assertions disabled, falls through to return 0.
            return((INumericValue)mValue).getDouble();
        }
        else
        {
            assert(false);
        }

        return 0;
    }

    /**
     * Gets the value this object represents.
     * @return the vaule.
     */
    public AbstractValue getValue()
    {
        return mValue;
    }

    public void setValue(AbstractValue v)
    {
        mValue = v;
    }

	/**
	 * Comparator to sort the tuples based on their values
	 */
	public static Comparator ascendingComparator = new Comparator()
	{
        // if the value is empty always put it at the start 
		public int compare(Object arg0, Object arg1)
		{
			// Branches that set nothing leave 0, so two rows of arrays that match in every
			// position compare as equal.
			int result = 0; 
            
            TupleValue t0 = (TupleValue) arg0;
            TupleValue t1 = (TupleValue) arg1;
            // Missing values are handled before any type dispatch, so a missing value can be
            // compared with a value of any class; missing against 5 gives -1 and two missing
            // values give 0.
            if ( t0.mValue.isMissingValue() || t1.mValue.isMissingValue())
			{
				 if (t0.mValue.isMissingValue() && t1.mValue.isMissingValue())
	            	result =0;
	            else if (t0.mValue.isMissingValue())
	            	result = -1;
	            else
	            	result = 1;
	        }
            else if(((TupleValue)arg0).mValue instanceof NumericValue)
            {
                // The branch is chosen from arg0's class alone, and arg1 is cast to the same
                // interface, so both values must be numeric; 2.0 against 3.5 gives -1, and NaN
                // compares as equal to everything because both tests fail.
                double a = ((INumericValue)(((TupleValue) arg0).mValue)).getDouble();
                double b = ((INumericValue)(((TupleValue) arg1).mValue)).getDouble();
                if(a<b)
                    result = -1;
                else if(a>b)
                    result = 1;
                else
                    result = 0;
            }
            else if(((TupleValue)arg0).mValue instanceof ArrayArrayValue)
            {
                // Array-of-arrays values are compared row by row, and the first row that decides
                // ends the comparison.
                AbstractValue [][] vecVec1 = ((ArrayArrayValue)(((TupleValue)arg0).mValue)).getArray();
                AbstractValue [][] vecVec2 = ((ArrayArrayValue)(((TupleValue)arg1).mValue)).getArray();

                // Rows are paired by index, so both values are expected to hold the same number of
                // rows.
                assert(vecVec1.length == vecVec2.length);
                for (int i = 0; i < vecVec1.length; i++)
                {
                    AbstractValue [] vec1 = vecVec1[i];
                    AbstractValue [] vec2 = vecVec2[i];
                    int length1 = vec1.length;
                    int length2 = vec2.length;
                    // Only the positions both rows share are compared entry by entry; the lengths
                    // settle the rest below.
                    int lesserLength = (length1 < length2)? length1: length2;

                    // the values are not empty, get the values at the sub level and compare to find the below/above
                    // the current value (arg0) in the sorted order 
                    for (int j =0; j< lesserLength; j++)
                    {
                        AbstractValue v1 = vec1[j];
                        AbstractValue v2 = vec2[j];

                        // missing values are  treated as the lowest values 
                        if (v1 == null) 
                        {	
                            // Two null entries tie and the next position is tried; a null against
                            // a non-null entry ranks lower.
                            if (v2 == null)
                                continue;  // we need to check all the levels. Does not matter any way....
                            else
                            {
                                result =-1;
                                break;
                            }
                        }
                        else if (v2 == null)
                        {
                            result = 1;
                            break;
                        }
                        else if (((BooleanValue)v1.lessThan(v2)).getVal())
                        {
                            // lessThan is tried in both directions, so entries where neither is
                            // less than the other count as equal and the loop moves on.
                            result =-1;
                            break;
                        }
                        else if (((BooleanValue)v2.lessThan(v1)).getVal())
                        {
                            result = 1;
                            break;
                        }
                    }
                    // A decision inside the row ends the comparison at once.
                    if(result !=0)
                        return result;
                    // With the shared positions equal, the shorter row sorts first; [x] against
                    // [x, y] gives -1.
                    if (length1 < length2)
                    {
                        result = -1;
                        return result;
                    }
                    else if (length2 < length1)
                    {
                        result = 1;
                        return result;
                    }

                }
            }
            else if( ((TupleValue)arg0).mValue instanceof StringValue )
            {
	          // Strings use the ordering StringValue supplies rather than String.compareTo.
	          String v0String = ((StringValue)((TupleValue)arg0).mValue).getString();
	          String v1String = ((StringValue)((TupleValue)arg1).mValue).getString();
	          return StringValue.getStringComparator().compare(v0String,v1String);
            }
            else if( ((TupleValue)arg0).mValue instanceof IAxisTuple )
            {
            	// sort on the member ids of the axis tuples
            	AxisTuple v0Tuple = ((IAxisTuple)((TupleValue)arg0).mValue).getAxisTuple();
            	// Member ids are compared position by position, and the loop length comes from the
            	// first tuple, so the second needs at least as many members; ids (3, 7) against
            	// (3, 9) give -1.
            	AxisTuple v1Tuple = ((IAxisTuple)((TupleValue)arg1).mValue).getAxisTuple();
            	for (int i =0; i< v0Tuple.getDimMembers().length; i++)
            	{
            		if (v0Tuple.getDimMembers()[i].getMemberID() < v1Tuple.getDimMembers()[i].getMemberID() )
            		{
            			result = -1;
            			break;
            		}
            		else if (v0Tuple.getDimMembers()[i].getMemberID() > v1Tuple.getDimMembers()[i].getMemberID() )
            		{
            			result = 1;
            			break;
            		}
            	}
            }
            else
            {
                // Any other value class trips the assertion; with assertions disabled result stays
                // 0 and the two values are treated as equal.
                assert(false);
            }

			return result;
		}
	};

	/**
	 * Comparator to sort the tuples based on their values
	 */
	public static Comparator descendingComparator = new Comparator()
	{
        // if the value is empty always put it at the end 
		public int compare(Object arg0, Object arg1)
		{
			// Mirrors ascendingComparator with each sign flipped, except in the row-length rule
			// below and in having no branch for axis-tuple values.
			int result = 0; 
            
            TupleValue t0 = (TupleValue) arg0;
            TupleValue t1 = (TupleValue) arg1;
            // Missing values go last: missing against 5 gives 1.
            if ( t0.mValue.isMissingValue() || t1.mValue.isMissingValue())
			{
				 if (t0.mValue.isMissingValue() && t1.mValue.isMissingValue())
	            	result =0;
	            else if (t0.mValue.isMissingValue())
	            	result = 1;
	            else
	            	result = -1;
	        }
            else if(((TupleValue)arg0).mValue instanceof NumericValue)
            {
                // Signs are swapped so larger numbers come first; 3.5 against 2.0 gives -1.
                double a = ((INumericValue)(((TupleValue) arg0).mValue)).getDouble();
                double b = ((INumericValue)(((TupleValue) arg1).mValue)).getDouble();
                if(a<b)
                    result = 1;
                else if(a>b)
                    result = -1;
                else
                    result = 0;
            }
            else if(((TupleValue)arg0).mValue instanceof ArrayArrayValue)
            {
                AbstractValue [][] vecVec1 = ((ArrayArrayValue)(((TupleValue)arg0).mValue)).getArray();
                AbstractValue [][] vecVec2 = ((ArrayArrayValue)(((TupleValue)arg1).mValue)).getArray();

                assert(vecVec1.length == vecVec2.length);
                for (int i = 0; i < vecVec1.length; i++)
                {
                    AbstractValue [] vec1 = vecVec1[i];
                    AbstractValue [] vec2 = vecVec2[i];
                    int length1 = vec1.length;
                    int length2 = vec2.length;
                    int lesserLength = (length1 < length2)? length1: length2;

                    // the values are not empty, get the values at the sub level and compare to find the below/above
                    // the current value (arg0) in the sorted order 
                    for (int j =0; j< lesserLength; j++)
                    {
                        AbstractValue v1 = vec1[j];
                        AbstractValue v2 = vec2[j];

                        // A null entry ranks after a non-null one here, so nulls follow real
                        // values within a row.
                        if (v1 == null) 
                        {	
                            if (v2 == null)
                                continue;  // we need to check all the levels. Does not matter any way....
                            else
                            {
                                result = 1;
                                break;
                            }
                        }
                        else if (v2 == null)
                        {
                            result = -1;
                            break;
                        }
                        else if (((BooleanValue)v1.lessThan(v2)).getVal())
                        {
                            result =1;
                            break;
                        }
                        else if (((BooleanValue)v2.lessThan(v1)).getVal())
                        {
                            result = -1;
                            break;
                        }
                    }
                    if(result !=0)
                        return result;
                    // With the shared positions equal, the longer row sorts first; [x, y] against
                    // [x] gives -1.
                    if (length1 > length2)
                    {
                        result = -1;
                        return result;
                    }
                    else if (length2 > length1)
                    {
                        result = 1;
                        return result;
                    }
                }
            }
            else if( ((TupleValue)arg0).mValue instanceof StringValue )
            {
	          String v0String = ((StringValue)((TupleValue)arg0).mValue).getString();
	          String v1String = ((StringValue)((TupleValue)arg1).mValue).getString();
	          // The arguments are passed in swapped order to reverse the string ordering.
	          return StringValue.getStringComparator().compare(v1String,v0String);
            }
            else
            {
                // Axis-tuple values have no branch in this comparator and land here, so with
                // assertions disabled they compare as equal.
                assert(false);
            }

			return result;
		}
	};

	/**
	 * Comparator to sort the tuples based on their values
	 */
	public static Comparator ascendingComparator_2 = new Comparator()
	{
        // if the value is empty always put it at the start 
		public int compare(Object arg0, Object arg1)
		{
			// Same ordering as ascendingComparator, but without the axis-tuple branch, so
			// axis-tuple values reach the assertion at the end.
			int result = 0; 
            
            TupleValue t0 = (TupleValue) arg0;
            TupleValue t1 = (TupleValue) arg1;
            if ( t0.mValue.isMissingValue() || t1.mValue.isMissingValue())
			{
				 if (t0.mValue.isMissingValue() && t1.mValue.isMissingValue())
	            	result =0;
	            else if (t0.mValue.isMissingValue())
	            	result = -1;
	            else
	            	result = 1;
	        }
            else if(((TupleValue)arg0).mValue instanceof NumericValue)
            {
                double a = ((INumericValue)(((TupleValue) arg0).mValue)).getDouble();
                double b = ((INumericValue)(((TupleValue) arg1).mValue)).getDouble();
                if(a<b)
                    result = -1;
                else if(a>b)
                    result = 1;
                else
                    result = 0;
            }
            else if(((TupleValue)arg0).mValue instanceof ArrayArrayValue)
            {
                AbstractValue [][] vecVec1 = ((ArrayArrayValue)(((TupleValue)arg0).mValue)).getArray();
                AbstractValue [][] vecVec2 = ((ArrayArrayValue)(((TupleValue)arg1).mValue)).getArray();

                assert(vecVec1.length == vecVec2.length);
                for (int i = 0; i < vecVec1.length; i++)
                {
                    AbstractValue [] vec1 = vecVec1[i];
                    AbstractValue [] vec2 = vecVec2[i];
                    int length1 = vec1.length;
                    int length2 = vec2.length;
                    int lesserLength = (length1 < length2)? length1: length2;

                    // the values are not empty, get the values at the sub level and compare to find the below/above
                    // the current value (arg0) in the sorted order 
                    for (int j =0; j< lesserLength; j++)
                    {
                        AbstractValue v1 = vec1[j];
                        AbstractValue v2 = vec2[j];

                        // missing values are  treated as the lowest values 
                        if (v1 == null) 
                        {	
                            if (v2 == null)
                                continue;  // we need to check all the levels. Does not matter any way....
                            else
                            {
                                result =-1;
                                break;
                            }
                        }
                        else if (v2 == null)
                        {
                            result = 1;
                            break;
                        }
                        else if (((BooleanValue)v1.lessThan(v2)).getVal())
                        {
                            result =-1;
                            break;
                        }
                        else if (((BooleanValue)v2.lessThan(v1)).getVal())
                        {
                            result = 1;
                            break;
                        }
                    }
                    if(result !=0)
                        return result;
                    // As in ascendingComparator, a row that is a prefix of the other sorts first.
                    if (length1 < length2)
                    {
                        result = -1;
                        return result;
                    }
                    else if (length2 < length1)
                    {
                        result = 1;
                        return result;
                    }

                }
            }
            else if( ((TupleValue)arg0).mValue instanceof StringValue )
            {
	          String v0String = ((StringValue)((TupleValue)arg0).mValue).getString();
	          String v1String = ((StringValue)((TupleValue)arg1).mValue).getString();
	          // Uses the same argument order as ascendingComparator, so strings sort low to high.
	          return StringValue.getStringComparator().compare(v0String,v1String);
            }
            else
                assert(false);

			// Values of any class without a branch reach here with result still 0.
			return result;
		}
	};

	/**
	 * Comparator to sort the tuples based on their values
	 */
	public static Comparator descendingComparator_2 = new Comparator()
	{
        // if the value is empty always put it at the end 
		public int compare(Object arg0, Object arg1)
		{
			// Same as descendingComparator in its missing, numeric, string and per-entry rules;
			// only the row-length rule differs.
			int result = 0; 
            
            TupleValue t0 = (TupleValue) arg0;
            TupleValue t1 = (TupleValue) arg1;
            if ( t0.mValue.isMissingValue() || t1.mValue.isMissingValue())
			{
				 if (t0.mValue.isMissingValue() && t1.mValue.isMissingValue())
	            	result =0;
	            else if (t0.mValue.isMissingValue())
	            	result = 1;
	            else
	            	result = -1;
	        }
            else if(((TupleValue)arg0).mValue instanceof NumericValue)
            {
                double a = ((INumericValue)(((TupleValue) arg0).mValue)).getDouble();
                double b = ((INumericValue)(((TupleValue) arg1).mValue)).getDouble();
                if(a<b)
                    result = 1;
                else if(a>b)
                    result = -1;
                else
                    result = 0;
            }
            else if(((TupleValue)arg0).mValue instanceof ArrayArrayValue)
            {
                AbstractValue [][] vecVec1 = ((ArrayArrayValue)(((TupleValue)arg0).mValue)).getArray();
                AbstractValue [][] vecVec2 = ((ArrayArrayValue)(((TupleValue)arg1).mValue)).getArray();

                assert(vecVec1.length == vecVec2.length);
                for (int i = 0; i < vecVec1.length; i++)
                {
                    AbstractValue [] vec1 = vecVec1[i];
                    AbstractValue [] vec2 = vecVec2[i];
                    int length1 = vec1.length;
                    int length2 = vec2.length;
                    int lesserLength = (length1 < length2)? length1: length2;

                    // the values are not empty, get the values at the sub level and compare to find the below/above
                    // the current value (arg0) in the sorted order 
                    for (int j =0; j< lesserLength; j++)
                    {
                        AbstractValue v1 = vec1[j];
                        AbstractValue v2 = vec2[j];

                        // missing values are  treated as the lowest values 
                        if (v1 == null) 
                        {	
                            if (v2 == null)
                                continue;  // we need to check all the levels. Does not matter any way....
                            else
                            {
                                // A null entry against a non-null one gives 1, so nulls sort after
                                // real values, as in descendingComparator.
                                result = 1;
                                break;
                            }
                        }
                        else if (v2 == null)
                        {
                            result = -1;
                            break;
                        }
                        else if (((BooleanValue)v1.lessThan(v2)).getVal())
                        {
                            result =1;
                            break;
                        }
                        else if (((BooleanValue)v2.lessThan(v1)).getVal())
                        {
                            result = -1;
                            break;
                        }
                    }
                    if(result !=0)
                        return result;
                    // Unlike descendingComparator, the longer row sorts after the shorter one when
                    // the shorter is a prefix of it: [x, y] against [x] gives 1.
                    if (length1 > length2)
                    {
                        result = 1;
                        return result;
                    }
                    else if (length2 > length1)
                    {
                        result = -1;
                        return result;
                    }

                }
            }
            else if( ((TupleValue)arg0).mValue instanceof StringValue )
            {
	          String v0String = ((StringValue)((TupleValue)arg0).mValue).getString();
	          String v1String = ((StringValue)((TupleValue)arg1).mValue).getString();
	          // Swapped arguments reverse the string ordering, matching descendingComparator.
	          return StringValue.getStringComparator().compare(v1String,v0String);
            }
            else
                assert(false);

			// Unhandled value classes, including axis tuples, return 0 once the assertion is
			// disabled.
			return result;
		}
	};
}
