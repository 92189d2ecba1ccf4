package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.MDXConfig;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Block-structured index over the cube and dimension files. Its trees are the symbol tree, plus
 * one level-key tree and one property tree for each dimension level. Tree leaves point to key
 * buckets, and reference blocks map ids to locations. Tree and bucket blocks are always addressed
 * with CUBE_DIM_NUMBER; reference blocks are addressed with the dimension id of the unit.
 */
public class CubeCacheIndex {

	// index block types

	protected static final int CUBE_IDX_DUMMY = 0; // default invalid type
	protected static final int CUBE_IDX_EMPTY = 1; // block is free
	protected static final int CUBE_IDX_HEAD = 2; // block is head block
	protected static final int CUBE_IDX_REFS = 3; // block is reference block
	protected static final int CUBE_IDX_TREE = 4; // block is tree block
	protected static final int CUBE_IDX_BUCKET = 5; // block is key bucket

	// key search results

	protected static final int IDX_KEY_NF = -1; // index entry was not found
	protected static final int IDX_KEY_FND = 0; // index entry was found
	protected static final int IDX_KEY_DUP = 1; // duplicate index entry
	protected static final int IDX_MAX_VAL = 2; // key is beyond the last key

	// index operations

	protected static final int CUBE_DUMMY_OPER = 0; // no operation
	protected static final int CUBE_IDX_PUT = 1; // add a symbol
	protected static final int CUBE_IDX_GET = 2; // get a symbol
	protected static final int CUBE_ID_PUT = 3; // add a cube id
	protected static final int CUBE_ID_GET = 4; // get a cube id
	protected static final int CUBE_LVL_PUT = 5; // add a dimension level key
	protected static final int CUBE_LVL_GET = 6; // get a dimension level key
	protected static final int CUBE_PROP_PUT = 7; // add a dimension level prop
	protected static final int CUBE_PROP_GET = 8; // get a dimension level prop
	protected static final int CUBE_LVL_ID_GET = 9; // get id for dimension key
	                                                // level

	// index steps

	protected static final int CUBE_IDX_DUMMY_STEP = 0;
	protected static final int CUBE_IDX_LOOKUP = 1;
	protected static final int CUBE_IDX_INSERT = 2;
	protected static final int CUBE_IDX_SPLIT = 4; // split block information
	protected static final int CUBE_IDX_LOCATION = 8; // cross reference location
	protected static final int CUBE_IDX_REFERENCE = 16; // cross reference id

	// locks

	protected static final int CUBE_IDX_EXTEND_LOCK = 1; // file extension lock
	protected static final int CUBE_IDX_TREE_LOCK = 2; // tree root lock
	protected static final int CUBE_IDX_FILE_LOCK = 3; // files lock

	// cache request command codes

	protected static final int idxCacheNoOp = 0; // empty operation
	protected static final int idxPinBlock = 1; // request block to be pinned
	protected static final int idxUnpinBlock = 2; // request block to be
	                                              // unpinned
	protected static final int idxAddToFree = 3; // explicitly insert block to
	                                             // free list
	protected static final int idxAddToUsed = 4; // explicitly insert block to
	                                             // used list
	protected static final int idxFlushCache = 5; // free all unpinned/modified
	                                              // blocks
	protected static final int idxShrinkCache = 6; // decrease cache size based
	                                               // on current conditions
	protected static final int idxShrinkCacheQuery = 13; //decrease cache size based on info obtained from a query.
	protected static final int idxStatsUpdate = 7; // update cache statistics
	                                               // (request count, hits,
	                                               // misses)
	protected static final int idxInvalidate = 11; // invalidate cache frame
	protected static final int idxTermCache = 10; // terminate cache

	protected static final int idxUnpinBlockPath = 12;// unpin objid path

	// header descriptor

	protected static final int MAX_HEAD_BLOCKS = 256;
	protected static final int HEAD_BLOCK_NUMBER = 0; // number of head block
	/**
	 * -1 stands for the cube itself in object-id and level-id arguments.
	 */
	protected static final int CUBE_DIM_NUMBER = -1; // object id of the cube
	                                                 // itself
	protected static final int MIN_BLOCK_SIZE = 8192;
	private static final int MAX_BLOCK_SIZE = 65536;

	// index tree config

	private static final int MIN_INIT_SIZE = 16; // min index tree init size
	private static final int DEFAULT_EXT_SIZE = 16; // default tree extension
	                                                // size

	private CubeCacheIdxVal dummyKeyValue; // template for key values
	private CubeCacheIdxEntry dummyKeyEntry; // template for key entries

	private CubeCacheIndexHandle idxHandle;

	private CubeCacheIdxCommon idxCache;
	private CubeCacheIdxHead idxHead; // index file head block

	private int blockSize;
	private int initSize; // tree initialize if new file
	private int extSize; // block to extend file

	private CubeCacheIdxLock fileExtensionLock; // set lock file
	private CubeCacheIdxLock treeLock; // data tree lock
	private CubeCacheIdxLock fileLock; // hashtable and file locks


	/* Return the cache index handle. */

	protected CubeCacheIndexHandle getHandle() {
		return idxHandle;
	}

	/* Return the size of a block. */

	protected int getBlockSize() {
		return blockSize;
	}

	/* Return the initialize file size. */

	protected int getInitSize() {
		return initSize;
	}

	/* Return the extend file size. */

	protected int getExtendSize() {
		return extSize;
	}

	/* Path lengths of the different trees. */

	protected int idxPathLength() {
		return getIdxDepth() + 1;
	}

	protected int lvlPathLength() {
		return idxHead.getMaxLvlHeight() + 1;
	}

	protected int propPathLength() {
		return idxHead.getMaxPropHeight() + 1;
	}

	protected int refPathLength() {
		return 1;
	}

	protected int bucketPathLength() {
		return 1;
	}

	protected int getMinPathLength() {
		int rfl = refPathLength();
		return rfl;
	}

	protected int getMaxPathLength() {
		// Longest descent, as one reference block, the deepest of the three trees and one bucket.
		// Tree heights of 2, 4 and 1 give path lengths 3, 5 and 2, so the result is 1 + 5 + 1 = 7.
		int max = idxPathLength();
		if (lvlPathLength() > max)
			max = lvlPathLength();
		if (propPathLength() > max)
			max = propPathLength();
		return refPathLength() + max + bucketPathLength();
	}

	protected int getPathLength(int type) {

		int pathLength = 0;
		// Id operations touch only a reference block, so their path length is 1. Every other
		// operation adds its tree and a bucket. An unknown type fails the assertion, or returns 0
		// when assertions are off.
		switch (type) {

			case CUBE_IDX_PUT:
			case CUBE_IDX_GET:

				pathLength = refPathLength() + idxPathLength()
				        + bucketPathLength();

				break;

			case CUBE_ID_PUT:
			case CUBE_ID_GET:
				pathLength = refPathLength();
				break;

			case CUBE_LVL_PUT:
			case CUBE_LVL_GET:
			case CUBE_LVL_ID_GET:
				
				pathLength = refPathLength() + lvlPathLength()
				        + bucketPathLength();
				break;

			case CUBE_PROP_PUT:
			case CUBE_PROP_GET:

				pathLength = refPathLength() + propPathLength()
				        + bucketPathLength();
				break;

			default:
				assert false;
		}

		return pathLength;
	}

	/* Return the file descriptor. */

	protected RandomAccessFile getFile(int objectId) {
		return idxHandle.getIdxFD(objectId);
	}

	/* Return the number of dimensions. */

	protected int getNumOfDims() {
		return idxHandle.getNumOfDims();
	}

	/* Return the number of levels. */

	protected int getMaxLevels() {
		return idxHandle.getMaxLevels();
	}

	/* Return the number of levels for a dim. */

	protected int getDimNumOfLevels(int dimId) {
		return idxHandle.getDimNumOfLevels(dimId);
	}

	/*
	 * Return an index buffer frame container from the cache.
	 */

	protected CubeCacheIdxFrame produceCacheFrame() {
		return idxCache.produceIdxBufferFrame();
	}

	protected CubeCacheIdxBlock produceDummyBlock() {
		return idxCache.produceDummyBlock();
	}

	protected CubeCacheIdxReq produceCacheRequest() {
		return idxCache.produceCacheRequest();
	}

	// private block use only

	protected CubeCacheIdxVal produceKeyValue() {
		// Every key value and entry is a clone of the template made in the constructor.
		return (CubeCacheIdxVal) dummyKeyValue.clone();
	}

	protected CubeCacheIdxEntry produceKeyEntry() {
		return (CubeCacheIdxEntry) dummyKeyEntry.clone();
	}

	protected CubeCacheIdxVal produceKeyValueWithString(String stringVal,
	        int symbolFactor) throws CubeCacheIdxException {
		CubeCacheIdxVal keyValue = produceKeyValue();
		keyValue.constructWithString(this, stringVal, symbolFactor);
		return keyValue;
	}

	protected CubeCacheIdxVal produceGenericKeyValue(Object[] keyArray,
	        int symbolFactor) throws CubeCacheIdxException {
		CubeCacheIdxVal keyValue = produceKeyValue();
		keyValue.constructGeneric(this, keyArray, symbolFactor);
		return keyValue;
	}

	protected CubeCacheIdxVal reproduceGenericKeyValue(byte[] buf, int tabIndex,
	        int size) throws CubeCacheIdxException {
		CubeCacheIdxVal keyValue = produceKeyValue();
		keyValue.reconstructGeneric(this, buf, tabIndex, size);
		return keyValue;
	}

	protected CubeCacheIdxEntry produceEntryWithKeyAndCU(int mode,
	        int pathFlag, CubeCacheIdxVal keyValue, CubeCacheUnit cubeUnit) {
		CubeCacheIdxEntry keyEntry = produceKeyEntry();
		keyEntry.constructWithKeyAndCU(mode, pathFlag, keyValue, cubeUnit);
		return keyEntry;
	}

