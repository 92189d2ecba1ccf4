package com.ibm.zalnenex.olap.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/* <ADVANCED_JAVADOC> */
/**  
*  OCSAXHandlerDescribe is used to parse an XML document which is in the format defined by the
*  API describe XML DTD.  It is responsible for creating metadata objects based on the input XML, setting
*  up the associations between the objects.
*/
/* </ADVANCED_JAVADOC> */

/* <BASIC_JAVADOC> */
/**  
*  OCSAXHandlerDescribe is used to parse an XML document which is in the format defined by the
*  API describe XML DTD. 
*  <p>
*/
/* </BASIC_JAVADOC> */

class OCSAXHandlerDescribe extends DefaultHandler { 

  /**
   * Children and references attach to currentObject, the most recently started top-level object.
   * No end tag clears it, so references after its closing tag still land on it until the next
   * object starts.
   */
  private OCMetaObject currentObject = null;
  /**
   * Each of these holders is set by its start tag and nulled by its end tag, so it is only
   * non-null while that element is open.
   */
  private OCAttributeJoin currentAttrJoin = null;
  private OCAggregation currentAggregation = null;
  private OCDimensionInfo currentDimInfo = null;
  private OCCubeOptimizationSlice currentOptimSlice = null;
  private OCCubeOptimizationLevel currentOptimLevel = null;
  private OCDatabase db = null;
  /**
   * Holds the first OCException from metadata processing; once it is set, all later start and end
   * tags are skipped.
   */
  private OCException ocException = null; 
  private boolean inMetadataSection = false;
  /**
   * When false, getObject builds placeholder objects for references it cannot find instead of
   * failing.
   */
  private boolean requireRefsToResolve = true;
  
  /* <BASIC_JAVADOC> */
  /**  
  *  Constructs an OCSAXHandlerDescribe associated with the specified OCDatabase.
  * 
  * @param db the OCDatabase associated with the metadata document
  * @param requireRefsToResolve whether or not references to meta objects must be resolved
  * 
  */
  /* </BASIC_JAVADOC> */
  OCSAXHandlerDescribe(OCDatabase db, boolean requireRefsToResolve) {
    this.db = db;
    this.requireRefsToResolve = requireRefsToResolve;
  }
  
  /* <BASIC_JAVADOC> */
  /**
  *  Processes start tags in the XML stream.  The start tag is used to determine which OCMetaObject
  *  to create or to identify relationships (i.e., references) between objects.  All the information
  *  needed to create OCMetaObjects or establish relationships is pulled from the attributes of
  *  the start tag.
  * 
  * @param uri the Namespace URI 
  * @param localName the local name inside a namespace
  * @param qName the qualified name (includes prefix and local name)
  * @param attributes the list of attributes on the start tag
  * @exception SAXException when an error occurs in processing the XML stream
  */
  /* </BASIC_JAVADOC> */
  public void startElement(String uri, String localName, 
                           String qName, Attributes attributes) throws SAXException {

    // Stop at the first error so no further objects or links are built on a partly processed
    // model.
    if (ocException != null) return;  
    
    // Enter the OCMetadata section
    if (!inMetadataSection && localName.equals("metadata")) {
      // The metadata tag only opens the section and is not passed to processMetadata; tags before
      // it are ignored.
      inMetadataSection = true;
    } 
    
    // Parse the contents contained in the OCMetaData section of the XML 
    else if (inMetadataSection) {
      try {
        // The OCException is recorded rather than rethrown as a SAXException, so the parser runs
        // to the end of the document; callers must check getException afterwards.
        processMetadata(localName, attributes); 
      }
      catch (OCException ce) {
        ocException = ce;
      }  
    }

  }

  /* <BASIC_JAVADOC> */
  /**
  *  Processes end tags in the XML stream.  
  * 
  * @param uri the Namespace URI 
  * @param localName the local name inside a namespace
  * @param qName the qualified name (includes prefix and local name)
  * @exception SAXException when an error occurs in processing the XML stream
  */
  /* </BASIC_JAVADOC> */
   public void endElement(String uri, String localName, 
                           String qName) throws SAXException {

    if (ocException != null) return;  
    
    // Clearing the holders ends their scope, so a reference after the closing tag is dropped
    // rather than attached to a finished child.
    if (localName.equals("attributeJoin")) 
      currentAttrJoin = null;
    else if (localName.equals("aggregation")) 
      currentAggregation = null;
    else if (localName.equals("dimensionInfo")) 
      currentDimInfo = null;
    else if (localName.equals("metadata"))
      inMetadataSection = false;
    else if (localName.equals("optimizationSlice"))
      currentOptimSlice = null;
    else if (localName.equals("optimizationLevel"))
      currentOptimLevel = null;
  }

