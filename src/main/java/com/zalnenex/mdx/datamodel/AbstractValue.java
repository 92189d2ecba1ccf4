/*
 * Defines the root of the value model: every value reports its type as one bit from the constants
 * below, so several types can be joined into one mask with | and tested with &. The class also
 * turns such a mask into readable text through CubeMessage keys, maps JDBC column types onto these
 * bits, and holds missing and error flags for subclasses. Its operator methods are defaults that
 * yield null, so an expression may only call an operator on a value whose class overrides it.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeMessage;

import java.sql.Types;

/**
 * Base data model class for a value.
 *
 */
public abstract class AbstractValue
{
	/**
	 * Zero holds no bit, so it passes no & test and generateValueTypeString appends nothing for
	 * it.
	 */
	public static final int VALUE_UNKNOWN = 0;
	public static final int VALUE_CUBE = 1 << 0;
	public static final int VALUE_DIMENSION = 1 << 1;
	public static final int VALUE_HIERARCHY = 1 << 2;
	public static final int VALUE_LEVEL = 1 << 3;
	public static final int VALUE_MEMBER = 1 << 4;
	public static final int VALUE_SET = 1 << 5;
	public static final int VALUE_TUPLE = 1 << 6;
	public static final int VALUE_NUMERIC = 1 << 7;
	public static final int VALUE_BOOLEAN = 1 << 8;
	public static final int VALUE_STRING = 1 << 9;
	public static final int VALUE_DATE = 1 << 10;
	public static final int VALUE_CELL = 1 << 11;
    public static final int VALUE_CALCULATED_MEMBER = 1 << 12;
    public static final int VALUE_NAMED_SET = 1 << 13;
    public static final int VALUE_ARRAY_ARRAY = 1 << 14;

    // value type for a cached cube
    public static final int VALUE_CUBE_CACHE = 1 << 15;

	// value type for an error
	public static final int VALUE_ERROR = 1<<16;

	// location value types
	public static final int VALUE_IDX_LOCATION = 1<<17;
	public static final int VALUE_MEM_LOCATION = 1<<18;

	// a missing value may stand for any of the scalar types
	public static final int VALUE_MISSING = VALUE_NUMERIC | VALUE_BOOLEAN | VALUE_STRING | VALUE_DATE;

	/*
	 * various flags describing the state of the value
	 */
	protected boolean mIsMissingValue = false;
	/**
	 * Both flags start false and, being protected, can be set only by subclasses or classes in
	 * this package; the two getters below report them.
	 */
	protected boolean mIsErrorValue = false;

    public boolean isMissingValue() { return mIsMissingValue; }
    public boolean isErrorValue() { return mIsErrorValue; }

	// value types that are sets, including named sets
	public final static int SetTypes()
	{
	    // Mask for asking whether a type is any kind of set: (VALUE_NAMED_SET & SetTypes()) != 0
	    // is true, while VALUE_TUPLE & SetTypes() gives 0.
	    return VALUE_SET | VALUE_NAMED_SET;
	}

	/**
	 * Returns the value type of this value.
	 *
	 */
	public abstract int getValueType();
	/**
	 * Returns the object representation of this value.
	 *
	 */
	public abstract Object getObjectValue();

	/**
	 * Appends the string representation of the given value type to the buffer.
	 *
	 */
	public static void generateValueTypeString(int valueType, StringBuffer buffer)
	{
		// Records whether a name has been appended yet, so the ", " separator goes only between
		// names and never before the first.
		boolean comma = false;

		// Each test looks at one bit. Bits are visited in rising order except boolean, which is
		// checked last, and no name is appended for the array-of-arrays, cube cache, error or
		// location bits.
		if ((valueType & VALUE_CUBE) != 0)
		{
			buffer.append(CubeMessage.getString("CMP_TYPECUBE"));
			comma = true;
		}
		if ((valueType & VALUE_DIMENSION) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPEDIMENSION"));
			comma = true;
		}
		if ((valueType & VALUE_HIERARCHY) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPEHIERARCHY"));
			comma = true;
		}
		if ((valueType & VALUE_LEVEL) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPELEVEL"));
			comma = true;
		}
		if ((valueType & VALUE_MEMBER) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPEMEMBER"));
			comma = true;
		}
		if ((valueType & VALUE_SET) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPESET"));
			comma = true;
		}
		if ((valueType & VALUE_TUPLE) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPETUPLE"));
			comma = true;
		}
		if ((valueType & VALUE_NUMERIC) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPENUMERIC"));
			comma = true;
		}
		if ((valueType & VALUE_STRING) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPESTRING"));
			comma = true;
		}
		if ((valueType & VALUE_DATE) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPEDATE"));
			comma = true;
		}
		if ((valueType & VALUE_CELL) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPECELL"));
			comma = true;
		}
    	if ((valueType & VALUE_CALCULATED_MEMBER) != 0)
    	{
    		if (comma)
    			buffer.append(", ");
    		buffer.append(CubeMessage.getString("CMP_TYPECALCMEMBER"));
    		comma = true;
    	}
    	if ((valueType & VALUE_NAMED_SET) != 0)
        {
            if (comma)
                buffer.append(", ");
            buffer.append(CubeMessage.getString("CMP_TYPENAMEDSET"));
            comma = true;
        }
		// Boolean is the final test, so comma needs no update afterwards. For VALUE_MISSING the
		// buffer receives the numeric, string, date and boolean names in that order, joined by ",
		// ".
		if ((valueType & VALUE_BOOLEAN) != 0)
		{
			if (comma)
				buffer.append(", ");
			buffer.append(CubeMessage.getString("CMP_TYPEBOOLEAN"));
		}
	}

