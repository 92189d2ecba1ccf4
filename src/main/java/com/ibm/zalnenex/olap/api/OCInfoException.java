package com.ibm.zalnenex.olap.api;

/**
 * An information exception used internally
 */

class OCInfoException extends OCException {
    /**
     * Stays null unless set by one of the two constructors that take a type, or by setType.
     * getMessage does not use it; the type is only read through getType.
     */
    private String type = null;

    /**
     * Constructs an instance of OCInfoException.
     *
     * @param returnInfo the return information.
	 */
    OCInfoException(String returnInfo) {
        super(returnInfo);
    }
    
    /**
     * Constructs an instance of OCInfoException.
     *
     * @param returnInfo the return information.
	 * @param textInserts the textInserts.
     */
    OCInfoException(String returnInfo, Object[] textInserts) {
    	super(returnInfo, textInserts);
    }
    
    /**
     * Constructs an instance of OCInfoException.
     *
     * @param returnInfo the return information.
	 * @param type a type of information.
     */
    OCInfoException(String returnInfo, String type) {
        super(returnInfo);
        this.type = type;
    }
    
    /**
     * Constructs an instance of OCInfoException.
     *
     * @param returnInfo the return information.
     * @param textInserts the textInserts.
	 * @param type a type of information.
     */
    OCInfoException(String returnInfo, Object[] textInserts, String type) {
    	super(returnInfo, textInserts);
        this.type = type;
    }

    // Builds the message text from the return information and its inserts.
    public String getMessage(){
    	return OCMessages.getApiMessage(returnInfo, textInserts);
    }
    
    /**
     * @param type a type of information.
     */
    public void setType(String type) { this.type = type; }
    
    /**
     * @return a type of information.
     */
    public String getType() { return this.type; }
}
