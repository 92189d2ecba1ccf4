package com.ibm.zalnenex.olap.api;

import java.util.Vector;

/**
 * A singleton class that is used to write XML to be posted to the OLAP Center
 */
public class OCXMLWriter {
	/**
	 * Returns the single shared XMLWriter object.
	 * 
	 * @return xmlWriter OCXMLWriter
	 */
	public static OCXMLWriter getXMLWriter() {
		return xmlWriter;
	}

	/**
	 * All state lives in the one shared instance and is not synchronized, so only one request can
	 * be built at a time across all callers.
	 */
	private boolean xmlBeingWritten = false;

	private StringBuffer xml = null;

	// Are we writing describe statements for post-save.
	private boolean describeXmlBeingWritten = false;

	// This string stores describes for post-save validation.
	private StringBuffer postSaveDescribeXml = null;

	/**
	 * The only instance of an Xml writer object.
	 */
	public final static OCXMLWriter xmlWriter = new OCXMLWriter();

	/** XML tag for the encoding */
	public final static String XML_ENCODING_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> ";

	/** XML tag for the Schema */
	private final static String XML_XMLSCHEMA1_TAG = " xmlns:olap=\"http://www.ibm.com/olap\" ";
	private final static String XML_XMLSCHEMA2_TAG = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ";
	private final static String XML_XMLSCHEMA3_TAG = " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ";

	/** XML tag for script */
	final static String XML_SCRIPT_TAG = "script";

	/** XML tag for the metadata tag */
	final static String XML_METADATA_TAG = "olap:metadata";

	/** Shorthand for the XML tag for metadata objects */
	final static String XML_SHRT_METADATA_TAG = "metadata";

	/** XML tag for describe */
	final static String XML_DESCRIBE_TAG = "describe";

	/** XML tag for create */
	final static String XML_CREATE_TAG = "create";

	/** XML tag for alter */
	final static String XML_ALTER_TAG = "alter";

	/** XML tag for rename */
	final static String XML_RENAME_TAG = "rename";

	/** XML tag for drop */
	final static String XML_DROP_TAG = "drop";

	/** XML tag for import */
	final static String XML_IMPORT_TAG = "import";

	/** XML tag for translate */
	final static String XML_TRANSLATE_TAG = "translate";

	/** XML tag for the request tag */
	private final static String XML_REQUEST_TAG = "olap:request";

	/** XML tag for restriction */
	private final static String XML_RESTRICTION_TAG = "restriction";

	/** XML tag for objectType */
	private final static String XML_OBJECT_TYPE_TAG = "objectType";

	/** XML tag for the recurse argument to Describe statement */
	private final static String XML_RECURSE_TAG = "recurse";

	/** XML tag for a predicate */
	private final static String XML_PREDICATE_TAG = "predicate";

	/** XML tag for a complex predicate */
	private final static String XML_COMPLEX_PREDICATE_TAG = "complexPredicate";

	/** XML tag for predicate property */
	private final static String XML_PROPERTY_TAG = "property";

	/** XML tag for operator attribute */
	private final static String XML_OPERATOR_TAG = "operator";

	/** XML tag for logicalOp attribute */
	private final static String XML_LOGICAL_OP_TAG = "logicalOp";

	/** XML tag for the and value of logicalOp */
	private final static String XML_AND_TAG = "and";

	/** XML tag for the or value of logicalOp */
	private final static String XML_OR_TAG = "or";

	/** XML tag for value attribute */
	private final static String XML_VALUE_TAG = "value";

	/** XML tag for mode attribute */
	private final static String XML_MODE_TAG = "mode";

	/** XML Attribute Name for the name attribute */
	public final static String XML_NAME_TAG = "name";

	/** XML Attribute Name for the schema attribute */
	public final static String XML_SCHEMA_TAG = "schema";

	/** XML Attribute Name for the equals operator */
	private final static String XML_EQUALS_TAG = "=";

