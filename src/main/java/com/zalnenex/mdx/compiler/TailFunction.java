package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.INumericValue;

/**
 * Set function that returns the last count members of its set argument.
 */
public class TailFunction extends AbstractSetSpecification
{
    private AbstractExpression mSet;
    private AbstractExpression mCount;

//=============================================================================
    public TailFunction(AbstractExpression set, AbstractExpression count)
    {
        mSet   = set;
        mCount = count;
    }


//-----------------------------------------------------------------------------
    public Object clone()
    {
        // Both arguments are required here, so both are cloned unconditionally.
        return new TailFunction((AbstractExpression) mSet.clone(),
                                  (AbstractExpression) mCount.clone());
    }



//-----------------------------------------------------------------------------
    public String getFunctionName()  
    {  
        return "TAIL"; 
    }
//-----------------------------------------------------------------------------
    public String toString()
    { 
        StringBuffer result = new StringBuffer();
        result.append("<Tail {");
        result.append(mSet);
        result.append("}, ");
        result.append(mCount);
        result.append(">");
        return result.toString(); 
    }

//-----------------------------------------------------------------------------
    public String[] getName() 
        { return new String[] { "Tail" }; }

//-----------------------------------------------------------------------------
    public void Verify(VerificationContext context)
        throws CubeException
    {
        verifyCurrent(context);

        // The set is checked under one code and the count under another, then the caller's code is
        // restored.
        int oldValidIdents = context.setValidIdentTypes(32);
        mSet.Verify(context);

        context.setValidIdentTypes(128);
        mCount.Verify(context);
        context.setValidIdentTypes(oldValidIdents);
    }

//-----------------------------------------------------------------------------
    public void ResolveNames(VerificationContext context)
        throws CubeException
    {
        mSet.ResolveNames(context);
        mCount.ResolveNames(context);
    }

//-----------------------------------------------------------------------------
    public AbstractValue evaluate(EvaluationContext context)
        throws CubeException
    {
        if(context.isFirstPass())
        {
            return evaluateFirstPassForNonContributingExprs(context);
        }

        // The cached result is returned unless the current member is being evaluated.
        if (!context.mEvaluatingCurrentMember && mResult != null)
        {
            return mResult;
        }
        IAxisSet inputSet;

        // Only a set argument of the wrong type is reported as a runtime type error. The count is
        // cast outside this guard.
        try
        {
            AbstractValue setVal = mSet.evaluate(context);
            if(setVal.isErrorValue())
            {
                mResult = setVal;
                return mResult;
            }
            inputSet = (IAxisSet) setVal;
        }
        catch(ClassCastException e)
        {
            throw new CubeException.RunTimeObjectTypeException();
        }

        AbstractValue countVal = mCount.evaluate(context);
        if(countVal.isErrorValue())
        {
            mResult = countVal;
            return mResult;
        }

        INumericValue count = (INumericValue) countVal;
        // Example: with 5 members, a count of 2 gives start 3 and takes 2 members. A count of 7
        // gives start -2.
        int start = inputSet.getAxisSetList().size() - count.getInteger();
        int end = count.getInteger();

        mResult = new AxisSet();

        // A count of zero or less yields an empty set, and that empty set is cached.
        if (end < 1)
        {
            return mResult;
        }
        
        // fewer members than requested: take the whole set
        if (start < 0)
        {
            start = 0;
            end = inputSet.getAxisSetList().size();
        }
        IAxisSet as = (IAxisSet) mResult;
        as.append(inputSet, start, end);
        return mResult;
    }

//-----------------------------------------------------------------------------
    public int getResultType()
        { return 32; }


//-----------------------------------------------------------------------------
    public AbstractExpression[] getArguments()
    {
        AbstractExpression[] args = new AbstractExpression[2];
        args[0] = mSet;
        args[1] = mCount;
        return args;
    }

//-----------------------------------------------------------------------------
    public void setArgument(int number, AbstractExpression arg)
    throws CubeException
    {
        // 0 is the set and 1 the count. Any other number throws.
        switch(number)
        {
            case 0:
                mSet = arg;
                break;
            case 1:
                mCount = arg;
                break;
            default:
                throw new CubeException.ExpressionTransformationException();
        }
    }

}
