/*
 * Scans a server response for a failing status and captures it as an OCApiException. Inside the
 * response element, an operation element such as describe, create or error sets currentOperation.
 * The next status element has its id checked, and any id other than 0, 1 or 2 creates the
 * exception, tagged with that operation and the status text. Elements inside that status's tokens
 * element then add substitution strings to the exception. Three section flags carry the position
 * between callbacks, and getApiException is read after parsing.
 */
package com.ibm.zalnenex.olap.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class OCSAXHandlerResponse extends DefaultHandler {

    // Private XML element tag names
    private static final String XML_ATTR_REF_TAG         = "attributeRef";
    private static final String XML_MEASURE_REF_TAG      = "measureRef";
    private static final String XML_JOIN_REF_TAG         = "joinRef";
    private static final String XML_AREL_REF_TAG         = "attributeRelationshipRef";
    private static final String XML_CUBE_MODEL_REF_TAG   = "cubeModelRef";
    private static final String XML_FACTS_REF_TAG        = "factsRef";
    private static final String XML_DIM_REF_TAG          = "dimensionRef";
    private static final String XML_HIER_REF_TAG         = "hierarchyRef";
    private static final String XML_LEVEL_REF_TAG        = "levelRef";
    private static final String XML_CUBE_REF_TAG         = "cubeRef";
    private static final String XML_CUBE_FACTS_REF_TAG   = "cubeFactsRef";
    private static final String XML_CUBE_DIM_REF_TAG     = "cubeDimensionRef";
    private static final String XML_CUBE_HIER_REF_TAG    = "cubeHierarchyRef";
    private static final String XML_CUBE_LEVEL_REF_TAG   = "cubeLevelRef";
    private static final String XML_TEXT_TAG             = "text";
    private static final String XML_COLUMN_TAG           = "column";
    private static final String XML_RESPONSE_TAG         = "response";
    private static final String XML_STATUS_TAG           = "status";
    private static final String XML_STATUS_ID_TAG        = "id";
    private static final String XML_ERROR_TAG            = "error";
    private static final String XML_TOKENS_TAG           = "tokens";
    private static final String XML_VALUE_TAG            = "value";

    // The OCApiException object to be thrown if we raise an error.
    private OCApiException ocApiException = null;

    // Operation currently being performed
    private String currentOperation = "unknown";

    // Boolean flags to indicate whether we are in the middle of processing
    // certain elements.
    private boolean inResponseSection = false;
    /**
     * Set only when a status is read while no exception exists, so tokens are handled only under
     * the status that failed, or under passing statuses, where processToken drops them.
     */
    private boolean inStatusSection = false;
    private boolean inTokensSection = false;

    /** 
     * Receive notification of the start of an element.
     */
    public void startElement(String uri, String localName,
			     String qName, Attributes attributes)
	throws SAXException {

        // Everything before the first response start tag is ignored; a response nested inside it
        // would be handled as an ordinary inner element.
        if (!inResponseSection && localName.equals(XML_RESPONSE_TAG)) {
            inResponseSection = true;
        }
        else if (inResponseSection) {

            if (localName.equals("describe") ||
                localName.equals("create") ||
                localName.equals("alter") ||
                localName.equals("rename") ||
                localName.equals("drop") ||
                localName.equals("import") ||
                localName.equals(XML_ERROR_TAG)) {
                // The operation name stays in effect for every later status until another
                // operation element replaces it; before any, the exception is tagged unknown.
                currentOperation = localName;
            }
            else if (localName.equals(XML_STATUS_TAG)) {
                // After the first failure, later status elements are skipped entirely, so the
                // first failing status and its tokens are the ones kept.
                if (ocApiException == null) {
                    inStatusSection = true;
                    processCommonResponse(attributes, currentOperation);
                }
            }
            else if (inStatusSection) {          
                if (localName.equals(XML_TOKENS_TAG))
                    inTokensSection = true;
                else if (inTokensSection)
                    processToken(localName, attributes);
            }
        }
    }


    /**
     * Receive notification of the end of an element.
     */
    public void endElement(String uri, String localName, String qName)
	throws SAXException {

        // End tags reset the flags without checking the enclosing section, so a status or tokens
        // end tag anywhere closes that state.
        if (localName.equals(XML_RESPONSE_TAG))
            inResponseSection = false;
        else if (localName.equals(XML_STATUS_TAG))
            inStatusSection = false;
        else if (localName.equals(XML_TOKENS_TAG))
            inTokensSection = false;
    }

    /**
     * Null when every status seen had id 0, 1 or 2, or when no status was seen.
     */
    OCApiException getApiException() {
        return ocApiException;
    }
    
    private void processCommonResponse(Attributes attributes, String operation) {
        String temp = attributes.getValue(XML_STATUS_ID_TAG);

        // If the status id is not zero, one or two, populate an exception.
        if(!temp.equals("0") && !temp.equals("1") && !temp.equals("2")) {
            ocApiException = new OCApiException(operation,
                    attributes.getValue(XML_STATUS_ID_TAG),
                    attributes.getValue(XML_TEXT_TAG));
        }
    }

    /**
     * Tokens matter only once an exception exists. They are appended in document order: text as
     * its value, columns as tableSchema.tableName.name, and object references as schema.name.
     */
    private void processToken(String localName, Attributes attributes) {   
        if (ocApiException != null) {
            if (localName.equals(XML_TEXT_TAG))
                ocApiException.addAPIMessageToken(attributes.getValue(XML_VALUE_TAG));
            else if (localName.equals(XML_COLUMN_TAG))
                ocApiException.addAPIMessageToken(attributes.getValue(OCSchema.XML_SCHEMA_TAG) + "." +
                        attributes.getValue("tableName") + "." +
                        attributes.getValue("name"));
            else if (localName.equals(XML_ATTR_REF_TAG) || localName.equals(XML_MEASURE_REF_TAG) ||
                     localName.equals(XML_JOIN_REF_TAG) || localName.equals(XML_AREL_REF_TAG) ||
                     localName.equals(XML_CUBE_MODEL_REF_TAG) || localName.equals(XML_FACTS_REF_TAG) ||
                     localName.equals(XML_DIM_REF_TAG) || localName.equals(XML_HIER_REF_TAG) ||
                     localName.equals(XML_LEVEL_REF_TAG) || localName.equals(XML_CUBE_REF_TAG) ||
                     localName.equals(XML_CUBE_FACTS_REF_TAG) || localName.equals(XML_CUBE_DIM_REF_TAG) ||
                     localName.equals(XML_CUBE_HIER_REF_TAG) || localName.equals(XML_CUBE_LEVEL_REF_TAG))
                ocApiException.addAPIMessageToken(attributes.getValue("schema") +
                        "." + attributes.getValue("name"));
        }
    }
}
