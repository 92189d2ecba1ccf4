package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;

/**
 * This class implements the DrilldownMember function.
 */

public class DrilldownMemberFunction extends AbstractSetSpecification
{
    private AbstractExpression    mSet1;
    private AbstractExpression    mSet2;
    private DrilldownContext    mDrilldownContext;
    /**
     * When true, evaluation repeats on its own output until no member listed in set2 yields more
     * tuples.
     */
    private boolean                mRecursive;
    private ValueExpression        mMemberValue;
    private ValueExpression        mTupleValue;

    public DrilldownMemberFunction(AbstractExpression set1, AbstractExpression set2, boolean recursive)
    {
        mSet1 = set1;
        mSet2 = set2;
        mRecursive = recursive;
    }
    
    /**
     * Resolve name and validate the expression tree.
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

        mSet1.Verify(vctx);

        // Only set-like identifier types are valid.
        //
        vctx.setValidIdentTypes(32);

        mSet2.Verify(vctx);

        // Now restore the old valid identifier types
        //
        vctx.setValidIdentTypes(oldVIT);
    }

    /**
     * Get the dimension index in a tuple.
     * @param tuple The tuple to look for the index.
     * @param hierarchy The hierarchy to look for.
     * @return Return the index of the hierarchy in a tuple.
     */
    static public int getDimensionIndexInTuple(AxisTuple tuple, DimHierarchy hierarchy)
    {
        // Returns the first position whose member's hierarchy equals hierarchy, or -1 when none
        // matches. An empty tuple also gives -1.
        int dimIndx = 0;
        boolean bFound = false;

        for (dimIndx=0; dimIndx < tuple.getDimMembers().length; dimIndx++)
        {
            if(tuple.getDimMembers()[dimIndx].getHierarchy().equals(hierarchy))
            {
                bFound = true;
                break;
            }
        }

        return (bFound) ? dimIndx : -1;
    }

