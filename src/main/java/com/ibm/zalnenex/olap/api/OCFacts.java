package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * <code>OCFacts</code> is an object that represents the facts table of the
 * database.  <code>OCFacts</code> extends {@link OCMetaObject}.<p>
 * <p>
 * The facts object can store multiple measures and attributes.  
 * Multiple OLAP Cube Models can use a single facts object.
 */
public class OCFacts extends OCMetaObject implements OCObjectActionListener {

    static final String XML_FACTS_TAG = "facts";
    static final String XML_MEASURE_REF_TAG = "measureRef";
    static final String XML_ATTR_REF_TAG = "attributeRef";
    static final String XML_JOIN_REF_TAG = "joinRef";
    static final String XML_DEFAULT_MEASURE_REF_TAG = "defaultMeasureRef";

    private Vector measures = null;
    private Vector attributes = null;
    private Vector joins = null;
    private OCMeasure defaultMeasure = null;

    /**
     * The measures and joins are shallow-cloned, so later changes to the caller's vectors are not
     * seen. The measure and join objects themselves are shared and each gets this facts object as
     * a listener.
     */
    OCFacts(String name, String displayName, String displayFolder, String shortDescription, Vector measures, Vector attributes, Vector joins, OCMeasure defaultMeasure, OCDatabase database) {
        super(name, displayName, displayFolder, shortDescription, database);

        // The given attributes are ignored; the attributes are derived from the joins and related cube models.
        if (measures == null)
            this.measures = new Vector();
        else {
            this.measures = (Vector) measures.clone();
            for (int i = 0; i < this.measures.size(); i++)
                ((OCMeasure) this.measures.elementAt(i)).addOCObjectActionListener(this);
        }

        if (joins == null)
            this.joins = new Vector();
        else {
            // Joins must be in place before getRequiredAttributes runs, because the attributes are
            // computed from them.
            this.joins = (Vector) joins.clone();
            for (int i = 0; i < this.joins.size(); i++)
                ((OCJoin) this.joins.elementAt(i)).addOCObjectActionListener(this);
        }


        this.attributes = getRequiredAttributes();
        for (int i = 0; i < this.attributes.size(); i++)
            ((OCAttribute) this.attributes.elementAt(i)).addOCObjectActionListener(this);

        this.defaultMeasure = defaultMeasure;
    }

    /**
     * The lists start empty here and are filled later through the add methods.
     */
    OCFacts(Attributes attrVal, OCDatabase database) {
        super(attrVal, database);
        measures = new Vector();
        attributes = new Vector();
        joins = new Vector();
    }

    //---------------------------------------------------------------------------
    // Public Methods
    //---------------------------------------------------------------------------

    /**
     * Gets a list of the measures for this Facts Object in the order they were defined.<p>
     * Use <code>getDefaultMeasure()</code> to get the default measure for this Facts Object.
     *
     * @return A Vector of zero of more {@link OCMeasure} objects.
     */
    public Vector getMeasures() {
        // Shallow copy: editing the returned vector leaves this object unchanged, but its elements
        // are the live measures.
        return (Vector) measures.clone();
    }

    /**
     * For this facts object, gets a list of measures and attributes that directly or indirectly use the given table
     * in their mapping.
     *
     * @param table An OCTable.
     * @return A Vector of zero or more OCMeasure and OCAttribute objects.
     */
    public Vector getMeasuresAndAttributesReferringTo(OCTable table) {
        // Measures come first in the result, then attributes, each in list order.
        Vector refersTo = new Vector();

        for (int i = 0; i < measures.size(); i++)
            if (((OCLogicalColumn) measures.elementAt(i)).refersToTable(table))
                refersTo.add(measures.elementAt(i));
        for (int i = 0; i < attributes.size(); i++)
            if (((OCLogicalColumn) attributes.elementAt(i)).refersToTable(table))
                refersTo.add(attributes.elementAt(i));
        return refersTo;
    }

    /**
     * Gets a list of the dimensional attributes for this Facts Object in the order they are displayed.
     *
     * @return An empty Vector if there are no dimensional attributes or a Vector of one or more {@link OCAttribute}
     *         objects.
     */
    public Vector getAttributes() {
        return (Vector) attributes.clone();
    }

    /**
     * Gets the list of joins that are directly associated (attached) with this Facts Object in the order they are displayed.
     *
     * @return An empty Vector if there are no joins or a Vector of one or more {@link OCJoin} objects.
     */
    public Vector getJoins() {
        return (Vector) joins.clone();
    }

