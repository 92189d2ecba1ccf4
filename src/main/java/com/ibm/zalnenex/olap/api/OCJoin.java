package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Represents the specification of the relationship between the attributes associated with two tables in a Schema (ROLAPSchema).
 * <p>
 * A table can be involved in more than one join at a time, and the cardinality specified between two tables indicates
 * which table is the fact table, or "many" end of the join from the perspective of the Schema
 * object to which they both belong: n:1 indicates that the first table is the fact table, 1:n indicates that the second table is the
 * fact table, 1:1 indicates that neither table is considered to be the fact table.
 * <p>
 * A Join is composed of one or more Attribute joins, each of which represents a condition between 2 Attributes, one constraining the
 * first table involved in this Join, and the other constraining the other table. To know which Attributes in a join are associated with
 * the same Table, use <code>OCJoin.isLeftTable</code> or <code>OCJoin.isRightTable</code>.
 * <p>
 * The type of a join is one of inner, full outer, left outer or right outer.
 *
 * @see OCAttributeJoin
 */
public class OCJoin extends OCMetaObject implements OCObjectActionListener
{

    /**
     * The element and attribute names used in the XML form. The XML constructor reads the same
     * names that writeXML writes.
     */
    static final String XML_JOIN_TAG = "join";
    private static final String XML_JOIN_TYPE_TAG = "type";
    private static final String XML_CARDINALITY_TAG = "cardinality";
    private OCJoin.Type type = null;
    private Cardinality cardinality = null;
    private Vector attrJoins = null;

    /**
     * Constructor.
     */
    OCJoin(String name, String description, String descriptionText, String displayString, OCJoin.Type type,
           Cardinality cardinality, OCAttributeJoin.Operator operator, OCAttribute leftAttr, OCAttribute rightAttr,
           OCDatabase db)
    {
        super(name, description, descriptionText, displayString, db);
        this.type = type;
        this.cardinality = cardinality;
        attrJoins = new Vector();
        attrJoins.add(new OCAttributeJoin(leftAttr, rightAttr, operator));

        // Add a listener to the left and right attribute(s)
        leftAttr.addOCObjectActionListener(this);
        rightAttr.addOCObjectActionListener(this);
    }

    /**
     * Constructor.
     */
    OCJoin(String name, String description, String descriptionText, String displayString, OCJoin.Type type,
           Cardinality cardinality, Vector attrJoins, OCDatabase db)
    {
        super(name, description, descriptionText, displayString, db);
        this.type = type;
        this.cardinality = cardinality;
        this.attrJoins = attrJoins;
        // Sides that are null get no listener. The vector is stored, not copied.
        for (int i = 0; i < this.attrJoins.size(); i++)
        {
			OCAttributeJoin attrJoin = (OCAttributeJoin)this.attrJoins.elementAt(i);

			// If there is a left or right attribute, set a listener on it
			if (attrJoin.getLeftAttribute() != null) {
	            attrJoin.getLeftAttribute().addOCObjectActionListener(this);
			}
			 if (attrJoin.getRightAttribute() != null) {
	            attrJoin.getRightAttribute().addOCObjectActionListener(this);
			}
        }
    }

    /**
     * FOR INTERNAL USE ONLY
     * Constructor to create the metaobject from XML attributes.
     */
    OCJoin(Attributes attrs, OCDatabase db)
    {
        super(attrs, db);
        // Unrecognized type or cardinality text leaves the field null. writeXML dereferences both
        // fields, so they must be set before the Join is written.
        type = Type.get(attrs.getValue(XML_JOIN_TYPE_TAG));
        cardinality = Cardinality.get(attrs.getValue(XML_CARDINALITY_TAG));
        // The XML constructor starts with no attribute joins. Until some are added, table queries
        // return false or null and getSqlString returns an empty string.
        attrJoins = new Vector();
    }

    /**
     * Returns the type of this Join (inner, full outer, left outer or right outer).
     */
    public OCJoin.Type getType()
    {
        return type;
    }

