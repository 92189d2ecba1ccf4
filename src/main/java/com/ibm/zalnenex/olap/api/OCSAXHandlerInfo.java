/*
 * Collects the messages inside an info element of an XML response as OCInfoException objects, as a
 * SAX parser calls startElement and endElement in document order. A message element inside info
 * records its id and type and empties the shared token list. Elements inside a tokens element then
 * append one token string each. The message end tag turns the id, type and tokens into an
 * OCInfoException appended to vInfoObjects, which callers read through getvInfoObjects after
 * parsing.
 */
package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OCSAXHandlerInfo extends DefaultHandler {

    // Constants specific to returning a vector of Informational or
    // warning messages.
    public static final String XML_MSGTYPE_ERROR   = "error";
    public static final String XML_MSGTYPE_WARNING = "warning";
    public static final String XML_MSGTYPE_INFORMATION = "informational";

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

    // Boolean to indicate if the element passed to the startElement method is an
    // "info" element or an embedded element.
    private boolean processInfoElement = false;

         // Boolean flag to indicate whether we are in the middle of processing
         // token elements.
         private boolean processingTokens = false;

         // String fields used to populate tokens
         private String messageId = "";
         /**
          * Hold the id and type attributes of the current message from its start tag until its end
          * tag builds the OCInfoException; getValue leaves them null when an attribute is absent.
          */
         private String messageType = "";

    // A vector used to hold all the tokens associated with a info message.
    private Vector vTokens = new Vector();

         // A vector used to return information messages or error messages.
         private Vector vInfoObjects = new Vector();

    // Private XML element tag attribute names
    private static final String XML_STATUS_TAG = "status";
    private static final String XML_STATUS_TYPE_TAG  = "type";
    private static final String XML_TOKENS_TAG = "tokens";
    private static final String XML_VALUE_TAG = "value";
    private static final String XML_INFO_TAG = "info";
    private static final String XML_ID_TAG = "id";
    private static final String XML_MESSAGE_TAG = "message";


    /**
     * Package-private, so only classes in this package create the handler; it starts with empty
     * vectors and both flags off.
     */
    OCSAXHandlerInfo() {
        super();
    }

    /** 
     * Receive notification of the start of an element.
     */
    public void startElement(String uri, String localName,
			     String qName, Attributes attributes)
	throws SAXException {

        // Message elements count only between an info start tag and its end tag; a message outside
        // info falls through to the later branches, which ignore it.
        if(localName.equals(XML_INFO_TAG)) {
            processInfoElement = true;

        } else if(localName.equals(XML_MESSAGE_TAG) && processInfoElement) {
            messageId = attributes.getValue(XML_ID_TAG);
            messageType = attributes.getValue(XML_STATUS_TYPE_TAG);
            // Clearing here keeps a previous message's tokens out of this one; the vector is
            // reused, so the array made at the end tag is the only per-message snapshot.
            vTokens.removeAllElements();

        } else if(localName.equals(XML_TOKENS_TAG)) {
            processingTokens = true;

        } else if(processingTokens) {
            if(localName.equals(XML_TEXT_TAG)) {
                vTokens.add(attributes.getValue(XML_VALUE_TAG));

            } else if(localName.equals(XML_COLUMN_TAG)) {
                // Column tokens join three attributes with dots, e.g. tableSchema S, tableName T
                // and name C give S.T.C; a missing attribute appears as the text null.
                vTokens.add(attributes.getValue(OCSchema.XML_SCHEMA_TAG) + "." +
                        attributes.getValue("tableName") + "." +
                        attributes.getValue("name"));

            } else if(localName.equals(XML_ATTR_REF_TAG) ||
                      localName.equals(XML_MEASURE_REF_TAG) ||
                      localName.equals(XML_JOIN_REF_TAG) ||
                      localName.equals(XML_AREL_REF_TAG) ||
                      localName.equals(XML_CUBE_MODEL_REF_TAG) ||
                      localName.equals(XML_FACTS_REF_TAG) ||
                      localName.equals(XML_DIM_REF_TAG) ||
                      localName.equals(XML_HIER_REF_TAG) ||
                      localName.equals(XML_LEVEL_REF_TAG) ||
                      localName.equals(XML_CUBE_REF_TAG) ||
                      localName.equals(XML_CUBE_FACTS_REF_TAG) ||
                      localName.equals(XML_CUBE_DIM_REF_TAG) ||
                      localName.equals(XML_CUBE_HIER_REF_TAG) ||
                      localName.equals(XML_CUBE_LEVEL_REF_TAG)) {
                // Object references of every listed kind become schema.name, e.g. schema S and
                // name N give S.N.
                vTokens.add(attributes.getValue("schema") + "." +
                        attributes.getValue("name"));
            }
        }
    }

    /**
     * Receive notification of the end of an element.
     */
    public void endElement(String uri, String localName, String qName)
	throws SAXException {

        if(localName.equals(XML_INFO_TAG)) {
            processInfoElement = false;

        } else if(localName.equals(XML_MESSAGE_TAG) && processInfoElement) {

            // A message with no id attribute produces no entry, and its tokens are cleared at the
            // next message start.
            if(messageId != null) {

                // With at least one token, the tokens go into the exception as an Object array in
                // arrival order; with none, the two-argument constructor is used.
                if(vTokens != null && vTokens.size() > 0) {
                    Object[] apiMessageTokens = vTokens.toArray();

                vInfoObjects.add((new OCInfoException(messageId,
                                                           apiMessageTokens,
                                                           messageType)));

                } else {
                    vInfoObjects.add(new OCInfoException(messageId, messageType));
                }
            }

        } else if(localName.equals(XML_TOKENS_TAG)) {
            // Ending the tokens block stops collection, so later elements in the same message are
            // not taken as tokens.
            processingTokens = false;
        }      
    }

    /**
     * Returns the handler's own vector rather than a copy, holding one OCInfoException per message
     * with an id, in document order.
     */
    public Vector getvInfoObjects() {
        return vInfoObjects;
    }    
}
