/*
 * Builds the intersection of two sets. The tuples of the second set go into a hash set, and each
 * tuple of the first set is kept, in first-set order, when the hash set contains it. Without the
 * ALL flag the result is set up for duplicate removal; with it, that setup is skipped. The result
 * is cached in mResult between evaluations.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisSet;

import java.util.HashSet;

public class IntersectFunction extends AbstractSetSpecification
{
    private AbstractExpression mSet1;
    private AbstractExpression mSet2;
    /**
     * True for INTERSECT ... ALL. It decides only whether duplicate removal is set up on the
     * result and how toString prints the call.
     */
    private boolean mAll;

    public IntersectFunction(AbstractExpression set1, AbstractExpression set2, boolean all)
    {
        mSet1 = set1;
        mSet2 = set2;
        mAll = all;
    }

    public Object clone()
    {
        return new IntersectFunction((AbstractExpression)mSet1.clone(), (AbstractExpression)mSet2.clone(), mAll);
    }

    public String getFunctionName()
    {
        return "INTERSECT";
    }

    public String toString()
    {
        return "<Intersect " + (mAll ? "All: " + "{" : ": " +  "{") + mSet1 + "},{" + mSet2 + "}>";
    }

    public String[] getName()
    {
        return new String[]{"Intersect"};
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent(context);

        // Both arguments are checked against 32, the set type that getResultType reports. The old
        // value returned here is restored at the end.
        int oldValidIdentTypes = context.setValidIdentTypes(32);

        mSet1.Verify(context);

        context.setValidIdentTypes(32);

        mSet2.Verify(context);

        //restore the oldValidIdentTypes
        context.setValidIdentTypes(oldValidIdentTypes);
    }

    public AbstractValue evaluate(EvaluationContext context)
                                                throws CubeException
    {
        if (context.isFirstPass())
            return evaluateFirstPassForNonContributingExprs(context);

        // A result from an earlier call is returned as is unless the context is evaluating the
        // current member. Error values stored below are reused the same way.
        if (!context.mEvaluatingCurrentMember && mResult != null)
        {
            return mResult;
        }

        AxisSet axisSetResult = new AxisSet();

        // mResult is assigned before the arguments are evaluated and is replaced by the argument's
        // error value when either set fails.
        mResult = axisSetResult;

        if (!mAll)
            axisSetResult.setupDuplicateRemoval();


        //--------------------------------------------------------------------
        // evaluate both sets
        //--------------------------------------------------------------------
        AbstractValue set1_value = mSet1.evaluate(context);
        if(set1_value.isErrorValue())
        {
            mResult = set1_value;
            return mResult;
        }
        IAxisSet set1AxisSet = (IAxisSet) set1_value;

        AbstractValue set2_value = mSet2.evaluate(context);
        if(set2_value.isErrorValue())
        {
            mResult = set2_value;
            return mResult;
        }
        IAxisSet set2AxisSet = (IAxisSet) set2_value;

        // Sized at 1.25 times the second set with load factor 0.75. For example, 8 tuples request
        // capacity 10, so no rehash occurs while filling. Membership relies on AxisTuple equals
        // and hashCode.
        HashSet iset2 = new HashSet((int) (set2AxisSet.getAxisSetList().size() * 1.25), .75f);

        for (int i = 0; i < set2AxisSet.getAxisSetList().size(); i++)
        {
            iset2.add((AxisTuple) set2AxisSet.getAxisSetList().get(i));
        }

        for (int i = 0; i < set1AxisSet.getAxisSetList().size(); i++)
        {
            AxisTuple tp = (AxisTuple) set1AxisSet.getAxisSetList().get(i);

            // With ALL, set1 {A, B, A} against set2 {A} appends A twice, because each matching
            // set1 position is appended. Repeats in set2 never matter.
            if (iset2.contains(tp))
            {
                axisSetResult.append(tp);
            }
        }

        return mResult;
    }

    public void ResolveNames(VerificationContext context)
                                                throws CubeException
    {
        mSet1.ResolveNames(context);
        mSet2.ResolveNames(context);
    }


    public int getResultType()
    {
        return 32;
    }

    public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[]{mSet1, mSet2};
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
            mSet1 = v;
            break;
        case 1:
            mSet2 = v;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
}
