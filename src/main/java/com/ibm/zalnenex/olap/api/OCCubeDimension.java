package com.ibm.zalnenex.olap.api;

import org.xml.sax.Attributes;

/**
 * A dimension of a cube consisting of two distinct and related pieces: the dimension within the cube
 * model and the hierarchy within the cube. We need to separate these two components of a cube dimension
 * to enable the reuse of a dimension within the cube model over several cubes.  
 * 
 *
 */
public class OCCubeDimension extends OCMetaObject implements OCObjectActionListener {
	
	// Members
	private OCCubeHierarchy cubeHierarchy = null;
	private OCDimension dimension = null;
	// -- Save temporary changes made to the cube hierarchy
	private OCCubeHierarchy oldCubeHierarchy = null;
	
	static final String XML_CUBE_DIM_TAG = "cubeDimension";
	static final String XML_CUBE_HIER_REF_TAG = "cubeHierarchyRef";
	static final String XML_DIMENSION_REF_TAG = "dimensionRef";

	
	/**
	 * Create a cube dimension for a cube.
	 * 
	 * @param name	The internal name associated with the cube dimension.
	 * @param id	The persistent identification for this cube dimension.
	 * @param caption	The caption displayed for the cube dimension.
	 * @param description	The description given to the object.
	 * @param cubeHierarchy	The cube hierarchy for this cube dimension.
	 * @param dimension	The dimension within the cube model for the cube
	 * @param database	The database that this cube dimension is associated with
	 */
	OCCubeDimension(String name, String id, String caption, String description,
			OCCubeHierarchy cubeHierarchy, OCDimension dimension, OCDatabase database) {
		
		super(name, id, caption, description, database);

		// Set the cube hierarchy
		if (cubeHierarchy != null) {
			this.cubeHierarchy = cubeHierarchy;
			this.cubeHierarchy.addOCObjectActionListener(this);
		}

		// Set the model dimension housing the cube dimension reference
		this.dimension = dimension;
		if (this.dimension != null)
			this.dimension.addOCObjectActionListener(this);
	}
	
	/**
	 * Create an XML specified dimension object by its name and id
	 */
	OCCubeDimension(Attributes xmlAttributes, OCDatabase database) {
		super(xmlAttributes, database);
	}
	
	/**
	 * Get the cube hierarchy associated with the cube dimension.
	 * 
	 * @return The cube hierarchy associated with the cube dimension. 
	 */
	public OCCubeHierarchy getCubeHierarchy() {
		return (this.cubeHierarchy);
	}
	
	/**
	 * Get the cube hierarchy that was associated with the cube dimension.
	 * 
	 * @return The old cube hierarchy.
	 */
	public OCCubeHierarchy getOldCubeHierarchy() {
		return (this.oldCubeHierarchy);
	}
	
	/**
	 * Get the dimension associated with the cube dimension.
	 * 
	 * @return The dimension associated with the cube dimension. 
	 */
	public OCDimension getDimension() {
		return (this.dimension);
	}
	
	/**
	 * Set the cube hierarchy used with the cube dimension. The replaced cube hierarchy
	 * is dropped if it can be dropped and is not the saved old cube hierarchy.
	 * 
	 * @param cubeHierarchy	The cube hierarchy to associate with the cube dimension.
	 * @throws OCException
	 */
	public void setCubeHierarchy(OCCubeHierarchy cubeHierarchy) throws OCException {
		// Remove the old hierarchy if it exists and notify the action listeners
		OCCubeHierarchy h = null;
		if (this.cubeHierarchy != null) {
			this.cubeHierarchy.removeOCObjectActionListener(this);
			h = this.cubeHierarchy;
			// The field is cleared before listeners are notified, so they never see the outgoing
			// hierarchy as current. The new hierarchy must be non-null.
			this.cubeHierarchy = null;
			notifyActionListenersOfRemove(h);
		}

		// Set the new cube hierarchy and notify listeners
		this.cubeHierarchy = cubeHierarchy;
		this.cubeHierarchy.addOCObjectActionListener(this);
		notifyActionListenersOfAdd(cubeHierarchy);
		updated("Set Cube Hierarchy in Cube Dimension.");
		
		// if the old hierarchy was not used as a reference by the old Cube, drop it.
		if ((h != null) && ((oldCubeHierarchy == null) || !h.equals(oldCubeHierarchy)))
			database.dropIfCanBeDropped(h);
	}
	
