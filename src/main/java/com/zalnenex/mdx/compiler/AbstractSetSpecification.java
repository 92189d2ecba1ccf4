package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.datamodel.AbstractValue;

public abstract class AbstractSetSpecification extends AbstractExpression {

	/**
	 * Cache for the result of the set.
	 */
     AbstractValue mResult = null;
	
	/**
	 * Drops the cached set so the next evaluation recomputes it.
	 */
	public void resetResult()
	{
		mResult = null;
	}

}
