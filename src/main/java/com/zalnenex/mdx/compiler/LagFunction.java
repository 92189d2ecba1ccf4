/*
 * Implements the LAG member function by turning it into a LeadFunction with a negated count and
 * letting that object do all evaluation. The helper is built in the constructor and rebuilt
 * whenever setArgument replaces either argument, so it tracks the current operands. Verify and
 * ResolveNames still run on the original argument and count. The count must be a
 * NumericExpression, otherwise the cast throws ClassCastException.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;

public class LagFunction extends AbstractExpression {

    private AbstractExpression mArgument;
    private AbstractValue mResult;
    private AbstractExpression mCount;
    /**
     * Delegate LeadFunction; its member argument is the same object as mArgument.
     */
    private AbstractExpression mLF;
    /**
     * Passed through to the LeadFunction; when true, a walk that runs off the level yields the
     * last member reached instead of a missing value.
     */
    private boolean mGetLastNonNull;

    public LagFunction(AbstractExpression argument, AbstractExpression count, boolean getLastNonNull) {
        mArgument = argument;
        mCount = count;
        mResult = null;

        mGetLastNonNull = getLastNonNull;

        // lag(m, n)== lead(m, -n)
        NumericExpression ne = (NumericExpression)mCount;
        mLF = new LeadFunction(mArgument, ne.setNegative(), mGetLastNonNull);
    }

    /**
     * Clones both arguments and lets the constructor rebuild the delegate, so the copy gets its
     * own LeadFunction.
     */
    public Object clone() {
        return new LagFunction((AbstractExpression)mArgument.clone(),
                               (AbstractExpression)mCount.clone(),
                               mGetLastNonNull);
    }

    public String getFunctionName() {
        return "LAG";
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<LagFunction: ");
        sb.append(mArgument);
        sb.append(',');
        sb.append(mCount);
        sb.append('>');
        return sb.toString();
    }

    public AbstractExpression[] getArguments() {
	return new AbstractExpression[] {mArgument, mCount};
    }

    public void setArgument(int index, AbstractExpression expr) throws CubeException{
        switch (index) {
	case 0:
	    mArgument = expr;
	    break;
	case 1:
	    mCount = expr;
	    break;
	default:
	    throw new CubeException.ExpressionTransformationException();
        }
        // lag(m, n)== lead(m, -n)
        NumericExpression ne = (NumericExpression)mCount;
        mLF = new LeadFunction(mArgument, ne.setNegative(), mGetLastNonNull);
    }
    
    public void Verify(VerificationContext context) throws CubeException {
        verifyCurrent(context);
        // Each argument is verified under its own mask of valid identifier types, and the caller's
        // mask is restored at the end.
        int type = context.setValidIdentTypes(80);
        mArgument.Verify(context);
        context.setValidIdentTypes(128);
        mCount.Verify(context);
        context.setValidIdentTypes(type);
    }

    public int getResultType() {
        return 16;
    }

    public String [] getName() {
        return new String [] {"Lag"};
    }

    public AbstractValue evaluate(EvaluationContext context) throws CubeException {

        // The first pass uses the shared handling for non-contributing expressions; only later
        // passes reach the delegate.
        if( context.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(context);
        }	
        // lag(m, n)== lead(m, -n)
        mResult = mLF.evaluate(context);
        return mResult;
    }

    public void ResolveNames(VerificationContext context) throws CubeException {
        mArgument.ResolveNames(context);
        mCount.ResolveNames(context);
    }

}
