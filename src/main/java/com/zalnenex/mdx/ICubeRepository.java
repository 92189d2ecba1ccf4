package com.zalnenex.mdx;

import com.zalnenex.mdx.sql.IJDBCConnection;

import java.io.File;
import java.util.Locale;

/**
 * Implemented by CubeRepositoryInst and returned by CubeRepositoryFactory.instance(). Only getCube
 * and getConnection declare checked CubeException types; failures from the other methods can only
 * be unchecked.
 */
public interface ICubeRepository {

    public abstract ILockManager getLockManager(CubeInstance cube);

    public abstract boolean canLoadMoreCubes();

    /**
     * Return the maximum number of cubes which can be loaded.
     */
    public abstract int getMaxCubes();

    public abstract void logMessage(int level, String message);

    public abstract void logMessage(int level, String message, Throwable t);

    /**
     * @return the CubeInstance object corresponding to the cubeName
     * @throws NoSuchCubeException if cube not found
     * @throws RepositoryException
         * @throws CubeIsNotLoadedException
     */
    public abstract CubeInstance getCube(String name)
        throws CubeException.NoSuchCubeException, CubeException.RepositoryException,
            CubeException.CubeIsNotLoadedException;

    /**
     * Return a database connection.
     * @throws CubeException
     */
    public abstract IJDBCConnection getConnection(CubeInstance cube) throws CubeException;

    /**
     * WHY IS IT THAT getCube and getConnection are throwing exception
     * while getLockManager and canLoadMoreCubes are not?
     * 
     * AND WHY getLockManager() does not take in a cube name or initWithCube(CubeInstance cube)
     * so that we do not hard-code a class instance in the implementation??!!
     */

    public abstract boolean canAccessCube(CubeInstance cube, Object cma);

    /**
     * Root directory for member cache files.
     */
    public abstract File getMemberCacheRootDir();

    /**
     * Locale of the server, as opposed to any per-query locale.
     */
    public abstract Locale getServerLocale();

}
