package com.ibm.zalnenex.olap.api;

import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Represents a hierarchy within a dimension in a data cube. It is composed of levels. 
 */
public class OCHierarchy extends OCMetaObject implements OCObjectActionListener
{	
	static final String XML_HIERARCHY_TAG = "hierarchy";
	static final String XML_LEVEL_REF_TAG = "levelRef";
	static final String XML_ATTR_REF_TAG = "attributeRef";
	static final String XML_AREL_REF_TAG = "attributeRelationshipRef";
	
	private final static String XML_HIER_TYPE_TAG = "type";
	private final static String XML_DEPLOYMENT_TAG = "deployment";
	private final static String XML_HAS_ALL_LEVEL_TAG = "hasAllLevel";
	private final static String XML_ALL_LEVEL_YES_TAG = "yes";
	private final static String XML_ALL_LEVEL_NO_TAG = "no";
	private final static String XML_ALL_MEMBER_NAME_TAG = "allMemberName";

	private Type type = null;
	private Deployment deployment = null;
	private Vector levels = null;
	private Vector attributes = null;
	private Vector attrRels = null;
	private boolean bHasAllLevel = false;
	private String AllMemberName = null;
	
	/**
	 * Used for hierarchy type in <code>OCHierarchy</code>.
	 */
	public static class Type
	{
		private final static String XML_BALANCED_TAG = "balanced";
		private final static String XML_UNBALANCED_TAG = "unbalanced";
		private final static String XML_RAGGED_TAG = "ragged";
		private final static String XML_NETWORK_TAG = "network";

		private final String type;
		/**
		 * The constructor is private so only the four constants exist, and the code compares types
		 * with == rather than equals.
		 */
		private Type(String type) { this.type = type; }
		public String toXMLString() { return type; }

		/**
		 * Returns one of the shared constants below, or null for an unknown name. The name must
		 * not be null, since equals is called on it.
		 */
		static Type get(String name)
		{
			if(name.equals(XML_BALANCED_TAG)) return BALANCED;
			if(name.equals(XML_UNBALANCED_TAG)) return UNBALANCED;
			if(name.equals(XML_RAGGED_TAG)) return RAGGED;
			if(name.equals(XML_NETWORK_TAG)) return NETWORK;
			
			return null;
		}
		/**
		 * A type of balanced hierarchy.
		 */
		public final static Type BALANCED = new Type(XML_BALANCED_TAG);
		/**
		 * A type of unbalanced hierarchy.
		 */
		public final static Type UNBALANCED = new Type(XML_UNBALANCED_TAG);
		/**
		 * A type of ragged hierarchy.
		 */
		public final static Type RAGGED = new Type(XML_RAGGED_TAG);
		/**
		 * A type of network hierarchy.
		 */
		public final static Type NETWORK = new Type(XML_NETWORK_TAG);
	}
	
	/**
	 * Specifies deployment for <code>OCHierarchy</code>.
	 */
	public static class Deployment
	{
		private final static String XML_STANDARD_TAG = "standard";
		private final static String XML_RECURSIVE_TAG = "recursive";	

		private final String deployment;
		/**
		 * Private for the same reason as Type: deployments are compared with ==, so only STANDARD
		 * and RECURSIVE may exist.
		 */
		private Deployment(String deployment) { this.deployment = deployment; }
		public String toXMLString() { return deployment; }
		static Deployment get(String name)
		{
			if(name.equals(XML_STANDARD_TAG)) return STANDARD;
			if(name.equals(XML_RECURSIVE_TAG)) return RECURSIVE;
			
			return null;
		}
		/**
		 * Has standard deployment which is used for parent-child or regular hierarchies.
		 */
		public final static Deployment STANDARD = new Deployment(XML_STANDARD_TAG);
		/**
		 * Has recursive deployment that is used only for parent-child hierarchies (one level with parents and children).
		 */
		public final static Deployment RECURSIVE = new Deployment(XML_RECURSIVE_TAG);
	}