    /**
     * Compute the value of the expression.
     * @param ctx Evaluation context.
     * @throws CubeException
     * @return Returns the drilldownmember set.
     */
    public AbstractValue evaluate(EvaluationContext ctx)
        throws CubeException
    {
        if (ctx.isFirstPass())
            return evaluateFirstPassForNonContributingExprs(ctx);

        if(!ctx.mEvaluatingCurrentMember && mResult != null) {
            return mResult;
        }

        AbstractValue result1 = mSet1.evaluate(ctx);

        if (result1.isErrorValue()) {
            mResult = result1;  
            return mResult;
        }

        IAxisSet set1 = (IAxisSet) result1;

        AbstractValue result2 = mSet2.evaluate(ctx);

        if (result2.isErrorValue()) {
            mResult = result2;  
            return mResult;
        }

        IAxisSet set2 = (IAxisSet) result2;

        // Starts true so the drill loop runs at least once, whether or not it is recursive.
        boolean memberDrilled = true;

        /**
         * Create the reusable objects on first use.
         */
        if (mDrilldownContext == null)
        {
            mDrilldownContext = new DrilldownContext(DrilldownContext.DRILLDOWNMEMBER);

            mMemberValue = new ValueExpression(null);
            mTupleValue = new ValueExpression(null);
        }

        // If either set is empty, set1 is returned unchanged. This must be checked before element
        // 0 of both sets is read below.
        if(set2.getAxisSetList().size() == 0 || set1.getAxisSetList().size() == 0) {
            mResult = result1;
            return mResult;
        }

        // Only the first member of the first tuple of set2 decides the hierarchy. Later, set2 is
        // matched against one-member tuples.
        DimHierarchy hierarchy = ((AxisTuple) set2.getAxisSetList().get(0)).
                                 getDimMembers()[0].getHierarchy();

        int dimIndx = getDimensionIndexInTuple((AxisTuple) set1.getAxisSetList().get(0), hierarchy);

        if(dimIndx < 0)
            throw new CubeException.DrillingDimensionNotInSetException(hierarchy.getName());

        NumericExpression indexExpression = new NumericExpression(dimIndx);

        while(memberDrilled)
        {
            AxisSet resultSetList = new AxisSet();

            memberDrilled = false;

            // After the first pass set1 holds the previous pass's output, so its size is read
            // again on each pass.
            int size = set1.getAxisSetList().size();

            for (int i = 0; i < size; i++)
            {
                AxisTuple tuple = (AxisTuple) set1.getAxisSetList().get(i);

                resultSetList.append(tuple); // always add the current member tuple.

                DimMember member = tuple.getDimMembers()[dimIndx];

                // Membership is tested by wrapping the member in a one-member AxisTuple. The match
                // therefore depends on AxisTuple equality and on this single member.
                if(!set2.getAxisSetList().contains(new AxisTuple(member)))
                    continue;

                /**
                 * Check if the member should be drilled down. Do not drill down
                 * the member if it has a descendant in the input set1.
                 */
                boolean bDrillDown = true;

                // A member already followed by its descendant is skipped. This also stops a
                // recursive pass from drilling again a member expanded in the previous pass.
                if (i+1 < size)
                {
                    AxisTuple nextTuple = (AxisTuple) set1.getAxisSetList().get(i+1);
                    if (member.isAncestorOf(nextTuple.getDimMembers()[dimIndx]))
                        bDrillDown = false;
                }

                if (!bDrillDown)
                    continue;

                // Save the currently evaluating tuple in the evaluation context
                // in order to find the correct current member.
                //
                mMemberValue.setValue(member);
                mTupleValue.setValue(tuple);

                AbstractExpression drilldownResultExpr = mDrilldownContext.drilldownOnMember(
                                    ctx, mMemberValue, mTupleValue, indexExpression);

                AbstractValue drilldownResult = drilldownResultExpr.evaluate(ctx);

                if (drilldownResult.isErrorValue()) {
                    mResult = drilldownResult;
                    return mResult;
                }
                // Any non-empty drill asks for another pass. A pass in which every drill is empty
                // ends recursion.
                if (((IAxisSet)drilldownResult).getAxisSetList().size() > 0)
                    memberDrilled = true;
                resultSetList.append(((IAxisSet)drilldownResult));
            }

            set1 = resultSetList;

            if (!mRecursive)
                break;
        }

        // set1 always holds the last resultSetList here, because the loop body runs at least once.
        mResult = (AxisSet)set1;
        return mResult;
    }

    /**
     * Return the name of the function.
     * @return String Return the name of the function.
     */
    public String getFunctionName()
    {
        return "DRILLDOWNMEMBER";
    }

    
    /**
     * Return the names of this function.
     * @return String[] Return the names of this function.
     */
    public String[] getName()
    {
        String name[] = { "DrilldownMember" };
        return name;
    }   
   
    public void ResolveNames(VerificationContext vctx) throws CubeException
    {
        mSet1.ResolveNames(vctx);
        mSet2.ResolveNames(vctx);    
    }
    
    /**
     * Return the result type of the drilldownmember function, i.e., a set.
     * @return Return the result type of the drilldownmember function.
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
        String str = "<DrilldownMemberFunction "
                             + mSet1
                             + "},{"
                             + mSet2
                             + "}"
                             + (mRecursive ? ", RECURSIVE" : "")
                             + '>';
        return str;
    }

    /**
     * Return the arguments of this function.
     * @return AbstractExpression[] Return the arguments.
     */
    public AbstractExpression[] getArguments() {
        return new AbstractExpression[] {
            mSet1, mSet2};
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
            case 0:  mSet1 = arg; break;
            case 1:  mSet2 = arg; break;
            default: throw new CubeException.ExpressionTransformationException();
        }
    }
    
    /**
     * Make a copy of this Expression. The child Expressions
     * should also be copied.

     * @return Object The new copy of this Expression.
     */
    public Object clone() {
        return new DrilldownMemberFunction((AbstractExpression)mSet1.clone(), 
                                            (AbstractExpression)mSet2.clone(),
                                            mRecursive);
    }    
}
