package com.zalnenex.mdx.datamodel;

/**
 * Internal interface to get the internal DimHierarchy object from an implement
 */
public interface IDimHierarchy {

	/**
	 * Lets internal code reach the DimHierarchy behind an implementation.
	 */
	DimHierarchy getDimHierarchy();
	    	
}
