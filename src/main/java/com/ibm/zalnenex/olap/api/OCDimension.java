package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
  * This class represents an OC Dimension object. Dimensions exist in a <code>OCDatabase</code>,
  * and can exist by themselves or be part of a <code>OCCubeModel</code>.  A dimension is made up of one or more
  * <code>OCAttribute</code>s.  They can also contain <code>OCLevel</code>s,
  * <code>OCHierarchy</code>s and <code>OCJoin</code>s.
  */

public class OCDimension extends OCMetaObject implements OCObjectActionListener {

    private OCDimension.Type type = null;
    private Vector attributes = null;
    private Vector joins = null;
    private Vector hierarchies = null;
    private Vector levels = null;

    static final String XML_DIMENSION_TAG = "dimension";
    static final String XML_ATTR_REF_TAG = "attributeRef";
    static final String XML_JOIN_REF_TAG = "joinRef";
    static final String XML_HIER_REF_TAG = "hierarchyRef";
    static final String XML_LEVEL_REF_TAG = "levelRef";

    final static private String XML_DIM_TYPE_TAG = "type";

/**
* Constructed by the <code>OCDatabase</code> when a dimension is added, with all the specifics of the
* dimension.
*/
    OCDimension(String name, String uniqueName, String caption, String description,
                OCDimension.Type type, Vector attributes, Vector joins, Vector hierarchies,
                Vector levels, OCDatabase db) {
        super(name, uniqueName, caption, description, db);

        // we may construct this without a type.  Can be set through setType later on.
        this.type = type;

        // clone this vector so we don't end up sharing an instance with someone else.
        if (attributes == null)
            this.attributes = new Vector();
        else
            this.attributes = (Vector) attributes.clone();

        // NOTE: must check attributes first
        ensureAttributesAreValid(this.attributes, joins, hierarchies);

        // these attributes have been added to the dimension, and must be set as action listeners
        // for this object, so that if they are removed from the dimension table, the dimension can be updated.
        for (int i=0; i<this.attributes.size(); i++) {
            ((OCAttribute)this.attributes.elementAt(i)).addOCObjectActionListener(this);
        }

        if (joins == null)
            this.joins = new Vector();
        else {
            this.joins = (Vector) joins.clone();
            for (int i=0; i<this.joins.size(); i++) {
                ((OCJoin)this.joins.elementAt(i)).addOCObjectActionListener(this);
            }
        }

        if (hierarchies == null)
            this.hierarchies = new Vector();
        else {
            this.hierarchies = (Vector) hierarchies.clone();
            for (int i=0; i<this.hierarchies.size(); i++) {
                ((OCHierarchy)this.hierarchies.elementAt(i)).addOCObjectActionListener(this);
            }
        }
        
        if (levels == null)
            this.levels = new Vector();
        else {
            this.levels = (Vector) levels.clone();
            for (int i=0; i<this.levels.size(); i++) {
                ((OCLevel)this.levels.elementAt(i)).addOCObjectActionListener(this);
            }
        }
    }

/**
    * Constructed by the <code>OCXMLReader</code>, with all the specifics of the
    * dimension. The attributes, joins, hierarchies and levels start out empty and are added afterwards.
    */
    OCDimension(Attributes attrs, OCDatabase db) {
        super(attrs, db);

        this.type = OCDimension.Type.get(attrs.getValue(XML_DIM_TYPE_TAG));

        this.attributes = new Vector();
        this.joins = new Vector();
        this.hierarchies = new Vector();
        this.levels = new Vector();
    }


    /**
    * To get the type for this dimension
    */
    public OCDimension.Type getType() {
        return type;
    }

    /**
    * To return a clone of this dimension's vector of attributes
    */
    public Vector getAttributes() {
        return (Vector) attributes.clone();
    }

    /**
    * To return a vector of attributes that this dimension contains which refer to the passed in table.
    */
    public Vector getAttributesReferringTo(OCTable table) {
        Vector result = new Vector();
        for (int i=0; i<attributes.size(); i++) {
            OCLogicalColumn attribute = (OCLogicalColumn) attributes.elementAt(i);
            if (attribute.refersToTable(table))
                result.add(attributes.elementAt(i));
        }
        return result;
    }