    /**
     * For this facts object, generates a list of tables that are directly or indirectly used in the mapping of this
     * facts object. The same table can have multiple logical columns or
     * measures defined to it, so the list of objects could be larger than the list
     * of objects in the database that these objects reference.
     *
     * @return A Vector of zero or more OCTable objects.
     */
    public Vector getTablesInUse() {
        Vector inUse = new Vector();
        int i;

        for (i = 0; i < attributes.size(); i++)
            ((OCAttribute) attributes.elementAt(i)).getTablesInUse(inUse);
        for (i = 0; i < measures.size(); i++)
            ((OCMeasure) measures.elementAt(i)).getTablesInUse(inUse);

        // Tables associated with joins are also referenced by attributes used in this service.
        return inUse;
    }

    // Replaces the measures and joins of this facts object and recomputes its required attributes
    public void replaceContents(Vector replaceMeasures, Vector replaceJoins) {

        Vector measuresToDrop = null;
        // Remove all listeners for the current objects
        for (int i = 0; i < attributes.size(); i++) {
            OCAttribute attr = (OCAttribute) attributes.elementAt(i);
            notifyActionListenersOfRemove(attr);
            attr.removeOCObjectActionListener(this);
        }
        attributes.clear();

        // replaceMeasures is extended in place with the measures that listening cube facts use and
        // the measures the given ones refer to. It is then kept as the internal list without being
        // copied. The equality test below sees the extended list.
        if (replaceMeasures != null)
            ensureMeasuresAreValid(replaceMeasures);
        if (replaceMeasures != null && !replaceMeasures.equals(measures)) {

            // Every old measure is announced as removed, even one that stays; the kept ones are
            // announced as added again below.
            for (int i = 0; i < measures.size(); i++) {
                OCMeasure measure = (OCMeasure) measures.elementAt(i);
                notifyActionListenersOfRemove(measure);
                measure.removeOCObjectActionListener(this);
            }

            // Measures that are no longer in the list are dropped from the database at the end
            measuresToDrop = (Vector) measures.clone();
            // Example: current {A, B, C}, replacement {B, D} gives {A, C} to drop. If a cube facts
            // uses A, A was already added back to the replacement, so only C is dropped.
            measuresToDrop.removeAll(replaceMeasures);

            measures = replaceMeasures;

            // Add the listeners for each new measure
            for (int i = 0; i < measures.size(); i++) {
                OCMeasure measure = (OCMeasure) measures.elementAt(i);
                notifyActionListenersOfAdd(measure);
                measure.addOCObjectActionListener(this);
            }
        }

        if (replaceJoins != null && !replaceJoins.equals(joins)) {

            // Drop all the current joins
            while (joins.size() > 0) {
                OCJoin join = (OCJoin) joins.elementAt(0);
                joins.remove(0);
                notifyActionListenersOfRemove(join);
                join.removeOCObjectActionListener(this);
            }

            // Replace all the current joins with the given set
            joins = replaceJoins;
            for (int i = 0; i < joins.size(); i++) {
                OCJoin join = (OCJoin) joins.elementAt(i);
                notifyActionListenersOfAdd(join);
                join.addOCObjectActionListener(this);
            }
        }

        // The recomputed attributes are announced as added after the measures and joins have
        // changed.
        this.attributes = getRequiredAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            OCAttribute attr = (OCAttribute) attributes.elementAt(i);
            notifyActionListenersOfAdd(attr);
            attr.addOCObjectActionListener(this);
        }

        updated("Replace contents in Facts.");

