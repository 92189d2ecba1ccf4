/*
 * Implements LASTPERIODS, which returns a set of consecutive members ending or starting at a given
 * member. A positive count n builds the range from Lag(member, n-1) to member, and a negative
 * count builds member to Lead(member, -n-1). Both helpers are created with getLastNonNull set, so
 * the range stops at the level's edge instead of becoming missing. With no member supplied, the
 * current member of the time dimension is used. The set is kept in mResult and reused across
 * evaluations unless the context is evaluating the current member.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.INumericValue;

public class LastPeriodsFunction extends AbstractSetSpecification {

    protected AbstractExpression mMember;
    protected AbstractExpression mIndex;

    public LastPeriodsFunction(AbstractExpression indexExp, AbstractExpression memExp) {

        mIndex = indexExp;
        mMember = memExp;
        // A null member expression defaults to the time dimension's current member, so later code
        // never sees a null mMember.
        if(mMember == null ) {
            CurrentMemberFunction cmf;
            cmf = new CurrentMemberFunction(new TimeDimensionFunction());
            mMember = cmf;
        }
    }

    public Object clone() {
        return new LastPeriodsFunction((AbstractExpression)mIndex.clone(),
                                       (AbstractExpression)mMember.clone());
    }

    public String getFunctionName() {
        return "LASTPERIODS";
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<LastPeriods(");
        sb.append(mIndex.toString());
        sb.append(',');
        sb.append(mMember.toString());
        sb.append(')');
        sb.append('>');
        return sb.toString();
    }

    public void Verify(VerificationContext context) throws CubeException {
        verifyCurrent(context);
        // The index is verified under one identifier-type mask and the member under another; the
        // caller's mask is restored at the end.
        int type = context.setValidIdentTypes(128);
        mIndex.Verify(context);
        context.setValidIdentTypes(80);
        mMember.Verify(context);
        context.setValidIdentTypes(type);
    }

    public AbstractValue evaluate(EvaluationContext context) throws CubeException {

        if( context.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(context);
        }	
        // Reuse the cached set unless evaluating for the current member
        if (!context.mEvaluatingCurrentMember &&
            mResult != null) {
            return mResult;
        }       
        // A fresh empty set is installed first, so a missing member or a zero index returns an
        // empty set rather than a stale result.
        mResult = new AxisSet();
        AbstractValue mav = mMember.evaluate(context);
        if( mav.isErrorValue()) {
            mResult = mav;
            return mResult;
        }

        AbstractValue mav1 = mIndex.evaluate(context);
        if( mav1.isErrorValue()) {
            mResult = mav1;
            return mResult;
        }

        INumericValue index = (INumericValue)mav1;

        // The member is checked for missing before it is cast to IDimMember below.
        if( mav.isMissingValue() || index.getInteger() == 0) {
            return mResult;
        }	

        IDimMember idm = (IDimMember) mav;
        // Hierarchy types 2 and 4 are rejected with the ragged/unbalanced exception before any
        // range is built.
        int htype = idm.getDimMember(context).getHierarchy().getHierarchyType();
        if (htype == 2 ||
            htype == 4) {
            throw new CubeException.FunctionNotSupportedForRaggedUnbalancedException(getName());
	    
        }

        // Example: index 3 gives Lag(member, 2), so the range covers the member and the two before
        // it. Near the start of the level the lag stops at the first member reached, giving fewer
        // elements.
        if (index.getInteger() > 0) {
            NumericExpression ex = new NumericExpression(index.getInteger()-1);
            LagFunction lf = new LagFunction(mMember, ex, true);
            SetRangeSpecification sr = new SetRangeSpecification(lf, mMember);
            mResult = sr.evaluate(context);
        } else if (index.getInteger() < 0) {
            // Example: index -3 gives Lead(member, 2), so the range runs from the member to the
            // second member after it, or to the last member reached.
            NumericExpression ex = new NumericExpression(-index.getInteger()-1);
            LeadFunction lf = new LeadFunction(mMember, ex, true);
            SetRangeSpecification sr = new SetRangeSpecification(mMember, lf);
            mResult = sr.evaluate(context);
        }

        return mResult;
    }

    public void ResolveNames(VerificationContext context) throws CubeException {
        mMember.ResolveNames(context);
        mIndex.ResolveNames(context);
    }

    public int getResultType() {
        return 32;
    }

    public AbstractExpression[] getArguments() {
	return new AbstractExpression[] {mIndex, mMember};
    }

    public void setArgument(int index, AbstractExpression expr) throws CubeException{
        switch (index) {
	case 0:
	    mIndex = expr;
	    break;
	case 1:
	    mMember = expr;
	    break;
	default:
	    throw new CubeException.ExpressionTransformationException();
        }
    }

    public String [] getName() {
        return new String [] {"LastPeriods"};
    }

}
