package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 *  Class which represents a cube model.
 */
public class OCCubeModel extends OCMetaObject implements OCObjectActionListener {
    
   	/**  XML tag for a cube model */
    static final String XML_CUBE_MODEL_TAG = "cubeModel";

	/** XML tag for a factsRef */
	static final String XML_FACTS_REF_TAG = "factsRef";
	
	// Fields
	private OCFacts    			facts = null;
	/**
	 * Each element is an OCDimensionInfo pairing a dimension with its join. Either part may be
	 * null, so every lookup below checks both.
	 */
	private Vector				dimensionInfos = new Vector();
	/**
	 * Filled only through add(OCCube), which also registers this model as a listener on the cube.
	 */
	private Vector				cubes = new Vector();
	
	/**
	 * Create a new OCCubeModel object
	 * @param name system name of the cube model
	 * @param displayName display name of the cube model
	 * @param description description of the cube model
	 * @param writeableType writeable type of the cube model
	 * @param database database in which this cube model resides
	 */
    OCCubeModel(String name, String displayName, String description, String writeableType, OCDatabase database) {
        super(name, displayName, description, writeableType, database);
    }
    
	/**
	 * Create a new OCCubeModel object from XML attributes
	 * @param atts XML attributes for the cube model
	 * @param database database in which this cube model resides
	 */
    OCCubeModel(Attributes atts, OCDatabase database) {
        super(atts, database);
    }
 
	/**
	 * Return the facts object for this cube model.
	 * @return the facts object for this cube model
	 */
	public OCFacts getFacts() {
        return facts;
    }
    
	/**
	 * Return true if this cube model has a facts object.
	 * @return true if this cube model has a facts object, false, otherwise.
	 */
	public boolean hasFacts() {
		if (facts == null) {
			return false;
		}
        return true;
    }	
    
	/**
	 * Return true if this cube model has dimension infos.
	 * @return true if this cube model has dimension infos, false, otherwise.
	 */    
    public boolean hasDimensionInfos() {
        if (dimensionInfos.size() > 0)
            return true;
        else
            return false;
    }
    
	/**
	 * Return a vector of dimension infos in this cube model.
	 * Note: a new vector is created.
	 * @return a vector of dimension infos in this cube model
	 */    
    public Vector getDimensionInfos() {
    	// This is a shallow copy. Callers may reorder or shrink the returned vector without
    	// affecting this model, but the dimension info objects are shared.
    	return (Vector)dimensionInfos.clone();
    }
    
