/*
 * Hands out read and write locks for one named resource through one of two back ends chosen at
 * construction: an RTLockManager loaded by class name, or a UtilReadWriteLockManager. The
 * UtilReadWriteLockManager is used on runtimes whose version starts with 1.0. to 1.4., or when
 * loading the RTLockManager fails. Exactly one of nManager and oManager is set once construction
 * ends, and getReadLock and getWriteLock route through whichever it is. On the old back end, the
 * inner ReadLock and WriteLock block in their constructors until oManager grants a ticket, then
 * hand that ticket back on releaseLock. A caller must release each lock it gets once, through
 * releaseLock.
 */
package com.zalnenex.mdx.util;

import com.zalnenex.mdx.ICubeLock;
import com.zalnenex.mdx.ILockManager;

public class CubeLockManager implements ILockManager {

    /**
     * Tracing is on whenever the ABX.lmtrace system property is set, whatever its value, and it
     * only adds console output.
     */
    private static final boolean lmtrace = System.getProperty("ABX.lmtrace") != null;
    private String name;

    /**
     * Also renames the RT back end so its trace lines show the same name; the old back end keeps
     * no name of its own.
     */
    public void setName(String s) { 
		name = s; 
		if (nManager != null) {
			((RTLockManager) nManager).setName(s);
		}
	}

    public String getName() { return name; }

    // Runtimes before 1.5 lack java.util.concurrent, so they use the old lock manager
    private static boolean isOldRT() {
        // Matches by prefix only, so for example "1.4.2" selects the old manager while "1.5.0"
        // does not.
        final String version = System.getProperty("java.version");
        return (version.startsWith("1.4.") || version.startsWith("1.3.") || version.startsWith("1.2.") ||
                version.startsWith("1.1.") || version.startsWith("1.0."));
    }
    
    private UtilReadWriteLockManager oManager = null;
    private ILockManager nManager = null;
    
    public CubeLockManager() {
		this("No_Name");
	}
	
	/**
	 * Any exception from loading or instantiating the class, including a failed cast to
	 * ILockManager, leaves nManager null, and the code below then falls back to the old manager
	 * with a warning on standard error.
	 */
	public CubeLockManager(String name) {
		if (isOldRT()) {
			oManager = new UtilReadWriteLockManager();
		}
		else {
			try {
				nManager = (ILockManager) Class.forName("com.zalnenex.mdx.util.RTLockManager").newInstance();
			}
			catch (Exception _e) { /* fall back to the old lock manager below */ }
			if (nManager == null) {
				oManager = new UtilReadWriteLockManager();
				System.err.println("CubeLockManager: RT lock manager creation failed, using old lock manager!");
			}
		}
		if (lmtrace) {
			if (nManager != null) {
				System.out.println("CubeLockManager: created RT lock mgr.");
			}
			else if (oManager != null) {
				System.out.println("CubeLockManager: created old lock mgr.");
			}
			else  {
				System.out.println("CubeLockManager: no lock mgr created.");
			}
		}
		// Runs last so the name also reaches nManager, which is only set above.
		setName(name);
	}

