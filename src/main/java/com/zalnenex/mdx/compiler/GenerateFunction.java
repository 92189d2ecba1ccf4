package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.SortedAxisTuple;

/**
 * Evaluates set2 once for each tuple of set1, with that tuple as the current tuple, and appends
 * each result in order. Without ALL, duplicates are dropped as results are appended.
 */
public class GenerateFunction extends AbstractSetSpecification {
	protected AbstractExpression mSet1;
	protected AbstractExpression mSet2;
	protected boolean mAll;
	
	public GenerateFunction(AbstractExpression set1, AbstractExpression set2, boolean all) {
		super();
		mSet1 = set1;
		mSet2 = set2;
		mAll = all;
	}

	public Object clone() {
		return new GenerateFunction((AbstractExpression)mSet1.clone(), (AbstractExpression)mSet2.clone(), mAll);
	}
	public String getFunctionName() {
		return "GENERATE";
	}

	public String toString() {
        return new StringBuffer(80)
				.append("<Generate ").append(mAll ? "All: {" : ": {").append(mSet1)
				.append("},{").append(mSet2).append('>')
				.toString();
	}
	public String[] getName() { return new String[] { "Generate" }; }

	public void Verify(VerificationContext context) throws CubeException {
		verifyCurrent(context);
		int iCalling = context.setValidIdentTypes(32);
		mSet1.Verify(context);
		// This is set again before set2, so set2 is checked against the same type as set1 whatever
		// verifying set1 left in the context.
		context.setValidIdentTypes(32);
		mSet2.Verify(context);
		context.setValidIdentTypes(iCalling);
	}

	public AbstractValue evaluate(EvaluationContext context) throws CubeException {
		if(context.isFirstPass())
			return evaluateFirstPassForNonContributingExprs(context);
		
		mResult = new AxisSet();
		
		if(!mAll)
			((IAxisSet)mResult).setupDuplicateRemoval();
		
		AbstractValue val1 = mSet1.evaluate(context);
		
		
		// An error in set1 returns before any context is changed, so nothing needs restoring.
		if(val1.isErrorValue()) { 
			mResult = val1; 
			return mResult;
		}
		
		IAxisSet set1 = (IAxisSet)val1;
		AxisTuple localTuple = null;

		//Save the current tuple
		AxisTuple oldTuple = context.getTupleValueContext().getCurrentTuple();
		// The flag is saved before being forced true so it can be restored after the loop.
		boolean oldReadCurrentTuple = context.mEvaluatingCurrentMember;
		
		context.mEvaluatingCurrentMember = true;
		
		//Create a SortedAxisTuple.
		localTuple = new SortedAxisTuple(oldTuple, context, false);
		
		//Set the current tuple to the sorted axis tuple.
		context.getTupleValueContext().resetCurrentTuple(localTuple);

		int size = set1.getAxisSetList().size();

		context.initSetIterationTupleContext();

		for (int i = 0; i < size; i++) {
			AxisTuple tp = (AxisTuple) set1.getAxisSetList().get(i);
			//Set the set1 tuple set by the iteration as the current tuple in Space Expr context
			context.getTupleValueContext().updateCurrentTuple(tp);
			//updating thelocal iteration tuple
			context.pushSetIterationTuple(tp);
			IAxisSet localMTupleSet =(IAxisSet) mResult;
			//Eval set 2 that may evaluate arguments based on the tuple in iteration, the tuple referenced by this call refers to the last valid reference.				
			AbstractValue val2 = mSet2.evaluate(context);
			
			// The tuple is popped before the error check, so the iteration stack stays balanced
			// when the loop breaks.
			context.popSetIterationTuple();
		
			// An error from set2 replaces everything accumulated so far and ends the loop. The
			// restores below still run.
			if(val2.isErrorValue()) { 
				mResult = val2; 
				break; 
			}
			//Append the val2 result to the accumulated result.			
			localMTupleSet.append((IAxisSet)val2);		
		}

		//restore the space expr tuple context, which was set at pre-eval.
		context.getTupleValueContext().resetCurrentTuple(oldTuple);
		// These restores undo the setup above, both after a break and after a full loop.
		context.mEvaluatingCurrentMember = oldReadCurrentTuple;
		context.popSetIterationTupleContext();
		
		return mResult;
	}
	
	public void ResolveNames(VerificationContext context) throws CubeException {
		mSet1.ResolveNames(context);
		mSet2.ResolveNames(context);
	}
	
	public int getResultType() { return 32; }	
	
	// common methods	
	public AbstractExpression[] getArguments( ) {
		return new AbstractExpression[] { mSet1, mSet2 };
	}
	
	// common methods	
	public void setArgument(int index, AbstractExpression arg) throws CubeException {
		switch (index) {
			case 0: mSet1 = arg; break;
			case 1: mSet2 = arg; break;
			default: throw new CubeException.ExpressionTransformationException();
		}
	}

}