	/**
	 * Creates a hierarchy from explicit values; the given levels are copied and listened to.
	 */
    OCHierarchy(String name, String displayName, String description, String typeDisplayName, Type type, Deployment deployment, Vector levels, boolean bHasAllLevel, String AllMemberName, OCDatabase database)
    {
    	super(name, displayName, description, typeDisplayName, database);
    	
    	this.type = type;
    	this.deployment = deployment;
    	
    	if(levels == null)
    		this.levels = new Vector();
    	else
    	{
    		// Vector.clone is shallow: the list is private, but the OCLevel objects are shared
    		// with the caller. The hierarchy listens to each level so objectDropped can remove a
    		// level that is dropped elsewhere.
    		this.levels = (Vector)levels.clone();
    		for(int i = 0 ; i < this.levels.size() ; i++)
    			((OCLevel)this.levels.elementAt(i)).addOCObjectActionListener(this);
    	}
    	
    	// Attributes and attribute relationships always start empty; they are only filled through
    	// the add overloads.
    	this.attributes = new Vector();
    	this.attrRels = new Vector();
    	
    	this.bHasAllLevel = bHasAllLevel;
		this.AllMemberName = AllMemberName;
    }
    
    OCHierarchy(Attributes attributes, OCDatabase database)
    {
        super(attributes, database);
    	// The type and deployment attributes must be present, because get calls equals on the
    	// value.
    	this.type = Type.get(attributes.getValue(XML_HIER_TYPE_TAG));
    	this.deployment = Deployment.get(attributes.getValue(XML_DEPLOYMENT_TAG));
    	this.levels = new Vector();
    	this.attributes = new Vector();
    	this.attrRels = new Vector();
    	String strHasAllLevel = attributes.getValue(XML_HAS_ALL_LEVEL_TAG);
    	// With no hasAllLevel attribute, or a value other than "yes" or "no", the hierarchy has an
    	// ALL level and the member name is "". With "yes", the name comes from allMemberName and
    	// is null if that attribute is absent.
    	bHasAllLevel = true;
    	AllMemberName = "";
    	if(strHasAllLevel != null)
    	{
    		if(strHasAllLevel.equals(XML_ALL_LEVEL_YES_TAG))
    		{
        		bHasAllLevel = true;
        		AllMemberName = attributes.getValue(XML_ALL_MEMBER_NAME_TAG);
    		}
    		else if(strHasAllLevel.equals(XML_ALL_LEVEL_NO_TAG))
    		{
    			bHasAllLevel = false;
    		}
    	}
    }
    
    /**
     * @return the type of this hierarchy.
     */
    public Type getType() { return this.type; }
    /**
     * @return the deployment of this hierarchy.
     */
    public Deployment getDeployment() { return this.deployment; }
    /**
     * @return if this hierarchy has ALL-level or not.
     */
    public boolean hasAllLevel() { return bHasAllLevel; }
    /**
     * @return the display name of ALL-member.
     */
    public String getAllMemberName()
    {
    	// Returns null whenever there is no ALL level, even if a name is still stored.
    	if(hasAllLevel())
    		return AllMemberName;
    	else
    		return null;
    }
    /**
     * @param AllMemberName the display name of ALL-member.
     */
    public void setAllMemberName(String AllMemberName)
    {
    	this.AllMemberName = AllMemberName;
    }
    /**
     * @param bHasAllLevel the flag for having ALL-level or not.
     */
    public void setHasAllLevel(boolean bHasAllLevel) { this.bHasAllLevel = bHasAllLevel; }
    
    /**
     * Adds all attributes in all hierarchies in a vector to another vector.
     * @param hierarchies the vector of OCHierarchy objects.
     * @param attributes the vector to hold result attributes.
     */
    public static void getAttributesForHierarchiesToVector(Vector hierarchies, Vector attributes)
    {
    	if(hierarchies == null)
    		return;
    	for(int i = 0 ; i < hierarchies.size() ; i++)
    	{
    		Object objHier = hierarchies.elementAt(i);
    		if(objHier == null || !(objHier instanceof OCHierarchy))
    		    continue;
    		// Collects the attributes of each hierarchy's levels, not the hierarchy's own
    		// attributes vector. Null elements and objects that are not OCHierarchy are skipped.
    		OCLevel.getAttributesForLevelsToVector(((OCHierarchy)objHier).getLevels(), attributes);
    	}
    }
    /**
     * Adds all levels in all hierarchies in a vector to another vector.
     * @param hierarchies the vector of OCHierarchy objects.
     * @param levels the vector to hold result levels.
     */
    public static void getLevelsForHierarchiesToVector(Vector hierarchies, Vector levels)
    {
    	if(levels == null)
    		return;
       	for(int i = 0 ; i < hierarchies.size() ; i++)
    	{
    		Object objHier = hierarchies.elementAt(i);
    		if(objHier == null || !(objHier instanceof OCHierarchy))
    		    continue;
    		// Levels shared by several hierarchies are added once for each hierarchy; duplicates
    		// are not removed.
    		levels.addAll(((OCHierarchy)objHier).getLevels());
    	}
    }    
    
