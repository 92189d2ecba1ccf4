package com.zalnenex.mdx.datamodel;

import java.util.HashSet;

/**
 * This is an entry of the cache index.
 */
public class CubeCacheIdxEntry implements Cloneable {

    private CubeCacheIndex owner;

    /**
     * Operation being performed
     */
    private int oper;

    /**
     * Current step of the operation
     */
    private int step;
    
    /**
     * Key to be cached
     */
    private CubeCacheIdxVal keyValue;

    /**
     * Saved reference value
     */
    private int reference;
    private int childId;
    private int blockNo;
    private int slotNum;

    private CubeCacheUnit cacheUnit;
    
    /**
     * Current level of the access tree
     */
    private int treeLevel;

    /**
     * Blocks on the access path
     */
    private CubeCacheIdxBlock blocks[];

    private int locations[];
    private int splitKeys[];
    private int splitBlkNos[];
    private int levelId;

    private CubeCacheIdxReq cacheReq;
    private HashSet resultSet;
    private int rc;
    private CubeCacheContext cacheContext;

    /*
     * This data member controls whether we collect local and global cache response
     * time and hit/miss rate.
     */
    private boolean localStats;
    private boolean globalStats;
    private long totalMissServiceTime[];
    private long totalReadIO[];
    private long totalIndexHits[];


    /**
     * Kept private so every entry has an owner, which the other methods dereference without
     * checks.
     */
    private CubeCacheIdxEntry() {
    }

    /**
     * Constructor
     *
     * @param owner Object that holds this class (owner of this class)
     */
    protected CubeCacheIdxEntry(CubeCacheIndex owner) {
        this.owner = owner;

        oper = 0;
        step = 0;

        keyValue = new CubeCacheIdxVal(this.owner);

        cacheUnit = null;

        slotNum = -1;
        blockNo = -1;
        reference = -1;
        childId = -1;
        treeLevel = -1;

        // The path arrays stay null until a construct method runs. Until then getPathLength,
        // getTreePathLen and dumpAccessPath fail, while unpinAccessPath returns early.
        blocks = null;

        locations = null;
        splitKeys = null;
        splitBlkNos = null;
        levelId = -1;

        cacheReq = this.owner.produceCacheRequest();

        resultSet = null;

        rc = 0;

        cacheContext = null;

        localStats = globalStats = false;
    }

    /**
     * Clone this class
     */
    protected Object clone() {

        try {
            // super.clone copies fields shallowly. The clone therefore shares blocks, locations,
            // splitKeys and splitBlkNos with the original until a construct method gives it its
            // own arrays.
            CubeCacheIdxEntry cloneEntry = (CubeCacheIdxEntry) super.clone();

            // The key is copied so that changes to the clone's key leave the original's key as it
            // was.
            cloneEntry.keyValue = (CubeCacheIdxVal)this.keyValue.clone();

            // A clone starts with no cache unit and no result set. A construct method must attach
            // a unit before getDimId, getOffset and the other unit accessors are used.
            cloneEntry.cacheUnit = null;

            cloneEntry.cacheReq = (CubeCacheIdxReq)this.cacheReq.clone();
            // The cloned request is pointed at the clone, so work done through it acts on this
            // copy and not on the entry it came from.
            cloneEntry.cacheReq.setContext(cloneEntry);

            cloneEntry.resultSet = null;

            // Only clones get the statistics arrays. An entry made by the constructor leaves them
            // null, so addMissTime, addNumOfHits and the local branch of updateStatistics need a
            // cloned entry. Each array has three levels, indexes 0 to 2.
            cloneEntry.totalMissServiceTime = new long[3];
            cloneEntry.totalReadIO = new long[3];
            cloneEntry.totalIndexHits = new long[3];
            for (int i = 0; i < 3; i++) {
                cloneEntry.totalMissServiceTime[i] = 0;
                cloneEntry.totalReadIO[i] = 0;
                cloneEntry.totalIndexHits[i] = 0;
            }

            return cloneEntry;
        } catch (CloneNotSupportedException e) {
            // Object.clone only throws this for classes that are not Cloneable. It is rethrown
            // unchecked so callers need no catch.
            throw new InternalError(e.toString());
        }

    }

    /**
     * Prepare entry for use when key and CU should be attached
     */
    protected void constructWithKeyAndCU(int oper, int step,
                                         CubeCacheIdxVal key,
                                         CubeCacheUnit cu) {

        // The caller's key and unit are used as given, not copied. Unlike the other two construct
        // methods, this one leaves reference untouched, so a value saved by setReference survives.
        this.oper = oper;
        this.step = step;

        keyValue = key;

        cacheUnit = cu;

        // The path length depends on the operation, and every per-level array below is sized to
        // it.
        int pathLen = this.owner.getPathLength(oper);
        blocks = new CubeCacheIdxBlock[pathLen];

        locations = new int[pathLen];
        splitKeys = new int[pathLen];
        splitBlkNos = new int[pathLen];

        levelId = -1;

        slotNum = -1;
        blockNo = -1;

        rc = 0;

        treeLevel = 0;

        int pl;
        for (pl = 0; pl < pathLen; pl++) {
            blocks[pl] = null;
            // -1 in splitBlkNos makes levelSplitted false. -1 in locations means no slot has been
            // found on that level yet.
            locations[pl] = splitBlkNos[pl] = -1;
            splitKeys[pl] = 0;
        }

        resultSet = null;
    }

