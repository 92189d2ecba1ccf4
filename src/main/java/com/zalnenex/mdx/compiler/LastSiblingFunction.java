/*
 * Implements LASTSIBLING: finds the parent of the argument's dimension member and returns that
 * parent's last child, the last member sharing the parent. A member with no parent is returned as
 * its own last sibling. Errors are passed back, and a missing or unresolved argument yields the
 * shared missing value.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class LastSiblingFunction extends AbstractExpression {

    private AbstractExpression mArgument;
    AbstractValue mResult;

    public LastSiblingFunction(AbstractExpression argument) {
        mArgument = argument;
    }

    public Object clone() {
        return new LastSiblingFunction((AbstractExpression)mArgument.clone());
    }

    public String getFunctionName() {
        return "LASTSIBLING";
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<LastSiblingFunction: ");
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
        int type = context.setValidIdentTypes(80);
        mArgument.Verify(context);
        context.setValidIdentTypes(type);
    }

    public int getResultType() {
        return 16;
    }

    public String [] getName() {
        return new String [] {"LastSibling"};
    }

    public AbstractValue evaluate(EvaluationContext context) throws CubeException {

        if( context.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(context);
        }	
        AbstractValue av = mArgument.evaluate(context);
        if( av.isErrorValue()) {
            mResult = av;
            return mResult;
        }

        // The short-circuit || keeps the IDimMember cast and lookup from running on a missing
        // value.
        if( av.isMissingValue() || ((IDimMember)av).getDimMember(context) == null) {
            mResult = ExecutionPlan.mMissing;
            return mResult;

        }
        DimMember tmp;
        // The same retrieval type is passed to both getParent and getLastChild, so the parent and
        // child lookups follow one rule.
        int retrieveLevelType = 2056;
        // Example: for a member whose getParent returns null, the member itself is the result.
        // Otherwise the parent's last child is returned, which can be the argument itself.
        if( (tmp = ((IDimMember)av).getDimMember(context).getParent(retrieveLevelType)) == null) {
            mResult = ((IDimMember)av).getDimMember(context);
        } else {
            // Whatever getLastChild returns, including null, becomes the result here.
            mResult =  tmp.getLastChild(context.getCubeCacheContext(), retrieveLevelType);
        }
        return mResult;
    }

    public void ResolveNames(VerificationContext context) throws CubeException {
        mArgument.ResolveNames(context);
    }

}