  /* <BASIC_JAVADOC> */
  /**
  *  Returns an OCException, if reported during Metadata parsing. 
  * 
  * @return the OCException, if any 
  */
  /* </BASIC_JAVADOC> */
  OCException getException() {
    // Null means metadata processing reported no OCException.
    return ocException;
  }

  
  /* <ADVANCED_JAVADOC> */
  /**
  *  Processes an OCMetaObject that has been created.  This method essentially performs two 
  *  functions:  (1) It will add the OCMetaObject to the OCDatabase if is not already in the OCDatabase.
  *  (2) It will set the specified object as the current object to which various relationships or
  *  children can be added.
  * 
  * @param obj the new OCMetaObject which has been created. 
  * @exception OCException when an error occurs processing the OCMetaObject
  */
  /* </ADVANCED_JAVADOC> */
  private void processOCObject(OCMetaObject obj) throws OCException {
    // check to see if previously defined in the database
    db.create(obj, false);

    // set the newly created object to the current object
    currentObject = obj;
  }
  
  /* <ADVANCED_JAVADOC> */
  /**
  *  Returns an OCMetaObject with the specified name, schema, and type.  The OCMetaObject could already
  *  exist and have been created previously or it could have not yet been created.
  * 
  * @param attrs the XML attributes that contain the name and schema of the object
  * @param type the type of OCMetaObject to be returned 
  * @return the OCMetaObject, if found. If not found and references must resolve, an OCException will be thrown
  * @exception OCException when the OCMetaObject cannot be found
  */
  /* </ADVANCED_JAVADOC> */
  private OCObject getObject(Attributes attrs, OCMetaObject.Type type) throws OCException {
    OCMetaObject o = null;
    String name = attrs.getValue("name");
    String schema = attrs.getValue("schema");
    
    o = db.find(name, schema, type);
    
    // With unresolved references allowed, a missing object of a listed type is replaced by a
    // placeholder with the given name and schema, empty strings for the other text and default
    // kinds, such as an inner join with 1:1 cardinality. Types with no case here still fail.
    if ((o == null) && (!requireRefsToResolve)) {
      if (type == OCMetaObject.Type.CUBE_MODEL) 
        o = new OCCubeModel(name, schema, "", "", db);
      else if (type == OCMetaObject.Type.ATTRIBUTE) 
        o = new OCAttribute(name, schema, "", "", (OCColumn)null, db);
      else if (type == OCMetaObject.Type.MEASURE) 
        o = new OCMeasure(name, schema, "", "", null, db);
      else if (type == OCMetaObject.Type.JOIN) 
        o = new OCJoin(name, schema, "", "", OCJoin.Type.INNER, OCJoin.Cardinality.CARD_11, null, db);
      else if (type == OCMetaObject.Type.ATTR_REL) 
        o = new OCAttributeRelationship(name, schema, "", "", null, null, OCAttributeRelationship.Type.ASSOCIATED, OCAttributeRelationship.Cardinality.CARD_11, false, db);
      else if (type == OCMetaObject.Type.FACTS) 
        o = new OCFacts(name, schema, "", "", null, null, null, null, db);
      else if (type == OCMetaObject.Type.DIMENSION) 
        o = new OCDimension(name, schema, "", "", OCDimension.Type.REGULAR, null, null, null, null, db);
      else if (type == OCMetaObject.Type.HIERARCHY) 
        o = new OCHierarchy(name, schema, "", "", OCHierarchy.Type.BALANCED, OCHierarchy.Deployment.STANDARD, null, false, null, db);
      else if (type == OCMetaObject.Type.LEVEL) 
        o = new OCLevel(name, schema, "", "", null, null, null, null, null, false, db);
      else if (type == OCMetaObject.Type.CUBE) 
        o = new OCCube(name, schema, "", "", null, null, null, OCCube.QueryType.REPORT, null, db);
      else if (type == OCMetaObject.Type.CUBE_FACTS) 
        o = new OCCubeFacts(name, schema, "", "", null, null, null, db);
      else if (type == OCMetaObject.Type.CUBE_DIMENSION) 
        o = new OCCubeDimension(name, schema, "", "", null, null, db);
      else if (type == OCMetaObject.Type.CUBE_HIERARCHY) 
        o = new OCCubeHierarchy(name, schema, "", "", null, null, db);
      else if (type == OCMetaObject.Type.CUBE_LEVEL) 
        o = new OCCubeLevel(name, schema, "", "", null, null, db);
      else {
        // Reached only for a type that has no placeholder case.
        Object[] args = new Object[]{currentObject.getQualifiedName(), currentObject.getTypeDisplayName(),
                                     schema + "." + name, OCMessages.getTypeText(type.toString())};
        throw new OCException("OC_ERR_API_SAX_OBJECT_NOT_FOUND", args);
      }
    }
    
    // At this point o can be null only when references must resolve.
    if ((o == null) && (requireRefsToResolve)) {
      // The message names the object holding the reference, then the missing target as schema.name
      // and its type text; schema S and name A give "S.A".
      Object[] args = new Object[]{currentObject.getQualifiedName(), currentObject.getTypeDisplayName(),
                                   schema + "." + name, OCMessages.getTypeText(type.toString())};
      throw new OCException("OC_ERR_API_SAX_OBJECT_NOT_FOUND", args);
    }

    return (OCObject)o;
  }

