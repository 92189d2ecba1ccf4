package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.BooleanValue;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.executor.IntermediateResultSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Filter function Filters a set based on the results of a Boolean expression. 
 * Syntax : Filter(Set, <Boolean field>)
 * Set must be an expression which evaluates into a set.
 * Boolean field can contain any expression which results in a true or false condition.
 */
public class FilterFunction extends AbstractSetSpecification {

    private AbstractExpression mSet;
    private AbstractExpression mBooleanExpr;
    private AbstractValue mResult;

    /**
     * Store results of an expression evaluation so that they can be looked up in case of 
     * repeated evaluations. This HashMap will hold the key-value pair (currentTuple --> ExprArgsValue) where
     * the ExprArgsValue contains the result of evaluation of the argument(s) and 
     * result of evaluation of the expression 
     */
    private HashMap mValues;

    
    public FilterFunction(AbstractExpression set, AbstractExpression boolexpr) {
        mSet = set;
        mBooleanExpr = boolexpr;
        mValues = new HashMap();        
    }

    public Object clone() {
        FilterFunction ff = new FilterFunction((AbstractExpression)mSet.clone(), (AbstractExpression)mBooleanExpr.clone());
        // HashMap.clone is shallow, so the clone and the original share the same cached
        // ExprArgsValue entries.
        ff.mValues = (HashMap)mValues.clone();
        return ff;
    }

    public String getFunctionName() {
        return "FILTER";
    }

    public String toString() {
        return "<Filter {" + mSet + "}, " + mBooleanExpr + " >";
    }

    public String[] getName() {
        return new String[] {"Filter"};
    }

    public void Verify(VerificationContext vctx) throws CubeException {
        verifyCurrent(vctx);
        int prevType = vctx.setValidIdentTypes(32);
        mSet.Verify(vctx);
        vctx.setValidIdentTypes(256);
        mBooleanExpr.Verify(vctx);
        vctx.setValidIdentTypes(prevType);
    }

    public AbstractValue evaluate(EvaluationContext ctx) throws CubeException {
        ExprArgsValue expValueObj = null;
        AbstractValue argValue1 = null;
        AxisSet argValue0 = null;
        AxisSet argValue1_2 = null;
        ArrayList argList0 = null;
        ArrayList argList1 = null;

        // The cache is keyed by the current tuple. A finished result is returned at once;
        // otherwise any stored argument values are reused below.
        if(MDXConfig.useExpressionCache() && (expValueObj = (ExprArgsValue)mValues.get(ctx.getTupleValueContext().getCurrentTuple())) != null) {
            if ((mResult = expValueObj.getExprResult()) != null)
                return mResult;
            else {
                argValue0  = expValueObj.getArg0Set();
                argValue1  = expValueObj.getArg1Value();
                argValue1_2  = expValueObj.getArg1Set();
            }
        }

        // Set values for the first pass
        mResult = new AxisSet();
        boolean isFirstPass = ctx.getCurrentPass() == EvaluationContext.FIRST_PASS;

        // Set up the expValueObj.
        if (expValueObj == null && MDXConfig.useExpressionCache()) {
            expValueObj = new ExprArgsValue();
        }
        
        if (argValue0 == null) {
            AbstractValue set = CompilerUtils.evaluateBaseSet(mSet, expValueObj, mValues, ctx);
            if (set.isErrorValue()) {
                mResult = set;
                return mResult;
            }
            //A missing set is treated as an empty set
            if (set.isMissingValue()) {
            	argValue0 = new AxisSet();
            }
            else {
            	argValue0 = ((IAxisSet)set).getAxisSet();
            }
        }

        // An empty set yields an empty result.
        if (argValue0 == null || argValue0.getList().isEmpty()) {
            // An empty input returns an empty set without recording it in expValueObj.
            return mResult;
        }
        argList0 = argValue0.getList();
                
        //In the first pass only the first pass evaluation is done.
        if (argValue1 == null) {
            // In the first pass, the set produced by evaluateFirstPass is returned as is, and none
            // of the second-pass work runs.
            argValue1_2 = CompilerUtils.evaluateFirstPass(argValue0, mBooleanExpr, expValueObj, null, ctx, isFirstPass);
            if (isFirstPass) {
                return argValue1_2;
            }
        }
        
        // If we are in the second pass and the value is already evaluated, return it.
        if (!isFirstPass && expValueObj != null && expValueObj.getExprResult() != null) {
        	return expValueObj.getExprResult();
        }
        
        if (argValue1_2 != null) {
            argList1 = argValue1_2.getList();
        }
        
        if(argList1 == null) {
            argList1 = new ArrayList();
        }
        
        TupleValueContext tupleCtx;
        if((tupleCtx = ctx.getTupleValueContext()) != null) {
            // Pushes a copy, so changes to the current tuple during the loop stay out of the
            // caller's context. It is popped after the loop.
            ctx.setTupleValueContext(new TupleValueContext(tupleCtx));
        } else {
            ctx.setTupleValueContext(new TupleValueContext(ctx));
        }

        // Collect the intermediate results for the axis tuples and the set tuples.
        IntermediateResultSet cellRS = new IntermediateResultSet(false);
        cellRS.processIntermediateResults(argList0, argList1, ctx);
        
        // Must follow the push above: the cell values are loaded into the newly pushed context,
        // not the caller's.
        ctx.initializeSecondPass(argList0, cellRS.getNonCalcTupleList());
        
        // Push the calculated cell result set for the second pass.
        ctx.setCalcCellResultSetContext(cellRS);
        performSecondPassEval(argList0, ctx);
        ctx.restoreCalcCellResultSetContext();
        
        //Restore the context
        ctx.restoreTupleValueContext();

        if(expValueObj != null) {
            // Stored under the current tuple key, so a later call with that tuple returns this
            // result directly.
            expValueObj.addExprResult(mResult);
        }
        
        if (MDXConfig.debug) {
            MDXConfig.out.println("Filter: Global tuple = " + ctx.getTupleValueContext().getCurrentTuple());
            MDXConfig.out.println("Arg0 = " + argList0.toString());
            MDXConfig.out.println("Arg1 = " + argList1.toString());
            MDXConfig.out.println("Result = " + mResult.toString());
        }

        return mResult;
    }

