package com.ibm.zalnenex.olap.api;

/**
 * Class representing the optimization level of a dimension in a cube/cube model optimization slice.
 */
class OCCubeOptimizationLevel {
	/** XML Tag for this element. */
	static final String XML_CUBE_OPT_LEVEL_TAG	= "optimizationLevel";
	
	/** XML tag for the cube dimension of this cube optimization level. */
	static final String XML_CUBE_DIM_REF_TAG	= "cubeDimensionRef";
	
	/** XML tag for the cube hierarchy of this cube optimization level. */
	static final String XML_CUBE_HIER_REF_TAG	= "cubeHierarchyRef";
	
	/**
	 * Both stay null for an instance made by the no-argument constructor.
	 */
	private OCCubeDimension		cubeDim = null;
	private OCCubeHierarchy 	cubeHier = null;
	private OCCubeLevel			cubeLevel = null;
	
	/**
	 * Only CUBE_LEVEL_REF makes cubeLevel meaningful. ANY and ALL are written as marker elements
	 * instead.
	 */
	private CubeLevelType 		cubeLevelType = null;
	
	/**
	 * Construct a new cube optimization level object with the specified attributes.
	 * @param cubeDimension the cube dimension for this opt level
	 * @param cubeHierarchy the cube hierarchy for this opt level
	 * @param cubeLevel the cube level for this opt level
	 * @param cubeLevelType the cube level type for this opt level
	 */
	public OCCubeOptimizationLevel(OCCubeDimension cubeDimension, OCCubeHierarchy cubeHierarchy, 
			OCCubeLevel cubeLevel, CubeLevelType cubeLevelType) {
	   	cubeDim = cubeDimension;
		cubeHier = cubeHierarchy;
		this.cubeLevel = cubeLevel;
		this.cubeLevelType = cubeLevelType;
	}

	/** 
	 * Create a cube optimization level object which is unspecified. 
	 */
	public OCCubeOptimizationLevel() {
	}

	/**
	 * Return the cube level for this optimization level; null, if none.
	 * @return OCCubeLevel the cube level for this optimization level; null, if none.
	 */
	public OCCubeLevel getCubeLevel() {
		// This may be non-null while the type is ANY or ALL, because setCubeLevelType leaves the
		// level untouched.
		return cubeLevel;
	}
	
	/**
	 * Set the level for this optimization level.  Changes the level type to be of type 
	 * <code> CubeLevelType.CUBE_LEVEL_REF </code>.
	 * @param cubeLevel the cube level for this optimization level; null, if none.
	 */
	public void setCubeLevel(OCCubeLevel cubeLevel) {
		this.cubeLevel = cubeLevel;
		// The type is forced to CUBE_LEVEL_REF even for a null level, and writeXML then emits no
		// level element.
		this.cubeLevelType = CubeLevelType.CUBE_LEVEL_REF;
	}
	
	/**
	 * Set the level type for this optimization level.
	 * @param cubeLevelType the cube level type for this opt level.
	 */
	public void setCubeLevelType(CubeLevelType cubeLevelType) {
		this.cubeLevelType = cubeLevelType;
	}
	
	/**
	 * Indicates whether the cube level is not of type <code> CubeLevelType.ANY_CUBE_LEVEL </code>.
	 * @return boolean true if the level type for this optimization level is not of type any; false, otherwise.
	 */
	public boolean isSpecified() {
		// A null type counts as specified, so a level from the no-argument constructor makes its
		// slice non-simple.
		if (cubeLevelType == CubeLevelType.ANY_CUBE_LEVEL) {
			return false;
		}
		return true;
	}
	
	/**
	 * Return the cube dimension for this optimization level.
	 * @return OCCubeDimension the cube dimension for this optimization level
	 */
	public OCCubeDimension getCubeDimension() {
		return cubeDim;
	}
	
	/**
	 * Return the cube hierarchy for this optimization level.
	 * @return OCCubeHierarchy the cube hierarchy for this optimization level
	 */
	public OCCubeHierarchy getCubeHierarchy() {
		return cubeHier;
	}
	
	/**
	 * Return the cube level type for this optimization level.
	 * @return CubeLevelType the cube level type for this opt level
	 */
	public CubeLevelType getCubeLevelType() {
		return cubeLevelType;
	}

	/**
	 * Write this object to trace.
	 */
	public void print() {
		OCLog.trace("Cube Optimization Level = "+this);	
	}
	
