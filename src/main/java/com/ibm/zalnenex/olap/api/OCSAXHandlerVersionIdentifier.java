/*
 * Records the version attribute of the first metadata element that has one; getVersion returns
 * null until then.
 */
package com.ibm.zalnenex.olap.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class OCSAXHandlerVersionIdentifier extends DefaultHandler{
    private String version = null;

    public void startElement(String uri, String localName,
			     String qName, Attributes attributes)
	throws SAXException {
        if (version == null && localName.equals("metadata"))
            version = attributes.getValue("version");
    }
    
    public String getVersion() {
        return version;
    }
}