	protected CubeCacheIdxEntry produceEntryWithKeyOnly(int mode, int pathFlag,
	        CubeCacheIdxVal keyValue) {
		CubeCacheIdxEntry keyEntry = produceKeyEntry();
		keyEntry.constructWithKeyOnly(mode, pathFlag, keyValue);
		return keyEntry;
	}

	protected CubeCacheIdxEntry produceEntryWithCUOnly(int mode, int pathFlag,
	        CubeCacheUnit cubeUnit) {
		CubeCacheIdxEntry keyEntry = produceKeyEntry();
		keyEntry.constructWithCUOnly(mode, pathFlag, cubeUnit);
		return keyEntry;
	}

	/*
	 * Convert a block number and slot number into a reference id.
	 */

	protected int getRefId(int blockNo, int slotNo) {
		// Converts a block and slot into one reference id, using (blockSize - 8) / 16 entries per
		// block. With 8192-byte blocks that is 8184 / 16 = 511, so block 2, slot 5 gives 2 * 511 +
		// 5 = 1027. The slot must be below the per-block count, or the id runs into the next
		// block.
		int entryIdx = (getBlockSize() - 8) / 16;
		return (blockNo * entryIdx) + slotNo;
	}

	/*
	 * Split a reference id into block number and slot number.
	 */

	protected void setRefId(CubeCacheIdxEntry idxEntry, int refLocation) {

		// Inverse of getRefId, using the same per-block count. With 8192-byte blocks, 1027 / 511 =
		// 2 and 1027 - 1022 = 5, giving block 2, slot 5. The block size must not change between
		// the two calls.
		int entryIdx = (getBlockSize() - 8) / 16;
		int bNo = refLocation / entryIdx;
		int sNo = refLocation - (bNo * entryIdx);

		idxEntry.setBlockNo(bNo);
		idxEntry.setSlotNum(sNo);
	}

	/* Return the index head firstFree value. */

	protected int getFirstFree() {
		return idxHead.getFirstFree();
	}

	/* Set the index head firstFree value. */

	protected void setFirstFree(int value) {

		idxHead.setFirstFree(value);
	}

	/* Return the index head freeSize value. */

	protected int getFreeSize() {
		return idxHead.getFreeSize();
	}

	/* Set the index head freeSize value. */

	protected void setFreeSize(int value) {

		idxHead.setFreeSize(value);
	}

	/* Get the current size of the index. */

	protected int getCurrentSize() {
		return idxHead.getCurrentSize();
	}

	/* Set the current size of the index. */

	protected void setCurrentSize(int value) {

		idxHead.setCurrentSize(value);
	}

	/* Get the current size of the index for supplied block type. */
	protected int getCurrentSize(int blockType) {

		return idxHead.getCurrentSize(blockType);
	}

	/* Set the current size of the index for supplied block type. */
	protected void setCurrentSize(int blockType, int value) {

		idxHead.setCurrentSize(blockType, value);
	}

	/*
	 * Index data for symbol tree. Return the current size of the symbol tree
	 * index.
	 */

	protected int getCurrentSymbTreeSize() {
		return idxHead.getCurrentSymbolTreeSize();
	}

	/*
	 * Index data for symbol tree. Set the current size of the symbol tree index.
	 */

	protected void setCurrentSymbTreeSize(int value) {
		idxHead.setCurrentSymbolTreeSize(value);
	}

	/*
	 * Index data for symbol slot bucket. Return the current size of the symbol
	 * slot bucket index.
	 */

	protected int getCurrentSymbBucketSize() {
		return idxHead.getCurrentSymbolBucketSize();
	}

	/*
	 * Index data for symbol slot bucket. Set the current size of the symbol slot
	 * bucket index.
	 */

	protected void setCurrentSymbBucketSize(int value) {
		idxHead.setCurrentSymbolBucketSize(value);
	}

	/* Return the current size of the dimension level tree. */

	protected int getCurrentLvlKeySize(int dimId, int levelId) {
		return idxHead.getCurrentLvlKeySize(dimId, levelId);
	}

	/* Set the current size of the dimension level tree. */

	protected void setCurrentLvlKeySize(int dimId, int levelId, int value) {
		idxHead.setCurrentLvlKeySize(dimId, levelId, value);
	}

	/* Return the current size of the dimension property level tree. */

	protected int getCurrentuPropKeySize(int dimId, int levelId) {
		return idxHead.getCurrentPropKeySize(dimId, levelId);
	}

	/* Set the current size of the dimension property level tree. */

	protected void setCurrentPropKeySize(int dimId, int levelId, int value) {
		idxHead.setCurrentPropKeySize(dimId, levelId, value);
	}

	/* Return the current size of the dimension level bucket. */

	protected int getCurrentLvlBucketSize(int dimId, int levelId) {
		return idxHead.getCurrentLvlBucketSize(dimId, levelId);
	}

	/* Set the current size of the dimension level bucket. */

	protected void setCurrentLvlBucketSize(int dimId, int levelId, int value) {
		idxHead.setCurrentLvlBucketSize(dimId, levelId, value);
	}

	/* Return the current size of the dimension property level bucket. */

	protected int getCurrentPropBucketSize(int dimId, int levelId) {
		return idxHead.getCurrentPropBucketSize(dimId, levelId);
	}

	/* Set the current size of the dimension property level bucket. */

	protected void setCurrentPropBucketSize(int dimId, int levelId, int value) {
		idxHead.setCurrentPropBucketSize(dimId, levelId, value);
	}

	/*
	 * Set the index level key scaling factor.
	 */

	protected void setLevelKeyScalingFactor(int[][] table) {
		idxHead.setLvlKeyScalingFactor(table);
	}

	/*
	 * Set the index symbol key scaling factor.
	 */

	protected void setSymbolKeyScalingFactor(int value) {
		idxHead.setSymbolKeyScalingFactor(value);
	}

	/* Return the current index symbol tree root block number. */

	private int getIdxRoot() {
		return idxHead.getRootBlock(CUBE_DIM_NUMBER, CUBE_DIM_NUMBER,
		        false);
	}

	/*
	 * Return the current dimension level key tree or property tree root block
	 * number.
	 */

	private int getLvlRoot(int dimId, int levelId) {
		return idxHead.getRootBlock(dimId, levelId, false);
	}

	private int getPropRoot(int dimId, int levelId) {
		return idxHead.getRootBlock(dimId, levelId, true);
	}

	/* Set the index symbol file tree root block number. */

	private void setIdxRoot(int value) {
		idxHead.setRootBlock(CUBE_DIM_NUMBER, CUBE_DIM_NUMBER, value,
		        false);
	}

	private void setLvlRoot(int dimId, int levelId, int value) {

		idxHead.setRootBlock(dimId, levelId, value, false);
	}

	private void setPropRoot(int dimId, int levelId, int value) {

		idxHead.setRootBlock(dimId, levelId, value, true);
	}

	/* Return the current tree depth for the cube index. */

	protected int getIdxDepth() {
		return idxHead.getTreeHeight(CUBE_DIM_NUMBER, CUBE_DIM_NUMBER,
		        false);
	}

	/*
	 * Return the current tree depth for the dimension level key tree or
	 * property tree.
	 */

	protected int getLvlDepth(int dimId, int levelId) {
		return idxHead.getTreeHeight(dimId, levelId, false);
	}

	protected int getPropDepth(int dimId, int levelId) {
		return idxHead.getTreeHeight(dimId, levelId, true);
	}

	/* Set the tree depth for the cube index. */

	private void setIdxDepth(int value) {
		idxHead.setTreeHeight(CUBE_DIM_NUMBER, CUBE_DIM_NUMBER, value,
		        false);
	}

	/*
	 * Set the tree depth for the dimension level key tree or property tree.
	 */

	private void setLvlDepth(int dimId, int levelId, int value) {
		idxHead.setTreeHeight(dimId, levelId, value, false);
	}

	private void setPropDepth(int dimId, int levelId, int value) {
		idxHead
		        .setTreeHeight(dimId, levelId, value, true);
	}

	/* Return the current number of keys for the cube index symbol tree. */

	private int getNumOfIdxKeys() {
		return idxHead.getNumOfKeys(CUBE_DIM_NUMBER, CUBE_DIM_NUMBER,
		        false);
	}

	/*
	 * Return the current number of keys for the dimension level key tree or
	 * property tree.
	 */

	private int getNumOfLvlKeys(int dimId, int levelId) {
		return idxHead.getNumOfKeys(dimId, levelId, false);
	}

	private int getNumOfPropKeys(int dimId, int levelId) {
		return idxHead.getNumOfKeys(dimId, levelId,
		        true);
	}

	/* Set the current number of keys for the cube index symbol tree. */

	private void setNumOfIdxKeys(int value) {
		idxHead.setNumOfKeys(CUBE_DIM_NUMBER, CUBE_DIM_NUMBER, value,
		        false);
	}

	/*
	 * Set the current number of keys for the dimension level key tree or
	 * property tree.
	 */

	private void setNumOfLvlKeys(int dimId, int levelId, int value) {
		idxHead.setNumOfKeys(dimId, levelId, value, false);
	}

	private void setNumOfPropKeys(int dimId, int levelId, int value) {
		idxHead
		        .setNumOfKeys(dimId, levelId, value, true);
	}

	/* Check if supplied object id is the cube. */

	protected boolean isCubeId(int objectId) {
		if (objectId == CUBE_DIM_NUMBER)
			return true;
		else
			return false;
	}

	/*
	 * Return the common cache object used in all index classes.
	 */

	protected CubeCacheIdxCommon getIndexCache() {
		return idxCache;
	}

	/*
	 * Maximum bucket data size from the head, capped at 32767.
	 */

	protected int getMaxBucketDataSize() {
		int dataSize = idxHead.getMaxBucketDataSize();
		int configLimit = 32767;
		if (configLimit < dataSize)
			dataSize = configLimit;
		return dataSize;
	}

	/*
	 * Interpret index block type to string for display.
	 */

	protected String blockTypeAsString(int type) {
		return idxHead.interpretType(type);
	}

	/*
	 * Size of the index head.
	 */

