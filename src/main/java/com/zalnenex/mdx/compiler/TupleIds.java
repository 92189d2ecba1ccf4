/*
 * Wraps an array of member IDs so that two tuples with the same IDs in the same order are equal
 * and produce the same hash.
 */
package com.zalnenex.mdx.compiler;

public class TupleIds
{
    private int[] mTupleIds;
    private int mHashCode;

    public TupleIds(int[] memberIds)
    {
        super();
        mTupleIds = memberIds;
    }

    public int hashCode()
    {
        // The hash is computed on first use and cached. The array is kept as given, so it must not
        // change afterwards. For IDs {1, 2}: h = 1, then 31*1 + 2 = 33.
        if (mHashCode == 0)
        {
            int h = 0;
            for (int i = 0; i < mTupleIds.length; i++)
            {
                h = 31*h + mTupleIds[i];
            }
            mHashCode = h;
        }
        return mHashCode;
    }

    public boolean equals(Object oObj)
    {
        if (!(oObj instanceof TupleIds))
        {
            return false;   // can't be equal
        }
        TupleIds other = (TupleIds)oObj;
        if (mTupleIds.length != other.mTupleIds.length)
        {
            return false;   // can't be equal
        }
        for (int i = 0; i < mTupleIds.length; i++)
        {
            if (mTupleIds[i] != other.mTupleIds[i])
            {
                return false;
            }
        }
        return true;
    }
}