    /**
     * Prepare entry for use when key should be attached
     */
    protected void constructWithKeyOnly(int oper, int step,
                                        CubeCacheIdxVal key) {

        this.oper = oper;
        this.step = step;

        keyValue = key;

        // This variant gets a fresh unit, so setDimId and the other unit setters write to the
        // entry's own unit rather than to one the caller holds.
        cacheUnit = new CubeCacheUnit();

        int pathLen = this.owner.getPathLength(oper);
        blocks = new CubeCacheIdxBlock[pathLen];

        locations = new int[pathLen];
        splitKeys = new int[pathLen];
        splitBlkNos = new int[pathLen];

        levelId = -1;
        reference = -1;

        slotNum = -1;
        blockNo = -1;

        rc = 0;

        treeLevel = 0;

        int pl;
        for (pl = 0; pl < pathLen; pl++) {
            blocks[pl] = null;
            locations[pl] = splitBlkNos[pl] = -1;
            splitKeys[pl] = 0;
        }

        // Only this variant collects results. The other two construct methods leave getResultSet
        // returning null.
        resultSet = new HashSet();
    }

    /**
     * Prepare entry for use when CU should be attached
     */
    protected void constructWithCUOnly(int oper, int step,
                                       CubeCacheUnit cu) {

        this.oper = oper;
        this.step = step;

        // The key is not replaced here, so the entry keeps whatever key it held before.
        cacheUnit = cu;

        int pathLen = this.owner.getPathLength(oper);
        blocks = new CubeCacheIdxBlock[pathLen];

        locations = new int[pathLen];
        splitKeys = new int[pathLen];
        splitBlkNos = new int[pathLen];

        levelId = -1;
        reference = -1;

        slotNum = -1;
        blockNo = -1;

        rc = 0;

        treeLevel = 0;

        int pl;
        for (pl = 0; pl < pathLen; pl++) {
            blocks[pl] = null;
            locations[pl] = splitBlkNos[pl] = -1;
            splitKeys[pl] = 0;
        }

        resultSet = null;
    }

    /**
     * Runs from the garbage collector, which ignores an exception thrown here. While probing, the
     * access path is unpinned. Otherwise the owner is expected to be loading, and nothing is
     * unpinned.
     */
    public void finalize() throws CubeCacheIdxException {

        if (owner.isProbing()) {

            unpinAccessPath();
        }
        else {
            // Make sure we are not calling unpin path on entries which doesn't
            // have that unpin aspect
            assert (owner.isLoading());
        }
    }

    public CubeCacheIdxReq getCacheRequest() {
        return cacheReq;
    }

    protected HashSet getResultSet() {
        return resultSet;
    }

    protected CubeCacheUnit getCacheUnit() {
        return cacheUnit;
    }

    /**
     * This function and following three set the control flags
     * localStats and globalStats.  These flags control whether local
     * and global stats are collected.
     */
    public void setLocalStatsOn() {
        localStats = true;
        if (cacheReq != null) {
            cacheReq.setLocalStats(true);
        }

    }

    public void setLocalStatsOff() {
        localStats = false;
        if (cacheReq != null) {
            cacheReq.setLocalStats(false);
        }

    }

    public void setGlobalStatsOn() {
        // Global stats imply local ones, so turning global on also turns local on. Turning global
        // off leaves local as it is.
        setLocalStatsOn();
        globalStats = true;
        if (cacheReq != null) {
            cacheReq.setGlobalStats(true);
        }
    }

    public void setGlobalStatsOff() {
        globalStats = false;
        if (cacheReq != null) {
            cacheReq.setGlobalStats(false);
        }
    }

    protected boolean locStats() {
        return localStats;
    }

    /**
     * Tells whether global cache stat information is collected.
     */
    private boolean globStats() {
        return globalStats;
    }

    /**
     * Get saved reference value
     */
    protected int getReference() {
        return reference;
    }

    /**
     * Save reference value
     */
    protected void setReference(int ref) {
        this.reference = ref;
    }

    /**
     * Obtain key value that belongs to the index entry
     *
     * @return CubeCacheIdxVal Reference to the key value
     */
    protected CubeCacheIdxVal getKeyValue() {
        return keyValue;
    }

