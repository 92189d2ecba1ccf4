package com.zalnenex.mdx.datamodel;

/**
 * The thread lock in cube cache index tree making module.
 * <p>
 * The case for atomic lock required in tree making:
 * <ol>
 *   <li> On current level, two threads request a probe which need to create its
 * own tree (branch) under the same non-leaf slot.
 * <li> Without lock, if one thread's creating of its single-path tree is accomplished
 * *before* second thread checks the slot for tree making (empty),
 * the second thread will not detect the existence of newly created tree by the
 * first thread, then it continues to create its own tree, resulting in two different
 * trees on the same slot, one of which will be overridden by the other.
 * </ol>
 * In order to enforce correct behavior, the locks on subdimension files and roots
 * are mandatory, which avoid creating in existing entry resulting in
 * multiple entries.
 * <p>
 * This class provides the methods to check/lock and unlock these structures.
 * <p>
 * The current implementation has two kinds of locks, one for subdimension file
 * lock which ensures dimension file access is performed atomically,
 * and a second for root level which ensures atomic creation of tree.
 * The locks spin until they are acquired and report a time-out error to the
 * owner when waiting too long.
 */
public class CubeCacheIdxLock {
    /**
     * Lock kinds passed as the constructor's kind. Each kind uses only its own flags; the flags of
     * the other kinds stay false or null.
     */
    private static final int fileExtendLock = 1;
    private static final int treeUpdateLock = 2;
    private static final int fileLock = 3;

    private CubeCacheIndex owner;
    private int lockType;
    private int numOfDims;
    private int numOfLevs;
    private boolean initialized;
    // tree locks
    private boolean treeLockActive;
    /**
     * Tree-update flags: one for the index root, and one per dimension and level for level roots
     * and for property roots, indexed [dimId][levId].
     */
    private volatile boolean idxRootLocked;
    private volatile boolean[][] lvlRootLocked;
    private volatile boolean[][] propRootLocked;
    // file lock
    private boolean fileLockActive;
    /**
     * File flags: one for the index file and one per dimension subfile, indexed by dimId.
     */
    private volatile boolean idxFileLocked;
    private volatile boolean[] dimFileLocked;

    /**
     * Constructor.
     */
    protected CubeCacheIdxLock (CubeCacheIndex owner, int kind, boolean active) {
	this.owner = owner;
	initialized = active;
	lockType = kind;
	
	// fileExtendLock allocates no arrays; its only state is the initialized flag.
	if (lockType == fileExtendLock)
	{
	    numOfDims = numOfLevs = -1;
	    idxFileLocked = idxRootLocked = false;
	    fileLockActive = treeLockActive = false;
	    lvlRootLocked = propRootLocked = (boolean[][])null;
	    dimFileLocked = null;
	    initialized = active;
	}
	else if (lockType == treeUpdateLock)
	{
	    idxFileLocked = fileLockActive = initialized = false;
	    dimFileLocked = (boolean[])null;

	    // Arrays are sized once from the owner's dimension and level counts, so every dimId and
	    // levId passed later must stay below these bounds.
	    numOfDims = owner.getNumOfDims();
	    numOfLevs = owner.getMaxLevels();
	    
	    idxRootLocked = false;
	    lvlRootLocked = new boolean [numOfDims][numOfLevs];
	    propRootLocked = new boolean [numOfDims][numOfLevs];
	    for (int dim=0; dim<numOfDims; dim++)
		for (int lev=0; lev<numOfLevs; lev++) {
		    lvlRootLocked[dim][lev] = false;
		    propRootLocked[dim][lev] = false;
		}
	    // Only this kind's flag takes the active argument. While it is false, checkAndLock grants
	    // every request and unlock does nothing.
	    treeLockActive = active;
	}
	else if (lockType == fileLock)
	{
	    idxRootLocked = treeLockActive = initialized = false;
	    lvlRootLocked = propRootLocked = (boolean [][]) null;
	    
	    numOfDims = owner.getNumOfDims();
	    numOfLevs = -1;
	    
	    idxFileLocked = false;
	    dimFileLocked = new boolean [numOfDims];
	    for (int dim=0; dim<numOfDims; dim++)
		dimFileLocked[dim] = false;
	    fileLockActive = active;
	}
	else
	    assert(false) : "Invalid lock type";
    }
    
