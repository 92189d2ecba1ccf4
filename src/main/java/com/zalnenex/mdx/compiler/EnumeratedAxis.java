/*
 * Holds one axis's tuples and, only when NON EMPTY was requested, a parallel flag per tuple
 * marking that the tuple has data; a null flag array is how isNonEmptySpecified tells the two
 * cases apart.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisTuple;

public class EnumeratedAxis {    
    private IAxisTuple[] mAxisTuples;
    private boolean[] mTupleHasData;

    public EnumeratedAxis(boolean nonEmpty, AxisTuple[] axisTuples)
    {
        mAxisTuples = axisTuples;
        // Per-tuple data flags are only tracked when NON EMPTY is specified.
        if (nonEmpty)
        {
            mTupleHasData = new boolean[axisTuples.length];
        }
        else
        {
            mTupleHasData = null;            
        }
    }
    
    public boolean isNonEmptySpecified()
    {
        if (mTupleHasData == null)
        {    
            return false;
        }
        return true;
    }
    
    public IAxisTuple[] getAxisTuples() 
    {
        return mAxisTuples;
    }
    
    public int getNumAxisTuples() 
    {
        return mAxisTuples.length;
    }

    public void setAxisTupleHasData(int ndx)
    {
        // Call this only on a NON EMPTY axis; with assertions disabled, a null array fails with a
        // NullPointerException instead.
        assert(mTupleHasData != null);
        mTupleHasData[ndx] = true;
    }
    
    public boolean getAxisTupleHasData(int ndx)
    {
        assert(mTupleHasData != null);
        return mTupleHasData[ndx];
    }
    
    public void putAxisTuple(IAxisTuple tuple, int ndx)
    {
        mAxisTuples[ndx] = tuple;
    }           
    
    public void setAxisTuples(IAxisTuple[] tuples)
    {
        // The flag array keeps its original length, so it no longer matches if the new array
        // differs in size.
        mAxisTuples = tuples;
    }       
}
