package com.zalnenex.mdx.datamodel;

/**
 * Data model class for an array of arrays of AbstractValues.
 *
 */
public class ArrayArrayValue extends AbstractValue
{
	private AbstractValue[][] mArray;

	/**
	 * Constructor to build from <code>AbstractValue[][]</code>.
	 *
	 */
	public ArrayArrayValue(AbstractValue[][] array)
	{
		// Keeps the caller's array itself, so later changes to it are seen through getArray and
		// getObjectValue.
		mArray = array;
	}

	/**
	 * Constructor to build from int[][].
	 *
	 */
	public ArrayArrayValue(int[][] array)
	{
		// Rows may have different lengths; every int becomes its own NumericValue.
		mArray = new AbstractValue[array.length][];

		for (int i = 0; i < array.length; i++)
		{
			mArray[i] = new AbstractValue[array[i].length];

			for (int j = 0; j < array[i].length; j++)
			{
				mArray[i][j] = new NumericValue(array[i][j]);
			}
		}
	}

	/**
	 * Constructor to build from String[][].
	 *
	 */
	public ArrayArrayValue(String[][] array)
	{
		mArray = new AbstractValue[array.length][];

		for (int i = 0; i < array.length; i++)
		{
			mArray[i] = new AbstractValue[array[i].length];

			for (int j = 0; j < array[i].length; j++)
			{
				mArray[i][j] = new StringValue(array[i][j]);
			}
		}
	}

	/**
	 * Returns the size of this array of arrays.
	 *
	 */
	public int getLength()
	{
		return mArray.length;
	}

	/* (non-Javadoc)
	 * @see com.zalnenex.mdx.datamodel.AbstractValue#getValueType()
	 */
	public int getValueType()
	{
		return VALUE_ARRAY_ARRAY;
	}

	/**
	 * Returns the array.
	 *
	 */
	public AbstractValue[][] getArray()
	{
		return mArray;
	}

	/* (non-Javadoc)
	 * @see com.zalnenex.mdx.datamodel.AbstractValue#getObjectValue()
	 */
	public Object getObjectValue()
	{
	    return mArray;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		String ret = "[";

		for (int i = 0; i < mArray.length; i++)
		{
			// Each row prints through the array's own toString, not its elements. Two rows give
			// "[r0][r1][]", and an empty array gives "[]".
			ret += mArray[i].toString() + "][";
		}

		ret += "]";

		return ret;
	}
}