  /* <ADVANCED_JAVADOC> */
  /**  
  *  Processes the input datamodel.  This method creates OCMetaObjects, as well as the associated
  *  relationships between the OCMetaObjects based on the input XML. 
  * 
  * @param name the local name inside a namespace
  * @param attrs the list of attributes on the start tag
  * @exception OCException when an error occurs processing the input model
  */
  /* </ADVANCED_JAVADOC */
  private void processMetadata(String name, Attributes attrs) throws OCException {
 
    if (name.equals("attribute")) {
      // processOCObject registers the object before making it current, so if registration throws,
      // currentObject still refers to the previous object.
      processOCObject(new OCAttribute(attrs, db));
    }
    else if (name.equals("measure")) {
      processOCObject(new OCMeasure(attrs, db));
    }
    else if (name.equals("join")) {
      processOCObject(new OCJoin(attrs, db));
    }
    else if (name.equals("attributeJoin")) { 
      // The attribute join becomes current even when the current object is not a join. It is
      // attached only to a join, and its left and right refs are applied only under a join.
      OCAttributeJoin attrJoin = new OCAttributeJoin(attrs);
      currentAttrJoin = attrJoin;
      if (currentObject instanceof OCJoin)
        ((OCJoin)currentObject).add(currentAttrJoin);
    }
    else if (name.equals("aggregation")) {
      // The aggregation is attached only to a measure, and dimensionRef fills it only while the
      // current object is a measure.
      currentAggregation = new OCAggregation(attrs);
      if (currentObject instanceof OCMeasure)
        ((OCMeasure)currentObject).add(currentAggregation);
    }
    else if (name.equals("attributeRelationship")) {
      processOCObject(new OCAttributeRelationship(attrs, db));
    }
    else if (name.equals("level")) {
      processOCObject(new OCLevel(attrs, db));
    }
    else if (name.equals("hierarchy")) {
      processOCObject(new OCHierarchy(attrs, db));
    }
    else if (name.equals("dimension")) {
      processOCObject(new OCDimension(attrs, db));
    }
    else if (name.equals("facts")) {
      processOCObject(new OCFacts(attrs, db));
    }
    else if (name.equals("cubeModel")) {
      processOCObject(new OCCubeModel(attrs, db));
    }
    else if (name.equals("dimensionInfo")) {
      // A dimensionInfo takes nothing from its own attributes; its dimension and join come from
      // the dimensionRef and joinRef inside it.
      OCDimensionInfo dimInfo = new OCDimensionInfo();
      currentDimInfo = dimInfo;
      if (currentObject instanceof OCCubeModel)
        ((OCCubeModel)currentObject).add(currentDimInfo);
    }
    else if (name.equals("cubeLevel")) {
      processOCObject(new OCCubeLevel(attrs, db));
    }
    else if (name.equals("cubeHierarchy")) {
      processOCObject(new OCCubeHierarchy(attrs, db));
    }
    else if (name.equals("cubeDimension")) {
      processOCObject(new OCCubeDimension(attrs, db));
    }
    else if (name.equals("cubeFacts")) {
      processOCObject(new OCCubeFacts(attrs, db));
    }
    else if (name.equals("cube")) {
      processOCObject(new OCCube(attrs, db));
    }

    // all logical columns have datatypes
    else if (name.equals("datatype")) {
      // Attributes take the datatype as their SQL data type and measures as their aggregated data
      // type; other logical columns ignore it.
      if (currentObject instanceof OCLogicalColumn) {
        if (currentObject instanceof OCAttribute) {
          ((OCAttribute)currentObject).setSqlDataType(attrs);
        }
        else if (currentObject instanceof OCMeasure) {
          ((OCMeasure)currentObject).setAggregatedDataType(attrs);
        }
      }
    }
    
    else if (name.equals("optimizationSlice")) {
      // A slice outside a cube is ignored and leaves currentOptimSlice unchanged.
      if (currentObject instanceof OCCube) {
        OCCubeOptimizationSlice optimSlice = new OCCubeOptimizationSlice(attrs);
        currentOptimSlice = optimSlice;
        ((OCCube)currentObject).add(currentOptimSlice);
      }
    }
    else if ((name.equals("optimizationLevel")) && (currentObject instanceof OCCube)) { 
      // A level outside a slice is dropped, so its child references see currentOptimLevel as null.
      if (currentOptimSlice != null) {
        OCCubeOptimizationLevel optimLevel = new OCCubeOptimizationLevel();
        currentOptimLevel = optimLevel;
        currentOptimSlice.add(currentOptimLevel);
      }
    }
    
    else if ((name.equals("leftAttributeRef")) && (currentObject instanceof OCJoin)) { 
      // Under a join, side references apply only inside an attributeJoin. Outside one they are
      // ignored and do not fall through to the relationship branch.
      if (currentAttrJoin != null) {
        OCAttribute attr = (OCAttribute)getObject(attrs, OCMetaObject.Type.ATTRIBUTE); 
        currentAttrJoin.setLeftAttribute(attr);
      }
    }
    else if ((name.equals("rightAttributeRef")) && (currentObject instanceof OCJoin)) { 
      if (currentAttrJoin != null) {
        OCAttribute attr = (OCAttribute)getObject(attrs, OCMetaObject.Type.ATTRIBUTE); 
        currentAttrJoin.setRightAttribute(attr);
      }
    }
    
    else if (name.equals("leftAttributeRef") && (currentObject instanceof OCAttributeRelationship) ) {
      OCAttribute attr = (OCAttribute)getObject(attrs, OCMetaObject.Type.ATTRIBUTE); 
      ((OCAttributeRelationship)currentObject).setLeftAttribute(attr);
    }
    else if (name.equals("rightAttributeRef") && (currentObject instanceof OCAttributeRelationship) ) {
      OCAttribute attr = (OCAttribute)getObject(attrs, OCMetaObject.Type.ATTRIBUTE); 
      ((OCAttributeRelationship)currentObject).setRightAttribute(attr);
    }
    
    else if (name.equals("levelRef") || name.equals("levelRef") ||  name.equals("levelRef")) {
      // Every reference branch resolves its target before checking the current object, so a
      // reference that cannot resolve raises an error even where the current object would ignore
      // it.
      OCLevel level = (OCLevel)getObject(attrs, OCMetaObject.Type.LEVEL);
      if (currentObject instanceof OCHierarchy) {
        ((OCHierarchy)currentObject).add(level);
      }
      else if (currentObject instanceof OCDimension) {
        ((OCDimension)currentObject).add(level);
      }
      else if (currentObject instanceof OCCubeLevel) {
        ((OCCubeLevel)currentObject).setLevel(level);
      }
    }
    else if (name.equals("attributeRef") || name.equals("attributeRef") ||  
             name.equals("attributeRef") ||  name.equals("attributeRef")) {
      OCAttribute attr = (OCAttribute)getObject(attrs, OCMetaObject.Type.ATTRIBUTE); 
      if (currentObject instanceof OCDimension)
        ((OCDimension)currentObject).add(attr);
      else if (currentObject instanceof OCFacts)
        ((OCFacts)currentObject).add(attr);
      else if (currentObject instanceof OCHierarchy)
        ((OCHierarchy)currentObject).add(attr);
      else if (currentObject instanceof OCCubeHierarchy) 
        ((OCCubeHierarchy)currentObject).add(attr);
    }
    else if (name.equals("levelKeyRef")) {
      OCAttribute attr = (OCAttribute)getObject(attrs, OCMetaObject.Type.ATTRIBUTE); 
      if (currentObject instanceof OCLevel)
        ((OCLevel)currentObject).addLevelKeyAttribute(attr);
    }
    else if (name.equals("relatedAttributeRef") || name.equals("relatedAttributeRef")) {
      OCAttribute attr = (OCAttribute)getObject(attrs, OCMetaObject.Type.ATTRIBUTE); 
      if (currentObject instanceof OCLevel)
        ((OCLevel)currentObject).addRelatedAttribute(attr);
      else if (currentObject instanceof OCCubeLevel) 
        ((OCCubeLevel)currentObject).add(attr);
    }
    else if (name.equals("defaultAttributeRef")) {
      OCAttribute attr = (OCAttribute)getObject(attrs, OCMetaObject.Type.ATTRIBUTE); 
      if (currentObject instanceof OCLevel)
        ((OCLevel)currentObject).setDefaultAttribute(attr);
    }
    else if (name.equals("orderAttributeRef")) {
      OCAttribute attr = (OCAttribute)getObject(attrs, OCMetaObject.Type.ATTRIBUTE); 
      // Only the exact value "asc" gives ascending order; any other value gives descending.
      String order = attrs.getValue("order");
      OCOrderAttribute orderAttr = null;
      if (order.equals("asc"))
        orderAttr = new OCOrderAttribute(attr, true);
      else 
        orderAttr = new OCOrderAttribute(attr, false);

      if (currentObject instanceof OCLevel)
        ((OCLevel)currentObject).addOrderAttribute(orderAttr);
    }
    
    else if (name.equals("measureRef") || name.equals("measureRef")) {
      OCMeasure measure = (OCMeasure)getObject(attrs, OCMetaObject.Type.MEASURE);
      if (currentObject instanceof OCFacts) 
        ((OCFacts)currentObject).add(measure);
      else if (currentObject instanceof OCCubeFacts) 
        ((OCCubeFacts)currentObject).add(measure);
    }
    else if (name.equals("joinRef") || name.equals("joinRef") ||  name.equals("joinRef")) {
      OCJoin join = (OCJoin)getObject(attrs, OCMetaObject.Type.JOIN); 
      // A dimension or facts object takes the join directly; otherwise the join goes to the open
      // dimensionInfo.
      if (currentObject instanceof OCDimension) 
        ((OCDimension)currentObject).add(join);
      else if (currentObject instanceof OCFacts)
        ((OCFacts)currentObject).add(join);
      else if (currentDimInfo != null) 
        currentDimInfo.setJoin(join);
    }
    else if (name.equals("attributeRelationshipRef")) {
      OCAttributeRelationship attrRel = (OCAttributeRelationship)getObject(attrs, OCMetaObject.Type.ATTR_REL); 
      if (currentObject instanceof OCHierarchy) 
        ((OCHierarchy)currentObject).add(attrRel);
      else if (currentObject instanceof OCCubeHierarchy) 
        ((OCCubeHierarchy)currentObject).add(attrRel);
    }
    else if (name.equals("hierarchyRef") || name.equals("hierarchyRef")) {
      OCHierarchy hier = (OCHierarchy)getObject(attrs, OCMetaObject.Type.HIERARCHY); 
      if (currentObject instanceof OCDimension) 
        ((OCDimension)currentObject).add(hier);
      else if (currentObject instanceof OCCubeHierarchy) 
        ((OCCubeHierarchy)currentObject).setHierarchy(hier);
    }
    else if (name.equals("cubeLevelRef") || name.equals("cubeLevelRef")) {
      OCCubeLevel cubeLevel = (OCCubeLevel)getObject(attrs, OCMetaObject.Type.CUBE_LEVEL); 
      // A cube hierarchy takes the level first; otherwise the level fills the open optimization
      // level.
      if (currentObject instanceof OCCubeHierarchy) 
        ((OCCubeHierarchy)currentObject).add(cubeLevel);
      else if (currentOptimLevel != null)
        currentOptimLevel.setCubeLevel(cubeLevel);
    }
    else if (name.equals("anyLevel")) {
      // anyLevel and allLevel set the level type without naming a cube level.
      if (currentOptimLevel != null) 
        currentOptimLevel.setCubeLevelTypeToAny();
    }
    else if (name.equals("allLevel")) {
      if (currentOptimLevel != null) 
        currentOptimLevel.setCubeLevelTypeToAll();
    }
    else if (name.equals("factsRef") || name.equals("factsRef")) {
      OCFacts facts = (OCFacts)getObject(attrs, OCMetaObject.Type.FACTS);
      if (currentObject instanceof OCCubeModel) 
        ((OCCubeModel)currentObject).setFacts(facts);
      else if (currentObject instanceof OCCubeFacts) 
        ((OCCubeFacts)currentObject).setFacts(facts);
    }
    else if (name.equals("dimensionRef") || name.equals("dimensionRef") || name.equals("dimensionRef")) {
      OCDimension dim = (OCDimension)getObject(attrs, OCMetaObject.Type.DIMENSION);
      // On a cube model the dimension goes only into an open dimensionInfo, and on a measure only
      // into an open aggregation.
      if (currentObject instanceof OCCubeModel) {
        if (currentDimInfo != null) {
          currentDimInfo.setDimension(dim);
        }
      }
      else if (currentObject instanceof OCMeasure) {
        if (currentAggregation != null) {
          currentAggregation.add(dim);
        }
      }
      else if (currentObject instanceof OCCubeDimension) 
        ((OCCubeDimension)currentObject).setDimension(dim);
    }
    else if (name.equals("cubeHierarchyRef") || name.equals("cubeHierarchyRef")) {
      OCCubeHierarchy cubeHier = (OCCubeHierarchy)getObject(attrs, OCMetaObject.Type.CUBE_HIERARCHY);
      if (currentObject instanceof OCCubeDimension) 
        ((OCCubeDimension)currentObject).setCubeHierarchy(cubeHier);
      else if (currentOptimLevel != null) 
        currentOptimLevel.setCubeHierarchy(cubeHier);
    }
    else if (name.equals("cubeDimensionRef") || name.equals("cubeDimensionRef")) {
      OCCubeDimension cubeDim = (OCCubeDimension)getObject(attrs, OCMetaObject.Type.CUBE_DIMENSION);
      // Inside an optimization level the cube dimension belongs to that level, not to the cube, so
      // the level check must stay ahead of adding it to the cube.
      if ((currentObject instanceof OCCube) && (currentOptimLevel == null)) {
        ((OCCube)currentObject).add(cubeDim);
      }
      else if (currentOptimLevel != null) {
        currentOptimLevel.setCubeDimension(cubeDim);
      }
    }
    else if (name.equals("cubeFactsRef")) {
      OCCubeFacts cubeFacts = (OCCubeFacts)getObject(attrs, OCMetaObject.Type.CUBE_FACTS);
      if (currentObject instanceof OCCube) 
        ((OCCube)currentObject).setCubeFacts(cubeFacts);
    }    
    else if (name.equals("cubeModelRef")) {
      OCCubeModel cubeModel = (OCCubeModel)getObject(attrs, OCMetaObject.Type.CUBE_MODEL);
      if (currentObject instanceof OCCube) 
        ((OCCube)currentObject).setCubeModel(cubeModel);
    }    
    else if (name.equals("defaultMeasureRef") && currentObject instanceof OCFacts) {
      OCMeasure measure = (OCMeasure)getObject(attrs, OCMetaObject.Type.MEASURE);
      ((OCFacts)currentObject).setDefaultMeasure(measure);
    }    
    else if (name.equals("defaultMeasureRef") && currentObject instanceof OCCubeFacts) {
      OCMeasure measure = (OCMeasure)getObject(attrs, OCMetaObject.Type.MEASURE);
      ((OCCubeFacts)currentObject).setDefaultMeasure(measure);
    }    
  }
  
}
