/*
 * Implements ISEMPTY. After the first pass it evaluates its single argument and returns true when
 * that value is missing and false otherwise, passing errors through unchanged.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.BooleanValue;

public class IsEmptyFunction extends AbstractExpression
{
    AbstractExpression mExpr;
    /**
     * Holds the argument's value during evaluate, then the BooleanValue that replaces it. It is
     * never read as a cache.
     */
    AbstractValue mResult;
    public IsEmptyFunction(AbstractExpression expr)
    {
        mExpr = expr;
    }

    public Object clone()
    {
        return new IsEmptyFunction((AbstractExpression)mExpr.clone());
    }

    public String getFunctionName()
    {
        return "ISEMPTY";
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("IsEmpty(" + mExpr + ")");
        return sb.toString();
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent(context);

        // 704 is the set of allowed argument types while the argument is verified. The previous
        // set is restored right after.
        int oldValidIdentTypes = context.setValidIdentTypes(704);

        mExpr.Verify(context);

        //restore the oldValidIdentTypes
        context.setValidIdentTypes(oldValidIdentTypes);
    }

    public AbstractValue evaluate(EvaluationContext context)
                                                throws CubeException
    {
        if (context.isFirstPass())
            return evaluateFirstPassForNonContributingExprs(context);

        mResult = mExpr.evaluate(context);

        // An error is returned itself, not wrapped in a boolean, so IsEmpty of a failing
        // expression is an error rather than false.
        if (mResult.isErrorValue())
            return mResult;

        //return Boolean Value
        boolean b = mResult.isMissingValue();

        // Only isMissingValue decides the answer; no other property of the value is checked.
        mResult = new BooleanValue(b);

        return mResult;
    }

    public void ResolveNames(VerificationContext context)
                                                throws CubeException
    {
        mExpr.ResolveNames(context);
    }

    public int getResultType()
    {
        return 256;
    }
    /**
     * 0 based
     */
    public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[]{mExpr};
    }

    public void setArgument(int i, AbstractExpression value)
                                        throws CubeException
    {
        switch(i)
        {
        case 0:
            mExpr = value;
            return;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
}
