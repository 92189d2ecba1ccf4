package com.ibm.zalnenex.olap.api;

import java.util.Objects;

/**
 * <code>OCDimensionInfo</code> represents a dimension and the associated
 * join (path) that need to be traversed to join between the Facts and the
 * Dimension within an {@link OCCubeModel Cube Model}.
 */
public class OCDimensionInfo {

    /**
     * Writes references only, not full definitions. A null dimension or join is left out, which
     * can leave the element empty.
     */
    static final String XML_DIM_INFO_TAG = "dimensionInfo";
    static final String XML_DIM_REF_TAG = "dimensionRef";
    static final String XML_JOIN_REF_TAG = "joinRef";

    private OCDimension dimension = null;
    private OCJoin join = null;
    private OCCubeModel cubeModel = null;

    /**
     * Either argument may be null. No cube model is set here, so no listeners are registered until
     * the setters run after setCubeModel.
     */
    OCDimensionInfo(OCDimension dimension, OCJoin join) {
        this.dimension = dimension;
        this.join = join;
    }

    OCDimensionInfo() {
    }

    /**
     * Get the dimension for this OCDimensionInfo mapping
     *
     * @return the dimension for this OCDimensionInfo mapping
     */
    public OCDimension getDimension() {
        return dimension;
    }

    /**
     * Get the join for this OCDimensionInfo mapping
     *
     * @return the join for this OCDimensionInfo mapping
     */
    public OCJoin getJoin() {
        return join;
    }

    /**
     * Set the dimension for this OCDimensionInfo
     *
     * @param dimension the dimension for this OCDimensionInfo mapping
     */
    public void setDimension(OCDimension dimension) {
        // With a cube model set, the old dimension is announced as removed and stops notifying the
        // cube model before the new one is stored. Setting the same dimension again still sends a
        // remove and then an add.
        if (cubeModel != null && this.dimension != null) {
            cubeModel.notifyActionListenersOfRemove(this.dimension);
            this.dimension.removeOCObjectActionListener(cubeModel);
        }
        this.dimension = dimension;
        if (cubeModel != null && this.dimension != null) {
            cubeModel.notifyActionListenersOfAdd(this.dimension);
            this.dimension.addOCObjectActionListener(cubeModel);
        }
        // Without a cube model, the setter only stores the value and notifies no one.
        if (cubeModel != null)
            cubeModel.updated("Set Dimension in Dimension Info.");
    }

    /**
     * Set the join for this OCDimensionInfo
     *
     * @param join the join for this OCDimensionInfo mapping
     */
    public void setJoin(OCJoin join) {
        // Same remove, store and add sequence as setDimension, applied to the join.
        if (cubeModel != null && this.join != null) {
            cubeModel.notifyActionListenersOfRemove(this.join);
            this.join.removeOCObjectActionListener(cubeModel);
        }
        this.join = join;
        if (cubeModel != null && this.join != null) {
            cubeModel.notifyActionListenersOfAdd(this.join);
            this.join.addOCObjectActionListener(cubeModel);
        }
        if (cubeModel != null)
            cubeModel.updated("Set Join in Dimension Info.");
    }

    /**
     * Set the Cube Model for this Dimension Info
     *
     * @param cubeModel the cube model that is notified of changes to this Dimension Info
     */
    public void setCubeModel(OCCubeModel cubeModel) {
        // Only later setter calls use this. The dimension and join already held are not registered
        // with the new cube model here.
        this.cubeModel = cubeModel;
    }

    /**
     * Returns true if the other object is an OCDimensionInfo with an equal
     * dimension and an equal join.
     *
     * @param o The Object to compare this OCDimensionInfo to
     * @return boolean of true if this object logically represents the other object.
     */
    public boolean equals(Object o) {
        if (o != null && o instanceof OCDimensionInfo) {
            OCDimensionInfo dim = (OCDimensionInfo) o;
            // Objects.equals lets two infos whose dimension or join are both null compare equal.
            if (Objects.equals(dim.getDimension(), dimension) && Objects.equals(dim.getJoin(), join))
                return true;
        }
        return false;
    }

    /**
     * Prints the definition of the OCDimensionInfo object to the OLAP Client Log file
     */
    public void print() {
        if (dimension != null) {
            OCLog.trace("Dimension");
            dimension.print();
        }
        if (join != null) {
            OCLog.trace("Join");
            join.print();
        }
    }

    void writeXML(OCXMLWriter xmlWriter) {
        xmlWriter.writeStartTagln(XML_DIM_INFO_TAG);
        if (dimension != null)
            dimension.writeXMLasReference(xmlWriter, XML_DIM_REF_TAG);
        if (join != null)
            join.writeXMLasReference(xmlWriter, XML_JOIN_REF_TAG);
        xmlWriter.writeEndTagln(XML_DIM_INFO_TAG);
    }

}
