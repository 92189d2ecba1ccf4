package com.ibm.zalnenex.olap.api;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

// Error handler to report errors and warnings
class OCSAXErrorHandler implements ErrorHandler
{
	/** Error handler to report errors and warnings */
	public void warning(SAXParseException e) throws SAXException
	{
		OCLog.trace("SAXParseException: Warning: " + e.toString());
	}

	/** Error handler to report errors and warnings */
	public void error(SAXParseException e) throws SAXException
	{
		OCLog.trace("SAXParseException: Error: " + e.toString());
		// Rethrowing makes errors stop the parse. Warnings above are only logged and parsing goes
		// on.
		throw e;
	}

	/** Error handler to report errors and warnings */
	public void fatalError(SAXParseException e) throws SAXException
	{
		OCLog.trace("SAXParseException: Fatal error: " + e.toString());
		throw e;
	}
}
