/*
 * Implements the Ascendants set function. It evaluates one member expression and returns a set of
 * that member followed by each of its parents up to the root. evaluate caches the built AxisSet in
 * mResult and rebuilds it only while the current member is being evaluated or when nothing is
 * cached. The static getAscendantsByOrdinal walks the same parent chain to fill a map from level
 * to member ordinal, and it does not touch any expression state.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

import java.util.HashMap;

/**
 *
 * Syntax for Ascdendients should be:
 *   Ascendants(memberSpec)
 *   This returns a set containing the ascendants of the member spec up till the root
 */
public class AscendantsFunction extends AbstractSetSpecification {

    protected AbstractExpression mMemberSpec;

    public AscendantsFunction (AbstractExpression memberSpec) {
        mMemberSpec = memberSpec;
    }

    public String getFunctionName()
    {
        return "ASCENDANTS";
    }

    public String toString () {
        StringBuffer buf = new StringBuffer();
        buf.append("<Ascendants(");
        buf.append(mMemberSpec);
        buf.append('>');
        return buf.toString();
    }

    @Override
    public String[] getName() {
        return new String[] {"Ascendants"};
    }

    public Object clone () {
        return new AscendantsFunction ((AbstractExpression) mMemberSpec.clone());
    }


    public void Verify (VerificationContext context) throws CubeException {
        verifyCurrent(context);
        // The previous identifier-type mask is restored after the member is verified.
        int idTypes = context.setValidIdentTypes (80);
        mMemberSpec.Verify (context);
        context.setValidIdentTypes (idTypes);
    }

    public AbstractValue evaluate (EvaluationContext context) throws CubeException {
        if (context.isFirstPass()) return evaluateFirstPassForNonContributingExprs (context);
        // The cached set is reused unless the current member is being evaluated or no result
        // exists yet.
        if (context.mEvaluatingCurrentMember || mResult == null) {

            mResult = new AxisSet();
            AbstractValue val = mMemberSpec.evaluate(context);

            if (val.isErrorValue()) {
                mResult = val;
                return mResult;
            }
            // A missing member gives the empty set rather than the missing value.
            if (val.isMissingValue())
                return mResult;

            DimMember dmbr = ((IDimMember)val).getDimMember(context);

            evaluateUptoRoot (dmbr);
            if(mResult == null)
                mResult = ExecutionPlan.mMissing;
        }
        return mResult;
    }

    /**
     * Tuples are appended from the member itself toward the root. Null members and hidden All
     * members are skipped, but the walk continues through them to their parents. Example: JUN
     * under Q3 under 2003 gives {JUN, Q3, 2003}.
     */
    private void evaluateUptoRoot (DimMember dmbr) {

        DimMember ancestor = dmbr;
        IAxisSet result = (IAxisSet)mResult;
        while (ancestor != null)
        {
            if (!ancestor.getIsNullMember() &&
                !ancestor.isHiddenAllMember())
                result.append(new AxisTuple(ancestor));

            ancestor = ancestor.getParent();
        }
    }

    public void ResolveNames(VerificationContext context) throws CubeException {
        mMemberSpec.ResolveNames(context);
    }

    /**
     * Maps each level on the chain from dmbr up to topLevel, with topLevel included, to that
     * member's ordinal boxed as an Integer. If topLevel is never met, every level up to the root
     * is recorded. A level already present in ascMap has its entry overwritten.
     */
    public static void getAscendantsByOrdinal (CubeCacheContext ctx, DimMember dmbr, DimLevel topLevel, HashMap ascMap) throws CubeException {
        DimMember ancestor = dmbr;
        DimLevel dmbrlevel = dmbr.getLevel();

        //go up the hierarchy until we find one whose level is equal to the top level passed in
        while (true) {
            // Levels are compared by object reference, so topLevel must be the same DimLevel
            // instance that sits on the member's chain.
            if (dmbrlevel == topLevel) break;
            ascMap.put (ancestor.getLevel(), new Integer(ancestor.getMemberOrdinal (ctx)));
            ancestor = ancestor.getParent();
            if (ancestor == null) break;
            dmbrlevel = ancestor.getLevel();
        }
        if (ancestor != null) {
            ascMap.put (ancestor.getLevel(), new Integer(ancestor.getMemberOrdinal (ctx)));
        }
    }

    public int getResultType() {
        return 32;
    }

    public AbstractExpression [] getArguments() {
        return new AbstractExpression[] {mMemberSpec};
    }

    /**
     * Only index 0 is valid. Any other index throws ExpressionTransformationException.
     */
    public void setArgument(int index, AbstractExpression expr) throws CubeException {
        switch (index)
        {
            case 0: mMemberSpec = expr; break;
            default: throw new CubeException.ExpressionTransformationException();
        }
    }


}