	/**
	 * Sets valid properties of the cube opt level, given the specified input cube dimension. If the input cube dim,
	 * its hierarchy or the current level don't match this cube opt level, then the dim, hier and level properties of
	 * the cube opt level are re-initialized. Specifically, the input cube dim is the new dim, its corresponding
	 * hierarchy is the new hier and the new level type will change to any or all.
	 * @param newCubeDim the new cube dimension
	 */
	public void setValidProperties(OCCubeDimension newCubeDim) {
		// newCubeDim must be non-null. The level is kept as it is only when dimension, hierarchy
		// and level all still match.
		if (newCubeDim.equals(cubeDim) && newCubeDim.getCubeHierarchy().equals(cubeHier) &&
		    newCubeDim.getCubeHierarchy().containsLevel(getCubeLevel())) {
			return;
		}
		
		// the cube dim changed so this opt level is no longer valid; reinitialize
		setCubeDimension(newCubeDim);
		// The hierarchy is taken from the new dimension, never kept from the old one.
		setCubeHierarchy(newCubeDim.getCubeHierarchy());
		
		// set level type to be with new hierarchy
		cubeLevel = null;
		// The level was cleared directly, because setCubeLevel would force CUBE_LEVEL_REF. ALL
		// stays ALL, while CUBE_LEVEL_REF, ANY and null all become ANY.
		if (getCubeLevelType() == CubeLevelType.ALL_CUBE_LEVEL) {
			setCubeLevelTypeToAll();
		}
		else {
			setCubeLevelTypeToAny();
		}
	}
	
	/**
	 * Sets the cube dimension for this cube optimization level.
	 */
	void setCubeDimension(OCCubeDimension dimension) {
		cubeDim = dimension;
	}
	
	/**
	 * Sets the cube hierarchy for this cube optimization level.
	 */
	void setCubeHierarchy(OCCubeHierarchy hierarchy) {
		cubeHier = hierarchy;
	}
	
	/**
	 * Sets the cube level type for this cube optimization level to any.
	 */
	void setCubeLevelTypeToAny() {
		cubeLevelType = CubeLevelType.ANY_CUBE_LEVEL;
	}
	
	/**
	 * Sets the cube level type for this cube optimization level to all.
	 */
	void setCubeLevelTypeToAll() {
		cubeLevelType = CubeLevelType.ALL_CUBE_LEVEL;
	}

	/**
	 * Appends this cube optimization level to the specified XML writer.
	 * @param writer the XML writer to append to
	 */
	void writeXML(OCXMLWriter writer) {
		writer.writeStartTagln(XML_CUBE_OPT_LEVEL_TAG);
		
		if (cubeDim != null)
			cubeDim.writeXMLasReference(writer, XML_CUBE_DIM_REF_TAG);
		if (cubeHier != null) 
			cubeHier.writeXMLasReference(writer, XML_CUBE_HIER_REF_TAG);
		
		// Identity comparison works because the three constants are the only instances. A null
		// type writes no level element at all.
		if (cubeLevelType == CubeLevelType.CUBE_LEVEL_REF) {
			if (cubeLevel != null)
				cubeLevel.writeXMLasReference(writer, CubeLevelType.XML_CUBE_LEVEL_REF_TAG);
		}
		else if (cubeLevelType == CubeLevelType.ANY_CUBE_LEVEL) {
			writer.writeSingleElementln(CubeLevelType.XML_ANY_CUBE_LEVEL_TAG);
		}
		else if (cubeLevelType == CubeLevelType.ALL_CUBE_LEVEL) {
			writer.writeSingleElementln(CubeLevelType.XML_ALL_CUBE_LEVEL_TAG);
		}
		writer.writeEndTagln(XML_CUBE_OPT_LEVEL_TAG);
	}
	
	/**
	 * This class contains static objects representing cube level types.
	 */
	public static class CubeLevelType {
		/** XML tag for cubeLevelRef property */
		static final String XML_CUBE_LEVEL_REF_TAG	= "cubeLevelRef";
		
		/** XML tag for an "any level" property. */
		static final String XML_ANY_CUBE_LEVEL_TAG	= "anyLevel";
		
		/** XML tag for an "all level" property. */
		static final String XML_ALL_CUBE_LEVEL_TAG	= "allLevel";
		
  	  	/** The cube level type for the cube optimization level is a reference to a cube level. */
		public static final CubeLevelType CUBE_LEVEL_REF = new CubeLevelType(XML_CUBE_LEVEL_REF_TAG);
		
  	  	/** The cube level type for the cube optimization level is specified as "any". */
		public static final CubeLevelType ANY_CUBE_LEVEL = new CubeLevelType(XML_ANY_CUBE_LEVEL_TAG);
		
  	  	/** The cube level  for the cube optimization level is specified as "all". */
		public static final CubeLevelType ALL_CUBE_LEVEL = new CubeLevelType(XML_ALL_CUBE_LEVEL_TAG);
	
		private final String type;
	
		/**
		 * The constructor is private, so the three constants are the only instances and ==
		 * comparisons are valid.
		 */
		private CubeLevelType(String property) {
			this.type = property;
		}
		
		public String toString() {
			return type;
		}
		
		/**
		 * Maps an XML tag back to its constant. Unknown tags give null, and s must be non-null.
		 */
		static CubeLevelType get(String s) {
	   		if (s.equals(XML_CUBE_LEVEL_REF_TAG))
			   return CUBE_LEVEL_REF;
	   		else if (s.equals(XML_ANY_CUBE_LEVEL_TAG))
			   return ANY_CUBE_LEVEL;
	   		else if (s.equals(XML_ALL_CUBE_LEVEL_TAG))
			   return ALL_CUBE_LEVEL;
			else
			   return null;
	    }	
	}
}
