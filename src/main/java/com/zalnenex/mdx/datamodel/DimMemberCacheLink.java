/*
 * DimMemberCacheLink pairs a member, kept as the last child, with the CubeCacheUnit that holds it.
 * Dimension id, member id, offset and size are all read from the unit, so those getters need a
 * unit to be set first.
 */
package com.zalnenex.mdx.datamodel;

public class DimMemberCacheLink
{
  private DimMember lastChild;
  private CubeCacheUnit unit;

  private DimMemberCacheLink()
  {
    // Starts with both fields null.
    reset();
  }

  public DimMemberCacheLink(DimMember child, CubeCacheUnit rowBlock) {
    this.lastChild = child;
    this.unit = rowBlock;
  }

  public void reset() {
    this.lastChild = null;
    this.unit = null;
  }

  public void setLastChild(DimMember lastChild) {
    this.lastChild = lastChild;
  }
  public DimMember getLastChild() {
    return this.lastChild;
  }

  public void setUnit(CubeCacheUnit unit)
  {
    this.unit = unit;
  }
  public CubeCacheUnit getUnit() {
    return this.unit;
  }
  public int getDimId() {
    return this.unit.getDimId();
  }

  public int getMemId() {
    return this.unit.getMemId();
  }

  public long getOffset() {
    return this.unit.getOffset();
  }

  public int getSize() {
    return this.unit.getSize();
  }
}