    /**
     * Returns the cardinality of this Join.
     * <p>
     * Note that a table can be involved in more than one join at a time, and the cardinality specified between two tables indicates
     * which table is the fact table, or "many" end of the join from the perspective of the Schema
     * object to which they both belong: n:1 indicates that the "left" table is the fact table, 1:n indicates that the second table is the
     * fact table, 1:1 indicates that neither table is considered to be the fact table.
     */
    public Cardinality getCardinality()
    {
        return cardinality;
    }

    /**
     * Returns a copy of all composing Attribute(s) joins.
     * <p>
     * Complex relationships (i.e. ones that relate tables with a composite key) will relate attributes from more than one table. Each join
     * is composed of one or more attribute joins, each of which represents a condition between 2 Attributes, one constraining the
     * first table involved in this join, and the other constraining the other table.
     */
    public Vector getAttributeJoins()
    {

        // Vector.clone is shallow. Callers can add to or remove from the returned list without
        // affecting this Join, but its elements are the same OCAttributeJoin objects.
        return (Vector) attrJoins.clone();
    }

    /**
     * Returns all attributes present in a join to a Vector.
     * <p>
     * @param joins a vector of OCJoin objects.
     * @param attrs the vector for adding the atributes present in the joins; this vector must be previously instantiated.
     */
    public static void getAttributesForJoinsToVector(Vector joins, Vector attrs)
    {
        // A null list adds nothing. Elements that are not OCJoin are skipped.
        if (joins == null) return;

        for (int i = 0; i < joins.size(); i++)
        {
            Object obj = joins.elementAt(i);
            if (obj instanceof OCJoin) {
                OCAttributeJoin.getAttributesForAttributeJoinsToVector(((OCJoin) obj).getAttributeJoins(), attrs);
            }
        }
    }

    /**
     * Adds the Attribute(s) in the input Join that connect the requested Tables to the end Vector.
     * This list extracts attributes only from <b>this</b> join.
     * @param tables input Table(s)
     * @param attrs the Vector where the extracted Attribute(s) are added
     */
    public void getAttributesUsedByTablesToVector(Vector tables, Vector attrs)
    {
        // Add all attributes used by this Join for the input tables
        for (int tablesIdx=0; tablesIdx < tables.size(); tablesIdx++)
        {
            if (tables.elementAt(tablesIdx) instanceof OCTable) {
                OCTable table = (OCTable) tables.elementAt(tablesIdx);
                if (refersToTable(table)) {
                    // This branch runs only after refersToTable succeeded, so a table that is not
                    // on the left is treated as the right side.
                    if (isLeftTable(table)) {
                        getLeftAttrsToVector(attrs);
                    } else {
                        getRightAttrsToVector(attrs);
                    }
                }
            }
        }
    }

    /**
     * FOR INTERNAL USE ONLY
     * Returns an Attribute vector with all the attributes present in the 'attrs' Attribute vector that
     * are not present in any Join present in the 'joins' Join vector.
     * <p>
     * @param attrs the vector of OCAttribute objects that will be analyzed.
     * @param joins a vector of OCJoin objects that will be used to extract Attributes to be removed from the input Attributes.
     * @return the Attributes that are not used in any of the Join(s) from the second list.
     */
    public static Vector getRemovedIdAttrsFromJoins(Vector attrs, Vector joins)
    {
        if (attrs == null || joins == null)
            return attrs;

        // Get all attributes for joins
        Vector attrsForJoins = new Vector();
        OCJoin.getAttributesForJoinsToVector(joins, attrsForJoins);

        // Remove from input Attributes those that are present in the join's
        attrs.removeAll(attrsForJoins);

        return attrs;
    }

    /**
     * FOR Internal Use Only
     * Adds all schemas in use by the attribute joins composing this Join.
     *
     * @param schemas a vector of OCSchema objects
     */
    public void getSchemasInUse(Vector schemas)
    {
        for (int i = 0; i < attrJoins.size(); i++)
        {
            ((OCAttributeJoin) attrJoins.elementAt(i)).getSchemasInUse(schemas);
        }
    }

