/*
 * Implements ISANCESTOR for two member expressions. Both are evaluated, and errors and missing
 * values are passed up. Otherwise the result is true only when both members share a hierarchy, the
 * first sits on a lower level ordinal, and DimMember.isAncestorOf confirms the link. Error and
 * missing results are stored with setExprValue and returned through isEvaluated and getExprValue
 * on later calls.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.BooleanValue;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class IsAncestorFunction extends AbstractExpression
{
    protected AbstractExpression mMember1;
    protected AbstractExpression mMember2;

    public IsAncestorFunction(AbstractExpression member1, AbstractExpression member2)
    {
        mMember1 = member1;
        mMember2 = member2;
    }

    public String getFunctionName()
    {
        return "ISANCESTOR";
    }

    public String toString()
    {
        return "<IsAncestor(" + mMember1 + ',' + mMember2 + ')' + '>';
    }

    public AbstractExpression[]getArguments()
    {
        return new AbstractExpression[]{mMember1, mMember2};
    }

    /**
     * 0 based
     */
    public void setArgument(int i, AbstractExpression v) throws CubeException
    {
        switch (i)
        {
        case 0:
            mMember1 = v;
            break;
        case 1:
            mMember2 = v;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }

    public String[] getName()
    {
        return new String[]{"IsAncestor"};
    }

    public Object clone()
    {
        return new IsAncestorFunction((AbstractExpression)mMember1.clone(), (AbstractExpression)mMember2.clone());
    }

    public void Verify(VerificationContext context)
                                              throws CubeException
    {
        verifyCurrent(context);

        // Both arguments are checked against type set 80. The old value returned here is restored
        // after the second one.
        int oldValidIdentTypes = context.setValidIdentTypes(80);

        mMember1.Verify(context);

        context.setValidIdentTypes(80);

        mMember2.Verify(context);

        //restore the oldValidIdentTypes
        context.setValidIdentTypes(oldValidIdentTypes);
    }

    public AbstractValue evaluate(EvaluationContext context)  throws CubeException
    {
        if (context.isFirstPass())
            return evaluateFirstPassForNonContributingExprs(context);

        if ( isEvaluated() )
        {
            return getExprValue();
        }

        // Both members are evaluated before either error check, so the second argument runs even
        // when the first fails; the first error wins.
        AbstractValue value1 = mMember1.evaluate(context);
        AbstractValue value2 = mMember2.evaluate(context);

        if (value1.isErrorValue())
        {
                setExprValue(value1);
                return value1;
        }

        if (value2.isErrorValue())
        {
                setExprValue(value2);
                return value2;
        }

        // A missing member gives the shared missing value rather than false.
        if ( value1.isMissingValue() || value2.isMissingValue())
        {
                setExprValue((AbstractValue)ExecutionPlan.mMissing);

                return getExprValue();
        }

        IDimMember dimVal1 = (IDimMember) value1;
        IDimMember dimVal2 = (IDimMember) value2;

        // Hierarchies are compared by reference, so members of different hierarchies give false
        // here.
        if(dimVal1.getDimMember(context).getHierarchy() != dimVal2.getDimMember(context).getHierarchy())
            return new BooleanValue(false);


        int ord1 = dimVal1.getDimMember(context).getLevel().getOrdinal();
        int ord2 = dimVal2.getDimMember(context).getLevel().getOrdinal();

        // For example, a first member on level 2 against a second member on level 2 or 1 gives
        // false at once, while levels 1 and 3 go on to isAncestorOf.
        if ( ord1  >= ord2 )
            return new BooleanValue(false);
        return new BooleanValue(dimVal1.getDimMember(context).isAncestorOf(dimVal2.getDimMember(context)));
    }

    public int getResultType()
    {
        return 256;
    }

    public void ResolveNames(VerificationContext context) throws CubeException
    {
        mMember1.ResolveNames(context);
        mMember2.ResolveNames(context);
    }
}
