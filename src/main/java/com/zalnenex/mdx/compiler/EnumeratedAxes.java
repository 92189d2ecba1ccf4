/*
 * Holds a query's enumerated axes in the array passed to the constructor, indexed by axis number.
 * It reports whether any axis tracks per-tuple data flags, and gathers each axis's tuples into one
 * jagged array.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.datamodel.IAxisTuple;

public class EnumeratedAxes 
{
    private EnumeratedAxis[] mEnumeratedAxis;

    public EnumeratedAxes(EnumeratedAxis axes[]) 
    {
        mEnumeratedAxis = axes;
    }
    
    public boolean nonEmptyPresent()
    {
        for (int i=0; i < mEnumeratedAxis.length; i++)
        {
            if(mEnumeratedAxis[i].isNonEmptySpecified())
                return true;
        }
        return false;
    }
    
    public int getNumAxes()
    {
        return mEnumeratedAxis.length;
    }
    
    public EnumeratedAxis getAxis(int axisno)
    {
        return mEnumeratedAxis[axisno];
    }
    
    public IAxisTuple[][] getAxesTuples()
    {
        IAxisTuple[][] result = new IAxisTuple[mEnumeratedAxis.length][];

        for (int i = 0; i < mEnumeratedAxis.length; i++)
        {
            // Each row is the axis's own tuple array, not a copy.
            result[i] = getAxis(i).getAxisTuples();
        }

        return result;
    }    
}
