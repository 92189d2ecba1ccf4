/*
 * Arithmetic is always carried out in double, so the result boxes a Double even when both operands
 * hold Integer. Bitwise operators first truncate to int. An error operand is returned as it is. A
 * missing operand counts as zero, and addition or subtraction with one returns this object.
 * Comparisons also accept booleans through getIntVal, and any other operand yields error code 12.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeMessage;

/**
 A value object representing a number, used in place of the
 primitive data types such as int or double.
 Handles the arithmetic, comparison and bitwise numeric operations.
 */
public class NumericValue extends AbstractValue implements INumericValue {

  private Number mNumVal;
  /**
   * One shared instance built at class load, with code 11 and the ERR_NUMBER message.
   */
  static public ErrorValue mErrorValue =
          new ErrorValue(11, CubeMessage.getFormattedString("ERR_NUMBER"));

  /**
   * Boxed as Integer, so getObjectValue returns an Integer and toString prints "5" rather than
   * "5.0".
   */
  public NumericValue(int num) {
    mNumVal = new Integer(num);
  }

  public NumericValue(double num) {
    mNumVal = new Double(num);
  }

  public NumericValue(Number num) {
    mNumVal = num;
  }

  /**
   * intValue truncates a Double toward zero: 2.9 gives 2 and -2.9 gives -2.
   */
  public int getInteger() {
    return mNumVal.intValue();
  }

  public double getDouble() {
    return mNumVal.doubleValue();
  }

  /**
   * 128 is bit 0x80, the bit the operand checks in this class and in MissingValue test.
   */
  public int getValueType() {
    return 128;
  }

  public Object getObjectValue() {
    return mNumVal;
  }

  public String toString() {
    return mNumVal.toString();
  }