	protected int getHeaderSize() {
		return idxHead.getHeaderSize();
	}

	/*
	 * Whether the cache is in loading mode; true while there is no cache yet.
	 */

	protected boolean isLoading() {
		// Without a cache the index counts as loading, so getIdxCacheSize during construction uses
		// the load-phase maximum.
		if (idxCache == null)
			return true;
		else
			return idxCache.isLoading();
	}

	/*
	 * Switch the cache to loading mode.
	 */

	protected void setLoading() {
		idxCache.setLoading();
	}

	/*
	 * Whether the cache is in probing mode.
	 */

	protected boolean isProbing() {
		// Without a cache the index is never probing.
		if (idxCache == null)
			return false;
		else
			return idxCache.isProbing();
	}

	/*
	 * Switch the cache to probing mode.
	 */

	protected void setProbing() {

		assert idxCache != null;
		idxCache.setProbing();
		return;
	}

	/*
	 * Flush the index cache.
	 */

	protected void flushIdxCache() throws CubeCacheIdxException {

		CubeCacheIdxReq cacheRequest = produceCacheRequest();

		cacheRequest.setOper(idxFlushCache);
		cacheRequest.execute();
	}

	/*
	 * Terminate the index cache; called when the index is closed.
	 */

	protected void terminateCache() throws CubeCacheIdxException {

		CubeCacheIdxReq cacheRequest = produceCacheRequest();

		cacheRequest.setOper(idxTermCache);
		cacheRequest.execute();
	}

	/*
	 * Shrink the index cache after a query.
	 */

	protected void shrinkCachePostQuery() throws CubeCacheIdxException {
		CubeCacheIdxReq cacheRequest = produceCacheRequest();

		cacheRequest.setOper(idxShrinkCacheQuery);
		cacheRequest.execute();
	}

	/*
	 * Invalidate the cache frame of the given block.
	 */

	protected void invalidateFrame(int objectId, int bNo)
	        throws CubeCacheIdxException {

		CubeCacheIdxReq cacheRequest = produceCacheRequest();

		cacheRequest.setOper(idxInvalidate);
		cacheRequest.setDimId(objectId);
		cacheRequest.setBlockNo(bNo);
		cacheRequest.execute();
	}

	/* Return the system maximum for index cache size. */

	protected int getIdxCacheSize() {

		// user config override
		if (MDXConfig.getIndexCacheMaxBlocks() != -1)
			return MDXConfig.getIndexCacheMaxBlocks();

		// auto size
		// make sure we have enough head blocks plus path traversals with a batch
		// of reserve
		int cacheSize = 5 * (getMaxPathLength()) + getHeaderSize();
		// Automatic size is five maximal paths plus the head blocks. With a max path of 7 and 256
		// head blocks, that is 5 * 7 + 256 = 291. A configured value other than -1 is returned as
		// is, without this floor.
		int idxSuggest = cacheSize;

		if (isLoading())
			cacheSize = idxHandle.getMaxIndexCacheSizeLoadPhase();
		else
			cacheSize = idxHandle.getMaxIndexCacheSizeRunPhase();

		// The larger of the phase maximum and the floor is used, so the cache never drops below
		// the floor.
		if (cacheSize > idxSuggest)
			return cacheSize;
		else
			return idxSuggest;
	}


	/* Construct a new index and format its trees. */

	protected CubeCacheIndex(CubeCacheIndexHandle handle, int blkSizeHint,
	        int initTreeSize, int extendSize) throws CubeCacheIdxException {

		idxHandle = handle;
		idxHandle.registerIndexWithHandle(this); // register this created
		                                         // instance with handle

		// create synchronization locks
		fileExtensionLock = new CubeCacheIdxLock(this, CUBE_IDX_EXTEND_LOCK, false);

		treeLock = new CubeCacheIdxLock(this, CUBE_IDX_TREE_LOCK, false);
		fileLock = new CubeCacheIdxLock(this, CUBE_IDX_FILE_LOCK, false);

		// used as form to clone
		idxCache = new CubeCacheIdxCommon(this);
		dummyKeyValue = new CubeCacheIdxVal(this);
		dummyKeyEntry = new CubeCacheIdxEntry(this);

		// set blocksize
		blockSize = (blkSizeHint / MIN_BLOCK_SIZE) * MIN_BLOCK_SIZE;

		// The hint is rounded down to a multiple of 8192 and clamped to 8192..65536. 20000 gives
		// 16384, 5000 gives 0 and thus 8192, and 100000 gives 98304 and thus 65536.
		if (blockSize < MIN_BLOCK_SIZE)
			blockSize = MIN_BLOCK_SIZE;
		else if (blockSize > MAX_BLOCK_SIZE)
			blockSize = MAX_BLOCK_SIZE;

		if (initTreeSize < MIN_INIT_SIZE)
			initSize = MIN_INIT_SIZE;
		else
			initSize = initTreeSize;

		// set extend interval

		if (extendSize <= 0)
			extSize = DEFAULT_EXT_SIZE;
		else
			extSize = extendSize;

		// get head block constructs
		// need blockSize to allocate cache
		idxHead = new CubeCacheIdxHead(this);

		// Loading mode is set before the cache is sized, so the load-phase maximum applies.
		setLoading();
		int cacheSize = getIdxCacheSize();

		idxCache.setCacheSize(cacheSize);

		// register the head blocks in the memory cache

		int cacheLimit = idxHead.getNumEntries();
		// Head blocks are framed and cached before any free block is allocated. Each one is cached
		// with cacheFrame(true).
		for (int hb = 0; hb < cacheLimit; hb++) {
			CubeCacheIdxBlock hfb = idxHead.getHeadBlock(hb);
			hfb.frameBlock();
			hfb.getFrame().cacheFrame(true);
		}

		// calculate the number of empty blocks to allocate

		int diff = cacheLimit - initSize;

		int need;

		if (diff > 0)
			need = diff - (diff / extSize * extSize);

		else if (diff < 0) // fill deficit
			need = diff * (-1);
		else
			need = extSize;

		// Must come before allocateFreeBlocks, which numbers each new block from the current size.
		// The empty blocks therefore follow the head blocks.
		setCurrentSize(cacheLimit); // current size is the number of head blocks

		allocateFreeBlocks(need, false);

		// create the symbol tree root
		b4Allocate: {
			CubeCacheIdxBlock symbolTreeRootBlock = getFreeBlock(CUBE_DIM_NUMBER,
			        CUBE_IDX_TREE, null);

			// getFreeBlock does not count blocks, and no entry exists yet to use
			// incrementBlockCounter. So each new root is counted by hand.
			setCurrentSymbTreeSize(getCurrentSymbTreeSize() + 1);

			setIdxRoot(symbolTreeRootBlock.getBlockNum());
			setIdxDepth(1);
			setNumOfIdxKeys(0);

			symbolTreeRootBlock.unpinBlock();
		}

		/*
		 * create the level key and property tree roots of each dimension level
		 */
		b4DimAllocate: {
			// Every dimension level gets a level-key root and a property root, each of depth 1
			// with 0 keys.
			for (int dimNo = 0; dimNo < getNumOfDims(); dimNo++) {

				int numLvls = getDimNumOfLevels(dimNo);

				for (int lvlNo = 0; lvlNo < getMaxLevels(); lvlNo++) {

					if (lvlNo < numLvls) {

						CubeCacheIdxBlock lvlRootBlock = getFreeBlock(CUBE_DIM_NUMBER,
						        CUBE_IDX_TREE, null);

						setCurrentLvlKeySize(dimNo, lvlNo, getCurrentLvlKeySize(dimNo,
						        lvlNo) + 1);

						setLvlRoot(dimNo, lvlNo, lvlRootBlock.getBlockNum());
						setLvlDepth(dimNo, lvlNo, 1);
						setNumOfLvlKeys(dimNo, lvlNo, 0);

						lvlRootBlock.unpinBlock();

						CubeCacheIdxBlock propRootBlock = getFreeBlock(CUBE_DIM_NUMBER,
						        CUBE_IDX_TREE, null);

						setCurrentPropKeySize(dimNo, lvlNo,
						        getCurrentuPropKeySize(dimNo, lvlNo) + 1);

						setPropRoot(dimNo, lvlNo, propRootBlock.getBlockNum());
						setPropDepth(dimNo, lvlNo, 1);
						setNumOfPropKeys(dimNo, lvlNo, 0);

						propRootBlock.unpinBlock();

					} else { // unused levels

						// Levels beyond the dimension's count up to getMaxLevels() get -1 for
						// root, depth and key count. This fills every slot in the head's per-level
						// tables.
						setLvlRoot(dimNo, lvlNo, -1);
						setLvlDepth(dimNo, lvlNo, -1);
						setNumOfLvlKeys(dimNo, lvlNo, -1);

						setPropRoot(dimNo, lvlNo, -1);
						setPropDepth(dimNo, lvlNo, -1);
						setNumOfPropKeys(dimNo, lvlNo, -1);

					}
				} /* for lvls */

			} /* for dims */
		}

		// Locks are created uninitialized so that allocation during construction runs without
		// synchronization. From here on, allocation goes through fileExtensionLock.
		fileExtensionLock.setInit(true);
		treeLock.setInit(true);
		fileLock.setInit(true);

	}

	/*
	 * Open an existing index for probing.
	 */

