/*
 * Evaluates a member expression and returns the member that getPrevLevelMember finds through the
 * cube cache context. When the argument resolves to no member, or no previous member exists, it
 * returns the shared missing value. Error and missing argument values are returned as they are.
 * Each evaluation outside the first pass records its outcome in mResult. Verify checks the
 * argument under a narrowed identifier-type setting and then restores the caller's setting.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * PrevMemberFunction represents the MDX function PREVMEMBER(member)
 */
public class PrevMemberFunction extends AbstractExpression {

	private AbstractExpression mArgument;

	/**
	 * Overwritten by every evaluation outside the first pass, so it reflects only the latest call.
	 */
	AbstractValue mResult;

	public PrevMemberFunction(AbstractExpression arg0) {
		mArgument = arg0;
	}

	public Object clone() {
		return new PrevMemberFunction((AbstractExpression) mArgument.clone());
	}

	public String getFunctionName() {
		return "PREVMEMBER";
	}

	public String toString() {
		return "<PrevMemberFunction: " + mArgument + '>';
	}

	public AbstractExpression[] getArguments() {
		return new AbstractExpression[] { mArgument };
	}

	public void setArgument(int index, AbstractExpression e)
			throws CubeException {
		switch (index) {
		case 0:
			mArgument = e;
			break;
		default:
			throw new CubeException.ExpressionTransformationException();
		}
	}

	public void Verify(VerificationContext context) throws CubeException {
		verifyCurrent(context);
		int since = context.setValidIdentTypes(80);
		mArgument.Verify(context);
		context.setValidIdentTypes(since);
	}

	public int getResultType() {
		return 16;
	}

	public String[] getName() {
		// Unlike getFunctionName, this array puts the argument's text ahead of the function name.
		return new String[] { mArgument.toString(), "PrevMember" };
	}

	public AbstractValue evaluate(EvaluationContext ctx) throws CubeException {
		if (ctx.isFirstPass())
			return evaluateFirstPassForNonContributingExprs(ctx);

		AbstractValue member = mArgument.evaluate(ctx);
		if (member.isErrorValue() || member.isMissingValue()) {
			mResult = member;
			return member;
		}

		DimMember mem = ((IDimMember) member).getDimMember(ctx);
		if (mem == null) {
			mResult = ExecutionPlan.mMissing;
			return mResult;
		}

		// A null lookup result is replaced with the missing value below.
		mResult = mem.getPrevLevelMember(ctx.getCubeCacheContext(), 8);
		if (mResult == null)
			mResult = ExecutionPlan.mMissing;

		return mResult;
	}

	public void ResolveNames(VerificationContext ctx) throws CubeException {
		mArgument.ResolveNames(ctx);
	}
}
