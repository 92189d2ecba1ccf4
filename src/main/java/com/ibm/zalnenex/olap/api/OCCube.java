package com.ibm.zalnenex.olap.api;

import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Cube is the logical view of an n-dimensional set. A Cube is made up of a
 * Fact table and one or more dimension tables. 
 *
 */
public class OCCube extends OCMetaObject implements OCObjectActionListener {
	
	// Members
	private OCCubeModel cubeModel = null;
	private Vector cubeDimensions = null;
	private OCCubeFacts cubeFacts = null;
	private Vector	optSlices = null;
	
	// Save cube changes
	private QueryType	oldQueryType;	// holds the old cube query type
	private Vector		oldOptSlices = null;				// holds the old optimization slices

	static final String XML_CUBE_TAG = "cube";
	static final String XML_CUBE_DIM_REF_TAG = "cubeDimensionRef";
	static final String XML_CUBE_FACTS_REF_TAG = "cubeFactsRef";
	static final String XML_CUBE_MODEL_REF_TAG = "cubeModelRef";

	/**
	 * Create a cube for a cube model from information for the model.
	 * 
	 * @param name		The internal name of a cube.
	 * @param id		The persistent identification for this cube.
	 * @param caption	The caption displayed for the cube.
	 * @param description	The description associated with this cube
	 * @param cubeFacts	The cube fact associated with this cube
	 * @param cubeDims	A list of cube dimensions that make up this cube
	 * @param optSlices	The optimization slices for the cube
	 * @param type	The anticipated query types that the cube was designed for
	 * @param cubeModel	The cube model that the cube was designed for
	 * @param database	The database that this cube is associated with
	 */
	OCCube(String name, String id, String caption, String description, OCCubeFacts cubeFacts,
			Vector cubeDims, Vector optSlices, QueryType type, OCCubeModel cubeModel, OCDatabase database) {
		
		super(name, id, caption, description, database);
		
		// Set the model and subscribe to its action events
		this.cubeModel = cubeModel;

		// set the cube fact and subscribe to action events
		if (cubeFacts != null) {
			this.cubeFacts = cubeFacts;
			this.cubeFacts.addOCObjectActionListener(this);
		}
		
		if (cubeDims == null) {
			cubeDimensions = new Vector();
		} else {
			// A shallow copy: later changes to the caller's vector do not reach this cube, but the
			// dimension objects are shared.
			cubeDimensions = (Vector) cubeDims.clone();
			for (int i=0; i<cubeDimensions.size(); i++)
				((OCCubeDimension)cubeDimensions.elementAt(i)).addOCObjectActionListener(this);
		}

		// Set the cube query type.  Normally, this is handled via another function, but
		// we can do it initially here
		if (type == null) {
			// With no type given, the slices are kept exactly as passed.
			if (optSlices != null)
				this.optSlices = optSlices;
			else
				this.optSlices = new Vector();
		} else {
			// createSingleSlice reads cubeDimensions, so the dimensions must already be set at
			// this point.
			if (type == QueryType.ADVANCED) {
				this.optSlices = optSlices;
			} else {
				this.optSlices = new Vector();
				this.optSlices.add(createSingleSlice(type));
			}
		}
		
		// The model is linked last, once the cube's dimensions, facts and slices are in place.
		if (this.cubeModel != null) {
			this.cubeModel.add(this);
			this.cubeModel.addOCObjectActionListener(this);
		}
	}

	/**
	 * Create an XML specified cube object by its name and id
	 */
	OCCube(Attributes xmlAttributes, OCDatabase database) {
		super(xmlAttributes, database);
		cubeDimensions = new Vector();
		optSlices = new Vector();
	}

	/* (non-Javadoc)
	 * @see OCCube#getCubeModel()
	 */
	public OCCubeModel getCubeModel() {
		return (cubeModel);
	}
	
 	/** 
     * Returns an array of cube dimensions.  Note, if changes are made to 
     * the cube dimensions, then the cube must be set to make the changes 
     * persist.
     * 
	 * @see OCCube#getCubeDimensions()
	 */
	public Vector getCubeDimensions() { 
		return ((Vector) cubeDimensions.clone()); 
	}
	
	/* (non-Javadoc)
	 * @see OCCube#getCubeFacts()
	 */
	public OCCubeFacts getCubeFacts() {
		return cubeFacts;
	}
	
