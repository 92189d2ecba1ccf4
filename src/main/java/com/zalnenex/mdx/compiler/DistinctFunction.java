/*
 * Evaluates the MDX DISTINCT function by evaluating its set argument and copying its tuples, in
 * their original order, into a new AxisSet, keeping only the first occurrence of each tuple.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisSet;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Implements the MDX DISTINCT function.
 *
 *======================================================================================
 */
public class DistinctFunction extends AbstractSetSpecification
{
	protected	AbstractExpression					mSet;

	public DistinctFunction(AbstractExpression set)
	{
		mSet = set;
	}
	
	public Object clone()
	{
		return new DistinctFunction((AbstractExpression)mSet.clone());
	}
	
	public String getFunctionName()
	{
		return "DISTINCT";
	}
	
	public String toString()
	{
		return "<Distinct: {" + mSet + "} >";
	}
	public String[] getName()
	{
		return new String[] { "Distinct" };
	}

	
	public void Verify(VerificationContext vc) throws CubeException
	{
		verifyCurrent(vc);
		
		// The set argument is verified under its own allowed identifier types, and the caller's
		// setting is restored afterwards.
		int iold = vc.setValidIdentTypes(32);
		mSet.Verify(vc);
		vc.setValidIdentTypes(iold);
	}

	public AbstractValue evaluate(EvaluationContext cube)
		throws CubeException
	{
		if (cube.isFirstPass())
			return evaluateFirstPassForNonContributingExprs(cube);
		
		// A cached result is reused unless a current member is being evaluated.
		if ( !cube.mEvaluatingCurrentMember && mResult != null )
			return mResult;
		
		// mResult is created before the argument is evaluated; an error result then replaces it
		// and is cached.
		mResult = new AxisSet();
		
		AbstractValue dvResult = mSet.evaluate(cube);
		if (dvResult.isErrorValue()) return mResult = dvResult;
		AxisSet dset = ((IAxisSet)dvResult).getAxisSet();
		ArrayList list = dset.getList();
		
		int size = list.size();
        // Duplicates are found through AxisTuple's equals and hashCode; the HashSet only records
        // what has been appended, while the list order decides the output order. Example: A, B, A,
        // C, B yields A, B, C, and an empty set yields an empty result.
        HashSet controlList = new HashSet();
		for (int i = 0; i < size; i++)
		{
			AxisTuple tuple = (AxisTuple) list.get(i);
			if ( !controlList.contains(tuple) )
			{
			    ((IAxisSet) mResult).append(tuple);
                controlList.add(tuple);
			}
		}

		return mResult;
		
	}
	public void ResolveNames(VerificationContext vc) throws CubeException
	{
		mSet.ResolveNames(vc);
	}
	public int getResultType() {
		return 32;
	}
	public AbstractExpression[] getArguments() 
	{
		return new AbstractExpression[] { mSet };
	}
	public void setArgument ( int index, AbstractExpression expr ) throws CubeException
	{
		switch ( index )
		{
			// Index 0 is the only argument; any other index throws.
			case 0: mSet = expr; break;
			default:
				throw new CubeException.ExpressionTransformationException();
		 }
	}	
}
