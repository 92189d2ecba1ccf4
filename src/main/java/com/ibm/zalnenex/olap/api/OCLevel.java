package com.ibm.zalnenex.olap.api;

import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 *  A Level represents a group of members, as in a common level in a hierarchy.  It is a collection of related Attributes, 
 *  and maintains references to its members, by reference.  It can have level key attributes, zero or more related attributes, 
 *  and a default attribute.
 *  
 *  @see OCDimension
 *  @see OCObject
 *  @see OCAttribute
 *  @see OCHierarchy
 */
public class OCLevel extends OCMetaObject implements OCObjectActionListener {

    static final String XML_LEVEL_TAG                           = "level";
    static final String XML_LEV_KEY_ATTR_REF_TAG                = "levelKeyRef";          // For references.
    static final String XML_DEF_ATTR_REF_TAG                    = "defaultAttributeRef";  // For references.
    static final String XML_REL_ATTR_REF_TAG                    = "relatedAttributeRef";  // For references.
    static final String XML_ORDER_ATTR_REF_TAG                  = "orderAttributeRef";    // For references.
    static final String XML_ORDER_TAG                           = "order";                // For references.
    static final String XML_ORDER_ASC_TAG                       = "asc";                  // For references.
    static final String XML_ORDER_DESC_TAG                      = "desc";                 // For references.
    static final String XML_FUNC_DEP_TAG                        = "funcDep";
    static final String XML_FUNC_DEP_YES_TAG                    = "yes";
    static final String XML_FUNC_DEP_NO_TAG                     = "no";
    static final String XML_FUNC_DEP_NAME_TAG                   = "funcDepName";
    static final String XML_LEVEL_TYPE_TAG                      = "type";
    static final String XML_TYPE_REGULAR                        = "regular";
    static final String XML_TYPE_TIME                           = "time";
    static final String XML_TYPE_TIME_YEARS                     = "time_years";
    static final String XML_TYPE_TIME_HALF_YEARS                = "time_half_years";
    static final String XML_TYPE_TIME_QUARTERS                  = "time_quarters";
    static final String XML_TYPE_TIME_MONTHS                    = "time_months";
    static final String XML_TYPE_TIME_WEEKS                     = "time_weeks";
    static final String XML_TYPE_TIME_DAYS                      = "time_days";
    static final String XML_TYPE_TIME_HOURS                     = "time_hours";
    static final String XML_TYPE_TIME_MINUTES                   = "time_minutes";
    static final String XML_TYPE_TIME_SECONDS                   = "time_seconds";
    static final String XML_TYPE_TIME_UNDEFINED                 = "time_undefined";
    static final String XML_TYPE_UNKNOWN                        = "unknown";
    /**
     * These values equal the XML_TYPE_ strings, so a type read from XML can be compared directly
     * against these constants.
     */
    public static final String TYPE_REGULAR                     = "regular";
    public static final String TYPE_TIME                        = "time";
    public static final String TYPE_TIME_YEARS                  = "time_years";
    public static final String TYPE_TIME_HALF_YEARS             = "time_half_years";
    public static final String TYPE_TIME_QUARTERS               = "time_quarters";
    public static final String TYPE_TIME_MONTHS                 = "time_months";
    public static final String TYPE_TIME_WEEKS                  = "time_weeks";
    public static final String TYPE_TIME_DAYS                   = "time_days";
    public static final String TYPE_TIME_HOURS                  = "time_hours";
    public static final String TYPE_TIME_MINUTES                = "time_minutes";
    public static final String TYPE_TIME_SECONDS                = "time_seconds";
    public static final String TYPE_TIME_UNDEFINED              = "time_undefined";
    public static final String TYPE_UNKNOWN                     = "unknown";
    /**
     * Ordered ascending string
     */
    public static final String ORDER_ASC = "ASC";
    /**
     * Order descending string
     */
    public static final String ORDER_DESC = "DESC";

    // Important! Note if you add a data member or change its name, you must modify method replaceContents()!
    private Vector levelKeyAttributes    = null;  // Attribute
    private Vector levelOrderAttributes    = null;  // OCOrderAttribute
    private OCAttribute defaultAttribute    = null;
    private Vector relatedAttributes     = null;  // Attribute
    private boolean  funcDep             = false;
    private String   funcDepName         = null;
    /**
     * This becomes "regular" in both constructors when no type is given.
     */
    private String   levelType           = TYPE_UNKNOWN;
    // Important! Note if you add a data member or change its name, you must modify method replaceContents()!

