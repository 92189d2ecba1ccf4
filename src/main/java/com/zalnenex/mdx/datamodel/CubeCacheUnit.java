package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;

import java.io.Serializable;

/**
 * Locates one member's cached data by its dimension id, member id and byte range in the cube cache
 * file. A value of -1 in any field means not set.
 */
public class CubeCacheUnit implements Serializable {

	// Parent member ID and Dimension ID
	private int dimId, memId;

	// Offset location within the cache file to give to
	// the cache manager
	private long offset; // -1 is the special value for CacheUnits that have not been physically put into the Cubecache file.

	// size of bytes at this location
	private int size;

	/**
	 * Only the ids come from the member. The location stays -1 until addLocation records where the
	 * unit was written.
	 */
	protected CubeCacheUnit(CubeCache cache, DimMember member) {
		dimId = member.getMemberDimID();
		memId = member.getMemberID();
		offset = -1;
		size = -1;
	}

	// Default constructor.
	protected CubeCacheUnit() {
		size = -1;
		memId = -1;
		dimId = -1;
		offset = -1;
	}

	/**
	 * Constructor for CacheUnit
	 * @param dimId, -1 means default
	 */
	protected CubeCacheUnit(int dimId) {
		this.dimId = dimId;
		size = -1;
		memId = -1;
		offset = -1;
	}
	
	/**
	 * Constructor for CacheUnit
	 * @param dimId -1 means default
	 * @param memId -1 means default
	 */
	protected CubeCacheUnit(int dimId, int memId) {
		this.dimId = dimId;
		this.memId = memId;
		size = -1;
		offset = -1;
	}

	/**
	 * Constructor for CacheUnit
	 * @param dimId -1 means default
	 * @param memId -1 means default
	 * @param offset -1 means default
	 * @param size -1 means default
	 */
	protected CubeCacheUnit(int dimId, int memId, long offset, int size) {
		this.dimId = dimId;
		this.memId = memId;
		this.size = size;
		this.offset = offset;
	}

	/**
	 * Constructor for CacheUnit
	 * @param unit the values of this unit are used to instantiate this unit
	 */
	protected CubeCacheUnit(CubeCacheUnit unit) {
		this.dimId = unit.getDimId();
		this.memId = unit.getMemId();
		this.offset = unit.getOffset();
		this.size = unit.getSize();
	}

	/**
	 * Returns every field to -1, the same state the default constructor gives.
	 */
	protected void reset() {
		size = -1;
		memId = -1;
		dimId = -1;
		offset = -1;
	}

	/**
	 * Offset and size are set together, so a placed unit never has one without the other.
	 */
	protected void addLocation(long offset, int size) {
		this.offset = offset;
		this.size = size;
	}


	// Accessors and Modifiers
	protected void setDimId(int dimId) {
		this.dimId = dimId;
	}
	protected int getDimId() {
		return dimId;
	}
	protected void setMemId(int memId) {
		this.memId = memId;
	}
	protected int getMemId() {
		return memId;
	}
	/**
	 * Widens the int to long. Both overloads store the same field.
	 */
	protected void setOffset(int offset) {
		this.offset = offset;
	}
	protected void setOffset(long offset) {
		this.offset = offset;
	}
	protected long getOffset() {
		return offset;
	}
	protected void setSize(int size) {
		this.size = size;
	}
	protected int getSize() {
		return size;
	}
	/**
	 * A member id of 0 marks a static unit.
	 */
	protected boolean isStatic() {
		return (memId == 0);
	}

	/*
	 * Functions to Access the cache
	 */
	protected DimMember resolve(CubeCacheContext context) throws CubeException {
		return context.fixParent(this);
	}
	/**
	 * When the context reads fixed, children come from fixChild; otherwise the read-through
	 * variant is used. The id and key lookups below make the same choice.
	 */
	protected DimMember resolveName(CubeCacheContext context, String memberName) throws CubeException {
		return (context.readFixed()) ?
				context.fixChild(this, memberName) :
				context.fixChildReadThrough(this, memberName);
	}
	protected DimMember resolveMbrById(CubeCacheContext context, int id) throws CubeException {
		return (context.readFixed()) ?
				context.fixChild(this, id) :
				context.fixChildReadThrough(this, id);
	}
	protected DimMember resolveMbrByKey(CubeCacheContext context, DimMember.MemberKeys matchKeys) throws CubeException {
		return (context.readFixed()) ?
				context.fixChild(this, matchKeys) :
				context.fixChildReadThrough(this, matchKeys);
	}
	protected void release(CubeCacheContext context) throws CubeException {
		context.unfixChildren(this);
	}
}
