package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.datamodel.NumericValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * Computes VAR, VARP, STDDEV or STDDEVP over a set from the count, the sum and the sum of squares.
 * No per-element mean pass is made.
 */
public class StatsFunction extends AbstractExpression {

	private AbstractExpression mSet;
	private AbstractExpression mNumericExpr;
	private AbstractValue mResult;
	private int mFuncType;
	private boolean mPopulationFlag = false;

	public final static int FUNC_VAR = 100;
	public final static int FUNC_VARP = 200;
	public final static int FUNC_STDDEV = 300;
	public final static int FUNC_STDDEVP = 400;

	private AbstractExpression mCountExpr;
	private AbstractExpression mSumSqrExpr;
	private AbstractExpression mSumExpr;
	private AbstractExpression mSqrExpr;
	
	public StatsFunction(AbstractExpression set, AbstractExpression nuFunc,
						 int funcType) {
		mSet = set; 
		mNumericExpr = nuFunc;
		mFuncType = funcType;
		
		// The derived aggregates capture mSet and mNumericExpr. They must be rebuilt whenever
		// either operand changes.
		rebuildDerivedExpressions();
	}

	/* see parent for detailed comments */
	public String getFunctionName() {		    
			switch(mFuncType) {
			    case FUNC_VAR:
				return "VARIANCE";
			    case FUNC_VARP:
				return "VARIANCEP";
			    case FUNC_STDDEV:
				return "STDDEV";
			    case FUNC_STDDEVP:
				return "STDDEVP";
			    default:
				assert false;
				return "UNDEFINED STATS FUNCTION";
			}
	}

	/**
	 * Marks this function as a population statistic.
	 */
	public void setPopulationFlag() { 
		mPopulationFlag = true;
	}

	public boolean getPopulationFlag() { return mPopulationFlag; }
	
	/* see parent for detailed comments */
	public Object clone() {
		return  new StatsFunction((AbstractExpression)mSet.clone(),
					  mNumericExpr == null ?
					  null :
					  (AbstractExpression) mNumericExpr.clone(), mFuncType);
	}

