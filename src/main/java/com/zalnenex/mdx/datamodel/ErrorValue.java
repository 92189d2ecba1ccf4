package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.IErrorValue;

/**
 *  Special value type representing error results from expression evaluation
 */
public class ErrorValue extends AbstractValue implements IErrorValue {

	/**
	 * Text shown wherever an error value is printed.
	 */
	public static final String errorValue = "#ERR";
	
	/**
	 * Codes for mErrorType. The constructors do not check that a passed code is one of these.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_INFINITE_RECURSION = 2;
	public static final int ERROR_PROPERTY_DOES_NOT_EXIST = 3;
	public static final int ERROR_ORDERING_UNKNOWN = 4;
	public static final int ERROR_NUMERIC_EXPRESSION_EVALUATION = 5;
	public static final int ERROR_STRING_EXPRESSION_EVALUATION = 6;
	public static final int ERROR_INCOMPATIBLE_AGGREGATION_ARGUMENT = 7;
	public static final int ERROR_NULL_FUNCTION_ARGUMENT = 8;
	public static final int ERROR_EXPRESSION_COMPOSITION = 9;
	public static final int ERROR_STRING = 10;
	public static final int ERROR_NUMBER = 11;
	public static final int ERROR_NUMERIC_ARGUMENT = 12;
	public static final int ERROR_INVALID_FUNCTION_ARGUMENT = 13;
	public static final int ERROR_LEVEL_TYPE_NOT_FOUND = 14;
	public static final int ERROR_STRING_ARGUMENT = 15;
	public static final int ERROR_BOOLEAN_ARGUMENT = 16;
	public static final int ERROR_CELL_EXPRESSION_EVALUATION = 17;
	public static final int ERROR_AGGREGATE_FUNCTION_HAS_CALCULATED_MEASURE = 18;

	
	private int mErrorType;
	
	private String mErrorMsg;

	/** Constructor
	 *  @param errType, one of the enum defined in this class
	 */
	public ErrorValue(int errType) {
		super();
		mErrorType =errType;
		// An empty message rather than null. The two-argument constructor stores errMsg as given.
		mErrorMsg = "";
		mIsErrorValue = true;
	}
	
	/** Constructor
	 *  @param errType, one of the enum defined in this class
	 *  @param errMsg, an error message describing the error in detail
	 */
	public ErrorValue(int errType, String errMsg) {
		super();
		mErrorType = errType;
		mErrorMsg = errMsg;
		mIsErrorValue = true;
	}
	
	public int getValueType() {
		// The value type of an error value, not the error type.
		return 65536;
	}
	/**
	 * Return the object value, which is this error value itself.
	 * @return Object value
	 */
	public Object getObjectValue()
	{
		// Returns itself, so code that unwraps the object still holds an error value.
		return this;
	}
	
    /** returns the message explaining the error in detail 
     */
	public String getErrorMsg() {
		return mErrorMsg;
	}
	 
    /** @return the string representation of the #ERR value 
     */
	public String toString()
	{
		return errorValue;
	}
	/**
		* Less Than
		* if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		* @return this error value.
		*/
		public AbstractValue lessThan(AbstractValue valB)
		
		{
			return this;
		}
		/**
		* Greater Than
		* If either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		* @return this error value.
		*/
		public AbstractValue greaterThan(AbstractValue valB)
		{
			return this;
		}
		/**
		* Greater Or Equal To
		* if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		* @return this error value.
		*/
		public AbstractValue greaterOrEqualTo(AbstractValue valB)
		{
			return this;
		}
		/**
		* Less Or Equal To
		* if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		* @return this error value.
		*/
		public AbstractValue lessOrEqualTo(AbstractValue valB)
		{
			return this;
		}
		/**
		* Equal To
		* if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		* @return this error value.
		*/
		public AbstractValue equalTo(AbstractValue valB)
		{
			return this;
		}
		/**
		* Not Equal To
		* if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		* @return this error value.
		*/
		public AbstractValue notEqualTo(AbstractValue valB)
		{
			return this;
		}
		/**
		* Addition
		*  if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		*/
		public AbstractValue add(AbstractValue valB)
		{
			return this;
		}
		/**
		* Subtraction
		* if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		*/
		public AbstractValue subtract(AbstractValue valB)
		{
			return this;
		}
		/**
		* Multiplication
		*  if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		*/
		public AbstractValue multiply(AbstractValue valB)
		{
			return this;
		}
		/**
		* Division
		*  if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		*/
		public AbstractValue divide(AbstractValue valB)
		{
			return this;
		}
		
		/**
		* Modulo operator
		*  if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		*/
		public AbstractValue mod(AbstractValue valB)
		{
			return this;
		}
		
		/**
		* + sign on a number
		*/
		public AbstractValue positive()
		{
			return this;
		}

		/**
		* - sign on a number
		*/
		public AbstractValue negative()
		{
			return this;
		}
		
		/**
		* Boolean And operator
		* if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		*/
		public AbstractValue doExprAnd(AbstractValue valB)
		{
			return this;
		}
		
		/**
		* Boolean Or operator
		* if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		*/
		public AbstractValue doExprOr(AbstractValue valB)
		{
			return this;
		}
		
		/**
		* Boolean Xor operator
		* if either operand is error value, the result is error value
		* @param valB The other arithmetic value.
		*/
		public AbstractValue doExprXor(AbstractValue valB)
		{
			return this;
		}
		
		/**
		* Boolean Not operator
		*/
		public AbstractValue doExorNot()
		{
			return this;
		}
}