    /**
    * FOR INTERNAL USE: to get all of the attributes that this dimension has, plus all of the other
    * attributes mapped in the tables that this dimension's attributes refer to.
    */
    public Vector getAllAttributes() {
        Vector allAttributes = new Vector();

        Vector tablesInUse = getTablesInUse();
        for (int i=0; i<tablesInUse.size(); i++) {
            allAttributes.addAll(((OCTable)tablesInUse.elementAt(i)).getMappedAttrs());
        }
        // we remove all attrs that the dim already has here so that we do not get duplicates.
        allAttributes.removeAll(getAttributes());
        // we know that we must have all of the attributes in the initial dim regardless of whether we
        // use them in a hierarchy or not.
        allAttributes.addAll(getAttributes());
        return allAttributes;
    }

    /**
    * FOR INTERNAL USE: to get all of the joins that this dimension has.
    */
    public Vector getJoins() {
        return (Vector) joins.clone();
    }

    /**
    * FOR INTERNAL USE: to get all of the hierarchies that this dimension has.
    */
    public Vector getHierarchies() {
        return (Vector) hierarchies.clone();
    }

    /**
    * FOR INTERNAL USE: to get all of the levels that this dimension has.
    */
    public Vector getLevels() {
        return (Vector) levels.clone();
    }