    /**
     * Constructs an Level object, where the arrays are cloned or new arrays
     * @param name The name of the level
     * @param uniqueName The unique name of the level
     * @param caption The caption/business name of the level
     * @param description The description of the level
     * @param funcDep Boolean indicating whether the Default Attribute functionally determines the other (non-child) Attributes in the level
     * @param levelKeyAttributes The Attributes that participate in the uniquely identifying key of the level
     * @param defaultAttribute The default Attribute for the level
     * @param relatedAttributes Other Attributes defined for the level
     * @param levelOrderAttributes Optional fields for maintaining ordering of attributes (could be empty list) in the level.
     * @param  levelType   A String specifying the level type
     * @param database The associated database object
     */
    OCLevel(String name, String uniqueName, String caption, String description, Vector levelKeyAttributes, 
                    OCAttribute defaultAttribute, Vector relatedAttributes, Vector levelOrderAttributes, String levelType, boolean funcDep,
                    OCDatabase database) {
        super(name, uniqueName, caption, description, database);
        this.funcDep = funcDep;
        if (levelKeyAttributes == null) {
            this.levelKeyAttributes = new Vector();
        }
        else {
            this.levelKeyAttributes = (Vector) levelKeyAttributes.clone();
            for (int i = 0; i < this.levelKeyAttributes.size(); i++) {
                ((OCAttribute) this.levelKeyAttributes.elementAt(i)).addOCObjectActionListener(this);
            }
        }
        if (levelOrderAttributes == null) {
            this.levelOrderAttributes = new Vector();
        }
        else {
            // Order attributes are cloned but do not register this level as a listener on their
            // attributes.
            this.levelOrderAttributes = (Vector) levelOrderAttributes.clone();
        }
        this.defaultAttribute = defaultAttribute;
        if ( this.defaultAttribute != null) {
            this.defaultAttribute.addOCObjectActionListener(this);
        }
        if (relatedAttributes == null) {
            this.relatedAttributes = new Vector();
        }
        else {
            this.relatedAttributes = (Vector) relatedAttributes.clone();
            // Only elements that are attributes get this level as a listener.
            for (int i = 0; i < this.relatedAttributes.size(); i++) {
                // Elements that are not OCAttribute are kept in the list but get no listener.
                // replaceContents and remove later cast every element to OCAttribute.
                if (this.relatedAttributes.elementAt(i) instanceof OCAttribute) {
                    ((OCAttribute) this.relatedAttributes.elementAt(i)).addOCObjectActionListener(this);
                }
            }
        }
        // A null type becomes regular here, although the field starts as unknown.
        if (levelType != null) {
            this.levelType = levelType;
        }
        else {
            this.levelType = TYPE_REGULAR;
        }
    }

    /**
     * Constructs an Level object from XML attributes, starting with empty arrays
     * @param attributes The attributes in the XML
     * @param database The associated database object
     */
    OCLevel(Attributes attributes, OCDatabase database) {
        super(attributes, database);
        // Initialize the arrays
        levelKeyAttributes = new Vector();
        defaultAttribute = null;
        relatedAttributes = new Vector();
        levelOrderAttributes = new Vector();

        setValues(attributes);

    }

    /**
     * Gets the Vector of level key Attributes
     * @return The Vector of level key Attributes
     */
    public Vector getLevelKeyAttributes() {
        // This is a shallow copy: adding to or removing from it leaves the level unchanged, but
        // the elements are the same attribute objects.
        return (Vector) levelKeyAttributes.clone();
    }

    /**
     * Gets the Vector of level order Attributes
     * @return The Vector of level order Attributes
     */
    public Vector getLevelOrderAttributes() {
        return (Vector) levelOrderAttributes.clone();
    }
    
    /**
     * Gets the default Attribute for this level
     * @return The default Attribute for this level
     */
    public OCAttribute getDefaultAttribute() {
        return defaultAttribute;
    }

    /**
     * Gets the Vector of related Attributes for this level
     * @return The Vector of related Attributes for this level
     */
    public Vector getRelatedAttributes() {
        return (Vector) relatedAttributes.clone();
    }
    
