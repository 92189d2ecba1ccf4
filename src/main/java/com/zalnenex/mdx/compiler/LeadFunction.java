/*
 * Implements LEAD: moves a given number of steps forward (positive count) or backward (negative
 * count) through the members of the argument's level and returns the member reached. The count is
 * evaluated before the argument, and an error from either is returned unchanged. The
 * getLastNonNull flag, set by callers such as LagFunction and LastPeriodsFunction, makes a walk
 * that runs off the level return the last member reached instead of the missing value.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class LeadFunction extends AbstractExpression {

    private AbstractExpression mArgument;
    AbstractValue mResult;
    private AbstractExpression mCount;
    /**
     * Count value from the latest evaluation; only its integer is used.
     */
    INumericValue mOffset;
    private boolean mGetLastNonNull;
		
    public LeadFunction(AbstractExpression argument, AbstractExpression count, boolean getLastNonNull) {
        mArgument = argument;
        mCount = count;
        mOffset = null;
        mResult = null;
			
        mGetLastNonNull = getLastNonNull;
    }

    public Object clone() {
        return new LeadFunction((AbstractExpression)mArgument.clone(),
                                (AbstractExpression)mCount.clone(),
                                mGetLastNonNull);
    }

    public String getFunctionName() {
        return "LEAD";
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<LeadFunction: ");
        sb.append(mArgument);
        sb.append(',');
        sb.append(mCount);
        sb.append('>');
        return sb.toString();
    }

    public AbstractExpression[] getArguments() {
	return new AbstractExpression[] {mArgument, mCount};
    }

    public void setArgument(int index, AbstractExpression expr) throws CubeException{
        switch (index) {
	case 0:
	    mArgument = expr;
	    break;
	case 1:
	    mCount = expr;
	    break;
	default:
	    throw new CubeException.ExpressionTransformationException();
        }
    }
    
    public void Verify(VerificationContext context) throws CubeException {
        verifyCurrent(context);
        int t = context.setValidIdentTypes(80);
        mArgument.Verify(context);
        context.setValidIdentTypes(128);
        mCount.Verify(context);
        context.setValidIdentTypes(t);
    }

    public int getResultType() {
        return 16;
    }

    public String [] getName() {
        return new String [] {"Lead"};
    }

    public AbstractValue evaluate(EvaluationContext c) throws CubeException {
	        
        int offsetLimit;	
        if(c.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(c);
        }	

        AbstractValue temp = mCount.evaluate(c);
        if(temp.isErrorValue()) {
            mResult = temp;
            return mResult;
        }
        mOffset = (INumericValue)temp;
        temp = mArgument.evaluate(c);
        if( temp.isErrorValue()) {
            mResult = temp;
            return mResult;
        }

        if( temp.isMissingValue() || ((IDimMember)temp).getDimMember(c) == null) {

            mResult = ExecutionPlan.mMissing;
            return mResult;

        }
        int i;
        IDimMember szdm = (IDimMember) temp;
        IDimMember lastMember = szdm;
        offsetLimit = mOffset.getInteger();
        int levelMbrCount = ((IDimMember)temp).getDimMember(c).getLevel().getNumMembers();
        // Without getLastNonNull, an offset whose magnitude exceeds the level's member count
        // returns missing before any walk. Example: with 3 members, offset 4 returns at once,
        // while offset 3 still runs the loop.
        if (Math.abs(offsetLimit) > levelMbrCount && !mGetLastNonNull) {
            mResult = ExecutionPlan.mMissing;
            return mResult;
        }
        CubeCacheContext cctx = c.getCubeCacheContext();
        // lastMember trails szdm by one step, so when a step returns null it holds the last member
        // actually reached. Example: members A, B, C and Lead(B, 3): step one reaches C, step two
        // returns null, and the loop breaks with lastMember C.
        if( offsetLimit > 0) {		
            for( i = 0; i < offsetLimit; i++) {
                lastMember = szdm;
                szdm = szdm.getDimMember(c).getNextLevelMember(cctx, 8);
                if( szdm == null) 
                    break;
            }
        } else if( offsetLimit < 0) {
            // The backward walk mirrors the forward one, counting i down to the negative offset.
            for(i = 0; i > offsetLimit; i--) {
                lastMember = szdm;
                szdm = szdm.getDimMember(c).getPrevLevelMember(cctx, 8);
                if(szdm == null)
                    break;
            }
        }

        // An offset of 0 runs neither loop and returns the argument's own member. A walk ending on
        // null gives lastMember only when getLastNonNull is set, and the missing value otherwise.
        if(szdm != null)    mResult = szdm.getDimMember(c);
        else if (mGetLastNonNull && lastMember != null)
            mResult = lastMember.getDimMember(c);
        else    mResult = ExecutionPlan.mMissing;
        return mResult;
    }

    public void ResolveNames(VerificationContext context) throws CubeException {
        mArgument.ResolveNames(context);
        mCount.ResolveNames(context);
    }

}