    /**
     * Returns SQL used to define this Join.
     */
    public String getSqlString()
    {
        String result = "";

        for (int i = 0; i < attrJoins.size(); i++)
        {
            // Append the sql for this ith attributeJoin
            OCAttributeJoin attrJoin = (OCAttributeJoin)attrJoins.elementAt(i);
            // Each condition is parenthesized and the conditions are ANDed. For example,
            // conditions "a = b" and "c = d" give "(a = b) AND (c = d)". No attribute joins give
            // "".
            if (i > 0) result = result.concat(" AND ");
            result = result + "(" + attrJoin.getSqlString() + ")";
        }

        return result;
    }

    /**
     * Sets the Join type (inner, full outer, left outer or right outer).
     */
    public void setType(OCJoin.Type type)
    {
        // Identity comparison, so updated() fires only on a real change, and setting the same
        // value twice notifies nobody.
        if (this.type != type)
        {
            this.type = type;
            updated("Join type set");
        }
    }

    /**
     * Sets the cardinality of this Join.
     * <p>
     * Note that a table can be involved in more than one join at a time, and the cardinality specified between two tables indicates
     * which table is the fact table, or "many" end of the join from the perspective of the Schema
     * object to which they both belong: n:1 indicates that the first table is the fact table, 1:n indicates that the second table is the
     * fact table, 1:1 indicates that neither table is considered to be the fact table.
     */
    public void setCardinality(Cardinality cardinality)
    {
        // Same rule as setType: no notification unless the value actually changes.
        if (this.cardinality != cardinality)
        {
            this.cardinality = cardinality;
            updated("Join cardinality set");
        }
    }

    /**
     * Adds an attribute join to this Join. A null attribute join is ignored.
     * <p>
     * @param attrJoin the OCAttributeJoin to be added to this Join.
     */
    public void add(OCAttributeJoin attrJoin)
    {
        if (attrJoin != null)
        {
            // The attribute join is in the list and linked to this parent before anyone is
            // notified, so listeners see the final state.
            attrJoins.add(attrJoin);
            attrJoin.setJoin(this);

            // Launch listeners after adding the total join
            if (attrJoin.getLeftAttribute() != null) {
                attrJoin.getLeftAttribute().addOCObjectActionListener(this);
                notifyActionListenersOfAdd(attrJoin.getLeftAttribute());
            }
             if (attrJoin.getRightAttribute() != null) {
                attrJoin.getRightAttribute().addOCObjectActionListener(this);
                notifyActionListenersOfAdd(attrJoin.getRightAttribute());
            }

            // Update this Object
            updated("Add AttributeJoin to Join.");
        }
    }

    /**
     * Sets the attribute join(s) for this Join.
     * <p>
     * Complex relationships (i.e. ones that relate tables with a composite key) will relate attributes from more than one table. Each join
     * is composed of one or more attribute joins, each of which represents a condition between 2 Attributes, one constraining the
     * first table involved in this Join, and the other constraining the other table.
     * <p>
     * @param attrJoins a vector of OCAttributeJoin objects.
     */
    public void replaceAttributeJoins(Vector attrJoins)
    {
        // Vector.equals compares element by element, so passing an equal list does nothing and
        // notifies no one. A null list is ignored.
        if (attrJoins != null && !attrJoins.equals(this.attrJoins))
        {
            // Find out the attributes added and removed for this join
            Vector addedAttrs = getAddedAttrs(attrJoins);
            Vector removedAttrs = getRemovedAttrs(attrJoins);

            // Set the new data
            this.attrJoins = attrJoins;

            // Make sure attrJoin knows about it's new parent
            for (int i = 0; i < this.attrJoins.size(); i++)
            {
                ((OCAttributeJoin) this.attrJoins.elementAt(i)).setJoin(this);
            }

            // Report added attribute holders
            for (int i = 0; i < addedAttrs.size(); i++)
            {
                // Listeners hear about added attributes before updated() runs.
                OCAttribute attr = (OCAttribute) addedAttrs.elementAt(i);
                notifyActionListenersOfAdd(attr);
                attr.addOCObjectActionListener(this);
            }

            // Update this Object
            updated("Replace AttributeJoins in Join.");

            // After updating, report removed attribute holders and stop listening to them
            for (int i = 0; i < removedAttrs.size(); i++)
            {
                OCAttribute attr = (OCAttribute) removedAttrs.elementAt(i);
                notifyActionListenersOfRemove(attr);
                attr.removeOCObjectActionListener(this);
            }
        }
    }

