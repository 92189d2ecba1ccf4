/*
 * Holds one result cell's coordinate array and value; CubeResultSet gathers these, shifts their
 * coordinates in place during empty elision, then copies them into the result.
 */
package com.zalnenex.mdx.executor;

public class CubeResultCell {

    private int[] mLoc;
    private Object mValue;
    
    public CubeResultCell(int[] loc, Object v) {
        this.mLoc = loc;
        this.mValue = v;
    }
    
    public void setCellLocation(int[] loc) {
        mLoc = loc;
    }
    
    public int[] getCellLocation() {
        return mLoc;
    }
    
    public Object getValue() {
        return mValue;
    }
    
    public void setValue(Object v) {
        mValue = v;
    }
}
