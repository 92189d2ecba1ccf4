package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.ILevel;
import com.zalnenex.mdx.datamodel.INumericValue;

/**
 * This class implements the DrilldownLevel function.
 */

public class DrilldownLevelFunction extends AbstractSetSpecification
{
    private AbstractExpression    mSet;
    private AbstractExpression    mLevelExpr;
    private AbstractExpression    mIndexExpr;
    /**
     * Created on the first non-empty evaluation and then reused. mMemberValue and mTupleValue are
     * overwritten for every member that is drilled.
     */
    private DrilldownContext    mDrilldownContext;
    private ValueExpression        mMemberValue;
    private ValueExpression        mTupleValue;

    /**
     * Either levelExpr or indexExpr may be null. Verify and findDrillLevel use indexExpr only when
     * levelExpr is null. When both are null, the first dimension of the tuples is drilled.
     */
    public DrilldownLevelFunction(AbstractExpression set,
                                AbstractExpression levelExpr,
                                AbstractExpression indexExpr)
    {
        mSet = set;
        mLevelExpr = levelExpr;
        mIndexExpr = indexExpr;
    }

    /**
     * resolve names and validate the expression tree.
     * @param vctx Verification context.
     * @throws CubeException
     **/
    public void Verify(VerificationContext vctx)
        throws CubeException
    {
        verifyCurrent(vctx);

        // Set the current valid types to ident types, and
        // save the old value.
        //
        int oldVIT = vctx.setValidIdentTypes(32);

        mSet.Verify(vctx);

        // This matches findDrillLevel: the index expression is verified only when there is no
        // level expression, because it is ignored otherwise.
        if (mLevelExpr != null) {
            vctx.setValidIdentTypes(8);
            mLevelExpr.Verify(vctx);
        } else if (mIndexExpr != null) {
            vctx.setValidIdentTypes(128);
            mIndexExpr.Verify(vctx);
        }

        // Now restore the old valid identifier types
        //
        vctx.setValidIdentTypes(oldVIT);
    }

    /**
     * Find the lowest level in a set.
     * @param set The set to scan thru.
     * @param dimenIndex The dimension index.
     * @return Return the lowest level in a set, or NULL if not found.
     */
    static public DimLevel findLowestLevelInSet(IAxisSet set, int dimenIndex)
    {
        // A larger generation counts as lower in the hierarchy, so the deepest level wins. On a
        // tie the first level met is kept. An empty set returns null. Every tuple must have a
        // member at dimenIndex.
        DimLevel level = null;

        for (int i = 0; i < set.getAxisSet().getList().size(); i++)
        {
            AxisTuple tuple = (AxisTuple)set.getAxisSet().getList().get(i);

            DimLevel currentLevel = tuple.getDimMembers()[dimenIndex].getLevel();

            if (level == null || level.getGeneration() < currentLevel.getGeneration())
            {
                level = currentLevel;
            }
        }

        return level;
    }

    /**
     * Find the level to drilldown to.
     *
     * @param context The evaluation context.
     * @param set Input set used to find the drilldown level.
     * @param levelExpr Input level expression.
     * @param indexExpr Dimension index expression.
     * @return Return the level to drilldown to.
     * @throws CubeException.
     */
    public AbstractValue findDrillLevel(EvaluationContext context, IAxisSet set, AbstractExpression levelExpr, AbstractExpression indexExpr)
        throws CubeException
    {
        ILevel levelToDrill = null;

        if (levelExpr != null) {
            AbstractValue result = levelExpr.evaluate(context);

            if (result.isErrorValue())
                return result;

            levelToDrill = (ILevel) result;
        } else {
            // With no index expression, the first dimension of the tuples is used.
            int dimenIndex = 0;

            // Get the dimension index.

            if (indexExpr != null) {
                AbstractValue result = indexExpr.evaluate(context);

                if (result.isErrorValue())
                    return result;

                dimenIndex = ((INumericValue)result).getInteger();
            }

            // Find the lowest level among the current level of a list of dimensional members
            // that have the dimension index "dimenIndex".

            AxisTuple tuple = (AxisTuple) set.getAxisSet().getList().get(0);

            // The bound comes from the first tuple. Reading element 0 assumes a non-empty set,
            // which evaluate checks first. An out-of-range index yields null, and evaluate then
            // returns the input set unchanged.
            if(dimenIndex >= 0 && dimenIndex < tuple.getDimMembers().length)
                levelToDrill = findLowestLevelInSet(set, dimenIndex);
            else
                levelToDrill = null;
        }

        return (levelToDrill != null) ?
               levelToDrill.getDimLevel() :
               null; // get the dimension level from the logical level
    }

