package com.zalnenex.mdx.datamodel;

/**
 * Generic interface for String value.
 */
public interface IStringValue {
	
	/**
	 * Get the string value
	 * @return String value
	 */
	public String getString();

}