  /**
   * The order of checks matters: an error wins over everything else, and a missing operand leaves
   * this unchanged. Integer 2 + Integer 3 produces Double 5.0, which prints as "5.0".
   */
  public AbstractValue add(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return this;
    else if ((val.getValueType() & 0x80) != 0)
      return new NumericValue(getDouble() + ((INumericValue) val).getDouble());
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue subtract(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return this;
    else if ((val.getValueType() & 0x80) != 0)
      return new NumericValue(getDouble() - ((INumericValue) val).getDouble());
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  /**
   * Treats a missing operand as 0, so 7 * missing gives 0.0.
   */
  public AbstractValue multiply(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return new NumericValue(getDouble() * 0);
    else if ((val.getValueType() & 0x80) != 0)
      return new NumericValue(getDouble() * ((INumericValue) val).getDouble());
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  /**
   * Both the missing branch and a numeric zero divisor use double division, which gives Infinity,
   * -Infinity or NaN (for 0/0) rather than an error value.
   */
  public AbstractValue divide(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return new NumericValue(getDouble() / 0);
    else if ((val.getValueType() & 0x80) != 0)
      return new NumericValue(getDouble() / ((INumericValue) val).getDouble());
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  /**
   * x % 0 in double is NaN, so mod by a missing value yields NaN.
   */
  public AbstractValue mod(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return new NumericValue(getDouble() % 0);
    else if ((val.getValueType() & 0x80) != 0)
      return new NumericValue(getDouble() % ((INumericValue) val).getDouble());
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue negative() {
    // Builds a new Double; for 0 the result is 0.0 - 0.0 = 0.0, not -0.0.
    return new NumericValue(0.0 - getDouble());
  }

  public AbstractValue positive() {
    return this;
  }

  /**
   * A missing operand counts as 0, so -1 < missing is true. A boolean operand is compared through
   * its getIntVal number.
   */
  public AbstractValue lessThan(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return new BooleanValue(getDouble() < 0);
    else if ((val.getValueType() & 0x80) != 0)
    {
      double val2 = ((INumericValue) val).getDouble();
      return new BooleanValue(getDouble() < val2);
    } else if ((val.getValueType() & 0x100) != 0)
    {
      double val2 = ((BooleanValue) val).getIntVal();
      return new BooleanValue(getDouble() < val2);
    } else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue greaterThan(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return new BooleanValue(getDouble() > 0);
    else if ((val.getValueType() & 0x80) != 0) {
      double val2 = ((INumericValue) val).getDouble();
      return new BooleanValue(getDouble() > val2);
    } else if ((val.getValueType() & 0x100) != 0) {
      double val2 = ((BooleanValue) val).getIntVal();
      return new BooleanValue(getDouble() > val2);
    } else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue lessOrEqualTo(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return new BooleanValue(getDouble() <= 0);
    else if ((val.getValueType() & 0x80) != 0) {
      double val2 = ((INumericValue) val).getDouble();
      return new BooleanValue(getDouble() <= val2);
    } else if ((val.getValueType() & 0x100) != 0) {
      double val2 = ((BooleanValue) val).getIntVal();
      return new BooleanValue(getDouble() <= val2);
    } else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue greaterOrEqualTo(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return new BooleanValue(getDouble() >= 0);
    else if ((val.getValueType() & 0x80) != 0) {
      double val2 = ((INumericValue) val).getDouble();
      return new BooleanValue(getDouble() >= val2);
    } else if ((val.getValueType() & 0x100) != 0) {
      double val2 = ((BooleanValue) val).getIntVal();
      return new BooleanValue(getDouble() >= val2);
    } else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  /**
   * Uses exact double equality, so NaN never equals anything, including itself.
   */
  public AbstractValue equalTo(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return new BooleanValue(getDouble() == 0);
    else if ((val.getValueType() & 0x80) != 0) {
      double val2 = ((INumericValue) val).getDouble();
      return new BooleanValue(getDouble() == val2);
    } else if ((val.getValueType() & 0x100) != 0) {
      double val2 = ((BooleanValue) val).getIntVal();
      return new BooleanValue(getDouble() == val2);
    } else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue notEqualTo(AbstractValue val) {
    if (val.isErrorValue())
      return val;
    else if (val.isMissingValue())
      return new BooleanValue(getDouble() != 0);
    else if ((val.getValueType() & 0x80) != 0) {
      double val2 = ((INumericValue) val).getDouble();
      return new BooleanValue(getDouble() != val2);
    } else if ((val.getValueType() & 0x100) != 0) {
      double val2 = ((BooleanValue) val).getIntVal();
      return new BooleanValue(getDouble() != val2);
    } else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  /**
   * Both sides are truncated to int first: 6.7 AND 3 becomes 6 & 3 = 2. A missing operand gives 0.
   */
  public AbstractValue doExprAnd(AbstractValue v) {
    if (v.isErrorValue())
      return v;
    else if (v.isMissingValue())
      return new NumericValue(getInteger() & 0);
    else if ((v.getValueType() & 0x80) != 0)
      return new NumericValue(getInteger() & ((INumericValue) v).getInteger());
    else if ((v.getValueType() & 0x100) != 0)
    {
      int val2 = ((BooleanValue) v).getIntVal();
      return new NumericValue(getInteger() & val2);
    } else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  /**
   * With a missing operand the result is just the truncated int of this value.
   */
  public AbstractValue doExprOr(AbstractValue v) {
    if (v.isErrorValue())
      return v;
    else if (v.isMissingValue())
      return new NumericValue(getInteger() | 0);
    else if ((v.getValueType() & 0x80) != 0)
      return new NumericValue(getInteger() | ((INumericValue) v).getInteger());
    else if ((v.getValueType() & 0x100) != 0)
    {
      int val2 = ((BooleanValue) v).getIntVal();
      return new NumericValue(getInteger() | val2);
    } else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  /**
   * XOR with 0 leaves the truncated int value unchanged.
   */
  public AbstractValue doExprXor(AbstractValue v) {
    if (v.isErrorValue())
      return v;
    else if (v.isMissingValue())
      return new NumericValue(getInteger() ^ 0);
    else if ((v.getValueType() & 0x80) != 0)
      return new NumericValue(getInteger() ^ ((INumericValue) v).getInteger());
    else if ((v.getValueType() & 0x100) != 0)
    {
      int val2 = ((BooleanValue) v).getIntVal();
      return new NumericValue(getInteger() ^ val2);
    } else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  /**
   * Bitwise complement of the truncated int: 5 gives -6.
   */
  public AbstractValue doExprNot() {
    return new NumericValue(~getInteger());
  }
}
