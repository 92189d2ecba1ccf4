package com.zalnenex.mdx.datamodel;

import java.util.Date;

/**
 * Generic interface for Date fixed length value
 */
public interface IDateValue {
	
	/**
	 * Get the date value
	 * @return Date value
	 */
	public Date getDate();

}