    /**
     * Set key value that belongs to the index entry
     *
     * @param key New key value
     */
    protected void setKeyValue(CubeCacheIdxVal key) {
        keyValue = key;
    }

    /**
     * Return hash key that belongs to the index value
     */
    protected int getHashKey() {

        return keyValue.getHashKey();
    }

    /**
     * Set hash key value
     *
     * @param hashKey New hash key value for index entry
     */
    protected void setHashKey(int hashKey) {
        keyValue.setHashKey(hashKey);
    }

    protected void setCacheContext(CubeCacheContext context) {
        cacheContext = context;
    }

    protected boolean isDefaultCacheContext() {
        // setCacheContext must have been called first. With assertions off, a null context fails
        // on the next line instead.
        assert (cacheContext != null) : "Found null cache context in index entry!";

        if (cacheContext.getCubeCache().isDefaultCache(cacheContext)) {
            return true;
        }

        return false;
    }

    protected byte[] getKeyBytes() {

        return keyValue.getKeyBytes();
    }

    /**
     * Check whether this is symbol entry
     */
    protected boolean isSymbolEntry() {

        // The four type checks test disjoint operation codes, so at most one of them is true for a
        // given entry.
        if ((oper == 1) ||
            (oper == 2)) {

            return true;
        }

        return false;
    }

    /**
     * Check whether this is level key entry
     */
    protected boolean isLevelKeyEntry() {

        if ((oper == 5) ||
            (oper == 6)) {

            return true;
        }

        return false;
    }

