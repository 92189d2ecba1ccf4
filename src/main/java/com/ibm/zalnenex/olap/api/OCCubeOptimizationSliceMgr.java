package com.ibm.zalnenex.olap.api;

import java.util.Vector;

/** Class to manage the cube optimization slices based on the cube dims that are included in the cube. **/
class OCCubeOptimizationSliceMgr {
    private Vector optSlices = null;
    private Vector sortedCubeDims = null;
    private Vector dims = null;

    /** Constructor based on the optimization slices and the list of cube dims **/
    public OCCubeOptimizationSliceMgr(Vector optSlices, Vector cubeDims, Vector dims) {
        // dims must be assigned before modifySlices runs, because sortCubeDims walks dims to order
        // the cube dims.
        this.optSlices = optSlices;
        this.dims = dims;
        modifySlices(cubeDims);
    }

    /** Set the slices to the given vector **/
    public void setOptSlices(Vector optSlices) {
        this.optSlices = optSlices;
    }

    /** return a clone of the slice vector **/
    public Vector getOptSlices() {
        // Vector.clone is shallow, so the caller gets its own list but shares the slice objects.
        return (Vector) optSlices.clone();
    }

    /** Clear the slice vector **/
    public void clearSlices() {
        optSlices = new Vector();
    }

    /** Modify the existing slices if some of the cube dims changed. **/
    public void modifySlices(Vector cubeDims) {
        // sort the cube dims passed in to get the sortedCubeDims
        sortedCubeDims = sortCubeDims(cubeDims);

        // This check comes before the null test below, so an empty cube-dim list always gives an
        // empty slice vector, even when no slices were passed in.
        if (sortedCubeDims.size() == 0) { // if no cube dims in the sorted list, don't have any slices
            optSlices = new Vector();
            return;
        }

        // sortedCubeDims has already been rebuilt at this point, so getSortedCubeDims is current
        // even when there are no slices to rebuild.
        if (optSlices == null) {
            // return if we have nothing to modify
            return;
        }

        // create new slices.  One for each slice in the list of slices.
        Vector newSlices = new Vector();
        for (int i=0; i<optSlices.size(); i++) {
            OCCubeOptimizationSlice slice = (OCCubeOptimizationSlice) optSlices.elementAt(i);
            // Each new slice keeps the old slice's type and starts with no levels; newSlices index
            // j always pairs with optSlices index j below.
            newSlices.add(new OCCubeOptimizationSlice(slice.getType(), new Vector()));
        }

        // add the sortedCubeDims to the newSlices.  The sortedCubeDims list is in the order
        // of the master list of dims for the cube.
        for (int i=0; i<sortedCubeDims.size(); i++) {
            // Levels are added in master dim order, so every rebuilt slice lists its levels in the
            // same order as sortedCubeDims.
            OCCubeDimension dimension = (OCCubeDimension) sortedCubeDims.elementAt(i);

            // add every dim to every slice
            for (int j=0; j<optSlices.size(); j++) {
                OCCubeOptimizationSlice slice = (OCCubeOptimizationSlice) optSlices.elementAt(j);
                OCCubeOptimizationSlice newSlice = (OCCubeOptimizationSlice) newSlices.elementAt(j);

                // A dim that was removed from the cube has no entry here, so its old level is not
                // carried over into the new slice.
                OCCubeOptimizationLevel optimLevelFor = slice.getOptimLevelFor(dimension);
                if (optimLevelFor == null) { // if no optimization level exist for this dim in the old slice
                    // add an "Any" level for this new dim
                    newSlice.addLevel(createNewLevel(dimension));
                } else { // add the old level
                    // set the valid properties for this new dim.
                    optimLevelFor.setValidProperties(dimension);
                    // The same level object is reused, so the setValidProperties change above is
                    // also visible through the old slice.
                    newSlice.addLevel(optimLevelFor);
                }
            }
        }
        // set the new slices
        optSlices = newSlices;
    }

    public Vector getSortedCubeDims() {
        // This returns the internal vector itself, not a copy, so changes to it alter the
        // manager's state.
        return sortedCubeDims;
    }

    /** Create a new list of sorted cube dims based on passed in cube dims **/
    private Vector sortCubeDims(Vector cubeDims) {
        // use the dim vector to create the cube dims vector.  The dims vector is the list of master dims
        // order on the dimensions.
        // cubeDims is the list of cube dims based on the hierarchies that have been added to the cube.
        Vector result = new Vector();
        // The result follows the order of dims, not cubeDims, and cube dims whose dimension is not
        // in dims are dropped. Example: dims [A, B, C] and cubeDims [C', A'] give [A', C'].
        for (int i=0; i<dims.size(); i++) {
            OCDimension dim = (OCDimension) dims.elementAt(i);
            OCCubeDimension cubeDimFor = getCubeDimFor(dim, cubeDims);
            if (cubeDimFor != null)
                result.addElement(cubeDimFor);
        }
        return result;
    }

    private OCCubeDimension getCubeDimFor(OCDimension dimension, Vector cubeDims) {
        for (int i = 0; i < cubeDims.size(); ++i) {
            OCCubeDimension cubeDim = (OCCubeDimension) cubeDims.elementAt(i);
            // Only the first cube dim for a dimension is used, so a duplicate later in cubeDims is
            // ignored.
            if (dimension.equals(cubeDim.getDimension())) return cubeDim;
        }
        return null;
    }

    /** Create a cube optimization level to be added to the slice. **/
    private OCCubeOptimizationLevel createNewLevel(OCCubeDimension dimension) {
        // A new dim gets an "Any" level with no specific level set.
        return new OCCubeOptimizationLevel(dimension, dimension.getCubeHierarchy(),
                                           null, OCCubeOptimizationLevel.CubeLevelType.ANY_CUBE_LEVEL);
    }
}
