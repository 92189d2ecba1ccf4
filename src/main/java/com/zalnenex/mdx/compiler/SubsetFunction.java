/*
 * Represents a Subset call in a compiled expression tree. It holds a set expression, a start
 * expression and an optional count expression, checks them in Verify and ResolveNames, and in
 * evaluate builds an AxisSet by appending part of the evaluated set. Nothing is computed on the
 * first pass. After that the result is kept in mResult and reused, unless the context is
 * evaluating the current member. Tree-rewriting code reaches the three arguments by position 0, 1
 * and 2 through getArguments and setArgument.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.INumericValue;

public class SubsetFunction extends AbstractSetSpecification
{
    private AbstractExpression mSet;
    private AbstractExpression mStart;
    /**
     * Null when Subset is called with only a set and a start; every method that dereferences it
     * checks for null first.
     */
    private AbstractExpression mCount;

//=============================================================================
    public SubsetFunction(AbstractExpression set, AbstractExpression start, AbstractExpression count)
    {
        mSet   = set;
        mStart = start;
        mCount = count;
    }


//-----------------------------------------------------------------------------
    public Object clone()
    {
        return new SubsetFunction((AbstractExpression) mSet.clone(),
                                  (AbstractExpression) mStart.clone(),
                                  (mCount != null)?((AbstractExpression) mCount.clone()):(null));
    }



//-----------------------------------------------------------------------------
    public String getFunctionName()  
    {  
        return "SUBSET"; 
    }
//-----------------------------------------------------------------------------
    public String toString()
    { 
        StringBuffer result = new StringBuffer();
        result.append("<Subset {");
        result.append(mSet);
        result.append("}, ");
        result.append(mStart);
        // The count is printed only when present, giving text such as <Subset {set}, start, count
        // > or <Subset {set}, start >.
        result.append((mCount != null)?(", "+mCount+" "):" ");        
        result.append(">");
        return result.toString(); 
    }

//-----------------------------------------------------------------------------
    public String[] getName() 
        { return new String[] { "Subset" }; }

//-----------------------------------------------------------------------------
    public void Verify(VerificationContext context)
        throws CubeException
    {
        verifyCurrent(context);

        // Saves the caller's identifier-type mask so it can be put back at the end. The set is
        // checked under mask 32, the same code getResultType reports, and both numeric arguments
        // are checked under 128.
        int oldValidIdents = context.setValidIdentTypes(32);
        mSet.Verify(context);

        context.setValidIdentTypes(128);
        mStart.Verify(context);
        if(mCount != null)
        {
            context.setValidIdentTypes(128);
            mCount.Verify(context);
        }
        context.setValidIdentTypes(oldValidIdents);
    }

//-----------------------------------------------------------------------------
    public AbstractValue evaluate(EvaluationContext context)
        throws CubeException
    {
        if(context.isFirstPass())
        {
            return evaluateFirstPassForNonContributingExprs(context);
        }

        // Recomputes when the current member is being evaluated or when nothing has been stored
        // yet; otherwise the AxisSet or error value stored by an earlier call is returned as it
        // is.
        if (context.mEvaluatingCurrentMember || mResult == null)
        {
            mResult = new AxisSet();
        }
        else
        {
            return mResult;
        }
        IAxisSet as = (IAxisSet) mResult;

        // Arguments are evaluated start first, then count, then set. The first error value found
        // replaces mResult, so that error is also what later cached calls return.
        AbstractValue startVal = mStart.evaluate(context);
        if(startVal.isErrorValue())
        {
            mResult = startVal;
            return mResult;
        }
        INumericValue start = (INumericValue) startVal;
                
        if(mCount != null)
        {
            AbstractValue countVal = mCount.evaluate(context);
            if(countVal.isErrorValue())
            {
                mResult = countVal;
                return mResult;
            }
            INumericValue count = (INumericValue) countVal;

            AbstractValue setVal = mSet.evaluate(context);
            if(setVal.isErrorValue())
            {
                mResult = setVal;
                return mResult;
            }
            IAxisSet setResult = (IAxisSet) setVal;

            // With a count, both integers go to the three-argument append; without one, the
            // two-argument form below is used.
            as.append(setResult, start.getInteger(), count.getInteger());
        }
        else
        {
            AbstractValue setVal = mSet.evaluate(context);
            if(setVal.isErrorValue())
            {
                mResult = setVal;
                return mResult;
            }
            IAxisSet setResult = (IAxisSet) setVal;

            as.append(setResult, start.getInteger());
        }
        return mResult;
    }

//-----------------------------------------------------------------------------
    public void ResolveNames(VerificationContext context)
        throws CubeException
    {
        mSet.ResolveNames(context);
        mStart.ResolveNames(context);
        if(mCount != null)
        {
            mCount.ResolveNames(context);
        }
    }

//-----------------------------------------------------------------------------
    public int getResultType()
        { return 32; }


//-----------------------------------------------------------------------------
    public AbstractExpression[] getArguments()
    {
        AbstractExpression[] args = new AbstractExpression[3];
        args[0] = mSet;
        args[1] = mStart;
        // Always three slots; the third is null when no count was given, so callers must expect a
        // null entry.
        args[2] = mCount;
        return args;
    }

//-----------------------------------------------------------------------------
    public void setArgument(int number, AbstractExpression arg)
    throws CubeException
    {
        switch(number)
        {
            case 0:
                mSet = arg;
                break;
            case 1:
                mStart = arg;
                break;
            case 2:
                mCount = arg;
                break;
            default:
                // Only positions 0 to 2 exist; any other index is reported as a transformation
                // error.
                throw new CubeException.ExpressionTransformationException();
        }
    }

}
