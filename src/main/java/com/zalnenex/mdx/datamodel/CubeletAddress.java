package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.ibm.icu.text.UTF16;

/** Composite datastructure for one region in an OLAP cube. An OLAP cube is
    subdivided in chunks which geographically are one unit along each dimemsion
    -- think of it as a warehouse which has been tiled, one tile per region.
 */

public class CubeletAddress extends CubeAddress
{
    /** Is any coordinate along an particular axis in the address a slice?
        Actually a boolean is stored which is true if the element at the
        coordinate is in the slicer (e.g. First*Year) and false else.
    */
    public boolean[] mIsSlicer; // XXX: memory alloc--optimimize into bits?

    /**
     * Keeps the given slicer array by reference. It must be at least as long as coords.
     */
    public CubeletAddress(int [] coords, boolean[] isSlicer)
    {
        super(coords);
        mIsSlicer = isSlicer;
    }

    public CubeletAddress(CubeletAddress otherAddr) {
        super(otherAddr);
        // Copies the slicer flags, so the two addresses can change independently.
        mIsSlicer = new boolean [otherAddr.mIsSlicer.length];
        System.arraycopy(otherAddr.mIsSlicer, 0, mIsSlicer, 0 , mIsSlicer.length);
    }

    /** Return a string representation this coordinate addressing scheme using
        the unique names of the members.
    */
    public String toString(CubeCache cubeModel, boolean showSlicer)
    {
        final DimHierarchy[] dimModels = cubeModel.getDimensions();
        final StringBuffer buf = new StringBuffer();

        for (int i = 0; i < mAddress.length; i++) {
            final int currIdx = mAddress[i];

            try {
                buf.append(i == 0 ? "<" : ", ");
                // A coordinate of -1 prints as <default>. A member that fails to resolve leaves
                // only its separator in the output.
                buf.append(currIdx == -1 ? "<default>" :
                           dimModels[i].
                           lookupMember(cubeModel.getDefaultCacheContext(), currIdx).
                           getUniqueName());
            } catch (CubeException pex) {
                // No-op - members that cannot be resolved are left out
            }

            if (showSlicer) {
                // Non-slicer coordinates get a .* suffix.
                buf.append(mIsSlicer[i] ? "" : ".*");
            }
        }

        UTF16.append(buf, '>');
        return buf.toString();
    }

    /** Return a string representation this coordinate addressing scheme using
        the unique names of the members.
    */
    public String toString(CubeCache cubeModel)
    {
        return this.toString(cubeModel, true);
    }

    /**
     * Sums the coordinates that are not slicers.
     */
    public int hashCode() {
        // Slicer coordinates add 0. For example, coords {3, 7} with slicer {true, false} hash to
        // 7. Equal addresses always hash alike, since equals compares every coordinate and flag.
        int sumCode = 0;
        for (int i = 0; i < mAddress.length; i++) {
            sumCode += (mIsSlicer[i]) ? 0 : mAddress[i];
        }
        return sumCode;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof CubeletAddress) {
            CubeletAddress other = (CubeletAddress) o;
            int n = this.mAddress.length;
            if (n != other.mAddress.length) {
                return false;
            }
            // Flags are compared too, so the same coordinates with different slicer flags are
            // different keys.
            for (int i = 0; i < n; i++) {
                if ((this.mAddress[i] != other.mAddress[i]) ||
                     this.mIsSlicer[i] != other.mIsSlicer[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