	/**
	 * Returns the query type for the cube.  The query type is one
	 * of the predefined DRILLDOWN, REPORT, MOLAP_EXTRACT, 
	 * ADVANCED.  If the cube did not specify a query type, the base 
	 * type DRILLDOWN is returned.
	 * 
	 * @return	The type of query the cube was optimized for:
	 * 			DRILLDOWN, REPORT, MOLAP_EXTRACT, ADVANCED.
	 */
	public QueryType getCubeQueryType() {
		// Get the optimization information for the cube
		if ((optSlices == null) || (optSlices.size() == 0))
			return (QueryType.DRILLDOWN);
		
		// If there is more than 1 slice, then the cube is advanced
		if (optSlices.size() > 1)
			return (QueryType.ADVANCED);
		
		// Looks at the optimization slices and see what type.
		// A single slice is only a simple type if every cube level is ANY_CUBE_LEVEL.
		if (optSlices.size() == 1) {
			// A single slice maps to a simple type only if it is DRILLDOWN, REPORT or
			// MOLAP_EXTRACT and every level is ANY_CUBE_LEVEL. For example, one REPORT slice over
			// three ANY_CUBE_LEVEL levels gives REPORT. If any of those levels is specific, it
			// gives ADVANCED. Two slices of any kind also give ADVANCED.
			OCCubeOptimizationSlice sliceOpt = (OCCubeOptimizationSlice)(optSlices.elementAt(0));
			
			OCCubeOptimizationSlice.Type optType = sliceOpt.getType();
			if ((optType == OCCubeOptimizationSlice.Type.DRILLTHROUGH) || (optType == OCCubeOptimizationSlice.Type.HYBRID_EXTRACT)) {
				return (QueryType.ADVANCED);
			}
			else {
				// Need to see if the expected types match up with what was passed in
				Vector cubeLevOpts = sliceOpt.getCubeLevels();
				for (int i=0; i< cubeLevOpts.size(); i++) {
					OCCubeOptimizationLevel cubLevOpt = (OCCubeOptimizationLevel)(cubeLevOpts.elementAt(i));
					if (cubLevOpt.getCubeLevelType() != OCCubeOptimizationLevel.CubeLevelType.ANY_CUBE_LEVEL)
						return (QueryType.ADVANCED);
				}
				
				QueryType cubeType = null;
				if (optType == OCCubeOptimizationSlice.Type.DRILLDOWN)
					cubeType = QueryType.DRILLDOWN;
				else if (optType == OCCubeOptimizationSlice.Type.REPORT)
					cubeType = QueryType.REPORT;
				else if (optType == OCCubeOptimizationSlice.Type.MOLAP_EXTRACT)
					cubeType = QueryType.MOLAP_EXTRACT;
				return (cubeType);
			}
		}
		
		// Otherwise, the optimization type could not be determined
		OCLog.trace("Could not determine the optimization type for the cube: "
					+ this);
		return (null);
	}

	/**
	 * Replace the associated cube dimensions.
	 * 
	 * @param cubeDimensions	The new associated cube dimensions.
	 */
	public void replaceCubeDimensions(Vector cubeDimensions) {
		// Just return if the two collections are the same
		if ((cubeDimensions == null) || cubeDimensions.equals(this.cubeDimensions))
			return;
		
		// Remove the old dimension values
		int index = 0;
		OCCubeDimension cubeDim = null;
		for (index= 0; index < this.cubeDimensions.size(); index++) {
			cubeDim = (OCCubeDimension)(this.cubeDimensions.elementAt(index));
			notifyActionListenersOfRemove(cubeDim);
			cubeDim.removeOCObjectActionListener(this);
		}
			
		// Now add the new dimension values to the cube
		this.cubeDimensions = cubeDimensions;
		for (index = 0; index < this.cubeDimensions.size(); index++) {
			cubeDim = (OCCubeDimension)(this.cubeDimensions.elementAt(index));
			notifyActionListenersOfAdd(cubeDim);
			cubeDim.addOCObjectActionListener(this);
		}
		
		updated("Replace Cube Dimensions in Cube.");
	}