    private void performSecondPassEval(ArrayList tupleList, EvaluationContext ctx) throws CubeException {
        AxisTuple tuple1 = null;
        AbstractValue res = null;
        
        // Store the old context.
        AxisTuple oldContext = ctx.getTupleValueContext().getCurrentTuple();
        
        // get a new stack for set iteration
        ctx.initSetIterationTupleContext();
            
        // evaluate
        for(int ind = 0; ind < tupleList.size(); ind++) {
            tuple1 = (AxisTuple)tupleList.get(ind);
            ctx.getTupleValueContext().updateCurrentTuple(tuple1);
                
            // Pushed so expressions inside the condition can read the tuple being filtered through
            // getSetIterationTuple.
            ctx.pushSetIterationTuple(tuple1);
            res = mBooleanExpr.evaluate(ctx);
            ctx.popSetIterationTuple();
                
            boolean val = false;
            
            if (res.isErrorValue()) {
            	mResult = res;
            	// An error replaces the whole result and stops the loop. The remaining tuples are
            	// not tested.
            	break;
            } else if((res.getValueType() & 0x100) != 0) {
                val = ((BooleanValue)res).getVal();
            } else if ((res.getValueType() & 0x80) != 0) {
                val = (((INumericValue)res).getInteger() != 0);
            } 
            if (val == true) {
                ((AxisSet)mResult).append(tuple1);
            }
        }
        
        //Restore the context
        ctx.getTupleValueContext().resetCurrentTuple(oldContext);
        ctx.popSetIterationTupleContext();
    }
    
    public void ResolveNames(VerificationContext vctx) throws CubeException {
        mSet.ResolveNames(vctx);
        mBooleanExpr.ResolveNames(vctx);
    }

    public int getResultType() {
        return 32;
    }

    public AbstractExpression[] getArguments() {
        return new AbstractExpression[] {mSet, mBooleanExpr};
    }

    public void setArgument(int argn, AbstractExpression node) throws CubeException {
        switch (argn) {
        case 0:
            mSet = node;
            break;
        case 1:
            mBooleanExpr = node;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
}
