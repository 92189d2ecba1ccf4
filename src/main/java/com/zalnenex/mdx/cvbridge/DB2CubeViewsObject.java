/*
 * Base record for schema-qualified objects, ordered by schema and then name through the shared
 * string collator. This ordering drives both the sorting and the duplicate detection in the
 * TreeSets of CubeViewsBridge and the cube model.
 */
package com.zalnenex.mdx.cvbridge;

import com.zalnenex.mdx.datamodel.StringValue;

public class DB2CubeViewsObject implements Comparable
{
	private String schema;
	private	String name;
	private	String businessName;
	private	String comments;

	public DB2CubeViewsObject(String schema, String name)
	{
		init(schema, name);
	}

	private void init(String schema, String name)
	{
		// A null schema or name is stored as the text NULL, so compareTo never hands null to the
		// collator.
		if (null == schema) 
		{
			this.schema = new String("NULL");
		}
		else 
		{
			this.schema = schema;
		}
		if (null == name) 
		{
			this.name = new String("NULL");
		}
		else 
		{
			this.name = name;
		}
	}
	
	public int compareTo(Object obj)
	{
		int retVal = 0;
		if (obj instanceof DB2CubeViewsObject)
		{
			DB2CubeViewsObject myObj = (DB2CubeViewsObject)obj;
			// Schema decides first: X.B sorts before Y.A.
			retVal = StringValue.getStringCollator().compare(schema, myObj.getSchema());
			if (0 == retVal)
			{
				retVal = StringValue.getStringCollator().compare(name, myObj.getName());
			}
		}

		return retVal;
	}

	public String getSchema()
	{
		return schema;
	}
	
	public String getName()
	{
		return name;
	}

	public void setBusinessName(String businessName)
	{
		this.businessName = businessName;
	}

	public String getBusinessName()
	{
		return businessName;
	}

	public void setComments(String comments)
	{
		this.comments = comments;
	}
	
	public String getComments()
	{
		return comments;
	}

}
