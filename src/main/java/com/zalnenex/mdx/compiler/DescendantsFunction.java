/*
 * Evaluates the MDX DESCENDANTS function. It resolves a starting member and a target, given either
 * as a level or as a numeric distance. It then walks the member's subtree depth-first through
 * getFirstChild and getNextSibling, appending non-hidden members as tuples to the AxisSet held in
 * mResult. The flag chosen at construction picks one of four walkers: at target, below target,
 * down to target, or whole subtree. Each walker has a level form, which compares levels by
 * identity, and a depth form, which counts from zero. evaluate must create mResult before any
 * walker runs, and it keeps the set cached until the context is evaluating a current member.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.INumericValue;

/**
 *  Implementation of the <tt>DESCENDANTS</tt> MDX function.
 *======================================================================================
 */
public class DescendantsFunction extends AbstractSetSpecification
{
	/**
	 * Option codes stored in mDescFlags and dispatched on in evaluate: SELF means members at the
	 * target, BEFORE those from the start member down to above the target, AFTER those below it,
	 * and LEAVES keeps target-level members plus leaf members above the target.
	 */
	public static final int OPT_SELF				= 0;
	public static final int OPT_AFTER				= 1;
	public static final int OPT_BEFORE				= 2;
	public static final int OPT_BEFORE_AND_AFTER		= 3;
	public static final int OPT_SELF_AND_AFTER		= 4;
	public static final int OPT_SELF_AND_BEFORE		= 5;
	public static final int OPT_SELF_BEFORE_AFTER	= 6;
	public static final int OPT_LEAVES				= 7;

	protected	AbstractExpression		mMemberSpec;
	protected	AbstractExpression		mLevelOrDistance;
	/**
	 * Set by each evaluate; mLevel changes only when the second argument evaluates to a level.
	 */
	protected	DimMember				mMember;
	protected	DimLevel				mLevel;
	protected	int						mDescFlags;

	public DescendantsFunction(AbstractExpression member)
	{
		mMemberSpec = member;
		// The single-argument form takes its target from a LevelFunction built over the same
		// member expression, and returns self, before and after members.
		mLevelOrDistance = new LevelFunction ( mMemberSpec );
		mDescFlags = OPT_SELF_BEFORE_AFTER;
	}

	public DescendantsFunction(AbstractExpression member, AbstractExpression distance, int descflags)
	{
		mMemberSpec = member;
		mLevelOrDistance = distance;
		mDescFlags = descflags;
	}
	public String getFunctionName()
	{
		return "DESCENDANTS";
	}
	public Object clone()
	{
		// Only the two argument expressions and the flags are copied; mMember and mLevel are not
		// carried over.
		return new DescendantsFunction((AbstractExpression)mMemberSpec.clone(), (AbstractExpression)mLevelOrDistance.clone(), mDescFlags);
	}
    public String toString()
	{
		return "<Descendants(" + mMember + ',' + mLevelOrDistance + ',' + mDescFlags + ')' + '>';
    }
    public String[] getName()
	{
		return new String[] { "Descendants" };
	}
	
    //
	// Fill the set with desendants at specified level of 1 member.
	//
	// Parameters:  dmMember		- The member of interest
	//	 			dlTargetLevel	- The target level of decendants wanted
	//
	private void getMembersAtLevel(CubeCacheContext cube, DimMember dmMember, DimLevel dlTargetLevel)
		throws CubeException
	{
		if (dmMember == null)
		{
			return;
		}

		// Levels are compared by reference. A member at the target is appended and its children
		// are not visited, so a target level that is never met below the start member walks the
		// whole subtree and adds nothing.
		if (dmMember.getLevel() == dlTargetLevel)
		{
			IAxisSet dimset = (IAxisSet) mResult;
			// A hidden member at the target is dropped, and its children are not searched either.
			if (!dmMember.isHidden())
			{
				dimset.append(new AxisTuple(dmMember));
			}
		}
		else for (DimMember dm = dmMember.getFirstChild(cube); dm != null; dm = dm.getNextSibling())
		{
			getMembersAtLevel(cube, dm, dlTargetLevel);
		}
	}

