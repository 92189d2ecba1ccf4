package com.zalnenex.mdx.datamodel;

/**
 * Data model class for a cell.
 *
 */
public abstract class AbstractCellValue extends AbstractValue
{
	private AxisTuple mCoordinate;
	private AbstractValue mValue;

	/**
	 * Creates a cell value at the given coordinate, holding the given value.
	 */
	protected AbstractCellValue(AxisTuple coordinate, AbstractValue value)
	{
		mCoordinate = coordinate;
		mValue = value;
	}

	/* (non-Javadoc)
	 * @see com.zalnenex.mdx.datamodel.AbstractValue#getValueType()
	 */
	public int getValueType()
	{
		return VALUE_CELL;
	}

	/**
	 * Returns the cell type of this value.
	 *
	 */
	public int getCellType()
	{
		return mValue.getValueType();
	}

	/**
	 * Returns the cell coordinate (tuple) of this value.
	 *
	 */
	public AxisTuple getCoordinate()
	{
		return mCoordinate;
	}

	/**
	 * Returns the value stored of this value.
	 *
	 */
	public AbstractValue getValue()
	{
		return mValue;
	}

	/*
	 * Verify that the value of the cell is either null
	 *   or of a known type.
	 */
	public void verifyCellValueType()
	{
		assert (mValue == null) ||
			(mValue.getValueType() == VALUE_NUMERIC) ||
			(mValue.getValueType() == VALUE_STRING) ||
			(mValue.getValueType() == VALUE_DATE);
	}
}
