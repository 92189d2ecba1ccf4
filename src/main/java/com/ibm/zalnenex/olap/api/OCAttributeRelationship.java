/*
 * Models a link between two OCAttribute objects with a type, a cardinality and a
 * functional-dependency flag, and keeps that link consistent as the attributes change. The
 * relationship registers itself as an action listener on both attributes. When one of them is
 * dropped, objectDropped clears the matching side and tells the relationship's own listeners. The
 * setters and replaceContents swap listener registrations in a fixed remove-then-add order.
 * Hierarchies and cube hierarchies found among the relationship's own actionListeners block
 * canBeDropped, and writeXML emits the three settings as element attributes with the two
 * attributes as nested references, which the Attributes constructor reads back.
 */
package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 *
 * Represents an attribute relationship between two attributes in the OLAP metadata.
 */

public class OCAttributeRelationship extends OCMetaObject implements  OCObjectActionListener {
    /**
     * Element name used both to open and to close the relationship element in writeXML, and
     * returned by getXMLTag.
     */
    static final String XML_ATTR_REL_TAG = "attributeRelationship";
    static final String XML_LEFT_ATTR_REF_TAG = "leftAttributeRef";
    static final String XML_RIGHT_ATTR_REF_TAG = "rightAttributeRef";

    /**
     * Either side can become null after objectDropped clears it, so the methods below null-check
     * these fields before use.
     */
    private OCAttribute leftAttribute = null;
    private OCAttribute rightAttribute = null;
    /**
     * Defaults of descriptive, 1:n and functional dependency apply only when a constructor does
     * not overwrite them.
     */
    private Type type = Type.DESCRIPTIVE;
    private Cardinality cardinality = Cardinality.CARD_1N;
    private boolean isFuncDep = true;

    private static final String XML_TYPE_TAG    = "type";
    private static final String XML_CARDINALITY_TAG    = "cardinality";
    private static final String XML_FUNC_DEP_TAG = "functionalDependency";
    private static final String XML_FUNC_DEP_YES_TAG = "yes";
    private static final String XML_FUNC_DEP_NO_TAG = "no";


    /**
     * Both attributes must be non-null, because the relationship immediately registers itself as a
     * listener on each.
     */
    OCAttributeRelationship(String name, String guid,String label, String description, OCAttribute left, OCAttribute right, Type type, Cardinality card, boolean isFuncDep, OCDatabase db) {
        super(name, guid, label, description, db);
        this.leftAttribute = left;
        this.rightAttribute = right;
        this.type = type;
        this.cardinality = card;
        this.isFuncDep = isFuncDep;

        // Registration lets the attributes call objectDropped on this relationship when they are
        // dropped.
        leftAttribute.addOCObjectActionListener( this );
        rightAttribute.addOCObjectActionListener( this );
    }

    /**
     * Reads only the type, cardinality and functional-dependency values from the element; the left
     * and right fields keep their null initial values and no listener is registered here.
     */
    OCAttributeRelationship(Attributes attrs, OCDatabase db) {
        super(attrs, db);
        // Type.get and Cardinality.get return null for any string they do not recognise, so an
        // unexpected value leaves the field null.
        type = Type.get(attrs.getValue(XML_TYPE_TAG));
        cardinality = Cardinality.get(attrs.getValue(XML_CARDINALITY_TAG));
        // Only the exact string "yes" sets the flag; "no" or any other value clears it, matching
        // the two strings writeXML emits.
        if (attrs.getValue(XML_FUNC_DEP_TAG).equals(XML_FUNC_DEP_YES_TAG)){
            isFuncDep = true;
        }
        else{
            isFuncDep = false;
        }
    }
    /**
    * Helper function that iterates over a vector of attribute relationships and places the involved attributes in the given vector.
    *
    * @param attrRels A vector of attribute relationships.
    * @param attributes An empty vector in which to add the attributes.
    */
    public static void getAttributesForAttrRelsToVector(Vector attrRels, Vector attributes)
    {
        // A null input vector adds nothing; the output vector is appended to and not cleared, so
        // duplicates accumulate when attributes are shared.
        if (attrRels == null)
            return;
        for(int i = 0; i < attrRels.size(); i++) {
            Object thingy = attrRels.elementAt(i);
            // Elements of other types are skipped. Each relationship adds left then right, so two
            // relationships add four entries, nulls included if a side was dropped.
            if(thingy instanceof OCAttributeRelationship){
                attributes.add(((OCAttributeRelationship)thingy).getLeftAttribute());
                attributes.add(((OCAttributeRelationship)thingy).getRightAttribute());
            }
        }
    }