	/**
	 * Walks the whole subtree. belowLevel turns true once the target level is met and is passed
	 * down, so every deeper visible member is appended, while target-level members are appended
	 * only with addSelf. Example: start at level L0, target L1, children of those at L2: addSelf
	 * false yields only L2 members, addSelf true yields L1 and L2 members.
	 */
	private void getMembersBelowLevel(CubeCacheContext cube, DimMember dmMember, DimLevel dlTargetLevel,
									boolean addSelf, boolean belowLevel)
		throws CubeException
	{

		if (dmMember == null) return;
		
		boolean targetlevel = false;
		if (dmMember.getLevel() == dlTargetLevel)
		{
			belowLevel = true;
			targetlevel = true;
		}

		if ((addSelf && targetlevel) || (belowLevel && !targetlevel))
		{
			IAxisSet dimset = (IAxisSet) mResult;
			if (!dmMember.isHidden())
			{
				dimset.append(new AxisTuple(dmMember));
			}
		}

		// Unlike getMembersAtLevel, the walk continues past the target level.
		for ( DimMember dm = dmMember.getFirstChild(cube); dm != null; dm = dm.getNextSibling())
			getMembersBelowLevel(cube, dm, dlTargetLevel, addSelf, belowLevel);
	}

	/**
	 * Appends members from dmMember down to, but not past, the target level. Target-level members
	 * are appended only with addSelf. Members above the target are appended unless skipSelf is
	 * set, which affects dmMember alone because children always get false. With leavesOnly, only
	 * leaf members above the target are kept.
	 */
	private void getMembersBetween(CubeCacheContext cube, DimMember dmMember, DimLevel dlTargetLevel, boolean addSelf, boolean skipSelf, boolean leavesOnly)
		throws CubeException
	{
		if (dmMember == null) return;

		if (dmMember.getLevel() == dlTargetLevel)
		{
			if (addSelf)
			{
				IAxisSet dimset = (IAxisSet) mResult;
				if (!dmMember.isHidden())
				{
					dimset.append(new AxisTuple(dmMember));
				}
			}
			// Returning here keeps everything below the target out of the result.
			return;
		}

		if (!skipSelf)
		{
			IAxisSet dimset = (IAxisSet) mResult;
			// 8: leaf test flag
			if ( (!leavesOnly || dmMember.isLeaf(cube, 8)) && !dmMember.isHidden())
				dimset.append(new AxisTuple(dmMember));
		}
		
		for ( DimMember dm = dmMember.getFirstChild(cube); dm != null; dm = dm.getNextSibling() )
		{
			getMembersBetween ( cube, dm, dlTargetLevel, addSelf, false, leavesOnly);

		}
	}
	
	/**
	 * Appends every visible member of the subtree except target-level members when addSelf is
	 * false; skipSelf suppresses only dmMember, and only when it is above the target. The walk
	 * never stops early.
	 */
	private void getAllDescendants(CubeCacheContext cube, DimMember dmMember, DimLevel dlTargetLevel, boolean addSelf, boolean skipSelf)
		throws CubeException
	{
		if (dmMember == null) return;

		if (dmMember.getLevel() == dlTargetLevel)
		{
			//we are at level.  Add or skip self depending on the specified boolean
			if (addSelf)
			{
				IAxisSet dimset = (IAxisSet) mResult;
				if (!dmMember.isHidden())
				{
					dimset.append(new AxisTuple(dmMember));
				}
			}
		}
		else if (!skipSelf)
		{
			//we are not at level yet.  Skipself overrides the addself boolean
			IAxisSet dimset = (IAxisSet) mResult;
			if (!dmMember.isHidden())
			{
				dimset.append(new AxisTuple(dmMember));
			}
		}

		//continue on down the tree
		for ( DimMember dm = dmMember.getFirstChild(cube); dm != null; dm = dm.getNextSibling() )
		{
			getAllDescendants(cube, dm, dlTargetLevel, addSelf, false);
		}
	}

	//
	// Fill the set with desendants at specified depth of 1 member.
	//
	// Parameters:  dmMember		- The member of interest
	//	 			iCurrDepth	- The depth of dmMember from the top level
	//				iTargetDepth- The target depth of decendants wanted
	//
	private void getMembersAtLevel(CubeCacheContext cube, DimMember dmMember, int iCurrDepth,
								   int iTargetDepth) throws CubeException
	{
		if (dmMember == null) return;

		// Depth counting starts at 0 on the start member, so distance 0 yields the member itself,
		// and a negative distance is never matched and yields nothing.
		if (iCurrDepth == iTargetDepth)
		{
			IAxisSet dimset = (IAxisSet) mResult;
			if (!dmMember.isHidden())
			{
				dimset.append(new AxisTuple(dmMember));
			}
			return;
		}
		for ( DimMember dm = dmMember.getFirstChild(cube); dm != null; dm = dm.getNextSibling() )
		{
			// A hidden child keeps its parent's depth, so hidden members do not count toward the
			// distance. Example: a start member at depth 0 has a hidden child H, and H has a child
			// C; for distance 1, H stays at 0, and C reaches 1 and is appended.
			getMembersAtLevel(cube, dm, (dm.isHidden()? iCurrDepth : iCurrDepth + 1), iTargetDepth);
		}
	}