    /**
    * To return a vector of tables that this dimension's attributes refer to.
    */
    public Vector getTablesInUse() {
        Vector tables = new Vector();
        for (int i=0; i<attributes.size(); i++) {
            ((OCAttribute)attributes.elementAt(i)).getTablesInUse(tables);
        }
        return tables;
    }

/**
    * FOR INTERNAL USE: to set the type of this dimension.
    */
    public void setType(OCDimension.Type type) {
        this.type = type;
        updated("Set Type in Dimension.");
    }

/**
    * FOR INTERNAL USE: to replace the contents of this dimension.
    * Usually, if joins are replaced, then the attributes are replaced, and hierarchies are
    * replaced to be consistant.
    */
    public void replaceContents(Vector attrs, Vector joins, Vector hierarchies, Vector levels) {
        boolean updated = false;

        // check that we aren't missing any attributes needed to maintain valid dimension.  If any
        // are missing, they will be added.
        if (attrs != null)
            ensureAttributesAreValid(attrs, joins, hierarchies);

        if (levels != null) {
            // now check that we aren't missing any leves for the hierarchies.  If any are missing, they
            // will be added.
            ensureLevelsAreValid(levels, hierarchies);
        }
        
        if (attrs != null && !attrs.equals(this.attributes)) {
            updated = true;
            // remove our old attributes, and stop listening to them as action listeners.
            for (int i=0; i<this.attributes.size(); i++) {
                OCAttribute attr = (OCAttribute) this.attributes.elementAt(i);
                notifyActionListenersOfRemove(attr);
                attr.removeOCObjectActionListener(this);
            }

            // we cannot clone this attr list ... we expect the passed in list to be the same that
            // exists elsewhere in the database!
            this.attributes = attrs;

            // add ourselves back as action listeners to the new attrs that will refer to this dimension.
            for (int i=0; i<this.attributes.size(); i++) {
                OCAttribute dim = (OCAttribute) this.attributes.elementAt(i);
                notifyActionListenersOfAdd(dim);
                dim.addOCObjectActionListener(this);
            }
        }

        if (joins != null && !joins.equals(this.joins)) {
            updated = true;
            // remove our old joins, and stop listening to them as action listeners.
            while (this.joins.size() > 0) {
                OCJoin join = (OCJoin) this.joins.elementAt(0);
                this.joins.remove(0);
                notifyActionListenersOfRemove(join);
                join.removeOCObjectActionListener(this);
            }

            // we cannot clone this join list ... we expect the passed in list to be the same that
            // exists elsewhere in the database!
            this.joins = joins;

            // add ourselves back as action listeners to the new joins that will refer to this dimension.
            for (int i=0; i<this.joins.size(); i++) {
                OCJoin join = (OCJoin) this.joins.elementAt(i);
                notifyActionListenersOfAdd(join);
                join.addOCObjectActionListener(this);
            }
        }

        if (hierarchies != null && !hierarchies.equals(this.hierarchies)) {
            updated = true;
            // remove our old hierarchies, and stop listening to them as action listeners.
            for (int i=0; i<this.hierarchies.size(); i++) {
                OCHierarchy hier = (OCHierarchy) this.hierarchies.elementAt(i);
                notifyActionListenersOfRemove(hier);
                hier.removeOCObjectActionListener(this);
            }

            // we cannot clone this hier list ... we expect the passed in list to be the same that
            // exists elsewhere in the database!
            this.hierarchies = hierarchies;

            // add ourselves back as action listeners to the new hiers that will refer to this dimension.
            for (int i=0; i<this.hierarchies.size(); i++) {
                OCHierarchy hier = (OCHierarchy) this.hierarchies.elementAt(i);
                notifyActionListenersOfAdd(hier);
                hier.addOCObjectActionListener(this);
            }
        }

        if (levels != null && !levels.equals(this.levels)) {
            updated = true;
            // remove our old levels, and stop listening to them as action listeners.
            for (int i=0; i<this.levels.size(); i++) {
                OCLevel level = (OCLevel) this.levels.elementAt(i);
                notifyActionListenersOfRemove(level);
                level.removeOCObjectActionListener(this);
            }

            // we cannot clone this level list ... we expect the passed in list to be the same that
            // exists elsewhere in the database!
            this.levels = levels;

            // add ourselves back as action listeners to the new levels that will refer to this dimension.
            for (int i=0; i<this.levels.size(); i++) {
                OCLevel level = (OCLevel) this.levels.elementAt(i);
                notifyActionListenersOfAdd(level);
                level.addOCObjectActionListener(this);
            }
        }

        if (updated) updated("Replace contents in Dimension.");
    }

/**
    * FOR INTERNAL USE: to add an attribute to the list of attributes which this dimension contains.
    */
    public void add(OCAttribute attr) {
        if (attributes.contains(attr))
            return;
        addAttributeToVector(attr);
        updated("Add Attribute to Dimension.");
    }

/**
    * FOR INTERNAL USE: to add a vector of attributes to the list of attributes which this dimension contains.
    */
    public void add(Vector newAttributes) {
        newAttributes.removeAll(attributes); // remove any duplicates from the list
        if (newAttributes.size() > 0) {
            for (int i=0; i<newAttributes.size(); i++) {
                OCAttribute dim = (OCAttribute) newAttributes.elementAt(i);
                attributes.add(dim);
                notifyActionListenersOfAdd(dim);
                dim.addOCObjectActionListener(this);
            }
            updated("Add attributes to Dimension.");
        }
    }

    /**
    * FOR INTERNAL USE: to add a join to this dimension.
    */
    public void add(OCJoin join) {
        joins.add(join);
        join.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(join);
        updated("Add Join to Dimension.");
    }

/**
    * FOR INTERNAL USE: to add a hierarchy along with its levels and their attributes to this dimension.
    */
    public void add(OCHierarchy hierarchy) {

        hierarchies.add(hierarchy);
        hierarchy.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(hierarchy);
        
        Vector levels = hierarchy.getLevels();
        for (int i=0; i<levels.size(); i++) {
            addLevelAndAttributesToVectors((OCLevel)levels.elementAt(i));
        }        
        updated("Add Hierarchy to Dimension.");
    }
    
/**
    * FOR INTERNAL USE: to add a level and its attributes
    */

    public void add(OCLevel level) {        
        addLevelAndAttributesToVectors(level);
        updated("Add Level to Dimension.");
    }

/**
    * FOR INTERNAL USE: to remove an attribute from the list of attributes that this dimension contains.
    */
    public void remove(OCAttribute attr) {
        attr.removeOCObjectActionListener(this);
        attributes.remove(attr);
        notifyActionListenersOfRemove(attr);
        updated("Remove Attribute from Dimension.");
    }

