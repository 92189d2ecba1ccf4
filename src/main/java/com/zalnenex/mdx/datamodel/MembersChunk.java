/*
 * Serializable holder for a name, a long offset and an int size; updateInfo overwrites all three
 * in place, so one instance can be reused.
 */
package com.zalnenex.mdx.datamodel;

import java.io.Serializable;

public class MembersChunk implements Serializable
{
    public MembersChunk(String name, long offset, int size)
    {
        mParentName = name;
        mOffset = offset;
        mSize = size;
    }

    public String getName() {
        return mParentName;
    }

    public long getOffset() {
        return mOffset;
    }

    public int getSize() {
        return mSize;
    }

    public void updateInfo(String name, long offset, int size) {
        mParentName = name;
        mOffset = offset;
        mSize = size;
    }

    private String mParentName;
    private long mOffset;
    private int mSize;
}
