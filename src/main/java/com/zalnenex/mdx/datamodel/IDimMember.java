package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.compiler.EvaluationContext;

/**
 * Interface for objects that resolve to a DimMember in an evaluation context. 
 */
public interface IDimMember {

	/**
	 * Returns the DimMember for the given evaluation context.
	 * @param evalContext Current evaluation context
	 * @return evaluated DimMember
	 */
	public DimMember getDimMember(EvaluationContext evalContext) throws CubeException;
	
	/**
	 * Returns the siblings of a calculated member in the given evaluation context.
	 * @param evalContext Current evaluation context
	 * @return an iterator over the calculated member siblings
	 */
	public ResultIterator getCalcMemberSiblings(EvaluationContext evalContext) throws CubeException;
		
}