    /**
     * Check whether this is level key with ID entry
     */
    protected boolean isLevelKeyWithIdEntry() {

        if (oper == 9) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Check whether this is property entry
     */
    protected boolean isPropertyEntry() {

        if ((oper == 7) ||
            (oper == 8)) {

            return true;
        }

        return false;
    }

    protected void setExpectedBlockType(int type) {
        cacheReq.setExpectedBlockType(type);
    }

    protected int getExpectedBlockType() {
        return cacheReq.getExpectedBlockType();
    }

    protected void resetExpectedBlockType() {
        // 0 is the value that clears the expected block type.
        cacheReq.setExpectedBlockType(0);
    }

    /**
     * Retrieve length of full access path
     */
    protected int getPathLength() {
        return blocks.length;
    }

    /**
     * Retrieve length of the upper part of the access path - the tree
     * length
     */
    protected int getTreePathLen() {

        // Full path minus the reference and bucket parts. With a path of 6, a reference part of 1
        // and a bucket part of 2, the tree part is 3.
        return getPathLength() - owner.refPathLength() - owner.bucketPathLength();
    }

    /**
     * Get the current tree level
     */
    protected int getTreeLevel() {
        return treeLevel;
    }

    protected void setTreeLevel(int level) {
        treeLevel = level;
    }

    protected boolean levelSplitted(int level) {

        // Only positive block numbers count as a split, so both the reset value -1 and 0 read as
        // not split.
        return (splitBlkNos[level] > 0 ? true : false);
    }

    protected int getSplitKey(int level) {
        return splitKeys[level];
    }

    protected void setSplitKey(int level, int key) {
        splitKeys[level] = key;
    }

    /**
     * Auxiliary method to get new block number which will be stored
     * on the level the split occurred
     */
    protected int getSplitBlockNo(int level) {
        return splitBlkNos[level];
    }

    /**
     * Auxiliary method to set new block number which will be stored
     * on the level the split occurred
     */
    protected void setSplitBlockNo(int level, int blkNo) {
        splitBlkNos[level] = blkNo;
    }

    protected int getBlockNo() {
        return blockNo;
    }

    protected void setBlockNo(int blockNo) {
        this.blockNo = blockNo;
    }

    protected int getSlotNum() {
        return slotNum;
    }

    protected void setSlotNum(int slotNum) {
        this.slotNum = slotNum;
    }

    /**
     * Retrieve the level id
     */
    protected int getLevelId() {
        return levelId;
    }

    /**
     * Set the level id
     */
    protected void setLevelId(int levelId) {
        // Level ids must lie in 0 to getMaxLevels() - 1. This is only checked with assertions on.
        assert (levelId >= 0 && levelId < owner.getMaxLevels());

        this.levelId = levelId;
    }

    /**
     * Retrieve block from certain level on the access path
     */
    protected CubeCacheIdxBlock getBlockFromPath(int pathLoc) {
        return blocks[pathLoc];
    }

    /**
     * Put block to certain level of the access path
     */
    protected void putBlockOnPath(int pathLoc, CubeCacheIdxBlock block) {

        blocks[pathLoc] = block;
    }

    /**
     * Retrieve number of slot found inside the block found on
     * certain level of the access path
     */
    protected int getLocationFromPath(int pathLoc) {

        return locations[pathLoc];
    }

    /**
     * Put slot number found inside block found on certain level of
     * the access path
     */
    protected void putLocationOnPath(int pathLoc, int where) {

        locations[pathLoc] = where;
    }

    protected int getId() {
        // Reads the id at the current block and slot, so setBlockNo and setSlotNum must be called
        // first. Both are -1 after construction.
        return owner.getRefId(getBlockNo(), getSlotNum());
    }

    protected void setId(int id) {
        owner.setRefId(this, id);
    }

    protected void setChildId(int id) {
        this.childId = id;
    }

    protected int getChildId() {
        return childId;
    }

    protected int getDimId() {
        return cacheUnit.getDimId();
    }

    protected int getMemId() {
        return cacheUnit.getMemId();
    }

    protected void setDimId(int dimId) {
        cacheUnit.setDimId(dimId);
    }

    protected void setMemId(int memId) {
        cacheUnit.setMemId(memId);
    }

    protected long getOffset() {
        return cacheUnit.getOffset();
    }

    protected void setOffset(long offset) {
        cacheUnit.setOffset(offset);
    }

    protected int getSize() {
        return cacheUnit.getSize();
    }

    protected void setSize(int size) {
        cacheUnit.setSize(size);
    }

    /**
     * Obtain index owner object
     */
    protected CubeCacheIndex getOwner() {

        return owner;
    }

    /**
     * Get current operation code
     */
    protected int getOper() {
        return oper;
    }

    /**
     * Set current operation
     */
    protected void setOper(int oper) {
        this.oper = oper;
    }

    /**
     * Get current operation step
     */
    protected int getStep() {
        return step;
    }

    /**
     * Set current operation step
     */
    protected void setStep(int step) {
        this.step = step;
    }

    /**
     * Get result code set previously by current operation
     *
     * @return Result code struct
     */
    protected int getRC() {
        return rc;
    }

    /**
     * Set the result code for the last operation
     *
     * @param resultCode Result code for the operation
     */
    protected void setRC(int resultCode) {
        this.rc = resultCode;
    }

    /**
     * Unpin access path from the index tree
     *
     * @throws CubeCacheIdxException
     */
    protected void unpinAccessPath() throws CubeCacheIdxException {

        // No access path blocks set - nothing to unpin
        if (blocks == null) { return; }

        // Making array of frames from blocks belonging to the access path
        Object containerObj = null;
        // The frames array always has the full path length. Levels with no block leave a null in
        // their position.
        CubeCacheIdxFrame frames[] = new CubeCacheIdxFrame[getPathLength()];
        CubeCacheIdxReq idxCacheReq;
        
        if ((idxCacheReq = getCacheRequest()) == null) {
            // Entry has no request object - produce one
            idxCacheReq = owner.produceCacheRequest();

        }

        // Code 12 overwrites whatever operation the request held before.
        idxCacheReq.setOper(12);

        // Frames are collected in reverse path order
        for (int i = 0, j = getPathLength()-1; j >= 0; i++, j--) {
            CubeCacheIdxBlock block = getBlockFromPath(j);
            if (block != null) { frames[i] = block.getFrame(); }
            else { frames[i] = null; }            
        }
            
        idxCacheReq.setUnpinPathFrames(frames);
        idxCacheReq.execute();
    }

    /**
     * Add miss service time plus 1 to IO's to this entry.
     */
    protected void addMissTime(long missTime,
                               int level) {
        // level selects one of three slots, 0 to 2. Each call adds the time and also counts one
        // read I/O.
        totalMissServiceTime[level] += missTime;
	totalReadIO[level]++;
    }

    /**
     * Add one hit to this entry on the given level.
     */
    protected void addNumOfHits(int level) {
        totalIndexHits[level]++;
    }

    /**
     * Pass local statistics (miss service time, read IO's and number
     * of hits) to the request and, when global stats are on, execute
     * the statistics update request.
     */
    public void updateStatistics() throws CubeCacheIdxException {
        // Local figures are handed to the request before the global update executes, so that
        // request carries them.
        if (locStats() == true) {
            cacheReq.setLocalStatistics(totalMissServiceTime,
                                        totalReadIO,
                                        totalIndexHits);
        }
        
        if ((globStats() == true) && (cacheReq != null)) {
            // Operation code 7 replaces the request's previous operation, just as unpinAccessPath
            // does with 12.
            cacheReq.setOper(7);
            cacheReq.execute();
        }
    }

    /**
     * Dump current access path - for debugging purposes
     */
    protected void dumpAccessPath() {

        System.out.println("Current operation: " + getOper());
        System.out.println("Access path length: " + blocks.length);

        for (int l = 0; l < blocks.length; l++) {

            if (blocks[l] == null)
                System.out.println("Location: " + l + " is empty.");
            else {
                System.out.println("Dumping loc: " + l + ".");
                blocks[l].dumpItOut();
            }
        }
    }
}