	protected CubeCacheIndex(CubeCacheIndexHandle handle, int blkSizeHint)
	        throws CubeCacheIdxException {

		idxHandle = handle;
		idxHandle.registerIndexWithHandle(this); // register this created

		fileExtensionLock = new CubeCacheIdxLock(this, CUBE_IDX_EXTEND_LOCK, false);
		treeLock = new CubeCacheIdxLock(this, CUBE_IDX_TREE_LOCK, false);
		fileLock = new CubeCacheIdxLock(this, CUBE_IDX_FILE_LOCK, false);

		// used as form to clone
		idxCache = new CubeCacheIdxCommon(this);
		dummyKeyValue = new CubeCacheIdxVal(this);
		dummyKeyEntry = new CubeCacheIdxEntry(this);

		// set blocksize
		blockSize = (blkSizeHint / MIN_BLOCK_SIZE) * MIN_BLOCK_SIZE;

		if (blockSize < MIN_BLOCK_SIZE)
			blockSize = MIN_BLOCK_SIZE;
		else if (blockSize > MAX_BLOCK_SIZE)
			blockSize = MAX_BLOCK_SIZE;

		// A probed index has no init or extension size; both are 0.
		initSize = 0;
		extSize = 0;

		// get head block constructs
		// need blockSize to allocate cache

		idxHead = new CubeCacheIdxHead(this);

		int cacheSize = getIdxCacheSize();

		idxCache.setCacheSize(cacheSize);
		setProbing();

		// register the head blocks in the memory cache

		int cacheLimit = idxHead.getNumEntries();
		for (int hb = 0; hb < cacheLimit; hb++) {

			CubeCacheIdxBlock hfb = idxHead.getHeadBlock(hb);
			hfb.frameBlock();
			hfb.getFrame().cacheFrame(true);
		}

		// Only the file lock is initialized for probing. fileExtensionLock and treeLock stay
		// uninitialized.
		fileLock.setInit(true);

	}

	/*
	 * Read an index file block of the expected type.
	 */

	protected CubeCacheIdxBlock readIndexFile(int objectId, int blockNo,
	        int invokerType) throws CubeCacheIdxException {

		// Builds a lookup block from object id, block number and expected type, and lets getBlock
		// resolve it. The null check is an assertion only.
		CubeCacheIdxBlock dummyBlock = produceDummyBlock();
		dummyBlock.setDimId(objectId); // index dimension
		dummyBlock.setBlockNum(blockNo); // file block number
		dummyBlock.setExpectedType(invokerType); // expected block type

		CubeCacheIdxBlock ixBlk = dummyBlock.getBlock();

		assert ixBlk != null : "readIndexFile got a null index block for type: "
		        + invokerType;

		return ixBlk;
	}

	/*
	 * Locks are labeled by dimension id; -1 means the cube.
	 */

	protected void lockFile(int objectId) {

		// The cube id locks the index file; any other id locks that dimension's file.
		if (isCubeId(objectId))
			fileLock.lockIdxFile(); // delegate to lock object
		else
			fileLock.lockDimFile(objectId);

	}

	/*
	 * Locks are labeled by dimension id; -1 means the cube.
	 */

	protected void unlockFile(int objectId) {

		if (isCubeId(objectId))
			fileLock.unlockIdxFile(); // delegate to lock object
		else
			fileLock.unlockDimFile(objectId);
	}

	protected void close() throws CubeCacheIdxException {
		terminateCache();
	}

	// /////////////////////////////// allocation methods //////////////////////////

	/*
	 * Allocate and format empty blocks at the end of the index file.
	 */

	private void allocateFreeBlocks(int numBlocks, boolean synched)
	        throws CubeCacheIdxException {

		// With synched true, the caller already holds fileExtensionLock; getFreeBlock passes true.
		// Before the locks are initialized, no monitor is taken.
		if (fileExtensionLock.isInitialized() && synched != true) {

			synchronized (fileExtensionLock) { 
				{

					for (int bn = 0; bn < numBlocks; bn++) {

						// the allocated block number is the current size
						int candidate = getCurrentSize();

						new CubeCacheIdxEmpty(this, CUBE_DIM_NUMBER, candidate);

					} /* for num Blocks */
				}

			}
		} else { // not locked yet

			for (int bn = 0; bn < numBlocks; bn++) {

				int candidate = getCurrentSize();
				new CubeCacheIdxEmpty(this, CUBE_DIM_NUMBER, candidate);

			} /* for num Blocks */
		}

	}

	/*
	 * Take the first free block and turn it into a tree or bucket block.
	 */

	protected CubeCacheIdxBlock getFreeBlock(int objectId, int invokerType,
	        CubeCacheIdxEntry idxEntry) throws CubeCacheIdxException {

		// All free blocks belong to the cube file, so any other object id is rejected.
		assert isCubeId(objectId) : "Wrong dimid was supplied: " + objectId;

		/* preliminary check free table state */

		if (getFreeSize() == 0) {
			allocateFreeBlocks(getExtendSize(), false);
		}

		CubeCacheIdxEmpty emptyBlock = null;
		CubeCacheIdxFrame emptyPins = null;

		if (fileExtensionLock.isInitialized()) {
			{
				synchronized (fileExtensionLock) {

					// Checked again under the lock, because another thread may have taken the last
					// free block after the unlocked check above.
					if (getFreeSize() == 0) {

						allocateFreeBlocks(getExtendSize(), true);
					}

					// The free block is pinned while the expected type is CUBE_IDX_EMPTY, so the
					// pin accepts a free block. The caller's expected type is then restored. Past
					// construction, idxEntry must not be null here.
					int savedType = idxEntry.getExpectedBlockType();

					idxEntry.setExpectedBlockType(CUBE_IDX_EMPTY);
					emptyPins = pinBlock(CUBE_DIM_NUMBER, getFirstFree(), idxEntry);
					idxEntry.setExpectedBlockType(savedType);

					emptyBlock = (CubeCacheIdxEmpty) emptyPins.getData();
					emptyBlock.getIt(); // removes it from the free list
				}

			}
		} else { // during init

			// Used only while fileExtensionLock is not yet initialized, that is inside a
			// constructor. The constructor passes a null entry, and pinBlock then produces its own
			// cache request.
			emptyPins = pinBlock(CUBE_DIM_NUMBER, getFirstFree(), idxEntry);

			emptyBlock = (CubeCacheIdxEmpty) emptyPins.getData();
			emptyBlock.getIt();

		}

		CubeCacheIdxBlock ixBlk = null;

		// Only tree and bucket blocks are made here. For any other type the assertion fires, or
		// null is returned when assertions are off. The new block is not counted; callers count it
		// through incrementBlockCounter or the size setters.
		switch (invokerType) {
			case CUBE_IDX_EMPTY:
			case CUBE_IDX_HEAD:
			case CUBE_IDX_REFS:
				assert false;
				break;
			case CUBE_IDX_TREE:
				ixBlk = new CubeCacheIdxTree(emptyBlock);
				break;
			case CUBE_IDX_BUCKET:
				ixBlk = new CubeCacheIdxBucket(emptyBlock);
				break;
			default:
				assert false;
				break;
		}

		return ixBlk;

	}

	/*
	 * Methods for interacting with the cache.
	 */

	/*
	 * Put a block on the used or on the free list of the cache.
	 */

	protected void cacheBlock(CubeCacheIdxBlock idxBlock, boolean forUpdate)
	        throws CubeCacheIdxException {

		CubeCacheIdxReq cacheRequest = produceCacheRequest();
		// forUpdate true puts the block on the used list; false puts it on the free list.
		if (forUpdate == true)
			cacheRequest.setOper(idxAddToUsed);
		else
			cacheRequest.setOper(idxAddToFree);

		int oId = idxBlock.getDimId();
		int bNo = idxBlock.getBlockNum();
		cacheRequest.setDimId(oId);
		cacheRequest.setBlockNo(bNo);
		cacheRequest.setIdxBlock(idxBlock);
		CubeCacheIdxFrame idxFrame = idxBlock.getFrame();
		cacheRequest.setFrame(idxFrame);

		cacheRequest.execute();

	}

	/*
	 * Return an index frame container referring to an in-memory index block with
	 * given block number. If the block is not cached, read it from disk into
	 * cache. Use produced cache request to pin block.
	 */

	protected CubeCacheIdxFrame pinBlock(int objectId, int blockNo,
	        CubeCacheIdxEntry idxEntry) throws CubeCacheIdxException {

		CubeCacheIdxFrame blkFrame = null;

		CubeCacheIdxReq cacheRequest;

		// The entry's own cache request is reused when it has one; otherwise a new request is
		// produced. The same applies in unpinBlock.
		if (idxEntry != null && idxEntry.getCacheRequest() != null) {
			cacheRequest = idxEntry.getCacheRequest();
		} else
			cacheRequest = produceCacheRequest();

		cacheRequest.setOper(idxPinBlock);
		cacheRequest.setDimId(objectId);
		cacheRequest.setBlockNo(blockNo);

		cacheRequest.execute();

		blkFrame = cacheRequest.getFrame();

		return blkFrame;

	}

	/*
	 * Unpin a block. Use produced cache request to unpin block.
	 */

	protected void unpinBlock(int objectId, int blockNo,
	        CubeCacheIdxEntry idxEntry) throws CubeCacheIdxException {

		CubeCacheIdxReq cacheRequest;

		if (idxEntry != null && idxEntry.getCacheRequest() != null) {
			cacheRequest = idxEntry.getCacheRequest();
		} else
			cacheRequest = produceCacheRequest();

		cacheRequest.setOper(idxUnpinBlock);
		cacheRequest.setDimId(objectId);
		cacheRequest.setBlockNo(blockNo);

		cacheRequest.execute();

	}

	/*
	 * Count a newly allocated block of the given type for the tree of the
	 * entry's operation.
	 */