	@Override
    public ICubeLock getReadLock() throws InterruptedException {
		ICubeLock rlock = null;
		if (nManager != null) {
			if (lmtrace) System.out.println("CubeLockManager: RT acquires R-lock for: " + getName() + ":" + Thread.currentThread().getName());
			rlock = nManager.getReadLock();
			if (lmtrace) System.out.println("CubeLockManager: RT acquired R-lock for: " + getName() + ":" + Thread.currentThread().getName());
		}
		else {
			if (lmtrace) System.out.println("CubeLockManager: acquires R-lock for: " + getName() + ":" + Thread.currentThread().getName());
			// ReadLock's constructor blocks in oManager.beginRead until no writer is active and no
			// older write request waits, so the handle returned already holds the lock.
			rlock = new ReadLock();
			if (lmtrace) System.out.println("CubeLockManager: acquired R-lock for: " + getName() + ":" + Thread.currentThread().getName());
		}
		return rlock;
	}
    @Override
    public ICubeLock getWriteLock() throws InterruptedException {
		ICubeLock wlock = null;
		if (nManager != null) {
			if (lmtrace) System.out.println("CubeLockManager: RT acquires W-lock for: " + getName() + ":" + Thread.currentThread().getName());
			wlock = nManager.getWriteLock();
			if (lmtrace) System.out.println("CubeLockManager: RT acquired W-lock for: " + getName() + ":" + Thread.currentThread().getName());
		}
		else {
			if (lmtrace) System.out.println("CubeLockManager: acquires W-lock for: " + getName() + ":" + Thread.currentThread().getName());
			// WriteLock's constructor blocks in oManager.beginWrite until this request heads the
			// write queue and no readers remain.
			wlock = new WriteLock();
			if (lmtrace) System.out.println("CubeLockManager: acquired W-lock for: " + getName() + ":" + Thread.currentThread().getName());
		}
		return wlock;
	}
	
	/**
	 * Lock handle for the old back end; mLock holds the ticket from beginRead or beginWrite, and
	 * releaseLock passes it back to oManager.
	 */
	private abstract class Lock implements ICubeLock {
		protected int mLock;
	
		@Override
	    public boolean equals(Object o) {
	        if (this == o) {
	            return true;
	        }
	        if (!(o instanceof CubeLockManager.Lock)) {
	            return false;
	        }
	        final CubeLockManager.Lock lock = (CubeLockManager.Lock) o;
	        // Two handles are equal when they carry the same ticket, whether read or write, which
	        // keeps hashCode consistent with equals.
	        return mLock == lock.mLock;
	    }
		@Override
	    public int hashCode() {
	        return mLock;
	    }
	}
	
	private class WriteLock extends Lock {
		
		WriteLock() throws InterruptedException {
			super();
		    mLock = oManager.beginWrite();
		}
		@Override
		public void releaseLock() {
			if (lmtrace) System.out.println("CubeLockManager: releases W-lock for: " + getName() + ":" + Thread.currentThread().getName());
			// Passes the ticket back; while this write is held, its ticket is the one endWrite
			// expects at the head of the write queue.
			oManager.endWrite(mLock);
			if (lmtrace) System.out.println("CubeLockManager: released W-lock for: " + getName() + ":" + Thread.currentThread().getName());
		}
	}
	
	private class ReadLock extends Lock {
		
		ReadLock() throws InterruptedException {
			super();
		    mLock = oManager.beginRead();
		}
		@Override
		public void releaseLock() {
			if (lmtrace) System.out.println("CubeLockManager: releases R-lock for: " + getName() + ":" + Thread.currentThread().getName());
			oManager.endRead(mLock);
			if (lmtrace) System.out.println("CubeLockManager: released R-lock for: " + getName() + ":" + Thread.currentThread().getName());
		}
	}
	
	public static void main(String[] args) {
		new CubeLockManager().go(args);
	}

	/**
	 * Runs on one thread: takes and releases a read lock, then a write lock; an interrupt leaves
	 * the handle null, so an error is printed instead of a release.
	 */
	public void go(String[] args) {
		ICubeLock rlock = null;
		try {
			rlock = getReadLock();
		}
		catch (InterruptedException _x) {
			System.out.println("CubeLockManager: R-lock interrupted!");
		}
		if (rlock != null) {
			rlock.releaseLock();
		}
		else {
			System.out.println("CubeLockManager: R-lock error.");
		}
		ICubeLock wlock = null;
		try {
			wlock = getWriteLock();
		}
		catch (InterruptedException _x) {
			System.out.println("CubeLockManager: W-lock interrupted!");
		}
		if (wlock != null) {
			wlock.releaseLock();
		}
		else {
			System.out.println("CubeLockManager: W-lock error.");
		}
	}

}