	/** XML Attribute Name for currentRef attribute */
	private final static String XML_CURRENT_REF_TAG = "currentRef";

	/** XML Attribute Name for newRef attribute */
	private final static String XML_NEW_REF_TAG = "newRef";

	/** XML tag for the version */
	final static String XML_VERSION_TAG = "version";

	/** Constants representing the versions supported **/
	public final static int XML_VERSION_V81FP2 = 0;
	public final static int XML_VERSION_V82FP0 = 1;
	public final static int XML_VERSION_V82FP10 = 2;
	/**
	 * Must equal the last index of XML_VERSIONS. The version-less startXMLRequests and the range
	 * check in writeStartTags both rely on it.
	 */
	public final static int XML_VERSION_MAXINDEX = XML_VERSION_V82FP10;

	/** Actual versions supported **/
	public final static String XML_VERSIONS[] = { "8.1.2.1.0", "8.2.0.1.0",
			"8.2.3.1.0" };

	/** XML tag for validate */
	final static private String XML_VALIDATE_TAG = "validate";

	/**
	 * Returns the value of the XML buffer as a string.
	 */
	public String toString() {
		// xml is null until a start or single-request method has run; calling this first throws
		// NullPointerException.
		return xml.toString();
	}

	/**
	 * Returns the value of the Describe XML buffer as a string.
	 */
	public String getPostSaveDescribeXML() {
		// Null until startXMLRequests has run; the single-request methods never create it.
		return postSaveDescribeXml.toString();
	}

	/**
	 * Writes the initial <request> tag along with the required attributes.
	 * 
	 * @param includeScript
	 *            with this a <script> tag will be included.
	 */
	public void startXMLRequests(boolean includeScript) {
		// If no version is provided, use the latest.
		startXMLRequests(includeScript, XML_VERSION_MAXINDEX);
	}

	/**
	 * Writes the initial <request> tag along with the required attributes.
	 * 
	 * @param includeScript
	 *            with this a <script> tag will be included.
	 * @param version
	 *            The expected version
	 */
	public void startXMLRequests(boolean includeScript, int version) {
		// Create the XMLBuffer that will store our SVAPI requests
		xml = new StringBuffer();

		// Make a special string for the post-save describes.
		xmlBeingWritten = true;
		// The describe buffer gets its own copy of the request opening and the optional script
		// tag, so it forms a separate complete request once endXMLRequests closes it.
		postSaveDescribeXml = new StringBuffer();
		describeXmlBeingWritten = true;
		// Start the XML tags
		writeOpenElement(XML_REQUEST_TAG);
		// Must follow writeOpenElement directly, since it adds the namespace and version
		// attributes to that still-open element and then closes it.
		writeStartTags(version);

		// Write the script tag if needed.
		if (includeScript) {
			// Written while describeXmlBeingWritten is still set, so the script element opens in
			// both buffers.
			writeStartTagln(XML_SCRIPT_TAG);
		}

		// Stop copying into the describe buffer from here.
		describeXmlBeingWritten = false;
	}

	/**
	 * Writes the end </request> tag.
	 */
	public void endXMLRequests(boolean includeScript) {
		// Finish the XML tags
		if (xmlBeingWritten) {
			// Re-enabled so the closing script and request tags are appended to both buffers.
			// includeScript must match the value given to startXMLRequests, or the script element
			// is left open or closed twice.
			describeXmlBeingWritten = true;

			if (includeScript) {
				writeEndTagln(XML_SCRIPT_TAG);
			}

			writeEndTagln(XML_REQUEST_TAG);

			xmlBeingWritten = false;
			describeXmlBeingWritten = false;
		}
	}

