package com.zalnenex.mdx.datamodel;

/**
 * A class to contain the results from a cubelet request.
 * 
 */
public class CubeletResult {
    /**
     * For cache hits this is the requested address, which need not equal the cubelet's own
     * address.
     */
    private CubeletAddress mRequestedAddr; ///< The address for which it was called
    private Cubelet mCubelet; ///< The cubelet retrieved from the cache

    ///
    /// \throw CubeException Never
    /// \param addr The readonly address used to retrieve the cubelet
    /// \param cubelet The cubelet material.
    public CubeletResult(CubeletAddress addr, Cubelet cubelet) {
        mRequestedAddr = addr;
        mCubelet = cubelet;
    }

    ///
    /// get the address
    /// \throw CubeException Never
    /// \return The address used to create this object
    public CubeletAddress getAddress() {
        return mRequestedAddr;
    }

    ///
    /// get the cubelet
    /// \throw CubeException Never
    /// \return The cubelet that corresponds to this address
    public Cubelet getCubelet() {
        return mCubelet;
    }
}