    public OCAttribute getLeftAttribute() {
        return this.leftAttribute;
    }

    public OCAttribute getRightAttribute() {
        return this.rightAttribute;
    }

    public Type getType() {
        return this.type;
    }

    public Cardinality getCardinality() {
        return this.cardinality;
    }

    /**
     * Check if the given attribute is one of the attributes this relationship is associated with.
     *
     * @param anAttr The attribute to compare with current attributes.
     * @return True if the given attribute is in the relationship; otherwise false.
     */
    public boolean hasReferenceTo(OCAttribute anAttr){
        // Uses equals rather than identity, and a cleared (null) side never matches.
        if( leftAttribute != null && leftAttribute.equals(anAttr) )
            return true;
        else if(  rightAttribute != null && rightAttribute.equals(anAttr) )
            return true;
        else
            return false;
    }

    /**
     * Appends the right attribute's schemas before the left's into the caller's vector; a null
     * side contributes nothing.
     */
    public void getSchemasInUse(Vector schemas){
        if (rightAttribute != null)
            rightAttribute.getSchemas(schemas);
        if (leftAttribute != null)
            leftAttribute.getSchemas(schemas);
    }

    /**
     * Returns true for a functional dependency; returns false for a general reference
     * @return boolean
     */
     public boolean isFunctionalDependency() {
        return isFuncDep;
    }

    /**
     * Replaces contents of this attributeRelationship with the specification provided to this method.
     * Calling this method will fire an update event if anything changed.
     */
    public void replaceContents(Type type, Cardinality cardinality, boolean isFuncDep, OCAttribute leftAttr, OCAttribute rightAttr) {
        // Type and Cardinality are compared with != because their only instances are the shared
        // constants, so reference equality is value equality.
        boolean isUpdated = false;
        if (this.type != type) {
            this.type = type;
            isUpdated = true;
        }
        if (this.cardinality != cardinality) {
            this.cardinality = cardinality;
            isUpdated = true;
        }
        if (this.isFuncDep != isFuncDep) {
            this.isFuncDep = isFuncDep;
            isUpdated = true;
        }
        // A null argument keeps the current attribute, and a side that is already null is not
        // filled in; only an actual change to a different attribute triggers a swap.
        if (this.leftAttribute != null && leftAttr != null && !this.leftAttribute.equals(leftAttr)) {
            isUpdated = true;
            this.leftAttribute.removeOCObjectActionListener(this);
            OCAttribute oldLeftAttr = this.leftAttribute;
            // The field is nulled before the remove notification so listeners reacting to it no
            // longer see the old attribute in this relationship.
            this.leftAttribute = null;
            notifyActionListenersOfRemove(oldLeftAttr );
            this.leftAttribute = leftAttr;
            this.leftAttribute.addOCObjectActionListener(this);
            notifyActionListenersOfAdd(this.leftAttribute);
        }
        // Same swap as for the left side: deregister, null, notify removal, then assign, register
        // and notify addition.
        if (this.rightAttribute != null && rightAttr != null && !this.rightAttribute.equals(rightAttr)) {
            isUpdated = true;
            this.rightAttribute.removeOCObjectActionListener(this);
            OCAttribute oldRightAttr = this.rightAttribute;
            this.rightAttribute = null;
            notifyActionListenersOfRemove(oldRightAttr);
            this.rightAttribute = rightAttr;
            this.rightAttribute.addOCObjectActionListener(this);
            notifyActionListenersOfAdd(this.rightAttribute);
        }
        // A single updated event covers all changes; calling with identical values fires nothing.
        if (isUpdated)
        updated("Replace contents in attribute relationship");
    }
    /**
    * Associate this relationship with a new leftAttribute
    * Calling this method will fire updated event
    */
    public void setLeftAttribute(OCAttribute leftAttribute) {
        // Unlike replaceContents, this always fires remove, add and updated events, even when the
        // same attribute is passed again.
        if (this.leftAttribute != null) {
            this.leftAttribute.removeOCObjectActionListener(this);
            OCAttribute oldLeftAttr = this.leftAttribute;
            // Nulled before the remove notification, as in replaceContents, so listeners see the
            // relationship without the old side.
            this.leftAttribute = null;
            notifyActionListenersOfRemove(oldLeftAttr);
        }
        // A null argument fails at the next line, since the new attribute must accept this
        // relationship as a listener.
        this.leftAttribute = leftAttribute;
        this.leftAttribute.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(leftAttribute);
        this.updated("Set left attribute in attribute relationship.");
    }

