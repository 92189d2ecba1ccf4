/*
 * Lock back end built on one non-fair ReentrantReadWriteLock that every handle it issues shares.
 * getReadLock and getWriteLock each build a handle whose constructor waits, interruptibly, until
 * the matching side of that lock is held, so any returned handle already holds its lock. Each
 * handle also takes an id from a shared counter, and that id drives equality, hashing and trace
 * output. releaseLock unlocks the same lock view the handle acquired.
 */
package com.zalnenex.mdx.util;

import com.zalnenex.mdx.ICubeLock;
import com.zalnenex.mdx.ILockManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RTLockManager implements ILockManager {

    private static final boolean lmtrace = System.getProperty("ABX.lmtrace") != null;
    /**
     * Non-fair mode lets an arriving thread take the lock ahead of queued threads, trading strict
     * ordering for throughput.
     */
    private static final boolean FAIR = false;
    /**
     * Source of handle ids; it is atomic because handles are created from many threads at once.
     */
    private AtomicInteger lockId = new AtomicInteger();
    private String name;

    public void setName(String s) { name = s; }

    public String getName() { return name; }
    
    private ReentrantReadWriteLock mManager = new ReentrantReadWriteLock(FAIR);
    
    public RTLockManager() {
		setName("No_Name");
	}

	@Override
    public ICubeLock getReadLock() throws InterruptedException {
		return new ConcurrentReadLock();
	}
    @Override
    public ICubeLock getWriteLock() throws InterruptedException {
		return new ConcurrentWriteLock();
	}
	
	private abstract class ConcurrentLock implements ICubeLock {
		protected int cLock;
		protected Object cLockObj;
	
		@Override
	    public boolean equals(Object o) {
	        if (this == o) {
	            return true;
	        }
	        if (!(o instanceof RTLockManager.ConcurrentLock)) {
	            return false;
	        }
	        final RTLockManager.ConcurrentLock lock = (RTLockManager.ConcurrentLock) o;
	        return cLock == lock.cLock;
	    }
		@Override
	    public int hashCode() {
	        return cLock;
	    }
	}
	
	public class ConcurrentWriteLock extends ConcurrentLock {
		
		ConcurrentWriteLock() throws InterruptedException {
			super();
			// The id is drawn before waiting, so ids follow the order in which handles were
			// requested, not the order in which locks were granted.
			cLock = lockId.getAndIncrement();
		    cLockObj = mManager.writeLock();
		    // If the thread is interrupted while waiting, lockInterruptibly throws
		    // InterruptedException, the constructor fails and the caller gets no handle, so
		    // nothing needs releasing.
		    if (lmtrace) System.out.println("ConcurrentReadLock: acquires W-lock id: " + getLockId() + " for: " + getName() + ":" + Thread.currentThread().getName());
	        ((ReentrantReadWriteLock.WriteLock) cLockObj).lockInterruptibly();
		    if (lmtrace) System.out.println("ConcurrentReadLock: acquired W-lock id: " + getLockId() + " for: " + getName() + ":" + Thread.currentThread().getName());
		}
		@Override
		public void releaseLock() {
			ReentrantReadWriteLock.WriteLock wlock = (ReentrantReadWriteLock.WriteLock) cLockObj;
			if (lmtrace) System.out.println("ConcurrentReadLock: releases W-lock id: " + getLockId() + " for: " + getName() + ":" + Thread.currentThread().getName());
			// Must run on the thread that acquired the lock, since ReentrantReadWriteLock rejects
			// an unlock from a thread that does not hold it with IllegalMonitorStateException.
			wlock.unlock();
			if (lmtrace) System.out.println("ConcurrentReadLock: released W-lock id: " + getLockId() + " for: " + getName() + ":" + Thread.currentThread().getName());
		}
		public int getLockId() {
			return cLock;
		}
	}
	
	public class ConcurrentReadLock extends ConcurrentLock {
		
		ConcurrentReadLock() throws InterruptedException {
			super();
			cLock = lockId.getAndIncrement();
		    cLockObj = mManager.readLock();
		    // Many threads may hold the read side at once; this waits while another thread holds
		    // the write side.
		    if (lmtrace) System.out.println("ConcurrentReadLock: acquires R-lock id: " + getLockId() + " for: " + getName() + ":" + Thread.currentThread().getName());
	        ((ReentrantReadWriteLock.ReadLock) cLockObj).lockInterruptibly();
		    if (lmtrace) System.out.println("ConcurrentReadLock: acquired R-lock id: " + getLockId() + " for: " + getName() + ":" + Thread.currentThread().getName());
		}
		@Override
		public void releaseLock() {
			ReentrantReadWriteLock.ReadLock rlock = (ReentrantReadWriteLock.ReadLock) cLockObj;
			if (lmtrace) System.out.println("ConcurrentReadLock: releases R-lock id: " + getLockId() + " for: " + getName() + ":" + Thread.currentThread().getName());
			rlock.unlock();
			if (lmtrace) System.out.println("ConcurrentReadLock: released R-lock id: " + getLockId() + " for: " + getName() + ":" + Thread.currentThread().getName());
		}
		public int getLockId() {
			return cLock;
		}
	}

}