	/**
	 * Add a cube dimension to this cube's list of cube dimensions.
	 * 
	 * @param cubeDimension The cube dimension to add to this cube's collection of dimensions.
	 */
	public void add(OCCubeDimension cubeDimension) {
		cubeDimensions.add(cubeDimension);
		cubeDimension.addOCObjectActionListener(this);
		
		// Notify the listeners and mark the model as updated
		notifyActionListenersOfAdd(cubeDimension);
		updated("Add Cube Dimension to Cube.");
	}
	
	/**
	 * Set the fact table for the cube.
	 * 
	 * @param cubeFacts The associated cube fact tables
	 */
	public void setCubeFacts(OCCubeFacts cubeFacts) {
		// Clearing the old facts first detaches this cube from them, and listeners see the remove
		// before the add. The argument must not be null.
		removeCubeFacts();
		this.cubeFacts = cubeFacts;
		cubeFacts.addOCObjectActionListener(this);
		
		// Notify the listeners and mark the model as updated
		notifyActionListenersOfAdd(cubeFacts);
		updated("Set Cube Facts in Cube.");
	}
	
	/**
	 * Add a cube optimization slice (level information) to the cube.
	 * 
	 * @param optSlice The optimization slice for this cube.
	 */
	public void add(OCCubeOptimizationSlice optSlice) {
		// Adding a second slice makes getCubeQueryType report ADVANCED.
		optSlices.add(optSlice);
		updated("Add Optimization Slice to Cube.");
	}

	/**
	 *  Removes the cube facts from the cube.
	 */
	public void removeCubeFacts() {
		if (cubeFacts != null) {
			cubeFacts.removeOCObjectActionListener(this);
			OCCubeFacts temp = this.cubeFacts;
			// The field is cleared before listeners are notified, so they see the cube already
			// without facts.
			cubeFacts = null;
			notifyActionListenersOfRemove(temp);

			// Mark the model as updated
			updated("Remove Cube Facts from Cube.");
		}
	}
	
	/** 
	 *  Removes the cube model from the cube.
	 */
	public void removeCubeModel() {
		if (cubeModel != null) {
			cubeModel.removeOCObjectActionListener(this);
			OCCubeModel temp = this.cubeModel;
			// The field is cleared before listeners are notified, so they see the cube already
			// without a model.
			cubeModel = null;
			notifyActionListenersOfRemove(temp);
			
			// Mark the model as updated
			updated("Remove Cube Model from Cube.");
		}
	}
	
	/**
	 * Remove the cube dimension from the cube.
	 * 
	 * @param cubeDimension The cube dimension to remove
	 */
	public void remove(OCCubeDimension cubeDimension) {
		// The query type is read before dropOptSlices empties the list, because an empty list
		// would always read back as DRILLDOWN. The slice manager is built from copies of the
		// slices and dimensions taken before the dimension goes. It later recomputes the slices
		// against the remaining dimensions and restores the saved query type.
		QueryType oldQueryType = null;
		OCCubeOptimizationSliceMgr sliceMgr = null;

		if (optSlices.size() > 0) {
			oldQueryType = this.getCubeQueryType();
			if (getCubeModel() != null)
				sliceMgr = new OCCubeOptimizationSliceMgr(getOptSlices(), getCubeDimensions(),
					getCubeModel().getDimensions());
			dropOptSlices();
		}

		cubeDimension.removeOCObjectActionListener(this);
		cubeDimensions.remove(cubeDimension);
		
		// Notify the listeners and mark the model as updated
		notifyActionListenersOfRemove(cubeDimension);

		// Recalculate the slices based on the deleted cube dimension
		if (sliceMgr != null) {
			sliceMgr.modifySlices(getCubeDimensions());
			// For a non-ADVANCED type, this builds a new single slice from the dimensions left
			// after the removal, not the slices the manager returns.
			setCubeQueryType(oldQueryType, sliceMgr.getOptSlices());
		}

		updated("Remove Cube Dimensoin from Cube.");
	}
    
    /**
     * Remove the specified CubeDimension associated with this Cube's Dimension
     * and drop it from the database.
     * 
     * @throws OCException
     */
    public void removeAndDropCubeDimForDim(OCDimension dimension) throws OCException {
    	OCCubeDimension cubeDimension = getCubeDimForDim(dimension);
    	if (cubeDimension != null) {
    		// The cube unlinks the dimension and recomputes its slices before the database drop.
    		this.remove(cubeDimension);
    		// Drop the cube dimension          
    		database.drop(cubeDimension);
    	}
    }
	
