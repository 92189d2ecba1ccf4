/*
 * Implements Head(set, count) by rewriting it as a SubsetFunction that starts at index 0 and uses
 * the same count. The subset function is built lazily on the first second-pass evaluation, and its
 * result is cached in mResult. Verification checks the set argument and then the count, each under
 * its own allowed identifier types.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;

public class HeadFunction extends AbstractSetSpecification 
{
	private AbstractExpression mSet;
	private AbstractExpression mCount = null;
	/**
	 * Built on first use in evaluate from the arguments as they are at that moment.
	 */
	private AbstractExpression mSF = null;

	public HeadFunction(AbstractExpression set, AbstractExpression count)
	{
		mSet = set;
		mCount = count;
	}

	/**
	 * The clone starts without a built subset function and builds its own on first evaluation.
	 */
	public Object clone()
	{
		return new HeadFunction(
			(AbstractExpression) mSet.clone(), 
			(AbstractExpression) mCount.clone());
	}

	public String getFunctionName()
	{
		return "HEAD";
	}

	public String toString()
	{
		return "<Head {" +
			mSet + 
			"}, " +
			mCount + 
			">";
	}
	
	public String[] getName()
	{
		return new String[] {"Head"};
	}



	public void Verify(VerificationContext vc) throws CubeException
	{
		verifyCurrent( vc);
		// Saves the caller's allowed identifier types so they can be restored after both arguments
		// are checked.
		int save = vc.setValidIdentTypes(32);
		mSet.Verify(vc);
		vc.setValidIdentTypes(128 );
		mCount.Verify(vc);
		vc.setValidIdentTypes( save);
	}

	/**
	 * Resolve identifiers in the expression/function with metadata stored in the eval context
	 */
	public void ResolveNames(VerificationContext vc) throws CubeException
	{
		mSet.ResolveNames(vc);
		mCount.ResolveNames(vc);
	} 

	  /**
	   * evaluate the expression
	   *
	   * @return AbstractValue
	   */
	public AbstractValue evaluate(EvaluationContext ec) throws CubeException
	{
	    if (ec.isFirstPass())
	        return evaluateFirstPassForNonContributingExprs(ec);
	    
		// The cached result is reused unless the current member is being evaluated.
		if (! ec.mEvaluatingCurrentMember && mResult != null)
			return mResult;

		if (mSF == null)
		{
			// Head(S, 3) becomes Subset(S, 0, 3), the first three tuples of S.
			NumericExpression zero = new NumericExpression(0);
			mSF = new SubsetFunction(mSet, zero, mCount);
		}
		mResult = mSF.evaluate( ec);		
		return mResult;
	}
	
	public int getResultType()
	{
		return 32;
	}

    
	public AbstractExpression[] getArguments()
	{
		return new AbstractExpression[]
			{mSet, mCount };
	}
    
	/**
	 * Index 0 is the set and index 1 the count, matching getArguments; any other index throws.
	 */
	public void setArgument(int i, AbstractExpression e) throws CubeException
	{
		switch ( i)
		{
			case 0 :
					mSet = e;
					break;
			case 1 :
					mCount = e;
					break;
			default :
					throw new CubeException.ExpressionTransformationException();
		}
	}

}
