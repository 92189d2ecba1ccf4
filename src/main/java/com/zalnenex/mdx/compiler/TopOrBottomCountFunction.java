/*
 * Implements TopCount and BottomCount by building an equivalent expression from other set
 * functions and delegating evaluation to it. The delegate is rebuilt whenever an argument changes.
 * The set is ordered by the sort expression through an OrderFunction; TopCount takes the head of
 * that order, and BottomCount takes the tail and reverses it. When no sort expression is supplied,
 * the constructor substitutes a numeric expression over the current item of the set. Nothing is
 * computed on the first pass, and results are cached in mResult unless the current member is being
 * evaluated.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;

public class TopOrBottomCountFunction extends AbstractSetSpecification
{
    private AbstractExpression mSet;
    private AbstractExpression mCount;
    private AbstractExpression mSortExpr;
    private int mFuncType;
    /**
     * Delegate tree made by buildTopOrBottomExpr. It refers to the argument expressions directly,
     * so it must be rebuilt whenever one of them is replaced.
     */
    private AbstractExpression topOrBottomExpr;


    public final static int FUNC_TOPCOUNT     = 0;
    public final static int FUNC_BOTTOMCOUNT  = 1;

//=============================================================================
    public TopOrBottomCountFunction(AbstractExpression set, AbstractExpression count,
                            AbstractExpression sortExpr, int funcType)
    {
        topOrBottomExpr = null;

        mSet = set;
        mCount = count;
        mSortExpr = sortExpr;
        mFuncType = funcType;

        if(mSortExpr == null)
        {
            // The default sort key is a numeric expression built from the set's current item
            // through CurrentFunctionInternal. As a result, mSortExpr is not null after
            // construction, and clone always copies a sort expression.
            mSortExpr = new NumericExpression(new CurrentFunctionInternal(mSet, true), 128); 
        }


        // An unknown type trips the assertion when assertions are enabled; otherwise construction
        // ends here, and topOrBottomExpr stays null.
        if(!((mFuncType == FUNC_TOPCOUNT) || (mFuncType == FUNC_BOTTOMCOUNT)))
        {
            assert false;
            return;
        }

		buildTopOrBottomExpr();
	}


//-----------------------------------------------------------------------------
    public Object clone()
    {
        return new TopOrBottomCountFunction((AbstractExpression) mSet.clone(),
                                           (AbstractExpression) mCount.clone(),
                                           (mSortExpr != null)?((AbstractExpression) mSortExpr.clone()):(null),
                                           mFuncType);
    }



//-----------------------------------------------------------------------------
    public String getFunctionName()
    {
        String funcName;
        switch(mFuncType)
        {
            case FUNC_TOPCOUNT:        funcName = "TOPCOUNT";        break;
            case FUNC_BOTTOMCOUNT:     funcName = "BOTTOMCOUNT";     break;
            default:
                assert false;
                funcName = "UNDEFINED TOP OR BOTTOM COUNT TYPE";
        }
        return funcName;
    }
//-----------------------------------------------------------------------------
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append("<TopOrBottomCount {");
        result.append(mSet);
        result.append("}, ");
        result.append(mCount);
        result.append((mSortExpr != null)?(", "+mSortExpr+" "):" ");
        result.append(">");
        return result.toString();
    }

//-----------------------------------------------------------------------------
    public String[] getName()
        { return new String[] { "TopOrBottomCount" }; }

//-----------------------------------------------------------------------------
    public void Verify(VerificationContext context)
        throws CubeException
    {
        verifyCurrent(context);

        int oldValidIdents = context.setValidIdentTypes(32);
        mSet.Verify(context);

        context.setValidIdentTypes(128);
        mCount.Verify(context);
        if(mSortExpr != null)
        {
            // The sort expression is verified under its own mask, 640, rather than the 128 used
            // for the count.
            context.setValidIdentTypes(640);
            mSortExpr.Verify(context);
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

        // A stored result is reused unless the current member is being evaluated; otherwise the
        // delegate is evaluated afresh.
        if (!context.mEvaluatingCurrentMember && mResult != null)
        {
            return mResult;
        }
	    assert topOrBottomExpr != null;
        mResult = topOrBottomExpr.evaluate(context);
		return mResult;
    }

//-----------------------------------------------------------------------------
    public void ResolveNames(VerificationContext context)
        throws CubeException
    {
        mSet.ResolveNames(context);
        mCount.ResolveNames(context);
        if(mSortExpr != null)
            mSortExpr.ResolveNames(context);
    }

//-----------------------------------------------------------------------------
    public int getResultType()
        { return 32; }


//-----------------------------------------------------------------------------
    public AbstractExpression[] getArguments()
    {
            AbstractExpression[] args = new AbstractExpression[3];
            args[0] = mSet;
            args[1] = mCount;
            // Always three entries, since the constructor fills in the sort expression when it is
            // omitted.
            args[2] = mSortExpr;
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
                mCount = arg;
                break;
            case 2:
                    mSortExpr = arg;
                break;
            default:
                throw new CubeException.ExpressionTransformationException();
        }
        // Rebuilding keeps the delegate in step with the new argument; without it, evaluate would
        // still use the old expression. An invalid index throws before this point.
        buildTopOrBottomExpr();
    }

//-----------------------------------------------------------------------------
    private void buildTopOrBottomExpr()
    {
        // For an ordered set a, b, c, d, e and a count of 2, TopCount yields the head a, b, and
        // BottomCount yields the tail d, e, reversed to e, d.
        OrderFunction order = new OrderFunction(mSet,mSortExpr,3,null,8);
        if(mFuncType == FUNC_TOPCOUNT)
            topOrBottomExpr = new HeadFunction(order,mCount);
        else if(mFuncType == FUNC_BOTTOMCOUNT)
            topOrBottomExpr = new ReverseSetFunction(new TailFunction(order,mCount));
    }
}
