/*
 * Returns the member that follows the argument's member, found by DimMember.getNextLevelMember
 * through the cube cache context. Verification narrows the argument's allowed identifier types
 * only while the argument is checked. On the second pass, evaluate resolves the argument to a
 * DimMember and maps each case where nothing is found to ExecutionPlan.mMissing.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class NextMemberFunction extends AbstractExpression {

    private AbstractExpression mArgument;

    public NextMemberFunction(AbstractExpression pArgument) {
        mArgument = pArgument; 
    }

    public Object clone() {
        return new NextMemberFunction((AbstractExpression)mArgument.clone());
    }

    public String getFunctionName() {
        return "NEXTMEMBER";
    }

    public String toString() {
        return "<NextMemberFunction: " + mArgument + '>';
    }

    public AbstractExpression[] getArguments() {
        AbstractExpression[] args = {
            mArgument,
        };
        return args;
    }

    public void setArgument(int i, AbstractExpression expr) throws CubeException {
        switch (i) {
        case 0:
            mArgument = expr;
            break;
    default:
            throw new CubeException.ExpressionTransformationException();
        }
    }

    public void Verify(VerificationContext context) throws CubeException {
      // now make sure that the argument is a dimension member
      verifyCurrent(context);

      // The previous mask returned here is restored after the argument is checked.
      int savedValidIdentTypes = context.setValidIdentTypes(80);
      mArgument.Verify(context);
      context.setValidIdentTypes(savedValidIdentTypes);
    }

    public int getResultType() {
        return 16;
    }

    public String[] getName() {
        String[] mName = new String[]{"NextMember"};
        return mName;
    }

    AbstractValue mResult;

    public AbstractValue evaluate(EvaluationContext pContext) throws CubeException {
        if (pContext.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(pContext);
        }
        
        // first look up the symbol, if we cant find it throw it back at the
        // caller
        AbstractValue temp  = mArgument.evaluate(pContext);

        // Errors and missing inputs are both passed through unchanged, so a missing argument
        // yields a missing result rather than an exception.
        if (temp.isErrorValue() || temp.isMissingValue()) {
            mResult  =  temp;
            return mResult;
        }

        // The argument value is cast to IDimMember, and its actual DimMember is looked up with the
        // evaluation context.
        DimMember dimMember = ((IDimMember) temp).getDimMember(pContext);

        if (dimMember == null) {
            mResult  =  ExecutionPlan.mMissing;
            return mResult;
        } else {
            mResult = dimMember.getNextLevelMember(pContext.getCubeCacheContext(), 8);
            // When there is no following member, mMissing is returned instead of null, so this
            // branch still hands the caller a value.
            if (mResult==null) {
                mResult  =  ExecutionPlan.mMissing;
            }
            return mResult;
        }
    }

    public void ResolveNames(VerificationContext pContext) throws CubeException {
        mArgument.ResolveNames(pContext);
    }
}
