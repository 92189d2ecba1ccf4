package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Class representing a portion of the cube/cubemodel optimization used for a particular type of analysis. 
 * For example, an optimization slice may be used for drilldown or report.
 */
class OCCubeOptimizationSlice {
	/** The XML tag for this object. */
	static final String XML_CUBE_OPT_SLICE_TAG	= "optimizationSlice";
	
	/** The XML tag for the type property. */
	static final String XML_TYPE_TAG			= "type";
	
	/**
	 * This is null when the XML type value matched none of the known types.
	 */
	private Type			type;
	/**
	 * Holds OCCubeOptimizationLevel elements. The constructor and replaceContents store the
	 * caller's vector itself, so the caller's later changes show up here.
	 */
	private Vector 			cubeOptimLevels;
	
	/**
	 * Construct a cube optimization slice with the specified attributes.
	 * @param type the type for this optimization slice
	 * @param cubeOptimLevels the cube optimization levels for this optimization slice
	 */
	public OCCubeOptimizationSlice(Type type, Vector cubeOptimLevels) {
		this.type = type;
		this.cubeOptimLevels = cubeOptimLevels;
	}

	// Constructor used when reading from XML attributes
	public OCCubeOptimizationSlice(Attributes atts) {
		// An unrecognized type value leaves type null.
		type = Type.get(atts.getValue(XML_TYPE_TAG));
		// Starts empty; levels are added through add or addLevel.
		cubeOptimLevels = new Vector();
	}
	
	/**
	 * Return the type of this slice.
	 * @return Type the type of this slice
	 */
	public Type getType() {
		return type;
	}
	