    /**
     * Gets the level type
     * @return The level type
     */
    public String getLevelType() {
        return levelType;
    }
    
    /**
     * Sets the level type
     */
    public void setLevelType(String type) {
        // Any value outside this list is ignored without an error, and that includes TYPE_UNKNOWN.
        // A null type throws on the first equals call.
        if (type.equals(TYPE_REGULAR) || type.equals(TYPE_TIME) 
                || type.equals(TYPE_TIME_YEARS)           || type.equals(TYPE_TIME_HALF_YEARS)
                || type.equals(TYPE_TIME_QUARTERS)        || type.equals(TYPE_TIME_MONTHS)
                || type.equals(TYPE_TIME_WEEKS)           || type.equals(TYPE_TIME_DAYS)
                || type.equals(TYPE_TIME_HOURS)           || type.equals(TYPE_TIME_MINUTES)
                || type.equals(TYPE_TIME_SECONDS)         || type.equals(TYPE_TIME_UNDEFINED)) {
            levelType = type;
        }
    }
    
    /**
     * Tells whether the Attribute is a level key
     * @param att The Attribute
     * @return True or false
     */
    public boolean isLevelKey(OCAttribute att) {
        // Membership uses equals, through indexOf.
        return (levelKeyAttributes.indexOf(att) >= 0);
    }
    
    /**
     * Tells whether the Attribute is the default
     * @param att The Attribute
     * @return True or false
     */
    public boolean isDefault(OCAttribute att) {
        // Null is never the default, even when no default is set.
        return (defaultAttribute != null && defaultAttribute.equals(att));
    }
    
    /**
     * Tells whether the Attribute is a related attribute
     * @param att The Attribute
     * @return True or false
     */
    public boolean isRelated(OCAttribute att) {
        return (relatedAttributes.indexOf(att) >= 0);
    }

    /**
     * Gets the boolean whether the Default Attribute functionally determines the other (non-child) Attributes in the level
     * @return True or false
     */
    public boolean isFunctionalDependency() {
        return funcDep;
    }

    /**
     * Gets the String for the functional dependency name
     * @return The name of the functional dependency, or null
     */
    public String getFunctionalDependencyName() {
        return funcDepName;
    }
    
    /**
     * Takes the vector of levels and puts all of the attributes involved with the levels into
     * the attributes vector.
     *
     * @param       levels          - The vector of levels whose attributes should be
     *                                retrieved.
     * @param       attributes      - The vector of found attributes that are in objects of
     *                                type OCAttribute.
     */
    public static void getAttributesForLevelsToVector(Vector levels, Vector attributes) {
        if (levels == null) {
            return;
        }
        
        // Go through each level and get all of the key, default, and related attributes out of 
        // it.
        for (int i = 0; i < levels.size(); i++) {
            Object obj = levels.elementAt(i);
            if ((obj == null) || (!(obj instanceof OCLevel))) { 
                continue;
            }
            attributes.addAll(((OCLevel) obj).getLevelKeyAttributes());
            // A level with no default adds null to the result. The attributes Vector must be
            // non-null whenever levels is non-null. Elements that are not OCLevel are skipped.
            attributes.add(((OCLevel) obj).getDefaultAttribute());
            attributes.addAll(((OCLevel) obj).getRelatedAttributes());
        }
    }

