/*
 * Builds the set of children of the member that its argument evaluates to, as one-member tuples in
 * sibling order. Hidden children are left out. By default their visible children are put in their
 * place, recursively. On the second pass the set is kept in mResult and reused on later calls,
 * except while the context is evaluating the current member; setMember clears it. The first pass
 * goes to evaluateFirstPassForNonContributingExprs.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * Represents the Set Function: CHILDREN
 * <p>
 * Syntax:<br>
 * &lt;Set&gt; ::= CHILDREN (&lt;Value Expr&gt;)
 */

public class ChildrenFunction extends AbstractSetSpecification {

	protected AbstractExpression mMember;

	/**
	 * When false, a hidden child and its whole subtree are dropped; when true, appendChildren
	 * descends into it.
	 */
	protected boolean mRecurseHiddenMembers = true;

	public ChildrenFunction(AbstractExpression member) {
		super();
		mMember = member;
	}

	public ChildrenFunction(AbstractExpression member,
			boolean recurseOnHiddenMembers) {
		super();
		mMember = member;
		mRecurseHiddenMembers = recurseOnHiddenMembers;
	}

	public String getFunctionName() {
		return "CHILDREN";
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Children: ");
		sb.append(mMember);
		sb.append(">");
		return sb.toString();
	}

	public String[] getName() {
		String[] ret = { "Children" };
		return ret;
	}

	public Object clone() {
		// The copy gets the argument and the hidden-member flag but not the cached mResult.
		ChildrenFunction aF = new ChildrenFunction(
				(AbstractExpression) this.mMember.clone(),
				this.mRecurseHiddenMembers);
		return aF;
	}

	public void Verify(VerificationContext verificationContext)
			throws CubeException {

		verifyCurrent(verificationContext);

		// valid identifier type mask for the member argument
		int oldMemberValidIdentTypes = verificationContext
				.setValidIdentTypes(80);
		this.mMember.Verify(verificationContext);
		verificationContext.setValidIdentTypes(oldMemberValidIdentTypes);
	}

	public void setMember(AbstractExpression member) {
		mMember = member;
		// Any cached set belongs to the old member, so it is dropped.
		resetResult();
	}

	public AbstractValue evaluate(EvaluationContext evaluationContext)
			throws CubeException {

		if (evaluationContext.isFirstPass()) {
			return evaluateFirstPassForNonContributingExprs(evaluationContext);
		}
		AbstractValue value;

		// always evaluate for calc member
		if (!evaluationContext.mEvaluatingCurrentMember && this.mResult != null) {
			value = this.mResult;
		} else {

			value = mMember.evaluate(evaluationContext);

			// An error is cached as the result, so later calls return the same error without
			// evaluating the member again.
			if (value.isErrorValue()) {
				mResult = value;
				return mResult;
			}

			mResult = new AxisSet();

			// A missing member, or one that resolves to no DimMember, gives an empty set rather
			// than a missing value.
			if (value.isMissingValue()
					|| ((IDimMember) value).getDimMember(evaluationContext) == null) {

				return mResult;
			}

			DimMember dimMember = ((IDimMember) value)
					.getDimMember(evaluationContext);
			// Example: parent P has children A, hidden H with children H1 and H2, then B; the
			// result is A, H1, H2, B with recursion on, or A, B with it off.
			appendChildren(evaluationContext.getCubeCacheContext(), dimMember,
					(IAxisSet) mResult);
			if (mResult == null) {
				mResult = ExecutionPlan.mMissing;
			}

		}

		return mResult;
	}

	private void appendChildren(CubeCacheContext cubecacheContext,
			DimMember dimMember, IAxisSet axisSet) throws CubeException {
		DimMember child = dimMember.getFirstChild(cubecacheContext);
		// Walks the sibling chain from the first child until getNextSibling returns null.
		while (child != null) {
			// hidden children are skipped, optionally descending into them
			if (!child.isHidden()) {
				axisSet.append(new AxisTuple(child));
			} else {
				if (mRecurseHiddenMembers) {
					appendChildren(cubecacheContext, child, axisSet);
				}
			}

			child = child.getNextSibling();
		}

	}

	public void ResolveNames(VerificationContext verificationContext)
			throws CubeException {
		mMember.ResolveNames(verificationContext);
		return;
	}

	public int getResultType() {
		// 32 is the bit (0x20) that CompilerUtils.evaluateNumExpr tests to accept set-valued
		// results.
		return 32;
	}

	public AbstractExpression[] getArguments() {

		AbstractExpression[] ret = new AbstractExpression[1];
		ret[0] = mMember;
		return ret;

	}

	public void setArgument(int index, AbstractExpression expr)
			throws CubeException {

		// Only index 0 is valid.
		switch (index) {
		case 0:
			mMember = expr;
			break;
		default:
			throw new CubeException.ExpressionTransformationException();
		}

	}

}