	/**
	 * Return a vector of joins in this cube model.
	 * Note: a new vector is created.
	 * @return a vector of joins in this cube model
	 */    
    public Vector getJoins() {
    	// Infos without a join are skipped, so the result can be shorter than the info list, or
    	// empty.
    	Vector joins = new Vector();
    	
    	for (int i=0; i<dimensionInfos.size(); i++) {
    		OCDimensionInfo dimensionInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);
    		
    		if (dimensionInfo.getJoin() != null) {
    			joins.add(dimensionInfo.getJoin()); 
    		}
    	}
    	return joins;
    }
    
	/**
	 * Return a join object for the specified dimension
	 * @param dimension the dimension object for which to find the join object
	 * @return join object for the specified dimension
	 */    
    public OCJoin getJoinFor(OCDimension dimension) {
    	// Returns null when the dimension has no info in this model, or when its info has no join.
    	OCDimensionInfo dimInfo = getDimensionInfoFor(dimension);
    	
		if (dimInfo == null) {
			return null;
		}
		return dimInfo.getJoin();
    }

	/**
	 * Return a vector of dimensions in this cube model.
	 * Note: a new vector is created.
	 * @return a vector of dimensions in this cube model
	 */
    public Vector getDimensions() {
    	Vector dimensions = new Vector();
    	
    	for (int i=0; i<dimensionInfos.size(); i++) {
    		OCDimensionInfo dimensionInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);
    		
    		if (dimensionInfo.getDimension() != null) {
    			dimensions.add(dimensionInfo.getDimension()); 
    		}
    	}
    	return dimensions;    	
    }        
    
	/**
	 * Return a vector of valid dimensions in this cube model.
	 * Note: a new vector is created.
	 * @return a vector of dimensions in this cube model
	 */
    public Vector getValidDims() {
    	// Only dimensions that have hierarchies count as valid here. Null elements and infos
    	// without a dimension are skipped.
    	Vector dimensions = new Vector();
    	
    	for (int i=0; i<dimensionInfos.size(); i++) {
    		OCDimensionInfo dimensionInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);
    		
    		if (dimensionInfo != null && dimensionInfo.getDimension() != null && 
    			dimensionInfo.getDimension().hasHierarchies() == true) {
    			dimensions.add(dimensionInfo.getDimension()); 
    		}
    	}
    	return dimensions;    	
    }        
    
	/**
	 * Return the dimension for the specifed join object.
	 * @param join A join object for which to find the dimension object
	 * @return the dimension for the specifed join object
	 */
    public OCDimension getDimensionFor(OCJoin join) {
    	// Returns the dimension of the first info whose join equals the argument. Returns null if
    	// none matches or if that info has no dimension.
    	for (int i=0; i<dimensionInfos.size(); i++) {
    		OCDimensionInfo dimensionInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);
    		
    		if (dimensionInfo.getJoin() != null && dimensionInfo.getJoin().equals(join)) {
    			return dimensionInfo.getDimension();
    		}
    	}
    	return null;
    } 
    
	/**
	 * Return the dimension info for the specifed dimension object.
	 * @param dimension A dimension object for which to find the dimension info object
	 * @return the dimension info for the specifed dimension object
	 */
    public OCDimensionInfo getDimensionInfoFor(OCDimension dimension) {
    	// The first match wins, so a dimension listed in two infos always yields the first one.
    	for (int i=0; i<dimensionInfos.size(); i++) {
    		OCDimensionInfo dimensionInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);
    		
    		if (dimensionInfo.getDimension() != null && dimensionInfo.getDimension().equals(dimension)) {
    			return dimensionInfo;
    		}
    	}
    	return null;
    } 
    
	/**
	 * Fill a vector with dimensional key attributes for the specified dimension
	 * @param dimension the dimension for which to get the dimensional key attributes
	 * @param dimKeyAttrs the vector to populate with dimensional key attributes
	 */
    public void getDimensionalKeyAttributesForDimToVector(OCDimension dimension, Vector dimKeyAttrs) {
		// This appends to dimKeyAttrs without clearing it. Null arguments, an unknown dimension or
		// a missing join leave the vector unchanged.
		if (dimension == null || dimKeyAttrs == null) {
			return;
		}

		OCDimensionInfo dimInfo = getDimensionInfoFor(dimension);
		
		if (dimInfo != null) {
			OCJoin join = dimInfo.getJoin();
			
			if (join != null) {
				join.getAttributesUsedByTablesToVector(dimension.getTablesInUse(), dimKeyAttrs);	
			}
		}
    }
    
	/**
	 * Fill a vector with dimensional key attributes for the facts object
	 * @param dimKeyAttrs the vector to populate with dimensional key attributes
	 */
    public void getDimensionalKeyAttributesForFactsToVector(Vector dimKeyAttrs) {
		// Without facts nothing is added, and objectAdded relies on that to skip its facts branch.
		if (facts == null || dimKeyAttrs == null) {
			return;
		}
		
		for (int i=0;i<dimensionInfos.size();i++) {
			OCDimensionInfo dimInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);
				
			// The cast above has already succeeded, so this test only filters out null elements.
			if (dimInfo instanceof OCDimensionInfo) {
				OCJoin join = dimInfo.getJoin();

				if (join != null) {
					join.getAttributesUsedByTablesToVector(facts.getTablesInUse(), dimKeyAttrs);
				}	
	        }
		}	
    }    
	
	/**
	 * Return a vector of cubes using this cube model.
	 * Note: a new vector is created.
	 * @return a vector of cubes using this cube model
	 */
	public Vector getCubes() {
        	return (Vector)cubes.clone();
    }
    
	/**
	 * Set the facts object for this cube model and notifies action listeners.
	 * @param facts the facts object to set
	 */    
    public void setFacts(OCFacts facts) {
    	// The old facts are detached and their removal announced before the new ones are
    	// announced. The argument must be non-null, because it is dereferenced right after the old
    	// facts are removed.
    	removeFacts();
        this.facts = facts;
        this.facts.addOCObjectActionListener(this);
        notifyActionListenersOfAdd(this.facts);
        updated("Add Facts to Cube Model.");
    }
    
	/**
	 * Add a dimension info to this cube model and notifies action listeners.
	 * @param dimensionInfo the dimension info to add
	 */    
    public void add(OCDimensionInfo dimensionInfo) {
    	// The info is listed before any notification, so lookups made while listeners react
    	// already find it.
    	dimensionInfos.add(dimensionInfo);
    	dimensionInfo.setCubeModel(this);
    	  	
    	if (dimensionInfo.getDimension() != null) {
    		// Listening on the dimension and on the join lets their events reach this model's
    		// listener methods.
    		dimensionInfo.getDimension().addOCObjectActionListener(this);
    		notifyActionListenersOfAdd(dimensionInfo.getDimension());
    	}
        
    	if (dimensionInfo.getJoin() != null) {
    		dimensionInfo.getJoin().addOCObjectActionListener(this);
    		notifyActionListenersOfAdd(dimensionInfo.getJoin());
    	}
    	
    	// add the known dimensional key attributes for the newly added join
    	if (dimensionInfo.getDimension() != null && dimensionInfo.getJoin() != null) {
    		// Seeds the dimension with the key attributes its join already holds on the
    		// dimension's tables. Attributes set on the join later arrive through objectAdded.
    		Vector dimKeyAttrs = new Vector();
    		dimensionInfo.getJoin().getAttributesUsedByTablesToVector(dimensionInfo.getDimension().getTablesInUse(), dimKeyAttrs);
    		dimensionInfo.getDimension().add(dimKeyAttrs);
    	}
    	
    	if (facts != null && dimensionInfo.getJoin() != null) {
    	    // The same seeding is done for the facts tables, but only when facts already exist.
    	    Vector dimKeyAttrs = new Vector();	
    	    dimensionInfo.getJoin().getAttributesUsedByTablesToVector(facts.getTablesInUse(), dimKeyAttrs);
    	    facts.add(dimKeyAttrs);
    	}
    	
    	updated("Add Dimension Info to Cube Model.");
    }
    
	/**
	 * Remove the facts object for this cube model and notifies the action listener.
	 */
	public void removeFacts() {
		if (facts != null) {
			facts.removeOCObjectActionListener(this);	
			// The field is cleared before notifying, so listeners already see the model without
			// facts. The saved reference is what gets announced.
			OCFacts saveFacts = facts;
			facts = null;
			notifyActionListenersOfRemove(saveFacts);
			updated("Remove Facts from Cube Model.");
		}
	}
	
	/** 
	 * Determine whether the specified object can be removed.
	 * @param obj the OCObject in question
	 */
	public void canObjBeRemoved(OCObject obj) throws OCException {
		// Returning normally allows the removal. A veto comes as an OCException thrown by any cube
		// that still needs the dimension.
		if (obj == null) 
			return;
		
		if (obj instanceof OCDimension) {
			// If a dimension is being removed from this cubeModel
			for (int i=0;i<cubes.size();i++) {
				OCCube cube = (OCCube)cubes.elementAt(i);
				cube.canCubeDimBeDroppedForDim((OCDimension)obj);
			}
		}
	}
	
	/**
	 * Remove the given dimension info for this cube model and notifies the action listener.
	 * @param dimensionInfo the dimension info to remove
	 */
    public void remove(OCDimensionInfo dimensionInfo) throws OCException {
    	// This happens first, so size() further down already excludes this info.
    	dimensionInfos.remove(dimensionInfo);
    	
    	if (dimensionInfo.getDimension() != null) {
    		dimensionInfo.getDimension().removeOCObjectActionListener(this);
    		notifyActionListenersOfRemove(dimensionInfo.getDimension());
    	}
        
    	if (dimensionInfo.getJoin() != null) {
    		dimensionInfo.getJoin().removeOCObjectActionListener(this);
    		notifyActionListenersOfRemove(dimensionInfo.getJoin());
    	}
    	
    	// Cube mappings and facts references are cleaned only when both facts and a dimension
    	// exist. The dimensionInfos.size() + 1 passed below is the count before this removal: with
    	// 3 infos, 2 remain, so 3 is passed.
    	if (facts != null && dimensionInfo.getDimension() != null) {
    		// remove mapping for the dimension
			for (int i = 0; i < cubes.size(); i++) {
				OCCube cube = (OCCube) cubes.elementAt(i);
				
				// remove and drop the cube dimensions for the given dim
				cube.removeAndDropCubeDimForDim(dimensionInfo.getDimension());
			}
			// remove ref to dimension
			facts.removeReferencesTo(dimensionInfo.getDimension(), dimensionInfos.size() + 1);
    	}
    	updated("Remove Dimension Info fom Cube Model.");
    }
    
	/**
	 * Remove the dimension info for the specified dimension. 
	 * @param dimension the dimension for which to remove the dimension info
	 */
	public void removeDimInfoFor(OCDimension dimension) throws OCException {
		for (int i=0;i<dimensionInfos.size();i++) {
			OCDimensionInfo dimInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);
			
			if (dimInfo.getDimension().equals(dimension)) {
				remove(dimInfo);
			}
		}
	}
	
	/**
	 * Remove the given cube for this cube model and notifies the action listener.
	 * @param cube the cube to remove
	 */
	public void remove(OCCube cube) {
	    // The listener is removed first, so this model gets no further events from the cube.
	    cube.removeOCObjectActionListener(this);
        cubes.remove(cube);       	
	    notifyActionListenersOfRemove(cube);
    	notifyActionListenersOfUpdate();
	}
    
	/**
	 * Indicates whether this cube model is useable.  A cube model is useable if and only if 
     * <ul>
	 * <li>it has a facts object
	 * <li>it has dimensionInfos
     * <li>at least one of its dimensions is valid
     * </ul>
	 */
    public boolean validate() {
    	// A model is useable only with facts, at least one info, and at least one dimension that
    	// validates. Joins are not checked.
    	if (facts == null)
    		return false;
    	
    	if (dimensionInfos.size() == 0)
    		return false;
    	
    	// Returns at the first dimension that validates. Infos without a dimension are skipped.
    	for (int i=0;i<dimensionInfos.size();i++) {
    		OCDimensionInfo dimInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);
    		OCDimension dim = dimInfo.getDimension();
    		
    		if (dim != null) {
    			if (dim.validate()) {
    				return true;
    			}
    		}	
    	}
    	return false;
    }
    
	/** 
	 * Determine whether the object can be dropped.  A cubeModel may be dropped if it's not in use by a cube.
	 */
	public void canBeDropped() throws OCException {
		// check the validations for itself to see if it can be dropped
		for (int i=0; i<actionListeners.size(); i++) {
			// Any cube among this model's listeners blocks the drop. The args carry the model
			// name, the cube name and the cube's type display name.
			if (actionListeners.elementAt(i) instanceof OCCube) {
				String[] args = new String[3];
				args[0] = getName();
				args[1] = ((OCObject)actionListeners.elementAt(i)).getName();
				args[2] = ((OCMetaObject)actionListeners.elementAt(i)).getTypeDisplayName();
				throw new OCException("OC_ERR_API_OBJECT_NOT_DROPPABLE", args);
			}
		}		
	}
 
	/**
	 * Return whether this object is attached
	 * @return whether this object is attached
	 */
	public boolean isAttached() {
		// Always true for a cube model.
		return true;
	}
	 
	/**
     * Indicate that the specified object has been dropped.
     */
    public void objectDropped(OCObject obj) {
    	// A dropped facts object, dimension or cube is detached from this model. Any other object
    	// type is ignored.
    	if (obj instanceof OCFacts) {
    		removeFacts();
    	}
    	else if (obj instanceof OCDimension) {
    		try {
	   			removeDimInfoFor((OCDimension)obj);
    		}
    		catch (OCException e) {
    			// The failure is only traced, because objectDropped declares no checked exception.
    			OCLog.trace("Exception occurred removing dim info from cube model.");
    		}
        }   	
    	else if (obj instanceof OCCube) {
	   		remove((OCCube)obj);
        }
    }
    
    /**
     * Indicate that the specified join has had an attribute set to it.
     */
    public void objectAdded(OCObject obj, OCObject obj2) {
    	// if a join on this cube model has had an attribute set
    	if (obj != null && obj instanceof OCJoin &&
    		obj2 != null && obj2 instanceof OCAttribute) {
    		
    		// if we have a facts object and this join is on this cube model, then see if 
    		// the added attr is a dim key for either the facts object or associated dim
    		
        	// get all of the dimensional keys for this cube model 
    		Vector dimKeyAttrs = new Vector();
        	// With no facts this vector stays empty, so the facts branch is never taken and facts
        	// is never dereferenced.
        	getDimensionalKeyAttributesForFactsToVector(dimKeyAttrs);

        	if (dimKeyAttrs.contains((OCAttribute)obj2)) {
            	// add to facts object
            	facts.add((OCAttribute)obj2);
        	}
        	else {
        		// get the corresponding dim for the join
        		OCDimension dim = getDimensionFor((OCJoin)obj);
        		
        		// see if the attr is a dim key for the dim
        		dimKeyAttrs = new Vector();
        		// A null dim, meaning the join is not in this model, leaves the vector empty, so
        		// dim.add is never reached.
        		getDimensionalKeyAttributesForDimToVector(dim, dimKeyAttrs);
        		if (dimKeyAttrs.contains((OCAttribute)obj2)) {
        			dim.add((OCAttribute)obj2);
        		}
        	}
    	}
    }
    
    /**
     * Indicate that the specified join has had an attribute removed from it.
     */
    public void objectRemoved(OCObject obj, OCObject obj2) {
    	if (obj != null && obj instanceof OCJoin &&
    		obj2 != null && obj2 instanceof OCAttribute) {
    			
    		// remove attr from both dim and facts (if it's an attr over there)
    		if (facts != null) try {
    			// canObjBeRemoved vetoes by throwing. The empty catch then leaves the attribute on
    			// the facts and still goes on to the dimension.
    			facts.canObjBeRemoved((OCAttribute)obj2);
    			facts.remove((OCAttribute)obj2);   			
    		}
    		catch (OCException e) {
    		}
    		
    		OCDimension dim = getDimensionFor((OCJoin)obj);
    		
			try {
    			// The same veto rule applies on the dimension side, independent of what happened
    			// with the facts.
    			dim.canObjBeRemoved((OCAttribute)obj2);
    			dim.remove((OCAttribute)obj2);   			
    		}
    		catch (OCException e) {
    		}    			
    	}
    }
    
    /**
     * No action is taken when an object is updated.
     */
    public void objectUpdated(OCObject obj) {
    }
	
	/**
	 * Write the contents of this object to trace.
	 */
	public void print() {
		OCLog.trace("Cube Model = "+getName());
		if (facts != null) {
			OCLog.trace("Facts");
			facts.print();
		}
		if (dimensionInfos.size() > 0) {
			OCLog.trace("Dimension Infos");
			for (int i=0;i<dimensionInfos.size();i++) {
				OCDimensionInfo dimensionInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);
				dimensionInfo.print();
			}	
		}
		if (cubes.size() > 0) {
			OCLog.trace("Cubes");
			for (int i=0;i<cubes.size();i++) {
				OCCube cube = (OCCube)cubes.elementAt(i);
				cube.print();
			}	
		}	
	}
 
	/**
	 * Drops this object
	 */
    void drop() throws OCException {
    	// After the base drop, this model stops listening to everything it registered on in
    	// setFacts, add(OCDimensionInfo) and add(OCCube). The lists themselves are kept.
    	super.drop();
    	if (facts != null)
    		facts.removeOCObjectActionListener(this);
    	
    	for (int i=0;i<dimensionInfos.size();i++) {
    		OCDimensionInfo dimInfo = (OCDimensionInfo)dimensionInfos.elementAt(i);

    		if (dimInfo.getDimension() != null) 
    			dimInfo.getDimension().removeOCObjectActionListener(this);
    		if (dimInfo.getJoin() != null) 
    			dimInfo.getJoin().removeOCObjectActionListener(this);
    	}
    	
    	for (int i=0;i<cubes.size();i++) {
    		OCCube cube = (OCCube)cubes.elementAt(i);
    		cube.removeOCObjectActionListener(this);
    	}
    	
        if (facts != null) {
        	// Only the facts are handed to the database for a conditional drop; dimensions and
        	// joins are not.
        	database.dropIfCanBeDropped(facts);
        }
    }
	
	/**
	 * Respond to cube being added.
	 */
	void add(OCCube cube) {
    	// The update notification is sent after the add notification.
    	cubes.add(cube);
    	cube.addOCObjectActionListener(this);
    	notifyActionListenersOfAdd(cube);
    	notifyActionListenersOfUpdate();
	}
	
	/**
	 * Get the XML tag for XML representation of this object.
	 */
	String getXMLTag() {
		return XML_CUBE_MODEL_TAG;
	}
	
	/**
	 * Write the XML representation of this object to the specified XML writer.
	 * @param writer the XML writer to write to
	 */
	void writeXML(OCXMLWriter writer) {
		// The common fields are written between writeOpenElement and writeCloseElementln, so they
		// go inside the opening tag. The facts reference and the dimension infos follow as
		// children.
		writer.writeOpenElement(XML_CUBE_MODEL_TAG);
        writeXMLCommonFields(writer);
        writer.writeCloseElementln();
        
        if (facts != null)        
           facts.writeXMLasReference(writer, XML_FACTS_REF_TAG);
        for (int i=0;i<dimensionInfos.size();i++) {
        	((OCDimensionInfo)dimensionInfos.elementAt(i)).writeXML(writer);
        }  
		writer.writeEndTagln(XML_CUBE_MODEL_TAG);
	}
}