    /**
    * FOR INTERNAL USE: to remove a join
    */
    public void remove(OCJoin join) {
        join.removeOCObjectActionListener(this);
        joins.remove(join);
        notifyActionListenersOfRemove(join);
        updated("Remove Join from Dimension.");
    }

/**
    * FOR INTERNAL USE: to remove a hierarchy
    */
    public void remove(OCHierarchy hierarchy) {
        hierarchy.removeOCObjectActionListener(this);
        hierarchies.remove(hierarchy);
        notifyActionListenersOfRemove(hierarchy);
        updated("Remove Hierarchy from Dimension.");        
    }

/**
    * FOR INTERNAL USE: to remove a level
    */
    public void remove(OCLevel level) {
        level.removeOCObjectActionListener(this);
        levels.remove(level);
        notifyActionListenersOfRemove(level);
        updated("Remove Level from Dimension.");      
    }


/**
    * FOR INTERNAL USE to determine if this dimension contains any hierarchies.
    */
    public boolean hasHierarchies() {
        if (hierarchies.size() > 0) return true;
        return false;
    }

/**
    * FOR INTERNAL USE: to check that this dimension contains at least one hierarchy.
    */
    public boolean validate() {
        if (hierarchies.size() == 0) {
            // we will not compile a dimension that does not have any hierarchies ... we do not support
            // dimensions without any hierarchies.
            return false;
        }
        return true;
    }

    /**
    * FOR INTERNAL USE: Checks to see if this dimension can be dropped, by checking each
    * <code>OCCubeDimension</code> that is listening to this dimension.
    *
    * @throws OCException containing the reason that this object cannot be dropped
    */
    public void canBeDropped() throws OCException {
        for(int i=0; i<actionListeners.size(); i++){
            if(actionListeners.elementAt(i) instanceof OCCubeDimension)
               ((OCCubeDimension) actionListeners.elementAt(i)).canBeDropped();
        }
    }