	/**
	 * If this is the only dimension for a cube, it cannot be dropped.
	 * 
	 * @see #canBeDropped()
	 */
	public void canBeDropped() throws OCException {
		// Every cube listening to this dimension must keep at least two dimensions. A cube with
		// only this one refuses the drop.
		for (int i = 0; i < actionListeners.size(); i++) {
			if(actionListeners.elementAt(i) instanceof OCCube) {
				OCCube cube = (OCCube)actionListeners.elementAt(i);
				if(cube.getCubeDimensions().size() < 2 ) { 
					String[] parms = {this.getName(), cube.getName()};
					throw new OCException("OC_ERR_API_CANNOT_DROP_CUBE_DIM", parms);
				}
			}
		}
	}

	/**
	 * Returns true if a cube listens to this cube dimension.
	 */
	public boolean isAttached()
	{
		for (int i = 0; i < actionListeners.size(); i++)
		{
			if(actionListeners.elementAt(i) instanceof OCCube)
				return true;
		}
		return false;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.ibm.zalnenex.olap.api.OCObjectActionListener#objectDropped(com.ibm.zalnenex.olap.api.OCObject)
	 */
	public void objectDropped(OCObject obj) { }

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
		OCLog.trace("Cube Dimension = " + this.getName());
		if (cubeHierarchy != null) {
			OCLog.trace("Cube Hierarchy");
			cubeHierarchy.print();
		}
		if (dimension != null) {
			OCLog.trace("Dimension");
			dimension.print();
		}
	}
	
	/**
	 * Start a workspace transaction by saving the current cube hierarchy.
	 */
	public void startTransaction() {
		// Saves a reference, not a copy. A cube hierarchy must be present, and its own transaction
		// is started too.
		oldCubeHierarchy = cubeHierarchy;
		cubeHierarchy.startTransaction();
	}
	
	/**
	 * Commits the transaction, dropping the old cube hierarchy if it was replaced.
	 */
	public void commit() throws OCException
	{
		if(oldCubeHierarchy == null)
			return;
		
		// Only a replaced hierarchy is detached and dropped. If it was never changed, it stays in
		// use.
		if (!oldCubeHierarchy.equals(cubeHierarchy)) {
			oldCubeHierarchy.removeOCObjectActionListener(this);
			database.dropIfCanBeDropped(oldCubeHierarchy);
		}
		cubeHierarchy.commit();
		oldCubeHierarchy = null;
	}
	
	/**
	 * Rolls back the transaction, restoring the old cube hierarchy.
	 */
	public void rollback() throws OCException
	{
		if(oldCubeHierarchy == null)
			return;
		
		// The saved hierarchy's own changes are undone first. oldCubeHierarchy stays set through
		// setCubeHierarchy, so the hierarchy being restored is not dropped there.
		oldCubeHierarchy.rollback();
		if (!oldCubeHierarchy.equals(cubeHierarchy)) {
			OCCubeHierarchy temp = cubeHierarchy;
			this.setCubeHierarchy(oldCubeHierarchy);
			database.dropIfCanBeDropped(temp);
		}
		oldCubeHierarchy = null;
	}
	
	/**
	 * Drops the object and its aggregate objects from the database as well as those
	 * objects which reference it.
	 * @throws OCException
	 */
	void drop() throws OCException {
		super.drop();
		// Assumes both the dimension and the hierarchy are set.
		dimension.removeOCObjectActionListener(this);
		cubeHierarchy.removeOCObjectActionListener(this);
		database.dropIfCanBeDropped(cubeHierarchy);
	}
	
	String getXMLTag() {
		return XML_CUBE_DIM_TAG;
	}
	
	void writeXML(OCXMLWriter xmlf) {
		xmlf.writeOpenElement(XML_CUBE_DIM_TAG);
		writeXMLCommonFields(xmlf);
		xmlf.writeCloseElementln();
		
		if (dimension != null)
			dimension.writeXMLasReference(xmlf, XML_DIMENSION_REF_TAG);

		if (cubeHierarchy != null)
			cubeHierarchy.writeXMLasReference(xmlf, XML_CUBE_HIER_REF_TAG);
		
		xmlf.writeEndTagln(XML_CUBE_DIM_TAG);
	}

	void setDimension(OCDimension dimension) {
		this.dimension = dimension;
		this.dimension.addOCObjectActionListener(this);
	}
}
