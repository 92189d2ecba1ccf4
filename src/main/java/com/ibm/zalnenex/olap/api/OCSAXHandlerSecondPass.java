/*
 * Attaches SQL expressions from a server response to attributes and measures an OCDatabase already
 * knows. An attribute or measure start tag looks the object up and makes it current. An
 * sqlExpression inside it creates an OCSqlExpression attached to that object. The attributeRef,
 * measureRef and column elements inside the expression are resolved and added to it in document
 * order. Failed lookups are stored rather than thrown, stop all later handling, and are read
 * through getException.
 */
package com.ibm.zalnenex.olap.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX parser handler used to parse the second pass XML section
 * received from the Cube Server, attaching SQL expressions to
 * attributes and measures.
 */
class OCSAXHandlerSecondPass extends DefaultHandler {
    private OCObject currentObject = null;
    private OCSqlExpression currentSqlExpression = null;
    private OCDatabase db = null;
    private OCException exception = null;

    OCSAXHandlerSecondPass(OCDatabase db) {
        super();
        this.db = db;
    }

    /** 
     * Receive notification of the start of an element.
     */
    public void startElement(String uri, String localName,
			     String qName, Attributes attributes)
	throws SAXException {
        // Once a lookup has failed, every later start tag is skipped, leaving currentObject as it
        // was.
        if (exception != null)
            return;

        if (localName.equals("attribute")) {
            currentObject = (OCAttribute) db.find(attributes, OCMetaObject.Type.ATTRIBUTE);
            if (currentObject == null) {
                String[] substitutionStrings = new String[1];
                substitutionStrings[0] = "OCAttribute";
                // The substitution names the kind of object that could not be found.
                exception = new OCException("OC_ERR_API_SAX_2ND_PASS_OBJECT_NOT_FOUND", substitutionStrings);
            }
        }
        else if (localName.equals("measure")) {
            currentObject = (OCMeasure) db.find(attributes, OCMetaObject.Type.MEASURE);
            if (currentObject == null) {
                String[] substitutionStrings = new String[1];
                substitutionStrings[0] = "OCMeasure";
                exception = new OCException("OC_ERR_API_SAX_2ND_PASS_OBJECT_NOT_FOUND", substitutionStrings);
            }
        } else if (localName.equals("sqlExpression") && currentObject instanceof OCLogicalColumn) {
            currentSqlExpression = new OCSqlExpression(attributes);
            OCLogicalColumn logicalColumn = (OCLogicalColumn) currentObject;
            // A column's first expression becomes its SQL expression, and a second one on a
            // measure becomes its second expression; on an attribute that already has one, the new
            // expression is built but not stored.
            if (logicalColumn.getSqlExpression() == null)
                logicalColumn.storeSqlExpression(currentSqlExpression);
            else if (logicalColumn instanceof OCMeasure)
                ((OCMeasure) logicalColumn).setSecondSqlExpression(currentSqlExpression);
        } else if (localName.equals("attributeRef")) {
            // References count only inside an open sqlExpression of a current attribute or
            // measure.
            if ((currentObject instanceof OCAttribute || currentObject instanceof OCMeasure) &&
                currentSqlExpression != null) {
                OCAttribute child = (OCAttribute) db.findRef(attributes, OCMetaObject.Type.ATTRIBUTE);
                currentSqlExpression.add(child);
            }
        } else if (localName.equals("measureRef")) {
            if ((currentObject instanceof OCAttribute || currentObject instanceof OCMeasure) &&
                currentSqlExpression != null) {
                OCMeasure child = (OCMeasure) db.findRef(attributes, OCMetaObject.Type.MEASURE);
                currentSqlExpression.add(child);
            }
        } else if (localName.equals("column")) {
            if ((currentObject instanceof OCAttribute || currentObject instanceof OCMeasure) &&
                currentSqlExpression != null) {
                String columnName = attributes.getValue("name");
                String tableName = attributes.getValue("tableName");
                String schemaName = attributes.getValue(OCSchema.XML_SCHEMA_TAG);
                // Resolution goes schema, then table, then column. A miss at any level puts a
                // virtual column built from the three names into the expression, e.g. schema S
                // found but no table T gives a virtual column C in T and S.
                OCSchema schema = db.getSchema(schemaName);
                if (schema == null) {
                    OCColumn child = db.createVirtualColumn(columnName, tableName, schemaName);
                    currentSqlExpression.add(child);
                    return;
                }
                OCTable table = schema.getTable(tableName);
                if (table == null) {
                    OCColumn child = db.createVirtualColumn(columnName, tableName, schemaName);
                    currentSqlExpression.add(child);
                    return;
                }
                OCColumn child = table.getColumn(columnName);
                if (child == null) {
                    child = db.createVirtualColumn(columnName, tableName, schemaName);
                    currentSqlExpression.add(child);
                    return;
                }
                currentSqlExpression.add(child);
            }
        }
    }

    /**
     * Receive notification of the end of an element.
     */
    public void endElement(String uri, String localName, String qName)
	throws SAXException {
        if (exception != null)
            return;

        // Each end tag clears currentObject only if it holds the matching kind, so a measure end
        // tag does not close an attribute.
        if (localName.equals("attribute")) {
            if (currentObject instanceof OCAttribute) {
			        currentObject = null;
            }
        }
        else if (localName.equals("measure")) {
            if (currentObject instanceof OCMeasure) {
                    currentObject = null;
            }
        } else if (localName.equals("sqlExpression"))
            currentSqlExpression = null;
    }

    /**
     * Null unless an attribute or measure element named an object the database could not find.
     */
    OCException getException() {
        return exception;
    }
}
