/*
 * Implements LASTCHILD: evaluates one member-valued argument and returns the last child of its
 * dimension member. When there is nothing to return, the result is the shared missing value. Error
 * values from the argument are passed back unchanged.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class LastChildFunction extends AbstractExpression {

    private AbstractExpression mArgument;
    /**
     * Holds the latest result; evaluate writes it before returning and never reads it first, so it
     * does not cache across calls.
     */
    AbstractValue mResult;

    public LastChildFunction(AbstractExpression argument) {
        mArgument = argument;
    }

    public Object clone() {
        return new LastChildFunction((AbstractExpression)mArgument.clone());
    }

    public String getFunctionName() {
        return "LASTCHILD";
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<LastChild: ");
        sb.append(mArgument);
        sb.append('>');
        return sb.toString();
    }

    public AbstractExpression[] getArguments() {
	return new AbstractExpression[] {mArgument};
    }
    
    public void setArgument(int index, AbstractExpression expr) throws CubeException{
        switch (index) {
	case 0:
	    mArgument = expr;
	    break;
	default:
	    throw new CubeException.ExpressionTransformationException();
        }
    }

    public void Verify(VerificationContext context) throws CubeException {
        verifyCurrent(context);
        // Narrows the valid identifier types while the argument is verified, then restores the
        // caller's mask.
        int type = context.setValidIdentTypes(80);
        mArgument.Verify(context);
        context.setValidIdentTypes(type);
    }

    public int getResultType() {
        return 16;
    }

    public String [] getName() {
        return new String [] {"LastChild"};
    }

    public AbstractValue evaluate(EvaluationContext context) throws CubeException {

        // On the first pass no child lookup is done; the shared non-contributing handling supplies
        // the value.
        if( context.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(context);
        }	
        AbstractValue av = mArgument.evaluate(context);
        if( av.isErrorValue()) {
            mResult = av;
            return mResult;
        }

        // A missing argument, or one that resolves to no dimension member, yields the missing
        // value before getLastChild is called. The short-circuit || keeps the IDimMember cast from
        // running on a missing value.
        if( av.isMissingValue() || ((IDimMember)av).getDimMember(context) == null) {
            mResult = ExecutionPlan.mMissing;
            return mResult;
        }
        CubeCacheContext cc = context.getCubeCacheContext();
        int retrieveVisibleType = 8;
        // The child lookup goes through the cube cache context. A null result, as when no child is
        // returned, is turned into the missing value below, so callers never receive null.
        mResult = ((IDimMember)av).getDimMember(context).getLastChild(cc, retrieveVisibleType);
        if( mResult == null ) {
            mResult = ExecutionPlan.mMissing;
        }
        return mResult;

    }

    public void ResolveNames(VerificationContext context) throws CubeException {
        mArgument.ResolveNames(context);
    }

}
