/*
 * Implements a set union: both operand sets are evaluated in order and their tuples appended to
 * one new set, with duplicate removal set up unless the ALL form was requested. The result is
 * cached between calls except while the current member is being evaluated, and an error from
 * either operand becomes the result.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.IAxisSet;

public class UnionFunction extends AbstractSetSpecification {
	private AbstractExpression mSet1;	
	private AbstractExpression mSet2;
	private boolean mAll;
	
	public UnionFunction(AbstractExpression set1, 
             AbstractExpression set2, 
             boolean includeDuplicates){
		mSet1 = set1;
		mSet2 = set2;
		mAll = includeDuplicates;
	}

	public Object clone(){
		return new UnionFunction((AbstractExpression) mSet1.clone(), 
            (AbstractExpression) mSet2.clone(), 
            mAll);
	}

	public String getFunctionName(){
		return "UNION"; //$NON-NLS-1$
	}

	public String toString(){
		return "<Union " //$NON-NLS-1$
			+ (mAll ? "All: {" : ": {") //$NON-NLS-1$ //$NON-NLS-2$
			+ mSet1 
			+ "},{" + mSet2 //$NON-NLS-1$
			+ '>';
	}

	public String[] getName(){
		return new String[] { "Union" }; //$NON-NLS-1$
	}

	public void Verify(VerificationContext vc) throws CubeException
	{
		verifyCurrent(vc);
		// Both operands must be sets (32), and the setting saved from the first call is restored
		// at the end.
		int validIdentTypes = vc.setValidIdentTypes(32);
		mSet1.Verify(vc);
		vc.setValidIdentTypes(32);
		mSet2.Verify(vc);
		vc.setValidIdentTypes(validIdentTypes);
	}
	
	public AbstractValue evaluate(EvaluationContext ec) throws CubeException{
        
        if (ec.isFirstPass())
        {
            return evaluateFirstPassForNonContributingExprs(ec);
        }

        // The cached result, including a cached error value, is reused unless the current member
        // is being evaluated.
        if (!ec.mEvaluatingCurrentMember && mResult != null){
			return mResult;
		}
        
		mResult = new AxisSet();
		IAxisSet mid = (IAxisSet) mResult;
		// Duplicate removal is set up before any append, so it covers tuples from both operands.
		if (! mAll)
			mid.setupDuplicateRemoval();

		// Evaluate set1
		AbstractValue sid = mSet1.evaluate(ec);
		// An error from set1 is returned without evaluating set2.
		if (sid.isErrorValue()) {
			mResult = sid;
			return mResult;
		}
		// A missing operand adds nothing; e.g. a missing set1 with a 3-tuple set2 yields just
		// set2's tuples.
		if (!sid.isMissingValue())
			mid.append((IAxisSet)sid);
		
		// Evaluate set2
		sid = mSet2.evaluate(ec);
		if (sid.isErrorValue()) {
			mResult = sid;
			return mResult;
		}
		if (!sid.isMissingValue())
			mid.append((IAxisSet)sid);
		
		return mResult;
	}

	public void ResolveNames(VerificationContext vc) throws CubeException
	{
		mSet1.ResolveNames(vc);
		mSet2.ResolveNames(vc);
	}

	public int getResultType() { return 32; }

	public AbstractExpression[] getArguments()
	{
		return new AbstractExpression[] { mSet1, mSet2 };
	}
	
	public void setArgument(int param, AbstractExpression m) throws CubeException
	{
		switch (param) {
		case 0:
			mSet1 = m;
			break;
		case 1:
			mSet2 = m;
			break;
		default:
			throw new CubeException.ExpressionTransformationException();
		}
	}
	
}
