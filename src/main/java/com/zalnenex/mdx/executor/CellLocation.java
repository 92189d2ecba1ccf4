/*
 * Ties a cell's address inside a cubelet to its coordinate in the query result and to optional
 * measure ids; ExecutionPlan reads these fields directly to look up a measure and place the value.
 */
package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.datamodel.CubeAddress;
import com.ibm.icu.text.UTF16;

public class CellLocation {
    
    CubeAddress mAddr;              // cell address in the cubelet
    int[] mCellLoc;                 // cell coordinate in the result set
    /**
     * ExecutionPlan reads only index 0; a null array or -1 there makes it use the measure slicer
     * or the default measure.
     */
    int[] mMeasures;                // assumes only single significant measure
    
    public CellLocation(CubeAddress addr, int[] loc, int[] measures) {
        mAddr = addr;
        mCellLoc = loc;
        mMeasures = measures;
    }

    public void updateCellAddress(CubeAddress newAddr) {
        this.mAddr = newAddr;
    }

    public int[] getMeasures() {
        return mMeasures;
    }
    
    /**
     * Example: loc {1,2} and measures {5} give the address text followed by " : [1 2]/[5]"; the
     * measure part is left out when mMeasures is null.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        //Cell address
        sb.append(mAddr.toString());
        sb.append(" : [");
        
        //Cell Location in Result set
        for(int i = 0; i < mCellLoc.length; ++i){
            sb.append(mCellLoc[i]);
            if( i != (mCellLoc.length-1)) UTF16.append(sb, ' ');
        }
        UTF16.append(sb,']');
        
        // Measures
        if (mMeasures != null) {
            sb.append("/[");
            for(int i = 0; i < mMeasures.length; ++i){
                sb.append(mMeasures[i]);
                if( i != (mMeasures.length-1)) UTF16.append(sb, ' ');
            }
            UTF16.append(sb,']');
        }
        
        return sb.toString();
    }
    

}