    /**
     * Replaces the contents of the existing metadata object with those of the input object, moving the
     * action listeners from the old attributes to the new ones.
     * 
     * @param  levelKeyAttributes A Vector of Attribute objects that identify the level key
     * @param  defaultAttribute The default Attribute to the level
     * @param  relatedAttributes A Vector of Attribute objects that are related to the level
     * @param  levelOrderAttributes A Vector of OCOrderAttribute objects that are order Attributes to the level
     * @param  levelType   A String specifying the level type
     * @param  funcDep A boolean indicating whether the levels levelKeyAttributes functionally determines all other Attributes in the level
     *  
     **/
     public void replaceContents(Vector levelKeyAttributes, OCAttribute defaultAttribute, Vector relatedAttributes, Vector levelOrderAttributes, boolean funcDep, String levelType) {
        // Only 0 and 1 are used, as a changed flag.
        int changedValue = 0;
        // Check value fields for changes.
        if (this.funcDep != funcDep) {
            changedValue = 1;
            this.funcDep = funcDep;
        }

        // Check vector fields for changes.
        // Key Attributes
        OCAttribute attr = null;
        // Each list is swapped as a whole: every old attribute gets a remove notification and
        // loses this listener before any new one is added. An attribute present in both lists is
        // therefore removed and then re-added.
        if ((levelKeyAttributes != null) && !levelKeyAttributes.equals(this.levelKeyAttributes)) {
            changedValue = 1;
            // Remove current Attributes
            for (int i = 0; i < this.levelKeyAttributes.size(); i++) {
                attr = (OCAttribute ) this.levelKeyAttributes.elementAt(i);
                notifyActionListenersOfRemove(attr);
                attr.removeOCObjectActionListener(this);
            }

            // Load new ones
            this.levelKeyAttributes = levelKeyAttributes;
            for (int i = 0; i < this.levelKeyAttributes.size(); i++) {
                attr = (OCAttribute ) this.levelKeyAttributes.elementAt(i);
                notifyActionListenersOfAdd(attr);
                attr.addOCObjectActionListener(this);
            }
        }
        // Default Attribute
        if ((defaultAttribute != null) && !defaultAttribute.equals(this.defaultAttribute)) {
            changedValue = 1;
            // Remove current
            if (this.defaultAttribute != null) {
                notifyActionListenersOfRemove(this.defaultAttribute);
                this.defaultAttribute.removeOCObjectActionListener(this);
            }

            // Load new
            this.defaultAttribute = defaultAttribute;
            notifyActionListenersOfAdd(this.defaultAttribute);
            this.defaultAttribute.addOCObjectActionListener(this);
        }
        // Related Attributes
        if ((relatedAttributes != null) && !relatedAttributes.equals(this.relatedAttributes)) {
            changedValue = 1;
            // Remove current Attributes
            for (int i = 0; i < this.relatedAttributes.size(); i++) {
                attr = (OCAttribute ) this.relatedAttributes.elementAt(i);
                notifyActionListenersOfRemove(attr);
                attr.removeOCObjectActionListener(this);
            }

            // Load new ones
            this.relatedAttributes = relatedAttributes;
            for (int i = 0; i < this.relatedAttributes.size(); i++) {
                attr = (OCAttribute ) this.relatedAttributes.elementAt(i);
                notifyActionListenersOfAdd(attr);
                attr.addOCObjectActionListener(this);
            }
        }
        // Order Attributes
        if (!this.levelOrderAttributes.equals(levelOrderAttributes)) {
            changedValue = 1;
            if (levelOrderAttributes == null) {
                this.levelOrderAttributes = new Vector();
            }
            else {
                this.levelOrderAttributes = levelOrderAttributes;
            }
        }
        if ((levelType != null) && !this.levelType.equals(levelType)) {
            changedValue = 1;
            // Load new
            this.levelType = levelType;
        }
        // The change flag collects every field, so one replace fires at most one updated() call,
        // however many fields differ.
        if (changedValue == 1) {
            this.updated("Replace contents of Level.");        
        }
    }
    
    /**
     * Adds an Attribute as a level key
     * @param att The Attribute to add
     */
    public void addLevelKeyAttribute(OCAttribute att) {
        levelKeyAttributes.add(att);
        att.addOCObjectActionListener(this);

        notifyActionListenersOfAdd(att);
        this.updated("Add Level Key Attribute to Level.");        
    }
    /**
     * Adds an Attribute as the default Attribute
     * @param att The Attribute to add
     */
    public void setDefaultAttribute(OCAttribute att) {
        // Replacing a default sends a remove notification for the old one before the add for the
        // new one. Passing null just clears it.
        if (defaultAttribute != null) {
            removeDefaultAttribute();
        }
        this.defaultAttribute = att; 
        if (att != null) {
            att.addOCObjectActionListener(this);
            notifyActionListenersOfAdd(att);
        }
        // updated() is called even when both the old and new default are null.
        this.updated("Add Default Attribute to Level.");
    }
    /**
     * Adds an Attribute as related to the level
     * @param att The Attribute to add
     */
    public void addRelatedAttribute(OCAttribute att) {
        relatedAttributes.add(att);
        att.addOCObjectActionListener(this);

        notifyActionListenersOfAdd(att);
        this.updated("Add Related Attribute to Level.");
    }
    
