/*
 * Supplies read and write ICubeLock handles; either request may throw InterruptedException.
 */
package com.zalnenex.mdx;

public interface ILockManager {

    public ICubeLock getWriteLock() throws InterruptedException;

    public ICubeLock getReadLock() throws InterruptedException;
    
}