    /**
     * @return read-only copy of the levels in the hierarchy.
     */
    public Vector getLevels() { return (Vector)this.levels.clone(); }
    
    /**
     * Sets the type of the hierarchy.
     *
     * @param type the type of the hierarchy.
     */
    public void setType(Type type)
    {
    	this.type = type;
    	updated("Set Type of Hierarchy.");
    }
    
    /**
     * Sets the deployment of the hierarchy.
     *
     * @param deployment the deployment of the hierarchy.
     */
    public void setDeployment(Deployment deployment)
	{
    	this.deployment = deployment;
    	updated("Set Deployment of Hierarchy.");
	}
    
    /**
     * Replaces the contents of the object except the name with the parameters.
     * @param type the type of the hierarchy.
     * @param deployment the deployment of the hierarchy.
     * @param levels the levels which this hierarchy should have.
     * @param bHasAllLevel having ALL-level or not.
     * @param AllMemberName the display name of ALL-member.
     */
    public void replaceContents(Type type, Deployment deployment, Vector levels, boolean bHasAllLevel, String AllMemberName)
    {
    	boolean updated = false;
    	if(this.type != type)
    	{
    		updated = true;
        	this.type = type;
    	}
    	if(this.deployment != deployment)
    	{
    		updated = true;
    		this.deployment = deployment;
    	}
    	if(this.bHasAllLevel != bHasAllLevel)
    	{
    		updated = true;
    		this.bHasAllLevel = bHasAllLevel;
    	}
    	// Clearing the ALL level also discards the member name, so it reads as null afterwards.
    	if(this.bHasAllLevel)
    	{
    		if(this.AllMemberName == null || !this.AllMemberName.equals(AllMemberName))
    		{
    			this.AllMemberName = AllMemberName;
    		}
    	}
    	else
    	{
    		this.AllMemberName = null;
    	}
    	
        // A null levels argument keeps the current levels. Vector.equals compares element by
        // element in order, so the same levels in a new order still count as a change.
        if(levels != null && !levels.equals(this.levels))
        {
        	updated = true;
            for(int i = 0 ; i < this.levels.size() ; i++)
            {
    			OCLevel level = (OCLevel)this.levels.elementAt(i);
    			notifyActionListenersOfRemove(level);
    			level.removeOCObjectActionListener(this);
            }
        
            // The caller's vector is stored as is, not copied, so later changes the caller makes
            // to it show up in this hierarchy.
            this.levels = levels;
            for(int i = 0 ; i < this.levels.size() ; i++)
            {
    			OCLevel level = (OCLevel)this.levels.elementAt(i);
    			notifyActionListenersOfAdd(level);
    			level.addOCObjectActionListener(this);
            }
        }
        
        if(updated)
        	updated("Replace contents of Hierarchy.");
    }
    
    /**
     * Adds the specified level to this hierarchy.
     *
     * @param level an OCLevel object.
     */
    public void add(OCLevel level)
    {
        levels.add(level);
		level.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(level);
        updated("Add Level to Hierarchy.");
    }
    
    /**
     * Removes the specified level from this hierarchy.
     *
     * @param level an OCLevel object which is contained in this hierarchy.
     */
    public void remove(OCLevel level)
    {
        // The listener is detached first, so this hierarchy stops receiving events from a level it
        // no longer holds.
        level.removeOCObjectActionListener(this);
        levels.remove(level);
        notifyActionListenersOfRemove(level);
        updated("Remove Level from Hierarchy.");
    }
    