	/* see parent for detailed comments */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("<StatsFunction(" + mSet + ",");
		buf.append( (mNumericExpr != null ? (", " + mNumericExpr + " ") : " " ) + ">");
		return buf.toString();
	}
	
	/* Standard method - see parent class for more detail on method responsibilities */
	public void Verify (VerificationContext bt) throws CubeException {

		verifyCurrent(bt);

		int oldValidIdents = bt.setValidIdentTypes (32);
		
		mSet.Verify (bt);
		// The numeric expression is optional. Without it, the squares come from the current
		// tuple's value.
		if(mNumericExpr != null) {
			bt.setValidIdentTypes (128);
			mNumericExpr.Verify (bt);
		}
		// restore user set
		bt.setValidIdentTypes (oldValidIdents);
	}

	/* Standard method - see parent class for more detail on method responsibilities */
	public AbstractValue evaluate (EvaluationContext gc) throws CubeException {

		// Get the result from the count expression
		AbstractValue counts = mCountExpr.evaluate(gc);

		// If not the first pass
		if(!gc.isFirstPass()) {
			// If the result contains an error value
			if(counts.isErrorValue()) {
				// Result is the count result
				return counts;
			}
			else {
				// If counts evaluates to a missing value
				if( counts.isMissingValue() ) {
					// Generate and return an error value
					return new ErrorValue(8, CubeMessage.getFormattedString(
					 		"ERR_NULL_FUNCTION_ARGUMENT",
					 			new Object [] {getFunctionName()}));
				}
			
				// The count is expected to be numeric once error and missing values are ruled out.
				assert ((counts.getValueType() & 0x80) != 0);
				
				switch(mFuncType) {
				case FUNC_VAR:
					// Sample variance, divided by n-1. VARP divides by n.
					mResult = getVariance(gc, counts);
					break;
				case FUNC_VARP:
					mResult = getVariancePop(gc, counts);
					break;
				case FUNC_STDDEV:
					{
						// STDDEV is the square root of the sample variance. An error is returned
						// without taking the root.
						AbstractValue temp = getVariance(gc, counts);
						if( temp.isErrorValue() ) {
							mResult = temp;
							return mResult;
						}
						INumericValue dtemp = (INumericValue) temp;
						mResult = new NumericValue(Math.sqrt(dtemp.getDouble()));
						break;
					}
				case FUNC_STDDEVP:					
					{
						AbstractValue temp = getVariancePop(gc, counts);
						if( temp.isErrorValue() ) {
							mResult = temp;
							return mResult;
						}
						INumericValue dtemp = (INumericValue) temp;
						mResult = new NumericValue(Math.sqrt(dtemp.getDouble()));
						break;
					}
				default:
					throw new CubeException.ExpressionTransformationException();
				}
				// A null result is reported as the shared missing value.
				if(mResult == null) {
					mResult = ExecutionPlan.mMissing;
				}
			}
	
			return mResult;
		}

		// On the first pass the count expression's result is returned as is.
		return counts;
	}

	/* Standard method - see parent class for more detail on method responsibilities */
	public void ResolveNames (VerificationContext bt) throws CubeException
	{
		mSet.ResolveNames(bt);
		if(mNumericExpr != null)
			mNumericExpr.ResolveNames(bt);
	}

	/* Standard method - see parent class for more detail on method responsibilities */
	public int getResultType () {
		return 128;
	}

	/* Standard method - see parent class for more detail on method responsibilities */
	public AbstractExpression[] getArguments() {
		if(mNumericExpr == null) 
			return new AbstractExpression[] { mSet };
		else 
			return new AbstractExpression[] { mSet, mNumericExpr };
	}

	/* Standard method - see parent class for more detail on method responsibilities */
	public void setArgument (int argno, AbstractExpression arg) throws CubeException {
		switch(argno) {
		case 0:
			mSet = arg;
			break;
		case 1:
			mNumericExpr = arg;
			break;
		default:
	    	throw new CubeException.ExpressionTransformationException();
		}
		// Rebuilt so the count, sum and square aggregates see the new argument.
		rebuildDerivedExpressions();
	}

	private void rebuildDerivedExpressions() {
		mCountExpr = new GenericAggrFunction(mSet, mNumericExpr, 8, true);
		mSumExpr = new GenericAggrFunction(mSet, mNumericExpr, 0, true);
		if(mNumericExpr != null) {
			mSqrExpr = new NumericExpression(mNumericExpr, mNumericExpr, "*");
		}
		else {
			// without a numeric expression, square the current tuple's value
			TupleValueExpression tve = new TupleValueExpression(
						  new CurrentFunctionInternal((AbstractSetSpecification)mSet), 1);
			// Squares the current tuple's value inside the set iteration.
			mSqrExpr = new NumericExpression(tve, tve, "*");
		}
		mSumSqrExpr = new GenericAggrFunction(mSet, mSqrExpr, 0, true);
	}
		
	private AbstractValue getVariancePop(EvaluationContext gc, AbstractValue count) throws CubeException {
		AbstractValue numerator = getNumeratorPart(gc, count);
		return numerator.divide(count);
	}

	private AbstractValue getVariance(EvaluationContext gc, AbstractValue count) throws CubeException {
		AbstractValue numerator = getNumeratorPart(gc, count);
		// With a single element the denominator is 0. The result is whatever divide returns for
		// that.
		AbstractValue denominator = count.subtract(new NumericValue(1));
		return numerator.divide(denominator);
	}

	/**
	 * The numerator is sum(x^2) - sum(x)^2/n. For the values 2, 4, 6: 56 - 144/3 = 8. VARP = 8/3,
	 * VAR = 8/2 = 4 and STDDEV = 2.
	 */
	private AbstractValue getNumeratorPart(EvaluationContext gc, AbstractValue counts) throws CubeException {
		AbstractValue sumSqr = mSumSqrExpr.evaluate(gc);
		AbstractValue sum = mSumExpr.evaluate(gc);

		AbstractValue temp1 = sumSqr;
		AbstractValue temp2 = sum.multiply(sum);
		AbstractValue temp3 = temp2.divide(counts);
		AbstractValue summ = temp1.subtract(temp3);

		return summ;
	}
}