	/**
	 * Return the AbstractValue type value that corresponds best to the given
	 * JDBC column type.
	 *
	 */
	 public static int sqlTypeToEngineType(int sqlType)
	 {
		 int valueType;

		 // Several JDBC types fold onto one engine type; any type not listed, such as TIMESTAMP or
		 // BOOLEAN, falls to VALUE_UNKNOWN, which callers must be ready to handle.
		 switch (sqlType)
		 {
		 case Types.BIT:
			 valueType = AbstractValue.VALUE_BOOLEAN;
			 break;

		 case Types.TINYINT:
		 case Types.BIGINT:
		 case Types.NUMERIC:
		 case Types.DECIMAL:
		 case Types.INTEGER:
		 case Types.SMALLINT:
		 case Types.FLOAT:
		 case Types.REAL:
		 case Types.DOUBLE:
			 valueType = AbstractValue.VALUE_NUMERIC;
			 break;

		 case Types.LONGVARCHAR:
	     case Types.CHAR:
		 case Types.VARCHAR:
			 valueType = AbstractValue.VALUE_STRING;
			 break;

	     case Types.DATE:
		 	 valueType = AbstractValue.VALUE_DATE;
		 	 break;

		 default:
			 valueType = AbstractValue.VALUE_UNKNOWN;
		 }
		 return valueType;
	}

	/*
	 * Conditional (or relational) operators
	 */
    public AbstractValue lessThan(AbstractValue arg)
    {
        // Default for classes that do not support comparison: with assertions enabled the call
        // fails, otherwise it returns null. Every operator default below behaves the same way, so
        // a caller must either check for null or call these only on types that override them.
        assert false ;
        return null;
    }
    public AbstractValue greaterThan(AbstractValue arg)
    {
        assert false ;
        return null;
    }
    public AbstractValue greaterOrEqualTo(AbstractValue arg)
    {
        assert false ;
        return null;
    }
    public AbstractValue lessOrEqualTo(AbstractValue arg)
    {
        assert false ;
        return null;
    }
    public AbstractValue equalTo(AbstractValue arg)
    {
        assert false ;
        return null;
    }
    public AbstractValue notEqualTo(AbstractValue arg)
    {
        assert false ;
        return null;
    }

    /*
     * Arithmetic operators and functions
     */
    public AbstractValue add(AbstractValue arg)
    {
        // Arithmetic defaults follow the same rule: an assertion failure when assertions are on,
        // otherwise a null result.
        assert false;
        return null;
    }
    public AbstractValue subtract(AbstractValue arg)
    {
        assert false ;
        return null;
    }
    public AbstractValue multiply(AbstractValue arg)
    {
        assert false ;
        return null;
    }
    public AbstractValue divide(AbstractValue arg)
    {
        assert false ;
        return null;
    }
    public AbstractValue mod(AbstractValue arg)
    {
        assert false ;
        return null;
    }
    public AbstractValue positive()
    {
        assert false ;
        return null;
    }
    public AbstractValue negative()
    {
        assert false ;
        return null;
    }

	/*
	 * Logical operators and functions
	 */
	public AbstractValue doExprAnd(AbstractValue arg)
	{
		// Logical defaults follow the same rule; doExprNot, like positive and negative above,
		// takes no argument and acts on this value alone.
		assert false ;
		return null;
	}
	public AbstractValue doExprOr(AbstractValue arg)
	{
		assert false ;
		return null;
	}
	public AbstractValue doExprXor(AbstractValue arg)
	{
		assert false ;
		return null;
	}
	public AbstractValue doExprNot()
	{
		assert false ;
		return null;
	}

}
