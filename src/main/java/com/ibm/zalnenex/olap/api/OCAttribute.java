package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * An OCAttribute object represents a logical column in an OC Data Model.
 *
 * @see com.ibm.zalnenex.olap.api.OCLogicalColumn
 */
public class OCAttribute extends OCLogicalColumn
{
    // XML tag for this object. package access
    static final String XML_ATTRIBUTE_TAG = "attribute";

    // ************************************************************************
    // Constructor Methods
    // ************************************************************************

    // The is the constructor for an OCAttrbute that has an OCSqlExpression
    OCAttribute(String name, String uniqueName, String displayName, String description,
        OCSqlExpression calculateExpression, OCDatabase database)
    {
        super(name, uniqueName, displayName, description, calculateExpression, database);
    }

    // This is the constructor for an OCAttribute that is a reference to a column.
    OCAttribute(String _name, String _uniqueName, String _displayName, String _description, OCColumn _column,
        OCDatabase _database)
    {
        super(_name, _uniqueName, _displayName, _description, _column, _database);
    }

    // Constructor from an XML parser.
    OCAttribute(Attributes atts, OCDatabase database)
    {
        super(atts, database);
    }

    // ************************************************************************
    // API Methods
    // ************************************************************************

    /**
     * Returns the right attributes of those attribute relationships whose
     * left attribute is this attribute.
     *
     * @param relationships the attribute relationships to search.
     * @return the related attributes.
     */
    public Vector getAttrsFrom(Vector relationships)
    {
        // Each element must be an OCAttributeRelationship, or the cast throws. The result is a new
        // Vector, and it is empty when nothing matches.
        Vector attrs = new Vector();

        for (int i = 0; i < relationships.size(); i++)
        {
            OCAttributeRelationship relationship =
                (OCAttributeRelationship) relationships.elementAt(i);
            if (equals(relationship.getLeftAttribute()))
            {
                attrs.add(relationship.getRightAttribute());
            }
        }

        return attrs;
    }

    // ************************************************************************
    // Java/Package Methods
    // ************************************************************************

    // Print information about this object. debug purpose
    public void print()
    {
        OCLog.trace("Attribute = " + getName());
        super.print();
    }

    // ************************************************************************
    // MultiPhase Api Code
    // ************************************************************************
    public void startTransaction()
    {
        if (null != sqlExpression)
        {
            // A clone is kept so that later edits to the live expression do not change the
            // rollback copy. With no expression, the snapshot is left as it was.
            oldSqlExpression = (OCSqlExpression) sqlExpression.clone();
        }
    }

    public void rollback()
    {
        // The old expression is restored only when compareSqlExpressions reports a difference, so
        // an unchanged expression causes no update.
        if (!compareSqlExpressions())
        {
            setSqlExpression(oldSqlExpression);
        }

        // Rolling back ends the transaction by dropping the snapshot.
        commit();
    }

    public void commit()
    {
        oldSqlExpression = null;
    }

    /**
     * This method determines if a parent or child object has a reference to
     * this attribute. If so, its can't be dropped because it would cause
     * problems with logical consistency in the Data Model.
     * <p>
     *
     * @exception OCException column is in use by another object.
     */
    public void canBeDropped() throws OCException
    {
        // Throws on the first listener of a listed type. Every such listener must also be an
        // OCMetaObject for the type name cast.
        for (int i = 0; i < actionListeners.size(); i++)
        {
            if (actionListeners.elementAt(i) instanceof OCJoin
                || actionListeners.elementAt(i) instanceof OCLogicalColumn
                || actionListeners.elementAt(i) instanceof OCAttributeRelationship
                || actionListeners.elementAt(i) instanceof OCHierarchy
                || actionListeners.elementAt(i) instanceof OCCubeDimension
                || actionListeners.elementAt(i) instanceof OCCubeHierarchy
                || actionListeners.elementAt(i) instanceof OCFacts
                || actionListeners.elementAt(i) instanceof OCDimension)
            {
                // Message arguments, in order: this attribute's name, the user's name, and the
                // user's type display name.
                String[] args = new String[3];
                args[0] = getName();
                args[1] = ((OCObject) actionListeners.elementAt(i)).getName();
                args[2] = ((OCMetaObject) actionListeners.elementAt(i)).getTypeDisplayName();

                throw new OCException(
                    "OC_ERR_API_OBJECT_NOT_DROPPABLE",
                    args);
            }
        }
    }

    // Returns true if any of the following objects listens to this attribute:
    // any joins
    // any Attribute relationships
    // any Dimensions
    // any facts
    // any Hierarchies
    // any Cube Dimensions
    // any Cube Hierarchies
    public boolean isAttached()
    {
        // Unlike canBeDropped, this does not count OCLogicalColumn listeners, so an attribute can
        // be unattached yet still not droppable.
        for (int i = 0; i < actionListeners.size(); i++)
        {
            if (actionListeners.elementAt(i) instanceof OCJoin
            || actionListeners.elementAt(i) instanceof OCAttributeRelationship
            || actionListeners.elementAt(i) instanceof OCHierarchy
            || actionListeners.elementAt(i) instanceof OCCubeDimension
            || actionListeners.elementAt(i) instanceof OCCubeHierarchy
            || actionListeners.elementAt(i) instanceof OCFacts
            || actionListeners.elementAt(i) instanceof OCDimension)
            {
                return true;
            }
        }
        return false;
    }

    // ************************************************************************
    // XML Methods
    // ************************************************************************

    // get XML Tag that identifies this object.
    String getXMLTag()
    {
        return XML_ATTRIBUTE_TAG;
    }

    // This is called to write the xml definition of the object.
    void writeXML(OCXMLWriter writer)
    {
        writer.writeOpenElement(XML_ATTRIBUTE_TAG);
        // Attributes must be written before writeCloseElementln; child elements follow and the end
        // tag comes last.
        writeXMLCommonFields(writer);
        writer.writeCloseElementln();

        super.writeXMLElements(writer);

        writer.writeEndTagln(XML_ATTRIBUTE_TAG);
    }

}  // end of class OCAttribute