	private void incrementBlockCounter(CubeCacheIdxEntry idxEntry, int blockType) {

		// Only PUT operations count blocks. CUBE_ID_PUT only checks the block type and counts
		// nothing, and GET operations fail the assertion.
		switch (idxEntry.getOper()) {

			case CUBE_IDX_PUT: {

				if (blockType == CUBE_IDX_TREE)
					setCurrentSymbTreeSize(getCurrentSymbTreeSize() + 1);

				else if (blockType == CUBE_IDX_BUCKET)
					setCurrentSymbBucketSize(getCurrentSymbBucketSize() + 1);
				else
					assert false : "Invalid block type";

				break;
			}
			// Id inserts add no tree or bucket blocks.
			case CUBE_ID_PUT: {
				assert blockType == CUBE_IDX_REFS : "Invalid block type";
				break;
			}
			case CUBE_LVL_PUT: {

				int dImId = idxEntry.getDimId();
				int lvlId = idxEntry.getLevelId();

				if (blockType == CUBE_IDX_TREE) {

					setCurrentLvlKeySize(dImId, lvlId, getCurrentLvlKeySize(dImId,
					        lvlId) + 1);
				} else if (blockType == CUBE_IDX_BUCKET) {

					setCurrentLvlBucketSize(dImId, lvlId, getCurrentLvlBucketSize(dImId,
					        lvlId) + 1);
				} else
					assert false : "Invalid block type";

				break;
			}
			case CUBE_PROP_PUT: {

				int dImId = idxEntry.getDimId();
				int lvlId = idxEntry.getLevelId();

				if (blockType == CUBE_IDX_TREE) {

					setCurrentPropKeySize(dImId, lvlId, getCurrentuPropKeySize(dImId,
					        lvlId) + 1);
				} else if (blockType == CUBE_IDX_BUCKET) {

					setCurrentPropBucketSize(dImId, lvlId, getCurrentPropBucketSize(
					        dImId, lvlId) + 1);
				} else
					assert false : "Invalid block type";

				break;
			}

			case CUBE_ID_GET:

			case CUBE_IDX_GET:
			case CUBE_LVL_GET:
			case CUBE_PROP_GET:
			case CUBE_LVL_ID_GET: {
				assert false : "Invalid operation requested";
				break;
			}
			default:
				assert false : "Invalid operation requested";
		}

	}

	/*
	 * Count a new key in the tree of the entry's operation.
	 */

	private void incrementKeyCounter(CubeCacheIdxEntry idxEntry, int blockType) {

		switch (idxEntry.getOper()) {

			case CUBE_IDX_PUT: {

				if (blockType == CUBE_IDX_TREE)
					setNumOfIdxKeys(getNumOfIdxKeys() + 1);

				else
					assert false : "Invalid block type";

				break;
			}
			case CUBE_ID_PUT: {
				assert blockType == CUBE_IDX_REFS : "Invalid block type";
				break;
			}
			case CUBE_LVL_PUT: {

				int dImId = idxEntry.getDimId();
				int lvlId = idxEntry.getLevelId();

				if (blockType == CUBE_IDX_TREE) {

					setNumOfLvlKeys(dImId, lvlId, getNumOfLvlKeys(dImId, lvlId) + 1);
				} else
					assert false : "Invalid block type";

				break;
			}
			case CUBE_PROP_PUT: {

				int dImId = idxEntry.getDimId();
				int lvlId = idxEntry.getLevelId();

				if (blockType == CUBE_IDX_TREE) {

					setNumOfPropKeys(dImId, lvlId, getNumOfPropKeys(dImId, lvlId) + 1);
				} else
					assert false : "Invalid block type";

				break;
			}

			case CUBE_ID_GET:

			case CUBE_IDX_GET:
			case CUBE_LVL_GET:
			case CUBE_PROP_GET:
			case CUBE_LVL_ID_GET: {
				assert false : "Invalid operation requested";
				break;
			}
			default:
				assert false : "Invalid operation requested";
		}

	}

	/*
	 * Increment the height of the tree of the entry's operation.
	 */

	private void incrementTreeHeight(CubeCacheIdxEntry idxEntry, int blockType) {

		switch (idxEntry.getOper()) {

			case CUBE_IDX_PUT: {

				if (blockType == CUBE_IDX_TREE)
					setIdxDepth(getIdxDepth() + 1);

				else
					assert false : "Invalid block type";

				break;
			}
			case CUBE_ID_PUT: {
				assert blockType == CUBE_IDX_REFS : "Invalid block type";
				break;
			}
			case CUBE_LVL_PUT: {

				int dImId = idxEntry.getDimId();
				int lvlId = idxEntry.getLevelId();

				if (blockType == CUBE_IDX_TREE) {

					setLvlDepth(dImId, lvlId, getLvlDepth(dImId, lvlId) + 1);
				} else
					assert false : "Invalid block type";

				break;
			}
			case CUBE_PROP_PUT: {

				int dImId = idxEntry.getDimId();
				int lvlId = idxEntry.getLevelId();

				if (blockType == CUBE_IDX_TREE) {

					setPropDepth(dImId, lvlId, getPropDepth(dImId, lvlId) + 1);
				} else
					assert false : "Invalid block type";

				break;
			}

			case CUBE_ID_GET:
			case CUBE_IDX_GET:
			case CUBE_LVL_GET:
			case CUBE_LVL_ID_GET:
			case CUBE_PROP_GET: {
				assert false : "Invalid operation requested";
				break;
			}
			default:
				assert false : "Invalid operation requested";
		}

	}

	/*
	 * Walk the tree from the root down to the leaf for the entry's key and
	 * record the visited blocks on the entry's path.
	 */

	private void makeTreePath(CubeCacheIdxEntry idxEntry)
	        throws CubeCacheIdxException {

		CubeCacheIdxEntry idxRootEntry = idxEntry;

		int dimId = CUBE_DIM_NUMBER;
		int levelId = idxRootEntry.getLevelId();

		int rootlevel = -1;
		int treeRoot = -1;
		int treeDepth = -1;

		// Level id -1 selects the symbol tree. Otherwise the dimension id must be at least 0, and
		// the property flag chooses between the level-key tree and the property tree.
		if (levelId == -1) {

			treeRoot = getIdxRoot();
			treeDepth = getIdxDepth();

		} else {
			dimId = idxRootEntry.getDimId();
			assert dimId >= 0 : "Invalid dimension id: " + dimId;

			if (!idxRootEntry.isPropertyEntry()) {

				treeRoot = getLvlRoot(dimId, levelId);
				treeDepth = getLvlDepth(dimId, levelId);
			} else {
				treeRoot = getPropRoot(dimId, levelId);
				treeDepth = getPropDepth(dimId, levelId);
			}
		}

		idxRootEntry.setExpectedBlockType(CUBE_IDX_TREE);

		CubeCacheIdxFrame treeFrame = pinBlock(CUBE_DIM_NUMBER, treeRoot,
		        idxRootEntry);

		CubeCacheIdxBlock touchBlock = treeFrame.getData();

		idxRootEntry.setStep(CUBE_IDX_LOOKUP);
		int startPosition = touchBlock.getPathStartIdx(idxRootEntry);

		idxRootEntry.putBlockOnPath(startPosition, touchBlock);
		idxRootEntry.setTreeLevel(0);

		// Pins each level of the descent and records it on the path: the root at startPosition and
		// level L at startPosition + L. The walk returns as soon as the leaf has been searched,
		// with the leaf's location and result code left on the entry.
		for (int level = 0; level < treeDepth; level++) {

			touchBlock.insert(idxRootEntry);

			if (level == treeDepth - 1) // leaf level
				return;

			// get path position of block to retrieve from next level
			int pathPosition = idxRootEntry
			        .getLocationFromPath(startPosition + level);

			CubeCacheIdxTree treeBlock = (CubeCacheIdxTree) touchBlock;

			int numEntries = touchBlock.getNumEntries();

			// Inner blocks are never empty, and a position may be at most one past the last entry.
			assert (numEntries > 0 && pathPosition <= numEntries);

			int childBlock;

			// A position equal to the entry count means the key is past the last key. The last
			// child is followed then; with 3 entries, position 3 reads child 2.
			if (pathPosition == numEntries) {
				// past the last key: follow the last child
				childBlock = treeBlock.getBlkNum(pathPosition - 1);

			} else {
				childBlock = treeBlock.getBlkNum(pathPosition);

			}

			CubeCacheIdxFrame nextFrame = pinBlock(CUBE_DIM_NUMBER, childBlock,
			        idxRootEntry);

			touchBlock = nextFrame.getData();

			idxRootEntry.putBlockOnPath(startPosition + level + 1, touchBlock);
			idxRootEntry.setTreeLevel(idxRootEntry.getTreeLevel() + 1); // mark path

		} /* for level */

		idxRootEntry.resetExpectedBlockType();

		if (idxRootEntry.getRC() == IDX_KEY_DUP)
			throw new CubeCacheIdxException(36);

		return;

	}

	/*
	 * Return the bucket block for the entry's key. On insert a new bucket is
	 * allocated and splits are propagated up to the root.
	 */

