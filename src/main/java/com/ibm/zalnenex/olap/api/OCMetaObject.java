package com.ibm.zalnenex.olap.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;

/**
 * Base for metaobjects identified by name plus schema. Equality and the stored hash code also
 * depend on the concrete class, so two objects of different types can share a name and schema.
 */
public abstract class OCMetaObject extends OCObject {
	
	// XML tags
	static final String 	XML_REF_NAME_TAG = "name";	
	static final String 	XML_REF_SCHEMA_TAG = "schema";	

	private static final String XML_NAME_TAG = "name";
	private static final String XML_SCHEMA_TAG = "schema";
	private static final String XML_BNAME_TAG = "businessName";
	private static final String XML_COMMENTS_TAG = "comments";
	private static final String XML_CTIME_TAG = "createTime";
	private static final String XML_CREATOR_TAG = "creator";
	private static final String XML_MTIME_TAG = "modifyTime";
	private static final String XML_MODIFIER_TAG = "modifier";
	
	/**
	 * Fixed per concrete type when the object is built and never changed by rename. A renamed
	 * object therefore keeps its hash code, and equal objects always share one.
	 */
	private int hashCode = 0;
    private String schema = null;
    private String busName = null;
    private String comments = null;
    private Date createTime = null;
    private String creator = null;
    private Date modifyTime = null;
    private String modifier = null;
    protected OCDatabase database = null;
    
    OCMetaObject(String name, String schema, String busName, String comments, OCDatabase db) {
        super(name);
        this.schema = schema;
        this.busName = busName;
        this.comments = comments;
        this.database = db;
        setHashCode();
        OCLog.trace("Creating " + this.getClass().getName() + " = " + this.name);
    }

    /**
     * Builds the object from an XML element. Name and schema come from the element itself; the
     * times, creator and modifier are filled in by setValues.
     */
    OCMetaObject(Attributes tabAttr, OCDatabase db) {
        super(tabAttr.getValue(XML_NAME_TAG));
        schema = tabAttr.getValue(XML_SCHEMA_TAG); 
        busName = tabAttr.getValue(XML_BNAME_TAG);
        comments = tabAttr.getValue(XML_COMMENTS_TAG);
        database = db;
        setValues(tabAttr);
        // A missing comments attribute becomes the empty string, not null. setDetails only
        // replaces comments that are already non-null, so objects read from XML can still have
        // their comments changed there.
        if (comments == null) {
        	comments = "";
        }
        setHashCode();
        OCLog.trace("Creating " + this.getClass() + " = " + name);
    }
	
    
	public String getSchema() {
		return schema;
	}
	
	/**
	 * @return the display name for the object.
	 */
	public String getBusinessName() {
		return busName;
	}
	
	/**
	 * @return any comments associated with this object.
	 */
	public String getComments() {
		return comments;
	}
	
	/**
	 * Returns the date and time that the object was created.
	 * @return the date that the object was created or null if not available.
	 */
	public Date getCreateTime() {
		return createTime;
	}
	
	/**
	 * Returns the name of the creator of the object.
	 */
	public String getCreator() {
		return creator;
	}
	
	/**
	 * Returns the date and time that the object was last modified.
	 * @return the date the object was last modified, or null if not available.
	 */
	public Date getModifyTime() {
		return modifyTime;
	}
	
	/**
	 * Returns the name of the user that last modified the object.
	 * @return the name of the user that last modified the object, or null if not available.
	 */
	public String getModifier() {
		return modifier;
	}
		
	/**
	 * Returns the name qualified with the schema.
	 * The schema and unqualified name uniquely define an object in Blox.  
	 */
	public String getQualifiedName() {
		// A null schema shows up as the text "null" in front of the name.
		return schema + "." + name;
	}
	
    public void setBusinessName(String newVal) {
        busName = newVal;
        updated("Metaobject Business name set");
    }
    
    public void setComments(String newVal) {
        comments = newVal;
        updated("Metaobject Comments set");
    }
    
    /**
     * The rename runs first, so if it throws, the business name and comments stay as they were. A
     * null newBName or newComments leaves that value unchanged. A rename on its own notifies
     * listeners but sends no update request.
     */
    public void setDetails(String newName, String newSchema, String newBName, String newComments) throws OCException {
        boolean changed = false;
        
        // Set the name first as it might fail
        rename(newName, newSchema);
        
        if ((newBName != null) && !newBName.equals(getBusinessName())) {
            busName = newBName;
            changed = true;
        }
        
        // Comments are only replaced when the current comments are non-null.
        if ((getComments() != null)	&& (newComments != null) && !newComments.equals(getComments())) {
            comments = newComments;
            changed = true;
        }
        
        if (changed) {
        	updated("Metaobject details set");
        }
    }
    
