/*
 * Implements the MDX Except set function. In the second evaluation pass it evaluates both set
 * arguments and returns the tuples of the first set that do not occur in the second, keeping the
 * first set's order. Duplicates in the result are removed unless the ALL flag was given. The set
 * built is stored in mResult and returned unchanged on later calls, except while the context is
 * evaluating a current member. An error value from either argument becomes the result.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisSet;

import java.util.HashSet;

public class ExceptFunction extends AbstractSetSpecification {

    private AbstractExpression mSet1;
    private AbstractExpression mSet2;
    private boolean mAll;

    public ExceptFunction(AbstractExpression set1, AbstractExpression set2, boolean all) {
        mSet1 = set1;
        mSet2 = set2;
        mAll = all;
    }

    public Object clone() {
        return new ExceptFunction((AbstractExpression)mSet1.clone(), (AbstractExpression)mSet2.clone(), mAll);
    }

    public String getFunctionName() {
        return "EXCEPT";
    }

    public String toString() {
        return	"<Except " + ((mAll) ? "All: {" : ": {") +
                mSet1 + "},{" + mSet2 + '>';
    }

    public String[] getName() {
        return new String[] {"Except"};
    }

    public void Verify(VerificationContext vctx) throws CubeException {
        verifyCurrent(vctx);
        // Both arguments are verified against type code 32, the same code getResultType reports.
        // The caller's previous allowed types are restored afterwards so that sibling expressions
        // are unaffected.
        int prevType = vctx.setValidIdentTypes(32);
        mSet1.Verify(vctx);
        vctx.setValidIdentTypes(32);
        mSet2.Verify(vctx);
        vctx.setValidIdentTypes(prevType);
    }

    public com.zalnenex.mdx.datamodel.AbstractValue evaluate(EvaluationContext ctx) throws CubeException { 
        // First pass is used to determine non-contributing base cells 
        // and to determine all tuples needed for evaluation (No calc members to deal with).
        if (ctx.isFirstPass()) {  
            return evaluateFirstPassForNonContributingExprs(ctx);
        }

        // Reuses the set built on an earlier call. While mEvaluatingCurrentMember is set, the
        // result is rebuilt on every call instead.
        if(!ctx.mEvaluatingCurrentMember && mResult != null)
            return mResult;
        
        mResult = new AxisSet();
        IAxisSet rsetObj = (IAxisSet)mResult;
        
        // Duplicates are removed unless ALL is given
        if(!this.mAll) {
            rsetObj.setupDuplicateRemoval();
        }
        
        AbstractValue res1 = mSet1.evaluate(ctx);
        // An error value from either argument replaces the result and is returned at once, before
        // any difference is computed.
        if (res1.isErrorValue()) {
            mResult = res1;
            return mResult;
        }
        IAxisSet set1 = (IAxisSet)res1;
        
        AbstractValue res2 = mSet2.evaluate(ctx);
        if (res2.isErrorValue()) {
            mResult = res2;
            return mResult;
        }
        IAxisSet set2 = (IAxisSet)res2;
        
        AxisTuple tuple1 = null;
        int i = 0;
        int j = 0;
        
        // Membership rests on the equality and hash code of AxisTuple. For example, set1 = {a, a,
        // c} and set2 = {c}: the loop appends a twice, and without ALL the duplicate removal keeps
        // a single a.
        HashSet excepted = new HashSet((int)(set2.getAxisSetList().size()*1.25), (float)(0.75));
        for(int k=0; k<set2.getAxisSetList().size(); k++)
            excepted.add((AxisTuple)set2.getAxisSetList().get(k));
            
        // Walks set1 in index order, so the result keeps set1's ordering.
        for(int index = 0; index< set1.getAxisSetList().size(); index++) {
            tuple1 = (AxisTuple)set1.getAxisSetList().get(index);
            
            if(!excepted.contains(tuple1)) 
                rsetObj.append(tuple1);
        }
        
        return mResult;
    }
    
    public void ResolveNames(VerificationContext vctx) throws CubeException {
        mSet1.ResolveNames(vctx);
        mSet2.ResolveNames(vctx);
    }

    public int getResultType() {
        return 32;
    }

    public AbstractExpression[] getArguments() {
        return new AbstractExpression[] {mSet1, mSet2};
    }

    /**
     * Index 0 replaces the first set and index 1 the second. Any other index throws.
     */
    public void setArgument(int argn, AbstractExpression node) throws CubeException {
        switch (argn) {
        case 0:
            mSet1 = node;
            break;
        case 1:
            mSet2 = node;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
}
