package com.zalnenex.mdx.datamodel;

import java.util.Date;

public class DateValue extends AbstractValue implements IDateValue {
    private Date mDate;

    public DateValue(Date d) {
        mDate = d;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Construct string representation of this value object.
     */
    public String toString() {
        // String concatenation gives "null" for a null date instead of throwing.
        return "" + mDate;
    }

    /**
     * Returns the value type
     * @return datatype of value
     */
    public int getValueType() {
        return 1024;
    }

    /**
     * Returns the value as a java object
    */
    public Object getObjectValue(){
    	return mDate;
    }

}
