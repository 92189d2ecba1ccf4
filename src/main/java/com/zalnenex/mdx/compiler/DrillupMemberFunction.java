package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;

/**
 * This class implements the DrillupMember function.
 */

public class DrillupMemberFunction extends AbstractSetSpecification
{
    private AbstractExpression mSet1;
    private AbstractExpression mSet2;

    public DrillupMemberFunction(AbstractExpression set1, AbstractExpression set2)
    {
        mSet1 = set1;
        mSet2 = set2;
    }
    
    /**
     * resolve name and validate the expression tree.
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
     * Compute the value of the expression.
     * @param ctx Evaluation context.
     * @throws CubeException
     **/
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

        // If either set is empty, set1 is returned unchanged. This must be checked before element
        // 0 of both sets is read.
        if(set2.getAxisSetList().size() == 0 || set1.getAxisSetList().size() == 0) {
            mResult = result1;  
            return mResult;
        }

        // Holds the most recent set2 member seen. It is null when no drill-up is in progress.
        DimMember drilldupMember = null;

        // Only the first member of the first tuple of set2 decides the hierarchy.
        DimHierarchy hierarchy = ((AxisTuple) set2.getAxisSetList().get(0)).
                                 getDimMembers()[0].getHierarchy();

        int dimIndx = DrilldownMemberFunction.getDimensionIndexInTuple((AxisTuple) set1.getAxisSetList().get(0), hierarchy);

        if(dimIndx < 0)
            throw new CubeException.DrillingDimensionNotInSetException(hierarchy.getName());

        AxisSet intersectionSetList = new AxisSet();

        // With set2 = {USA}, the set {USA, California, Texas, Canada, Ontario} gives {USA, Canada,
        // Ontario}. The drilled-up member itself stays. Only the run of its descendants right
        // after it is removed, and a descendant that comes after an unrelated tuple is kept.
        for (int i = 0; i < set1.getAxisSetList().size(); i++)
        {
            AxisTuple tuple = (AxisTuple) set1.getAxisSetList().get(i);

            DimMember member = tuple.getDimMembers()[dimIndx];

            boolean bAddMember = true;

            // Skip the descendants of the member being drilled up.
            if(drilldupMember != null) {
                if(drilldupMember.isAncestorOf(member)) {
                    bAddMember = false;
                } else {
                    // The run has ended. This member is kept and may start a new drill-up below.
                    drilldupMember = null;
                }
            }

            if (bAddMember) {
                intersectionSetList.append(tuple);
            }

            // This runs after the reset so the tuple that ended a run can start a new one.
            // Descendants being skipped are never tested against set2.
            if (drilldupMember == null &&
                set2.getAxisSetList().contains(new AxisTuple(member))) {
                drilldupMember = member;
            }
        }

        mResult = intersectionSetList;    
        return mResult;
    }

    /**
     * Return the name of the function.
     * @return String Return the name of the function.
     */
    public String getFunctionName()
    {
        return "DRILLUPMEMBER";
    }

    
    /**
     * Return the names of this function.
     * @return String[] Return the names of this function.
     */
    public String[] getName()
    {
        String name[] = { "DrillupMember" };
        return name;
    }   
   
    public void ResolveNames(VerificationContext vctx) throws CubeException
    {
        mSet1.ResolveNames(vctx);
        mSet2.ResolveNames(vctx);    
    }
    
    /**
     * Return the result type of the drillupmember function, i.e., a set.
     * @return Return the result type of the drillupmember function.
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
        String str = "<DrillupMemberFunction "
                             + mSet1
                             + "},{"
                             + mSet2
                             + "})>";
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
        return new DrillupMemberFunction((AbstractExpression)mSet1.clone(), 
                                          (AbstractExpression)mSet2.clone());
    }    
}