    /**
    * Associate this relationship with a new rightAttribute
    * Calling this method will fire updated event
    */
    public void setRightAttribute(OCAttribute rightAttribute) {
        if (this.rightAttribute != null) {
            this.rightAttribute.removeOCObjectActionListener(this);
            OCAttribute oldRightAttr = this.rightAttribute;
            this.rightAttribute = null;
            notifyActionListenersOfRemove(oldRightAttr);
        }
        this.rightAttribute = rightAttribute;
        this.rightAttribute.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(rightAttribute);
        this.updated("Set right attribute in attribute relationship.");
    }


    /**
     * Returns the first table the left attribute reports through getTablesInUse, or null when the
     * left side has been cleared.
     */
    public OCTable getLeftTable(){
        OCTable table;
        if(leftAttribute != null){
           Vector leftTables = new Vector(); 
            leftAttribute.getTablesInUse(leftTables);
            // Only the first entry is used; a vector left empty by getTablesInUse makes
            // elementAt(0) throw ArrayIndexOutOfBoundsException.
            table = (OCTable)leftTables.elementAt(0);
        }
        else{
            table = null;
        }
        return table;  
    }

    public OCTable getRightTable(){
        OCTable table;
        if(rightAttribute != null){
            Vector rightTables = new Vector(); 
            rightAttribute.getTablesInUse(rightTables);
            table = (OCTable)rightTables.elementAt(0);
        }
        else{
            table = null;
        }
        return table;  
    }

    /**
     * Throws at the first listener that is a hierarchy or cube hierarchy; returning normally means
     * no such listener exists.
     */
    public void canBeDropped() throws OCException{
       for(int i = 0; i < actionListeners.size(); i++){
           if (actionListeners.elementAt(i) instanceof OCHierarchy || actionListeners.elementAt(i) instanceof OCCubeHierarchy)
           {
               // Message parameters are this relationship's name, the blocking object's name and
               // that object's type display name.
               String[] parms= { getName(), ((OCObject)actionListeners.elementAt(i)).getName(),
                                 ((OCMetaObject)actionListeners.elementAt(i)).getTypeDisplayName() };
               throw new OCException("OC_ERR_API_OBJECT_NOT_DROPPABLE", parms);
           }
       }
    }

    /**
     * True when any listener is a hierarchy or cube hierarchy; this is the same test canBeDropped
     * uses to refuse a drop.
     */
    public boolean isPartOfHierarchy(){
       for(int i = 0; i < actionListeners.size(); i++){
           if (actionListeners.elementAt(i) instanceof OCHierarchy || actionListeners.elementAt(i) instanceof OCCubeHierarchy)
           {
                return true;
           }
       }
       return false;
    }

    /**
     * Applies exactly the same hierarchy or cube hierarchy test as isPartOfHierarchy.
     */
    public boolean isAttached(){
       for(int i = 0; i < actionListeners.size(); i++){
           if (actionListeners.elementAt(i) instanceof OCHierarchy || actionListeners.elementAt(i) instanceof OCCubeHierarchy)
           {
                return true;
           }
       }
       return false;
    }

    // When left or right attr is updated this relationship dos not care.
    public void objectUpdated(OCObject updatedObj) {

    }
    // When left or right attr is added to Dimension or Hierarchy, this relationship does not need to care.
    public void objectAdded(OCObject attachedToObj, OCObject attachingObj) {

    }

    public void objectRemoved(OCObject detachedFromObj, OCObject detachingObj) {
    }

    /**
     * When an underlying attribute gets dropped, it is detached from this relationship
     * and listeners are notified of its removal.
*/
    public void objectDropped(OCObject droppedObj) {
        // Only attribute drops matter. Because of else-if, when one attribute sits on both sides
        // only the left side is cleared.
        if(droppedObj instanceof OCAttribute)
        {
	        // The listener on the dropped attribute is not removed here.
	        if (leftAttribute != null && leftAttribute.equals(droppedObj)) {
		        OCAttribute oldAttr = leftAttribute;
		        leftAttribute = null;
                notifyActionListenersOfRemove(oldAttr);
                updated("Remove Left Attribute from Attribute Relationship.");
	        }
	        else if (rightAttribute != null && rightAttribute.equals(droppedObj)) {
		        OCAttribute oldAttr= rightAttribute;
		        rightAttribute = null;
		        notifyActionListenersOfRemove(oldAttr);
                updated("Remove Right Attribute from Attribute Relationship.");
	        }
        }
    }

