package com.zalnenex.mdx;

/**
 * Handle from ILockManager; releaseLock ends the hold it represents.
 */
public interface ICubeLock {
    /**
     * Releases the lock.
     *
     */
    public void releaseLock();
    
}