	/**
	 * Determines if any requests have been written as a part of the XML
	 * request.
	 * 
	 */
	public boolean hasRequestsToExecute() {
		// check whether the distance between <script> and </script>
		// exceeds 10 characters -- if not, then there
		// is nothing to be processed.

		String check = xml.toString();
		int startScript = check.indexOf("<" + XML_SCRIPT_TAG + ">");
		int endScript = check.indexOf("</" + XML_SCRIPT_TAG + ">");
		// The gap runs from the first "<script>" to the first "</script>". An empty script holds
		// the 8-character open tag plus one line separator, giving 9 with "\n" or 10 with "\r\n",
		// so it reports false. With no script tags both indexes are -1 and the gap is 0. Before
		// endXMLRequests closes the script, the end index is -1 and the gap is negative. Both
		// cases report false.
		if ((endScript - startScript) > 10) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * For use with post-save validation, this method determines if any post
	 * create describes have been written as a part of the XML request, which
	 * need validation.
	 * 
	 */
	public boolean hasPostSaveDescribeRequestsToExecute() {
		// check whether the distance between <script> and </script>
		// exceeds 10 characters -- if not, then there
		// is nothing to be processed.

		String check = postSaveDescribeXml.toString();
		int startScript = check.indexOf("<" + XML_SCRIPT_TAG + ">");
		int endScript = check.indexOf("</" + XML_SCRIPT_TAG + ">");
		// Same rule as hasRequestsToExecute, applied to the post-save buffer. That buffer holds
		// script tags only if startXMLRequests and endXMLRequests were both called with
		// includeScript true.
		if ((endScript - startScript) > 10) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Writes xml to drop metadata object with the specified name and type.
	 * 
	 * @param o
	 *            The named object to be dropped.
	 */
	public void writeDropRequest(OCMetaObject o) {
		if (xmlBeingWritten) {
			writeOpenElement(XML_DROP_TAG);
			writeAttr(XML_OBJECT_TYPE_TAG, o.getXMLTag());
			writeCloseElementln();
			writeStartTagln(XML_RESTRICTION_TAG);

			writeOpenElement(XML_PREDICATE_TAG);
			writeAttr(XML_PROPERTY_TAG, XML_NAME_TAG);
			writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);

			writeAttr(XML_VALUE_TAG, o.getName());
			writeEndSingleElementln();

			writeOpenElement(XML_PREDICATE_TAG);
			writeAttr(XML_PROPERTY_TAG, XML_SCHEMA_TAG);
			writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);

			writeAttr(XML_VALUE_TAG, o.getSchema());
			writeEndSingleElementln();

			writeEndTagln(XML_RESTRICTION_TAG);
			writeEndTagln(XML_DROP_TAG);
		}
	}

	/**
	 * Writes xml to validate metadata object with the specified name and type.
	 * 
	 * @param o
	 *            The named object to be validated.
	 * @param mode
	 *            The validation mode
	 */
	public void writeValidateMetaObjectRequest(OCMetaObject o, String mode) {
		xmlBeingWritten = true;
		// Replaces the main buffer, discarding any request in progress.
		xml = new StringBuffer();
		writeOpenElement(XML_REQUEST_TAG);
		// WriteSchemaTags
		writeStartTags(XML_VERSION_V82FP10);

		writeOpenElement(XML_VALIDATE_TAG);
		writeAttr(XML_OBJECT_TYPE_TAG, o.getXMLTag());
		writeAttr(XML_MODE_TAG, mode);
		writeCloseElementln();

		writeOpenElement(XML_RESTRICTION_TAG);
		writeCloseElementln();

		writeOpenElement(XML_PREDICATE_TAG);
		writeAttr(XML_PROPERTY_TAG, XML_NAME_TAG);
		writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);

		writeAttr(XML_VALUE_TAG, o.getName());
		writeEndSingleElementln();

