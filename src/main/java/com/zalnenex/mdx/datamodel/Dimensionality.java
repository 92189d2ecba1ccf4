package com.zalnenex.mdx.datamodel;

/**
 * Represents a sequence of DimHierarchy objects defining the domain of a set.
 */
public class Dimensionality {

	/**
	 * One slot per ordinal. Slots stay null until set, and size counts slots, not slots that have
	 * been set.
	 */
	DimHierarchy[] mDimHierarchies;
	
	/**
	 * Constructor.
	 * @param nDims
	 */
	public Dimensionality(int nDims){
		// A negative nDims throws NegativeArraySizeException.
		mDimHierarchies = new DimHierarchy[nDims];
	}

	/**
	 * Sets the DimHierarchy associated with a specified ordinal.
	 * @param iDim
	 * @param dimHierarchy
	 */
	public void setDimHierarchy(int iDim, DimHierarchy dimHierarchy){
		// An ordinal outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
		mDimHierarchies[iDim] = dimHierarchy;
	}
	
	/**
	 * Getter for specific DimHierarchy
	 * @param iDim
	 * @return DimHierarchy object at ordinality iDim.
	 */
	public DimHierarchy getDimHierarchy(int iDim){
		return mDimHierarchies[iDim];
	}
	
	/**
	 * Returns the number of DimHierarchy objects in this Dimensionality
	 * @return the number of DimHierarchy objects
	 */
	public int size(){return mDimHierarchies.length;}
}
