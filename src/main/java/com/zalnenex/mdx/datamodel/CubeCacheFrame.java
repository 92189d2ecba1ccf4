package com.zalnenex.mdx.datamodel;

/**
 * Pin count doubles as the frame state: -2 error, -1 empty, 0 free, above 0 pinned by that many
 * users.
 */
public class CubeCacheFrame implements Cloneable {

  // Empty pins will always be at the -1 position.
  // Errors on pinned blocks are at -2. It prevents
  // block replacements.
  private final static int MEMBER_CACHE_FRAME_EMPTY = -1;
  private final static int MEMBER_CACHE_FRAME_ERROR = -2;
  // If the pin count goes to 0 this is probably the best candidate to replace
  // if we need to reuse a block.
  private volatile int pins;

  // Since different blocks can be seated in this frame, the volatile
  // modifier should suffice to make the data safe.
  private volatile DimMember member;
  private CubeCacheFrame next;
  private CubeCacheFrame prev;

  private CubeCacheFrame() {
  }

  /**
   * The owner argument is not stored; a new frame starts empty, with no member and no links.
   */
  protected CubeCacheFrame( CubeCacheCommon owner ) {
    reset();
  }

  protected void reset() {
    // The frame starts out empty.
    pins = MEMBER_CACHE_FRAME_EMPTY;
    member = null;
    prev = null;
    next = null;
  }

  protected Object clone() {
    try {
      // Shallow copy: the clone shares the member and the next/prev neighbours.
      return ((CubeCacheFrame) super.clone());
    } catch (CloneNotSupportedException e) {
      // This will never happen
      throw new InternalError(e.toString());
    }
  }

  protected boolean isOK() {
    // True for empty frames as well as free and pinned ones; only the error state fails.
    return ( pins > MEMBER_CACHE_FRAME_ERROR );
  }

  protected boolean isInError() {
    return ( pins == MEMBER_CACHE_FRAME_ERROR );
  }

  protected void setError() {
    pins = MEMBER_CACHE_FRAME_ERROR;
  }

  protected boolean isEmpty() {
    return ( pins == MEMBER_CACHE_FRAME_EMPTY );
  }

  protected void setEmpty() {
    pins = MEMBER_CACHE_FRAME_EMPTY;
  }

  protected boolean isFree( ) {
    return ( pins == 0 );
  }

  // Can be either empty or free.
  protected boolean isRepleaceable( ) {
    return ( isEmpty() || isFree() );
  }

  protected boolean isValid() {
    return ( pins >= 0 );
  }

  protected boolean isPinned() {
    return ( pins > 0 );
  }

  protected void addPin() {
    assert pins >= 0;
    // Now increment the pin count.
    pins++;
  }

  protected void removePin() {
    // On an empty or error frame this also ends at 0, leaving the frame free and replaceable.
    pins--;
    // Make sure we are in range if corruption occurs.
    if (pins < 0) {
      pins = 0;
    }
    assert pins >= 0;
  }

  protected void setPins( int value ) {
    pins = value;
  }

  protected void setPinned() {
    pins = 1;
  }

  protected int getPins() {
    return pins;
  }

  protected void setNext(CubeCacheFrame frame) {
    next = frame;
  }

  protected CubeCacheFrame getNext() {
    return next;
  }

  protected void setPrev(CubeCacheFrame frame) {
    prev = frame;
  }

  protected CubeCacheFrame getPrev() {
    return prev;
  }

  protected void setData(DimMember data) {
    this.member = data;
  }

  protected DimMember getData() {
    return member;
  }

}
