/*
 * Holds the measure values for the cube addresses in one cube region, in a HashMap from
 * CubeAddress to an Object[] of measures. Callers store a whole array per address and read it back
 * whole or one measure at a time. Measure indexes are one-based, and 0 also maps to the first
 * slot. The public mLruNext and mLruPrev links let an owner chain cubelets into a doubly linked
 * list; this class never sets them.
 */
package com.zalnenex.mdx.datamodel;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Set;

public class Cubelet
{
    private CubeCache mCubeCache;
    private CubeletAddress mCubeletAddress;
    private HashMap mMeasureMap;

    /**
     * Neighbours in an LRU list; they are null until set by the code that maintains the list.
     */
    public Cubelet mLruNext;
    public Cubelet mLruPrev;

    public Cubelet(CubeCache cubeCache, CubeletAddress cubeletAddress)
    {
        mCubeCache = cubeCache;
        mCubeletAddress = cubeletAddress;
        mMeasureMap = new HashMap();
    }

    public CubeletAddress getCubeletAddress()
    {
        return mCubeletAddress;
    }

    public CubeCache getCubeModel()
    {
        return mCubeCache;
    }

    public long getNumOccupiedAddresses()
    {
        return mMeasureMap.size();
    }

    public CubeAddress[] getOccupiedAddresses()
    {
        CubeAddress[] occupiedAddresses;
        synchronized (mMeasureMap) {
            occupiedAddresses = new CubeAddress[mMeasureMap.size()];

            // The array is sized inside the same lock, so its length matches the key count that
            // toArray copies.
            mMeasureMap.keySet().toArray(occupiedAddresses);
        }

        return occupiedAddresses;
    }

    // Look up a measure value given the coordinates in the cube along with
    // the measure index.
    public Object lookupMeasure(CubeAddress cubeAddress, int measureIndex)
    {
        // measureIndex of 0 === default measure. (measureIndex off by one so
        // that 0 can be the default. So do the offset.)
        int offsetIdx = (measureIndex == 0) ? 0 : measureIndex - 1;
        Object[] measures = (Object[])mMeasureMap.get (cubeAddress);
        // An unknown address gives null rather than an exception.
        return (measures == null) ?  null : measures[offsetIdx];
    }

    public Object[] lookupMeasures(CubeAddress cubeAddress)
    {
        return (Object[])mMeasureMap.get (cubeAddress);
    }

    public int findNumMeasures(CubeAddress cubeAddress)
    {
        Object[] measures = (Object[])mMeasureMap.get (cubeAddress);
        // The address must already be stored; otherwise the map returns null and reading its
        // length throws NullPointerException.
        return measures.length;
    }

    public void storeMeasure(CubeAddress cubeAddress, Object[] measures)
    {
        mMeasureMap.put(cubeAddress, measures);
    }

    public void printTo(PrintStream out) {
        int n = 1;
        for (CubeAddress addr : ((Set<CubeAddress>)mMeasureMap.keySet())) {
            int nmeasures = findNumMeasures(addr);
            out.print(n++ + ") " + addr.toString() + " = {");
            for (int i = 0; i < nmeasures; i++) {
                // i + 1 converts the zero-based loop counter to lookupMeasure's one-based index,
                // so i = 0 prints slot 0.
                out.print(lookupMeasure(addr, i + 1));
                if (i < nmeasures - 1) {
                    out.print(' ');
                }
            }
            out.println('}');
        }
   }
}