	/* 
	 * (non-Javadoc)
	 * @see com.ibm.zalnenex.olap.api.OCObject#canBeDropped()
	 */
	public void canBeDropped() throws OCException {
		// A cube can always be dropped
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.zalnenex.olap.api.OCObjectActionListener#canObjBeRemoved(com.ibm.zalnenex.olap.api.OCObject)
	 */
	public void canObjBeRemoved(OCObject obj) throws OCException {
		if (obj instanceof OCCubeDimension) {
			OCCubeDimension od = (OCCubeDimension)obj;
			// A cube must keep at least one cube dimension, so removing its only one is refused.
			if (cubeDimensions.size() < 2) { 
				String[] parms = {od.getName(), getName()};
				throw new OCException("OC_ERR_API_CANNOT_DROP_CUBE_DIM", parms);
			}
		}
	}

	/**
	 * Returns true if a cube model listens to this cube.
	 */
	public boolean isAttached()
	{
		for (int i = 0; i < actionListeners.size(); i++)
		{
			if(actionListeners.elementAt(i) instanceof OCCubeModel)
				return true;
		}
		return false;
	}
	
	/**
     * Throws an OCException if the CubeDimension corresponding to the Dimension
     * cannot be dropped.
     * 
     * @param dimension
     * @throws OCException
     */
	public void canCubeDimBeDroppedForDim(OCDimension dimension) throws OCException
	{
		final OCCubeDimension cubeDimension = getCubeDimForDim(dimension);
		if (cubeDimension != null) {
			cubeDimension.canBeDropped();
		}
	}
    
    /**
     * Returns the specified CubeDimension associated with this Cube's Dimension.
     * Or null if there is no CubeDimension associated to this Dimension.
     * 
     * @return CubeDimension corresponding to the Dimension
     */
    public OCCubeDimension getCubeDimForDim(OCDimension dimension) {
    	for (int i = 0; i < cubeDimensions.size(); i++) {
    		final OCCubeDimension cubeDimension = (OCCubeDimension) cubeDimensions.elementAt(i);
    		final OCDimension cubeDim = cubeDimension.getDimension();
    		// The argument must be non-null. The first matching cube dimension wins.
    		if (dimension.equals(cubeDim)) {
    			return cubeDimension;
    		}
    	}
    	return null;
    }
    
	/* 
	 * (non-Javadoc)
	 * @see com.ibm.zalnenex.olap.api.OCObjectActionListener#objectDropped(com.ibm.zalnenex.olap.api.OCObject)
	 */
	public void objectDropped(OCObject obj) {
		if (obj instanceof OCCubeDimension) {
			remove((OCCubeDimension)obj);
		}
		else if (obj instanceof OCCubeFacts) {
			removeCubeFacts();
		}
		else if (obj instanceof OCCubeModel) {
			this.removeCubeModel();
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.zalnenex.olap.api.OCObjectActionListener#objectUpdated(com.ibm.zalnenex.olap.api.OCObject)
	 */
	public void objectUpdated(OCObject obj) { }

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.zalnenex.olap.api.OCObjectActionListener#objectAdded(com.ibm.zalnenex.olap.api.OCObject, com.ibm.zalnenex.olap.api.OCObject)
	 */
	public void objectAdded(OCObject parent, OCObject added) { }

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.zalnenex.olap.api.OCObjectActionListener#objectRemoved(com.ibm.zalnenex.olap.api.OCObject, com.ibm.zalnenex.olap.api.OCObject)
	 */
	public void objectRemoved(OCObject parent, OCObject removed) { }

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.zalnenex.olap.api.OCMetaObject#print()
	 */
	public void print() {
		OCLog.trace("Cube = " + this.getName());
		if (cubeDimensions.size() > 0) {
			OCLog.trace("CubeDimensions");
			for (int i=0; i< cubeDimensions.size(); i++)
				((OCCubeDimension)cubeDimensions.elementAt(i)).print();
		}

		if (cubeFacts != null) {
			OCLog.trace("CubeFacts");
			cubeFacts.print();
		}
	}
	
	/**
	 * Set the cube query type.
	 * 
	 * @param type	The query type for the cube.  Valid query types are
	 * 			(DRILLDOWN, REPORT, MOLAP_EXTRACT, ADVANCED)
	 * @param optSlices The optimization slices for the cube.  This values is ignored if 
	 * 			the type is not set to advanced.  However, it can be simply set to 
	 * 			null for the other query types.
	 */
	public void setCubeQueryType(QueryType type, Vector optSlices)
	{
		// If the type is not valid, just return
		if (type == null)
			return;

		// Need to reset the optimization slices
		if (type == QueryType.ADVANCED) {
			// ADVANCED slices are stored as given. A null type is ignored above.
			this.optSlices = optSlices;
			updated("Replace Optimization Slices of 'Advanced' Cube.");
		} else {
			// The existing vector is cleared in place. Any copy saved by startTransaction or
			// getOptSlices is a separate vector and is not affected.
			this.optSlices.clear();
			this.optSlices.add(createSingleSlice(type));
			updated("Replace Optimization Slices of '" + type.toString() + "' Cube.");
		}
	}
	
	/**
	 * Returns the optimization slice information for the cube.
	 * 
	 * @return The vector of optimization slices for the cube.
	 */
	public Vector getOptSlices()
	{
		if (optSlices != null)
			return ((Vector)optSlices.clone());
		
		return (null);
	}
	
	/**
	 * Start a workspace transaction by saving the current optimization slices and query type.
	 */
	public void startTransaction() {
		if(optSlices != null) 
		{
			// The query type is saved with the slices so rollback can rebuild a simple slice or
			// restore the advanced ones. If nothing was saved, rollback does nothing, because
			// setCubeQueryType ignores a null type.
			oldOptSlices = (Vector) optSlices.clone();
			oldQueryType = getCubeQueryType();
		}
	}
	
	/**
	 * Drops the optimization slices in the cube.
	 */
	public void dropOptSlices() {
		optSlices = new Vector();
		updated("Removed all optimization slices in the Cube.");
	}

	public void rollback() {
		// A simple saved type rebuilds its slice from the dimensions present now, not those at the
		// start of the transaction.
		setCubeQueryType(oldQueryType, oldOptSlices);
		commit();
	}

	public void commit() {
		oldOptSlices = null;
		oldQueryType = null;
	}
	
	/**
	 * Drops the object and its aggregate objects from the database as well as those
	 * objects which reference it.
	 * @throws OCException
	 */
	void drop() throws OCException {
		super.drop();

		// Stop listening to the cube model, the cube facts and the cube dimensions
		if (cubeModel != null)
			cubeModel.removeOCObjectActionListener(this);
		if (cubeFacts != null)
			cubeFacts.removeOCObjectActionListener(this);
		// Listening stops before anything is dropped. The cube then no longer appears among each
		// dimension's listeners, so OCCubeDimension.canBeDropped cannot refuse the last dimension
		// on this cube's behalf. A drop callback reaching objectDropped would otherwise call
		// remove() on cubeDimensions while the loop below iterates it.
		for (Iterator it = cubeDimensions.iterator(); it.hasNext();) {
			OCCubeDimension cubeDim = (OCCubeDimension) it.next();
			cubeDim.removeOCObjectActionListener(this);
		}
		
		database.dropIfCanBeDropped(cubeFacts);

		// Child objects can now be dropped
		for (Iterator it = cubeDimensions.iterator(); it.hasNext();) {
			OCCubeDimension cubeDim = (OCCubeDimension) it.next();
			database.dropIfCanBeDropped(cubeDim);
		}
	}
	
	String getXMLTag() {
		return XML_CUBE_TAG;
	}
	
	void writeXML(OCXMLWriter xmlf) {
		OCCubeDimension cubeDim = null;

		xmlf.writeOpenElement(XML_CUBE_TAG);
		writeXMLCommonFields(xmlf);
		xmlf.writeCloseElementln();
		
		if (cubeModel != null)
			cubeModel.writeXMLasReference(xmlf, XML_CUBE_MODEL_REF_TAG);
		if (cubeFacts != null)
			cubeFacts.writeXMLasReference(xmlf, XML_CUBE_FACTS_REF_TAG);
		
		for (int i=0; i<cubeDimensions.size(); i++) {
			cubeDim = (OCCubeDimension)(cubeDimensions.elementAt(i));
			cubeDim.writeXMLasReference(xmlf, XML_CUBE_DIM_REF_TAG);
		}
		
		// Slices are written in full inside the cube element. Model, facts and dimensions are
		// written only as references.
		for (int i=0; i<optSlices.size(); i++) {
			OCCubeOptimizationSlice sliceOpt = (OCCubeOptimizationSlice)(optSlices.elementAt(i));
			sliceOpt.writeXML(xmlf);
		}

		xmlf.writeEndTagln(XML_CUBE_TAG);
	}

	void setCubeModel(OCCubeModel cubeModel) {
		this.cubeModel = cubeModel;
		this.cubeModel.add(this);
		this.cubeModel.addOCObjectActionListener(this);
	}
	

	/**
	 * Builds one slice with one ANY_CUBE_LEVEL entry per current cube dimension, which is exactly
	 * the shape getCubeQueryType reads back as a simple type. Three dimensions give a slice of
	 * three levels. ADVANCED has no slice type here, so callers pass only the three simple types.
	 */
	private OCCubeOptimizationSlice createSingleSlice(QueryType type) {
		
		// Create a single optimization slice
		Vector cubeLevelOpts = new Vector();
		for (int i=0; i<cubeDimensions.size(); i++) {
			OCCubeDimension cubeDim = (OCCubeDimension)(cubeDimensions.elementAt(i));
			OCCubeHierarchy cubeHierarchy = cubeDim.getCubeHierarchy();
			OCCubeOptimizationLevel cubeOpt = 
				new OCCubeOptimizationLevel(cubeDim, cubeHierarchy, null, OCCubeOptimizationLevel.CubeLevelType.ANY_CUBE_LEVEL);
			cubeLevelOpts.add(cubeOpt);
		}

		OCCubeOptimizationSlice.Type optType = null;
		if (type == QueryType.DRILLDOWN)
			optType = OCCubeOptimizationSlice.Type.DRILLDOWN;
		else if (type == QueryType.REPORT)
			optType = OCCubeOptimizationSlice.Type.REPORT;
		else if (type == QueryType.MOLAP_EXTRACT)
			optType = OCCubeOptimizationSlice.Type.MOLAP_EXTRACT;

		OCCubeOptimizationSlice sliceOpt = new OCCubeOptimizationSlice(optType, cubeLevelOpts);
		return (sliceOpt);
	}
	
	/**
	 * Query Type indicates the anticipated query type as determined for Cube 
	 * Optimization.
	 *
	 */
	public static class QueryType {

		private final String type;
		
		private static final String XML_CUBE_OPT_TYPE_DRILLDOWN = "drilldown";
		private static final String XML_CUBE_OPT_TYPE_REPORT = "report";
		private static final String XML_CUBE_OPT_TYPE_MOLAP_EXTRACT = "molapextract";
		private static final String XML_CUBE_OPT_TYPE_ADVANCED = "advanced";
		
		/**
		 * The cube is optimized for single-step Drill-Down query performance.
		 */
		public static final QueryType DRILLDOWN = new QueryType(XML_CUBE_OPT_TYPE_DRILLDOWN);
		
		/**
		 * The cube is optimized for OLAP New Report query performance.
		 */
		public static final QueryType REPORT = new QueryType(XML_CUBE_OPT_TYPE_REPORT);
		
		/**
		 * The cube is optimized for MOLAP Extract Query Performance.
		 */
		public static final QueryType MOLAP_EXTRACT = new QueryType(XML_CUBE_OPT_TYPE_MOLAP_EXTRACT);
		
		/**
		 * The cube optimization is unique.
		 */
		public static final QueryType ADVANCED = new QueryType(XML_CUBE_OPT_TYPE_ADVANCED);
				
		/**
		 * Only the four constants exist, so query types are compared with ==.
		 */
		private QueryType(String type) {
			this.type = type;
		}
		
		public String toString() {
			return type;
		}
		
		/**
		 * Maps the XML attribute value back to its constant. An unknown value gives null, and a
		 * null argument throws.
		 */
		static QueryType get(String type) {
			if (type.equals(XML_CUBE_OPT_TYPE_DRILLDOWN))
				return DRILLDOWN;
			else if (type.equals(XML_CUBE_OPT_TYPE_REPORT))
				return REPORT;
			else if (type.equals(XML_CUBE_OPT_TYPE_MOLAP_EXTRACT))
				return MOLAP_EXTRACT;
			else if (type.equals(XML_CUBE_OPT_TYPE_ADVANCED))
				return ADVANCED;
			else
				return null;
		}
	}
}
