/*
 * Implements the IS comparison. Both operands are evaluated, errors pass up, and a missing operand
 * gives false; otherwise the value-type bits pick how to compare. Two tuples, two levels or two
 * members are compared with equals. A member against a tuple is first wrapped in a one-member
 * AxisTuple so tuple equality applies. Any other pairing throws a runtime object type exception,
 * and each result is also kept in mResult.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.BooleanValue;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.ILevel;

public class IsFunction extends AbstractExpression
{
    AbstractExpression mExpr1;
    AbstractExpression mExpr2;
    AbstractValue mResult;

    public IsFunction(AbstractExpression expr1, AbstractExpression expr2)
    {
        mExpr1 = expr1;
        mExpr2 = expr2;
    }

    public Object clone()
    {
        return new IsFunction((AbstractExpression)mExpr1.clone(), (AbstractExpression)mExpr2.clone());
    }

    public String getFunctionName()
    {
        return "IS";
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(mExpr1 + " IS " + mExpr2);
        return sb.toString();
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent(context);

        // Both operands are checked against the same allowed type set, 88, and the previous set is
        // restored afterwards.
        int oldValidIdentTypes = context.setValidIdentTypes(88);

        //invoke the Verify method on the first argument (mExpr1)
        mExpr1.Verify(context);

        //invoke the Verify method on the second argument (mExpr2)
        mExpr2.Verify(context);

        //restore the oldValidIdentTypes
        context.setValidIdentTypes(oldValidIdentTypes);
    }


    /**
     * Branches are tried in order tuple-tuple, level-level, member-member, member-tuple,
     * tuple-member. A value carrying several type bits matches the first branch that fits both
     * sides, and a mix such as level against member throws RunTimeObjectTypeException.
     */
    public AbstractValue evaluate(EvaluationContext context)
                                                throws CubeException
    {
        if (context.isFirstPass())
            return evaluateFirstPassForNonContributingExprs(context);

        //evaluate the 1st argument
        AbstractValue value1 = mExpr1.evaluate(context);

        // The second operand is evaluated only when the first is not an error.
        if(value1.isErrorValue())
        {
            mResult = value1;
            return mResult;
        }

        //evaluate the 2nd argument
        AbstractValue value2 = mExpr2.evaluate(context);
        if(value2.isErrorValue())
        {
            mResult = value2;
            return mResult;
        }

        // Missing is not an error here: a comparison with a missing side is plain false, even when
        // both sides are missing.
        if (value1.isMissingValue() || value2.isMissingValue())
        {
            mResult = new BooleanValue(false);
            return mResult;

        }

        // value type bits: 0x40 tuple, 0x08 level, 0x10 or 0x04 member
        if (((value1.getValueType() & 0x40) != 0) &&
            ((value2.getValueType() & 0x40) != 0))
        {
            //should be always a tuple
            AxisTuple tp1 = ((IAxisTuple) value1).getAxisTuple();

            //should be always a tuple
            AxisTuple tp2 = ((IAxisTuple) value2).getAxisTuple();

            mResult = new BooleanValue(tp1.equals(tp2));
        }
        else
        if (((value1.getValueType() & 0x08) != 0) &&
            ((value2.getValueType() & 0x08) != 0))
        {
            //should be always a level
            DimLevel level1 = ((ILevel) value1).getDimLevel();

            //should be always a level
            DimLevel level2 = ((ILevel) value2).getDimLevel();

            mResult = new BooleanValue(level1.equals(level2));
        }
        else
        if (((value1.getValueType() & 0x10) != 0 || (value1.getValueType() & 0x04) != 0) &&
            ((value2.getValueType() & 0x10) != 0 || (value2.getValueType() & 0x04) != 0))
        {
            // Members are read through getDimMember with the context, unlike the mixed branches
            // below, which cast the value straight to DimMember.
            DimMember member1 = ((IDimMember)value1).getDimMember(context);
            DimMember member2 = ((IDimMember)value2).getDimMember(context);
            mResult = new BooleanValue(member1.equals(member2));

        }
        else if (((value1.getValueType() & 0x10) != 0 ||
            ((value1.getValueType() & 0x04) != 0)) &&
             (value2.getValueType() & 0x40) != 0)
        {
            //should always be a DimMember
            DimMember member1 = (DimMember) value1;

            //wrap the member into a tuple
            AxisTuple tp1 = new AxisTuple(member1);

            //should be always a tuple
            AxisTuple tp2 = ((IAxisTuple) value2).getAxisTuple();

            // The wrapped tuple is compared with AxisTuple equals, so the member matches only a
            // tuple equal to the one-member tuple built from it.
            mResult = new BooleanValue( tp1.equals(tp2));
        }
        else if ((value1.getValueType() & 0x40) != 0 &&
                 ((value2.getValueType() & 0x10) != 0 ||
                 ((value2.getValueType() & 0x04) != 0)))
        {
            //should always be a DimMember
            DimMember member2 = (DimMember) value2;

            //wrap the member into a tuple
            AxisTuple tp2 = new AxisTuple(member2);

            //should be always a tuple
            AxisTuple tp1 = ((IAxisTuple) value1).getAxisTuple();
            // Mirrors the member-tuple case with the sides swapped, so the comparison does not
            // depend on operand order.
            mResult = new BooleanValue( tp1.equals(tp2));
        }
        else
            throw new CubeException.RunTimeObjectTypeException();

        return mResult;
    }


    public void ResolveNames(VerificationContext context)
                                                throws CubeException
    {
        mExpr1.ResolveNames(context);
        mExpr2.ResolveNames(context);
    }


    public int getResultType()
    {
        return 256;
    }

    public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[]{mExpr1, mExpr2};
    }

    /**
     * 0 based
     */
    public void setArgument(int i, AbstractExpression v)
                                                throws CubeException
    {
        switch (i)
        {
        case 0:
            mExpr1 = v;
            break;
        case 1:
            mExpr2 = v;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
}