    /**
     * Checks if the status of requested structure is initialized.
     */
    protected boolean isInitialized () {
	// Each kind reports its own activation flag, which is the one checkAndLock and unlock consult.
	if (lockType == fileExtendLock) return initialized;
	else if (lockType == treeUpdateLock) return treeLockActive;
	else return fileLockActive;
    }
    
    /**
     * Sets the status of structure initialized or not.
     */
    protected void setInit (boolean initState) {
	if (lockType == fileExtendLock)
	    initialized = initState;
	else if (lockType == treeUpdateLock)
	    treeLockActive = initState;
	else
	    fileLockActive = initState;
    }
    
    /**
     * The generic method for requesting specified structure lock status.
     * Here the implementation is very simple now, with several special notices:
     * <br>
     * (1).dimension id is equal to -1 indicates the requesting of *index-level/file*
     * lock, which indicates requesting of exclusive (lock) right on root level of
     * the tree or corresponding index file;
     * <br>
     * (2).dimension id is none -1 with valid value indicates the requesting of
     * the lock on that dimension's file or level root;
     * <br>
     * @param dimId     the dimension ID of the request, can be index-level also
     * @param levId     the level ID of the request, -1 for file locks
     * @param propFlag  the indicator of leaf or property (property value) need to lock.
     *                  If set as true, tells the property root lock is requested.
     *                  This flag is only valid when the last two parameters are valid.
     * @return          true if the lock was acquired or no locking is needed
     */
    private synchronized boolean checkAndLock (int dimId, int levId, boolean propFlag) {
	// The method is synchronized, so the test and the set are one step. Two threads cannot both
	// see a flag as false and both take it.
	if (lockType == fileLock)
	{
	    // An inactive lock grants the request without setting a flag, and unlock skips in the same
	    // way.
	    if (!fileLockActive) return true;
	    
	    // A dimId of -1 selects the index file; any other value must be a valid dimension index.
	    if (dimId == -1)
	    {
		// index root
		if (idxFileLocked) return false;
		else {
		    idxFileLocked = true;
		    return true;
		}
	    }
	    else
	    {
		// none index roots
		assert(dimId>=0) : "Invalid dimension id: "+dimId;
		
		if (dimFileLocked[dimId]) return false;
		else {
		    dimFileLocked[dimId] = true;
		    return true;
		}
	    }
	}
	else
	{
	    // for requesting by peer threads for Probing thread, just return OK
	    if (owner.isProbing() || !treeLockActive) return true;
	    
	    // A dimId of -1 selects the index root, and levId is ignored in that case.
	    if (dimId == -1)
	    {
		// index root
		if (idxRootLocked) return false;
		else {
		    idxRootLocked = true;
		    return true;
		}
	    }
	    else
	    {
		// none index roots
		assert (numOfDims>0);
		assert (numOfLevs>0);
		
		// Property roots and level roots have separate flags. One thread may hold the level root
		// while another holds the property root of the same dimension and level.
		if (propFlag) {
                if (propRootLocked[dimId][levId])
                    return false;
                else {
                    propRootLocked[dimId][levId] = true;
                    return true;
                }
            } else {
                if (lvlRootLocked[dimId][levId])
                    return false;
                else {
                    lvlRootLocked[dimId][levId] = true;
                    return true;
                }
            }
	    }
	} // end of tree update lock or not
    }
    
    /**
     * Generic method for requesting tree/file lock off, using the same parameters
     * as above.
     */
    private void unlock (int dimId, int levId, boolean propFlag) {
	// This clears the flag without checking who set it. Each unlock must pair with the caller's
	// own successful lock, or it releases another thread's hold.
	if (lockType == fileLock)
	{
	    // the lock is not activated at this time
	    if (!fileLockActive) return;
	    
	    if (dimId == -1)
	    {
		// index root
		idxFileLocked = false;
	    }
	    else
	    {
		assert (numOfDims > 0) : "Invalid number of dims: "+numOfDims;
		dimFileLocked[dimId] = false;
	    }
	}
	else
	{
	    // for requesting by peer threads for Probing thread, just return OK
	    if (owner.isProbing() || !treeLockActive) return;

	    if (dimId == -1)
	    {
		// index root
		idxRootLocked = false;
	    }
	    else
	    {
		// none index roots
		assert (numOfDims>0) : "Invalid number of dims: "+numOfDims;
		assert (numOfLevs>0) : "Invalid number of levels: "+numOfLevs;
		
		if (propFlag)
		    propRootLocked[dimId][levId] = false;
		else
		    lvlRootLocked[dimId][levId] = false;
	    }
	} // end of tree update lock or file lock
    }
    
