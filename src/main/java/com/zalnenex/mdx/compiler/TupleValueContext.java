/*
 * Holds the tuple context used while computing cell values: a base tuple built from the slicer or
 * from each dimension's default member, a current tuple that evaluation moves, and the maps and
 * cubelet iterator used to find the cubelet holding a tuple's data. Callers build the context,
 * supply the maps and iterator through initTupleValueContext, then move the current tuple with
 * setCurrentTuple, resetCurrentTuple or updateCurrentTuple. lookupCubelet pulls cubelets from the
 * iterator on demand and caches each one it passes in the local map.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.Cubelet;
import com.zalnenex.mdx.datamodel.CubeletAddress;
import com.zalnenex.mdx.datamodel.CubeletResult;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.ResultIterator;
import com.zalnenex.mdx.datamodel.SortedAxisTuple;

import java.util.HashMap;

public class TupleValueContext {

	private ResultIterator mCubeletIter;
	private HashMap mTupleCubeletMap;	// MetaTuple->TupleAddrAndCubeletInfo
	private HashMap mLocalCubeletMap;	//CubeletAddr->Cubelet
	private EvaluationContext mEvalContext;
	private boolean mIsCalculatedCellContext;
	private AxisTuple mCurrentTuple;
	private AxisTuple mBaseTuple;
	
	public TupleValueContext(EvaluationContext eContext) throws CubeException {
		this(eContext, false);
	}
	
	public TupleValueContext(EvaluationContext eContext, boolean isCalcCellCtx) throws CubeException {
		mIsCalculatedCellContext = isCalcCellCtx;
		mCubeletIter = null;
		mTupleCubeletMap = null;
		mLocalCubeletMap = null;
		mEvalContext = eContext;

		// set up default address with slicer info
		int numMembers = mEvalContext.getCubeCache().getDimensions().length + 1;
		int lastMemIndex = numMembers-1;
		DimMember[] defaultAddress = new DimMember[numMembers];
		// With no slicer, each dimension contributes its default member for the cube cache
		// context, and the measures hierarchy its default measure.
		if (mEvalContext.getSlicerInfo() == null) {
			DimHierarchy[] dims = mEvalContext.getCubeCache().getDimensions();
			for(int i = 0; i < numMembers-1; i++) {
				defaultAddress[i] = dims[i].getDefaultDimMember(mEvalContext.getCubeCacheContext()); 
			}
			defaultAddress[lastMemIndex] = mEvalContext.getCubeCache().getMeasures().getDefaultDimMember();
		}
		else {
			// The slicer address covers the dimensions only, so it must be exactly one shorter
			// than the full address; the measure slot is set only when the slicer names a measure
			// and otherwise stays null.
			assert(mEvalContext.getSlicerInfo().getTupleAddr().length + 1 == numMembers);
			System.arraycopy(mEvalContext.getSlicerInfo().getTupleAddr(), 0, defaultAddress, 0, mEvalContext.getSlicerInfo().getTupleAddr().length);
			if (mEvalContext.getSlicerInfo().getMeasureSlicer() != null) {
				defaultAddress[lastMemIndex] = mEvalContext.getSlicerInfo().getMeasureSlicer();
			}
		}
		mBaseTuple = new AxisTuple(defaultAddress);
		// The current tuple starts as a copy, so later changes to it leave the base tuple as it
		// was.
		mCurrentTuple = new AxisTuple(mBaseTuple);
	}
	
	/**
	 * Both tuples are copied, so either context can move its current tuple without affecting the
	 * other; the maps, iterator and evaluation context are shared by reference.
	 */
	public TupleValueContext(TupleValueContext tupleContext) {
		this.mCubeletIter = tupleContext.mCubeletIter;
		this.mTupleCubeletMap = tupleContext.mTupleCubeletMap;
		this.mLocalCubeletMap = tupleContext.mLocalCubeletMap;
		this.mEvalContext = tupleContext.mEvalContext;
		
		this.mCurrentTuple = new AxisTuple(tupleContext.mCurrentTuple);

		this.mBaseTuple = new AxisTuple(tupleContext.mBaseTuple);
	}

	public void setCurrentTuple(AxisTuple newCurrent){
		if (mBaseTuple != null) {
			// Builds a SortedAxisTuple from the new tuple and the base, so members the new tuple
			// leaves out can come from the base; resetCurrentTuple skips this step.
			mCurrentTuple = new SortedAxisTuple(newCurrent, mBaseTuple, true, false, null, null, mEvalContext);
		} else {
			mCurrentTuple = newCurrent;
		}
	}

	/**
	 * Resets the current tuple to the exact tuple that was provided.
	 * Don't override the unspecified dim members with base tuple values.
	 */
	public void resetCurrentTuple(AxisTuple newCurrent){
		mCurrentTuple = newCurrent;
	}
	
	public AxisTuple getCurrentTuple(){
		return mCurrentTuple;
	}

	/**
	 * Two contexts are equal when their calculated-cell flags match and their current tuples are
	 * equal; the maps and iterator are not compared.
	 */
	public boolean equals(Object obj) {
		TupleValueContext otherTVC = (TupleValueContext)obj;
		if (otherTVC.mIsCalculatedCellContext == mIsCalculatedCellContext 
				&& otherTVC.getCurrentTuple().equals(this.getCurrentTuple())) 
			return true;
		return false;
	}
	
	public void initTupleValueContext(ResultIterator cubeletIter, 
			HashMap tupleCubeletMap, 
			HashMap localCubeletMap, 
			EvaluationContext evalContext,
			AxisTuple currentTuple) {
		// A null argument keeps the existing field, so this call can set a field but never clear
		// it.
		if (cubeletIter != null) mCubeletIter = cubeletIter;
		if( tupleCubeletMap != null) mTupleCubeletMap = tupleCubeletMap;
		if( localCubeletMap!= null) mLocalCubeletMap = localCubeletMap;
		if( evalContext!= null) mEvalContext = evalContext;
		if( currentTuple!= null) mCurrentTuple = currentTuple;
	}
	
	/**
	 * @param beingProcessed is the tuple having the value calculated for it.
	 *   new tuples need to be fully overlaid to get the default tuple.
	 * @return the updated current tuple
	 */
	public AxisTuple updateCurrentTuple(AxisTuple beingProcessed) {
		if (mCurrentTuple != null)
		{
			// With the expression cache on, a new tuple object is built, so anything already
			// holding the old current tuple keeps its value; otherwise the tuple is changed in
			// place and every holder of that object sees the change.
			if(MDXConfig.useExpressionCache()) 
				mCurrentTuple = new AxisTuple(beingProcessed, mCurrentTuple.getDimMembers(), true, false, null);
			else
				mCurrentTuple.updateTuple(beingProcessed, false);
		}
		else
			mCurrentTuple = beingProcessed;
		
		return mCurrentTuple;
	}

	public EvaluationContext getEvaluationContext() {
		return mEvalContext;
	}

	public HashMap getTupleCubeletMap() {
		return mTupleCubeletMap;
	}
	
	public HashMap getLocalCubeletMap() {
		return mLocalCubeletMap;
	}

	public ResultIterator getCubeletIterator() {
		return mCubeletIter;
	}
	
	public TupleAddrAndCubeletInfo getTCInfo(AxisTuple metaTuple) {
		return (TupleAddrAndCubeletInfo)(mTupleCubeletMap.get(metaTuple));
	}
	
	public CubeletAddress getCubeletAddr(AxisTuple axisTuple) {
		// The tuple must have an entry in the tuple map; a missing entry yields null, and the
		// field access then throws NullPointerException.
		return ((TupleAddrAndCubeletInfo)(mTupleCubeletMap.get(axisTuple))).tupleCubeletAddr;
	}
	
	public Cubelet lookupCubelet(CubeletAddress addr) throws CubeException {
		Cubelet theCubelet = null;
		CubeletResult cubelet = null;
		// Look first in localCubeletMap
		if ((theCubelet = (Cubelet)(mLocalCubeletMap.get(addr))) == null) {
            // Cubelets are read forward only, and each one passed is cached under its own address
            // so that a later lookup for it hits the local map; the loop stops at the first match
            // and leaves the rest for later calls.
            while ((cubelet = (CubeletResult)mCubeletIter.next()) != null) {
                theCubelet = cubelet.getCubelet();
                CubeletAddress iterAddress = cubelet.getAddress();
                mLocalCubeletMap.put(iterAddress, theCubelet);
                if (iterAddress.equals(addr))
                    break;
            }
            // cubelet is null only when the iterator ran out without a match, so the last cubelet
            // read is not returned; e.g. looking up C while the iterator yields A and B caches
            // both and returns null.
            if (cubelet == null)
                theCubelet = null;
        }
		
		return theCubelet;
	}
	
}
