/*
 * Keeps the ordered list of tuples for a set value, plus an optional hash map that, once built,
 * makes tuple appends skip tuples already present. Call setupDuplicateRemoval before appending to
 * get unique results; it also drops duplicates already in the list, keeping the first of each.
 * Several getters hand out the live list, so edits made through it bypass the map.
 */
package com.zalnenex.mdx.datamodel;

import com.ibm.icu.text.UTF16;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data model class for a set.
 *
 */
public class AxisSet extends AbstractValue implements IAxisSet
{
	ArrayList mSet;

	/*
	 * For matching elements fast; when present it holds all the elements
	 *   in mSet. Created only when needed.
	 */
	HashMap mUniqueHashtable = null;

	public AxisSet()
	{
		mSet = new ArrayList();
	}

	/**
	 * Copies the element references but not the map, so the copy keeps duplicates until
	 * setupDuplicateRemoval is called on it.
	 */
	public AxisSet(AxisSet axisSet)
	{
		int size = axisSet.mSet.size();
		mSet = new ArrayList(size);
		mSet.ensureCapacity(size);

		for (int i = 0; i < size; i++)
		{
			mSet.add(axisSet.mSet.get(i));
		}
	}

	public AxisSet(AxisTuple axisTuple)
	{
		mSet = new ArrayList();
		mSet.add(axisTuple);
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		UTF16.append(buffer, '{');
		for (int count = 0, size = mSet.size(); count < size; count++)
		{
			buffer.append(mSet.get(count).toString());
			if (count != size - 1)
			{
				buffer.append(", ");
			}
		}
		UTF16.append(buffer, '}');
		return buffer.toString();
	}

	public AxisSet getAxisSet()
	{
		return this;
	}

	public ArrayList getAxisSetList()
	{
		return mSet;
	}

    public ArrayList getList()
    {
        return mSet;
    }

	/*
	 * Builds mUniqueHashtable and removes duplicate elements from the set.
	 */
	public void setupDuplicateRemoval()
	{
		if (mUniqueHashtable != null)
		{
			return; // already set up
		}

		if (mSet.size() == 0)
		{
			mUniqueHashtable = new HashMap();
		}
		else
		{
			// Sizes the map from the list length, e.g. 8 elements give an initial capacity of 10.
			mUniqueHashtable = new HashMap((int)(mSet.size() * 1.25), (float) 0.75);
		}

		for (int i = 0, size = mSet.size(); i < size; i++)
		{
			Object obj = mSet.get(i);

			if (mUniqueHashtable.containsKey(obj))
			{
				// Stepping i and size back stops the element that has just shifted into slot i
				// from being skipped.
				mSet.remove(i);
				size--; i--;
			}
			else
				mUniqueHashtable.put(obj, obj);
		}
	}

	public void append(AbstractValue inTuple)
	{
		// Any argument that is not an IAxisTuple makes this cast throw ClassCastException, while
		// null is ignored below; duplicates are detected through the tuple's equals and hashCode.
		IAxisTuple tuple = (IAxisTuple)inTuple;

		if (tuple == null)
		{
			return;
		}

		if (mUniqueHashtable != null &&
			mUniqueHashtable.containsKey(tuple))
		{
			return;
		}

		mSet.add(tuple);

		if (mUniqueHashtable != null)
		{
			mUniqueHashtable.put(tuple, tuple);
		}
	}

	public void append(IAxisSet axisSet)
	{
		int size = axisSet.getAxisSet().mSet.size();
		mSet.ensureCapacity(size + mSet.size());

		for (int i = 0; i < size; i++)
		{
			Object obj = axisSet.getAxisSet().mSet.get(i);

			// AxisTuple elements go through the checking append; any other element is added as is,
			// even when the map is set up.
			if (obj instanceof AxisTuple)
			{
                append((AxisTuple)obj);
			}
			else
			{
				mSet.add(obj);
			}
		}
	}

	/*
	 * Appends at most count elements of the given set, starting at startIdx.
	 */
    public void append(IAxisSet axisSet, int startIdx, int count)
    {
        if (count < 1 || startIdx < 0)
        {
            return ;
        }
        // Copies the smaller of the remaining and requested counts, e.g. a 10-element source with
        // startIdx 7 and count 5 copies indices 7 to 9; a startIdx past the end makes ct negative
        // and copies nothing.
        int ct = axisSet.getAxisSet().mSet.size()-startIdx;
        if (ct > count) ct = count ;
        mSet.ensureCapacity(ct + mSet.size());
        for (int i = 0; i < ct; i++)
        {
            Object obj = axisSet.getAxisSet().mSet.get(startIdx+i);
            if (obj instanceof AxisTuple)
            {
                append((AxisTuple)obj);
            }
            else
            {
                mSet.add(obj);
            }
        }
    }

	/*
	 * Appends the elements of the given set, starting at startIdx.
	 */
	public void append(IAxisSet axisSet, int startIdx)
	{
		// The source size is never less than what remains after startIdx, so every element from
		// startIdx onward is copied.
		append(axisSet, startIdx, axisSet.getAxisSet().mSet.size());
	}

	/* (non-Javadoc)
	 * @see com.zalnenex.mdx.datamodel.AbstractValue#getValueType()
	 */
	public int getValueType()
	{
		return VALUE_SET;
	}

	/* (non-Javadoc)
	 * @see com.zalnenex.mdx.datamodel.AbstractValue#getObjectValue()
	 */
	public Object getObjectValue()
	{
	    return mSet;
	}
}
