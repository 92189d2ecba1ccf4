package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

import java.util.ArrayList;

/**
 * Item(index) on a set or a tuple; the index is 0 based, and an index out of range gives the
 * missing value.
 */
public class ItemFunction extends AbstractExpression
{
    private AbstractExpression mSetOrTuple;
    private AbstractExpression mIndex;
    private int mResultType;
    private AbstractValue mResult;

    public ItemFunction(AbstractExpression setOrTuple, AbstractExpression index)
    {
        mSetOrTuple = setOrTuple;
        mIndex = index;
        mResult = null;

        // The result type is fixed here from the argument's type, so the argument must be in place
        // at construction; setArgument does not recompute it, while clone does through the
        // constructor. Bits 0x2020 are tested before 0x40, so a type carrying both gets 64.
        int setOrTupleRetType = mSetOrTuple.getResultType();

        // The result is one level below the argument: an item of a set is a tuple,
        // an item of a tuple is a member; anything else is treated as a set.
        if ((setOrTupleRetType & 0x2020) != 0)
            mResultType = 64;
        else
        if ((setOrTupleRetType & 0x40) != 0)
            mResultType = 16;
        else
            mResultType = 64;
    }

    public Object clone()
    {
        return new ItemFunction((AbstractExpression)mSetOrTuple.clone(), (AbstractExpression)mIndex.clone());
    }

    public String getFunctionName()
    {
        return "ITEM";
    }

    public String toString()
    {
        return "<ItemFunction: " + mSetOrTuple + ',' + mIndex + '>';
    }

    public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[]{mSetOrTuple, mIndex};
    }

    /**
     * Set the i'th argument of this function.
     */
    public void setArgument(int i, AbstractExpression v)
                                        throws CubeException
    {
        switch(i)
        {
        case 0:
            mSetOrTuple = v;
            break;
        case 1:
            mIndex = v;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }

    public void Verify(VerificationContext context)
                                        throws CubeException
    {
        verifyCurrent(context);

        int currentValidArgTypes;

        if (this.mResultType == 16)
        {
            // 1st argument should be a Tuple.
            currentValidArgTypes = context.setValidIdentTypes(64);
        }
        else
        {
            // 8224 equals 0x2020, the same bits the constructor treats as a set.
            currentValidArgTypes = context.setValidIdentTypes(8224);
        }

        //Do the verification on the first argument
        mSetOrTuple.Verify(context);

        // 2nd argument should be a Numeric Expression.
        context.setValidIdentTypes(128);

        //Do the verification on the second argument
        mIndex.Verify(context);

        //start over with the given set of Valid Ident Types.
        context.setValidIdentTypes(currentValidArgTypes);
    }

    public int getResultType()
    {
        return mResultType;
    }

    public String[] getName()
    {
        return new String[]{"Item"};
    }

    public AbstractValue evaluate(EvaluationContext context) throws CubeException
    {
        if(context.isFirstPass())
            return evaluateFirstPassForNonContributingExprs(context);

        // A cached result is reused unless the current member is being evaluated; errors and
        // missing values are cached too.
        if (context.mEvaluatingCurrentMember == false && mResult != null)
            return mResult;

        // The index is evaluated before the set or tuple, so an index error is returned without
        // evaluating the first argument.
        AbstractValue indexVal = mIndex.evaluate(context);

        if(indexVal.isErrorValue())
        {
            mResult = indexVal;
            return mResult;
        }

        //should always be a numeric value
        int index = ((INumericValue) indexVal).getInteger();

        if (mResultType == 64)
        {
            AbstractValue value = mSetOrTuple.evaluate(context);

            if(value.isErrorValue() || value.isMissingValue())
            {
                mResult = value;
                return mResult;
            }

            //should always  be a set
            ArrayList t =  ((IAxisSet) value).getAxisSetList();

            // Valid indices run from 0 to size - 1: on a set of 3 tuples, 2 returns the last one,
            // while 3 or -1 give missing.
            if (t.size() > index && index >= 0)
                mResult = (AbstractValue) t.get(index);
            else
                mResult = ExecutionPlan.mMissing;
        }
        else
        if (mResultType == 16)
        {
            AbstractValue value = mSetOrTuple.evaluate(context);

            if(value.isErrorValue() || value.isMissingValue())
            {
                mResult = value;
                return mResult;
            }
            //value should always be Axis tuple
            IAxisTuple tp = (IAxisTuple) value;

            // The tuple's members follow the same bounds; a null tuple also yields missing.
            if (tp == null || index < 0 || tp.getDimMembers().length <= index)
                mResult = ExecutionPlan.mMissing;
            else
                mResult = tp.getDimMembers()[index];
        }

        return mResult;
    }

    public void ResolveNames(VerificationContext context) throws CubeException
    {
        mSetOrTuple.ResolveNames(context);
        mIndex.ResolveNames(context);
    }
}
