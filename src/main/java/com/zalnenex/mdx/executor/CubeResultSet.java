/*
 * Buffers computed cells for a query with NON EMPTY axes, then removes axis tuples that got no
 * data and remaps the cells before handing them to the result. addCell marks which tuples on NON
 * EMPTY axes received a non-empty value. performPostProcessing compacts those axes, drops cells on
 * removed tuples, shifts the rest, and then sets metadata and values on the ICubeResultSet. Every
 * addCell call must come before performPostProcessing, since only addCell sets the data flags it
 * reads.
 */
package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.ICubeResultSet;
import com.zalnenex.mdx.PropertyName;
import com.zalnenex.mdx.compiler.EnumeratedAxes;
import com.zalnenex.mdx.compiler.EnumeratedAxis;
import com.zalnenex.mdx.datamodel.IAxisTuple;

import java.util.Iterator;
import java.util.LinkedList;

public class CubeResultSet {
    
    private EnumeratedAxes mAxes;   // contains NON EMPTY specification
    private IAxisTuple mSlicer;
    
    private LinkedList /* CubeResultCell */ mCellData;
    private CubeInstance mCube;
    private PropertyName[] mProperties;
    
    public CubeResultSet(CubeInstance cube, EnumeratedAxes axes, IAxisTuple slicer, PropertyName[] properties) {
        this.mCube = cube;
        this.mAxes = axes;
        this.mSlicer = slicer;
        this.mProperties = properties;
        mCellData = new LinkedList();
    }
    
    /**
     * Empty cells are stored too but set no flag, so a tuple whose cells are all empty gets
     * removed; loc must have no more entries than there are axes.
     */
    public void addCell(int[] loc, Object value, boolean isEmpty) {
        int i;
        if (!isEmpty) {
            for (i = 0; i < loc.length; ++i) {
                if (mAxes.getAxis(i).isNonEmptySpecified()) {
                    mAxes.getAxis(i).setAxisTupleHasData(loc[i]);
                }
            }
        }

        mCellData.add(new CubeResultCell(loc, value));
    }
    
    /**
     * Generates the empty-elided axes and sets the result set's values.
     * @throws CubeException 
     */
    public void performPostProcessing(ICubeResultSet result) throws CubeException {
        int i,j,k;
        int[] size = new int[mAxes.getNumAxes()];
        int numNonEmptyAxes = 0;
        // For each axis that loses tuples, maps each original tuple index to -1 if the tuple is
        // dropped, or else to the count of dropped tuples before it. Example: flags data, none,
        // data, none, data give 0, -1, 1, -1, 2, so tuple 4 becomes tuple 2.
        int[][] modifierTable = new int[mAxes.getNumAxes()][];
        boolean[] elidedAxes = new boolean[mAxes.getNumAxes()];
        
        // for each axis
        for (i = 0; i < mAxes.getNumAxes(); ++i) {
            // look if it has NON EMPTY
            if (mAxes.getAxis(i).isNonEmptySpecified()) {
                EnumeratedAxis eaxis = mAxes.getAxis(i);
                size[i] = eaxis.getNumAxisTuples();
                modifierTable[i] = new int[size[i]];

                // look for each axis tuple that has data flag set
                int numElided = 0;
                for (j = 0; j < size[i]; ++j) {
                    modifierTable[i][j] = numElided;
                    if (!eaxis.getAxisTupleHasData(j)) {
                        modifierTable[i][j] = -1;
                        ++numElided;
                    } else if (numElided > 0) {
                        // A kept tuple is moved down to j-numElided in place; that slot is never
                        // past j, so no tuple still to be read is overwritten.
                        eaxis.putAxisTuple(eaxis.getAxisTuples()[j],j-numElided);
                    }
                }

                // have any been elided?
                if (numElided > 0) {
                    // yes so map both cells and EnumeratedAxis
                    IAxisTuple[] newTuples = new IAxisTuple[size[i]-numElided];
                    // After compaction, the first size-numElided slots hold the kept tuples in
                    // their original order.
                    System.arraycopy(eaxis.getAxisTuples(), 0, newTuples, 0, size[i]-numElided);
                    eaxis.setAxisTuples(newTuples);
                    elidedAxes[i] = true;
                    // Counts only the axes that actually lost tuples, which are the ones whose
                    // cells need remapping.
                    ++numNonEmptyAxes;
                } else {
                    elidedAxes[i] = false;
                }
            } else {
                // this axis has no NON EMPTY
                elidedAxes[i] = false;
            }
        }

        // now elide the data
        int[] nonEmptyAxesIndices = new int[numNonEmptyAxes];
        for (i = 0, j = 0; i < mAxes.getNumAxes(); ++i) {
            if (elidedAxes[i]) {
                nonEmptyAxesIndices[j] = i;
                ++j;
            }
        }
        
        // Must run before the values are copied, so that each cell carries its compacted
        // coordinates.
        adjustCellCoordinates(modifierTable, nonEmptyAxesIndices);
        
        // now set the result set data
        result.checkResultSetSize(mAxes.getAxesTuples());
        result.setMetaData(mCube, mAxes.getAxesTuples(), mSlicer, mProperties);
        Iterator iter = mCellData.iterator();
        while (iter.hasNext()) {
            CubeResultCell cell = (CubeResultCell) iter.next();
            result.setResultValue(cell.getCellLocation(), cell.getValue());
        }
    }
    
    private void adjustCellCoordinates(int[][] modifierTable, int[] nonEmptyAxesIndices) {
        Iterator iter = mCellData.iterator();
        while (iter.hasNext()) {
            CubeResultCell cell = (CubeResultCell) iter.next();
            for (int j = 0; j < nonEmptyAxesIndices.length; ++j) {
                int axisIndx = nonEmptyAxesIndices[j];
                // if this cell is empty remove it and break from loop
                if (modifierTable[axisIndx][cell.getCellLocation()[axisIndx]] == -1) {
                    iter.remove();
                    break;
                } else {
                    // map the original coordinate
                    cell.getCellLocation()[axisIndx] -= modifierTable[axisIndx][cell.getCellLocation()[axisIndx]];
                }
            }
        }
    }
}
