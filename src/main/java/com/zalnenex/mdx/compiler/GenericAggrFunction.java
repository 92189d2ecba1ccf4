/*
 * Computes a set aggregate (sum, average, min, max, aggregate, median or count) of a numeric
 * expression over the tuples of a set expression. Evaluation runs in passes. On pass 1 it collects
 * per-tuple values through CompilerUtils.evaluateFirstPass and returns them as a set. On other
 * passes it feeds the set and those values to an IntermediateResultSet, puts the context in
 * second-pass mode, and lets GenericAggregator compute the value. When the expression cache is on,
 * arguments and results live in mValues keyed by the current tuple, so a later call for the same
 * tuple reuses them.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IExprNumericHandler;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.datamodel.NumericValue;
import com.zalnenex.mdx.executor.ExecutionPlan;
import com.zalnenex.mdx.executor.IntermediateResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class GenericAggrFunction extends AbstractExpression {


	private AbstractExpression mSet;
	private AbstractExpression mNumericExpr;
	/**
	 * Holds one of the FUNC_ constants. FUNC_AGGREGATE survives only when the constructor got no
	 * numeric expression; otherwise it is rewritten to FUNC_SUM.
	 */
	private int mFuncType;
	/**
	 * Only changes behaviour for FUNC_COUNT: when false, every tuple of the set is counted without
	 * evaluating any value.
	 */
	private boolean mExcludeEmpty; 
	/**
	 * Last value produced, shared by evaluate, performSecondPassAggr and ExprNumericHandler, which
	 * each overwrite it.
	 */
	private AbstractValue mResult;
	/**
	 * Cache of ExprArgsValue entries keyed by the current tuple; it is also handed to
	 * CompilerUtils.evaluateBaseSet.
	 */
	private HashMap mValues;
	
	public static final int FUNC_SUM = 0;
	public static final int FUNC_AVG = 1;
	public static final int FUNC_MIN = 2;
	public static final int FUNC_MAX = 3;
	public static final int FUNC_AGGREGATE = 4;
	public static final int FUNC_MEDIAN = 5;
    public static final int FUNC_VAR = 6;
    public static final int FUNC_STDDEV = 7;
	public static final int FUNC_COUNT = 8;

	public GenericAggrFunction(AbstractExpression spaceExpr, AbstractExpression numericExpr, int funcType, boolean excludeEmpty) {
	  mSet = spaceExpr;
	    //if numeric expr is null, use the current function.
	    if( numericExpr == null && ! (funcType == FUNC_COUNT && !excludeEmpty) ) {
	      // Plain COUNT that keeps empty tuples is the only case left with a null numeric
	      // expression, since it needs only the set size.
	      mNumericExpr = new TupleValueExpression(new CurrentFunctionInternal(mSet), 1);
      }
	    else {
	      mNumericExpr = numericExpr;
	      //if numeric expr is set and if aggregate is passed as Func type,
	      //use aggregate (sum) to create an adhoc function.
	      if(funcType == FUNC_AGGREGATE)
	        funcType = FUNC_SUM;	    
      }
		mFuncType = funcType;
		mExcludeEmpty = excludeEmpty;
		mValues = new HashMap();
	}


	/**
	 * "AGGREGATE" can only be returned for an instance built without a numeric expression, because
	 * the constructor turns it into SUM otherwise.
	 */
	public String getFunctionName() {
		String name = "UNDEFINED GENERIC AGGREGATION";
		switch(mFuncType) {
			case FUNC_SUM:
				name = "SUM";
				break;
			case FUNC_AVG:
				name = "AVG";
				break;
			case FUNC_MIN:
				name = "MIN";
				break;
			case FUNC_MAX:
				name = "MAX";
				break;
			case FUNC_AGGREGATE:
				name = "AGGREGATE";
				break;
			case FUNC_MEDIAN:
				name = "MEDIAN";
				break;
      case FUNC_VAR:
        name = "VAR";
        break;
      case FUNC_STDDEV:
        name = "STDDEV";
        break;
			case FUNC_COUNT:
				name = "COUNT";
		}
		assert(!name.equals("UNDEFINED GENERIC AGGREGATION"));
		return name;		
	}

	public Object clone() {
		GenericAggrFunction temp = new GenericAggrFunction((AbstractExpression)mSet.clone(), (mNumericExpr != null ? (AbstractExpression)mNumericExpr.clone() : null), mFuncType, mExcludeEmpty);
		// Reassigned because the constructor, now given a non-null numeric expression, would turn
		// FUNC_AGGREGATE into FUNC_SUM. The HashMap clone is shallow, so both instances share the
		// cached ExprArgsValue objects.
		temp.mFuncType = mFuncType;
		temp.mValues = (HashMap)mValues.clone();
		return temp;
	}
	public String toString() {
		return new StringBuffer().append("<GenericAggr ").append("{").append(mSet).append("}, ").append((mNumericExpr != null ? ", " + mNumericExpr + " " : " ")).append(">")
				.toString();
	}
	public String[] getName() { return new String[] { "GenericAggr" }; }

	/**
	 * setValidIdentTypes returns the previous setting, which is put back after both arguments are
	 * verified so the caller's context is unchanged.
	 */
	public void Verify(VerificationContext context) throws CubeException {
		verifyCurrent(context);
		//verify the set, then the numeric expression if there is one.
		int iCalling = context.setValidIdentTypes(32);
		mSet.Verify(context);
		if(mNumericExpr != null) {
			context.setValidIdentTypes(128);
			mNumericExpr.Verify(context);
		}
		context.setValidIdentTypes(iCalling);
	}

	public AbstractValue evaluate(EvaluationContext context) throws CubeException {
		AbstractValue arg1Value = null;
		AxisSet arg1Set = null;
		AxisSet arg0Set = null;
		ArrayList arg1 = null;
		
		Object hashKey = null;
		ExprArgsValue savedArgs = null;
		
		// A cached result is returned at once; otherwise any cached set and values are reused and
		// the matching steps below are skipped.
		if(MDXConfig.useExpressionCache()) {		
			hashKey = context.getTupleValueContext().getCurrentTuple();
			savedArgs = (ExprArgsValue)mValues.get(hashKey);
			if(savedArgs != null) {
				mResult = savedArgs.getExprResult();
				if(mResult != null) {
					return mResult;
				} else {
					arg0Set = savedArgs.getArg0Set();
					arg1Value = savedArgs.getArg1Value();
					arg1Set = savedArgs.getArg1Set();
				}
			}
		}
		// Default result: an empty set, which is what pass 1 returns when the set turns out empty.
		mResult = new AxisSet();
		
		int pass = 0;
		if(context.mPass == 1) {
			pass = 1;
		}

		if ( savedArgs == null && MDXConfig.useExpressionCache()) {
			savedArgs = new ExprArgsValue();
		}
		
		if ( arg0Set == null) {
			// An error from the set is returned unchanged; a missing set becomes an empty set and
			// takes the empty branch below.
			AbstractValue spaceValue = CompilerUtils.evaluateBaseSet(mSet, savedArgs, mValues, context);
			if (spaceValue.isErrorValue()) {
				mResult = spaceValue;
				return mResult;
			}
			if(spaceValue.isMissingValue()) {
				arg0Set = new AxisSet();
			} else {
				arg0Set = ((IAxisSet)spaceValue).getAxisSet();
			}
		}
	
		if(arg0Set != null && !arg0Set.getList().isEmpty()) {			
			ArrayList arg0 = arg0Set.getAxisSetList();
			
			// Needs no values: a set of 5 tuples gives 5 outside the first pass, while the first
			// pass returns an empty set.
			if(mFuncType == FUNC_COUNT && ! mExcludeEmpty) {
				if(context.isFirstPass())
					return new AxisSet();
				else
					return new NumericValue(arg0.size());
			}

			if(arg1Value == null) {
				// With pass 1 this returns the per-tuple values for the caller's first pass; the
				// handler may also store a finished result in savedArgs.
				arg1Set = CompilerUtils.evaluateFirstPass(arg0Set, mNumericExpr, savedArgs, new ExprNumericHandler(), context, pass != 0);
				
				if(pass != 0)
					return arg1Set;
			}
		
			// A result stored by ExprNumericHandler during evaluateFirstPass makes the second-pass
			// aggregation unnecessary.
			if(pass == 0 && savedArgs != null && savedArgs.getExprResult() != null) {
				return savedArgs.getExprResult();
			}

			if(arg1Set != null)
				arg1 = arg1Set.getList();
			if(arg1 == null)
				arg1 = new ArrayList();

			TupleValueContext oldIteration = null;
			if((oldIteration = context.getTupleValueContext()) != null) {
				// A fresh copy of the tuple context is pushed so iteration during aggregation does
				// not disturb the caller's current tuple; it is popped again after aggregation.
				context.setTupleValueContext(new TupleValueContext(oldIteration));
			} else {
				context.setTupleValueContext(new TupleValueContext(context));
			}
			
			IntermediateResultSet iResultSet = new IntermediateResultSet(false /* Not a set of Tuples */);
			// Now process the arg0 and arg1 list with indices;
			iResultSet.processIntermediateResults(arg0, arg1, context);
			
			
			// Both calls set context state that the aggregator reads, and each is undone right
			// after performSecondPassAggr in reverse order.
			context.initializeSecondPass(arg0, iResultSet.getNonCalcTupleList());
			context.setCalcCellResultSetContext(iResultSet);
			
			mResult = performSecondPassAggr(arg0, context);

			context.restoreCalcCellResultSetContext();
			context.restoreTupleValueContext();
			
			if(savedArgs != null) {
				savedArgs.addExprResult(mResult);
			}
			
			if(MDXConfig.debug){
				MDXConfig.out.println("AGGREGATION: Global tuple = " + context.getTupleValueContext().getCurrentTuple()); //$NON-NLS-1$
				MDXConfig.out.println("Arg0 = " + arg0.toString()); //$NON-NLS-1$
				MDXConfig.out.println("Arg1 = " + arg1.toString()); //$NON-NLS-1$
				MDXConfig.out.println("Result = " + ((INumericValue)mResult).toString()); //$NON-NLS-1$
			}
			return mResult;
		} else {
			// On pass 1 the empty set from above is returned; otherwise an empty set counts as 0,
			// and every other function gives the missing value.
			if(context.mPass != 1) {
				if(mFuncType == FUNC_COUNT)
					mResult = new NumericValue(0.0);
				else
					mResult = ExecutionPlan.mMissing;
			}
			return mResult;
		}
	}

	/**
	 * Maps the function type to the aggregator code (64 for MIN, 128 for MAX, 256 for SUM and
	 * AVG). It passes a list only for AVG, MEDIAN and COUNT, so the aggregator records per-tuple
	 * values there, then derives the final value from the aggregate or that list.
	 */
	private AbstractValue performSecondPassAggr(ArrayList arg0, EvaluationContext context) throws CubeException {

		int aggType = 256;
		boolean includeChildlessCalcMemCells = true;
		ArrayList tupleResults = null;

		switch(mFuncType) {
			case FUNC_SUM:
				aggType = 256;
				break;
			case FUNC_MIN:
				aggType = 64;
				break;
			case FUNC_MAX:
				aggType = 128;
				break;
			case FUNC_AVG:
				aggType = 256;
				tupleResults = new ArrayList();
				break;
        case FUNC_VAR:
        case FUNC_STDDEV:
          break;
			case FUNC_AGGREGATE:
				// AGGREGATE is refused over calculated measures; otherwise it uses the measure's
				// own aggregation code.
				if(tupleListHasCalculatedMeasure(arg0, context)) {
					return new ErrorValue(18, CubeMessage.getFormattedString("ERR_AGGREGATE_FUNCTION_HAS_CALCULATED_MEASURE"));
				} else {
					aggType = getAggrType(arg0, context);
				}
				break;
			case FUNC_MEDIAN:
				aggType = 1;				
				tupleResults = new ArrayList();
				break;			
			case FUNC_COUNT:
				aggType = 1;
				tupleResults = new ArrayList();
				break;			
			default:
				assert false;
				return mResult;
		}
		GenericAggregator aggr = new GenericAggregator(arg0, context, mNumericExpr, tupleResults , aggType, includeChildlessCalcMemCells);
		aggr.evaluate();
		if(aggr.getAggrValue().isErrorValue()) {
			mResult = aggr.getAggrValue();
			return mResult;
		}
		switch(mFuncType) {
			case FUNC_SUM:
			case FUNC_AGGREGATE:
			case FUNC_MIN:
			case FUNC_MAX:
				mResult = aggr.getAggrValue();
				break;
			case FUNC_AVG:
				 tupleResults = aggr.getTupleValueList();
				// Average is the sum divided by the number of recorded values, e.g. 30 over 4
				// values gives 7.5; no values gives missing.
				if (tupleResults.size() > 0) {
					mResult = new NumericValue((((INumericValue)aggr.getAggrValue()).getDouble())/tupleResults.size());
				}
				else {
					mResult = ExecutionPlan.mMissing;
				}
				break;
			case FUNC_MEDIAN:
				
				tupleResults = aggr.getTupleValueList();
				if(tupleResults.size() == 0) {
					mResult = ExecutionPlan.mMissing;
				} else if(tupleResults.size() == 1) {
					mResult = ((TupleValue)tupleResults.get(0)).getValue();
				} else if(tupleResults.size() > 1) {
					// sort the tuplevalue list.
					Collections.sort(tupleResults, TupleValue.ascendingComparator);

					// Even count: with sorted values 1, 3, 5, 9 the indices are 1 and 2, giving (3
					// + 5) / 2 = 4; a missing middle value counts as 0. Odd count: 5 values take
					// index 2.
					if(tupleResults.size() % 2 == 0) {
						//take the avg of two middle values
						double v1, v2;
						v1 = ((TupleValue) tupleResults.get((tupleResults.size() / 2) - 1)).getValue().isMissingValue() ? 0 :
								((TupleValue) tupleResults.get((tupleResults.size() / 2) - 1)).getDouble();
						v2 = ((TupleValue) tupleResults.get((tupleResults.size() / 2))).getValue().isMissingValue() ? 0 :
								((TupleValue) tupleResults.get((tupleResults.size() / 2))).getDouble();


						mResult = new NumericValue((v1 + v2) / 2);
					} else {
						// odd . just get the middle value.
						mResult = ((TupleValue)tupleResults.get(tupleResults.size() / 2)).getValue();
					}
				}	
				break;
            case FUNC_VAR:
            case FUNC_STDDEV:
            //should not be getting these, if GA does not support it!
              break;
			case FUNC_COUNT:
				// The list size is the result, e.g. 3 recorded values give 3.
				tupleResults = aggr.getTupleValueList();
				
        //at this point we have the count of non-null values.
        mResult = new NumericValue(tupleResults.size());
        break;
		}
		
		return mResult;		
	}	

	/**
	 * The loop stops at the first tuple whose measure is null or calculated, so the member tested
	 * is that one or else the last tuple's. When it is null, the current tuple's measure is used
	 * instead.
	 */
	private boolean tupleListHasCalculatedMeasure(ArrayList tupleList, EvaluationContext context) throws CubeException {
		AxisTuple tuple = null;
		DimMember measureMember = null;
		if(tupleList.size() > 0) {
			for(int i = 0; i < tupleList.size(); i++) {
				tuple = (AxisTuple)tupleList.get(i);
				measureMember = tuple.getMeasureDimMember();
				if(measureMember == null || measureMember.isCalculatedMember())
					break;
			}
			//this for loop will end at the first null or calculated measure member.
		}

		//if there is no measure member, check against the current tuple.
		if(measureMember == null) {
			tuple = context.getTupleValueContext().getCurrentTuple();
			measureMember = tuple.getMeasureDimMember();
		}
		//if the measure is null, abort!
		return measureMember.isCalculatedMember();
	}

	/**
	 * Only the first tuple's measure is consulted, falling back to the current tuple's. A MIN (64)
	 * or MAX (128) code is kept and any other code becomes SUM (256).
	 */
	private int getAggrType(ArrayList tupleList, EvaluationContext context) throws CubeException {
		AxisTuple tuple = null;
		DimMember measureMember = null;
		if(tupleList.size() > 0) {
			tuple = (AxisTuple)tupleList.get(0);
			measureMember = tuple.getMeasureDimMember();
		}
		//if there is no measure member, check against the current tuple.
		if(measureMember == null) {
			tuple = context.getTupleValueContext().getCurrentTuple();
			measureMember = tuple.getMeasureDimMember();
			assert(measureMember != null);
		}
		int aggrType = measureMember.getAggrType();
		if(aggrType == 64 || aggrType == 128) {
			return aggrType;
		}
		return 256;
	}

	/**
	 * Passed to evaluateFirstPass to finish the result without a second pass. SUM multiplies the
	 * set size by the single value, e.g. 4 tuples at 2.5 give 10; MIN, MAX, MEDIAN and AVG take
	 * the value itself. The result is stored in the args so evaluate can return it.
	 */
	public class ExprNumericHandler implements IExprNumericHandler {
		public void handleNumeric(AxisSet arg0Set, ExprArgsValue argsValue) {
			ArrayList arg0 = arg0Set.getList();
			AbstractValue arg1Value = argsValue.getArg1Value();
			if(mFuncType == FUNC_SUM) {
				mResult = new NumericValue(arg0.size()*((INumericValue)arg1Value).getDouble());
			} else if(mFuncType == FUNC_MIN || mFuncType == FUNC_MAX  || mFuncType == FUNC_MEDIAN || mFuncType == FUNC_AVG) {
				mResult = arg1Value;
			}
			argsValue.addExprResult(mResult);
		}
	}
	public void ResolveNames(VerificationContext context) throws CubeException {
		mSet.ResolveNames(context);
		if(mNumericExpr != null)
			mNumericExpr.ResolveNames(context);
	}
	
	public int getResultType() { return 128; }	
	
	// common methods	
	public AbstractExpression[] getArguments( ) {
		// The order matches setArgument: index 0 is the set, index 1 the numeric expression.
		if ( mNumericExpr != null ) {
			return new AbstractExpression[] { mSet, mNumericExpr };
		}
		else {
			return new AbstractExpression[] { mSet };
		}
	}
	
	// common methods	
	public void setArgument(int index, AbstractExpression arg) throws CubeException {
		// Any index other than 0 or 1 throws ExpressionTransformationException.
		switch (index) {
			case 0: mSet = arg; break;
			case 1: mNumericExpr = arg; break;
			default: throw new CubeException.ExpressionTransformationException();
		}
	}
}