    /**
     * Checks if this hierarchy can be dropped. That is, checks if this object
     * is referenced by other objects in the database. If this object cannot be safely dropped,
     * then an error with the reason will be thrown.
     * Hierarchy cannot be dropped if it is added to a cube.
     * 
     * @throws OCException an unexpected condition occurred.
     */
    public void canBeDropped() throws OCException
    {
		// Any cube hierarchy listening to this hierarchy blocks the drop. The message inserts are
		// this hierarchy's name, the cube hierarchy's name and its type display name.
		for(int i = 0; i < actionListeners.size(); i++)
			if(actionListeners.elementAt(i) instanceof OCCubeHierarchy)
    		{
				String[] textInserts = {this.getName(), ((OCObject)actionListeners.elementAt(i)).getName(),
						((OCMetaObject)actionListeners.elementAt(i)).getTypeDisplayName()};
				throw new OCException("OC_ERR_API_OBJECT_NOT_DROPPABLE", textInserts);				
			}
    }
    /**
     * Checks if the level is removable from this hierarchy.
     * 
     * @throws OCException an unexpected condition occurred.
     */
    public void canObjBeRemoved(OCObject object) throws OCException
    {
    	// Objects other than levels can always be removed. A level cannot be removed if a cube
    	// hierarchy references it, or if it is the only level, so a hierarchy always keeps at
    	// least one level.
    	if(object instanceof OCLevel)
    	{
    		for(int i = 0; i < actionListeners.size(); i++)
    		{
    			if(actionListeners.elementAt(i) instanceof OCCubeHierarchy)
    			{
    				if(((OCCubeHierarchy)actionListeners.elementAt(i)).hasReferenceTo((OCLevel)object))
    				{
    					String[] textInserts = {((OCObject)actionListeners.elementAt(i)).getName(), this.getName()};
    					throw new OCException("OC_ERR_COM_CUBE_HIER_REFS_LEVEL", textInserts);
    				}
    			}
    		}
    		{
    			if(levels.size() == 1)
    			{
    				String[] textInserts = {this.getName()};
    				throw new OCException("OC_ERR_COM_HIER_LAST_LEVEL", textInserts);    				
    			}			
    		}
    	}
    }
    
    /**
     * Checks if the level is movable in this hierarchy.
     * 
     * @throws OCException an unexpected condition occurred.
     */
    public void canObjBeMoved(OCLevel object) throws OCException
    {
		for(int i = 0; i < actionListeners.size(); i++)
			if(actionListeners.elementAt(i) instanceof OCCubeHierarchy)
    			if(((OCCubeHierarchy)actionListeners.elementAt(i)).hasReferenceTo(object))
    			{
    				String[] textInserts = {((OCObject)actionListeners.elementAt(i)).getName(), this.getName()};
    				throw new OCException("OC_ERR_COM_CANNOT_MOVE_LEVEL", textInserts);
    			}
    }
    
    /**
     * Checks if this object references a target object.
     *
     * @param target the OCLevel to be checked.
     *
     * @return true if this object references the target object, false otherwise.
     */
    public boolean hasReferenceTo(OCLevel target)
    {
        // contains uses equals, not identity.
        if(levels.contains(target))
            return true;
        else
			return false;
    }
    
    /**
     * Checks if this object references a target object.
     *
     * @param target the OCAttribute to be checked.
     *
     * @return true if this object references the target object, false otherwise.
     */
    public boolean hasReferenceTo(OCAttribute target)
    {
        for(int i = 0; i < levels.size(); i++)
        {
        	OCLevel level = (OCLevel)levels.elementAt(i);
        	if(level.hasReferenceTo(target))
        		return true;
        }
        return false;
    }

    public boolean isAttached()
	{
    	// Attached means some OCDimension is listening to this hierarchy.
    	for(int i = 0; i < actionListeners.size(); i++)
			if(actionListeners.elementAt(i) instanceof OCDimension)
				return true;
    	return false;   			
	}

    /**
     * @return if this hierarchy can accept the level type for the level.
     */
    public boolean isLevelTypeAcceptable(OCLevel levelEntered, String levelType)
    {
        // A level that is not yet in this hierarchy only needs a supported type. For a member, the
        // proposed type replaces its current one and the whole order is checked again.
        if(!OCLevel.isLevelTypeSupported(levelType))
        	return false;
        if(!levels.contains(levelEntered))
        	return true;
        
        Vector levelTypes = new Vector();
        for(int i = 0; i < levels.size(); i++)
        {
        	OCLevel level = (OCLevel)levels.elementAt(i);
        	if(level.equals(levelEntered))
        		levelTypes.add(levelType);
        	else
        		levelTypes.add(level.getLevelType());
        }
        return isOrderOfLevelTypesOK(levelTypes, this.getType(), this.getDeployment());
    }