    /**
     * Answers true if this Join can be used to join the one of the tables passed in as arguments with the other.
     * @param leftTables List of 1 or more possible tables for the left
     * @param rightTables List of 1 or more possible tables for the right
     */
    public boolean isForTables(Vector leftTables, Vector rightTables)
    {
        // A Join relates tables if the first attributeJoin does (which may have a side that is null)
        if (attrJoins != null && attrJoins.size() > 0)
        {
            // Only the first attribute join decides which tables this Join relates. Every
            // attribute join is taken to link the same pair of tables, and with none this returns
            // false.
            return ((OCAttributeJoin) attrJoins.elementAt(0)).isForTables(leftTables, rightTables);
        }
        else
        {
            return false;
        }
    }

    /**
     * Answers true if this join can be used to answer a question with the indicated table.
     */
    public boolean isForTables(Vector tables)
    {
        // A Join relates tables if the first attributeJoin does (which may have a side that is null)
        if (attrJoins != null && attrJoins.size() > 0)
        {
            return ((OCAttributeJoin) attrJoins.elementAt(0)).isForTables(tables);
        }
        else
        {
            return false;
        }
    }

    /**
     * Answers true if this Join restricts the given table.
     */
    public boolean refersToTable(OCTable table)
    {
        // A Join relates tables if the first attributeJoin does (which may have a side that is null)
        if (attrJoins != null && attrJoins.size() > 0)
        {
            return ((OCAttributeJoin) attrJoins.elementAt(0)).refersToTable(table);
        }
        else
        {
            return false;
        }
    }

    /**
     * Answers true if the given Table is on the LeftTable side of this join.
     * If the given Table is not #refersToTable, returns false.
     */
    public boolean isLeftTable(OCTable table)
    {
        // A Join relates tables if the first attributeJoin does (which may have a side that is null)
        if (attrJoins != null && attrJoins.size() > 0)
        {
            return ((OCAttributeJoin) attrJoins.elementAt(0)).isLeftTable(table);
        }
        else
        {
            return false;
        }
    }

    /**
     * Answers true if the given Table is on the RightTable side of this join.
     * If the given Table is not #refersToTable, returns false.
     */
    public boolean isRightTable(OCTable table)
    {
        // A Join relates tables if the first attributeJoin does (which may have a side that is null)
        if (attrJoins != null && attrJoins.size() > 0)
        {
            return ((OCAttributeJoin) attrJoins.elementAt(0)).isRightTable(table);
        }
        else
        {
            return false;
        }
    }

    /**
     * Adds all the Attributes present in the left side of the attribute join(s) to the end Vector.
     * This list extracts Attributes from <b>this</b> join.
     * @param attrs the Vector where the extracted Attribute(s) are added
     */
    public void getLeftAttrsToVector(Vector attrs)
    {
        if (attrJoins == null)
            return;

        // Whatever the left side holds is added, including null, and no duplicates are filtered
        // out.
        for (int i = 0; i < attrJoins.size(); i++) {
            if (attrJoins.elementAt(i) instanceof OCAttributeJoin) {
                attrs.add(((OCAttributeJoin) attrJoins.elementAt(i)).getLeftAttribute());
            }
        }
    }

    /**
     * Adds all the Attributes present in the right side of the attribute join(s) to the end Vector.
     * This list extracts Attributes from <b>this</b> join.
     * @param attrs the Vector where the extracted Attribute(s) are added
     */
    public void getRightAttrsToVector(Vector attrs)
    {
        if (attrJoins == null)
            return;

        // Same as the left variant: null right sides are added as they are.
        for (int i = 0; i < attrJoins.size(); i++) {
            if (attrJoins.elementAt(i) instanceof OCAttributeJoin) {
                attrs.add(((OCAttributeJoin) attrJoins.elementAt(i)).getRightAttribute());
            }
        }
    }