	private CubeCacheIdxBlock resolveBucketPointer(CubeCacheIdxEntry idxRootEntry)
	        throws CubeCacheIdxException {

		CubeCacheIdxBlock kBk;
		CubeCacheIdxEntry idxEntry = idxRootEntry;
		CubeCacheIdxFrame nextFrame = null;

		makeTreePath(idxEntry);
		int reqOp = idxEntry.getRC();
		int refNum;
		int pathLength;
		int objectId;

		if (idxEntry.isSymbolEntry()) {
			refNum = getIdxRoot();
			pathLength = getIdxDepth();
			pathLength += refPathLength();
		} else if (idxEntry.isLevelKeyEntry()) { // both levelkeys and ids

			objectId = idxEntry.getDimId();
			int lvlId = idxEntry.getLevelId();

			refNum = getLvlRoot(objectId, lvlId);
			pathLength = getLvlDepth(objectId, lvlId);
			pathLength += refPathLength();

		}

		else { // properties
			assert idxEntry.isPropertyEntry();

			objectId = idxEntry.getDimId();
			int lvlId = idxEntry.getLevelId();

			refNum = getPropRoot(objectId, lvlId);
			pathLength = getPropDepth(objectId, lvlId);
			pathLength += refPathLength();

		}

		// Path slot depth + refPathLength() is read as the leaf tree block. For a depth-2 tree
		// that is slot 3; getSymbol, getLvlKey and getIdForLvlKey use the same offset.
		CubeCacheIdxBlock lastBlock = idxEntry.getBlockFromPath(pathLength);
		CubeCacheIdxTree treeBlock = (CubeCacheIdxTree) lastBlock;

		// Tree blocks are all allocated under CUBE_DIM_NUMBER, so this is the object id that new
		// bucket and tree blocks are allocated under.
		int objectRef = lastBlock.getDimId();

		int hashKey = idxEntry.getHashKey();
		boolean splitInProgress = false;

		int splitHashKey = hashKey;

		// the key is beyond the last key of the leaf
		if (reqOp == IDX_MAX_VAL) {
			// A key past the last key of the leaf raises the leaf's maximum. The ancestors whose
			// last key equals the old maximum must then be updated below.
			splitInProgress = true;
		}

		// Not found, or beyond the last key, means insert: a new bucket is allocated and its block
		// number is stored in the leaf. A found key reuses the existing bucket. Any other code,
		// such as IDX_KEY_DUP, ends in error 38.
		if (reqOp == IDX_KEY_NF || reqOp == IDX_MAX_VAL) {

			idxEntry.setStep(CUBE_IDX_INSERT);

			kBk = getFreeBlock(objectRef, CUBE_IDX_BUCKET, idxEntry);

			incrementBlockCounter(idxEntry, CUBE_IDX_BUCKET);

			int infoBlockNum = kBk.getBlockNum();
			idxEntry.setBlockNo(infoBlockNum);

			int position = idxEntry.getLocationFromPath(pathLength);

			// empty leaf: put the first key directly
			if (position == -1) {
				// An empty leaf reports location -1. The first key and its bucket go straight into
				// slot 0, without a leaf insert.
				treeBlock.putKey(0, hashKey);
				treeBlock.putBlkNum(0, infoBlockNum);
				treeBlock.setNumEntries(1);
				incrementKeyCounter(idxEntry, CUBE_IDX_TREE);

			} else {

				// The old maximum is read before the insert, because the insert may replace it.
				int currentKey = treeBlock.getLastKey();

				lastBlock.insert(idxEntry);
				incrementKeyCounter(idxEntry, CUBE_IDX_TREE);

				// update the chain of last keys on the path, if necessary

				if (splitInProgress) {

					assert (treeBlock.compareKey(splitHashKey, currentKey) > 0);

					int level = pathLength - 1;
					boolean maxKeyPropagate = false;

					// Walks up from pathLength - 1 to refPathLength() + 1. It stops at the first
					// ancestor whose last key is not the old maximum, because no block above that
					// one can hold it.
					while (!maxKeyPropagate && level > refPathLength()) {

						lastBlock = idxEntry.getBlockFromPath(level);
						treeBlock = (CubeCacheIdxTree) lastBlock;
						int pathKey = treeBlock.getLastKey();

						if (treeBlock.compareKey(pathKey, currentKey) == 0) {
							treeBlock.putLastKey(splitHashKey);
						} else
							maxKeyPropagate = true;

						level--;
					}
				}

				if (idxEntry.levelSplitted(pathLength)) {

					int splitKey = idxEntry.getSplitKey(pathLength);
					int splitBlockNum = idxEntry.getSplitBlockNo(pathLength);

					// Counts the tree block created by the leaf split.
					incrementBlockCounter(idxEntry, CUBE_IDX_TREE);
					idxEntry.setTreeLevel(idxEntry.getTreeLevel() - 1);

					// propagate the split from the leaf to the root

					int level = pathLength - 1;
					boolean rootLevelSplited = false;

					// Propagates the split upward. Each level inserts the separator (splitKey,
					// splitBlockNum) of the level below, and the walk stops at the first level
					// that did not split. Reaching slot refPathLength() means the root itself
					// split.
					while (!rootLevelSplited && level >= refPathLength()) {

						if (level == refPathLength()) { // the root was split

							lastBlock = getFreeBlock(objectRef, CUBE_IDX_TREE,
							        idxEntry);

							incrementBlockCounter(idxEntry, CUBE_IDX_TREE);

							idxEntry.putBlockOnPath(level, lastBlock);

							// refNum was read before any split, so it is still the old root block.
							// It becomes the second child of the new root.
							int childInfo = refNum;
							int exCurrent = currentKey;

							idxEntry.setHashKey(splitKey);
							idxEntry.setBlockNo(splitBlockNum);
							idxEntry.putLocationOnPath(level, 0);

							lastBlock.insert(idxEntry);

							// The new root must receive its entries in ascending order, each as an
							// append past the last key: the split block in slot 0 and the old root
							// in slot 1. Any other result leaves the tree unusable, so error 37 is
							// raised.
							if (idxEntry.getRC() != IDX_MAX_VAL) {
								throw new CubeCacheIdxException(lastBlock, 37);
							}

							// appending old root

							idxEntry.setHashKey(exCurrent);
							idxEntry.setBlockNo(childInfo);
							idxEntry.putLocationOnPath(level, 1);

							lastBlock.insert(idxEntry);

							if (idxEntry.getRC() != IDX_MAX_VAL) {
								throw new CubeCacheIdxException(lastBlock, 37);
							}

							int newRoot = lastBlock.getBlockNum();

							if (idxEntry.isSymbolEntry())
								setIdxRoot(newRoot);
							else if (idxEntry.isLevelKeyEntry())
								setLvlRoot(idxEntry.getDimId(), idxEntry.getLevelId(),
								        newRoot);
							else {
								assert idxEntry.isPropertyEntry();
								setPropRoot(idxEntry.getDimId(), idxEntry.getLevelId(), newRoot);
							}

							// Height grows by one only here, when a new root is made. Root block
							// and height change together in the head.
							incrementTreeHeight(idxEntry, CUBE_IDX_TREE);
							rootLevelSplited = true;

						} else {

							currentKey = ((CubeCacheIdxTree) lastBlock).getLastKey();

							lastBlock = idxEntry.getBlockFromPath(level);
							idxEntry.setHashKey(splitKey);
							idxEntry.setBlockNo(splitBlockNum);

							// LOOKUP first finds the separator's position in the parent, then
							// INSERT places it there. Both steps are needed.
							idxEntry.setStep(CUBE_IDX_LOOKUP);
							lastBlock.insert(idxEntry);

							idxEntry.setStep(CUBE_IDX_INSERT);

							lastBlock.insert(idxEntry);
						}

						// The level's own split, if any, supplies the separator for the next level
						// up.
						if (!rootLevelSplited && idxEntry.levelSplitted(level)) {
							splitKey = idxEntry.getSplitKey(level);
							splitBlockNum = idxEntry.getSplitBlockNo(level);
						} else
							rootLevelSplited = true;

						level--;

					} /* for level */

				} /* if split */

			} /* if position */

		}

		else if (reqOp == IDX_KEY_FND)
		{

			int childPosition = idxEntry.getLocationFromPath(pathLength);

			int childRef = treeBlock.getBlkNum(childPosition);
			idxEntry.setExpectedBlockType(CUBE_IDX_BUCKET);

			nextFrame = pinBlock(CUBE_DIM_NUMBER, childRef, idxEntry);

			idxEntry.resetExpectedBlockType();

			kBk = nextFrame.getData();

		}
		else
			throw new CubeCacheIdxException(38);

		return kBk;
	}

	/*
	 * API METHODS
	 */

	/* Whether the supplied entry can be reused for a query. */

	protected boolean isEntryForQuery(CubeCacheIdxEntry idxEntry) {

		// Null entries, and entries in the default cache context, are not reused.
		if (idxEntry != null && (idxEntry.isDefaultCacheContext() == false)) {
			return true;
		} else
			return false;
	}

	/*
	 * Add low level symbol.
	 */

	protected void addSymbol(String symbol, int refLocation, CubeCacheUnit tuple)
	        throws CubeCacheIdxException {

		// The reference block is pinned in the dimension's file, identified by the unit's
		// dimension id. It is updated before the symbol tree and bucket are resolved.
		int objectId = tuple.getDimId();
		int objRef = tuple.getMemId();

		// check and set the table max id
		idxHead.checkMaxId(objectId, refLocation, objRef);

		// construct a key for symbol
		CubeCacheIdxVal keyValue = produceKeyValueWithString(symbol, idxHead
		        .getSymbolKeyScalingFactor());

		// The symbol tree root lock is held from the descent through the bucket insert.
		treeLock.lockIdxRoot(); // lock the symbol tree root

		CubeCacheIdxEntry idxEntry = produceEntryWithKeyAndCU(CUBE_IDX_PUT, CUBE_IDX_LOCATION,
		        keyValue, tuple);
		idxEntry.setId(objRef);

		idxEntry.setExpectedBlockType(CUBE_IDX_REFS);
		CubeCacheIdxFrame refFrame = pinBlock(objectId, idxEntry.getBlockNo(),
		        idxEntry);
		idxEntry.resetExpectedBlockType();

		CubeCacheIdxBlock refBlock = refFrame.getData();
		idxEntry.putBlockOnPath(refBlock.getPathStartIdx(idxEntry), refBlock);

		// update the reference block here

		refBlock.insert(idxEntry);

		CubeCacheIdxBlock keyBlock = resolveBucketPointer(idxEntry);

		if (keyBlock == null)
			throw new CubeCacheIdxException(39);

		// The bucket is always the last path slot, after the reference block and the tree levels.
		idxEntry.putBlockOnPath(idxEntry.getPathLength() - 1, keyBlock);

		keyBlock.insert(idxEntry);

		treeLock.unlockIdxRoot();

		idxEntry.unpinAccessPath();

	}

	/* Get low level symbol info. */

