/*
 * Implements the TopSum, BottomSum, TopPercent and BottomPercent set functions, told apart by
 * mFuncType. No ranking happens here: evaluate picks a sort order code and an OrderFunction flag
 * from the type, and wraps the set in a ReverseSetFunction for the two bottom variants. It then
 * hands the set, the optional sort expression and the value or percentage to a new OrderFunction,
 * whose result becomes this node's result. Nothing is computed on the first pass, and later
 * results are cached in mResult unless the current member is being evaluated.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;

/*
    TopSum set, value[, numeric expression]
    BottomSum set, value[, numeric expression]
    TopPercent set, percentage[, numeric expression]
    BottomPercent set, percentage[, numeric expression]
*/

public class TopOrBottomAggrFunction extends AbstractSetSpecification
{
    private AbstractExpression mSet;
    /**
     * The target sum or percentage, passed to OrderFunction as its value argument and verified as
     * a numeric argument.
     */
    private AbstractExpression mValue;
    /**
     * Optional numeric expression the set is ranked by; null when the call gives only a set and a
     * value.
     */
    private AbstractExpression mSortExpr;
    /**
     * One of the four FUNC_ constants. It chooses the reported name, the sort order, the flag and
     * whether the set is reversed.
     */
    private int mFuncType;

    public final static int FUNC_TOPSUM        = 0;
    public final static int FUNC_BOTTOMSUM     = 1;
    public final static int FUNC_TOPPERCENT    = 2;
    public final static int FUNC_BOTTOMPERCENT = 3;

//=============================================================================
    public TopOrBottomAggrFunction(AbstractExpression set, AbstractExpression value,
                            AbstractExpression sortExpr, int funcType)
    {
        mSet = set;
        mValue = value;
        mSortExpr = sortExpr;
        mFuncType = funcType;
    }


//-----------------------------------------------------------------------------
    public Object clone()
    {
        return new TopOrBottomAggrFunction((AbstractExpression) mSet.clone(),
                                           (AbstractExpression) mValue.clone(),
                                           (mSortExpr != null)?((AbstractExpression) mSortExpr.clone()):(null),
                                           mFuncType);
    }



//-----------------------------------------------------------------------------
    public String getFunctionName()
    {
        String funcName;
        // An unknown type trips the assertion when assertions are enabled; otherwise it yields a
        // placeholder name instead of throwing.
        switch(mFuncType)
        {
            case FUNC_TOPSUM:        funcName = "TOPSUM";        break;
            case FUNC_BOTTOMSUM:     funcName = "BOTTOMSUM";     break;
            case FUNC_TOPPERCENT:    funcName = "TOPPERCENT";    break;
            case FUNC_BOTTOMPERCENT: funcName = "BOTTOMPERCENT"; break;
            default:
                assert false;
                funcName = "UNDEFINED TOP OR BOTTOM AGGREGATION TYPE";
        }
        return funcName;
    }
//-----------------------------------------------------------------------------
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append("<TopOrBottomAggr {");
        result.append(mSet);
        result.append("}, ");
        result.append(mValue);
        result.append((mSortExpr != null)?(", "+mSortExpr+" "):" ");
        result.append(">");
        return result.toString();
    }

//-----------------------------------------------------------------------------
    public String[] getName()
        { return new String[] { "TopOrBottomAggr" }; }

//-----------------------------------------------------------------------------
    public void Verify(VerificationContext context)
        throws CubeException
    {
        verifyCurrent(context);

        // The set is verified under mask 32, and the value and sort expression under 128; the
        // caller's mask is restored afterwards.
        int oldValidIdents = context.setValidIdentTypes(32);
        mSet.Verify(context);

        context.setValidIdentTypes(128);
        mValue.Verify(context);
        if(mSortExpr != null)
        {
            context.setValidIdentTypes(128);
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

        if (context.mEvaluatingCurrentMember || mResult == null)
        {
            // mResult gets a fresh empty AxisSet here, and an unknown type returns exactly that
            // from the default branch; every known type replaces it with the OrderFunction result.
            mResult = new AxisSet();
        }
        else
        {
            return mResult;
        }

        // sort order and OrderFunction flag for each aggregation type
        int order, flag;
        // Top variants rank the set as given with order 3, while bottom variants use order 2 on
        // the reversed set. Sum types use flag 20 and percent types use flag 18. For example,
        // BottomPercent gives order 2, flag 18 and a reversed set.
        AbstractExpression set = mSet;
        switch(mFuncType)
        {
            case FUNC_TOPSUM:
                order = 3;
                flag = 20;
                break;
            case FUNC_BOTTOMSUM:
                order = 2;
                flag = 20;
                set = new ReverseSetFunction(mSet);
                break;
            case FUNC_TOPPERCENT:
                order = 3;
                flag = 18;
                break;
            case FUNC_BOTTOMPERCENT:
                order = 2;
                flag = 18;
                set = new ReverseSetFunction(mSet);
                break;

            default:
                assert false;
                return mResult;
        }

        // A new OrderFunction is built on every recomputation, so arguments replaced through
        // setArgument are picked up the next time evaluate recomputes.
        mResult = new OrderFunction(set, mSortExpr, order,
                                    mValue, flag).evaluate(context);

        return mResult;
    }

//-----------------------------------------------------------------------------
    public void ResolveNames(VerificationContext context)
        throws CubeException
    {
        mSet.ResolveNames(context);
        mValue.ResolveNames(context);
        if(mSortExpr != null)
            mSortExpr.ResolveNames(context);
    }

//-----------------------------------------------------------------------------
    public int getResultType()
        { return 32; }


//-----------------------------------------------------------------------------
    public AbstractExpression[] getArguments()
    {
        // The array length follows the arity of the call: two entries without a sort expression,
        // three with one.
        if(mSortExpr != null)
        {
            AbstractExpression[] args = new AbstractExpression[3];
            args[0] = mSet;
            args[1] = mValue;
            args[2] = mSortExpr;
            return args;
        }
        else
        {
            AbstractExpression[] args = new AbstractExpression[2];
            args[0] = mSet;
            args[1] = mValue;
            return args;
        }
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
                mValue = arg;
                break;
            case 2:
                    mSortExpr = arg;
                break;
            default:
                throw new CubeException.ExpressionTransformationException();
        }
    }
}
