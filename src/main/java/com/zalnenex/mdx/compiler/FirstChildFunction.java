/*
 * Implements the MDX FirstChild function. In the second pass it evaluates its single member
 * argument, resolves it to a dimension member and asks that member for its first child through the
 * context's cube cache context. A missing or error argument is passed through as the result. An
 * unresolvable member or an absent child yields the shared ExecutionPlan.mMissing value, so
 * evaluate never returns null. The first pass is delegated to the non-contributing-expression
 * evaluation.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * The FirstChild function returns the first child of a member.
 * Syntax : FirstChild(Member)
 * The Member argument must be a dimension member for which the FirstChild is to be returned.
 */
public class FirstChildFunction extends AbstractExpression {
    
    private AbstractExpression mArgument;
    AbstractValue mResult;
    
    public FirstChildFunction(AbstractExpression argument) {
        mArgument = argument;
    }
    public Object clone() {
        return new FirstChildFunction((AbstractExpression)mArgument.clone());
    }
    public String getFunctionName() {
        return "FIRSTCHILD";
    }

    public String toString() {
        return "<FirstChild: "+mArgument+'>';
    }

    public AbstractExpression[] getArguments() {
        return new AbstractExpression[] {mArgument};
    }

    /**
     * Only argument index 0 exists; any other index throws ExpressionTransformationException.
     */
    public void setArgument(int argn, AbstractExpression node) throws CubeException {
        switch (argn) {
        case 0:
            mArgument = node;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }

    public void Verify(VerificationContext vctx) throws CubeException {
        verifyCurrent(vctx);
        // The argument is checked with allowed identifier types 80, while the function itself
        // reports result type 16. The caller's previous types are restored afterwards.
        int prevType = vctx.setValidIdentTypes(80);
        mArgument.Verify(vctx);
        vctx.setValidIdentTypes(prevType);
    }

    public int getResultType() {
        return 16;
    }

    public String[] getName() {
        return new String[] {"FirstChild"};
    }

    public AbstractValue evaluate(EvaluationContext ctx) throws CubeException {
        // First pass is used to determine non-contributing base cells 
        // and to determine all tuples needed for evaluation (No calc members to deal with).
        if(ctx.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(ctx);
        }
        
        AbstractValue res = mArgument.evaluate(ctx);
        
        if (res.isMissingValue() || res.isErrorValue()) {
            mResult = res;
            return mResult;
        }
        
        IDimMember dm = (IDimMember)res;
        // A null from getDimMember(ctx) is turned into the missing value, so the getFirstChild
        // call below is never made on null.
        if (dm.getDimMember(ctx) == null) {
            mResult = ExecutionPlan.mMissing;
            return mResult;
        }
        CubeCacheContext cubeCacheCtx = ctx.getCubeCacheContext();
        // mResult is reassigned on every call and never read back as a cache, so each evaluation
        // looks up the child again.
        mResult = dm.getDimMember(ctx).getFirstChild(cubeCacheCtx, 8);
        if (mResult == null) {
            mResult = ExecutionPlan.mMissing;
        }
        return mResult;
    }
    
    public void ResolveNames(VerificationContext vctx) throws CubeException {
        mArgument.ResolveNames(vctx);
    }
}
