package com.zalnenex.mdx.datamodel;

/**
 *  An internal interface for an AxisTuple. All internal derivation of the IAxisTuple
 *  implement this interface
 */
public interface IAxisTuple {

	DimMember[] getDimMembers();	
	/**
	 * Lets internal code reach the AxisTuple behind an implementation.
	 */
	AxisTuple getAxisTuple();

}