    /**
     * Adds an Attribute as ordered to the level
     * @param orderAtt The order Attribute to add
     */
    public void addOrderAttribute(OCOrderAttribute orderAtt) {
        this.levelOrderAttributes.add(orderAtt);
        // The listener goes on the wrapped attribute, not on the OCOrderAttribute. No add
        // notification is sent.
        orderAtt.getAttribute().addOCObjectActionListener(this);
        this.updated("Add Order Attribute to Level.");        
    }

    /**
     * Checks if this level can be safely dropped without any dangling references elsewhere.
     * 
     * @exception OCException Exception.
     * @see         OCObject#canBeDropped
     */
    public void canBeDropped() throws OCException {
        // Any cube level listening to this level blocks the drop outright. Hierarchies may also
        // refuse, by throwing from canObjBeRemoved.
        for (int i = 0; i < actionListeners.size(); i++) {
            if (actionListeners.elementAt(i) instanceof OCCubeLevel) {
                String[] params = { getName(), ((OCObject ) actionListeners.elementAt(i)).getName(),((OCMetaObject ) actionListeners.elementAt(i)).getTypeDisplayName() };
                throw new OCException("OC_ERR_API_OBJECT_NOT_DROPPABLE", params);
            }
            if (actionListeners.elementAt(i) instanceof OCHierarchy) {
                ((OCHierarchy ) actionListeners.elementAt(i)).canObjBeRemoved(this);
            }
        }
    }

    /**
     * Checks if the object can be safely removed from this level without any dangling references elsewhere.
     * 
     * @param obj The object to be removed
     * @exception OCException Exception.
     */
    public void canObjBeRemoved(OCObject obj) throws OCException {
        if (obj instanceof OCAttribute) {
            // Removing a key attribute is refused only when it is the sole key. With two or more
            // keys, either one may be removed.
            if (levelKeyAttributes.size() == 1 && 
                            levelKeyAttributes.contains((OCAttribute ) obj)) {
                String[] params = { getName() };
                throw new OCException("OC_ERR_COM_LEVEL_REFS_LEVEL_KEY_ATTR", params);
            }
            if ( defaultAttribute != null && defaultAttribute.equals((OCAttribute ) obj)) {
                String[] params = { getName() };
                throw new OCException("OC_ERR_COM_LEVEL_REFS_DEFAULT_ATTR", params);
            }
            // For related attributes, only cube levels that listen to this level are asked whether
            // they still refer to the attribute.
            for (int i = 0; i < actionListeners.size(); i++) {
                if (actionListeners.elementAt(i) instanceof OCCubeLevel) {
                    if (((OCCubeLevel) actionListeners.elementAt(i)).hasReferenceTo((OCAttribute ) obj)) {
                        String[] params = { ((OCObject ) actionListeners.elementAt(i)).getName(), getName() };
                        throw new OCException("OC_ERR_COM_CUBE_LEVEL_REFS_ATTR", params);
                    }
                }
            }
        }
    }
    /**
     * Reports whether this level has a reference to the attribute.
     * 
     * @param  att The attribute to be found
     * @return     True if any reference
     */
    public boolean hasReferenceTo(OCAttribute att) {
        // Order attributes are not consulted, so an attribute used only for ordering gives false.
        if (levelKeyAttributes.contains(att)) {
            return true;
        }
        if (defaultAttribute != null && defaultAttribute.equals(att)) {
            return true;
        }
        if (getRelatedAttributes().contains(att)) {
            return true;
        }
        return false;
    }
    
