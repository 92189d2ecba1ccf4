/*
 * Resolves a member's counterpart under a lagged ancestor. It evaluates the member and level and
 * checks that they share a hierarchy whose type is not 2 or 4. It then delegates to a
 * Cousin(member, Lag(Ancestor(member, level), distance)) expression that is built on first use and
 * reused afterwards. The constructor fills in defaults for omitted arguments.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.ILevel;
import com.zalnenex.mdx.datamodel.MissingValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * Parallel Period constructs the following expression:
 * Cousin(<Member>, Ancestor(<Member>, <Level>).Lag(<Distance>));
 */
public class ParallelPeriodFunction extends AbstractExpression {
    protected AbstractExpression mLevel;
    protected AbstractExpression mMember;
    protected AbstractExpression mDistance;
    protected AbstractExpression mCousinSpec;

    public ParallelPeriodFunction(
        AbstractExpression level,
        AbstractExpression distance,
        AbstractExpression member)
    {
        mLevel = level;
        mDistance = distance;
        mMember = member;
        // With no level, the member defaults to the current member of the time dimension and the
        // level is derived from that member; the other two arguments must then also be omitted.
        if (mLevel == null) {
            assert mMember == null;
            assert mDistance == null;
            mMember = new CurrentMemberFunction(
                new TimeDimensionFunction());
            mLevel = new LevelFunction(mMember, 0, -1);
        }
        // An omitted distance defaults to 1.
        if (mDistance == null) {
            mDistance = new NumericExpression(1);
        }
        // An omitted member defaults to the current member of the given level's hierarchy.
        if (mMember == null) {
            mMember = new CurrentMemberFunction(
                new HierarchyFunction(level));
        }
        // The cousin expression is built lazily in evaluate.
        mCousinSpec = null;
    }

    public Object clone ()
    {
        // Only the three argument expressions are copied; the clone builds its own cousin
        // expression on its first evaluation.
        return new ParallelPeriodFunction (
          (AbstractExpression) mLevel.clone(),
          (AbstractExpression) mDistance.clone(),
          (AbstractExpression) mMember.clone());
    }

    public String getFunctionName () {
    	return "PARALLELPERIOD";
    }

    public String toString ()
    {
        StringBuffer sb = new StringBuffer ();
        sb.append ("<ParallelPeriod(");
        sb.append (mLevel.toString());
        sb.append (',').append (mDistance.toString());
        sb.append (',').append (mMember.toString());
        sb.append(')').append('>');
        return sb.toString();
    }
    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent (context);
        // Each argument is verified under its own allowed identifier types, and the caller's
        // setting is restored at the end.
        int v = context.setValidIdentTypes(8);
        mLevel.Verify (context);
        context.setValidIdentTypes(128);
        mDistance.Verify (context);
        context.setValidIdentTypes(80);
        mMember.Verify (context);
        context.setValidIdentTypes (v);
    }

    public AbstractValue evaluate (EvaluationContext context)
            throws CubeException {
      // In the first pass the arguments get only their non-contributing evaluation, and no period
      // is resolved.
      if (context.isFirstPass()) {
        return evaluateFirstPassForNonContributingExprs(context);
      }
       // Holds the shared missing value, which is returned when the member or the level resolves
       // to null.
       MissingValue  mResult = ExecutionPlan.mMissing;
        AbstractValue memberValue = mMember.evaluate (context);
        if (memberValue.isErrorValue())
            return memberValue;
        DimMember member = ((IDimMember) memberValue).getDimMember(context);
        AbstractValue levelValue = mLevel.evaluate (context);
        if (levelValue.isErrorValue())
            return levelValue;
        DimLevel level = ((ILevel) levelValue).getDimLevel();
        if (member == null || level == null)
            return mResult;
        // Member and level must come from the same hierarchy; otherwise a HierarchyMismatch naming
        // both is thrown.
        if (member.getHierarchy() != level.getHierarchy()) {
            throw new CubeException.HierarchyMismatch(
              member.toString(), level.toString());
        }
        int type = member.getHierarchy().getHierarchyType();
        // ragged and ragged unbalanced hierarchies are not supported
        if (type == 2 || 
                type == 4)
            throw new CubeException.FunctionNotSupportedForRaggedUnbalancedException (getName());
        // The composed expression reuses the same argument objects, so it is built once per
        // instance and evaluated in the current context on each call.
        if (mCousinSpec == null) {
            AbstractExpression ancestor = new AncestorFunction(
                mMember, mLevel);
            AbstractExpression lagAncestor = new LagFunction(
                ancestor, mDistance, false);
            mCousinSpec = new CousinFunction(
                mMember, lagAncestor);
        }
        return mCousinSpec.evaluate (context);
    }

    public AbstractExpression[] getArguments() {
        // The index order of level, distance and member matches setArgument and the constructor's
        // parameter order.
        return new AbstractExpression[]{
            mLevel, mDistance, mMember};
    }

    public void setArgument(int index, AbstractExpression arg)
        throws CubeException {
      switch(index) {
        case 0: mLevel = arg; break;
        case 1: mDistance = arg; break;
        case 2: mMember = arg; break;
        default: throw new CubeException.ExpressionTransformationException();
      }
    }

    public String [] getName() {
      return new String [] {"ParallelPeriod"};
    }

    public int getResultType() {
        return 16;
    }

    public void ResolveNames(VerificationContext context)
        throws CubeException {
      mLevel.ResolveNames(context);
      mMember.ResolveNames(context);
      mDistance.ResolveNames(context);
    }
}
