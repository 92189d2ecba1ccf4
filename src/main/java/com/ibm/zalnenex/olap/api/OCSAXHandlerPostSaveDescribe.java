/*
 * Applies the metadata section of a server response to the matching objects an OCDatabase already
 * holds. Until a metadata start tag nothing happens. After it, each object element is resolved by
 * name, schema and type through db.find and updated from its attributes. It is then kept as
 * currentMetaObject so that a following datatype element can set its data type, and its end tag
 * clears it. A lookup failure is stored rather than thrown and stops all further handling; callers
 * read it through getException after parsing.
 */
package com.ibm.zalnenex.olap.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX parser handler used to parse the metadata section of the XML
 * response sent back from the Cube Server after a save and to update the
 * matching cube model objects.
 */
class OCSAXHandlerPostSaveDescribe extends DefaultHandler {
    private OCDatabase db = null;
    private OCMetaObject currentMetaObject = null;
    private OCException ocException = null;
    private boolean inMetadataSection = false;

    OCSAXHandlerPostSaveDescribe(OCDatabase db) {
        super();
        this.db = db;
    }

    /** 
     * Receive notification of the start of an element.
     */
    public void startElement(String uri, String localName,
			     String qName, Attributes attributes)
	throws SAXException {
        // Once an OCException is stored, every later event is skipped, so getException reports the
        // first failure.
        if (ocException != null)
            return;

        // The metadata element itself only opens the section; its descendants are the ones
        // processed.
        if (!inMetadataSection && localName.equals("metadata"))
            inMetadataSection = true;
        else if (inMetadataSection) {
            try {
                processMetadata(localName, attributes);
            } catch (OCException e) {
                ocException = e;
            }
        }
    }

    /**
     * Receive notification of the end of an element.
     */
    public void endElement(String uri, String localName, String qName)
	throws SAXException {
        if (ocException != null)
            return;

        // Clearing on the end tag keeps a later datatype element from being applied to an object
        // that is already closed; with nested object elements, the inner end tag also clears the
        // outer one.
        if (localName.equals("attribute") || localName.equals("measure") || localName.equals("join") ||
            localName.equals("attributeRelationship") || localName.equals("level") || localName.equals("hierarchy") ||
            localName.equals("dimension") || localName.equals("facts") || localName.equals("cubeModel") ||
            localName.equals("cubeLevel") || localName.equals("cubeHierarchy") || localName.equals("cubeDimension") ||
            localName.equals("cubeFacts") || localName.equals("cube"))
            currentMetaObject = null;
    }

    OCException getException() {
        return ocException;
    }
    
    /**
     * Throws OC_ERR_API_PARSING_ERROR when the database has no such object; the substitution joins
     * the type's display text, schema and name with dots, e.g. schema S and name N give
     * typeText.S.N.
     */
    private OCObject getObject(Attributes attributes, OCMetaObject.Type type) throws OCException {
        String name = attributes.getValue("name");
        String schema = attributes.getValue("schema");
        OCMetaObject object = db.find(name, schema, type);
        if (object == null) {
            Object[] substitution = new Object[1];
            substitution[0] = OCMessages.getTypeText(type.toString()) + "." + schema + "." + name;
            throw new OCException("OC_ERR_API_PARSING_ERROR", substitution);
        }
        return object;
    }
    
    private void processMetadata(String localName, Attributes attributes) throws OCException {
        OCMetaObject.Type type = null;
        if (localName.equals("attribute"))
            type = OCMetaObject.Type.ATTRIBUTE;
        else if (localName.equals("measure"))
            type = OCMetaObject.Type.MEASURE;
        else if (localName.equals("join"))
            type = OCMetaObject.Type.JOIN;
        else if (localName.equals("attributeRelationship"))
            type = OCMetaObject.Type.ATTR_REL;
        else if (localName.equals("level"))
            type = OCMetaObject.Type.LEVEL;
        else if (localName.equals("hierarchy"))
            type = OCMetaObject.Type.HIERARCHY;
        else if (localName.equals("dimension"))
            type = OCMetaObject.Type.DIMENSION;
        else if (localName.equals("facts"))
            type = OCMetaObject.Type.FACTS;
        else if (localName.equals("cubeModel"))
            type = OCMetaObject.Type.CUBE_MODEL;
        else if (localName.equals("cubeLevel"))
            type = OCMetaObject.Type.CUBE_LEVEL;
        else if (localName.equals("cubeHierarchy"))            
            type = OCMetaObject.Type.CUBE_HIERARCHY;
        else if (localName.equals("cubeDimension"))
            type = OCMetaObject.Type.CUBE_DIMENSION;
        else if (localName.equals("cubeFacts"))
            type = OCMetaObject.Type.CUBE_FACTS;
        else if (localName.equals("cube"))
            type = OCMetaObject.Type.CUBE;
        else if (localName.equals("datatype") && currentMetaObject instanceof OCLogicalColumn) {
            // Only attributes and measures take a datatype: an attribute gets its SQL data type
            // and a measure its aggregated data type, while other logical columns ignore it.
            if (currentMetaObject instanceof OCAttribute)
                ((OCAttribute) currentMetaObject).setSqlDataType(attributes);
            else if (currentMetaObject instanceof OCMeasure)
                ((OCMeasure) currentMetaObject).setAggregatedDataType(attributes);
        }
        // Datatype and unrecognized elements leave type null, so currentMetaObject stays as it
        // was.
        if (type != null) {
            currentMetaObject = (OCMetaObject) getObject(attributes, type);
            currentMetaObject.updateValues(attributes);
        }
    }
}
