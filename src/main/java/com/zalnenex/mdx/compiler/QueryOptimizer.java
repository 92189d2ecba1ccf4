package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.CubeAddress;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.CubeletAddress;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.executor.CellLocation;
import com.zalnenex.mdx.executor.ExecutionContext;
import com.zalnenex.mdx.executor.ExecutionPlan;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Optimizer
 *
 * Takes an unordered axes description which would normally result in several
 * fetches of the same cube, and reorders the fetches to minimize the number
 * of fetches.
 *
 * Optimization is currently dependent on slicers.
 *
 */
class QueryOptimizer
{

    private EnumeratedAxes        mAxes;
    private IAxisTuple            mSlicer;
    private CubeCache             mCubeCache;
    private HashMap               mCubeletMap; //Contains CubeletAddress --> ArrayList of CellLocation
    private ArrayList             mCalcCells;
    private int                   mNumDimensions;
    /**
     * Scratch lookup key reused across calls. It is set to null once the map stores it as a key,
     * so a key already in the map is never rewritten by a later lookup.
     */
    private CubeletAddress        mHolderAddress = null;
    /** Mapping from the order of members within an axis tuple to their corresponding dimension number **/
    private int[][]               mAxisMap;
    private ExecutionContext      mExecContext;
    /**
     * Holds the slicer flags passed to the holder address. Later calls copy fresh flags into this
     * same array instead of allocating a new one.
     */
    private boolean[]             mSlicerFlags;

    QueryOptimizer( CubeCache cube, EnumeratedAxes axes, IAxisTuple slicer )
    {
        mAxes = axes;
        mSlicer = slicer;
        mCubeCache = cube;
        mNumDimensions = cube.getDimensions().length;
        mCubeletMap = new HashMap();
        mCalcCells  = new ArrayList();
    }

    ExecutionPlan Optimize( ExecutionContext ec )
        throws CubeException
    {
        mExecContext = ec;

        SlicerInfo slicerInfo   = ec.getSlicerInfo();
        DimMember[] slicerTupleAddr = slicerInfo.getTupleAddr();
        DimMember  measureSlicer = null;
        int[] tupleAddr;
        int[] measures;
        int numMeasures = 0;
        boolean calcMemberPresent;

        measureSlicer   = slicerInfo.getMeasureSlicer();
        calcMemberPresent = slicerInfo.calcMemberPresent();

        // Construct the axis map that maps the order of the members within an axis tuple to a dimension in the cube
        mAxisMap = new int[mAxes.getNumAxes()][];
        for ( int axisNum = 0; axisNum < mAxes.getNumAxes(); axisNum++ )
        {
            int numMembers;
            DimMember[] firstTupleMembers;
            // An axis with no tuples gets an empty map row. buildPlan then passes straight through
            // that axis without touching the address.
            if (mAxes.getAxis(axisNum).getNumAxisTuples() == 0) {
                firstTupleMembers = null;
                numMembers = 0;
            } else {
                firstTupleMembers = mAxes.getAxis(axisNum).getAxisTuples()[0].getDimMembers();
                numMembers = firstTupleMembers.length;
            }

            mAxisMap[axisNum] = new int[numMembers];

            for ( int mNum = 0; mNum < numMembers; mNum++ )
            {
                // Since all the tuples in an axis need to be of the same structure (have the same number of members in
                // the same order), we can take the dimension number from any tuple.
                if ( firstTupleMembers[mNum].isMeasure() )
                {
                    // The value in the axis map for a measure in an axis member is the measure number within the axis.
                    mAxisMap[axisNum][mNum] = numMeasures;
                    // Measure slots are numbered across all axes in axis order. For example, one
                    // measure on axis 0 and two on axis 1 give slots 0, 1 and 2, and the measures
                    // array below is sized 3.
                    numMeasures++;
                }
                else
                {
                    // The value in the axis map for a non-measure member in an axis member is the dimension number to
                    // which the member belongs
                    mAxisMap[axisNum][mNum] = firstTupleMembers[mNum].getHierarchy().getDimNumber();
                }
            }
        }

        measures    = new int[numMeasures];

        slicerInfo.getCubeAddrForSlicer();

        // With no axes there is still one tuple position. It stays 0, so every cell location
        // carries a non-empty tuple address.
        tupleAddr = new int[mAxes.getNumAxes() == 0 ? 1 : mAxes.getNumAxes()];

//            Iterate recursively through axis tuples
//            Cross join axes to get cube address
//            Get hash map of cubeAddress -> cubelet
//            Append axis tuple address to arrayList
        buildPlan( 0, slicerTupleAddr, tupleAddr, measures, measureSlicer, calcMemberPresent );
	    
        // The cube's default measure is used unless the slicer names a measure.
        int slicerMeasureMemId = mCubeCache.getMeasures().getDefaultDimMember().getMemberID();
        if ( measureSlicer != null )
            slicerMeasureMemId = measureSlicer.getMemberID();
        
      return new ExecutionPlan(mCubeletMap, mCalcCells, slicerMeasureMemId, mAxes, mSlicer, ec.getCube());
    }