	protected HashSet getSymbol(String symbol,
	        CubeCacheIdxEntry opportunisticEntry) throws CubeCacheIdxException {

		HashSet symbolResult = null;

		CubeCacheIdxVal keyValue = produceKeyValueWithString(symbol, idxHead
		        .getSymbolKeyScalingFactor());

		treeLock.lockIdxRoot(); // lock the symbol tree root

		CubeCacheIdxEntry idxEntry;

		// A caller-supplied entry is reused only when it is non-null and not in the default cache
		// context. It is rebuilt for this operation with constructWithKeyOnly.
		if (isEntryForQuery(opportunisticEntry)) {

			idxEntry = opportunisticEntry; //
			idxEntry.constructWithKeyOnly(CUBE_IDX_GET, CUBE_IDX_LOOKUP, keyValue);

		} else {
			idxEntry = produceEntryWithKeyOnly(CUBE_IDX_GET, CUBE_IDX_LOOKUP, keyValue);
		}

		makeTreePath(idxEntry);

		// Any result other than IDX_KEY_FND (0) returns null, not an empty set. The tree lock is
		// released and the path unpinned on this exit.
		if (idxEntry.getRC() != 0) { // not found

			treeLock.unlockIdxRoot();
			idxEntry.unpinAccessPath();
			return symbolResult;
		}

		int pathLength = getIdxDepth();
		pathLength += refPathLength(); // this is the index

		CubeCacheIdxBlock treeBlock = idxEntry.getBlockFromPath(pathLength);
		int keyPos = idxEntry.getLocationFromPath(pathLength);
		int keyBkt = ((CubeCacheIdxTree) treeBlock).getBlkNum(keyPos);

		idxEntry.setExpectedBlockType(CUBE_IDX_BUCKET);
		CubeCacheIdxFrame kbFrame = pinBlock(CUBE_DIM_NUMBER, keyBkt, idxEntry);
		idxEntry.resetExpectedBlockType();

		CubeCacheIdxBlock bktBlock = kbFrame.getData();

		idxEntry.putBlockOnPath(idxEntry.getPathLength() - 1, bktBlock);

		// Preset to not found, so the bucket must set IDX_KEY_FND explicitly for a hit.
		idxEntry.setRC(IDX_KEY_NF);

		bktBlock.extract(idxEntry);

		if (idxEntry.getRC() != IDX_KEY_FND) {

			treeLock.unlockIdxRoot();
			idxEntry.unpinAccessPath();
			return symbolResult;
		}

		symbolResult = idxEntry.getResultSet();

		idxEntry.setExpectedBlockType(CUBE_IDX_REFS);

		int oId, oRf;
		nextCubeUnit: {
			// Fills offset and size for each unit from the reference block of that unit's own
			// dimension. Each reference block is cleared from the path and unpinned before the
			// next one, so only one is pinned at a time.
			for (Iterator i = symbolResult.iterator(); i.hasNext();) {

				CubeCacheUnit tuple = (CubeCacheUnit) i.next();
				oId = tuple.getDimId();
				oRf = tuple.getMemId();

				idxEntry.setDimId(oId);
				idxEntry.setMemId(oRf);
				idxEntry.setId(oRf);

				CubeCacheIdxFrame refFrame = pinBlock(oId, idxEntry.getBlockNo(),
				        idxEntry);

				checkFramePinned(refFrame);

				CubeCacheIdxBlock refBlock = refFrame.getData();
				idxEntry
				        .putBlockOnPath(refBlock.getPathStartIdx(idxEntry), refBlock);

				idxEntry.setStep(CUBE_IDX_LOCATION);
				refBlock.extract(idxEntry);

				// copy the location into the cube unit

				long refOffset = idxEntry.getOffset();
				int refLength = idxEntry.getSize();

				tuple.setOffset(refOffset);
				tuple.setSize(refLength);

				idxEntry.putBlockOnPath(refBlock.getPathStartIdx(idxEntry), null);

				unpinBlock(refBlock.getDimId(), refBlock.getBlockNum(), idxEntry);

			}

		} // end nextCubeUnit

		idxEntry.resetExpectedBlockType();

		treeLock.unlockIdxRoot();

		idxEntry.unpinAccessPath();

		// The caller gets a new set holding the same units, not the entry's own set.
		return new HashSet(symbolResult);

	}

	/* Add low level cube member id. */

	protected void addId(int refLocation, CubeCacheUnit tuple)
	        throws CubeCacheIdxException {

		CubeCacheIdxEntry idxEntry = produceEntryWithCUOnly(CUBE_ID_PUT, CUBE_IDX_REFERENCE,
		        tuple);

		int objectId = tuple.getDimId();
		int objRef = tuple.getMemId();

		int docId = refLocation;

		// check and set the table max id
		idxHead.checkMaxId(objectId, docId, objRef);

		// The reference block pinned is whichever block number the entry holds after setId.
		idxEntry.setId(docId);

		idxEntry.setExpectedBlockType(CUBE_IDX_REFS);
		CubeCacheIdxFrame refFrame = pinBlock(objectId, idxEntry.getBlockNo(),
		        idxEntry);
		idxEntry.resetExpectedBlockType();

		CubeCacheIdxBlock refBlock = refFrame.getData();

		idxEntry.putBlockOnPath(refBlock.getPathStartIdx(idxEntry), refBlock);

		idxEntry.setReference(objRef);

		// put cube id/ref to data area
		refBlock.insert(idxEntry);

		idxEntry.unpinAccessPath();

		return;

	}

	/* Get low level cube unit given a member id. */

	protected CubeCacheUnit getId(int objectId, int userMemberId,
	        CubeCacheIdxEntry opportunisticEntry) throws CubeCacheIdxException {

		// result is handed to the entry and returned as is; this method never writes to it.
		CubeCacheUnit result = new CubeCacheUnit(objectId);

		CubeCacheIdxEntry idxEntry;

		if (isEntryForQuery(opportunisticEntry)) {

			idxEntry = opportunisticEntry; //
			idxEntry.constructWithCUOnly(CUBE_ID_GET, CUBE_IDX_REFERENCE, result);

		} else {
			idxEntry = produceEntryWithCUOnly(CUBE_ID_GET, CUBE_IDX_REFERENCE, result);
		}

		int refLocation = userMemberId;

		idxEntry.setId(refLocation);

		idxEntry.setExpectedBlockType(CUBE_IDX_REFS);
		CubeCacheIdxFrame refFrame = pinBlock(objectId, idxEntry.getBlockNo(),
		        idxEntry);

		CubeCacheIdxBlock refBlock = refFrame.getData();

		idxEntry.putBlockOnPath(refBlock.getPathStartIdx(idxEntry), refBlock);

		refBlock.extract(idxEntry);

		// The first extract yields the reference stored for userMemberId. The second lookup below
		// reads the location of that reference.
		int reference = idxEntry.getReference();

		// second lookup gets the location of the referenced member
		idxEntry.setMemId(reference);
		idxEntry.setId(reference);
		idxEntry.setStep(CUBE_IDX_LOCATION);

		// The first reference block is unpinned before the second pin, so the path holds one
		// reference block at a time.
		idxEntry.unpinAccessPath();

		refFrame = pinBlock(objectId, idxEntry.getBlockNo(), idxEntry);

		refBlock = refFrame.getData();

		idxEntry.putBlockOnPath(refBlock.getPathStartIdx(idxEntry), refBlock);

		refBlock.extract(idxEntry);

		idxEntry.resetExpectedBlockType();

		idxEntry.unpinAccessPath();

		return result;

	}

	/* Add low level cube member key. */

	protected void addLvlKey(DimMember.MemberKeys levelKeys,
	        CubeCacheUnit uTuple, int lvlNo, int userMemberId)
	        throws CubeCacheIdxException {

		int objectId = uTuple.getDimId();
		int objRef = uTuple.getMemId();

		int refLocation = 0;

		Object[] keyArray = { levelKeys };

		CubeCacheIdxVal keyValue = produceGenericKeyValue(keyArray, idxHandle
		        .getLevelKeyScalingFactor(objectId, lvlNo));

		treeLock.lockLvlRoot(objectId, lvlNo);

		CubeCacheIdxEntry idxEntry = produceEntryWithKeyAndCU(CUBE_LVL_PUT,
		        CUBE_IDX_LOCATION, keyValue, uTuple);
		idxEntry.setLevelId(lvlNo);
		idxEntry.setId(objRef);
		// Stores userMemberId as the child id, which getIdForLvlKey returns on a hit.
		idxEntry.setChildId(userMemberId);

		CubeCacheIdxBlock keyBlock = resolveBucketPointer(idxEntry);

		if (keyBlock == null)
			throw new CubeCacheIdxException(39);

		idxEntry.putBlockOnPath(idxEntry.getPathLength() - 1, keyBlock);

		keyBlock.insert(idxEntry);

		treeLock.unlockLvlRoot(objectId, lvlNo);

		idxEntry.unpinAccessPath();

		return;

	}

	/* Get low level cube member key. */

	protected CubeCacheUnit getLvlKey(DimMember.MemberKeys levelKeys,
	        int objectId, int lvlNo, CubeCacheIdxEntry opportunisticEntry)
	        throws CubeCacheIdxException {

		int mRef = -1;

		CubeCacheUnit result = new CubeCacheUnit(objectId);
		Object[] keyArray = { levelKeys };

		CubeCacheIdxVal keyValue = produceGenericKeyValue(keyArray, idxHead
		        .getLevelKeyScalingFactor(objectId, lvlNo));

		treeLock.lockLvlRoot(objectId, lvlNo);

		CubeCacheIdxEntry idxEntry;

		if (isEntryForQuery(opportunisticEntry)) {
			idxEntry = opportunisticEntry;
			idxEntry.constructWithKeyAndCU(CUBE_LVL_GET, CUBE_IDX_LOOKUP, keyValue,
			        result);

		} else {

			idxEntry = produceEntryWithKeyAndCU(CUBE_LVL_GET, CUBE_IDX_LOOKUP, keyValue,
			        result);

		}

		idxEntry.setLevelId(lvlNo);
		idxEntry.setDimId(objectId);

		makeTreePath(idxEntry);

		// Not found returns null after unlocking and unpinning. The same happens after a bucket
		// miss below.
		if (idxEntry.getRC() != 0) { // not found

			treeLock.unlockLvlRoot(objectId, lvlNo);
			idxEntry.unpinAccessPath();
			return null;
		}

		int pathLength = getLvlDepth(objectId, lvlNo);
		pathLength += refPathLength(); // this is the index

		CubeCacheIdxBlock treeBlock = idxEntry.getBlockFromPath(pathLength);
		int refPos = idxEntry.getLocationFromPath(pathLength);
		mRef = ((CubeCacheIdxTree) treeBlock).getBlkNum(refPos);

		idxEntry.setExpectedBlockType(CUBE_IDX_BUCKET);
		CubeCacheIdxFrame kbFrame = pinBlock(CUBE_DIM_NUMBER, mRef, idxEntry);
		idxEntry.resetExpectedBlockType();

		CubeCacheIdxBlock keyBlock = kbFrame.getData();

		idxEntry.putBlockOnPath(idxEntry.getPathLength() - 1, keyBlock);

		idxEntry.setRC(IDX_KEY_NF);

		keyBlock.extract(idxEntry);

		if (idxEntry.getRC() != IDX_KEY_FND) {

			treeLock.unlockLvlRoot(objectId, lvlNo);
			idxEntry.unpinAccessPath();
			return null;
		}

		if (!(objectId == idxEntry.getDimId())) {
			assert objectId == idxEntry.getDimId() : "Wrong dimension id";
		}

		// read the member location from the reference block
		idxEntry.setId(idxEntry.getMemId());

		idxEntry.setExpectedBlockType(CUBE_IDX_REFS);
		CubeCacheIdxFrame refFrame = pinBlock(objectId, idxEntry.getBlockNo(),
		        idxEntry);
		idxEntry.resetExpectedBlockType();

		CubeCacheIdxBlock refBlock = refFrame.getData();

		idxEntry.putBlockOnPath(refBlock.getPathStartIdx(idxEntry), refBlock);

		idxEntry.setStep(CUBE_IDX_LOCATION);
		refBlock.extract(idxEntry);
		treeLock.unlockLvlRoot(objectId, lvlNo);

		idxEntry.unpinAccessPath();

		CubeCacheUnit tmpTm = idxEntry.getCacheUnit();

		// Returns a new unit built from the entry's unit, so the caller does not share the entry's
		// object.
		CubeCacheUnit retUnit = new CubeCacheUnit(tmpTm);

		return retUnit;

	}

