/*
 * Placeholder ICubeRepository, and the one CubeRepositoryFactory falls back to: every method
 * throws RuntimeException, so it only fills the interface type, and any real use of it fails at
 * the first call.
 */
package com.zalnenex.mdx;

import com.zalnenex.mdx.sql.IJDBCConnection;

import java.io.File;
import java.util.Locale;

public class CubeRepositoryInst implements ICubeRepository {

    /**
     * This cube repository does not support cube definition,
     * caching, loading, unloading etc.  So all the methods in this
     * ICubeRepository remain not implemented.
     */
    public boolean canLoadMoreCubes() {
        throw new RuntimeException("Not implemented");
    }

    public boolean canAccessCube(CubeInstance cube, Object cma) {
        throw new RuntimeException("canAccessCube is not implemented.");
    }

    public ILockManager getLockManager(CubeInstance cube) {
        throw new RuntimeException("Not implemented");
    }

    public int getMaxCubes() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Even logging throws, so code that logs through the default repository fails as well.
     */
    public void logMessage(int level, String message) {
        throw new RuntimeException("Not implemented");
    }

    public void logMessage(int level, String message, Throwable e) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Callers that catch only the declared CubeException subtypes will not catch this unchecked
     * RuntimeException.
     */
    public CubeInstance getCube(String cubeName) throws CubeException.NoSuchCubeException, CubeException.RepositoryException {
        throw new RuntimeException("Not implemented");
    }

    public IJDBCConnection getConnection(CubeInstance cube) throws CubeException {
        throw new RuntimeException("Not implemented");
    }

    public File getMemberCacheRootDir() {
        throw new RuntimeException("Not implemented");
    }

    public Locale getServerLocale() {
        throw new RuntimeException("Not implemented");
    }

}