    /** Builds an execution plan recursively, using only the dimensions specified in the axes. **/
    private void buildPlan( int axisNum, DimMember[] cubeAddr, int[] tupleAddr, int[] measures, DimMember measureSlicer, boolean tupleHasCalcMember )
        throws CubeException
    {
        // Leaf of the recursion: one call per combination of tuples across the axes. For example,
        // 3 tuples on axis 0 and 4 on axis 1 give 12 leaves. cubeAddr, tupleAddr and measures are
        // shared arrays mutated in place, so a leaf must copy whatever it keeps.
        if ( axisNum == mAxes.getNumAxes() ) {

//            Cube traversal ends; traverses axis tuples for each axis
            if (tupleHasCalcMember) {
                CubeAddress calcCellAddr = mExecContext.getSlicerInfo().getCubeAddrForSlicer();
                calcCellAddr.addAddressToCalcCellList(mCalcCells, mNumDimensions, cubeAddr, tupleAddr, measures, measureSlicer, mExecContext);
            }
            else {

            addAddressToCubeletMap(mExecContext.getSlicerInfo().getSlicerFlags(), cubeAddr, tupleAddr, measures);
            }
        } else {
            EnumeratedAxis axis = mAxes.getAxis(axisNum);
//            Cycle through axis tuples within current axis
//            Add each member to a partial address
//            Call buildPlan passing axisNum + 1 & partial address
            if (axis.getNumAxisTuples() == 0) {       // Axis has no tuples
                buildPlan( axisNum + 1, cubeAddr, tupleAddr, measures, measureSlicer, tupleHasCalcMember );
            } else {
                for ( int axisMemberID = 0 ; axisMemberID < axis.getNumAxisTuples(); axisMemberID++ ) {
                    // Starts again from the inherited flag for each tuple, so a calculated member
                    // in one tuple does not mark the sibling tuples after it.
                    boolean containsCalcMember = tupleHasCalcMember;
                    // Update cube address for axisNum with members for axisTupleID.
                    DimMember[] dimMembers = axis.getAxisTuples()[axisMemberID].getDimMembers();
                    // Stores the tuple's index within the axis, not a member ID.
                    tupleAddr[axisNum] = axisMemberID;
                    for(int i=0;i<dimMembers.length;i++) {
                        if(mAxes.getAxis(axisNum).getAxisTuples()[axisMemberID].getDimMembers()[i].isMeasure()) {
                            int measureId = dimMembers[i].getMemberID();
                            if(dimMembers[i].isCalculatedMember())
                   	            containsCalcMember = true;
                            // Measures go into their measure slot, never into the cube address.
                            measures[mAxisMap[axisNum][i]] = measureId;
                        }
                        else {
                            // Overwrites this dimension's slicer member in place. All tuples of an
                            // axis share one structure, so every sibling overwrites the same
                            // positions.
                            cubeAddr[mAxisMap[axisNum][i]] = dimMembers[i];
                            if(dimMembers[i].isCalculatedMember())
                   	        containsCalcMember = true;
                        }
                    }
                    buildPlan( axisNum + 1, cubeAddr, tupleAddr, measures, measureSlicer, containsCalcMember);
                }
            }
        }
    }

    /**
     * This method is called by buildPlan. Given a cube address and an axis tuple address, this method will add the axis
     * tuple address to the mCubeletMap under the cubelet address for the cube address. If the cubelet address doesn't
     * exist in the map, a new entry is created in the map with an array list containing the axis address.
     *
     * @param cubeAddr      The cube address (Array of members)
     * @param tupleAddr     The axis tuple address (Array of integer values)
     */
    private void addAddressToCubeletMap(boolean[] sparseFlags, DimMember[] cubeAddr, int[] tupleAddr, int[] measureSlicerIds) throws CubeException {
        if(mHolderAddress == null) {
            mSlicerFlags = sparseFlags.clone();
            mHolderAddress = new CubeletAddress(new int[mNumDimensions], mSlicerFlags); // Create empty cubelet address
        }
        else
            System.arraycopy(sparseFlags,0, mSlicerFlags, 0, sparseFlags.length);

        CubeAddress cubeletAddress = new CubeAddress(new int[mNumDimensions]);

        setAddressFromMembers(cubeAddr, cubeletAddress);
        // Fills mHolderAddress with the cubelet address, which then serves as the map lookup key.
        cubeletAddress.generateCubeletAddr(mExecContext,mHolderAddress); // Call to translate member addresses to cubelet addressess, similar to cubelet lookup

        // Check if address exists in mCubeletMap
        ArrayList addressList = (ArrayList) mCubeletMap.get(mHolderAddress);

        // Copies are required because tupleAddr and measures keep changing as the recursion
        // continues. An empty measures array is stored as null.
        CellLocation addr = new CellLocation(cubeletAddress, tupleAddr.clone(), measureSlicerIds.length == 0 ? null : measureSlicerIds.clone());

        if ( addressList == null )
        {
            // Address not present, add it
            addressList = new ArrayList();
            mCubeletMap.put( mHolderAddress, addressList );
            // The map now owns this key, so the next call must build a fresh holder. If the key
            // already existed, the holder is reused for the next lookup.
            mHolderAddress = null;
        }

        // Add axis address to appropriate array list
        addressList.add( addr );
    }
 /**
  * Takes dimmember array and updates corresponding offset in an address.
  * @param cubeletAddress
  */
    private void setAddressFromMembers(DimMember[] cubeAddr, CubeAddress cubeletAddress) {
        for(int j = 0; j < cubeAddr.length; j++) {
            // Every cubeAddr entry must be non-null, and cubeAddr must not be longer than
            // mNumDimensions.
            cubeletAddress.mAddress[j] = cubeAddr[j].getMemberID();
        }
    }
}
