package com.zalnenex.mdx.datamodel;

/**
 * Simple interface for returning internal DimLevel data objects.
 */
public interface ILevel {
	/**
	 * Get internal DimLevel for this Level
	 * @return DimLevel data corresponding to current Level
	 */
	DimLevel getDimLevel();
}
