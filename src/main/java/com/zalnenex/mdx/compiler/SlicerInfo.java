/*
 * Records, for each cube dimension, which member a slicer tuple fixes: its member ID, the member
 * itself and a flag, with any measure kept apart. The third constructor fills these arrays from
 * the tuple. Otherwise it marks which dimensions the tuple covers and lets addMissingDimsToSlicer
 * fill the rest with default members and extend the tuple. calcMemberPresent scans the flagged
 * entries once and caches the answer.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.CalculatedMember;
import com.zalnenex.mdx.datamodel.CubeAddress;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.executor.ExecutionContext;

import java.util.BitSet;

public class SlicerInfo {
	/**
	 * Indexed by dimension number; -1 means the slicer sets no member for that dimension.
	 */
	int[] mSlicerIds;
	boolean[] mSlicerFlags;
	DimMember mMeasureSlicer;
	boolean mCalcMemberPresent;
	boolean mCalcMemberPresentIsSet;
	DimMember[] mTupleAddr;
	IAxisTuple mSlicerTuple;
	int mNumDimensions;

	/**
	 * The three arrays are copied, so the copy's per-dimension entries can change independently,
	 * while the tuple and member objects stay shared.
	 */
	public SlicerInfo(SlicerInfo info) {

		mSlicerIds = new int[info.mSlicerIds.length];
		mSlicerFlags = new boolean[info.mSlicerFlags.length];
		mTupleAddr = new DimMember[info.mTupleAddr.length];

		System.arraycopy(info.mSlicerIds, 0, mSlicerIds, 0, mSlicerIds.length);
		System.arraycopy(info.mSlicerFlags, 0, mSlicerFlags, 0, mSlicerFlags.length);
		System.arraycopy(info.mTupleAddr, 0, mTupleAddr, 0, mTupleAddr.length);

		mSlicerTuple = info.mSlicerTuple;
		mMeasureSlicer = info.mMeasureSlicer;
		mNumDimensions = info.mNumDimensions;
		mCalcMemberPresent = info.mCalcMemberPresent;
		mCalcMemberPresentIsSet = info.mCalcMemberPresentIsSet;
	}

	public SlicerInfo(CubeCache cubeCache) {
		mNumDimensions = cubeCache.getDimensions().length;
		mSlicerIds = new int[mNumDimensions];
		mSlicerFlags = new boolean[mNumDimensions];
		mTupleAddr = new DimMember[mNumDimensions];
		mMeasureSlicer = null;

		mSlicerTuple = null;

		for (int i = 0; i < mNumDimensions; i++) {
			mSlicerFlags[i] = false;
			mSlicerIds[i] = -1;
			mTupleAddr[i] = null;
		}
		mCalcMemberPresent = false;
		mCalcMemberPresentIsSet = false;
	}


	public SlicerInfo(ExecutionContext ec, IAxisTuple slicerTuple, boolean populateSlicerFlags) throws CubeException {

		CubeCache cubeCache = ec.getCube().getCubeCache();
		assert cubeCache != null;
		mNumDimensions = cubeCache.getDimensions().length;
		mSlicerIds = new int[mNumDimensions];
		mSlicerFlags = new boolean[mNumDimensions];
		mTupleAddr = new DimMember[mNumDimensions];
		mMeasureSlicer =  null;

		if (populateSlicerFlags) {
			mSlicerTuple = slicerTuple;
		}

		for (int i = 0; i < mNumDimensions; i++) {
			mSlicerFlags[i] = false;
			mSlicerIds[i] = -1;		
			mTupleAddr[i] = null;
		}

		DimMember[] dms = slicerTuple.getDimMembers();

		if (populateSlicerFlags) {
			for (int i = 0; i < dms.length; i++) {	
				if (dms[i].isMeasure()) {
					mMeasureSlicer = dms[i];
				} else {		

					int dim = dms[i].getHierarchy().getDimNumber ();
					mSlicerIds[dim] = dms[i].getMemberID();
					mTupleAddr[dim] = dms[i];

					// A dimension is flagged when the configuration option is off or its member is
					// calculated. Otherwise the ID and member are stored but the flag stays false.
					if(!MDXConfig.mFetchCubeletSiblingsForWhereClauseDims || dms[i].isCalculatedMember()) {
						mSlicerFlags[dim] = true;
					}
				}
			}
		} else {
			// One extra bit lets the last position, mNumDimensions, stand for the measure.
			BitSet slicerDimSet = new BitSet(mNumDimensions+1);

			for (int i = 0; i < dms.length; i++) 
				slicerDimSet.set(dms[i].getHierarchy().getDimNumber(),true);
			addMissingDimsToSlicer(ec, slicerDimSet);	
		}

		mCalcMemberPresent = false;
		mCalcMemberPresentIsSet = false;
	}


	public boolean calcMemberPresent(){
		boolean calcMemberPresent = false;
		// The answer is computed on the first call only, so later changes to the flags or members
		// are not seen.
		if (!mCalcMemberPresentIsSet) {
			for (int i = 0; i < mTupleAddr.length; i++) {
				if (mSlicerFlags[i] &&
					mTupleAddr[i] instanceof CalculatedMember) {
					// calculated member present at that axis
					mCalcMemberPresent = true;
					calcMemberPresent = true;
					break;
				}
			}
			if (mMeasureSlicer!=null && mMeasureSlicer instanceof CalculatedMember) {
				mCalcMemberPresent = true;
				calcMemberPresent = true;
			}
			mCalcMemberPresentIsSet = true;
		} else {
			calcMemberPresent = mCalcMemberPresent;
		}
		return calcMemberPresent;
	}

	public IAxisTuple addMissingDimsToSlicer(ExecutionContext ec, BitSet slicerDimSet) throws CubeException {
		// Positions 0 to mNumDimensions are checked, the last one for the measure, hence the +1.
		// Example: with 3 dimensions and bits {0,2} set, 3-2+1 = 2 are missing, dimension 1 and
		// the measure. The counter counts down, so dimension 1's default goes into slot 1 and the
		// default measure into slot 0.
		int numMissingDims = mNumDimensions - slicerDimSet.cardinality() + 1;

		CubeCache cubeCache = ec.getCube().getCubeCache();
		DimHierarchy dims[] = cubeCache.getDimensions();
		IAxisTuple allDimSlicerTuple = mSlicerTuple;

		// When nothing is missing, the existing slicer tuple is returned unchanged.
		if (numMissingDims > 0) {
			DimMember[] missingDimHiers = new DimMember[numMissingDims];
			for (int i = 0; i < mNumDimensions + 1; i++) { // + 1 for measure
				if (!slicerDimSet.get(i)) {
					numMissingDims--;

					if (i == mNumDimensions) {
						// measure is not present: get default measure
						mMeasureSlicer = cubeCache.getMeasures().getDefaultDimMember(ec.getCubeCacheContext());
						missingDimHiers[numMissingDims] = mMeasureSlicer;
					} else {
						// other dimensions are not present: get default member
						DimMember dm = dims[i].getDefaultDimMember(ec.getCubeCacheContext());
						int dim = dm.getHierarchy().getDimNumber ();						
						mSlicerIds[dim] = dm.getMemberID();
						mTupleAddr[dim] = dm;
						// Defaults added here are always flagged, unlike populated members, whose
						// flag depends on the configuration.
						mSlicerFlags[dim] = true;
						missingDimHiers[numMissingDims] = dm;		
					}
				}
			}
			allDimSlicerTuple = new AxisTuple(mSlicerTuple, missingDimHiers,true, false, null );
			mSlicerTuple = allDimSlicerTuple;	
		} 
		return allDimSlicerTuple;
	}

	/**
	 * The getters return the internal arrays, so writes through them change this object.
	 */
	public int[] getSlicerIds() {
		return mSlicerIds;
	}

	public boolean[] getSlicerFlags() {
		return mSlicerFlags;
	}

	public DimMember getMeasureSlicer() {
		return mMeasureSlicer;
	}

	public DimMember[] getTupleAddr() {
		return mTupleAddr;
	}

	public IAxisTuple getSlicerTuple() {
		return mSlicerTuple;
	}

	public CubeAddress getCubeAddrForSlicer() {
		CubeAddress addr = new CubeAddress(mSlicerIds);
		return addr;
	}


}
