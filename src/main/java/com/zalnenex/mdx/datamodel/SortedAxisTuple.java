/*
 * Builds an AxisTuple whose member array has one slot per cube dimension, plus a slot for measures
 * unless measures are excluded. Each member is placed at its hierarchy's dimension number. One
 * constructor merges a context tuple with a sorting tuple, another repositions a raw member array,
 * and a third copies from an existing tuple. Each constructor finishes by setting tuple state 3.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.compiler.EvaluationContext;

import java.util.BitSet;

public class SortedAxisTuple extends AxisTuple
{
    public SortedAxisTuple(IAxisTuple ctxTp, AxisTuple sortingTuple, 
                           boolean excludeSetDims, boolean withoutMeasures,
                           boolean[] outRemovedDims,
                           BitSet setDims,  EvaluationContext jobContext)
    {        
        // With measures kept, the array has one more slot than the cube has dimensions.
        int totalDims;
        if (withoutMeasures)
            totalDims = jobContext.getCubeCache().getDimensions().length;
        else
            totalDims = jobContext.getCubeCache().getDimensions().length + 1;
        mMembers = new DimMember[totalDims];
        // Context members are placed first, so sorting-tuple members written later to the same
        // index replace them.
        if (ctxTp != null) 
            for(int j = 0; j < ctxTp.getDimMembers().length; j++)
            {
                DimMember mbr = ctxTp.getDimMembers()[j];
                if (withoutMeasures && mbr.isMeasure())
                    continue;  // skip measures
                int dmidx = mbr.getHierarchy().getDimNumber();
                mMembers[dmidx] = mbr;
            }
        // With no context tuple and a fully sorted sorting tuple, the first totalDims entries are
        // copied as they are; that array needs at least totalDims entries.
        if (ctxTp == null && sortingTuple.isTupleFullSorted())
        {
            System.arraycopy(sortingTuple.getDimMembers(), 0, mMembers, 0, totalDims);
        } else 
        {
            for(int i = 0; i < sortingTuple.getDimMembers().length; i++)
            {
                DimMember sdm = sortingTuple.getDimMembers()[i];
                if (withoutMeasures && sdm.isMeasure())
                    continue;
                // do not allow members that are parts of tuple set to dupe contextual tuple dims
                if (!excludeSetDims || (setDims == null || !setDims.get(sdm.getHierarchy().getDimNumber())) &&
                        (ctxTp == null || !ctxTp.getAxisTuple().isDimInTuple(sdm.getHierarchy())))
                {             
                    int dmidx = sdm.getHierarchy().getDimNumber();
                    mMembers[dmidx] = sdm;
                    // outRemovedDims is indexed by dimension number, so it needs at least
                    // totalDims entries.
                    if (outRemovedDims != null)
                        outRemovedDims[dmidx] = true;  // dim taken from the sorting tuple
                }
            } 
        }         
        updateTupleState((byte) 3);
    }

    public SortedAxisTuple(DimMember[] members, EvaluationContext jobContext, boolean withoutMeasures,  byte tupState)
    {
        int totalDims;
        if (withoutMeasures)
            totalDims = jobContext.getCubeCache().getDimensions().length;
        else
            totalDims = jobContext.getCubeCache().getDimensions().length + 1;
        mMembers = new DimMember[totalDims];
        // When isTupleFullSorted accepts the state, entries are copied by position without
        // repositioning.
        if (isTupleFullSorted(tupState))
        {
            System.arraycopy(members, 0, mMembers, 0, totalDims);
        } else
        {
            for(int i = 0; i < members.length; i++)
            {
                // Null entries are skipped and their slots stay null.
                if (members[i] != null)
                {
                    int dmidx = members[i].getHierarchy().getDimNumber();
                    if (withoutMeasures && members[i].isMeasure())
                        continue;
                    mMembers[dmidx] = members[i];
                }
            }
        }
        updateTupleState((byte) 3);
    }

    public SortedAxisTuple(AxisTuple origTuple, EvaluationContext jobContext, boolean withoutMeasures)
    {
        // Passes the original tuple's state, so an already fully sorted tuple takes the
        // direct-copy path.
        this(origTuple.getDimMembers(), jobContext, withoutMeasures, origTuple.getTupleState());
    }

}