        // Need to wait until the very end to make sure that nothing is referencing the objects that we are trying to delete
        database.dropObjects(measuresToDrop);
    }

    /**
     * Adds a dimensional attribute to the end of the list of dimensional attributes for this Facts Object.  If the attribute
     * is already in the list, adding the attribute again is a no-operation.
     *
     * @param attr An OCAttribute hierarchy.
     */
    public void add(OCAttribute attr) {
        // A duplicate returns without notifying listeners or calling updated.
        if (attributes.contains(attr))
            return;

        attributes.add(attr);
        attr.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(attr);
        updated("Add Attribute to Facts.");
    }

    /**
     * Adds a Vector of OCAttribute objects to the end of the list of dimensional attributes in this Facts Object.  If
     * an attribute object is already in the list, it is not added additional times.
     *
     * @param attrs A Vector of OCAttribute objects.
     */
    public void add(Vector attrs) {
        // The caller's vector is changed: attributes already held are removed from it. If nothing
        // is left, no update is sent.
        attrs.removeAll(attributes);
        if (attrs.size() > 0) {

            for (int i = 0; i < attrs.size(); i++) {
                OCAttribute attr = (OCAttribute) attrs.elementAt(i);
                attributes.add(attr);
                notifyActionListenersOfAdd(attr);
                attr.addOCObjectActionListener(this);
            }
            updated("Add Attributes to Facts");
        }
    }

    /**
     * Adds a measure to the end of the list of measures in this Facts Object.
     *
     * @param measure An OCMeasure object.
     */
    public void add(OCMeasure measure) {
        // No duplicate check, so the same measure can appear twice.
        measures.add(measure);
        measure.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(measure);
        updated("Add Measure to Facts.");
    }

    /**
     * Adds a join
     *
     * @param join An OCJoin object.
     */
    public void add(OCJoin join) {
        // No duplicate check, as with measures.
        joins.add(join);
        join.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(join);
        updated("Add Join to Facts.");
    }

    /**
     * Removes a measure from the list of measures in this Facts Object.
     *
     * @param measure An OCMeasure object.
     */
    public void remove(OCMeasure measure) {
        // Vector.remove takes only the first occurrence. updated is called even when the measure
        // was not in the list.
        measure.removeOCObjectActionListener(this);
        measures.remove(measure);
        notifyActionListenersOfRemove(measure);
        updated("Remove Measure from Facts.");
    }

    /**
     * Removes a dimensional attribute from the list of attributes in this Facts Object.
     *
     * @param attr An OCAttribute hierarchy.
     */
    public void remove(OCAttribute attr) {
        // An absent attribute returns without notifying anyone.
        if (!attributes.contains(attr))
            return;

        attr.removeOCObjectActionListener(this);
        attributes.remove(attr);
        notifyActionListenersOfRemove(attr);
        updated("Remove Attribute from Facts.");
    }

    /**
     * Removes a join.
     *
     * @param join An OCJoin object.
     */
    public void remove(OCJoin join) {
        join.removeOCObjectActionListener(this);
        joins.remove(join);
        notifyActionListenersOfRemove(join);
        updated("Remove Join from Facts.");
    }

   /**
     * Removes references that exist between the measures of this facts instance and the specified dimension.
     *
     * @param oldDim The OCDimension object to be removed
     * @param ORDS passed on to each measure
     * @throws OCException If the logical mapping for one or more measures needs to be modified, but that is not supported.
     */
    public void removeReferencesTo(OCDimension oldDim, int ORDS) throws OCException {
        // ORDS is passed to each measure unchanged. The first measure that throws stops the loop,
        // so later measures keep their references.
        if (measures != null)
            for (int i = 0; i < measures.size(); i++)
                ((OCMeasure) measures.elementAt(i)).removeReferencesTo(oldDim, ORDS);
    }

    /**
     * Checks to see if the object can be dropped. It cannot be dropped while an OCCubeFacts listens to it.
     *
     * @throws OCException If the object is associated with a component that must be dropped first.
     */
    public void canBeDropped() throws OCException {
        // The first listening cube facts found blocks the drop. The inserts are this name, that
        // cube facts' name and its type display name.
        for (int i = 0; i < actionListeners.size(); i++) {
            if (actionListeners.elementAt(i) instanceof OCCubeFacts) {
                // Pass back this object's name, the cube facts' name and its type display name
                String[] textInserts = {getName(), ((OCObject) actionListeners.elementAt(i)).getName(), ((OCMetaObject) actionListeners.elementAt(i)).getTypeDisplayName()};
                throw new OCException("OC_ERR_API_OBJECT_NOT_DROPPABLE", textInserts);
            }
        }
    }

    /**
     * Checks to see if an object can safely be removed from the facts object.
     *
     * @param obj An OCObject.
     * @throws OCException If the object is associated with a component that must be dropped first.
     */
    public void canObjBeRemoved(OCObject obj) throws OCException {
        // An attribute cannot be removed while a join of a related cube model or of this facts object refers to it
        if (obj instanceof OCAttribute) {
            for (int i = 0; i < actionListeners.size(); i++) {
                if (actionListeners.elementAt(i) instanceof OCCubeModel) {
                    Vector joins = ((OCCubeModel) actionListeners.elementAt(i)).getJoins();
                    for (int j = 0; j < joins.size(); j++) {
                        OCJoin join = (OCJoin) joins.elementAt(j);
                        if (join != null && join.hasReferenceTo((OCAttribute) obj)) {
                            String[] textInserts = {join.getName(), getName()};
                            throw new OCException("OC_ERR_COM_JOIN_REFS_ATTR", textInserts);
                        }
                    }
                }
            }
            // The local joins inside the loop above hides the field; this loop reads the field.
            for (int j = 0; j < joins.size(); j++) {
                OCJoin join = (OCJoin) joins.elementAt(j);
                if (join != null && join.hasReferenceTo((OCAttribute) obj)) {
                    String[] textInserts = {join.getName(), getName()};
                    throw new OCException("OC_ERR_COM_JOIN_REFS_ATTR", textInserts);
                }
            }
        }
    }

    /**
     * Determines if the Facts Object is connected with an OCCubeModel.
     */
    public boolean isAttached() {
        // Attached means at least one listener is a cube model.
        for (int i = 0; i < actionListeners.size(); i++) {
            if (actionListeners.elementAt(i) instanceof OCCubeModel)
                return true;
        }
        return false;
    }

    //---------------------------------------------------------------------------
    // OCObject Action Listener Methods
    //---------------------------------------------------------------------------

    /**
     * Action performed when a child object is dropped.
     */
    public void objectDropped(OCObject obj) {
        // Measures and attributes are tested separately, so the join test is reached only when the
        // object is not an attribute.
        if (obj instanceof OCMeasure)
            remove((OCMeasure) obj);
        if (obj instanceof OCAttribute)
            remove((OCAttribute) obj);
        else if (obj instanceof OCJoin)
            remove((OCJoin) obj);
    }

    /**
     * Action performed when a child object is added to a parent object.
     * Mainly this would be attribute members being added to joins
     */
    public void objectAdded(OCObject parent, OCObject obj) {

        // Only an attribute added to a join matters. add ignores it if it is already held.
        if (parent instanceof OCJoin && obj != null && obj instanceof OCAttribute)
            add((OCAttribute) obj);
    }


    /**
     * Action performed when a child object is removed from a parent object.
     * Mainly this would be attribute members being removed from joins.
     */
    public void objectRemoved(OCObject parent, OCObject obj) {

        if (parent instanceof OCJoin && obj != null && obj instanceof OCAttribute) {

            try {
                // If a join still refers to the attribute, the exception is swallowed and the
                // attribute stays in the list.
                canObjBeRemoved(obj);
                remove((OCAttribute) obj);
            }
            catch (OCException exception1) {
            }

        }
    }


    /**
     * Updates of children need no action here.
     */
    public void objectUpdated(OCObject obj) {
    }


    //---------------------------------------------------------------------------
    // Other Public Methods
    //---------------------------------------------------------------------------

    /**
     * Prints the definition of the facts object to the OLAP Client Log file
     */
    public void print() {

        // Sections with no entries are left out of the log.
        OCLog.trace("Facts = " + getName());
        if (measures.size() > 0) {
            OCLog.trace("Measures");
            for (int i = 0; i < measures.size(); i++)
                ((OCMeasure) measures.elementAt(i)).print();
        }

        if (attributes.size() > 0) {
            OCLog.trace("Attributes");
            for (int i = 0; i < attributes.size(); i++)
                ((OCAttribute) attributes.elementAt(i)).print();
        }

        if (joins.size() > 0) {
            OCLog.trace("Joins");
            for (int i = 0; i < joins.size(); i++)
                ((OCJoin) joins.elementAt(i)).print();
        }
    }


    //---------------------------------------------------------------------------
    // Package or Private Methods
    //---------------------------------------------------------------------------

    void drop() throws OCException {

        // Remove all the event listeners managed by this object for the objects it aggregates
        for (int i = 0; i < measures.size(); i++)
            ((OCMeasure) measures.elementAt(i)).removeOCObjectActionListener(this);
        for (int i = 0; i < attributes.size(); i++)
            ((OCAttribute) attributes.elementAt(i)).removeOCObjectActionListener(this);
        for (int i = 0; i < joins.size(); i++)
            ((OCJoin) joins.elementAt(i)).removeOCObjectActionListener(this);

        super.drop();
        database.dropObjects(measures);
    }


    String getXMLTag() {
        return XML_FACTS_TAG;
    }


    void writeXML(OCXMLWriter xmlWriter) {

        // Child order is measures, attributes, joins, then the default measure. Each is written as
        // a reference, and the default measure only when it is set.
        xmlWriter.writeOpenElement(XML_FACTS_TAG);
        writeXMLCommonFields(xmlWriter);
        xmlWriter.writeCloseElementln();

        for (int i = 0; i < measures.size(); i++)
            ((OCMeasure) measures.elementAt(i)).writeXMLasReference(xmlWriter, XML_MEASURE_REF_TAG);
        for (int i = 0; i < attributes.size(); i++)
            ((OCAttribute) attributes.elementAt(i)).writeXMLasReference(xmlWriter, XML_ATTR_REF_TAG);
        for (int i = 0; i < joins.size(); i++)
            ((OCJoin) joins.elementAt(i)).writeXMLasReference(xmlWriter, XML_JOIN_REF_TAG);
        if (defaultMeasure != null)
            defaultMeasure.writeXMLasReference(xmlWriter, XML_DEFAULT_MEASURE_REF_TAG);

        xmlWriter.writeEndTagln(XML_FACTS_TAG);
    }

    //---------------------------------------------------------------------------
    // Private Methods
    //---------------------------------------------------------------------------

    // Determines the distinct attributes used by the joins of this facts object and the dimensional key
    // attributes required by the related cube models.
    private Vector getRequiredAttributes() {
        // Join attributes come first, then the dimensional key attributes of each related cube
        // model. Entries that are not attributes are skipped. Duplicates keep their first
        // position, so [a, b] from joins plus [b, c] from a cube model gives [a, b, c].
        Vector allListed = new Vector();
        OCJoin.getAttributesForJoinsToVector(joins, allListed);

        Vector cubeModels = getRelatedCubeModels();
        for (int i = 0; i < cubeModels.size(); i++)
            ((OCCubeModel) cubeModels.elementAt(i)).getDimensionalKeyAttributesForFactsToVector(allListed);

        Vector requiredAttributes = new Vector();
        OCAttribute attr = null;
        for (int i = 0; i < allListed.size(); i++) {
            if (allListed.elementAt(i) instanceof OCAttribute) {
                attr = (OCAttribute) allListed.elementAt(i);
                if (!requiredAttributes.contains(attr))
                    requiredAttributes.add(attr);
            }
        }

        return requiredAttributes;
    }

    // Adds the measures used by the cube facts and the measures referenced by the given measures to the given list
    private void ensureMeasuresAreValid(Vector potentialMeasures) {
        // Measures of every listening cube facts are collected, so replaceContents cannot remove a
        // measure a cube facts still uses.
        Vector allMeasures = new Vector();

        for (int i = 0; i < actionListeners.size(); i++) {
            if (actionListeners.elementAt(i) instanceof OCCubeFacts) {
                Vector dimMeasures = ((OCCubeFacts) actionListeners.elementAt(i)).getMeasures();
                for (int j = 0; j < dimMeasures.size(); j++)
                    allMeasures.add((OCMeasure) dimMeasures.elementAt(j));
            }
        }

        // Only the measures passed in are asked for references. The measures appended below are
        // not asked.
        for (int i = 0; i < potentialMeasures.size(); i++)
            ((OCMeasure) potentialMeasures.elementAt(i)).getReferencedMeasuresToVector(allMeasures);

        // Appended entries go to the end and are not repeated, so the original order of
        // potentialMeasures is kept.
        for (int i = 0; i < allMeasures.size(); i++) {
            if (!potentialMeasures.contains(allMeasures.elementAt(i)))
                potentialMeasures.add(allMeasures.elementAt(i));
        }

    }

    // List of all cube models that are currently associated with this Facts object.
    private Vector getRelatedCubeModels() {
        // Cube models are found among the action listeners, in listener order.
        Vector cubeModels = new Vector();
        for (int i = 0; i < actionListeners.size(); i++)
            if (actionListeners.elementAt(i) instanceof OCCubeModel)
                cubeModels.add(actionListeners.elementAt(i));
        return cubeModels;
    }

    /**
     * Sets the default measure for this facts object.
     *
     * @param defaultMeasure the default measure
     */
    public void setDefaultMeasure(OCMeasure defaultMeasure) {
        // Unlike the add and remove methods, this registers no listener and calls no updated. The
        // measure need not be in the measures list.
        this.defaultMeasure = defaultMeasure;
    }

    /**
     * Gets the default measure for this facts
     *
     * @return OCMeasure
     */
    public OCMeasure getDefaultMeasure() {
        return defaultMeasure;
    }

}