    /**
    * FOR INTERNAL USE: checks if the passed in object can be removed from this one.
    * An attribute cannot be removed while a hierarchy, level or join of this dimension, or the join
    * used for this dimension in a cube model, refers to it.
    *
    * @throws OCException containing the reason that this object cannot have the passed in obj removed
    */
    public void canObjBeRemoved(OCObject obj) throws OCException {
        if (obj instanceof OCAttribute) {
            // first check if the attr is used in any hierarchies in this dimension
            for (int i=0; i<hierarchies.size(); i++) {
                if (hierarchies.elementAt(i) instanceof OCHierarchy
                    && ((OCHierarchy)hierarchies.elementAt(i)).hasReferenceTo((OCAttribute)obj)) {
                    String[] parms = { ((OCObject)hierarchies.elementAt(i)).getName(), getName() };
                    throw new OCException("OC_ERR_COM_HIER_REFS_ATTR", parms);
                }
            }
            // now check if the attr is used in any levels in this dimension
            for (int i=0; i<levels.size(); i++) {
                if (levels.elementAt(i) instanceof OCLevel
                    && ((OCLevel)levels.elementAt(i)).hasReferenceTo((OCAttribute)obj)) {
                    String[] parms = { ((OCObject)levels.elementAt(i)).getName(), getName() };
                    throw new OCException("OC_ERR_COM_LEVEL_REFS_ATTR", parms);
                }
            }

            // now check if the attr is used in a join in this dimension
            for (int i=0; i<joins.size(); i++) {
                if (joins.elementAt(i) instanceof OCJoin
                    && ((OCJoin)joins.elementAt(i)).hasReferenceTo((OCAttribute)obj)) {
                    String[] parms = { ((OCObject)joins.elementAt(i)).getName(), getName() };
                    throw new OCException("OC_ERR_COM_JOIN_REFS_ATTR", parms);
                }
            }

            // now we need to check if the attr is used in the join that the cube models use for this dimension.
            for (int i=0; i<actionListeners.size(); i++) {
                if (actionListeners.elementAt(i) instanceof OCCubeModel) {
                    OCCubeModel cubeModel = (OCCubeModel) actionListeners.elementAt(i);
                    OCJoin joinFor = cubeModel.getJoinFor(this);  // get the join (if any) that we use in this cube model
                    if (joinFor != null && joinFor.hasReferenceTo((OCAttribute)obj)) {
                        String[] parms = { joinFor.getName(), getName() };
                        throw new OCException("OC_ERR_COM_JOIN_REFS_ATTR", parms);
                    }
                }
            }
        }
    }

/**
    * INTERNAL METHOD: For tracking which cube models contain this dimension. Dimensions should not
    * be allowed to be removed while it is part of a cube model... so we track those events.
    */
    public boolean isAttached() {
        for(int i=0; i<actionListeners.size(); i++) {
            if (actionListeners.elementAt(i) instanceof OCCubeModel)
                return true;
        }
        return false;
    }

/**
    * FOR INTERNAL USE: OCObjectActionListener - when the parent is updated
    * Listener objects are cube models that contain this dimension, and the attributes and the joins and hiers.  When
    * they are dropped from the db, we must remove them from this dim, and propagate the event to anyone listening.
    */
    public void objectDropped(OCObject obj) {
        if (obj instanceof OCAttribute) {
            remove((OCAttribute)obj);
        }
        else if (obj instanceof OCJoin) {
            remove((OCJoin)obj);
        }
        else if (obj instanceof OCHierarchy) {
            remove((OCHierarchy)obj);
        }
        else if (obj instanceof OCLevel) {
            remove((OCLevel)obj);
        }
    }

/**
    * FOR INTERNAL USE: OCObjectActionListener - when an object is added to a parent we listen to.
    * Levels added to our hierarchies, and attributes added to our levels or joins, are added to this
    * dimension if it does not contain them yet.
    */
    public void objectAdded(OCObject parent, OCObject objAdded) {
        if (parent instanceof OCHierarchy && objAdded instanceof OCLevel) {
            if (!levels.contains(objAdded)) { // may have been added in cube level
                addLevelAndAttributesToVectors((OCLevel)objAdded);
                updated("Levels and attributes added to Dimension.");
            }
        }
        if (parent instanceof OCLevel && objAdded instanceof OCAttribute) {
            if (!attributes.contains(objAdded)) {
                addAttributeToVector((OCAttribute)objAdded);
                updated("Attribute added to Dimension.");
            }            
        }
        if (parent instanceof OCJoin && objAdded instanceof OCAttribute) {
            if (!attributes.contains(objAdded)) {
                addAttributeToVector((OCAttribute)objAdded);
                updated("Attribute added to Dimension.");
            }            
        }
    }

/**
    * FOR INTERNAL USE: OCObjectActionListener - when the parent is updated
    * Listener objects are cube models that contain this dimension, and the attributes and the joins and hiers.  these
    * updates do not need to be propagated here.
    */
    public void objectUpdated(OCObject obj) {
    }

/**
    * FOR INTERNAL USE: OCObjectActionListener - when an object is removed from a parent we listen to.
    * Nothing needs to be done here.
    */
    public void objectRemoved(OCObject parent, OCObject objRemoved) {
    }

/**
    * FOR INTERNAL USE: to trace the contents of this dimension.
    */
    public void print() {
        OCLog.trace("Dimension = " + getName());
        if (attributes.size() > 0) {
            OCLog.trace("Attributes");
            for (int i=0; i<attributes.size(); i++) {
                ((OCAttribute)attributes.elementAt(i)).print();
            }
        }
        if (joins.size() > 0) {
            OCLog.trace("Joins");
            for (int i=0; i<joins.size(); i++) {
                ((OCJoin)joins.elementAt(i)).print();
            }
        }
        if (hierarchies.size() > 0) {
            OCLog.trace("Hierarchy");
            for (int i=0; i<hierarchies.size(); i++) {
                ((OCHierarchy)hierarchies.elementAt(i)).print();
            }
        }
        if (levels.size() > 0) {
            OCLog.trace("Level");
            for (int i=0; i<levels.size(); i++) {
                ((OCLevel)levels.elementAt(i)).print();
            }
        }
    }

/**
    * FOR INTERNAL USE: to drop this dimension. We must free up our access to our attributes.
    * Note that this removes all cube dims from this dim, and drops its hierarchies and levels.
    */
    void drop() throws OCException {
        // we remove our references to the attributes, joins, hiers and levels now.
        for(int i=0; i<attributes.size(); i++) {
            ((OCAttribute)attributes.elementAt(i)).removeOCObjectActionListener(this);
        }
        for(int i=0; i<joins.size(); i++) {
            ((OCJoin)joins.elementAt(i)).removeOCObjectActionListener(this);
        }        
        for(int i=0; i<hierarchies.size(); i++) {
            ((OCHierarchy)hierarchies.elementAt(i)).removeOCObjectActionListener(this);
        }
        for(int i=0; i<levels.size(); i++) {
            ((OCLevel)levels.elementAt(i)).removeOCObjectActionListener(this);
        }

        // drop any cube dims that I am included in
        for(int i=0; i<actionListeners.size(); i++){
            if(actionListeners.elementAt(i) instanceof OCCubeDimension) {
               database.drop((OCCubeDimension)actionListeners.elementAt(i));
            }
        }

        // do the rest now
        super.drop();
        for(int i=0; i<hierarchies.size(); i++) {
            OCHierarchy hier = (OCHierarchy) hierarchies.elementAt(i);
            database.drop(hier);
        }
        for(int i=0; i<levels.size(); i++) {
            OCLevel level = (OCLevel) levels.elementAt(i);
            database.drop(level);
        }
    }

/**
    * INTERNAL USE: for use in XML output for the object returned from the list call.
    */
    String getXMLTag() {
        return XML_DIMENSION_TAG;
    }

/**
    * INTERNAL USE: for use in XML output for the object returned from the list call.
    */
    void writeXML(OCXMLWriter writer) {
        writer.writeOpenElement(XML_DIMENSION_TAG);
        writeXMLCommonFields(writer);
        writer.writeAttr(XML_DIM_TYPE_TAG, (type == null) ? null : type.toXMLString());
        writer.writeCloseElementln();
        // we must write out all of the references to attributes, joins, levels and hierarchies now.  These
        // will be labeled as references so that the reader knows to use these instead, and to not create
        // them.
        for(int i=0; i<attributes.size(); i++) {
            ((OCAttribute)attributes.elementAt(i)).writeXMLasReference(writer, XML_ATTR_REF_TAG);
        }
        for(int i=0; i<joins.size(); i++) {
            ((OCJoin)joins.elementAt(i)).writeXMLasReference(writer, XML_JOIN_REF_TAG);
        }        
        for(int i=0; i<hierarchies.size(); i++) {
            ((OCHierarchy)hierarchies.elementAt(i)).writeXMLasReference(writer, XML_HIER_REF_TAG);
        }
        for(int i=0; i<levels.size(); i++) {
            ((OCLevel)levels.elementAt(i)).writeXMLasReference(writer, XML_LEVEL_REF_TAG);
        }
        writer.writeEndTagln(XML_DIMENSION_TAG);
    }

/**
    * PRIVATE USE: Go through the join and hier lists, and compile a list of attributes from which attributes
    * are needed for joins and hierarchies.  Then make sure that all attributes are in the attribute list.
    */
    private void ensureAttributesAreValid(Vector attrs, Vector joinsToUse, Vector hiersToUse) {
        Vector attrList = new Vector();

        // get the join attrs
        if (joinsToUse != null) {
            OCJoin.getAttributesForJoinsToVector(joinsToUse, attrList);
        } else {
            OCJoin.getAttributesForJoinsToVector(joins, attrList);
        }

        // use the passed in hier list, if any, else use the existing one
        if (hiersToUse != null) {
            OCHierarchy.getAttributesForHierarchiesToVector(hiersToUse, attrList);
        } else {
            OCHierarchy.getAttributesForHierarchiesToVector(hierarchies, attrList);
        }

        // now we need to check with the cube models using this dimension, and do the same.
        Vector cubeModels = getRelatedCubeModels();
        for (int i=0; i<cubeModels.size(); i++) {
            OCCubeModel model = (OCCubeModel) cubeModels.elementAt(i);
            // get the dimensional key attributes used for this dim in the cube model
            model.getDimensionalKeyAttributesForDimToVector(this, attrList);
        }

        // put these back in, if we are missing them ...
        for (int i=0; i<attrList.size(); i++) {
            if (!attrs.contains(attrList.elementAt(i))) // if we don't have it
                attrs.add(attrList.elementAt(i));
        }
    }

/**
    * PRIVATE USE: Go through the hier list, and compile a list of levels required.
    */
    private void ensureLevelsAreValid (Vector levelList, Vector hiersToUse) {
        Vector levels = new Vector();

        // use the passed in hier list, if any, else use the existing one
        if (hiersToUse != null) {
            OCHierarchy.getLevelsForHierarchiesToVector(hiersToUse, levels);
        } else {
            OCHierarchy.getLevelsForHierarchiesToVector(this.hierarchies, levels);
        }
        // put these back in, if we are missing them ...
        for (int i=0; i<levels.size(); i++) {
            if (!levelList.contains(levels.elementAt(i))) // if we don't have it
                levelList.add(levels.elementAt(i));
        }
    }

