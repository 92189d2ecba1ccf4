package com.zalnenex.mdx.datamodel;

import java.io.Serializable;

public class CacheUnitDescriptor implements Serializable
{
	private String mName; // Name of the dim/mem.
	private int mDimId; // dimid of the dim/mem.
	private int mMemId; // memid of parent of the mem./dim.

	/**
	 * A member with no parent stores -1 in mMemId instead of a parent member id.
	 */
	protected CacheUnitDescriptor(DimMember mem)
	{
		mName = mem.getName();
		mDimId = mem.getMemberDimID();
		DimMember mPar = mem.getParent();
		if (mPar != null)
			mMemId = mPar.getMemberID();
		else
			mMemId = -1;
	}

	protected String getName()
	{
		return mName;
	}

	protected int getDimId()
	{
		return mDimId;
	}

	protected int getMemId()
	{
		return mMemId;
	}
}
