/*
 * Carries one operation against a cache index through the shared cache. It holds an operation
 * code, its parameters and a return code that `cache.processRequest(this)` sets. `execute()`
 * dispatches on the code and turns a not-found or duplicate result into a `CubeCacheIdxException`.
 * A pin loops until the block is available, waiting on the frame while another request reads it,
 * or reading the block from the index file itself when told to. Three-slot counter arrays, indexed
 * by block kind, hold per-request and pool-wide statistics supplied through the two
 * `set...Statistics` methods.
 */
package com.zalnenex.mdx.datamodel;

public class CubeCacheIdxReq implements Cloneable 
{

/**
 * Operation codes for `oper`, which `execute()` switches on.
 */
protected static final int opCacheNoop = 0;
protected static final int opCachePin = 1;
protected static final int opCacheUnpin = 2;
protected static final int opCacheAddFree = 3;
protected static final int opCacheAddPinned = 4;
protected static final int opCacheFlush = 5;
protected static final int opCacheShrink = 6;
protected static final int opCacheShrinkQuery = 13;
protected static final int opCacheUpdateStats = 7;
protected static final int opCacheResetStats = 8;
protected static final int opCachePurge = 9;
protected static final int opCacheTerminate = 10;
protected static final int opInvalidate = 11;
protected static final int opCacheUnpinPath = 12; 

/**
 * Return codes, written with `setRC` and tested by the predicates below. `rcWait` makes a pin wait
 * for a read already under way; `rcRead` makes the pin request read the block itself.
 */
protected static final int rcOK = 0;
protected static final int rcWait = 1;
protected static final int rcRead = 2;
protected static final int rcNF = 3;
protected static final int rcDup = 4;
protected static final int rcOverflow = 5;

/**
 * Compared in `waitForBuffer` against differences of `System.currentTimeMillis()`, so it counts
 * milliseconds.
 */
protected static final long timeout = CubeCacheRequest.CACHE_TIMEOUT;

// pointers

private CubeCacheIdxCommon cache;
private CubeCacheIndex index;
private CubeCacheIndexHandle handle;
private CubeCacheIdxEntry context;

// parameters

private int   oper;
private int dimId;
private int blockNum;
private CubeCacheIdxFrame frame; // cache index block frame
private CubeCacheIdxBlock block; // cache index block
/**
 * Handed over through `setUnpinPathFrames` for the `opCacheUnpinPath` operation.
 */
private CubeCacheIdxFrame[] pathFrames;
protected static final int dymmyBlockType = 0;
private int expBlockType;


// return values
private int rc;

/**
 * Each counter array has three slots indexed by block kind, using the same mapping
 * `executePinRequest` uses: 0 tree, 1 bucket, 2 reference. Each `prev...` array keeps the totals
 * from before the last `setLocalStatistics`, so the increment getters return the change since
 * then.
 */
private long[] totalMissServiceTime; // total time spent in index file IO only for params
private long[] prevMissServiceTime; 
private long[] totalReadIO; // total number of reads from disk only for params
private long[] prevReadIO;
private long[] totalIndexHits; // total number of hits over reference file only for params
private long[] prevIndexHits;

/**
 * Pool-wide counterparts with no previous values; each `setGlobalStatistics` call overwrites them.
 */
private long[] allMissServiceTime; // total time spent in index file IO for all dims for all params
private long[] allReadIO; // total number of reads from disk for all dims for all params
private long[] allIndexHits; // total number of hits over reference file in the pool for all dims for all params
private int totalBlockFrames; // total number of frames in the pool for all dims
private int totalFree; // number of free int the pool

private boolean localStats;
private boolean globalStats;


// constructor

protected CubeCacheIdxReq(CubeCacheIdxCommon cache)
{
	this.cache = cache;
	index = this.cache.getIndex();
	handle = this.cache.getHandle();

	context = null;
	oper = opCacheNoop;
	blockNum = -1;
	dimId = -1;
	frame = null;
	block = null;
	expBlockType = dymmyBlockType;
	pathFrames = null;

	globalStats = false;
	localStats = false;
	totalFree = 0;
	totalBlockFrames = 0;

	// Arrays are created here and again for every clone.
	allocatePerfArrays(this);
}

/**
 * `super.clone()` copies fields shallowly. `allocatePerfArrays(copy)` gives the copy its own
 * zeroed counters, while `cache`, `frame`, `block` and the other references stay shared with the
 * source.
 */
protected Object clone()
{
	CubeCacheIdxReq copy;

	try {
		copy = (CubeCacheIdxReq)super.clone();
		allocatePerfArrays(copy);
	}
	catch (CloneNotSupportedException e)
	{
		throw new InternalError(e.toString());
	}
		
	return copy;
}

/**
 * Fills the arrays of the given request rather than of `this`, so `clone` can point it at the new
 * copy.
 */
private void allocatePerfArrays(CubeCacheIdxReq copy)
{
	copy.totalMissServiceTime = new long[3]; 
	copy.prevMissServiceTime = new long[3]; 
	copy.totalReadIO = new long[3]; 
	copy.prevReadIO = new long[3];
	copy.totalIndexHits = new long[3]; 
	copy.prevIndexHits = new long[3];

	copy.allMissServiceTime = new long[3]; 
	copy.allReadIO = new long[3];
	copy.allIndexHits = new long[3];

	for (int i = 0 ; i < 3 ; i++)
	{
		copy.totalMissServiceTime[i] = copy.prevMissServiceTime[i] = 0;
		copy.totalReadIO[i] = copy.prevReadIO[i] = 0;
		copy.totalIndexHits[i] = copy.prevIndexHits[i] = 0;

		copy.allMissServiceTime[i] = 0;
		copy.allReadIO[i] = 0;
		copy.allIndexHits[i] = 0;
	}
}

// setters and getters

protected void setContext(CubeCacheIdxEntry context)
{
	this.context = context;
}

protected CubeCacheIdxEntry getContext()
{
	return context;
}

// methods for a return code

protected void setRC(int rc)
{
	this.rc = rc;
}

protected int getRC()
{
	return rc;
}

protected boolean isOk()
{
	return getRC() == rcOK;
}

protected void setOk()
{
	setRC(rcOK);
}

protected boolean readInProgress()
{
	return getRC() == rcWait;
}

protected boolean readIsNeeded()
{
	return getRC() == rcRead;
}

protected boolean notFound()
{
	return getRC() == rcNF;
}

protected boolean dupFound()
{
	return getRC() == rcDup;
}

public boolean isOverFlown() 
{
	return getRC() == rcOverflow;
}

// setters and getters for operations parameters

protected int getOper()
{
	return oper;
}

protected void setOper(int oper)
{
	this.oper = oper;
}

protected int getDimId()
{
	return dimId;
}

protected void setDimId(int dimId)
{
	this.dimId = dimId;
}

protected int getBlockNo()
{
	return blockNum;
}

protected void setBlockNo(int blockNum)
{
	this.blockNum = blockNum;
}

protected CubeCacheIdxFrame getFrame()
{
	return frame;
}

protected void setFrame(CubeCacheIdxFrame frame)
{
	this.frame = frame;
}

protected CubeCacheIdxBlock getIdxBlock()
{
	return block;
}

protected void setIdxBlock(CubeCacheIdxBlock block)
{
	this.block = block;
}

protected int getExpectedBlockType()
{
	return expBlockType;
}

protected void setExpectedBlockType(int expBlockType)
{
	this.expBlockType = expBlockType;
}

protected void setUnpinPathFrames(CubeCacheIdxFrame[] pathFrames)
{
	this.pathFrames = pathFrames;
}

protected CubeCacheIdxFrame[] getUnpinPathFrames()
{
	return pathFrames;
}

// an execute method

protected void execute() throws CubeCacheIdxException
{
	switch(getOper())
	{
		case opCacheNoop : 
			setOk(); 
			break;

		// `rc` is forced to OK after the pin, so callers never see `rcRead` after `execute()`
		// returns.
		case opCachePin  : 
			executePinRequest(); 
			setOk(); 
			break;

		case opCacheUnpin :
			cache.processRequest(this); 
			// A missing entry is reported as exception code 34; a duplicate on add is reported as
			// code 35.
			if (notFound())
				throwRequestException(34); 
			break;

		case opCacheAddFree:
		case opCacheAddPinned:
			cache.processRequest(this); 
			if (dupFound())
				throwRequestException(35); 
			break;

		case opCacheFlush:     	
		case opCacheShrink:	
		case opCacheShrinkQuery:	
			cache.processRequest(this); 
			setOk(); 
			break;

		case opCacheUpdateStats: 
			cache.processRequest(this); 
			setOk(); 
			break;

		case opCacheTerminate: 
			cache.processRequest(this); 
			setOk(); 
			break;

		// Processed as a pin so the cache acts on the block's frame, which is then marked in
		// error. The operation is then left as `opCacheUnpin`, so the request is ready to release
		// that pin.
		case opInvalidate: 
			setOper(opCachePin);
			cache.processRequest(this); 
			frame.setError();
			setOper(opCacheUnpin);
			setOk();
			break;

		case opCacheUnpinPath:
			cache.processRequest(this); 
			if (notFound())
				throwRequestException(34); 
			break;

		// With assertions disabled, an unknown code does nothing and leaves `rc` as it was.
		default: assert false : "Invalid cache operation requested";
	}
}

/*
	Private execution methods.
*/

private void executePinRequest() throws CubeCacheIdxException
{
	long startTime = 0;
	long missTime = 0;
	
	boolean done = false;
	boolean wait = false;

	// The start time is only taken when local stats and probing are on and a context exists; miss
	// times are recorded under that same condition.
	if (localStats && cache.isProbing() && context != null)
		startTime = System.currentTimeMillis(); 

	// pin + confirm + maybe IO. May need many confirms in case of concurrency

	do
	{
		// Each pass lets the cache set `rc`. `rcWait` waits for the frame and retries, and OK or
		// `rcRead` ends the loop. Any other code repeats the call.
		cache.processRequest(this);

		if (readInProgress()) // some other guy is reading our block				
		{
			wait = true;

			// `waitForBuffer` returns 0 once the frame holds valid data; otherwise it throws.
			if (waitForBuffer() != 0) // if wait isn't successful,
				done = true; // bail out
			else // otherwise it got into the cache, so try again
			if (localStats && cache.isProbing() && context != null) // we experienced miss => if probing keep stats
			{
				missTime = System.currentTimeMillis() - startTime;
				int seq;
				CubeCacheIdxBlock data = getFrame().getData();

				// Maps block kind to a statistics slot: reference 2, bucket 1, tree 0.
				if (data.isReference())
					seq = 2;
				else
				if (data.isIdxBucket())
					seq = 1;
				else
				{
					assert(data.isIdxTree());
					seq = 0;
				}
				context.addMissTime(missTime, seq);
			}
		}
		else
		if (isOk() || readIsNeeded())
		{
			// Counted as a hit only when the first pass succeeded without waiting; a success after
			// a wait was already counted as a miss. Unlike the miss paths, this path does not
			// check `localStats`.
			if (isOk() && wait == false && cache.isProbing() && context != null) // we had a hit, so increment stats if needed
			{
				int seq = 0;
				CubeCacheIdxBlock data = getFrame().getData();

				if (data.isReference())
					seq = 2;
				else
				if (data.isIdxBucket())
					seq = 1;
				else
				{
					assert(data.isIdxTree());
					seq = 0;
				}
				context.addNumOfHits(seq);
			}

			done = true;
		}
	} while (done == false);
			
	// read from file if needed

	if (readIsNeeded())	
	{
		// `rcRead` means the cache handed this request an empty frame to fill. The block is read
		// from the index file and tied to the frame in both directions, then the frame is marked
		// pinned.
		CubeCacheIdxBlock b = index.readIndexFile(dimId, blockNum, expBlockType);

		if (localStats && cache.isProbing() && context != null) // if miss again, count time if requested
		{
			// Measured from before the first `processRequest`, so it includes any waiting as well
			// as the file read.
			missTime = System.currentTimeMillis() - startTime;
			int seq;

			if (b.isReference())
				seq = 2;
			else
			if (b.isIdxBucket())
				seq = 1;
			else
			{
				assert(b.isIdxTree());
				seq = 0;
			}
			context.addMissTime(missTime, seq);
		}

		assert b != null : "Got null index block! " + "dimId = " + dimId + "blockNum = " + blockNum + "expected block type = " + expBlockType;

		setIdxBlock(b);
		getFrame().setData(b);
		b.setFrame(getFrame());
		getFrame().setPinned();
	}
}

private int waitForBuffer() throws CubeCacheIdxException
{
	int retVal = 0;
	long startTime = System.currentTimeMillis();

	// Busy-waits with `Thread.yield()` while another request fills the frame. Past `timeout` ms
	// the frame is marked in error and code 33 is thrown.
	while (getFrame().isEmpty())
	{
		Thread.yield();
		long currentTime = System.currentTimeMillis();
		if ((currentTime - startTime) > timeout)
		{
			frame.setError();
			retVal = 3;
			throwRequestException(33);
		}
	}

	// A frame that was filled but is not OK fails with code 26.
	if (getFrame().isOK() == false)
	{
		retVal = 3;
		throwRequestException(26);
	}

	return retVal;
}

protected void throwRequestException(int errorCode) throws CubeCacheIdxException
{
	throw new CubeCacheIdxException(errorCode);
}


public void finalize()
{
	if (index.isProbing())
	{
		
	}
}

// performance methods

public void setLocalStats(boolean enable)
{
	localStats = enable;
}

public void setGlobalStats(boolean enable)
{
	globalStats = enable;
}

public boolean hasLocalStats()
{
	return localStats;
}

public boolean hasGlobalStats()
{
	return globalStats;
}

/**
 * Current totals shift into `prev...` before the new totals are stored. For example, read IO of 10
 * and then 25 gives `getNumberOfIOIncrement` 10 after the first call and 15 after the second.
 */
protected void setLocalStatistics(long[] missTime, long[] readIO, long[] indexHits)
{
	for (int i = 0 ; i < 3 ; i++)
	{
		prevMissServiceTime[i] = totalMissServiceTime[i];
		totalMissServiceTime[i] = missTime[i];
		prevReadIO[i] = totalReadIO[i];
		totalReadIO[i] = readIO[i];
		prevIndexHits[i] = totalIndexHits[i];
		totalIndexHits[i] = indexHits[i];
	}

	setLocalStats(true);
}

/**
 * `seq` must be 0, 1 or 2, or the array access throws.
 */
public long getMissServiceTime(int seq)
{
	return totalMissServiceTime[seq];
}

public long getMissServiceTimeIncrement(int seq)
{
	return (totalMissServiceTime[seq] - prevMissServiceTime[seq]);
}

public long getNumberOfIO(int seq)
{
	return totalReadIO[seq];
}

public long getNumberOfIOIncrement(int seq)
{
	return (totalReadIO[seq] - prevReadIO[seq]);
}

public long getIndexHits(int seq)
{
	return totalIndexHits[seq];
}

public long getIndexHitsIncrement(int seq)
{
	return (totalIndexHits[seq] - prevIndexHits[seq]);
}

/**
 * Replaces the pool-wide values outright and also records the frame and free counts.
 */
protected void setGlobalStatistics(long[] missServiceTime, long[] readIO, long[] indexHits, int totalFrames, int totalFree)
{
	for (int i = 0 ; i < 3 ; i++)
	{
		allMissServiceTime[i] = missServiceTime[i];
		allReadIO[i] = readIO[i];
		allIndexHits[i] = indexHits[i];
	}
	totalBlockFrames = totalFrames;
	this.totalFree = totalFree;

	setGlobalStats(true);
}

public long getAllMissServiceTime(int seq)
{
	return allMissServiceTime[seq];
}

public long getAllNumberOfIO(int seq)
{
	return allReadIO[seq];
}

public long getAllIndexHits(int seq)
{
	return allIndexHits[seq];
}

public int getAllFrames()
{
	return totalBlockFrames;
}

public int getAllFree()
{
	return totalFree;
}


}