	/**
	 * Depth counterpart of the level version: members deeper than iTargetDepth are appended,
	 * members exactly at it only with addSelf, and the entire subtree is walked.
	 */
	private void getMembersBelowLevel(CubeCacheContext cube, DimMember dmMember, int iCurrDepth,
									int iTargetDepth, boolean addSelf)
		throws CubeException
	{
		if (dmMember == null) return;
		
		boolean targetdepth = false;
		boolean belowdepth = false;
		if (iCurrDepth == iTargetDepth)
		{
			targetdepth = true;
		}

		// belowdepth includes the target depth itself; the test below then separates target
		// members from deeper ones.
		if (iCurrDepth >= iTargetDepth)
		{
			belowdepth = true;
		}

		if ((addSelf && targetdepth) || (belowdepth && !targetdepth))
		{
			IAxisSet dimset = (IAxisSet) mResult;
			if (!dmMember.isHidden())
			{
				dimset.append(new AxisTuple(dmMember));
			}
		}

		for ( DimMember dm = dmMember.getFirstChild(cube); dm != null; dm = dm.getNextSibling())
			getMembersBelowLevel(cube, dm, (dm.isHidden()? iCurrDepth : iCurrDepth + 1), iTargetDepth, addSelf);
	}

	/**
	 * Depth counterpart of getMembersBetween; the walk stops at iTargetDepth and does not descend
	 * below it.
	 */
	private void getMembersBetween(CubeCacheContext cube, DimMember dmMember, int iCurrDepth, int iTargetDepth, boolean addSelf, boolean skipSelf, boolean leavesOnly)
		throws CubeException
	{
		if (dmMember == null) return;

		if (iCurrDepth == iTargetDepth)
		{
			//reached the end.  add self if appropriate.
			if (addSelf)
			{
				IAxisSet dimset = (IAxisSet) mResult;
				if (!dmMember.isHidden())
				{
					dimset.append(new AxisTuple(dmMember));
				}
			}
			return;
		}

		if (!skipSelf)
		{
			//not at the end yet.  add self if not skipSelf and element is not hidden.
			IAxisSet dimset = (IAxisSet) mResult;
			// Without leavesOnly, only members shallower than the target qualify; with it, only
			// leaf members do.
			if ( ((!leavesOnly && iCurrDepth < iTargetDepth) || (leavesOnly && dmMember.isLeaf(cube, 8))) && !dmMember.isHidden())
				dimset.append(new AxisTuple(dmMember));
		}
		
		//run through all the kids
		for ( DimMember dm = dmMember.getFirstChild(cube); dm != null; dm = dm.getNextSibling() )
		{
			getMembersBetween ( cube, dm, (dm.isHidden()? iCurrDepth : iCurrDepth + 1), iTargetDepth, addSelf, false, leavesOnly);
		}
	}
	
	/**
	 * Depth counterpart of getAllDescendants; iCurrDepth only decides whether a member counts as
	 * at the target, and the walk always continues below it.
	 */
	private void getAllDescendants(CubeCacheContext cube, DimMember dmMember, int iCurrDepth, int iTargetDepth, boolean addSelf, boolean skipSelf)
		throws CubeException
	{
		if (dmMember == null) return;

		if (iCurrDepth == iTargetDepth)
		{
			//got to the end.  include element if addself is true.
			if (addSelf)
			{
				IAxisSet dimset = (IAxisSet) mResult;
				if (!dmMember.isHidden())
				{
					dimset.append(new AxisTuple(dmMember));
				}
			}
		}
		else if (!skipSelf)
		{
			//not at the end yet.  include element if not skipping self.
			IAxisSet dimset = (IAxisSet) mResult;
			if (!dmMember.isHidden())
			{
				dimset.append(new AxisTuple(dmMember));
			}
		}

		for ( DimMember dm = dmMember.getFirstChild(cube); dm != null; dm = dm.getNextSibling() )
		{
			getAllDescendants(cube, dm, (dm.isHidden()? iCurrDepth : iCurrDepth + 1), iTargetDepth, addSelf, false);
		}
	}
	
