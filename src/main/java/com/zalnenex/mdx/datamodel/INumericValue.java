package com.zalnenex.mdx.datamodel;

/**
 * Generic interface for numeric fixed length value, e.g. Integer/Double
 */
public interface INumericValue {
	
	/**
	 * Get the integer value
	 * @return Integer value
	 */
	public int getInteger();

	/**
	 * Get the double value
	 * @return Double value
	 */
	public double getDouble();
}
