/*
 * Implements the Ancestors set function. It evaluates a member expression, then a second argument
 * that selects either a target level or a number of steps, and returns a set holding at most one
 * ancestor tuple. Verify and ResolveNames pass down to both argument expressions. evaluate
 * dispatches to evaluateWithLevel or evaluateWithDistance, which append into the AxisSet kept in
 * mResult. That cached result is rebuilt only while the context is evaluating the current member
 * or when nothing is cached yet, so later calls reuse it.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.ILevel;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 *
 * Syntax for Ancestors should be:
 * <BR><pre>
 *      Ancestors(memberSpec, levelName | distance)
 * </pre><BR>
 * For example:
 * <BR><pre>
 *      query
 *      select {Ancestors([2003].[Q3].JUN, 2)} on columns
 *      from sales
 *      where measures.[price]
 * </pre><BR>
 */
public class AncestorsFunction extends AbstractSetSpecification {

    /**
     * Argument expressions: setArgument replaces them by index 0 and 1, and clone copies both
     * through their own clone methods.
     */
    protected AbstractExpression mMemberSpec, mLevelOrDistance;

    public AncestorsFunction (AbstractExpression memberSpec, AbstractExpression levelOrDistance) {
        mMemberSpec = memberSpec;
        mLevelOrDistance = levelOrDistance;
    }

    public String toString () {
        StringBuffer buf = new StringBuffer();
        buf.append("<Ancestors(");
        buf.append(mMemberSpec);
        buf.append(',');
        buf.append(mLevelOrDistance);
        buf.append(')');
        buf.append('>');
        return buf.toString();
    }

    public String getFunctionName () {
        return "ANCESTORS";
    }

    @Override
    public String[] getName() {
        return new String[] {"Ancestors"};
    }

    public Object clone () {
        return new AncestorsFunction (
            (AbstractExpression) mMemberSpec.clone(),
            (AbstractExpression) mLevelOrDistance.clone());
    }

    public void Verify (VerificationContext context) throws CubeException {
        verifyCurrent (context);
        // The caller's identifier-type mask is saved here and restored only after both arguments
        // are verified, so the context is left as it was found.
        int idTypes = context.setValidIdentTypes (80);
        mMemberSpec.Verify (context);
        // the second arg is either a level name or a distance
        context.setValidIdentTypes (136);
        mLevelOrDistance.Verify (context);
        context.setValidIdentTypes (idTypes);
    }

    public AbstractValue evaluate (EvaluationContext context) throws CubeException {
        if (context.isFirstPass()) return evaluateFirstPassForNonContributingExprs (context);
        // The result depends on the current member when that member is being evaluated, so it is
        // recomputed then; otherwise the set built on an earlier call is returned.
        if (context.mEvaluatingCurrentMember || mResult == null ) {

            mResult = new AxisSet();
            AbstractValue val = mMemberSpec.evaluate(context);

            if (val.isErrorValue()) {
                mResult = val;
                return mResult;
            }
            // A missing member yields the empty AxisSet just created, not the missing value
            // itself.
            if (val.isMissingValue())
                return mResult;

            DimMember dmbr = ((IDimMember)val).getDimMember(context);

            AbstractValue levelOrDistance = mLevelOrDistance.evaluate (context);
            if (levelOrDistance.isErrorValue()) {
                mResult = levelOrDistance;
            } else if ((levelOrDistance.getValueType() & 8) != 0) {
                ILevel level = (ILevel)levelOrDistance;
                DimLevel dimLevel = level.getDimLevel();
                if (dmbr.getHierarchy() != dimLevel.getHierarchy())
                    throw new CubeException.HierarchyMismatch (dmbr.toString(), level.toString());
                evaluateWithLevel (dmbr, level);
            }
            else if ((levelOrDistance.getValueType() & 0x80) != 0) {
                //ideally it should be integer.  for now casting
                evaluateWithDistance (dmbr, (INumericValue)levelOrDistance);
            }
            if(mResult == null)
                mResult = ExecutionPlan.mMissing;
        }
        return mResult;
    }
    //evaluate with level mode
    private void evaluateWithLevel (DimMember dmbr, ILevel level) {
        DimMember ancestor = dmbr;

        DimLevel dmbrlevel = dmbr.getLevel();

        // A target level whose generation is greater than the member's lies below the member, so
        // nothing is appended and the set stays empty.
        if (level.getDimLevel().getGeneration() > dmbrlevel.getGeneration())
            return;
        //go up the hierarchy until we find one whose level is equal to the level
        // passed in
        while (true)
        {
            // Levels are compared by object reference. If the root is passed without a match,
            // ancestor becomes null and nothing is appended.
            if (dmbrlevel == level.getDimLevel()) break;
            ancestor = ancestor.getParent();
            if (ancestor == null) break;
            dmbrlevel = ancestor.getLevel();
        }
        // A null member or hidden All member found at the target level is replaced by its nearest
        // parent that is neither.
        while (ancestor != null && (ancestor.getIsNullMember() || ancestor.isHiddenAllMember()))
            ancestor = ancestor.getParent();

        if(ancestor != null)
            ((IAxisSet)mResult).append(new AxisTuple(ancestor));
    }

    //evaluate with distance mode
    private void evaluateWithDistance (DimMember dmbr, INumericValue distANum) {
        int i = 0;
        DimMember ancestor = dmbr;
        // Example: Ancestors([2003].[Q3].JUN, 2) climbs from JUN to Q3 (i=1) and then to 2003
        // (i=2), so it returns 2003. A distance of 0 returns the member itself.
        int dist = distANum.getInteger();
        //distance cannot be > the hierarchy height or < 0.
        if(dist < 0 || dist >= ancestor.getHierarchy().getLevels(false).length)
            return;
        while (true) {
            if (i == dist) break;
            ancestor = ancestor.getParent();
            if (ancestor == null) break;
            // null members and hidden "All" members don't count toward the distance
            if (!ancestor.getIsNullMember() && !ancestor.isHiddenAllMember())
                i++;
        }
        if(ancestor != null)
            ((IAxisSet)mResult).append(new AxisTuple(ancestor));

    }

    public void ResolveNames(VerificationContext context) throws CubeException {
        mMemberSpec.ResolveNames(context);
        mLevelOrDistance.ResolveNames(context);
    }

    // a set of members of the same dimension
    public int getResultType() {
        return 32;
    }

    public AbstractExpression[] getArguments() {
        return new AbstractExpression[] {mMemberSpec, mLevelOrDistance};
    }

    /**
     * Index 0 replaces the member expression and 1 the level-or-distance expression. Any other
     * index throws ExpressionTransformationException.
     */
    public void setArgument(int index, AbstractExpression expr) throws CubeException {
        switch (index) {
            case 0:
                mMemberSpec = expr;
                break;
            case 1:
                mLevelOrDistance = expr;
                break;
            default:
                throw new CubeException.ExpressionTransformationException();
        }
    }
}