    /**
     * Compute the value of the expression.
     * @param ctx Evaluation context.
     * @throws CubeException
     * @return Returns the drilldownlevel set.
     */
    public AbstractValue evaluate(EvaluationContext ctx)
        throws CubeException
    {
        // The first pass returns before any caching, so nothing below runs on that pass.
        if (ctx.isFirstPass())
            return evaluateFirstPassForNonContributingExprs(ctx);

        // The cached result is reused across calls, but it is always recomputed while the current
        // member is being evaluated.
        if(!ctx.mEvaluatingCurrentMember && mResult != null) {
            return mResult;
        }

        AbstractValue res = mSet.evaluate(ctx);

        /**
         * Set is an error value or a missing value.
         * Return it immediately.
         */
        if (res.isErrorValue() || res.isMissingValue()) {
            // An error or missing input set is cached and returned as it is.
            mResult = res;
            return mResult;
        }

        IAxisSet inputSet = ((IAxisSet) res);

        /**
         * Create the reusable objects on first use.
         */
        if (mDrilldownContext == null)
        {
            mDrilldownContext = new DrilldownContext(DrilldownContext.DRILLDOWNLEVEL);

            mMemberValue = new ValueExpression(null);
            mTupleValue = new ValueExpression(null);
        }

        int size = inputSet.getAxisSet().getList().size();

        // An empty set is returned unchanged. This check must come before findDrillLevel, which
        // reads the first tuple.
        if (size == 0) {
            mResult = res;
            return mResult;
        }

        ILevel level = null;

        AbstractValue levelResult = findDrillLevel(ctx, inputSet, mLevelExpr, mIndexExpr);

        // Null means no level was found, for example because the index was out of range, so the
        // input set passes through.
        if (levelResult == null) {
            mResult = res;
            return mResult;
        }

        if (levelResult.isErrorValue() || levelResult.isMissingValue()) {
            mResult = levelResult;
            return mResult;
        }

        level = (ILevel) levelResult;

        DimLevel dimLevel = level.getDimLevel();

        if (dimLevel == null) {
            mResult = res;
            return mResult;
        }

        DimHierarchy hierarchy = dimLevel.getHierarchy();

        // The hierarchy position is looked up in the first tuple only, so all tuples are expected
        // to share one dimension layout.
        AxisTuple tuple = (AxisTuple) inputSet.getAxisSet().getList().get(0);

        int dimIndx = DrilldownMemberFunction.getDimensionIndexInTuple(tuple, hierarchy);

        NumericExpression indexExpression = new NumericExpression(dimIndx);

        AxisSet resultSetList = new AxisSet();

        // Output order is each input tuple followed directly by the set drilldownOnMember returns
        // for it. For example, {All, USA} drilled at the country level gives {All, USA, states of
        // USA}.
        for (int i = 0; i < inputSet.getAxisSet().getList().size(); i++)
        {
            tuple = (AxisTuple) inputSet.getAxisSet().getList().get(i);

            resultSetList.append(tuple); // always add the current member tuple.

            DimMember member = tuple.getDimMembers()[dimIndx];

            // Only members sitting exactly on the chosen level are drilled. All other tuples are
            // copied through.
            if(!member.getLevel().equals(dimLevel)) {
                continue;
            }

            /**
             * Check if the member should be drilled down. Do not drill down to
             * the member if it has a descendant in the input set.
             */
            boolean bDrillDown = true;

            // Only the immediately following tuple is checked. In {USA, California}, USA is not
            // drilled because California follows it, so its states are not added twice.
            if (i+1 < size)
            {
                AxisTuple nextTuple = (AxisTuple) inputSet.getAxisSet().getList().get(i+1);
                if (member.isAncestorOf(nextTuple.getDimMembers()[dimIndx]))
                    bDrillDown = false;
            }

            if (!bDrillDown)
                continue;

            // Save the currently evaluating tuple in the evaluation context
            // in order to find the correct current member.
            //
            mMemberValue.setValue(member);
            // These are set just before drilldownOnMember so it sees this member and tuple.
            // Because the holders are reused, the previous iteration's values are overwritten.
            mTupleValue.setValue(tuple);

            AbstractExpression drilldownExpr = mDrilldownContext.drilldownOnMember(
                                   ctx, mMemberValue, mTupleValue, indexExpression);

            AbstractValue drilldownResult = drilldownExpr.evaluate(ctx);

            // A single failing drill aborts the whole result, and the error is cached.
            if (drilldownResult.isErrorValue()) {
                mResult = drilldownResult;
                return mResult;
            }
            resultSetList.append(((IAxisSet)drilldownResult));
        }

        mResult = resultSetList;
        return mResult;
    }