    /**
     * Returns true if the <code>levels</code> are place in order according to <code>type</code>
     * of hierarchy and <code>deployment</code>.
     * @param levels the vector of <code>OCLevel</code> objects.
     * @param type the hierarchy type.
     * @param deployment the deployment of hierarchy.
     * @return true if the <code>levels</code> are placed in correct order, false otherwise.
     */
    public static boolean isOrderOfLevelsOK(Vector levels, Type type, Deployment deployment)
    {
    	// An empty or null list counts as valid here, while isOrderOfLevelTypesOK treats an empty
    	// list as invalid.
    	if(levels == null || levels.isEmpty())
    		return true;
    	
    	Vector levelTypes = new Vector();
    	for(Iterator iter = levels.iterator(); iter.hasNext();)
    	{
    		OCLevel level = (OCLevel)iter.next();
    		levelTypes.add(level.getLevelType());
    	}
    	return isOrderOfLevelTypesOK(levelTypes, type, deployment);
    }
    
    /**
     * Returns true if the <code>levelTypes</code> are place in order according to <code>type</code>
     * of hierarchy and <code>deployment</code>.
     * @param levelTypes the vector with names of level type of levels (String objects).
     * @param type the hierarchy type.
     * @param deployment the deployment of hierarchy.
     * @return true if the <code>levelTypes</code> are placed in correct order, false otherwise.
     */
    public static boolean isOrderOfLevelTypesOK(Vector levelTypes, Type type, Deployment deployment)
    {
        if(levelTypes == null)
            return true;
        if(levelTypes.isEmpty())
            return false;
        
        // In a network hierarchy, order does not matter; every level must be regular, time or
        // unknown.
        if(type == Type.NETWORK)
        {
            for(int i = 0; i < levelTypes.size(); i++)
            {
                String levelType1 = (String)levelTypes.elementAt(i);
                if(!levelType1.equals("regular") &&
                        !levelType1.equals("time") &&
                        !levelType1.equals("unknown")) 
                    return false;
            }
            return true;
        }
        else
        {
	        if(deployment == Deployment.RECURSIVE)
	        {
	        	// A recursive hierarchy may have at most two levels, and each must be regular or
	        	// unknown.
	        	if(levelTypes.size() > 2)
	        		return false;
	            for(int i = 0; i < levelTypes.size(); i++)
	            {
	                String levelType1 = (String)levelTypes.elementAt(i);
	                if(!levelType1.equals("regular") &&
	                   	!levelType1.equals("unknown"))
	                    return false;
	            }
	            return true;
	        }
	        else
	        {
		        Vector goodTypes = new Vector();
		        goodTypes.add("time_undefined");
		        goodTypes.add("time_years");
		        goodTypes.add("time_half_years");
		        goodTypes.add("time_quarters");
		        goodTypes.add("time_months");
		        goodTypes.add("time_weeks");
		        goodTypes.add("time_days");
		        goodTypes.add("time_hours");
		        goodTypes.add("time_minutes");
		        goodTypes.add("time_seconds");  
		        // If the first level has a time granularity, every later level must have one too.
		        // Each granularity other than time_undefined must be strictly finer than the last
		        // one seen. For example, years, quarters, undefined, months passes with indexes 1,
		        // 3, 0, 5. Months, quarters fails because 3 <= 5, and years, years fails because 1
		        // <= 1.
		        int lastGoodTypeIndex = goodTypes.indexOf((String)levelTypes.elementAt(0));
		        if(lastGoodTypeIndex >= 0)
		        {
		            for(int i = 1; i < levelTypes.size(); i++)
		            {
		                int typeIndex = goodTypes.indexOf(levelTypes.elementAt(i));
		                if(typeIndex < 0)
		                    return false;
		                // time_undefined (index 0) may appear anywhere and does not change the
		                // last index.
		                if(typeIndex > 0)
		                {
		                	if(typeIndex <= lastGoodTypeIndex)
		                		return false;
		                    else
		                        lastGoodTypeIndex = typeIndex;
		                }
		            }
		        }
		        else
		        {
		            // If the first level is not a time granularity, its own type is not checked;
		            // the later levels must be regular, time or unknown.
		            for(int i = 1; i < levelTypes.size(); i++)
		            {
		                String levelType1 = (String)levelTypes.elementAt(i);
		                if(!levelType1.equals("regular") &&
		                    !levelType1.equals("time") &&
		                    !levelType1.equals("unknown")) 
		                    return false;
		            }
		        }
		        return true;
	        }
        }
        
    }
    