    public boolean equals(Object obj) {
        // Attribute and Measures with the same name and schema are treated equal
        if (obj instanceof OCMetaObject) {
            OCMetaObject object = (OCMetaObject) obj;
            if (getName().equals(object.getName()) && getSchema().equals(object.getSchema())) {
                // An attribute and a measure with the same name and schema count as equal.
                // setHashCode gives both the value 1 to stay consistent with this.
                if (((object instanceof OCAttribute) && (this instanceof OCMeasure)) ||
                    ((object instanceof OCMeasure) && (this instanceof OCAttribute)))
                {
                    return true;
                }
                else if (object.getClass() == this.getClass()) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    // Compares the name, schema and type of this object to the values given.
    // If they are all equal then this object is the one identified.
    public boolean hasIdInfo(String idName, String idSchema, OCMetaObject.Type idType) {
		// idType holds a fully qualified class name, so only an exact class match succeeds.
		if (name.equals(idName) && schema.equals(idSchema) && this.getClass().getName().equals(idType.toString())) {
			return true;
		}
		
		return false;
	}

    
    public int hashCode() {
        return hashCode;
    }

    
    public String toString() {
    	// Needs database to be set. The schema prefix depends on the database's full-name setting.
    	if (database.getShowFullNames()) {
    		return schema + "." + name + getImportText();
    	}
    	else {
    		return name + getImportText();
    	}
    }
	

	/**
	 * Used to dump a readable form of the object to the tracing file.
	 */
	public abstract void print();
	
	/**
	 * Determines if this object is part of a database tree by examining the children
	 * of parent all the way up to the database.  
	 * @return true if this object can be reached from the database.  False if any parent
	 * in the tree is null or not attached.
	 */
	public abstract boolean isAttached();

	/**
	 * Determines if it is ok to remove this object from the database.  This is based on
	 * whether this object requires one of its children to continue to exist or anything
	 * else for that matter that would remove derivation on an object.
	 * @throws OCException if object cannot be safely deleted due to dependencies
	 */
	public abstract void canBeDropped() throws OCException;

	/**
	 * Determines if it is ok to remove the specified object from this object.  This is based on whether this
	 * object requires the specified object to continue to exist or its viewobject derivation.
	 * @throws OCException if specified object cannot be safely removed from this object.
	 */
	public void canObjBeRemoved(OCObject obj) throws OCException {
	}
	
	
	/**
	 * Sets the name of this metaobject by renaming it within its current schema.
	 */
	public void setName(String name) throws OCException {
		rename(name, getSchema());
	}
	
	/**
	 * Sets the schema of this metaobject by renaming it with its current name.
	 */
	public void setSchema(String schema) throws OCException {
		rename(getName(), schema);
	}
	
	/**
	 * If nothing changed, this returns at once with no uniqueness check, no request and no
	 * notification.
	 */
	public void rename(String newName, String newSchema) throws OCException {
		// Only rename the object if the name or schema has changed.
		if (!this.getName().equals(newName) || !this.getSchema().equals(newSchema)) {
			// Verify that the object being renamed does not overwrite an existing object
			if (!database.isNameUnique(newName, newSchema, OCMetaObject.Type.getMetaTypeFor(this))) {
	        	Object[] parms = new Object[] { newName, newSchema };
	            throw new OCException("OC_ERR_API_OBJECT_EXISTS_RENAME_FAILED", parms);
			}
			
			// Write the request first, then apply the change and notify
	        OCXMLWriter.getXMLWriter().writeRenameRequest(this, newName, newSchema); 
	        name = newName;
	        schema = newSchema;
	        notifyActionListenersOfUpdate();
		}
	}
	

	
	/**
	 * Notifies those who have subscribed to this object that it was dropped
	 * and then sends the drop request to the server.
	 */
	void drop() throws OCException {
        // Listeners hear of the drop before the drop request is written.
        notifyActionListenersOfDrop();
        OCXMLWriter.getXMLWriter().writeDropRequest(this);
	}
    
    
    /**
     * Lets all action listeners know that the object has been updated and then forwards the
     * message to the server.
     * @param msg The reason for the change.
     */
    void updated(String msg) {
    	// Listeners are notified first, then the update request is written with msg as its reason.
    	notifyActionListenersOfUpdate();
    	OCXMLWriter.getXMLWriter().writeUpdateRequest(this, msg);
    }
	
	/**
	 * Forces every object that can modify their objects to write out their modifications.
	 */
	abstract void writeXML(OCXMLWriter writer);
	
	
	/**
	 * @return the XML element tag that is used when this object is defined in an XML document
	 */
	abstract String getXMLTag();

	/**
	 * Determines if an XML element attribute is for this object
	 * @param tabAttr an XML attribute that an OCObject must check to see if it is theirs
	 * @return true if the attribute is for this object.  False otherwise.
	 */
	boolean hasXMLAttributes(Attributes tabAttr, OCMetaObject.Type type) {
		// Matches on the definition attributes of an element. hasXMLRefAttributes below matches on
		// the reference attributes of an element.
		String attMetaDataName = tabAttr.getValue(XML_NAME_TAG);
    	String attMetaDataSchema = tabAttr.getValue(XML_SCHEMA_TAG);
		if (name.equals(attMetaDataName) && schema.equals(attMetaDataSchema) && this.getClass().getName().equals(type.toString())) {
        	return true;
        }
		return false;
	}
	
	/**
	 * Determines if an XML element attribute is for this object
	 * @param tabAttr an XML attribute that an OCObject must check to see if it is theirs
	 * @return true if the attribute is for this object.  False otherwise.
	 */
	boolean hasXMLRefAttributes(Attributes tabAttr, OCMetaObject.Type type) {
		String attMetaDataName = tabAttr.getValue(XML_REF_NAME_TAG);
    	String attMetaDataSchema = tabAttr.getValue(XML_REF_SCHEMA_TAG);
		if (name.equals(attMetaDataName) && schema.equals(attMetaDataSchema) && this.getClass().getName().equals(type.toString())) {
        	return true;
        }
		return false;
	}
    
	/**
	 * Sets the common values and not the name and schema which have already been set.
	 * @param tabAttr the attributes known to exist for this object
	 */
	void setValues(Attributes tabAttr) {
		// A date that is absent or cannot be parsed is stored as null.
		createTime = convertToISODate(tabAttr.getValue(XML_CTIME_TAG));
		creator = tabAttr.getValue(XML_CREATOR_TAG);
		modifyTime = convertToISODate(tabAttr.getValue(XML_MTIME_TAG));
		modifier = tabAttr.getValue(XML_MODIFIER_TAG);
	}
	
	/**
	 * Compares the common values to the passed in values but not the name and schema which are definitely equal.
	 * @param tabAttr the attributes known to exist for this object
	 * @return true if any value had to be updated or false otherwised
	 */
	boolean updateValues(Attributes tabAttr) {
		// Name and schema are not compared here. The result is true if any of the four values
		// changed.
		boolean updated = false;
		
		Date checkCTime = convertToISODate(tabAttr.getValue(XML_CTIME_TAG)); 
		String checkCreator = tabAttr.getValue(XML_CREATOR_TAG);
		Date checkMTime = convertToISODate(tabAttr.getValue(XML_MTIME_TAG));
		String checkModifier = tabAttr.getValue(XML_MODIFIER_TAG);
		
		if (updateNeeded(createTime, checkCTime)) {
			createTime = checkCTime;
			updated = true;
		}
		
		if (updateNeeded(creator, checkCreator)) {
			creator = checkCreator;
			updated = true;
		}
		
		if (updateNeeded(modifyTime, checkMTime)) {
			modifyTime = checkMTime;
			updated = true;
		}
		
		if (updateNeeded(modifier, checkModifier)) {
			modifier = checkModifier;
			updated = true;
		}
		
		return updated;
	}
	
	/**
	 * Determines if an object's value needs to be updated by checking to see if the current and cached values are equal.
	 * @param curVal the value of the object
	 * @param cachedVal the cached value of what is to change the object's value to
	 * @return true if the values are different and the cache indicates what should be there -- otherwise return false.
	 */
	boolean updateNeeded(Object curVal, Object cachedVal) {
		// Null-safe inequality. Two nulls count as equal (false). Null against a value, or two
		// unequal values, gives true.
		if (((curVal == null) && (cachedVal != null)) ||
				((curVal != null) && (cachedVal == null)) ||
				((curVal != null) && (cachedVal != null) && !curVal.equals(cachedVal))) {
			return true;
		}
		
		return false;
	}
		
	/**
	 * Write out the common XML attributes of this object.
	 * @param writer the XML writer to write the definition of this object to.
	 */
	void writeXMLCommonFields(OCXMLWriter writer) {
		writer.writeAttr(XML_NAME_TAG, name);
		writer.writeAttr(XML_SCHEMA_TAG, schema);
		writer.writeAttr(XML_BNAME_TAG, busName);
		writer.writeAttr(XML_COMMENTS_TAG, comments);
		// Dates are written at second precision, so any milliseconds in a Date are lost. After a
		// write and a re-read, the parsed Date may not equal the one held here.
		writer.writeAttr(XML_CTIME_TAG, convertDateToISOString(createTime));
		writer.writeAttr(XML_CREATOR_TAG, creator);
		writer.writeAttr(XML_MTIME_TAG, convertDateToISOString(modifyTime));
		writer.writeAttr(XML_MODIFIER_TAG, modifier);
	}

	
	/**
	 * Write out the name and schema in XML.
	 * @param writer the XML writer to write out the name and schema to.
	 * @param objTag the tag to use for the object reference
	 */
	void writeXMLasReference(OCXMLWriter writer, String objTag) {
		// Writes only name and schema as a single empty element, with no other fields.
		writer.writeOpenElement(objTag);
		writer.writeAttr(XML_REF_NAME_TAG, name);
		writer.writeAttr(XML_REF_SCHEMA_TAG, schema);
    	writer.writeEndSingleElementln();
	}
	
	/**
	 * Used by child relationships to write out what object they map to.
	 * This is NOT recursive -- it is only used for a parent or child reference.
	 * @param writer a writer used to write a relationship
	 * @param objTag the tag to use for the object reference
	 * @param objAttName the object attribute 
	 * @param objAttValue the attribute value used to id which object relationship is being written out.
	 */
	void writeXMLasReference(OCXMLWriter writer, String objTag, String objAttName, String objAttValue) {
		// Same as the two-argument form, plus one extra attribute that tells which relationship
		// this reference stands for.
		writer.writeOpenElement(objTag);
		writer.writeAttr(XML_REF_NAME_TAG, name);
		writer.writeAttr(XML_REF_SCHEMA_TAG, schema);
    	writer.writeAttr(objAttName, objAttValue);
    	writer.writeEndSingleElementln();
	}

	
	
	// Attributes and measures share a hash code since they can be equal to each other
	private void setHashCode() {
		// The first matching branch wins. A class that extends more than one listed type takes the
		// code of the earliest one. Unlisted types all share 0.
		if ((this instanceof OCAttribute) || (this instanceof OCMeasure)) {
			hashCode = 1;
		}
		else if (this instanceof OCAttributeRelationship) { 
			hashCode = 2;
		}
		else if (this instanceof OCJoin) {
			hashCode = 3;
		}
		else if (this instanceof OCLevel) {
			hashCode = 4;
		}
		else if (this instanceof OCHierarchy) {
			hashCode = 5;
		}
		else if (this instanceof OCDimension) {
			hashCode = 6;
		}
		else if (this instanceof OCFacts) {
			hashCode = 7;
		}
		else if (this instanceof OCCubeModel) {
			hashCode = 8;
		}
		else if (this instanceof OCCubeLevel) {
			hashCode = 9;
		}
		else if (this instanceof OCCubeHierarchy) {
			hashCode = 10;
		}
		else if (this instanceof OCCubeDimension) {
			hashCode = 11;
		}
		else if (this instanceof OCCubeFacts) {
			hashCode = 12;
		}
		else if (this instanceof OCCube) {
			hashCode = 13;
		}
		else {
			hashCode = 0;
		}
	}

	
	/**
	 * Convert the Java date into an ISO compliant date string.
	 * @param date the Java date to convert into an ISO compliant string
	 * @return an ISO string representing the specified date 
	 */
	private String convertDateToISOString(Date date) {
		if (date != null) {
			// Date Format used to convert between dates
			String ISODateString = "yyyy-MM-dd'T'HH:mm:ss";
			// A new formatter is built on each call because SimpleDateFormat instances are not
			// safe to share across threads. The pattern has no zone, so the default time zone
			// applies.
			SimpleDateFormat isoSDF = new SimpleDateFormat(ISODateString);

			return isoSDF.format(date);
		}
		
		return null;
	}
	
	
	/**
	 * Convert an ISO date string into a Java date.
	 * @param isoDate the ISO compliant string representing a date 
	 * @return a Java date representing the ISO formatted string.
	 */
	private Date convertToISODate(String isoDate) {
		// Date Format used to convert between dates
		if (isoDate != null) {
			String ISODateString = "yyyy-MM-dd'T'HH:mm:ss";
			SimpleDateFormat isoSDF = new SimpleDateFormat(ISODateString);
			
			Date date = null;
	        try {
				// parse(String) reads from the start and may ignore trailing text. Input carrying
				// fractional seconds or a zone still parses, but that extra text is not applied.
				date = isoSDF.parse(isoDate);
			} catch (ParseException e) {
				// An unparsable date is left out.
			}
			
			return date;
		}
		
		return null;	
	}
	
	
    /**
     * For those who do not want API objects and instead want the name of the type.
     * 
     * @return the display text for the type of this object.
     */
    public String getTypeDisplayName() {
    	// Falls back to the fixed key text when the class is not a known type or no message text
    	// exists for it.
    	String typeText = null;
    	
    	Type type = Type.getMetaTypeFor(this);
    	if (type != null) {
    		typeText = OCMessages.getTypeText(type.toString());
    	}
    	
    	if (typeText == null) {
    		typeText = "UNKNOWN_TYPE_DISPLAY_NAME";
    	}
    	
    	return typeText;
    }


	/**
	 * This is used to identify the different metaobjects. The type sometimes is 
	 * just a reference to another metaobject such as from the objects used in an
	 * import.  In these cases the type just points to the metaobject without any
	 * direct relationship.
	 */
	public static class Type {
        public static final Type ATTRIBUTE = new Type("com.ibm.zalnenex.olap.api.OCAttribute");
        public static final Type MEASURE = new Type("com.ibm.zalnenex.olap.api.OCMeasure");
        public static final Type JOIN = new Type("com.ibm.zalnenex.olap.api.OCJoin");
        public static final Type ATTR_REL = new Type("com.ibm.zalnenex.olap.api.OCAttributeRelationship");
        public static final Type CUBE_MODEL = new Type("com.ibm.zalnenex.olap.api.OCCubeModel");
        public static final Type FACTS = new Type("com.ibm.zalnenex.olap.api.OCFacts");
        public static final Type DIMENSION = new Type("com.ibm.zalnenex.olap.api.OCDimension");
        public static final Type HIERARCHY = new Type("com.ibm.zalnenex.olap.api.OCHierarchy");
        public static final Type LEVEL = new Type("com.ibm.zalnenex.olap.api.OCLevel");
        public static final Type CUBE = new Type("com.ibm.zalnenex.olap.api.OCCube");
        public static final Type CUBE_FACTS = new Type("com.ibm.zalnenex.olap.api.OCCubeFacts");
        public static final Type CUBE_DIMENSION = new Type("com.ibm.zalnenex.olap.api.OCCubeDimension");
        public static final Type CUBE_HIERARCHY = new Type("com.ibm.zalnenex.olap.api.OCCubeHierarchy");
        public static final Type CUBE_LEVEL = new Type("com.ibm.zalnenex.olap.api.OCCubeLevel");

        private final String type;
        
        private Type(String type) {
            this.type = type;
        }
        
        public String toString() {
            return type;
        }
        
        
        /**
         * Matches on the exact runtime class name. Subclasses, or any class not listed, give null.
         */
        public static OCMetaObject.Type getMetaTypeFor(OCMetaObject metaObj) {
        	if (metaObj.getClass().getName().equals(ATTRIBUTE.toString())) {
        		return ATTRIBUTE;
        	}
        	
        	if (metaObj.getClass().getName().equals(MEASURE.toString())) {
        		return MEASURE;
        	}
        	
        	if (metaObj.getClass().getName().equals(JOIN.toString())) {
        		return JOIN;
        	}
        	
        	if (metaObj.getClass().getName().equals(ATTR_REL.toString())) {
        		return ATTR_REL;
        	}
        	
        	if (metaObj.getClass().getName().equals(CUBE_MODEL.toString())) {
        		return CUBE_MODEL;
        	}
        	
        	if (metaObj.getClass().getName().equals(FACTS.toString())) {
        		return FACTS;
        	}
        	
        	if (metaObj.getClass().getName().equals(DIMENSION.toString())) {
        		return DIMENSION;
        	}
        	
        	if (metaObj.getClass().getName().equals(HIERARCHY.toString())) {
        		return HIERARCHY;
        	}
        	
        	if (metaObj.getClass().getName().equals(LEVEL.toString())) {
        		return LEVEL;
        	}
        	
        	if (metaObj.getClass().getName().equals(CUBE.toString())) {
        		return CUBE;
        	}
        	
        	if (metaObj.getClass().getName().equals(CUBE_FACTS.toString())) {
        		return CUBE_FACTS;
        	}
        	
        	if (metaObj.getClass().getName().equals(CUBE_DIMENSION.toString())) {
        		return CUBE_DIMENSION;
        	}
        	
        	if (metaObj.getClass().getName().equals(CUBE_HIERARCHY.toString())) {
        		return CUBE_HIERARCHY;
        	}
        	
        	if (metaObj.getClass().getName().equals(CUBE_LEVEL.toString())) {
        		return CUBE_LEVEL;
        	}
        	
        	return null;
        }
	}
}
