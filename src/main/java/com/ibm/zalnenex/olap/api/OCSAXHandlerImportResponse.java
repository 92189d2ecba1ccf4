package com.ibm.zalnenex.olap.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OCSAXHandlerImportResponse is used to parse the XML response to an import request.
 *
 * The response contains a new list and a collision list of object references.  Each referenced
 * object is looked up by name, schema and type in the OCDatabase hooked into this handler, and its
 * import status is set according to the list it appears in.
 */

class OCSAXHandlerImportResponse extends DefaultHandler {
    /**
     * NEWLIST and COLLISIONLIST are also passed as the import status value, so renumbering them
     * changes the status stored on each object.
     */
    private static final int NOLIST = 0;
    private static final int NEWLIST = 1;
    private static final int COLLISIONLIST = 2;
    
    private static final String XML_COLLISIONLIST_TAG = "collisionList";
    private static final String XML_NEWLIST_TAG = "newList";
    private static final String XML_CUBE_REF_TAG = "cubeRef";
    
    /**
     * Starts at NOLIST: references seen before any list tag are looked up but get no status.
     */
    private int currentListType = NOLIST;
    private OCDatabase db = null;

    /**
    *  Constructs an OCSAXHandlerImportResponse associated with the target data model.
    * 
    * @param input_db the model in which the referenced objects are looked up.
    */
    OCSAXHandlerImportResponse(OCDatabase input_db)
    {
        db = input_db;
    }
 
    /*
    *  Processes start tags in the XML stream.  The start tag is used to switch the current list
    *  or to identify an object whose import status is to be set.  The name and schema of the
    *  object are pulled from the attributes of the start tag.
    * 
    * @param uri the Namespace URI
    * @param localName the local name inside a namespace
    * @param qName the qualified name (includes prefix and local name)
    * @param attributes the list of attributes on the start tag
    * @exception SAXException when an error occurs in processing the XML stream
    */
    public void startElement(String uri, String localName, 
                              String qName, Attributes attributes) throws SAXException {
        processImportResponse(localName, attributes);
    }
   
    /* 
    *  Processes end tags in the XML stream.  
    * 
    * @param uri the Namespace URI
    * @param localName the local name inside a namespace
    * @param qName the qualified name (includes prefix and local name)
    * @exception SAXException when an error occurs in processing the XML stream
     */
    public void endElement(String uri, String localName, String qName) 
    throws SAXException
    {
        // No current logic per element end tag currently
    }    

    /*  
    *  Handles one start tag of the response. List tags switch the current list; object reference
    *  tags update the import status of the referenced object.
    *
    *  @param localName the local name inside a namespace
    *  @param attributes the list of attributes on the start tag
    */
    private void processImportResponse(String localName, Attributes attributes)
     {
        OCMetaObject.Type type = null;
        
        // Determine the type of list that will follow 
        // Start new collision list for any further updates
        if (localName.equals(XML_COLLISIONLIST_TAG))
        {
            // A list stays current until the other list tag opens. End tags do not reset it, so
            // references after a list closes still count toward it.
            currentListType = COLLISIONLIST;
            return;
        }
        
        // Start new list for any further updates
        if (localName.equals(XML_NEWLIST_TAG))
        {
            currentListType = NEWLIST;
            return;
        }
        
        // Determine the object type to be set in the current list
        // Other tags do not update the current list
        if (localName.equals("attributeRef"))
        {
            type = OCMetaObject.Type.ATTRIBUTE;
        }
        else if (localName.equals("measureRef"))
        {
            type = OCMetaObject.Type.MEASURE;
        }
        else if (localName.equals("joinRef"))
        {
            type = OCMetaObject.Type.JOIN;
        }
        else if (localName.equals("levelRef"))
        {
            type = OCMetaObject.Type.LEVEL;
        }
        else if (localName.equals("hierarchyRef"))
        {
            type = OCMetaObject.Type.HIERARCHY;
        }
        else if (localName.equals("factsRef"))
        {
            type = OCMetaObject.Type.FACTS;
        }
        else if (localName.equals("dimensionRef"))
        {
            type = OCMetaObject.Type.DIMENSION;
        }
        else if (localName.equals("cubeLevelRef"))
        {
            type = OCMetaObject.Type.CUBE_LEVEL;
        }
        else if (localName.equals("cubeHierarchyRef"))
        {
            type = OCMetaObject.Type.CUBE_HIERARCHY;
        }
        else if (localName.equals("cubeDimensionRef"))
        {
            type = OCMetaObject.Type.CUBE_DIMENSION;
        }
        else if (localName.equals("cubeFactsRef"))
        {
            type = OCMetaObject.Type.CUBE_FACTS;
        }
        else if (localName.equals("cubeModelRef"))
        {
            type = OCMetaObject.Type.CUBE_MODEL;
        }
        else if (localName.equals(XML_CUBE_REF_TAG))
        {
            type = OCMetaObject.Type.CUBE;
        }        
        else
        {
            // Unrecognized tags, including the root, leave the current list unchanged.
            return;
        }
        
        setImportStatus(attributes, type);
    }
    
    /*  
    *  Updates the import status of the referenced OCMetaObject according to the current list
    *
    * @param attributes the list of attributes on the start tag
    * @param type type of the referenced OCMetaObject
    */
    private void setImportStatus(Attributes attributes, OCMetaObject.Type type)
    {
        String name = attributes.getValue("name");
        String schema = attributes.getValue("schema");
        OCMetaObject o = null;
            
        // The lookup is by name, schema and type, so a reference of a different type with the same
        // name does not match.
        o = db.find(name, schema, type);
        
        // Objects not present in the database have no status to update
        if (o == null)
        {
            return;
        }
        
        // Set the import status according to the current list
        if (currentListType == COLLISIONLIST)
        {
            o.setImportStatus(COLLISIONLIST);
        }
        else if (currentListType == NEWLIST)
        {
            o.setImportStatus(NEWLIST);
        }
    }
}
