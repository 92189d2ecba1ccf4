package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;

import java.util.Collection;

/**
 * Interface for fault filling handlers.
 */
public interface ICubeletFaultHandler {
	
	/**
	 * Returns an iterator over the cubelets of the given collection.
	 * @param cubeletCollection the cubelets to process
	 * @return a result iterator for further processing 
	 */
	public ResultIterator getCubeletIterator(Collection cubeletCollection) throws CubeException;
	
}