	/* Get member id for a level key. */

	protected int getIdForLvlKey(DimMember.MemberKeys levelKeys, int objectId,
	        int lvlNo, CubeCacheIdxEntry opportunisticEntry)
	        throws CubeCacheIdxException {

		int id = -1;

		int mRef = -1;

		CubeCacheUnit result = new CubeCacheUnit(objectId);
		Object[] keyArray = { levelKeys };

		CubeCacheIdxVal keyValue = produceGenericKeyValue(keyArray, idxHead
		        .getLevelKeyScalingFactor(objectId, lvlNo));

		treeLock.lockLvlRoot(objectId, lvlNo);

		CubeCacheIdxEntry idxEntry;

		if (isEntryForQuery(opportunisticEntry)) {

			idxEntry = opportunisticEntry; //
			idxEntry.constructWithKeyAndCU(CUBE_LVL_ID_GET, CUBE_IDX_LOOKUP, keyValue, result);

		} else {
			idxEntry = produceEntryWithKeyAndCU(CUBE_LVL_ID_GET, CUBE_IDX_LOOKUP, keyValue,
			        result);
		}

		idxEntry.setLevelId(lvlNo);
		idxEntry.setDimId(objectId);

		makeTreePath(idxEntry);

		if (idxEntry.getRC() != 0) { // not found

			treeLock.unlockLvlRoot(objectId, lvlNo);
			idxEntry.unpinAccessPath();
			return id;
		}

		int pathLength = getLvlDepth(objectId, lvlNo);
		pathLength += refPathLength(); // this is the index

		CubeCacheIdxBlock treeBlock = idxEntry.getBlockFromPath(pathLength);
		int refPos = idxEntry.getLocationFromPath(pathLength);
		mRef = ((CubeCacheIdxTree) treeBlock).getBlkNum(refPos);

		idxEntry.setExpectedBlockType(CUBE_IDX_BUCKET);
		CubeCacheIdxFrame kbFrame = pinBlock(CUBE_DIM_NUMBER, mRef, idxEntry);
		idxEntry.resetExpectedBlockType();

		CubeCacheIdxBlock keyBlock = kbFrame.getData();

		idxEntry.putBlockOnPath(idxEntry.getPathLength() - 1, keyBlock);

		idxEntry.setRC(IDX_KEY_NF);

		keyBlock.extract(idxEntry);

		if (idxEntry.getRC() != IDX_KEY_FND) {

			treeLock.unlockLvlRoot(objectId, lvlNo);
			idxEntry.unpinAccessPath();
			return -1;
		}

		if (!(objectId == idxEntry.getDimId())) {
			assert objectId == idxEntry.getDimId() : "Wrong dimension id";
		}


		treeLock.unlockLvlRoot(objectId, lvlNo);

		idxEntry.unpinAccessPath();

		// The child id is read after unlock and unpin, from the entry itself. A miss returns -1.
		id = idxEntry.getChildId();

		return id;

	}

	/* Add low level cube member property. */

	protected void addLvlProp(DimMember.MemberKeys levelKeys, Object[] properties,
	        int objectId, int lvlNo) throws CubeCacheIdxException {

		// The property key combines the level keys with the property array. getLvlProp looks it up
		// with a null array in the second slot.
		Object[] keyList = { levelKeys, properties }; 
		
		
		CubeCacheUnit uTuple = new CubeCacheUnit(objectId);
		int objRef = 0;

		CubeCacheIdxVal keyValue = produceGenericKeyValue(keyList, idxHandle
		        .getLevelKeyScalingFactor(objectId, lvlNo));

		treeLock.lockPropRoot(objectId, lvlNo);

		CubeCacheIdxEntry idxEntry = produceEntryWithKeyAndCU(CUBE_PROP_PUT,
		        CUBE_IDX_LOOKUP, keyValue, uTuple);

		idxEntry.setLevelId(lvlNo);

		CubeCacheIdxBlock keyBlock = resolveBucketPointer(idxEntry);

		if (keyBlock == null)
			throw new CubeCacheIdxException(39);

		idxEntry.putBlockOnPath(idxEntry.getPathLength() - 1, keyBlock);

		keyBlock.insert(idxEntry);

		treeLock.unlockPropRoot(objectId, lvlNo);

		idxEntry.unpinAccessPath();

		return;

	}

	/* Get low level cube member property. */

	protected Object[] getLvlProp(DimMember.MemberKeys levelKeys, int objectId,
	        int lvlNo, CubeCacheIdxEntry opportunisticEntry)
	        throws CubeCacheIdxException {

		Object[] keyArray = { levelKeys, null };

		CubeCacheUnit uTuple = new CubeCacheUnit(objectId);
		int objRef = 0;

		CubeCacheIdxVal keyValue = produceGenericKeyValue(keyArray, idxHead
		        .getLevelKeyScalingFactor(objectId, lvlNo));

		treeLock.lockPropRoot(objectId, lvlNo);

		CubeCacheIdxEntry idxEntry;

		if (isEntryForQuery(opportunisticEntry)) {
			idxEntry = opportunisticEntry;
			idxEntry.constructWithKeyAndCU(CUBE_PROP_GET, CUBE_IDX_LOOKUP, keyValue,
			        uTuple);

		} else {

			idxEntry = produceEntryWithKeyAndCU(CUBE_PROP_GET, CUBE_IDX_LOOKUP, keyValue,
			        uTuple);

		}

		idxEntry.setLevelId(lvlNo);

		makeTreePath(idxEntry);

		if (idxEntry.getRC() != 0) { // not found

			treeLock.unlockPropRoot(objectId, lvlNo);
			idxEntry.unpinAccessPath();
			return null;
		}

		int pathLength = getPropDepth(objectId, lvlNo);
		pathLength += refPathLength(); // this is the index

		CubeCacheIdxBlock treeBlock = idxEntry.getBlockFromPath(pathLength);
		int refPos = idxEntry.getLocationFromPath(pathLength);
		int mRef = ((CubeCacheIdxTree) treeBlock).getBlkNum(refPos);

		idxEntry.setExpectedBlockType(CUBE_IDX_BUCKET);
		CubeCacheIdxFrame kbFrame = pinBlock(CUBE_DIM_NUMBER, mRef, idxEntry);
		idxEntry.resetExpectedBlockType();

		CubeCacheIdxBlock keyBlock = kbFrame.getData();

		idxEntry.putBlockOnPath(idxEntry.getPathLength() - 1, keyBlock);

		idxEntry.setRC(IDX_KEY_NF);

		keyBlock.extract(idxEntry);

		// The result code is read before the lock is released, and both outcomes unlock and unpin.
		int flag = idxEntry.getRC();

		treeLock.unlockPropRoot(objectId, lvlNo);
		idxEntry.unpinAccessPath();

		if (flag != IDX_KEY_FND) {

			return null;

		} else {

			// Returns the key value array held by the found entry.
			return idxEntry.getKeyValue().getKeyValue();
			
		}

	}

	// get the max id

	protected int getMaxId(int objectId) {
		return idxHead.getMaxId(objectId);
		
	}

	// Debugging Code

	/*
	 * Integrity check to handle asserts.
	 */

	protected void boundCheck(int value, int lower, int upper) {

		// These checks are assertions and do nothing when assertions are off.
		assert (value >= lower && value <= upper);
		return;
	}

	/*
	 * Integrity check to handle asserts.
	 */

	protected void checkFramePinned(CubeCacheIdxFrame idxFrame) {

		assert (idxFrame != null && idxFrame.isPinned());
		return;
	}

	/*
	 * Integrity check in block type debug.
	 */

	protected void checkBlockFlag(int flag) {

		// Valid block types are 0 through 5.
		boundCheck(flag, CUBE_IDX_DUMMY, CUBE_IDX_BUCKET);
	}

	/*
	 * Integrity check in block type debug.
	 */

	protected void CheckFreeFize(int view) {

		assert view >= 0;
		return;
	}

	/*
	 * Integrity check in block type debug.
	 */

	protected void CheckFirstFree(int view) {

		// Accepts -1 as well as any non-negative value.
		assert view >= -1;
		return;
	}

	protected void setLockTreeTimeoutError(int objectId, int lvlNo, boolean root) {

		assert false;
	}

	protected void setLockFileTimeoutError(int objectId) {

		assert false;
	}

}