    /**
     * Given one table in this join, answers the other table in the join,
     * as determined by the first attribute join. Answers null if there are no attribute joins.
     * @param table One table in this join.
     * @return The other table in this join, or null.
     */
    public OCTable getOtherTable(OCTable table)
    {
        // A Join relates tables if the first attributeJoin does (which may have a side that is null)
        if (attrJoins != null && attrJoins.size() > 0)
        {
            return ((OCAttributeJoin) attrJoins.elementAt(0)).getOtherTable(table);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the Table on the Left hand side of this join.
     * <p>
     * @return the OCTable on the Left side of this Join.
     */
    public OCTable getLeftTable()
    {
        if (attrJoins != null && attrJoins.size() > 0)
        {
            OCAttribute leftAttr = ((OCAttributeJoin) attrJoins.elementAt(0)).getLeftAttribute();
            Vector attrs = new Vector();
            leftAttr.getTablesInUse(attrs);
            // This is the first table reported by the left attribute of the first attribute join.
            // Any further tables that attribute uses are ignored.
            return (OCTable)attrs.elementAt(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the Table on the Right hand side of this join.
     * <p>
     * @return the OCTable on the Right side of this Join.
     */
    public OCTable getRightTable()
    {
        if (attrJoins != null && attrJoins.size() > 0)
        {
            OCAttribute rightAttr = ((OCAttributeJoin) attrJoins.elementAt(0)).getRightAttribute();
            Vector attrs = new Vector();
            rightAttr.getTablesInUse(attrs);
            return (OCTable)attrs.elementAt(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Answers true if this Join has left and right table which are the same.
     */
    public boolean isSelfJoin()
    {
        OCTable r = getRightTable();
        OCTable l = getLeftTable();
        // Both ends must resolve to a table. A Join with no attribute joins is never a self-join.
        if (null != r && null !=l && l.equals(r)) return true;
        else return false;
    }

    /**
     * Answers true if the input attribute appears(s) in the attribute join(s) composing this one.
     * @param attr the input attribute to be checked
     */
    public boolean hasReferenceTo(OCAttribute attr)
    {
        // Check if any of the attribute joins of this join contains the input attribute
        for (int i=0; i<attrJoins.size(); i++)
        {
           // True on the first attribute join that references the attribute. An empty list gives
           // false.
           if (((OCAttributeJoin) attrJoins.elementAt(i)).hasReferenceTo(attr))
                return true;
        }

        return false;
    }

    /**
     * Answers the aggregating end of this join which refers to the given OCTable.
     * <p>
     * In other words, if the given table is on the n side of this n:1 join, this method answers
     * true. If the given table is on the n side of the 1:n join, answers true also.
     * @param table The table to be tested
     */
    public boolean hasManyEndWhichRefersTo(OCTable table)
    {
        // Check that the first attribute join has an end that is not null
        if (attrJoins != null && attrJoins.size() > 0)
        {
            OCAttributeJoin attrJoin = (OCAttributeJoin)attrJoins.elementAt(0);

            // Test if the cardinality and the attribute match
            if (cardinality == Cardinality.CARD_N1)
            {
                if (attrJoin.getLeftAttribute() != null && attrJoin.getLeftAttribute().refersToTable(table))
                {
                    return true;
                }
            }
            else if (cardinality == Cardinality.CARD_1N)
            {
                if (attrJoin.getRightAttribute() != null && attrJoin.getRightAttribute().refersToTable(table))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Answers the non-aggregating end of this join which refers to the given OCTable.
     * <p>
     * In other words, if the given table is on the 1 side of this n:1 join, this method answers
     * true. If the given table is on the 1 side of the 1:n join, answers true also.
     * @param table The table to be tested
     */
    public boolean hasOneEndWhichRefersTo(OCTable table)
    {
        // Check that the first attribute join has an end that is not null
        if (attrJoins != null && attrJoins.size() > 0)
        {
            OCAttributeJoin attrJoin = (OCAttributeJoin)attrJoins.elementAt(0);

            // Test if the cardinality and the attribute match
            if (cardinality == Cardinality.CARD_N1)
            {
                if (attrJoin.getRightAttribute() != null && attrJoin.getRightAttribute().refersToTable(table))
                {
                    return true;
                }
            }
            else if (cardinality == Cardinality.CARD_1N)
            {
                if (attrJoin.getLeftAttribute() != null && attrJoin.getLeftAttribute().refersToTable(table))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks with listeners if this Join can be dropped or not.
     * <p>
     * In fact, this method checks with all the objects that are using this Join to look up attributes and get tables.
     * @exception OCException - if this Join is attached to an instance of the following objects: OCCubeModel, OCFacts or OCDimension.
     */
    public void canBeDropped() throws OCException
    {
        // Ask listeners if they have a reference to this object, and stop once one is found
        for (int i=0; i < actionListeners.size(); i++) {

            // Check if the current listener is an OCCubeModel, OCDimension or OCFacts object
            if (actionListeners.elementAt(i) instanceof OCCubeModel ||
                actionListeners.elementAt(i) instanceof OCDimension ||
                actionListeners.elementAt(i) instanceof OCFacts)
            {
                String paramValues[] = new String[] {getName(),
                                                     ((OCObject)actionListeners.elementAt(i)).getName(),
                                                     ((OCMetaObject)actionListeners.elementAt(i)).getTypeDisplayName()};
                throw new OCException("OC_ERR_API_OBJECT_NOT_DROPPABLE", paramValues);
            }
        }
    }

    /**
     * Answers false if this object can be dropped without any exception being thrown - otherwise answers true.
     * @return false if this Join can be dropped, true otherwise.
     */
    public boolean isAttached()
    {
        try
        {
            // A drop check that throws is read as "attached". Any other exception propagates.
            canBeDropped();
            return false;
        }
        catch(OCException oce)
        {
            return true;
        }
    }

    /**
     * Internal Use Only.
     * Resets the import status of the left and right attributes of every attribute join:
     * any attribute whose status is 4 gets status 0.
     */
    public void resetStatusForAllCreatedAttributes()
    {
        // Iterates over a copy of the list. Null sides are skipped, and only status 4 is changed,
        // to 0.
        Vector attrsJ = getAttributeJoins();
        for (int j=0; j<attrsJ.size(); j++)
        {
            OCAttributeJoin attrJ = (OCAttributeJoin)attrsJ.elementAt(j);
            if (attrJ.getLeftAttribute() != null && attrJ.getLeftAttribute().getImportStatus() == 4)
            {
                attrJ.getLeftAttribute().setImportStatus(0);
            }
            // Same for the right attribute.
            if (attrJ.getRightAttribute() != null && attrJ.getRightAttribute().getImportStatus()== 4)
            {
                attrJ.getRightAttribute().setImportStatus(0);
            }
        }
    }

    // INTERFACE METHODS

    /**
	 * Called when another object publishes an added action.
	 */
    public void objectAdded(OCObject parent, OCObject newObj)
    {
    }

    /**
	 * Called when another object publishes a delete action.
	 */
    public void objectRemoved(OCObject parent, OCObject delObj)
    {
    }

    /**
	 * Called when another object publishes a dropped action.
	 */
    public void objectDropped(OCObject parent)
    {
    }

    /**
	 * Called when another object publishes an updated action.
	 */
    public void objectUpdated(OCObject parent)
    {
    }

    /**
     * Debug - Displays join info
     * <p>
     */
    public void print()
    {
        OCLog.trace("Join = " + getName());
        for (int i = 0; i < attrJoins.size(); i++)
        {
            OCLog.trace("Attribute join " + i + " :");
            ((OCAttributeJoin) attrJoins.elementAt(i)).print();
        }
    }

    /**
     * Internal Use Only
     * Drop this object.
     */
    void drop() throws OCException
    {
        // Before we drop this Join, we need to make sure we stop listening to all the attributes that are associated to it.
        for (int i = 0; i < attrJoins.size(); i++)
        {
            OCAttributeJoin attrJoin = (OCAttributeJoin) attrJoins.elementAt(i);

            if (attrJoin.getLeftAttribute() != null)
            {
                attrJoin.getLeftAttribute().removeOCObjectActionListener(this);
            }
            if (attrJoin.getRightAttribute() != null)
            {
                attrJoin.getRightAttribute().removeOCObjectActionListener(this);
            }
        }

        super.drop();
    }

    String getXMLTag()
    {
        return XML_JOIN_TAG;
    }

    void writeXML(OCXMLWriter writer)
    {
        // The opening element carries the common fields plus type and cardinality, and the
        // attribute joins follow as child elements in list order.
        writer.writeOpenElement(XML_JOIN_TAG);
        writeXMLCommonFields(writer);
        writer.writeAttr(XML_JOIN_TYPE_TAG, type.toXMLString());
        writer.writeAttr(XML_CARDINALITY_TAG, cardinality.toXMLString());
        writer.writeCloseElementln();

        // Write the attributeJoins
        for (int i = 0; i < attrJoins.size(); i++)
        {
            ((OCAttributeJoin) attrJoins.elementAt(i)).writeXML(writer);
        }

        // Write the closing
        writer.writeEndTagln(XML_JOIN_TAG);
    }

    /**
     * Returns a vector of OCAttribute(s) present in the input Attribute joins
     * and which are not present in the Join associated with this method.
     */
    private Vector getAddedAttrs(Vector attrJoins)
    {
        Vector addedAttrs = new Vector();
        Vector newJoins = (Vector) attrJoins.clone();
        // removeAll matches by OCAttributeJoin.equals. An attribute join equal to one already
        // present counts as unchanged, and its attributes are not reported.
        newJoins.removeAll(this.attrJoins);

        // Get the left and right attribute for each new join
        for (int i = 0; i < newJoins.size(); i++)
        {
            OCAttributeJoin newJoin = (OCAttributeJoin) newJoins.elementAt(i);
            // Both sides are collected for each new attribute join. An attribute used by two new
            // attribute joins appears twice.
            addedAttrs.add(newJoin.getLeftAttribute());
            addedAttrs.add(newJoin.getRightAttribute());
        }

        return addedAttrs;
    }

    /**
     * Returns a vector of OCAttribute(s) present in this Join and which are not present in
     * the new Attribute joins.
     */
    private Vector getRemovedAttrs(Vector attrJoins)
    {
        Vector removedAttrs = new Vector();
        Vector removedJoins = (Vector) this.attrJoins.clone();
        // This is the mirror of getAddedAttrs: it keeps the old attribute joins that have no equal
        // in the new list.
        removedJoins.removeAll(attrJoins);

        // Get the left and right attribute for each removed join
        for (int i = 0; i < removedJoins.size(); i++)
        {
            OCAttributeJoin oldJoin = (OCAttributeJoin) removedJoins.elementAt(i);
            removedAttrs.add(oldJoin.getLeftAttribute());
            removedAttrs.add(oldJoin.getRightAttribute());
        }

        return removedAttrs;
    }

    /**
     * FOR INTERNAL USE ONLY.
     * Builds the Join's predicate template and appends its column references to the input vector.
     *
     * @param columns a vector of OCColumn objects; logical columns present in the join's expression are added to the vector.
     * @return the SQL template corresponding to this Join.
     */
    public String getPredicateTemplateAndColumnRefs(Vector columns)
    {
        String thisTemplate = new String();

        // Go through each attribute join generating the corresponding template
        for (int i = 0; i < attrJoins.size(); i++)
        {
            if (attrJoins.elementAt(i) instanceof OCAttributeJoin)
            {
                OCAttributeJoin attrJ = (OCAttributeJoin) attrJoins.elementAt(i);
                OCAttribute leftAttr = attrJ.getLeftAttribute();
                OCAttribute rightAttr = attrJ.getRightAttribute();

                // Generate the template for the left and right side of the join
                Vector leftColumns = new Vector();
                String leftTemplate = leftAttr.expandTemplateToColumnRefs(leftColumns, false);
                Vector rightColumns = new Vector();
                String rightTemplate = rightAttr.expandTemplateToColumnRefs(rightColumns, false);

                // Update the left template variables if necessary (the rights are updated in the code below)
                if (columns.size() > 0)
                {
                    // Template variables are numbered by their position in the shared column list.
                    // The left side's columns will be appended after everything already in the
                    // list, so its variables shift by columns.size(). When the list is empty the
                    // shift would be zero, so the call is skipped.
                    leftTemplate = OCLogicalColumn.incrementVarsInTemplate(leftTemplate, 1, leftColumns.size(), columns.size());
                }
                // The right side's columns are appended after both the existing list and this
                // entry's left columns. For example, with 3 columns already collected and 2 left
                // columns, the left variables shift by 3 and the right ones by 5.
                rightTemplate = OCLogicalColumn.incrementVarsInTemplate(rightTemplate, 1, rightColumns.size(), columns.size() + leftColumns.size());

                // Add the expression to the template
                if (thisTemplate.length() > 0) thisTemplate = thisTemplate + " AND ";
                thisTemplate = thisTemplate + leftTemplate + " " + attrJ.getOperator().toString() + " " + rightTemplate;

                // Add the columns to the column reference list
                for (int j=0; j < leftColumns.size(); j++) columns.add(leftColumns.elementAt(j));
                for (int j=0; j < rightColumns.size(); j++) columns.add(rightColumns.elementAt(j));
            }
        }

        // Duplicates are removed only after every attribute join has appended its columns, so a
        // column used by several conditions can end up as a single variable.
        return OCLogicalColumn.removeDuplicateVarsInTemplate(thisTemplate, columns);
    }

    /**
     * Cardinality - static class to represent possible relationships between joined tables.
     */
    public static class Cardinality
    {
        private static final String XML_CARD_11_TAG = "1:1";
        private static final String XML_CARD_1N_TAG = "1:n";
        private static final String XML_CARD_N1_TAG = "n:1";
        private static final String XML_CARD_NM_TAG = "n:m";

        /**
         * Each instance is the only one for its tag because the constructor is private. This is
         * why cardinalities are compared with == in setCardinality and in the many/one end tests.
         */
        public static final Cardinality CARD_11 = new Cardinality(XML_CARD_11_TAG);
        public static final Cardinality CARD_1N = new Cardinality(XML_CARD_1N_TAG);
        public static final Cardinality CARD_N1 = new Cardinality(XML_CARD_N1_TAG);
        public static final Cardinality CARD_NM = new Cardinality(XML_CARD_NM_TAG);

        private final String cardinality;

        private Cardinality(String cardinalityTag)
        {
            cardinality = cardinalityTag;
        }

        public String toXMLString()
        {
            return cardinality;
        }

        static Cardinality get(String attr)
        {
            // Matching is exact and case-sensitive. Unknown text returns null, and a null argument
            // throws NullPointerException.
            if (attr.equals(XML_CARD_11_TAG))
                return CARD_11;
            else if (attr.equals(XML_CARD_1N_TAG))
                return CARD_1N;
            else if (attr.equals(XML_CARD_N1_TAG))
                return CARD_N1;
            else if (attr.equals(XML_CARD_NM_TAG))
                return CARD_NM;
            else
                return null;
        }
    }

    /**
     * Type - static class to represent supported join types.
     */
    public static class Type
    {
        private static final String XML_INNER_TAG = "inner";
        private static final String XML_FULL_OUTER_TAG = "full outer";
        private static final String XML_LEFT_OUTER_TAG = "left outer";
        private static final String XML_RIGHT_OUTER_TAG = "right outer";

        /**
         * These are the only Type instances, so setType can compare with ==.
         */
        public static final Type INNER = new Type(XML_INNER_TAG);
        public static final Type FULL_OUTER = new Type(XML_FULL_OUTER_TAG);
        public static final Type LEFT_OUTER = new Type(XML_LEFT_OUTER_TAG);
        public static final Type RIGHT_OUTER = new Type(XML_RIGHT_OUTER_TAG);

        private final String type;

        private Type(String type)
        {
            this.type = type;
        }

        public String toXMLString()
        {
            return type;
        }

        static Type get(String attr)
        {

            // Same rule as Cardinality.get: unknown text gives null, and null input throws.
            if (attr.equals(XML_INNER_TAG))
                return INNER;
            else if (attr.equals(XML_FULL_OUTER_TAG))
                return FULL_OUTER;
            else if (attr.equals(XML_LEFT_OUTER_TAG))
                return LEFT_OUTER;
            else if (attr.equals(XML_RIGHT_OUTER_TAG))
                return RIGHT_OUTER;
            else
                return null;
        }
    }
}
