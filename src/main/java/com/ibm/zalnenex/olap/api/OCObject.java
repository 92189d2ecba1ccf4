package com.ibm.zalnenex.olap.api;

import java.util.Vector;

/**
 * Defines base class for all OLAP Center classes.  All OLAP Center objects can have a name. 
 * There are different types of OCObjects including metadata objects, parameters, and container
 * helpers.
 */
public abstract class OCObject {



	/**
	 * Import status codes. NEW_OBJECT_IN_GUI and NO_STATUS have no import text.
	 */
	public static final int NO_STATUS = 0;
    public static final int NEW_OBJECT = 1;
    public static final int EXISTING_OBJECT = 2;
    public static final int NOT_IMPORTED_OBJECT = 3;
    public static final int NEW_OBJECT_IN_GUI = 4;
    
    /**
     * Static, so shared by every object. The leading four spaces separate the text from the name
     * in toString.
     */
    private static String newObjectText = "    (New)";
    private static String existingObjectText = "    (Existing)";
    private static String notImportedObjectText = "    (Not imported)";
    
    protected String name = null;
    /**
     * Holds OCObjectActionListener instances. Order of adding is order of notification.
     */
    protected Vector actionListeners = new Vector();
    
    // A status to indicate whether the metaobject has not been imported,
    // already existed, or is a new import -- default to NO_STATUS.
    private int importStatus = NO_STATUS;
    
    /*
     * Creates an object, but does not verify that this
     * object can be added to any other objects nor does it
     * notify those that this object is being added to.
     *
     * @param name the name of the object
     */
    protected OCObject(String name) {
        this.name = name;
    }
    
    /** Returns the name of the OLAP Center object */
    public String getName() {
        return name;
    }
    
    /** Returns the name of the OLAP Center object qualified with the schema name */
    public String getQualifiedName()
    {
    	return name;
    }
    
    /** Compares this object with another object */
    public boolean equals(Object obj) {
        if (obj instanceof OCObject) {
            if (!((OCObject)obj).name.equals(name)) {
                return false;
            }
            else {
                return true;
            }
        }
        return false;
    }
    
    /** Returns a hash code consistent with equals */
    public int hashCode() {
        // Same name gives the same hash, which matches equals in this class. A null name hashes to
        // 0.
        return (name == null) ? 0 : name.hashCode();
    }
    
    /**
     * @param listener the object that should listen for this
     * object being deleted, updated, or having objects added
     * or removed from it. 
     */
    public void addOCObjectActionListener(OCObjectActionListener listener) {
        actionListeners.add(listener);
    }
    
    /**
     * @param listener the object that has been listening and should
     * stop listening for this object being deleted, updated, or
     * having objects added or removed from it. 
     */
    public void removeOCObjectActionListener(OCObjectActionListener listener) {
        actionListeners.removeElement(listener);
    }
    
    
    public String toString() {
    	return name;
    }  
    
    /**
     * @return an integer to indicater whether the object exists, is new,
     * or hasn't been imported -- default is NO_STATUS
     */ 
    public int getImportStatus() {
    	return importStatus;
    }
    
    /**
     * Set a status to indicate whether the metaobject has not been imported,
     * already existed, or is a new import.
     *
     * @param importStatus an int to indicate the status of a metaobject.
     * The possible values are:
     * <ul>
     * <li>NO_STATUS - just the name of the object - the default value.
     * <li>EXISTING_OBJECT - indicates that the object already exists.
     * <li>NEW_OBJECT - indicates that the object is a new object.
     * <li>NOT_IMPORTED_OBJECT - indicates that the object hasn't been imported.
     * </ul>
     */
    public void setImportStatus(int importStatus) {
    	this.importStatus = importStatus;
    }
    
    /**
     * @return any text that is needed to differentiate this object from other
     * with the same name and/or schema.
     */ 
    public String getImportText() {
    	// Any status other than the three import states gives "".
    	if (importStatus == NEW_OBJECT) {
			return newObjectText;
    	}
    	else if (importStatus == EXISTING_OBJECT) {
			return existingObjectText;
    	}
    	else if (importStatus == NOT_IMPORTED_OBJECT) {
			return notImportedObjectText;
    	}
    	else {
    	   return "";
    	}
    }
    
    /**
     * Changes the text for all objects at once. Other status values are ignored. For example,
     * "(New)" becomes "    (New)".
     */
    public static void setImportStatusString(int importStatus, String importString) {
    		if (importStatus == NEW_OBJECT) {
    			newObjectText = "    " + importString;
    		}
    		else if (importStatus == EXISTING_OBJECT) {
    			existingObjectText = "    " + importString;
    		}
    		else if (importStatus == NOT_IMPORTED_OBJECT) {
    			notImportedObjectText = "    " + importString;
    		}
    }

    
    /**
     * This is used by the XML parser to set the list
     * of observers for this object
     */
    void addActionListenersToList(Vector aListeners) {
        // Registers this object as a listener on each object in the list. This object must
        // implement OCObjectActionListener and every element must be an OCObject, or the cast
        // fails.
        if (aListeners != null) {
            for (int i = 0; i < aListeners.size(); i++) {
                ((OCObject)aListeners.elementAt(i)).addOCObjectActionListener((OCObjectActionListener)this);
            }
        }
    }
    
    /**
     * @param newName the new name for the object
     */ 
    protected void setName(String newName) throws OCException {
        name = newName;
    }
    
    /*
     * Tells the listeners that this object was dropped.
     */ 
    protected void notifyActionListenersOfDrop() {
        // Iterates over a copy, so a listener that removes itself while handling the drop does not
        // shift the indices of the rest.
        Vector aListeners = (Vector)actionListeners.clone();
        for (int i = 0; i < aListeners.size(); i++) {
            ((OCObjectActionListener)aListeners.elementAt(i)).objectDropped(this);
        }
    }
    
    /*
     * Tells the listeners that this object was updated.
     */ 
    protected void notifyActionListenersOfUpdate() {
        for (int i = 0; i < actionListeners.size(); i++) {
            ((OCObjectActionListener)actionListeners.elementAt(i)).objectUpdated(this);
        }
    }
    
    /*
     * @param obj the object added
     */ 
    protected void notifyActionListenersOfAdd(OCObject obj) {
        for (int i = 0; i < actionListeners.size(); i++) {
            ((OCObjectActionListener)actionListeners.elementAt(i)).objectAdded(this, obj);
        }
    }
    
    /*
     * @param obj the object removed
     */ 
    protected void notifyActionListenersOfRemove(OCObject obj) {
        for (int i = 0; i < actionListeners.size(); i++) {
            ((OCObjectActionListener)actionListeners.elementAt(i)).objectRemoved(this, obj);
        }
    }

    
    /**
     * Replaces every non-overlapping occurrence from left to right. For example, ("a.b.c", ".",
     * "::") gives "a::b::c".
     */
    public static String replaceString(String str, String findstr, String replacestr) {
        String tempstr = new String(str);
        int index = 0;
        while ((index = tempstr.indexOf(findstr,index)) >= 0) {
            int start_of_string = index;
            int end_of_string = index + findstr.length();
            
            if (end_of_string == tempstr.length()) {
                tempstr  = (new String(tempstr.substring(0, start_of_string) + replacestr));
            }
            else {
                tempstr  = (new String(tempstr.substring(0, start_of_string) + replacestr + tempstr.substring(end_of_string)));
            }
            
            // Continue searching after the inserted replacement
            index = index + replacestr.length();
        }
        return tempstr;
    }
}