    // Receive update from levels
    public void objectDropped(OCObject object)
    {
    	// Only levels are handled; a dropped attribute or relationship stays in its vector. remove
    	// also notifies listeners and marks the hierarchy updated.
    	if(object instanceof OCLevel)
    	{
    		remove((OCLevel)object);
    	}
    }
    
    public void objectAdded(OCObject object1, OCObject object2)
    {
    	return;
    }
    public void objectRemoved(OCObject object1, OCObject object2)
    {
    	return;
    }

    public void objectUpdated(OCObject object) { return; }
    
    /**
     * Prints out the information about this hierarchy to the trace log.
     */
    public void print()
    {
        OCLog.trace("Hierarchy = " + getName());
        if(levels.size() > 0)
        {
            OCLog.trace("Levels");
            for(int i = 0; i < levels.size(); i++)
                ((OCLevel)levels.elementAt(i)).print();		
        }	
    }
    
    /**
     * Drops this object from the database.
     *
     * @throws OCException an unexpected condition occurred.
     */
    void drop() throws OCException
    {
        // Detach from the levels first. Otherwise a level dropped below could call objectDropped,
        // and remove would change the vector that this loop is going through.
        for(int i = 0; i < levels.size(); i++)
			((OCLevel)levels.elementAt(i)).removeOCObjectActionListener(this);
        super.drop();
        try
        {
            for(int i = 0; i < levels.size(); i++)
            {
            	OCLevel level = (OCLevel)levels.elementAt(i);
				// Each level is dropped only if nothing else prevents it; levels that are still in
				// use are kept.
				database.dropIfCanBeDropped(level);
			}
        }
		catch(OCException e) { throw e; }
    }
    
    String getXMLTag() { return XML_HIERARCHY_TAG; }
    
    void writeXML(OCXMLWriter writer)
    {
        writer.writeOpenElement(XML_HIERARCHY_TAG);
        writeXMLCommonFields(writer);
        // Type and deployment must be set; a null value cannot be written.
        writer.writeAttr(XML_HIER_TYPE_TAG, type.toXMLString());
        writer.writeAttr(XML_DEPLOYMENT_TAG, deployment.toXMLString());
        if(bHasAllLevel)
        {
            writer.writeAttr(XML_HAS_ALL_LEVEL_TAG, XML_ALL_LEVEL_YES_TAG);
            // The member name is written only with an ALL level, which matches how the parsing
            // constructor reads it back.
            writer.writeAttr(XML_ALL_MEMBER_NAME_TAG, AllMemberName);
        }
        else
        {
            writer.writeAttr(XML_HAS_ALL_LEVEL_TAG, XML_ALL_LEVEL_NO_TAG);
        }
        writer.writeCloseElementln();
        // Level references are written after the element's attributes are closed, in hierarchy
        // order, which is the order in which the level types are checked.
        for(int i = 0; i < levels.size(); i++)
			((OCLevel)levels.elementAt(i)).writeXMLasReference(writer, XML_LEVEL_REF_TAG);
        writer.writeEndTagln(XML_HIERARCHY_TAG);
    }
    
    /**
     * @return read-only copy of the attributes in the hierarchy.
     */
    public Vector getAttributes() { return (Vector)this.attributes.clone(); }
    
    /**
     * @return read-only copy of the attribute relationships in the hierarchy.
     */
    public Vector getAttributeRelationships() { return (Vector)this.attrRels.clone(); }
    
    /**
     * Adds the specified Attribute to this hierarchy.
     *
     * @param attribute an OCAtribute object.
     */
    public void add(OCAttribute attribute)
    {
        attributes.add(attribute);
		attribute.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(attribute);
        updated("Add Attribute to Hierarchy.");
    }
    
    /**
     * Adds the specified Attribute Relationship to this hierarchy.
     *
     * @param attrRel an OCAttributeRelationship object.
     */
    public void add(OCAttributeRelationship attrRel)
    {
        attrRels.add(attrRel);
		attrRel.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(attrRel);
        updated("Add Attribute Relationship to Hierarchy.");
    }
}
