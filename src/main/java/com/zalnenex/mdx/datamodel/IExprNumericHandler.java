package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.compiler.ExprArgsValue;

/**
 *  An internal interface for evaluation of the numeric expression in an axis set
 */
public interface IExprNumericHandler {

	/**
	 * Returns nothing, so any result must be reported through cellSet or other state.
	 */
	public void handleNumeric(AxisSet cellSet, ExprArgsValue exprAV);

}