    /**
     * Reports whether this object is attached to another object.
     * 
     * @return     True if attached
     */
    public boolean isAttached() {
        // A level counts as attached when at least one dimension is among its listeners.
        for (int i = 0; i < actionListeners.size(); i++) {
            if (actionListeners.elementAt(i) instanceof OCDimension) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Determines whether a certain type is one of the accepted level type Strings
     * @param levelType  - The type to compare to the acceptable values
     * @return           - True if the type is acceptable
     */
    public static boolean isLevelTypeSupported(String levelType) {
        // Unlike setLevelType, this also accepts TYPE_UNKNOWN. A null type returns false.
        if (     levelType != null && 
                    (levelType.equals(TYPE_UNKNOWN) ||            levelType.equals(TYPE_REGULAR)
                        || levelType.equals(TYPE_TIME)              || levelType.equals(TYPE_TIME_YEARS) 
                        || levelType.equals(TYPE_TIME_HALF_YEARS )  || levelType.equals(TYPE_TIME_QUARTERS)
                        || levelType.equals(TYPE_TIME_MONTHS)       || levelType.equals(TYPE_TIME_WEEKS)
                        || levelType.equals(TYPE_TIME_DAYS)         || levelType.equals(TYPE_TIME_HOURS)
                        || levelType.equals(TYPE_TIME_MINUTES)      || levelType.equals(TYPE_TIME_SECONDS)
                        || levelType.equals(TYPE_TIME_UNDEFINED))) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether a certain type would be acceptable for this level to change to.
     * Not that it shouldn't be used on this object's current level type.. that can be
     * determined by getLevelType().
     * 
     * @param levelType  - The type to compare to the acceptable values
     * @return           - True if the type is acceptable
     */
    public boolean isTypeAcceptableToHierarchies(String levelType) {
        // Every hierarchy in every dimension of the database is asked, not only those that contain
        // this level. With no hierarchies the result is true.
        boolean acceptable = true;
        
        Vector dims = database.getDimensions();
        Vector hiers = new Vector();
        // Get the list of all hierarchies in the database to this level. This means
        // all hierarchies in all dimensions in the database.
        for (Iterator i = dims.iterator(); i.hasNext();) {
            java.util.List moreHiers = ((OCDimension) i.next()).getHierarchies();
            for (Iterator j = moreHiers.iterator(); j.hasNext();) {
                hiers.add(j.next());
            }
        }
        
        // Ask the hierarchies if this level can have the new type; stop at the first refusal.
        for (Iterator i = hiers.iterator(); i.hasNext();) {
            acceptable = ((OCHierarchy) i.next()).isLevelTypeAcceptable(this, levelType);
            if (!acceptable) {
                break;
            }
        }
        return acceptable;
    }

    /**
     * Notify that the object passed has been dropped.
     * 
     * @param     obj                      - The dropped object.
     */
    public void objectDropped(OCObject obj) {
        // Only attribute drops matter; the attribute is taken out of the key, related and order
        // lists. A dropped default attribute is not cleared here.
        if (obj instanceof OCAttribute) {
            remove((OCAttribute ) obj);
        }
    }
    /**
     * Notify that the object passed has been updated.
     * 
     * @param     changedObj          - The changed object.
     */
    public void objectUpdated(OCObject changedObj) {
    }
    /**
     * Notify that the objects passed has been added.
     * 
     * @param     changedObj          - The changed, added object.
     * @param     addedObj          - The added object.
     */
    public void objectAdded(OCObject changedObj, OCObject addedObj) {
    }
    /**
     * Notify that the objects passed has been removed.
     * 
     * @param     changedObj          - The changed, removed object.
     * @param          removedObj          - The object removed.
     */
    public void objectRemoved(OCObject changedObj, OCObject removedObj) {
    }
    /**
     * Remove the Attribute from the level.
     *
     * @param att Attribute to be removed.
     */
    public void remove(OCAttribute att) {
        OCAttribute attTmp = null;
        // Check the level key attributes.
        for (int i = 0; i < levelKeyAttributes.size(); i++) {
            attTmp = (OCAttribute) levelKeyAttributes.elementAt(i); 
            if (attTmp.equals(att)) {
                removeLevelKeyAttribute(attTmp);
            }
        }
        // Check the related attributes.
        for (int i = 0; i < relatedAttributes.size(); i++) {
            attTmp = (OCAttribute) relatedAttributes.elementAt(i); 
            if (attTmp.equals(att)) {
                removeRelatedAttribute(attTmp);
            }
        }
        // Check the order attributes.
        for (int i = 0; i < levelOrderAttributes.size(); i++) {
            OCOrderAttribute ord = (OCOrderAttribute) levelOrderAttributes.elementAt(i); 
            // Only the first order entry for the attribute is removed. A null attribute matches no
            // order entry.
            if (att != null && att.equals(ord.getAttribute())) {
                removeOrderAttribute(ord);
                break;
            }
        }
    }

    /**
     * Print the level.
     */
    public void print() {
        OCLog.trace("Level = " + this.getName());
        if (levelKeyAttributes.size() > 0) {
            OCLog.trace("Level Key Attributes");
            for (int i = 0; i < levelKeyAttributes.size(); i++) {
                ((OCAttribute) levelKeyAttributes.elementAt(i)).print();
            }
        }
        if (defaultAttribute == null) {
            OCLog.trace("Default Attribute is null");
        }
        else {
            OCLog.trace("Default Attribute");
            defaultAttribute.print();
        }
        if (relatedAttributes.size() > 0) {
            OCLog.trace("Related Attributes");
            for (int i = 0; i < relatedAttributes.size(); i++) {
                ((OCAttribute) relatedAttributes.elementAt(i)).print();
            }
        }
    }
    
    /**
     * Drops the level. It first detaches it from its key, default and related attributes, then
     * notifies its own listeners, and writes the drop request last.
     */
    void drop()
    throws OCException {
        // Detach this level from its attributes first.
        for (int i = 0; i < levelKeyAttributes.size(); i++) {
            ((OCAttribute) levelKeyAttributes.elementAt(i)).removeOCObjectActionListener(this);
        }
        if (defaultAttribute != null) {
            defaultAttribute.removeOCObjectActionListener(this);
        }
        for (int i = 0; i < relatedAttributes.size(); i++) {
            ((OCAttribute) relatedAttributes.elementAt(i)).removeOCObjectActionListener(this);
        }

        // This iterates over a copy, so listeners that unregister themselves inside objectDropped
        // do not shift the indexes of this loop.
        Vector tmpListeners = (Vector ) actionListeners.clone();
        // Notify hierarchies first, then dimensions, then all other listeners.
        OCObjectActionListener objListener = null;
        for (int i = 0; i < tmpListeners.size(); i++) {
            objListener = (OCObjectActionListener ) tmpListeners.elementAt(i);
            if (objListener instanceof OCHierarchy) {
                objListener.objectDropped(this);
            }
        }
        for (int i = 0; i < tmpListeners.size(); i++) {
            objListener = (OCObjectActionListener ) tmpListeners.elementAt(i);
            if (objListener instanceof OCDimension) {
                objListener.objectDropped(this);
            }
        }
        for (int i = 0; i < tmpListeners.size(); i++) {
            objListener = (OCObjectActionListener ) tmpListeners.elementAt(i);
            if (objListener instanceof OCHierarchy || objListener instanceof OCDimension) {
                // Already been handled before
                continue;
            }
            objListener.objectDropped(this);
        }
        OCXMLWriter.getXMLWriter().writeDropRequest(this);
    }
    
    String getXMLTag() {
        return XML_LEVEL_TAG;
    }

    void setValues(Attributes attributes) {
        // The funcDep attribute is required. SAX getValue returns null when it is absent, and the
        // equals call would then throw. Any value other than "yes" reads as false.
        if (attributes.getValue(XML_FUNC_DEP_TAG).equals(XML_FUNC_DEP_YES_TAG)) {
            funcDep = true;
        } 
        else {
            funcDep = false;
        }
        funcDepName = attributes.getValue(XML_FUNC_DEP_NAME_TAG);

        // Level type is optional; default to regular when it is absent.
        levelType = attributes.getValue(XML_LEVEL_TYPE_TAG);
        if (levelType == null) {
            levelType = TYPE_REGULAR;
        }
        
        // The superclass values are applied after this level's own fields.
        super.setValues(attributes);
    }

     /**
      * Re-reads the level's values from XML. Listeners are notified once, and true is returned, if
      * anything changed here or in the superclass.
      */
     boolean updateValues(Attributes attributes) {
        int changedValue = 0;
        // This initial value is always overwritten below.
        boolean tmpFuncDep = true;
        if (attributes.getValue(XML_FUNC_DEP_TAG).equals(XML_FUNC_DEP_YES_TAG)) {
            tmpFuncDep = true;
        } else {
            tmpFuncDep = false;
        }
        if (funcDep != tmpFuncDep) {
            changedValue = 1;
            funcDep = tmpFuncDep;
        }

        String tmpName = attributes.getValue(XML_FUNC_DEP_NAME_TAG);
        if (updateNeeded(funcDepName, tmpName)) {
            changedValue = 1;
            funcDepName = tmpName;
        }

        // As in setValues, a missing type means regular. A level that is currently "unknown"
        // therefore counts as changed when the XML has no type.
        tmpName = attributes.getValue(XML_LEVEL_TYPE_TAG);
        if (tmpName == null) {
            tmpName = TYPE_REGULAR;
        }
        if (!levelType.equals(tmpName)) {
            changedValue = 1;
            levelType = tmpName;
        }
        
        boolean superReturn = super.updateValues(attributes);
        
        if (changedValue == 1 || superReturn) {
            notifyActionListenersOfUpdate();
            return true;
        }
        else {
            return false;
        }
    }

    void writeXML(OCXMLWriter writer) {
        writer.writeOpenElement(XML_LEVEL_TAG);
        writeXMLCommonFields(writer);
        if (funcDep) {
            writer.writeAttr(XML_FUNC_DEP_TAG, XML_FUNC_DEP_YES_TAG);
        } else {
            writer.writeAttr(XML_FUNC_DEP_TAG, XML_FUNC_DEP_NO_TAG);
        }
        writer.writeAttr(XML_LEVEL_TYPE_TAG, levelType);
        writer.writeCloseElementln();
        // References are written in a fixed order: keys, default, related, order. Level type is
        // always written, even when it is "unknown".
        for (int i = 0; i < levelKeyAttributes.size(); i++) {
            ((OCAttribute) levelKeyAttributes.elementAt(i)).writeXMLasReference(writer, XML_LEV_KEY_ATTR_REF_TAG);
        }
        if (defaultAttribute != null) {
            defaultAttribute.writeXMLasReference(writer, XML_DEF_ATTR_REF_TAG);
        }
        for (int i = 0; i < relatedAttributes.size(); i++) {
            ((OCAttribute) relatedAttributes.elementAt(i)).writeXMLasReference(writer, XML_REL_ATTR_REF_TAG);
        }
        for (int i = 0; i < levelOrderAttributes.size(); i++) {
            OCOrderAttribute ord = (OCOrderAttribute ) levelOrderAttributes.elementAt(i);
            OCAttribute tmpAttr = ord.getAttribute();
            String order = ord.getOrder();
            // Save order on <orderAttributeRef> Tag
            if (order.equals(ORDER_ASC)) {
                tmpAttr.writeXMLasReference(
                          writer, XML_ORDER_ATTR_REF_TAG, XML_ORDER_TAG, XML_ORDER_ASC_TAG); 
            }
            else if (order.equals(ORDER_DESC)) {
                tmpAttr.writeXMLasReference(
                          writer, XML_ORDER_ATTR_REF_TAG, XML_ORDER_TAG, XML_ORDER_DESC_TAG); 
            }
        }
        writer.writeEndTagln(XML_LEVEL_TAG);
    }

    /**
     * The listener is removed before the list entry, and notification and update follow.
     */
    private void removeLevelKeyAttribute(OCAttribute att) {
        att.removeOCObjectActionListener(this);
        levelKeyAttributes.remove(att);

        notifyActionListenersOfRemove(att);
        this.updated("Remove Level Key Attribute from Level.");        
    }
    /**
     * Precondition: defaultAttribute is non-null, because oldDefault is dereferenced right away.
     */
    private void removeDefaultAttribute() {
        OCAttribute oldDefault = defaultAttribute;
        oldDefault.removeOCObjectActionListener(this);
        defaultAttribute = null;

        notifyActionListenersOfRemove(oldDefault);
        this.updated("Remove Default Attribute from Level.");
    }
    
    private void removeRelatedAttribute(OCAttribute att) {
        att.removeOCObjectActionListener(this);
        relatedAttributes.remove(att);

        notifyActionListenersOfRemove(att);
        this.updated("Remove Related Attribute from Level.");        
    }

    /**
     * Unlike the other remove helpers, this sends no remove notification, only the update.
     */
    private void removeOrderAttribute(OCOrderAttribute orderAtt) {
        orderAtt.getAttribute().removeOCObjectActionListener(this);
        levelOrderAttributes.remove(orderAtt);

        this.updated("Remove Order Attribute from Level.");        
    }
}
