package com.zalnenex.mdx;

import com.zalnenex.mdx.datamodel.IAxisTuple;

/** Allows for storing names in the cube
 *  and custom member and aggregate properties in the result.
 */
public interface ICubeResultSet {
    
    /**
     * Stores one cell value at the given coordinates.
     */
    public void setResultValue(int[] coords, Object value);
    
    /**
     * Can reject the result size with CubeException.
     */
    public void checkResultSetSize(IAxisTuple[][] axisCoords)
    throws CubeException;

    public void setMetaData(CubeInstance cube, IAxisTuple[][] axisCoords,
            IAxisTuple cellPropertiesCoordinate, PropertyName[] props) throws CubeException;
}
