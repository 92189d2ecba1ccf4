package com.ibm.zalnenex.olap.api;

/**
 * Thrown when invalid parameters are passed into methods in the OLAP Services API
 * or an operation fails. The error keyword and optional text inserts are used to
 * build a localized message.
 */
public class OCException extends Exception {
    /**
     * Every constructor sets the keyword. textInserts stays null when the one-argument constructor
     * is used.
     */
    protected String returnInfo = "";
    protected Object textInserts[] = null;

    /**
     * Constructor.
     *
     * @param returnInfo The error keyword describing the error.
     */
    public OCException(String returnInfo) {
        this.returnInfo = returnInfo;
    }

    /**
     * Constructor that can provide text inserts to the error message.
     *
     * @param returnInfo The error keyword describing the error.
     * @param textInserts The values inserted into the error message.
     */
    public OCException(String returnInfo, Object[] textInserts) {
        this.returnInfo = returnInfo;
        this.textInserts = textInserts;
    }

    /**
     * Get the error keyword for the OCException
     */
    public String getReturnInfo() {
        return returnInfo;
    }

    /**
     * Get the text inserts for the error message as an Array of Objects
     */
    public Object[] getTextInserts() {
        return textInserts;
    }

    /**
     * Get the formatted message for the OCException
     */
    public String getMessage() {
        // The message is rebuilt on every call from the keyword and the inserts; it is not stored.
        return OCMessages.getMessage(returnInfo, textInserts);
    }
}