    /**
    * Get the cube models using this dim
    */
    private Vector getRelatedCubeModels() {
        Vector cubeModels = new Vector();
        for (int i=0; i<actionListeners.size(); i++) {
            if (actionListeners.elementAt(i) instanceof OCCubeModel)
                cubeModels.add(actionListeners.elementAt(i));
        }
        return cubeModels;
    }
    
    /**
    * Add the level key attributes, the default attribute and the related attributes of the level
    * to this dimension.
    */
    private void addAttributesForLevelToVector(OCLevel level){
        // first, we need to check level key attributes

        Vector keyAttributes = level.getLevelKeyAttributes();
        for(int j=0; j<keyAttributes.size(); j++) {
            addAttributeToVector((OCAttribute)keyAttributes.elementAt(j));
        }

        // next we need to consider the default attribute
        addAttributeToVector(level.getDefaultAttribute());
        
        Vector relatedAttributes = level.getRelatedAttributes();
        for(int j=0; j<relatedAttributes.size(); j++) {
            addAttributeToVector((OCAttribute)relatedAttributes.elementAt(j));
        }
    }
    
    private void addAttributeToVector(OCAttribute attr){
        if (attr != null && !attributes.contains(attr)) { // we need to add it, and track here and through the action listeners
            attributes.add(attr);
            notifyActionListenersOfAdd(attr);
            attr.addOCObjectActionListener(this);
        }
    }
    private void addLevelAndAttributesToVectors(OCLevel level){
        if (level != null && !levels.contains(level)) { // we need to add it, and track here and through the action listeners
            levels.add(level);
            notifyActionListenersOfAdd(level);
            level.addOCObjectActionListener(this);
           // we add the level key attributes, default attributes, and related attributes to the dimension
            addAttributesForLevelToVector(level);
        }
    }
    
  /** The class that represents the type of dimension. */
    public static class Type {
        private final String type;

        private Type(String type) {
            this.type = type;
        }

        public String toXMLString() {
            return type;
        }

        private static final String XML_REGULAR_TAG = "regular";
        private static final String XML_TIME_TAG = "time";

        /** regular type **/
        public static final OCDimension.Type REGULAR = new Type(XML_REGULAR_TAG);
        /** time type **/
        public static final OCDimension.Type TIME = new Type(XML_TIME_TAG);

        public static Type get(String value) {
            if (XML_REGULAR_TAG.equals(value))
                return REGULAR;
            else if (XML_TIME_TAG.equals(value))
                return TIME;
            else
                return null;
        }
    }
}
