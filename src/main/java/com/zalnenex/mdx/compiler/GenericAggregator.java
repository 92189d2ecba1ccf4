/*
 * Evaluates an expression, or each tuple's own value when no expression is given, for every tuple
 * in a list, with each tuple laid over the caller's current tuple in turn. Each kept result is
 * recorded as a TupleValue in a list or a map, and numeric results are folded into one running
 * aggregate. The aggregate is a min, a max, or a sum (for the SUM and PERCENT flags). An error
 * result ends the loop. Callers construct, call evaluate, then read getAggrValue and the list or
 * map; the caller's current tuple is put back before evaluate returns.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.BooleanValue;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.NumericValue;
import com.zalnenex.mdx.datamodel.SortedAxisTuple;
import com.zalnenex.mdx.datamodel.StringValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

import java.util.ArrayList;
import java.util.HashMap;

public class GenericAggregator
{
	/**
	 * Bit flags that can be OR-ed into aggrType; with AGGR_SET_NONE set no aggregate is built, and
	 * only the MIN, MAX, PERCENT and SUM bits choose how values combine.
	 */
	public static final int AGGR_SET_NONE          = 0x00000001;
	public static final int AGGR_SET_PERCENT       = 0x00000002;
	public static final int AGGR_SET_SUM           = 0x00000004;
	public static final int AGGR_SET_COUNT         = 0x00000008;
	public static final int AGGR_SET_TOP           = 0x00000010;
	public static final int AGGR_SET_BOTTOM        = 0x00000020;
	public static final int AGGR_NUMERIC_MIN       = 0x00000040;
	public static final int AGGR_NUMERIC_MAX       = 0x00000080;
	public static final int AGGR_NUMERIC_SUM       = 0x00000100;

	ArrayList         mTupleList;
	EvaluationContext mEvalContext;
	AbstractExpression mExpr;
	/**
	 * Each constructor sets only one of this list or mTupleValueMap; evaluate fills the list when
	 * it is non-null and otherwise the map.
	 */
	ArrayList         mTupleValueList  = null;
	int               mAggrType;
	boolean           mExcludeEmpty;
	/**
	 * Stays missing when no numeric value is aggregated.
	 */
	AbstractValue     mCumulativeValue = ExecutionPlan.mMissing;
	HashMap           mTupleValueMap   = null;

	public GenericAggregator ( ArrayList tupleList, EvaluationContext evalContext, AbstractExpression expr, ArrayList tupleValueList, int aggrType, boolean excludeEmpty)
	{
	    mTupleList = tupleList;
	    mEvalContext = evalContext;
	    mExpr = expr;
	    mTupleValueList = tupleValueList;
	    mAggrType = aggrType;
	    mExcludeEmpty = excludeEmpty;
	}
	
	public GenericAggregator(ArrayList tupleList, EvaluationContext evalContext, AbstractExpression expr, HashMap tupleValueMap, int aggrType, boolean excludeEmpty)
	{
	    mTupleList = tupleList;
	    mEvalContext=evalContext;
	    mExpr = expr;
	    mTupleValueMap = tupleValueMap;
	    mAggrType = aggrType;
	    mExcludeEmpty = excludeEmpty;
	}
	
	/**
	 * Evaluates each tuple, collects the tuple values and computes the
	 * cumulative aggregate value.
	 * 
	 * @throws CubeException
	 */
	public void evaluate() throws CubeException
	{
		AxisTuple tp;
		AxisTuple updatedTuple;
		AbstractValue value;
		boolean hasValidAggregation= false;
		
		AxisTuple oldCurrentTuple = mEvalContext.getTupleValueContext().getCurrentTuple();

		// Two separate copies of the starting tuple: one becomes the live current tuple, and
		// saveTuple is reapplied before each tuple so every iteration starts from the same
		// coordinates rather than the previous tuple's.
		SortedAxisTuple newCurrentTuple = new SortedAxisTuple(oldCurrentTuple, mEvalContext, false);
		SortedAxisTuple saveTuple = new SortedAxisTuple (oldCurrentTuple,mEvalContext,false);
		
		mEvalContext.getTupleValueContext().resetCurrentTuple(newCurrentTuple);
		// Paired with popSetIterationTupleContext at the end; each tuple is also pushed and popped
		// around its own evaluation.
		mEvalContext.initSetIterationTupleContext();
		AbstractValue result;
		for (int i = 0; i < mTupleList.size(); ++i)
		{
		    mEvalContext.getTupleValueContext().updateCurrentTuple(saveTuple);
		    tp = (AxisTuple)mTupleList.get(i);
			updatedTuple = mEvalContext.getTupleValueContext().updateCurrentTuple(tp);
			mEvalContext.pushSetIterationTuple(tp);
			if (mExpr != null){
			    result = mExpr.evaluate(mEvalContext);
			}
			else{
			    // Without an expression the value is the cell value of the merged tuple, read
			    // through the current tuple-value context.
			    updatedTuple.setTupleValueContext(mEvalContext.getTupleValueContext());
			    result = updatedTuple.getTupleValue(mEvalContext);
		    }
			value = result; 
			mEvalContext.popSetIterationTuple();
			// With excludeEmpty, missing values are neither recorded nor aggregated; without it
			// they are recorded but skipped by the aggregation below.
			if ( !mExcludeEmpty ||  ! value.isMissingValue())
			{
				if ( mTupleValueList != null)
				    mTupleValueList.add( new TupleValue (tp, value));
				else if ( mTupleValueMap != null){
					// Keyed by tuple, so a repeated tuple replaces its earlier entry.
					mTupleValueMap.put(tp, new TupleValue(tp,value));
			    }
				// The error tuple is still recorded, but no later tuple is evaluated and the error
				// becomes the aggregate.
				if ( value.isErrorValue() )
				{
					mCumulativeValue = value;
				    break;
				}
			    else if ( (mAggrType & AGGR_SET_NONE) == 0)
			    {
			        if ( value.isMissingValue())
					    continue;
			        if ( !(value instanceof NumericValue) && !(value instanceof StringValue))
			        {
						mCumulativeValue = new ErrorValue(7, CubeMessage.getFormattedString("ERR_INVALID_FUNCTION_ARGUMENT"));
						break;				        		            
			        }
				    // The first numeric value seeds the aggregate and later ones are combined with
				    // it; string values are skipped. For example, SUM over 3, missing, 5 seeds 3,
				    // skips the missing value and adds 5, giving 8.
				    if (  !hasValidAggregation && value instanceof NumericValue)
				    {
				        hasValidAggregation = true;
				        switch ( mAggrType & (AGGR_NUMERIC_MIN | AGGR_NUMERIC_MAX | AGGR_SET_PERCENT | AGGR_NUMERIC_SUM))
						{
				        case AGGR_SET_PERCENT:
							mCumulativeValue = (NumericValue) value;
							break;
						case AGGR_NUMERIC_MIN:
						case AGGR_NUMERIC_MAX:
							mCumulativeValue = (NumericValue) value;
							break;
						case AGGR_NUMERIC_SUM:
							mCumulativeValue = (NumericValue) value;
							break;
						}
				        continue;
				    }
				    if ( value instanceof NumericValue)
				         mCumulativeValue = computeAggrValue(mAggrType, mCumulativeValue, (NumericValue)value);
				    else if ( !(value instanceof StringValue)){
				        mCumulativeValue = new ErrorValue(7, CubeMessage.getFormattedString("ERR_INVALID_FUNCTION_ARGUMENT"));
				        break;				        				        
				    }
			    }
			}
		}
		// Restores the caller's current tuple, including after an early break on an error.
		mEvalContext.getTupleValueContext().resetCurrentTuple(oldCurrentTuple);
		mEvalContext.popSetIterationTupleContext();
	}

	/**
	 * The parameters shadow the fields; the new aggregate is returned and the caller stores it. A
	 * mask with none, or several, of the four bits matches no case and returns the input
	 * unchanged.
	 */
	private  AbstractValue computeAggrValue (int mAggrType, AbstractValue mCumulativeValue, NumericValue value)
	{
		switch (mAggrType & (AGGR_NUMERIC_MIN | AGGR_NUMERIC_MAX | AGGR_SET_PERCENT | AGGR_NUMERIC_SUM)) 
		{
		case AGGR_NUMERIC_SUM:
		case AGGR_SET_PERCENT:
			// SUM and PERCENT both build a running total.
			mCumulativeValue = (NumericValue) mCumulativeValue.add( value);
			break;

		case AGGR_NUMERIC_MIN:
			// Replaces only on a strict less-than, so ties keep the earlier value; MIN over 4, 2,
			// 7 gives 4, then 2, then keeps 2.
			BooleanValue oo= (BooleanValue) value.lessThan(mCumulativeValue);
		    if ( oo.getVal())
				mCumulativeValue = value;
			break;
		case AGGR_NUMERIC_MAX:
			oo= (BooleanValue)value.greaterThan(mCumulativeValue);
		    if (oo.getVal())
				mCumulativeValue = value;
			break;
		}
		return mCumulativeValue;
	}

	/**
	 * Missing if nothing numeric was aggregated or AGGR_SET_NONE was set, or the error value that
	 * stopped evaluation.
	 */
	public AbstractValue getAggrValue()
	{
		return mCumulativeValue;
	}

	public ArrayList getTupleValueList()
	{
		return mTupleValueList;
	}

	public HashMap getTupleValueMap(){
	    return mTupleValueMap;
	}
}
