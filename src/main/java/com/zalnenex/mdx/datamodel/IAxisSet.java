package com.zalnenex.mdx.datamodel;

import java.util.ArrayList;

/**
 *  An internal interface for an IAxisSet. All internal derivation of the IAxisSet
 *  implement this interface
 */
public interface IAxisSet {

	/**
	 * Lets internal code reach the AxisSet behind any implementation.
	 */
	AxisSet getAxisSet();
	ArrayList getAxisSetList();
	
	/**
	 * Setup tuple removal map so that duplicate elimination can be performed.
	 */
	void setupDuplicateRemoval();

    void append(AbstractValue axisPos);
    
    void append(IAxisSet set1);

    /**
     * Appends part of set1 starting at startPos.
     */
    void append(IAxisSet set1, int startPos, int count);

    void append(IAxisSet set1, int startPos);

}