	public void Verify(VerificationContext vc) throws CubeException
	{
		verifyCurrent(vc);
        // setValidIdentTypes returns the previous setting, which is restored at the end. Each
        // argument is verified under its own allowed identifier types.
        int setparentidents = vc.setValidIdentTypes(80);
		mMemberSpec.Verify(vc);
        vc.setValidIdentTypes(136);
		mLevelOrDistance.Verify(vc);
		vc.setValidIdentTypes(setparentidents);
	}
	public AbstractValue evaluate(EvaluationContext cube)
		throws CubeException
	{
		// The first pass goes to the shared handler for non-contributing expressions and builds no
		// set.
		if (cube.isFirstPass())
			return evaluateFirstPassForNonContributingExprs(cube);
		
		// A cached result, including a cached error, is reused unless a current member is being
		// evaluated; in that case the set is rebuilt on every call.
		if ( !cube.mEvaluatingCurrentMember && mResult != null )
			return mResult;
		CubeCacheContext ccc = cube.getCubeCacheContext();
		// true: target given as a level, false: target given as a depth
		boolean bi = true;
		// Target depth, used only when the second argument is numeric.
		int si = 0;
		AbstractValue dvResult = mMemberSpec.evaluate(cube);
		// The error is stored in mResult, so it is also what later calls return from the cache.
		if (dvResult.isErrorValue()) return mResult = dvResult;
		// A missing member yields an ErrorValue naming this function rather than an exception.
		if (dvResult.isMissingValue()) return mResult = new ErrorValue ( 8,  CubeMessage.getFormattedString ( "ERR_NULL_FUNCTION_ARGUMENT", new Object [] {getFunctionName()} ) );
		
		mMember = ((IDimMember) dvResult).getDimMember(cube);

		dvResult = mLevelOrDistance.evaluate(cube);

		if (dvResult.isErrorValue())
		{
			return mResult = dvResult;
		}

		// The numeric bit is tested first: such a value is read through INumericValue as an
		// integer depth and switches to the depth walkers.
		if ((dvResult.getValueType() & 0x80) != 0)
		{
			si = ((INumericValue) dvResult).getInteger();
			bi = false;
		}
		else if ((dvResult.getValueType() & 8) != 0)
		{
			mLevel = (DimLevel) dvResult;
			// A level from a hierarchy other than the member's is rejected before any set is
			// built.
			if (mMember.getHierarchy() != mLevel.getHierarchy())
				throw new CubeException.HierarchyMismatch(mMember.toString(), mLevel.toString());
		}
		
		// The walkers append into mResult through an IAxisSet cast, so it must be a fresh AxisSet
		// before the switch; a flag outside 0 to 7 leaves it empty.
		mResult = new AxisSet();

		switch (mDescFlags)
		{
			case OPT_SELF:
				// Depth forms always start counting at 0 on mMember.
				if (bi)
					getMembersAtLevel(ccc, mMember, mLevel);
				else
					getMembersAtLevel(ccc, mMember, 0, si);
				break;
			case OPT_AFTER:
				// belowLevel starts true when mMember already sits on the target level, so its
				// descendants count as below from the start.
				if (bi)
					getMembersBelowLevel(ccc, mMember, mLevel, false, mMember.getLevel() == mLevel);
				else
					getMembersBelowLevel(ccc, mMember, 0, si, false);
				break;
			case OPT_BEFORE:
				if (bi)
					getMembersBetween(ccc, mMember, mLevel, false, false, false);
				else
					getMembersBetween(ccc, mMember, 0, si, false, false, false);
				break;
			case OPT_BEFORE_AND_AFTER:
				if (bi)
					getAllDescendants(ccc, mMember, mLevel, false, false);
				else
					getAllDescendants(ccc, mMember, 0, si, false, false);
				break;
			case OPT_SELF_AND_AFTER:
				if (bi)
					getMembersBelowLevel(ccc, mMember, mLevel, true, mMember.getLevel() == mLevel);
				else
					getMembersBelowLevel(ccc, mMember, 0, si, true);
				break;
			case OPT_SELF_AND_BEFORE:
				if (bi)
					getMembersBetween(ccc, mMember, mLevel, true, false, false);
				else
					getMembersBetween(ccc, mMember, 0, si, true, false, false);
				break;
			case OPT_SELF_BEFORE_AFTER:
				if (bi)
					getAllDescendants(ccc, mMember, mLevel, true, false);
				else
					getAllDescendants(ccc, mMember, 0, si, true, false);
				break;
			case OPT_LEAVES:
				if (bi)
					getMembersBetween(ccc, mMember, mLevel, true, false, true);
				else
					getMembersBetween(ccc, mMember, 0, si, true, false, true);
				break;
		}
		return mResult;
	}
	public void ResolveNames(VerificationContext vc) throws CubeException
	{
		mMemberSpec.ResolveNames(vc);
		mLevelOrDistance.ResolveNames(vc);
	}
	public int getResultType()
	{
		return 32;
	}
	public AbstractExpression[] getArguments()
	{
		return new AbstractExpression[] { mMemberSpec, mLevelOrDistance };
	}
	public void setArgument ( int index, AbstractExpression expr ) throws CubeException
	{
		// Index 0 replaces the member expression and index 1 the level or distance, in the same
		// order as getArguments; any other index throws.
		switch ( index )
		{
			case 0: mMemberSpec = expr; break;
			case 1: mLevelOrDistance = expr; break;
			default:
				throw new CubeException.ExpressionTransformationException();
		 }
	}
}