	/**
	 * Return whether this optimization slice is simple. Simple is defined as having no specified cube opt levels.
	 * @return boolean true if this slice is simple; false, otherwise.
	 */
	public boolean isSimple() {
		// An empty slice is simple. A single specified level makes the slice not simple.
		for (int i=0; i<cubeOptimLevels.size(); i++) {
			OCCubeOptimizationLevel cubeOptimLevel = (OCCubeOptimizationLevel)cubeOptimLevels.elementAt(i);
			if (cubeOptimLevel.isSpecified()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Return the vector of cube optimization levels for this slice.
	 * @return Vector of cube optimization levels
	 */
	public Vector getCubeLevels() {
		// This is a shallow copy, so the levels are shared and a level changed through the copy
		// changes here too.
		return (Vector)cubeOptimLevels.clone();
	}
	
	/**
	 * Add a cube optimization level to this slice.
	 * @param cubeOptLevel the cube optimization level to add
	 */
	public void addLevel(OCCubeOptimizationLevel cubeOptLevel) {
		cubeOptimLevels.add(cubeOptLevel);
	}

	/**
	 * Return the cube optimization level that corresponds to the specified cube dimension. 
	 * Note, only <code>OCCubeDimension</code>s that are in the cube should be specified
	 * (otherwise no level will be found). 
	 * @param cubeDim the cube dim for which to find an appropriate optimization level
	 * @return OCCubeOptimizationLevel - the optimization level that corresponds to the input <code>OCCubeDimension</code>
	 */
	public OCCubeOptimizationLevel getOptimLevelFor(OCCubeDimension cubeDim) {
		for (int i=0; i<cubeOptimLevels.size(); i++) {
			OCCubeOptimizationLevel cubeOptimLevel = (OCCubeOptimizationLevel)cubeOptimLevels.elementAt(i);
			// Each stored level must have a non-null cube dimension. The first match is returned.
			if (cubeOptimLevel.getCubeDimension().equals(cubeDim)) 
				return cubeOptimLevel;
		}
		return null;
	}
	
	/**
	 *  Remove the cube dim level for the specified cube dim from the cube optimization slice.
	 * @param cubeDim the cube dim for which to remove the cube level
	 */
	public void removeLevelFor(OCCubeDimension cubeDim) {
		for (int i=0; i<cubeOptimLevels.size(); i++) {
			OCCubeOptimizationLevel cubeOptimLevel = (OCCubeOptimizationLevel)cubeOptimLevels.elementAt(i);
			if (cubeOptimLevel.getCubeDimension().equals(cubeDim)) {
				// Only the first matching level is removed.
				cubeOptimLevels.removeElement(cubeOptimLevel);
				return;
			}
		}
	}
	
	/**
	 * Set the contents of the cube optimzation slice.
	 * @param type this type of this slice
	 * @param cubeOptLevels the cube optimization levels of this slice
	 */
	public void replaceContents(Type type, Vector cubeOptLevels) {
		// Vector.equals compares element by element with equals; when type and levels both match,
		// nothing changes. Otherwise the given vector itself is stored, not a copy.
		if (this.type == type && this.cubeOptimLevels.equals(cubeOptLevels)) {
			return;
		}
		
		this.type = type;
		this.cubeOptimLevels = cubeOptLevels;
	}
	
	/**
	 * Set the type of this cube optimzation slice.
	 * @param type this type of this slice
	 */
	public void replaceType(Type type) {
		this.type = type;
	}
	
	/**
	 * Writes this object to trace.
	 */
	public void print() {
		OCLog.trace("Cube Optimization Slice:");
		if (type != null) 
			OCLog.trace("Type = "+type);
		
		if (cubeOptimLevels != null) {
			OCLog.trace("Cube Optimization Levels ");
			for (int i=0; i<cubeOptimLevels.size(); i++) {
				if (cubeOptimLevels.elementAt(i) instanceof OCCubeOptimizationLevel) {
					((OCCubeOptimizationLevel)cubeOptimLevels.elementAt(i)).print();
				}
			}
		}
	}
	
	/** Clones this object. */
    public Object clone() {
        // The clone gets its own vector but shares the level objects with this slice.
        return new OCCubeOptimizationSlice(type, (Vector)cubeOptimLevels.clone());
    }
    
    /** Indicates whether this is equal to another object */
    public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof OCCubeOptimizationSlice) {
			OCCubeOptimizationSlice cubeOptSlice = (OCCubeOptimizationSlice)obj;
			// Types compare by identity, which is valid because the Type constants are the only
			// instances.
			if (cubeOptSlice.getType() == this.type && this.compareCubeLevels(cubeOptSlice.getCubeLevels())) {
				return true;
			}
		}
		return false;
    }
    
    private boolean compareCubeLevels(Vector cubeLevelsToCompare) {
    	if (cubeLevelsToCompare == null && cubeOptimLevels == null) return true;  // both are null
    	if ((cubeLevelsToCompare != null && cubeOptimLevels == null) || 
    		(cubeLevelsToCompare == null && cubeOptimLevels != null)) return false;  // one is null
    		
    	if (cubeLevelsToCompare.size() != cubeOptimLevels.size()) return false; // vectors have different sizes
    	
    	// loop through all the cube levels
    	for (int i=0; i<cubeLevelsToCompare.size(); i++) {
    		Object cubeLevel1 = cubeLevelsToCompare.elementAt(i);
    		// Order matters: [a, b] and [b, a] compare unequal.
    		Object cubeLevel2 = cubeOptimLevels.elementAt(i);  // each vector to have the same elements in the same order
    		// cubeLevel1 and cubeLevel2 should both be instances
    		if (cubeLevel1 instanceof OCCubeOptimizationLevel && cubeLevel2 instanceof OCCubeOptimizationLevel) {
    			// OCCubeOptimizationLevel does not override equals, so this is an identity test.
    			// Pairs where either element is not a level are skipped as if equal.
    			if (!((OCCubeOptimizationLevel)cubeLevel1).equals((OCCubeOptimizationLevel)cubeLevel2)) {
    				return false;
    			}
    		}
    	}
    	return true;
    }
    
	/**
	 * Adds optimization level to this optimization slice.
	 * @param level OCCubeOptimizationLevel the opt level to add
	 */
	void add(OCCubeOptimizationLevel level) {
		cubeOptimLevels.add(level);
	}
	
	/**
	 * Return the XML tag for this OCCubeOptimizationSlice.
	 * @return String XML tag for this OCCubeOptimizationSlice
	 */
	String getXMLTag() {
		return XML_CUBE_OPT_SLICE_TAG;
	}
	
	/**
	 * Appends this cube optimization slice to the specified XML writer.
	 * @param writer the XML writer to append to
	 */
	void writeXML(OCXMLWriter writer) {
		writer.writeOpenElement(XML_CUBE_OPT_SLICE_TAG);
		// type must be non-null here; its toString is the XML value.
		writer.writeAttr(XML_TYPE_TAG, type.toString());
		writer.writeCloseElementln();
		
		for (int i=0; i<cubeOptimLevels.size(); i++) {
			if (cubeOptimLevels.elementAt(i) instanceof OCCubeOptimizationLevel) {
				((OCCubeOptimizationLevel)cubeOptimLevels.elementAt(i)).writeXML(writer);
			}
		}
		writer.writeEndTagln(XML_CUBE_OPT_SLICE_TAG);
	}
	
	/**
	 * This class contains static objects representing common cube optimization slice types.
	 */
	public static class Type {
		private static final String XML_CUBE_OPT_SLICE_TYPE_DRILLDOWN		= "drilldown";
		private static final String XML_CUBE_OPT_SLICE_TYPE_DRILLTHROUGH	= "drillthrough";
		private static final String XML_CUBE_OPT_SLICE_TYPE_REPORT			= "report";
		private static final String XML_CUBE_OPT_SLICE_TYPE_HYBRID_EXTRACT	= "hybridextract";
		private static final String XML_CUBE_OPT_SLICE_TYPE_MOLAP_EXTRACT	= "molapextract";
		private static final String XML_CUBE_OPT_SLICE_TYPE_UNSPECIFIED		= "unspecified";
		
  	  	/** The cube optimization slice type for drilldown. */
		public static final Type DRILLDOWN = new Type(XML_CUBE_OPT_SLICE_TYPE_DRILLDOWN);
		
  	  	/** The cube optimization slice type for drillthrough. */
		public static final Type DRILLTHROUGH = new Type(XML_CUBE_OPT_SLICE_TYPE_DRILLTHROUGH);
		
  	  	/** The cube optimization slice type for report. */
		public static final Type REPORT = new Type(XML_CUBE_OPT_SLICE_TYPE_REPORT);
		
  	  	/** The cube optimization slice type for hybrid extract. */
		public static final Type HYBRID_EXTRACT = new Type(XML_CUBE_OPT_SLICE_TYPE_HYBRID_EXTRACT);
		
  	  	/** The cube optimization slice type for MOLAP extract. */
		public static final Type MOLAP_EXTRACT = new Type(XML_CUBE_OPT_SLICE_TYPE_MOLAP_EXTRACT);
		
  	  	/** The cube optimization slice type for unspecified. */
		public static final Type UNSPECIFIED = new Type(XML_CUBE_OPT_SLICE_TYPE_UNSPECIFIED);
		
		private final String type;

		/**
		 * The constructor is private, so the six constants are the only instances.
		 */
		private Type(String type) {
			this.type = type;
		}
		
		public String toString() {
			return type;
		}
		
		static Type get(String s) {
	   		// s must be non-null, and an unknown value yields null.
	   		if (s.equals(XML_CUBE_OPT_SLICE_TYPE_DRILLDOWN)) {
			   return DRILLDOWN;
	   		}
	   		else if (s.equals(XML_CUBE_OPT_SLICE_TYPE_DRILLTHROUGH)) {
			   return DRILLTHROUGH;
	   		}
	   		else if (s.equals(XML_CUBE_OPT_SLICE_TYPE_REPORT)) {
			   return REPORT;
	   		}
	   		else if (s.equals(XML_CUBE_OPT_SLICE_TYPE_HYBRID_EXTRACT)) {
			   return HYBRID_EXTRACT;
	   		}
	   		else if (s.equals(XML_CUBE_OPT_SLICE_TYPE_MOLAP_EXTRACT)) {
			   return MOLAP_EXTRACT;
	   		}
	   		else if (s.equals(XML_CUBE_OPT_SLICE_TYPE_UNSPECIFIED)) {
			   return UNSPECIFIED;
	   		}
			else {
			    return null;
			}
	    }	
	}
}
