/*
 * Wraps a string as an expression value: it compares, concatenates and rejects arithmetic and
 * logical operators. Comparisons go through one comparator shared by the whole process. That
 * comparator is built lazily from system properties, either as a binary ICU UTF-16 comparator or
 * as a frozen collator for the server locale, and it stays cached until resetStringComparator
 * clears it. Every binary operator first passes an error operand through unchanged and treats a
 * missing operand as the empty string. It then accepts only operands whose value type has the
 * string bit 0x200, and any other operand gives an ErrorValue with code 15.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.executor.ExecutionPlan;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.UTF16;

import java.util.Comparator;

public class StringValue extends AbstractValue implements IStringValue {
	/**
	 * Created on first call to getStringCollator with the server locale, and set back to null by
	 * resetStringComparator so the next call picks up a new locale.
	 */
	private static Collator mStringCollator = null;
	/**
	 * Ignore case is on only when the property is exactly "TRUE"; "true" leaves it off here,
	 * although the reset path compares without regard to case.
	 */
	private static final boolean mBinarySortIgnoreCase = System.getProperty("CubingStringSortOrder_IgnoreCase")
			== null ? false : ("TRUE".equals(System.getProperty("CubingStringSortOrder_IgnoreCase")) ? true : false);

    /**
     * Code point order is the default; only the exact value "FALSE" turns it off at class load.
     */
    private static final boolean mBinarySortCodePointCompare = System.getProperty("CubingStringSortOrder_CodePointCompare") 
			== null ? true : ("FALSE".equals(System.getProperty("CubingStringSortOrder_CodePointCompare")) ? false : true);
	
	/**
	 * An unset property gives 0. The exact value "EXCLUDE_SPECIAL_I" gives
	 * FOLD_CASE_EXCLUDE_SPECIAL_I, and any other value gives FOLD_CASE_DEFAULT.
	 */
	private static final int mBinarySortFoldOption = System.getProperty("CubingStringSortOrder_FoldOption")== null ? 0 : 
		("EXCLUDE_SPECIAL_I".equals(System.getProperty("CubingStringSortOrder_FoldOption")) ? UCharacter.FOLD_CASE_EXCLUDE_SPECIAL_I : UCharacter.FOLD_CASE_DEFAULT);
	
	/**
	 * One instance lives for the whole process: the reset methods change its options in place, and
	 * getStringComparator also uses it as its lock object.
	 */
	private static final UTF16.StringComparator mStringBinaryComparator = new UTF16.StringComparator(mBinarySortCodePointCompare, mBinarySortIgnoreCase, mBinarySortFoldOption);
	/**
	 * Volatile so the unsynchronized first check in getStringComparator sees a fully assigned
	 * comparator published by another thread.
	 */
	private static volatile Comparator mStringComparator = null;
	
    private String mString;
    
    public StringValue(String s) {
        mString = s;
    }
    
	/**
	 * Hands out a clone so callers can change strength or other settings without touching the
	 * cached collator; null comes back only if cloning fails.
	 */
	public static Collator getStringCollator() {
		if ( mStringCollator == null ) {
			mStringCollator = Collator.getInstance(CubeMessage.getServerLocale() );
		}

		try {
			return (Collator) mStringCollator.clone();
		} catch ( CloneNotSupportedException e ) {
			assert false;
		}	
		return null;		
	}
	
	public static Comparator getStringBinaryComparator() {		
		return mStringBinaryComparator;		
	}
	
	/**
	 * Double-checked lazy init: the inner null check stops two threads that both passed the outer
	 * one from building twice. Only the exact value "BINARY" selects the binary comparator;
	 * anything else, including unset, uses a frozen collator clone, so the shared instance cannot
	 * be changed.
	 */
	public static Comparator getStringComparator() {
		if (mStringComparator == null) {
			synchronized (mStringBinaryComparator) {
				if (StringValue.mStringComparator != null)
					return StringValue.mStringComparator;
				String sortType = System.getProperty( "CubingStringSortOrder" );
				if (sortType != null && sortType.equals("BINARY"))
					StringValue.mStringComparator = StringValue.getStringBinaryComparator();
				else 
					StringValue.mStringComparator = StringValue.getStringCollator().freeze();
			}		
		}
		return StringValue.mStringComparator;
	}
	
	/**
	 * After this, the next getStringComparator call reads the sort-order properties and locale
	 * again. The binary comparator is updated in place rather than replaced, because the field is
	 * final and serves as the lock.
	 */
	public static void resetStringComparator() {
		mStringComparator = null;
		mStringCollator = null;
		resetStringBinaryComparatorCodePointCompare();
		resetStringBinaryComparatorIgnoreCase();
	}
	
	private static void resetStringBinaryComparatorIgnoreCase() {		
		mStringBinaryComparator.setIgnoreCase(System.getProperty("CubingStringSortOrder_IgnoreCase")== null ? false : (("TRUE".equalsIgnoreCase(System.getProperty("CubingStringSortOrder_IgnoreCase"))) ? true : false),
				System.getProperty("CubingStringSortOrder_FoldOption")== null ? 0 : (("EXCLUDE_SPECIAL_I".equals(System.getProperty("CubingStringSortOrder_FoldOption"))) ? UCharacter.FOLD_CASE_EXCLUDE_SPECIAL_I : UCharacter.FOLD_CASE_DEFAULT));
	}
	private static void resetStringBinaryComparatorCodePointCompare() {		
		mStringBinaryComparator.setCodePointCompare(System.getProperty("CubingStringSortOrder_CodePointCompare") == null ? true : (("FALSE".equalsIgnoreCase(System.getProperty("CubingStringSortOrder_CodePointCompare"))) ? false : true) );
	}
	
	/**
	 * Upper-cases both strings in the server locale and then compares them with the active
	 * comparator. For example, "abc" and "ABC" both become "ABC", compare as 0 and give true.
	 */
	public static boolean equalsIgnoreCase ( String a, String b ) {				
		String ca = UCharacter.toUpperCase(CubeMessage.getServerLocale(), a);
		
		String cb = UCharacter.toUpperCase(CubeMessage.getServerLocale(), b);		
		
		int result = getStringComparator().compare( ca, cb);
		
		return ( result == 0);
	}
	
	public static String trimTrailing( String s) {
		// Strips only trailing U+0020 spaces, so "ab  " becomes "ab" while " ab\t" is unchanged.
		return s.replaceAll("[ ]+$", "");
	}
	
    public String getString() {
        return mString;
    }
    
    public String toString() {
        return mString;
    }
    
    public int getValueType() {
        // 512 is 0x200, the bit that the operators below test to recognise a string operand.
        return 512;
    }
    
    public Object getObjectValue() {
        // A missing value is reported as the shared ExecutionPlan.mMissing marker rather than its
        // string.
        if ( isMissingValue() ) return ExecutionPlan.mMissing;
        else return mString;
    }

    /**
     * A missing operand leaves the result equal to this value. For example, "ab" concatenated with
     * missing returns this same "ab" object rather than a copy.
     */
    public AbstractValue concat(AbstractValue v) {
        if ( v.isErrorValue() ) {
			return v;
        } else if ( v.isMissingValue() ) {
			return this;
		} else if ( ( v.getValueType() & 0x200 ) != 0 ) {
			return new StringValue( getString() + ((StringValue)v).getString() );
		} else {
			return new ErrorValue( 15,
                                   CubeMessage.getFormattedString("ERR_STRING_ARGUMENT") );
        }
    }

    /**
     * Missing compares as "", so under the active comparator "" < missing is false and "a" >
     * missing is false. The same error, missing, string and other branching is repeated by each
     * comparison below.
     */
    public AbstractValue lessThan(AbstractValue v) {
        if ( v.isErrorValue() ) {
            return v;
        } else if ( v.isMissingValue() ) {
            return new BooleanValue( getStringComparator().compare( getString(), "") < 0 );    
        } else if ((v.getValueType() & 0x200) != 0 ) {
            String rightVal = ((IStringValue)v).getString();
            return new BooleanValue( getStringComparator().compare(getString(), rightVal) < 0 );    
        } else {
            return new ErrorValue( 15, 
                                   CubeMessage.getFormattedString("ERR_STRING_ARGUMENT") );
        }
    }
    
    public AbstractValue greaterThan(AbstractValue v) {
        if ( v.isErrorValue() ) {
            return v;
        } else if ( v.isMissingValue() ) {
            return new BooleanValue( getStringComparator().compare( getString(), "") > 0 );    
        } else if ((v.getValueType() & 0x200) != 0 ) {
            String rightVal = ((IStringValue)v).getString();
            return new BooleanValue( getStringComparator().compare(getString(), rightVal) > 0 );    
        } else {
            return new ErrorValue( 15, 
                                   CubeMessage.getFormattedString("ERR_STRING_ARGUMENT") );
        }
    }
    
    public AbstractValue greaterOrEqualTo(AbstractValue v) {
        if ( v.isErrorValue() ) {
            return v;
        } else if ( v.isMissingValue() ) {
            return new BooleanValue( getStringComparator().compare( getString(), "") >= 0 );    
        } else if ((v.getValueType() & 0x200) != 0 ) {
            String rightVal = ((IStringValue)v).getString();
            return new BooleanValue( getStringComparator().compare(getString(), rightVal) >= 0 );    
        } else {
            return new ErrorValue( 15, 
                                   CubeMessage.getFormattedString("ERR_STRING_ARGUMENT") );
        }
    }
    
    public AbstractValue lessOrEqualTo(AbstractValue v) {
        if ( v.isErrorValue() ) {
            return v;
        } else if ( v.isMissingValue() ) {
            return new BooleanValue( getStringComparator().compare( getString(), "") <= 0 );    
        } else if ((v.getValueType() & 0x200) != 0 ) {
            String rightVal = ((IStringValue)v).getString();
            return new BooleanValue( getStringComparator().compare(getString(), rightVal) <= 0 );    
        } else {
            return new ErrorValue( 15, 
                                   CubeMessage.getFormattedString("ERR_STRING_ARGUMENT") );
        }
    }
    
    public AbstractValue equalTo(AbstractValue v) {
        if ( v.isErrorValue() ) {
            return v;
        } else if ( v.isMissingValue() ) {
            // Equality with a missing operand holds only when this string compares equal to ""
            // under the active comparator, which with a collator may also include strings that
            // differ only in ignorable characters.
            return new BooleanValue( getStringComparator().compare( getString(), "") == 0 );    
        } else if ((v.getValueType() & 0x200) != 0 ) {
            String rightVal = ((IStringValue)v).getString();
            return new BooleanValue( getStringComparator().compare(getString(), rightVal) == 0 );    
        } else {
            return new ErrorValue( 15, 
                                   CubeMessage.getFormattedString("ERR_STRING_ARGUMENT") );
        }
    }
    
    public AbstractValue notEqualTo(AbstractValue v) {
        if ( v.isErrorValue() ) {
            return v;
        } else if ( v.isMissingValue() ) {
            return new BooleanValue( getStringComparator().compare( getString(), "") != 0 );    
        } else if ((v.getValueType() & 0x200) != 0 ) {
            String rightVal = ((IStringValue)v).getString();
            return new BooleanValue( getStringComparator().compare(getString(), rightVal) != 0 );    
        } else {
            return new ErrorValue( 15, 
                                   CubeMessage.getFormattedString("ERR_STRING_ARGUMENT") );
        }
    }
    
    /**
     * The + operator on strings means concatenation, so it shares every rule of concat.
     */
    public AbstractValue add(AbstractValue v) {
        return concat(v);
    }
    
    /**
     * Arithmetic always yields error code 12, even for error or missing operands, which are not
     * passed through as they are in the comparisons.
     */
    public AbstractValue subtract(AbstractValue v) {
        return new ErrorValue( 12,
                               CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT") );
    }
    
    public AbstractValue multiply(AbstractValue v) {
        return new ErrorValue( 12,
                               CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT") );
    }
    
    public AbstractValue divide(AbstractValue v) {
        return new ErrorValue( 12,
                               CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT") );
    }
    
    public AbstractValue mod(AbstractValue v) {
        return new ErrorValue( 12,
                               CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT") );
    }
    
    // Logical operators are not defined for strings
    
    public AbstractValue doExprAnd(/*UNUSED*/ AbstractValue v) {
        // These return the same code 12 and numeric-argument message as the arithmetic operators.
        return new ErrorValue( 12,
                               CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT") );
    }
    public AbstractValue doExprOr(/*UNUSED*/ AbstractValue v) {
        return new ErrorValue( 12,
                               CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT") );
    }
    
    public AbstractValue doExprXor(/*UNUSED*/ AbstractValue v) {
        return new ErrorValue( 12,
                               CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT") );
    }
    
    public AbstractValue doExprNot(/*UNUSED*/ AbstractValue v) {
        return new ErrorValue( 12,
                               CubeMessage.getFormattedString("ERR_NUMERIC_ARGUMENT") );
    }

}
