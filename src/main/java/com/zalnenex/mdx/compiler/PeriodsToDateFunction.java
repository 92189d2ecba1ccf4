package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.ILevel;

public class PeriodsToDateFunction extends AbstractSetSpecification {

	protected AbstractExpression mLevel;
	protected AbstractExpression mMember;

	/**
	 * A missing level makes both arguments default to the current member of
	 * the time dimension and its level; a missing member defaults to the
	 * current member of the level's hierarchy.
	 */
	public PeriodsToDateFunction(AbstractExpression arg1, AbstractExpression arg2) {
		super();
		mLevel = arg1;
		mMember = arg2;
		if (mLevel == null) {
			// A level is derived from its member, so a null level requires a null member too.
			assert mMember == null;
			mMember = new CurrentMemberFunction(new TimeDimensionFunction());
			// The level is built from the defaulted member, so both arguments refer to the same
			// hierarchy.
			mLevel = new LevelFunction(mMember, 0, -1);
		}
		if (mMember == null) {
			// Here arg1 is the level expression, so the member defaults to the current member of
			// that level's hierarchy.
			mMember = new CurrentMemberFunction(new HierarchyFunction(arg1));
		}
	}

	/**
	 * Builds the level from a predefined level specifier; a missing member
	 * defaults to the current member of the time dimension.
	 */
	public PeriodsToDateFunction(int predefined, AbstractExpression member) {
		super();
		mMember = member;
		if (mMember == null)
			mMember = new CurrentMemberFunction(new TimeDimensionFunction());
		mLevel = new LevelFunction(mMember, 1,
				predefined);
	}

	public Object clone() {
		// Both arguments are non-null here, so the constructor defaults never apply to a clone.
		return new PeriodsToDateFunction((AbstractExpression) mLevel.clone(),
				(AbstractExpression) mMember.clone());
	}

	public String getFunctionName() {
		return "PERIODSTODATE";
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<PeriodsToDate(").append(mLevel.toString()).append(',')
				.append(mMember.toString()).append(')').append('>');
		return sb.toString();
	}

	public String[] getName() {
		return new String[] { "PeriodsToDate" };
	}

	public void Verify(VerificationContext ctx) throws CubeException {
		verifyCurrent(ctx);
		// The level and the member are verified under different identifier types. The caller's set
		// is restored at the end.
		int save = ctx.setValidIdentTypes(8);
		mLevel.Verify(ctx);
		ctx.setValidIdentTypes(80);
		mMember.Verify(ctx);
		ctx.setValidIdentTypes(save);
	}

	/**
	 * Builds the range from the first member at the member's level under its ancestor at the given
	 * level, up to the member itself. For example, if the member is the third month of a year and
	 * the level is the year, the set runs from that year's first month to the third. An empty set
	 * is returned when the member or level is missing, when the level lies deeper than the member,
	 * or when no first descendant is found.
	 */
	public AbstractValue evaluate(EvaluationContext context)
			throws CubeException {
		if (context.isFirstPass())
			return evaluateFirstPassForNonContributingExprs(context);

		// When evaluating for the current member the result has to be
		// recomputed, so a cached mResult is only reused otherwise.
		if (!context.mEvaluatingCurrentMember && mResult != null) {
			return mResult;
		}

		// mResult starts as an empty set, so every return that does not build a range yields the
		// empty set.
		mResult = new AxisSet();

		AbstractValue result = mMember.evaluate(context);
		if (result.isErrorValue()) {
			mResult = result;
			return mResult;
		}

		DimMember member = null;

		if (!result.isMissingValue()) {
			member = ((IDimMember) result).getDimMember(context);
		}

		result = mLevel.evaluate(context);
		if (result.isErrorValue()) {
			mResult = result;
			return mResult;
		}

		ILevel level = null;
		if (!result.isMissingValue()) {
			level = (ILevel) result;
		}

		if (member != null && level != null) {

			// Throw an exception if the level doesn't belong
			// to the hierarchy of the member.
			if (member.getHierarchy() != level.getDimLevel().getHierarchy()) {
				throw new CubeException.HierarchyMismatch(member.toString(),
						level.toString());
			}

			// ragged and unbalanced hierarchies are not supported
			int hierType = member.getHierarchy().getHierarchyType();
			if (hierType == 2
					|| hierType == 4) {
				throw new CubeException.FunctionNotSupportedForRaggedUnbalancedException(
						getName());
			}

			// If the level is deeper than the member, return the empty set
			if (level.getDimLevel().getGeneration() > member.getDimMember(
					context).getLevel().getGeneration()) {
				return mResult;
			}

			// Use the ancestor fcn to get the ancestor
			result = AncestorFunction.evaluateWithLevel(member, level, context);
			DimMember ancestor = ((IDimMember) result).getDimMember(context);

			// If we have the ancestor, get its first descendant at the
			// member's level and set the value to be a set range
			// from that descendant to member

			if (ancestor != null) {
				DimMember child = getFirstDescendantAtLevel(context
						.getCubeCacheContext(), ancestor, member.getLevel());
				// child is null when the first-child chain ends before reaching the member's
				// level; mResult then stays the empty set.
				if (child != null) {
					mResult = new SetRangeSpecification(
							new ValueExpression(child), mMember)
							.evaluate(context);
				}
			}

			return mResult;
		} else {
			return mResult;
		}
	}

	public void ResolveNames(VerificationContext context) throws CubeException {
		mLevel.ResolveNames(context);
		mMember.ResolveNames(context);
	}

	public int getResultType() {
		return 32;
	}

	public AbstractExpression[] getArguments() {
		return new AbstractExpression[] { mLevel, mMember };
	}

	public void setArgument(int index, AbstractExpression e)
			throws CubeException {
		switch (index) {
		case 0:
			mLevel = e;
			break;
		case 1:
			mMember = e;
			break;
		default:
			throw new CubeException.ExpressionTransformationException();
		}
	}

	/**
	 * Follows first children down from root until the given level is reached.
	 */
	private DimMember getFirstDescendantAtLevel(CubeCacheContext cubeCacheContext, DimMember root, DimLevel lvl)
			throws CubeException {

		// Returns root itself if it is already at lvl. It returns null if the chain of first
		// children runs out first. Levels are compared by identity.
		if (root == null)
			return null;

		DimMember mem = root;
		while (mem.getLevel() != lvl) {
			mem = mem.getFirstChild(cubeCacheContext);
			if (mem == null)
				break;
		}
		return mem;
	}

}