		writeOpenElement(XML_PREDICATE_TAG);
		writeAttr(XML_PROPERTY_TAG, XML_SCHEMA_TAG);
		writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);

		writeAttr(XML_VALUE_TAG, o.getSchema());
		writeEndSingleElementln();

		writeEndTagln(XML_RESTRICTION_TAG);
		writeEndTagln(XML_VALIDATE_TAG);
		writeEndTagln(XML_REQUEST_TAG);
	}

	/**
	 * Writes xml to drop all metadata objects
	 */
	public void writeDropAllRequest() {
		// write the tag
		writeOpenElement(XML_DROP_TAG);
		// No xmlBeingWritten check of its own; write drops the text unless a request is open.
		writeAttr(XML_OBJECT_TYPE_TAG, "all");
		writeEndSingleElementln();
	}

	/**
	 * Writes the whole XML tree in xml format
	 */
	public void writeCreateRequest(OCMetaObject o) {
		if (xmlBeingWritten) {
			writeStartTagln(XML_CREATE_TAG);
			writeOpenElement(XML_METADATA_TAG);
			// The nested metadata element carries its own namespace attributes and always the
			// latest version, whatever version the enclosing request was started with.
			writeStartTags(XML_VERSION_V82FP10);
			o.writeXML(this);
			writeEndTagln(XML_METADATA_TAG);
			writeEndTagln(XML_CREATE_TAG);

			// Write describe statement for post-save validation
			xmlBeingWritten = false;
			// The main flag is cleared first so the describe statement lands only in the post-save
			// buffer. Both flags must then be restored in this order, or later requests in the
			// same script would be lost or copied into the describe buffer.
			describeXmlBeingWritten = true;
			writeDescribeTags(o, false);
			describeXmlBeingWritten = false;
			xmlBeingWritten = true;
		}
	}

	/**
	 * Writes the whole XML tree in xml format
	 * 
	 * @param o
	 *            The tree from the database downwards should be written into
	 *            xml format
	 */
	public void writeCreateAllRequest(OCDatabase o) {
		// Unlike writeCreateRequest, no post-save describe is recorded for the database tree.
		if (xmlBeingWritten) {
			writeStartTagln(XML_CREATE_TAG);
			writeOpenElement(XML_METADATA_TAG);
			writeStartTags(XML_VERSION_V82FP10);
			o.writeXML(this);

			writeEndTagln(XML_METADATA_TAG);
			writeEndTagln(XML_CREATE_TAG);
		}
	}

	/**
	 * Writes the whole XML tree in xml format
	 * 
	 * @param o
	 *            The object whose tree should be written into xml format
	 * @param SVAPIComment
	 *            An optional comment written before the request
	 */
	public void writeUpdateRequest(OCMetaObject o, String SVAPIComment) {
		if (xmlBeingWritten) {
			if (SVAPIComment != null) {
				writeln("<!-- " + SVAPIComment + " -->");
			}

			writeStartTagln(XML_ALTER_TAG);
			writeOpenElement(XML_METADATA_TAG);
			writeStartTags(XML_VERSION_V82FP10);
			o.writeXML(this);

			writeEndTagln(XML_METADATA_TAG);
			writeEndTagln(XML_ALTER_TAG);

			// Write describe statement for post-save validation
			xmlBeingWritten = false;
			describeXmlBeingWritten = true;
			writeDescribeTags(o, false);
			describeXmlBeingWritten = false;
			xmlBeingWritten = true;

		}
	}

	/**
	 * Write the SVAPI rename request
	 * 
	 * @param o ,
	 *            The object that should be renamed
	 * @param name ,
	 *            The new "name" property
	 * @param schema ,
	 *            The new "schema" property
	 */
	public void writeRenameRequest(OCMetaObject o, String name, String schema) {
		if (xmlBeingWritten) {
			writeOpenElement(XML_RENAME_TAG);
			writeAttr(XML_OBJECT_TYPE_TAG, o.getXMLTag());
			writeCloseElementln();

			// <currentRef> tag
			writeOpenElement(XML_CURRENT_REF_TAG);
			writeAttr(XML_NAME_TAG, o.getName());
			writeAttr(XML_SCHEMA_TAG, o.getSchema());
			writeEndSingleElementln();

			// <newRef> tag
			writeOpenElement(XML_NEW_REF_TAG);
			writeAttr(XML_NAME_TAG, name);
			writeAttr(XML_SCHEMA_TAG, schema);
			writeEndSingleElementln();

			writeEndTagln(XML_RENAME_TAG);
		}
	}

	/**
	 * Write the describe statement for all objects.
	 */
	public void writeDescribeAllRequest() {
		// write the tag
		writeOpenElement(XML_DESCRIBE_TAG);
		writeAttr(XML_OBJECT_TYPE_TAG, "all");
		writeAttr(XML_RECURSE_TAG, "no");
		// Like writeDropAllRequest, this only has an effect between a start and an end call.
		writeEndSingleElementln();
	}

	/**
	 * Writes a single import request to XML
	 */
	public void writeSingleImportRequest(String newVal) {
		xmlBeingWritten = true;
		xml = new StringBuffer();
		writeOpenElement(XML_REQUEST_TAG);
		// WriteSchemaTags
		writeStartTags(XML_VERSION_V82FP10);

		// write the tag
		writeOpenElement(XML_IMPORT_TAG);
		writeAttr(XML_MODE_TAG, newVal);
		writeEndSingleElementln();
		writeEndTagln(XML_REQUEST_TAG);
		xmlBeingWritten = false;
	}

	/**
	 * Writes a single translate request to XML
	 */
	public void writeSingleTranslateRequest() {
		xmlBeingWritten = true;
		xml = new StringBuffer();
		writeOpenElement(XML_REQUEST_TAG);
		// WriteSchemaTags
		writeStartTags(XML_VERSION_V82FP10);

		// write the tag
		writeSingleElementln(XML_TRANSLATE_TAG);
		writeEndTagln(XML_REQUEST_TAG);
		xmlBeingWritten = false;
	}

	/**
	 * Write a describe request for a single object.
	 */
	public void writeSingleDescribeRequest(OCMetaObject o, boolean recurse,
			int defaultVersion) {
		// Single-request methods replace the buffer, discarding anything already started. They
		// clear the flag at the end, so toString returns just this request and later writes are
		// dropped until a new start.
		xml = new StringBuffer();
		xmlBeingWritten = true;

		writeOpenElement(XML_REQUEST_TAG);
		writeStartTags(defaultVersion);
		writeDescribeTags(o, recurse);

		writeEndTagln(XML_REQUEST_TAG);
		xmlBeingWritten = false;
	}

	/**
	 * Write a describe request for a single object given by type, name and
	 * schema.
	 */
	public void writeSingleDescribeRequest(String objType, String name,
			String schema, boolean recurse, int defaultVersion) {
		xml = new StringBuffer();
		xmlBeingWritten = true;

		writeOpenElement(XML_REQUEST_TAG);
		writeStartTags(defaultVersion);
		writeDescribeTags(objType, name, schema, recurse);

		writeEndTagln(XML_REQUEST_TAG);
		xmlBeingWritten = false;
	}

	/**
	 * A special method to write all the children's object type while describing
	 * a parent Eg., write all the measures while describing the cube
	 */
	public void writeSingleDescribeTypeRequest(String objType, boolean recurse,
			int defaultVersion) {
		xml = new StringBuffer();
		xmlBeingWritten = true;
		writeOpenElement(XML_REQUEST_TAG);
		// WriteSchemaTags
		writeStartTags(defaultVersion);

		// write the tag
		writeOpenElement(XML_DESCRIBE_TAG);
		writeAttr(XML_OBJECT_TYPE_TAG, objType);

		if (recurse) {
			writeAttr(XML_RECURSE_TAG, "yes");
		} else {
			writeAttr(XML_RECURSE_TAG, "no");
		}

		writeCloseElementln();
		writeEndTagln(XML_DESCRIBE_TAG);
		writeEndTagln(XML_REQUEST_TAG);
		xmlBeingWritten = false;
	}

	/**
	 * Use this describe method only if this describe is done in order to get a
	 * lot of its children Eg, populate an outline
	 * 
	 * @param o
	 *            Vector A Vector with a number of OCMetaObjects which need to
	 *            be described
	 * @param recurse
	 *            If true then all the children of the object should also be
	 *            described else false
	 */

	public void writeComplexPredicateDescribeRequest(Vector o, boolean recurse,
			int defaultVersion) {
		// The objectType of the whole describe comes from the first element, so every element is
		// expected to share it. An empty Vector fails at elementAt(0) with
		// ArrayIndexOutOfBoundsException.
		xml = new StringBuffer();
		xmlBeingWritten = true;
		writeOpenElement(XML_REQUEST_TAG);

		// WriteSchemaTags
		writeStartTags(defaultVersion);
		// write the tag
		writeOpenElement(XML_DESCRIBE_TAG);
		// write the objectType attribute
		writeAttr(XML_OBJECT_TYPE_TAG,
				((OCMetaObject) o.elementAt(0)).getXMLTag());
		// write the recurse attribute
		if (recurse) {
			writeAttr(XML_RECURSE_TAG, "yes");
		} else {
			writeAttr(XML_RECURSE_TAG, "no");
		}

		writeCloseElementln();
		// write the restriction tag
		writeStartTagln(XML_RESTRICTION_TAG);

		writeOpenElement(XML_COMPLEX_PREDICATE_TAG);
		// The outer predicate joins the objects with an or clause
		writeAttr(XML_LOGICAL_OP_TAG, XML_OR_TAG);
		// One outer or-predicate holds one and-predicate per object, each matching name and
		// schema; it is closed after the loop.
		writeEndComplexPredicateln();

		for (int i = 0; i < o.size(); i++) {
			// Now start the complex predicates
			writeOpenElement(XML_COMPLEX_PREDICATE_TAG);

			writeAttr(XML_LOGICAL_OP_TAG, XML_AND_TAG);
			writeEndComplexPredicateln();

			// Write all the conditions here
			writeOpenElement(XML_PREDICATE_TAG);
			writeAttr(XML_PROPERTY_TAG, XML_NAME_TAG);
			writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);
			writeAttr(XML_VALUE_TAG, ((OCMetaObject) o.elementAt(i))
					.getName());
			writeEndSingleElementln();

			writeOpenElement(XML_PREDICATE_TAG);
			writeAttr(XML_PROPERTY_TAG, XML_SCHEMA_TAG);
			writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);
			writeAttr(XML_VALUE_TAG, ((OCMetaObject) o.elementAt(i))
					.getSchema());
			writeEndSingleElementln();

			// Now write the end of the complex Predicate
			writeEndTagln(XML_COMPLEX_PREDICATE_TAG);
		}

		writeEndTagln(XML_COMPLEX_PREDICATE_TAG);
		// Closing the restriction, describe, request tags respectively.
		writeEndTagln(XML_RESTRICTION_TAG);
		writeEndTagln(XML_DESCRIBE_TAG);
		writeEndTagln(XML_REQUEST_TAG);
		xmlBeingWritten = false;
	}

	/********************
	 * Write methods
	 ********************/

	/**
	 * Write an attribute to the XML buffer if it's not null.
	 * 
	 * @param name
	 *            the name of the attribute
	 * @param value
	 *            the value of the attribute
	 */
	public void writeAttr(String name, String value) {
		// A null value leaves the attribute out entirely, so a null name or schema yields a
		// predicate with no value attribute.
		if (value != null) {
			write(" " + name + "=" + '"' + convertToXML(value) + '"');
		}
	}

	/**
	 * Start a new tag and start a new line.
	 * 
	 * @param tagName
	 *            the name of the new tag
	 */
	public void writeStartTagln(String tagName) {
		writeln("<" + tagName + ">");
	}

	/**
	 * Write the end of a tag and start a new line.
	 * 
	 * @param tagName
	 *            the name of the tag that needs to be ended
	 */
	public void writeEndTagln(String tagName) {
		write("</" + tagName + ">");
		newLine();
	}

	/**
	 * Write the beginning of a new tag. This method is invoked before the
	 * attributes are written to the XML buffer.
	 * 
	 * @param tagName
	 *            The name of the tag
	 */
	public void writeOpenElement(String tagName) {
		// Leaves the element open with a trailing space. The caller must finish it with
		// writeCloseElementln, writeEndSingleElementln, writeEndComplexPredicateln or
		// writeStartTags.
		write("<" + tagName + " ");
	}

	/**
	 * Close an element that's not self-contained in one line.
	 */
	public void writeCloseElementln() {
		writeln(">");
	}

	/**
	 * Write the end of an element without breaking it in different lines.
	 * Sometimes it may be necessary to have a self sustained element without
	 * any intermediate elements.
	 */
	public void writeEndSingleElementln() {
		writeln("/>");
	}

	/**
	 * Put the entire element on one single line
	 * 
	 * @param tagName
	 *            The name of the tag
	 */

	public void writeSingleElementln(String tagName) {
		writeln("<" + tagName + "/>");
	}

	/**
	 * End writing the complex predicate. This is used to include the
	 * complexPredicate in the xml stream.
	 * 
	 */
	public void writeEndComplexPredicateln() {
		writeln(">");
	}

	/**
	 * Starts the metadata tag in each of the metaobjects. Used for nodes whose
	 * children have been filtered out
	 */
	public void startMetadataXMLBuffer() {
		// Replaces the main buffer, which then holds a bare metadata element rather than a
		// request; the describe buffer is left as it was.
		xml = new StringBuffer();
		xmlBeingWritten = true;
		writeOpenElement(XML_METADATA_TAG);
		// WriteSchemaTags
		writeStartTags(XML_VERSION_V82FP10);
	}

	/**
	 * Called in each of the metaobjects.
	 */
	public void endMetadataXMLBuffer() {
		writeEndTagln(XML_METADATA_TAG);
		xmlBeingWritten = false;
	}

	/********************
	 * Raw methods
	 ********************/

	/**
	 * Write the beginning of an XMl document.
	 * 
	 */
	private void writeStartTags(int defaultVersion) {
		// Write schema tags in a sub method
		writeln(XML_XMLSCHEMA1_TAG);
		writeln(XML_XMLSCHEMA2_TAG);
		write(XML_XMLSCHEMA3_TAG);

		// Write version tag
		if ((defaultVersion >= XML_VERSION_V81FP2)
				&& (defaultVersion <= XML_VERSION_MAXINDEX)) {
			writeAttr(XML_VERSION_TAG, XML_VERSIONS[defaultVersion]);
		}

		writeCloseElementln();
	}

	/**
	 * Write the describe tags once the entire structure has been specified
	 */
	private void writeDescribeTags(OCMetaObject o, boolean recurse) {
		// write the tag
		writeOpenElement(XML_DESCRIBE_TAG);
		writeAttr(XML_OBJECT_TYPE_TAG, o.getXMLTag());
		if (recurse) {
			writeAttr(XML_RECURSE_TAG, "yes");
		} else {
			writeAttr(XML_RECURSE_TAG, "no");
		}

		writeCloseElementln();
		writeStartTagln(XML_RESTRICTION_TAG);

		writeOpenElement(XML_PREDICATE_TAG);
		writeAttr(XML_PROPERTY_TAG, XML_NAME_TAG);
		writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);

		writeAttr(XML_VALUE_TAG, o.getName());
		writeEndSingleElementln();

		writeOpenElement(XML_PREDICATE_TAG);
		writeAttr(XML_PROPERTY_TAG, XML_SCHEMA_TAG);
		writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);

		writeAttr(XML_VALUE_TAG, o.getSchema());
		writeEndSingleElementln();

		writeEndTagln(XML_RESTRICTION_TAG);
		writeEndTagln(XML_DESCRIBE_TAG);
	}

	/**
	 * Write the describe tags once the entire structure has been specified
	 */
	private void writeDescribeTags(String objType, String name, String schema,
			boolean recurse) {
		// write the tag
		writeOpenElement(XML_DESCRIBE_TAG);
		writeAttr(XML_OBJECT_TYPE_TAG, objType);
		if (recurse) {
			writeAttr(XML_RECURSE_TAG, "yes");
		} else {
			writeAttr(XML_RECURSE_TAG, "no");
		}

		writeCloseElementln();
		writeStartTagln(XML_RESTRICTION_TAG);

		writeOpenElement(XML_PREDICATE_TAG);
		writeAttr(XML_PROPERTY_TAG, XML_NAME_TAG);
		writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);
		writeAttr(XML_VALUE_TAG, name);
		writeEndSingleElementln();

		writeOpenElement(XML_PREDICATE_TAG);
		writeAttr(XML_PROPERTY_TAG, XML_SCHEMA_TAG);
		writeAttr(XML_OPERATOR_TAG, XML_EQUALS_TAG);
		writeAttr(XML_VALUE_TAG, schema);
		writeEndSingleElementln();

		writeEndTagln(XML_RESTRICTION_TAG);
		writeEndTagln(XML_DESCRIBE_TAG);
	}

	/**
	 * Write a generic string to the XML object.
	 * 
	 * @param text
	 *            The string that needs to be written to the XML buffer
	 */
	private void write(String text) {
		OCLog.trace("XML Buffer: " + text);
		// Text reaches the main buffer only while xmlBeingWritten is set, and the post-save
		// describe buffer only while describeXmlBeingWritten is set. With both clear, the text is
		// traced and then dropped, so any writer called outside a started request produces
		// nothing.
		if (xmlBeingWritten) {
			xml.append(text);
		}

		if (describeXmlBeingWritten) {
			postSaveDescribeXml.append(text);
		}
	}

	/**
	 * Write a new line into the XML Buffer.
	 */
	private void newLine() {
		if (xmlBeingWritten) {
			// The platform line separator is used, so buffer contents and the script gap in
			// hasRequestsToExecute differ between platforms.
			xml.append(System.getProperty("line.separator"));
		}

		if (describeXmlBeingWritten) {
			postSaveDescribeXml.append(System.getProperty("line.separator"));
		}
	}

	/**
	 * Write the specified text and begin a new line.
	 * 
	 * @param text
	 *            the string that needs to be written.
	 */
	private void writeln(String text) {
		write(text);
		newLine();
	}

	/**
	 * This method converts the special characters in String to XML-like strings
	 * <p>
	 * Eg `>' is converted to &amp;gt;
	 * <p>
	 * `<' is converted to &amp;lt;
	 * <p>
	 * `&' is converted to &amp;amp;
	 * <p>
	 * ' is converted to &amp;apos;
	 * <p>
	 * " is converted to &amp;quot;
	 * 
	 * @param temp
	 *            The string that needs conversion to XML characters
	 */
	private StringBuffer convertToXML(String temp) {
		StringBuffer temp2 = new StringBuffer(temp);

		for (int j = 0; j < temp2.length(); j++) {
			switch (temp2.charAt(j)) {
			case '<':
				temp2.replace(j, j + 1, "&lt;");
				break;
			case '>':
				temp2.replace(j, j + 1, "&gt;");
				break;
			case '&':
				// Each replacement leaves '&' at index j and the loop resumes at j + 1, so the
				// entity just inserted is never escaped again; "a&<b" becomes "a&amp;&lt;b".
				temp2.replace(j, j + 1, "&amp;");
				break;
			case '\'':
				temp2.replace(j, j + 1, "&apos;");
				break;
			case '"':
				temp2.replace(j, j + 1, "&quot;");
				break;

			}
		}
		return temp2;
	}

}
