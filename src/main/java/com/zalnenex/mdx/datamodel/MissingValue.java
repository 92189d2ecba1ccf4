/*
 * Stands for an absent cell value that can act as both a number and a string. In comparisons, a
 * missing value meets another missing value as equal. Against any other operand the call is turned
 * around and handed to that operand with the mirrored operator, so the other value's class decides
 * the result. In arithmetic and bitwise operations the missing side counts as zero. Error and
 * missing operands are returned unchanged, and an operand that is neither numeric nor boolean
 * produces error code 12.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeMessage;

public class MissingValue extends AbstractValue implements INumericValue, IStringValue {
  public MissingValue() {
    mIsMissingValue = true;
  }

  public int getValueType() {
    return 1920;
  }

  public Object getObjectValue() {
    return null;
  }

  /**
   * missing < x is evaluated as x > missing; for x = 5, NumericValue.greaterThan compares 5 > 0
   * and yields true.
   */
  public AbstractValue lessThan(AbstractValue val) {
    if (val.isMissingValue())
      return new BooleanValue(false);
    else
      return val.greaterThan(this);
  }

  public AbstractValue greaterThan(AbstractValue val) {
    if (val.isMissingValue())
      return new BooleanValue(false);
    else
      return val.lessThan(this);
  }

  /**
   * Two missing values are equal, so the inclusive comparisons give true and the strict ones give
   * false.
   */
  public AbstractValue greaterOrEqualTo(AbstractValue val) {
    if (val.isMissingValue())
      return new BooleanValue(true);
    else
      return val.lessOrEqualTo(this);
  }

  public AbstractValue lessOrEqualTo(AbstractValue val) {
    if (val.isMissingValue())
      return new BooleanValue(true);
    else
      return val.greaterOrEqualTo(this);
  }

  public AbstractValue equalTo(AbstractValue val) {
    // For a numeric x this becomes x == 0, so a missing value equals a zero.
    if (val.isMissingValue())
      return new BooleanValue(true);
    else
      return val.equalTo(this);
  }

  public AbstractValue notEqualTo(AbstractValue val) {
    if (val.isMissingValue())
      return new BooleanValue(false);
    else
      return val.notEqualTo(this);
  }

  /**
   * Numeric and string readers see zero and the empty string.
   */
  public double getDouble() {
    return 0;
  }

  public int getInteger() {
    return 0;
  }

  public String getString() {
    return "";
  }

  /**
   * Returns the other operand itself, so missing concatenated with a string yields that string and
   * missing + 7 yields the 7 operand.
   */
  public AbstractValue concat(AbstractValue v) {
    return v;
  }

  public AbstractValue add(AbstractValue v) {
    return v;
  }

  public AbstractValue subtract(AbstractValue v) {
    // Computes 0 - v in double; for v = 3 the result is -3.0. The test on bit 0x80 selects numeric
    // operands, and NumericValue reports type 128.
    if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x80) != 0)
      return new NumericValue(0 - ((INumericValue) v).getDouble());
    else if (v.isErrorValue() || v.isMissingValue())
      return v;
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue multiply(AbstractValue v) {
    if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x80) != 0)
      return new NumericValue(0 * ((INumericValue) v).getDouble());
    else if (v.isErrorValue() || v.isMissingValue())
      return v;
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue divide(AbstractValue v) {
    // For v = 4 the result is 0.0; for v = 0, double division gives NaN rather than an error
    // value.
    if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x80) != 0)
      return new NumericValue(0 / ((INumericValue) v).getDouble());
    else if (v.isErrorValue() || v.isMissingValue())
      return v;
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue mod(AbstractValue v) {
    if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x80) != 0)
      return new NumericValue(0 % ((INumericValue) v).getDouble());
    else if (v.isErrorValue() || v.isMissingValue())
      return v;
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  /**
   * The sign operators leave a missing value missing.
   */
  public AbstractValue negative() {
    return this;
  }

  public AbstractValue positive() {
    return this;
  }

  public AbstractValue doExprAnd(AbstractValue v) {
    // The numeric test runs before the boolean test, and both results are integer NumericValues
    // that are always 0, as 0 & n is 0.
    if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x80) != 0)
      return new NumericValue(0 & ((INumericValue) v).getInteger());
    else if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x100) != 0)
      return new NumericValue(0 & ((BooleanValue) v).getIntVal());
    else if (v.isErrorValue() || v.isMissingValue())
      return v;
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue doExprOr(AbstractValue v) {
    if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x80) != 0)
      return new NumericValue(0 | ((INumericValue) v).getInteger());
    else if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x100) != 0)
      return new NumericValue(0 | ((BooleanValue) v).getIntVal());
    else if (v.isErrorValue() || v.isMissingValue())
      return v;
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue doExprXor(AbstractValue v) {
    if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x80) != 0)
      return new NumericValue(0 ^ ((INumericValue) v).getInteger());
    else if (!v.isErrorValue() && !v.isMissingValue() && (v.getValueType() & 0x100) != 0)
      return new NumericValue(0 ^ ((BooleanValue) v).getIntVal());
    else if (v.isErrorValue() || v.isMissingValue())
      return v;
    else
      return new ErrorValue(12, CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT"));
  }

  public AbstractValue doExprNot() {
    // ~0 is -1, so NOT applied to a missing value yields -1.
    return new NumericValue(~0);
  }
}