    /**
     * Traces the relationship name, then each side that is still present through that attribute's
     * own print.
     */
    public void print(){
        OCLog.trace("Attribute Relationship = " + this.getName());
        if( this.leftAttribute != null) {
            OCLog.trace("Left Attribute");
            leftAttribute.print();
        }
        if( this.rightAttribute != null) {
            OCLog.trace("Right Attribute");
            rightAttribute.print();
        }
    }

    /**
     * Deregistering first stops the attributes from sending further events to a relationship that
     * is being dropped.
     */
    void drop() throws OCException{
		if (leftAttribute != null)
			leftAttribute.removeOCObjectActionListener( this );
		if (rightAttribute != null)
			rightAttribute.removeOCObjectActionListener( this );
        // The superclass drop runs last, after both listener links are gone.
        super.drop();
    }


// XML
    String getXMLTag() {
        return XML_ATTR_REL_TAG;
    }

    /**
     * Produces an element whose attributes are the common fields plus type, cardinality and
     * functionalDependency, for example type="descriptive" cardinality="1:n"
     * functionalDependency="yes".
     */
    void writeXML(OCXMLWriter xml){
        xml.writeOpenElement(XML_ATTR_REL_TAG);
        writeXMLCommonFields(xml);
        xml.writeAttr(XML_TYPE_TAG, type.toXMLString());
        xml.writeAttr(XML_CARDINALITY_TAG, cardinality.toXMLString());
        if (isFuncDep){
            xml.writeAttr(XML_FUNC_DEP_TAG, XML_FUNC_DEP_YES_TAG);
        }
        else{
            xml.writeAttr(XML_FUNC_DEP_TAG, XML_FUNC_DEP_NO_TAG);
        }

        // Closing the start tag here lets the attribute references follow as child elements; a
        // cleared side writes no reference.
        xml.writeCloseElementln();
        if(this.leftAttribute!=null){
            leftAttribute.writeXMLasReference(xml, XML_LEFT_ATTR_REF_TAG);
        }
        if(this.rightAttribute!=null){
            rightAttribute.writeXMLasReference(xml, XML_RIGHT_ATTR_REF_TAG);
        }
        xml.writeEndTagln(XML_ATTR_REL_TAG);
    }


/**
* Enum for the possible types of an AttributeRelationship.
*
*/
  public static class Type{
    /**
     * Type holds only these two constants, so references can be compared directly.
     */
    public static final Type DESCRIPTIVE = new Type("descriptive");
    public static final Type ASSOCIATED = new Type("associated");
    private static final String XML_DESCRIPTIVE_TAG = "descriptive";
    private static final String XML_ASSOCIATED_TAG = "associated";
    private final String type;

    /**
     * The private constructor keeps the set closed, so get and the constants are the only sources
     * of Type values.
     */
    private Type(String a_type){
      type = a_type;
    }

    public String toXMLString() {
       return type;
    }

    /**
     * Exact, case-sensitive match on "descriptive" or "associated"; anything else returns null.
     */
    static Type get(String str){
       if (str.equals(XML_DESCRIPTIVE_TAG))
          return DESCRIPTIVE;
       else if (str.equals(XML_ASSOCIATED_TAG))
          return ASSOCIATED;
       else
          return null;
    }
  }




/**
* Enums for the possible cardinalities of an AttributeRelationship.
*
*/
   public static class Cardinality{
       /**
        * The four constants carry the same strings that writeXML emits and get parses, for example
        * CARD_N1 round-trips as "n:1".
        */
       public static final Cardinality CARD_11 = new Cardinality("1:1");
       public static final Cardinality CARD_1N = new Cardinality("1:n");
       public static final Cardinality CARD_N1 = new Cardinality("n:1");
       public static final Cardinality CARD_NM = new Cardinality("n:m");

       private final String card;


       private static final String XML_CARD_11_TAG = "1:1";
       private static final String XML_CARD_1N_TAG = "1:n";
       private static final String XML_CARD_N1_TAG = "n:1";
       private static final String XML_CARD_NM_TAG = "n:m";

   		private Cardinality(String a_card){
   		  card = a_card;
   		}
   		public String toXMLString() {
   			return card;
   		}

   		/**
   		 * Exact string match against the four cardinality strings; an unknown string returns null
   		 * instead of throwing.
   		 */
   		static Cardinality get(String str){
   			if (str.equals(XML_CARD_11_TAG))
   				return Cardinality.CARD_11;
   			else if (str.equals(XML_CARD_1N_TAG))
                return Cardinality.CARD_1N;
         	else if (str.equals(XML_CARD_N1_TAG))
         	   return Cardinality.CARD_N1;
         	else if (str.equals(XML_CARD_NM_TAG))
         	   return Cardinality.CARD_NM;
        	else
   				return null;
   		}
    }


}
