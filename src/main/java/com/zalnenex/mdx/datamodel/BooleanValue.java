/*
 * Wraps one boolean as an expression value and applies logical and comparison operators against
 * another value. Every binary operator checks its operand in the same order: an error operand is
 * returned unchanged, a missing operand gets a fixed rule, an operand whose type has bit 0x100 is
 * read as a BooleanValue, and one with bit 0x80 is treated as numeric. Anything else yields an
 * ErrorValue carrying the boolean-argument message. Comparisons map true to 1 and false to 0
 * before comparing.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeMessage;

public class BooleanValue extends AbstractValue 
{
	private boolean mBooleanVal;
	
	public BooleanValue(boolean val)
	{
		mBooleanVal = val;
	}
	
	public BooleanValue(Boolean val)
	{
		// Unboxing throws NullPointerException when val is null.
		mBooleanVal = val.booleanValue();
	}
	
	public int getValueType()
	{
		// 256 equals 0x100, the bit every operator below tests to recognise a BooleanValue
		// operand, so the two must stay in step.
		return 256;
	}
	
	public Object getObjectValue()
	{
		// Returns the wrapper itself, not a Boolean.
		return this;
	}
	
	public boolean getVal()
	{
		return mBooleanVal;
	}
	
	public int getIntVal()
	{
		// Integer view used by the comparisons: true is 1 and false is 0, so true is greater than
		// false.
		return mBooleanVal ? 1 : 0;
	}
	
	public AbstractValue doExprAnd(AbstractValue operand)
	{
		if (operand.isErrorValue()) {
			return operand;
		}
		if (operand.isMissingValue()) {
			// A missing operand makes AND false whatever this value is.
			return new BooleanValue(false);
		}
		if ((operand.getValueType() & 0x100) != 0) {
			return new BooleanValue(getVal() && (((BooleanValue)operand).getVal()));
		}
		if ((operand.getValueType() & 0x80) != 0) {
			// Number() .and. Boolean()
			return operand.doExprAnd(this);
		}
		return new ErrorValue(16, CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
	}

	public AbstractValue doExprOr(AbstractValue operand)
	{
		if (operand.isErrorValue()) {
			return operand;
		}
		if (operand.isMissingValue()) {
			// For OR a missing operand acts as false, so this value is returned as is.
			return this;
		}
		if ((operand.getValueType() & 0x100) != 0) {
			return new BooleanValue(getVal() || (((BooleanValue)operand).getVal()));
		}
		if ((operand.getValueType() & 0x80) != 0) {
			// Number() .or. Boolean()
			return operand.doExprOr(this);
		}
		return new ErrorValue(16, CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
	}

	public AbstractValue doExprXor(AbstractValue operand)
	{
		if (operand.isErrorValue()) {
			return operand;
		}
		if (operand.isMissingValue()) {
			// XOR treats a missing operand as false in the same way, leaving this value unchanged.
			return this;
		}
		if ((operand.getValueType() & 0x100) != 0) {
			boolean v1 = getVal();
			boolean v2 = ((BooleanValue)operand).getVal();
			// True when exactly one side is true, the same as v1 != v2.
			boolean res = (v1 && !v2) || (v2 && !v1);
			return new BooleanValue(res);
		}
		if ((operand.getValueType() & 0x80) != 0) {
			// Number() .xor. Boolean()
			return operand.doExprXor(this);
		}
		return new ErrorValue(16, CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
	}

	public AbstractValue doExprNot()
	{
		return new BooleanValue(!getVal());
	}
	
	public AbstractValue equalTo(AbstractValue operand)
	{
		if (operand.isErrorValue()) {
			return operand;
		}
		if (operand.isMissingValue()) {
			// Equality treats a missing operand as false: true == missing gives false, and false
			// == missing gives true.
			return new BooleanValue(!getVal());
		}
		if ((operand.getValueType() & 0x100) != 0) {
			return new BooleanValue(getVal() == ((BooleanValue)operand).getVal());
		}
		if ((operand.getValueType() & 0x80) != 0) {
			// A numeric operand is compared through getInteger against 1 or 0, so true equals a
			// numeric 1 but not a 2.
			return new BooleanValue(getIntVal() == ((INumericValue)operand).getInteger());
		}
		return new ErrorValue(16, CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
	}

	public AbstractValue notEqualTo(AbstractValue operand)
	{
		if (operand.isErrorValue()) {
			return operand;
		}
		if (operand.isMissingValue()) {
			// The inverse of equalTo's missing rule, which comes out as this value itself.
			return new BooleanValue(getVal());
		}
		if ((operand.getValueType() & 0x100) != 0) {
			return new BooleanValue(getVal() != ((BooleanValue)operand).getVal());
		}
		if ((operand.getValueType() & 0x80) != 0) {
			return new BooleanValue(getIntVal() != ((INumericValue)operand).getInteger());
		}
		return new ErrorValue(16, CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
	}

	public AbstractValue lessThan(AbstractValue operand)
	{
		if (operand.isErrorValue()) {
			return operand;
		}
		if (operand.isMissingValue()) {
			// In ordering a missing operand counts as 0, so true < missing is 1 < 0, which is
			// false.
			return new BooleanValue(getIntVal() < 0);
		}
		if ((operand.getValueType() & 0x100) != 0) {
			return new BooleanValue(getIntVal() < ((BooleanValue)operand).getIntVal());
		}
		if ((operand.getValueType() & 0x80) != 0) {
			// For example, true < numeric 2 compares 1 < 2 and gives true.
			return new BooleanValue(getIntVal() < ((INumericValue)operand).getInteger());
		}
		return new ErrorValue(16, CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
	}

	public AbstractValue greaterThan(AbstractValue operand)
	{
		if (operand.isErrorValue()) {
			return operand;
		}
		if (operand.isMissingValue()) {
			return new BooleanValue(getIntVal() > 0);
		}
		if ((operand.getValueType() & 0x100) != 0) {
			return new BooleanValue(getIntVal() > ((BooleanValue)operand).getIntVal());
		}
		if ((operand.getValueType() & 0x80) != 0) {
			return new BooleanValue(getIntVal() > ((INumericValue)operand).getInteger());
		}
		return new ErrorValue(16, CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
	}

	public AbstractValue lessOrEqualTo(AbstractValue operand)
	{
		if (operand.isErrorValue()) {
			return operand;
		}
		if (operand.isMissingValue()) {
			return new BooleanValue(getIntVal() <= 0);
		}
		if ((operand.getValueType() & 0x100) != 0) {
			return new BooleanValue(getIntVal() <= ((BooleanValue)operand).getIntVal());
		}
		if ((operand.getValueType() & 0x80) != 0) {
			return new BooleanValue(getIntVal() <= ((INumericValue)operand).getInteger());
		}
		return new ErrorValue(16, CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
	}

	public AbstractValue greaterOrEqualTo(AbstractValue operand)
	{
		if (operand.isErrorValue()) {
			return operand;
		}
		if (operand.isMissingValue()) {
			return new BooleanValue(getIntVal() >= 0);
		}
		if ((operand.getValueType() & 0x100) != 0) {
			return new BooleanValue(getIntVal() >= ((BooleanValue)operand).getIntVal());
		}
		if ((operand.getValueType() & 0x80) != 0) {
			return new BooleanValue(getIntVal() >= ((INumericValue)operand).getInteger());
		}
		return new ErrorValue(16, CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
	}

}