    /**
     * For locking index root in tree update.
     */
    protected void lockIdxRoot () {
	assert (lockType == treeUpdateLock) : "Invalid lock type";

	// Waiting time is counted from before the first attempt. Each failed attempt yields the CPU.
	// Once more than CubeCacheRequest.CACHE_TIMEOUT milliseconds have passed, the owner is told
	// which root is blocked.
	long hotTime = System.currentTimeMillis();
	while (!checkAndLock(-1, -1, false))
	{
	    Thread.yield();

	    // time-out error
	    if ((System.currentTimeMillis()-hotTime) > CubeCacheRequest.CACHE_TIMEOUT)
		owner.setLockTreeTimeoutError (-1, -1, false);
	}
    }
    
    /**
     * For locking level root in tree update.
     */
    protected void lockLvlRoot (int dimId, int levId) {
	assert (lockType == treeUpdateLock) : "Invalid lock type";

	long hotTime = System.currentTimeMillis();
	// This uses the same spin-and-report scheme as the index root, keyed by dimension and level.
	while (!checkAndLock(dimId, levId, false))
	{
	    Thread.yield();
	    
	    // time-out error
	    if ((System.currentTimeMillis()-hotTime) > CubeCacheRequest.CACHE_TIMEOUT)
		owner.setLockTreeTimeoutError (dimId, levId, false);
	}
    }
    
    /**
     * For locking property root in tree update.
     */
    protected void lockPropRoot (int dimId, int levId) {
	assert (lockType == treeUpdateLock) : "Invalid lock type";

	long hotTime = System.currentTimeMillis();
	
	// propFlag is true here, so only the property-root flag is taken, independent of the level
	// root.
	while (!checkAndLock(dimId, levId, true))
	{
	    Thread.yield();
	    
	    // time-out error
	    if ((System.currentTimeMillis()-hotTime) > CubeCacheRequest.CACHE_TIMEOUT)
		owner.setLockTreeTimeoutError (dimId, levId, true);
	}
    }
    
    /**
     * For unlocking index root in tree update.
     */
    protected void unlockIdxRoot () {
	assert(lockType == treeUpdateLock);

	unlock (-1, -1, false);
    }
    
    /**
     * For unlocking level root in tree update.
     */
    protected void unlockLvlRoot (int dimId, int levId) {
	assert(lockType == treeUpdateLock);

	unlock(dimId, levId, false);
    }
    
    /**
     * For unlocking property root in tree update.
     */
    protected void unlockPropRoot (int dimId, int levId) {
	assert(lockType == treeUpdateLock);

	unlock(dimId, levId, true);
    }
    
    /**
     * For index file lock in file access.
     */
    protected void lockIdxFile () {
	assert (lockType == fileLock) : "Invalid lock type";

	long hotTime = System.currentTimeMillis();
	// The index file is requested as dimId -1. File locks have no level, so levId is -1.
	while (!checkAndLock(-1, -1, false))
	{
	    Thread.yield();

	    // time-out error
	    if ((System.currentTimeMillis()-hotTime) > CubeCacheRequest.CACHE_TIMEOUT)
		owner.setLockFileTimeoutError (-1);
	}
    }
    
    /**
     * Locking the dimension subfile for file access.
     *
     * @param dimId    the dimension id
     */
    protected void lockDimFile (int dimId) {
	assert (lockType == fileLock) : "Invalid lock type";

	long hotTime = System.currentTimeMillis();
	// File locks have no level, so levId is -1. dimId must be a valid dimension index.
	while (!checkAndLock(dimId, -1, false))
	{
	    Thread.yield();
	    
	    // time-out error
	    if ((System.currentTimeMillis()-hotTime) > CubeCacheRequest.CACHE_TIMEOUT)
		owner.setLockFileTimeoutError (dimId);
	}
    }
    
    /**
     * For unlocking index file in file access.
     */
    protected void unlockIdxFile () {
	assert(lockType == fileLock) : "Invalid lock type";

	unlock (-1, -1, false);
    }
    
    /**
     * For unlocking dimension file in file access.
     *
     * @param dimId     the dimension id
     */
    protected void unlockDimFile (int dimId) {
	assert(lockType == fileLock) : "Invalid lock type";
	
	unlock (dimId, -1, false);
    }

}
