/*
 * Implements the IS NULL test on one expression. On pass 1 it returns an empty AxisSet, and on
 * later passes a BooleanValue that is true only when the evaluated operand is a missing value.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.BooleanValue;

public class IsNullFunction  extends AbstractExpression
{
    AbstractExpression mExpr1;
    AbstractValue mResult;

    public IsNullFunction(AbstractExpression expr1)
    {
        mExpr1 = expr1;
    }

    public Object clone()
    {
        return new IsNullFunction((AbstractExpression)mExpr1.clone());
    }

    public String getFunctionName()
    {
        return "IS NULL";
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(mExpr1 + " IS NULL "  );
        return sb.toString();
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent(context);

        // Uses the same allowed type set as IS, 88, and restores the previous set after the
        // operand is checked.
        int oldValidIdentTypes = context.setValidIdentTypes(88);

        //invoke the Verify method on the first argument (mExpr1)
        mExpr1.Verify(context);
        //restore the oldValidIdentTypes
        context.setValidIdentTypes(oldValidIdentTypes);
    }

    public AbstractValue evaluate(EvaluationContext context)
                                                throws CubeException
    {
        // first pass yields an empty set
        if (context.mPass == 1)
        {
            // Pass 1 is detected through mPass directly, and the operand is not evaluated then.
            // The result is a set, not the boolean that getResultType reports.
            mResult = new AxisSet();
            return mResult;
        }

        //try to evaluate the 1st argument
        AbstractValue value1 = mExpr1.evaluate(context);
        // No error check comes before this, so an error operand is judged only by its
        // isMissingValue answer.
        mResult = new BooleanValue(value1.isMissingValue());
        return mResult;
    }

    public void ResolveNames(VerificationContext context)
                                                throws CubeException
    {
        mExpr1.ResolveNames(context);
    }

    public int getResultType()
    {
        return 256;
    }

    public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[]{mExpr1 };
    }

    public void setArgument(int i, AbstractExpression value)  throws CubeException
    {
        switch (i)
        {
            case 0:
                mExpr1 = value;
                return;
            default:
                throw new CubeException.ExpressionTransformationException();
        }
    }
}
