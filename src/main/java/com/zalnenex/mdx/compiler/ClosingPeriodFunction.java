/*
 * Returns the last member at a given level under a member. It evaluates the level and member
 * arguments and requires them to share a hierarchy. It then builds a Descendants expression,
 * applies Tail with count 1, and takes the member of the single remaining tuple. The constructor
 * fills in either missing argument from current-member expressions. Error and missing argument
 * values are returned unchanged, and an empty descendant set yields ExecutionPlan.mMissing.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class ClosingPeriodFunction extends AbstractExpression {

	protected AbstractExpression mLevel;

	protected AbstractExpression mMember;

	public ClosingPeriodFunction(AbstractExpression level,
			AbstractExpression member) {
		mLevel = level;
		mMember = member;

		// If Level is missing, use Level(CurrentMember(timeDim))
		if (mLevel == null) {
			// A missing level is only handled together with a missing member; both defaults come
			// from the time dimension.
			assert (mMember == null);

			mMember = new CurrentMemberFunction(new TimeDimensionFunction());
			mLevel = new LevelFunction(mMember, 0, 1);
		}

		// If member is missing, use
		// CurrentMember(Hier(level))
		if (mMember == null) {
			// This uses the level parameter; when the level was absent, mMember has already been
			// set above, so this branch is skipped.
			mMember = new CurrentMemberFunction(new HierarchyFunction(
					level));
		}
	}

	public String getFunctionName() {
		return "CLOSINGPERIOD";
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("<ClosingPeriod(");
		buf.append(mLevel.toString());
		buf.append(',');
		buf.append(mMember.toString());
		buf.append(')');
		buf.append('>');

		return buf.toString();
	}

	public Object clone() {
		// Both cloned arguments are non-null, so the constructor's defaults are not applied again.
		return new ClosingPeriodFunction(
				(AbstractExpression) mLevel.clone(),
				(AbstractExpression) mMember.clone());
	}

	public void Verify(VerificationContext verificationContext)
			throws CubeException {

		verifyCurrent(verificationContext);

		int oldValidIdentTypes;

		// level argument
		oldValidIdentTypes = verificationContext
				.setValidIdentTypes(8);
		mLevel.Verify(verificationContext);

		// member argument
		verificationContext.setValidIdentTypes(80);
		// The member is checked under mask 80 after the level was checked under 8; the caller's
		// mask is restored only once both are done.
		mMember.Verify(verificationContext);

		verificationContext.setValidIdentTypes(oldValidIdentTypes);
	}

	public AbstractValue evaluate(EvaluationContext evaluationContext)
			throws CubeException {

		if (evaluationContext.isFirstPass()) {
			return evaluateFirstPassForNonContributingExprs(evaluationContext);

		} else {
			// This stays the answer when either resolved object is null or the descendant set is
			// empty.
			AbstractValue result = ExecutionPlan.mMissing;

			AbstractValue levelValue = mLevel.evaluate(evaluationContext);
			if (levelValue.isErrorValue() || levelValue.isMissingValue()) {
				return levelValue;
			}
			DimLevel endLevel = (DimLevel) levelValue;

			AbstractValue memberValue = mMember.evaluate(evaluationContext);
			if (memberValue.isErrorValue() || memberValue.isMissingValue()) {
				return memberValue;
			}
			DimMember member = ((IDimMember) memberValue)
					.getDimMember(evaluationContext);

			if (member == null || endLevel == null) {
				return result;
			}

			// The hierarchies are compared by reference, so the member and level must resolve to
			// the same hierarchy object.
			if (member.getHierarchy() != endLevel.getHierarchy()) {
				throw new CubeException.HierarchyMismatch(member.toString(),
						endLevel.toString());
			}

			// can't handle this for unbalanced or ragged hierarchies yet
			int type = member.getHierarchy().getHierarchyType();
			// Hierarchy types 2 and 4 throw instead of being evaluated.
			if (type == 2
					|| type == 4) {
				throw new CubeException.FunctionNotSupportedForRaggedUnbalancedException(
						this.getName());
			} else {
				// Use descendants(member, level) for proper results
				// with
				// CurrentMember(...)
				AbstractExpression de;
				// Example: member at generation 3 and level at generation 2; the descendants are
				// taken from the member's ancestor at mLevel, at the member's own level.
				if (member.getLevel().getGeneration() > endLevel
						.getGeneration()) {
					// need to use ancestor in this case...
					AbstractExpression ae = new AncestorFunction(mMember,
							mLevel);
					de = new DescendantsFunction(ae, new LevelFunction(mMember),
							0);
				} else {
					de = new DescendantsFunction(mMember, mLevel,
							0);
				}
				// Tail with count 1 keeps only the last tuple of the descendant set.
				TailFunction tf = new TailFunction(de, new NumericExpression(1));
				AbstractValue v = tf.evaluate(evaluationContext);
				if (v.isErrorValue() || v.isMissingValue()) {
					return v;
				}

				AxisSet tmp = (AxisSet) v;
				if (tmp.getAxisSet().getList().size() > 0) {
					AxisTuple tmpTuple = (AxisTuple) tmp.getAxisSet().getList()
							.get(0);
					DimMember[] members = tmpTuple.getDimMembers();
					// Only the first member of that tuple is used.
					if (members[0] != null) {
						result = members[0];
					}
				}
			}

			return result;
		}
	}

	public AbstractExpression[] getArguments() {
		AbstractExpression[] args = new AbstractExpression[2];
		args[0] = mLevel;
		args[1] = mMember;
		return args;
	}

	public void setArgument(int index, AbstractExpression arg)
			throws CubeException {
		switch (index) {
		case 0:
			mLevel = arg;
			break;
		case 1:
			mMember = arg;
			break;
		default:
			throw new CubeException.ExpressionTransformationException();
		}
	}

	public int getResultType() {
		return 16;
	}

	public void ResolveNames(VerificationContext verificationContext)
			throws CubeException {
		// The level's names are resolved before the member's.
		mLevel.ResolveNames(verificationContext);
		mMember.ResolveNames(verificationContext);
		return;
	}

	public String[] getName() {
		String[] ret = { "ClosingPeriod" };
		return ret;
	}
}