    /**
     * Return the name of the function.
     * @return String Return the name of the function.
     */
    public String getFunctionName()
    {
        return "DRILLDOWNLEVEL";
    }

    /**
     * Return the names of this function.
     * @return String[] Return the names of this function.
     */
    public String[] getName()
    {
        String name[] = { "DrilldownLevel" };
        return name;
    }   
   
    public void ResolveNames(VerificationContext vctx) throws CubeException
    {
        mSet.ResolveNames(vctx);
        if (mLevelExpr != null)
        {
            mLevelExpr.ResolveNames(vctx);
        }
        if (mIndexExpr != null)
        {
            mIndexExpr.ResolveNames(vctx);
        }
    }
    
    /**
     * Return the result type of the drilldownlevel function, i.e., a set.
     * @return Return the result type of the drilldownlevel function.
     */
    public int getResultType()
    {
        return (32);
    }


    /**
     * Return the string representation of the function.
     * @return Return string representation of this function.
     */
    public String toString()
    {
        String str = "<DrilldownLevelFunction {" + mSet + "}";

        if (mLevelExpr != null)
        {
            str += ", " + mLevelExpr + '>';
        }
        else if (mIndexExpr != null)
        {
            // The double comma leaves the level position empty, so an index argument is shown in
            // the third slot.
            str += ", , " + mIndexExpr + '>';
        }

        return (str);
    }   
   
    /**
     * Return the arguments of this function.
     * @return AbstractExpression[] Return the arguments.
     */
    public AbstractExpression[] getArguments() {
        // Absent optional arguments appear as null entries. Positions match setArgument.
        return new AbstractExpression[] {
            mSet, mLevelExpr, mIndexExpr };
    }   
   
    /**
     * Set one of the arguments of this function
     * to a different AbstractExpression.
     * @param num int Index of argument to set.
     * @param arg AbstractExpression Expression to set to.
     * @throws CubeException
     */
    public void setArgument(int num, AbstractExpression arg) throws CubeException {
        switch(num) {
            case 0:  mSet = arg; break;
            case 1:  mLevelExpr = arg; break;
            case 2:  mIndexExpr = arg; break;
            default: throw new CubeException.ExpressionTransformationException();
        }
    }
    
    /**
     * Make a copy of this Expression. The child Expressions
     * should also be copied.

     * @return Object The new copy of this Expression.
     */
    public Object clone() {
        return new DrilldownLevelFunction((AbstractExpression)mSet.clone(), 
                                          mLevelExpr == null ? null : (AbstractExpression)mLevelExpr.clone(), 
                                          mIndexExpr == null ? null : (AbstractExpression)mIndexExpr.clone());
    }    

}
