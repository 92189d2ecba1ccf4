/*
 * Carries the state shared by name resolution and verification of a compiled query: the target
 * cube, its cache context, the scoped metadata and a bit mask of the identifier types currently
 * allowed. getCubeCacheContext returns null until setCubeInstance has run, because the cache
 * context is fetched from the execution context only after the cube has been set and locked there.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.executor.ExecutionContext;

public class VerificationContext
{
        CubeInstance mCubeInstance = null;

        /**
         * Starts at 0 from the constructor, and expressions swap in their own mask with
         * setValidIdentTypes and restore the old one it returns.
         */
        int mValidIdentTypes; // bit map
        public VerificationContext(ExecutionContext ec)
        {
            mEc = ec;
            mValidIdentTypes = 0;
        }



        /**
         * Sets the scoped metadata in this context.  This needs to be done before
         * any metadata lookup.
         */
        void setScopedMetadata(ScopedMetadata sm)
        {
                mScopedMetadata = sm;
        }

        ScopedMetadata getScopedMetadata()
        {
                return mScopedMetadata;
        }

        public CubeCacheContext getCubeCacheContext() {
                return mCubeCacheContext;
        }

        /**
         * Sets the target cube instance for this context.  The execution context will
         * also be locked on the instance.
         */
        public void setCubeInstance(CubeInstance ci)
            throws CubeException
        {
                mCubeInstance = ci;
                try{
                    mEc.setAndLockCube(mCubeInstance);
                } catch ( InterruptedException ie) {
                    // An interrupt while waiting for the lock is rethrown as a CubeException. At
                    // that point mCubeInstance is already assigned, but mCubeCacheContext keeps
                    // its previous value.
                    throw new CubeException.UnexpectedException(ie);
                }
                mCubeCacheContext = mEc.getCubeCacheContext();
        }

        public void resolveScopedMetadata(ScopedMetadata sm) throws CubeException {
            setScopedMetadata(sm);
            // Names under the scoped metadata are resolved only when it carries WITH information,
            // and otherwise it is just stored.
            if ( sm.hasWithInfo() )
                sm.ResolveNames(this);
        }

        CubeInstance getCube(){
            return mCubeInstance;
        }

        CubeInstance getCubeInstance()
        {
                return mCubeInstance;
        }

        ScopedMetadata mScopedMetadata;
        ExecutionContext mEc = null;
        private CubeCacheContext mCubeCacheContext = null;

        public int setValidIdentTypes(int validIdentTypes) {
                int oldValidIdentTypes = mValidIdentTypes;
                mValidIdentTypes = validIdentTypes;
                return oldValidIdentTypes;
        }

        public int getValidIdentTypes() {
                return mValidIdentTypes;
        }
}
