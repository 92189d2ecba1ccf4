package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.MDXConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Dimension Cache Request.
 */
public class CubeCacheRequest implements Cloneable
{

    /* Operations to be executed by request */
    private static final int operFix = 1;
    private static final int operFixPath = 2;
    private static final int operUnfix = 3;
    private static final int operUnfixPath = 4;
    private static final int operChildrenAdded = 5;

    /* Return codes */
    private static final int rcOk = 0;
    private static final int rcWait = 1;
    private static final int rcRead = 2;
    private static final int rcNF = 3;
    /**
     * The cache overflowed while serving the request.
     */
    private static final int rcOverflow = 4;

    /* Error Codes must be negative to avoid collision with regular rc */
    private static final int rcFileNF = -1;
    private static final int rcIOError = -2;
    private static final int rcInternalError = -3;

    /** Flag of the request: use a static path **/
    protected static final int CACHE_STATIC = 0x0100;
    /** Flag of the request: read from the specific file **/
    protected static final int CACHE_FIXED = 0x0001;
    /** Flag of the request: read from the dim file (if not in cache) **/
    protected static final int CACHE_THROUGH = 0x0002;

    /* Cache timeout expressed in milliseconds */
    protected static final long CACHE_TIMEOUT = MDXConfig.getMemberCacheTimeout();

    private CubeCacheCommon cCache;
    private CubeCacheContext caller;
    private int cacheMode;

    private DimMember parent;
    private Integer[] keys;
    private CubeCacheFrame[] frames;
    private int pathLength;
    private int maxLevels;

    /**
     * Operation to execute on the request
     */
    private int oper;
    /** Member ID of the member to be fixed */
    private int memId;
    /** Dimension ID of the member to be fixed */
    private int dimId;
    private int rc;
    private int startIndex;
    private int endIndex;
    private int memberCount;

    private long totalMissServiceTime;
    private long prevMissServiceTime;
    private long allMissServiceTime;
    private long totalReadIO;
    private long prevReadIO;
    private long allReadIO;
    private long totalLocalHits;
    private long prevLocalHits;
    private long allLocalHits;
    private long totalGlobalHits;
    private long prevGlobalHits;
    private long allGlobalHits;
    private int totalCacheUnits;
    private int totalMembers;
    private int totalFree;
    private int totalClients;
    private boolean localStats;
    private boolean globalStats;

    private RandomAccessFile mFile;
    private boolean requestInError;

    private CubeCacheRequest()
    {
    }

    protected CubeCacheRequest(CubeCacheCommon cache, CubeCacheContext caller)
    {
        cCache = cache;
        this.caller = caller;
        maxLevels = cCache.getMaxLevels();

        frames = new CubeCacheFrame[maxLevels];
        keys = new Integer[maxLevels];

        // Read-through and dynamic is the starting mode. reset() leaves the mode, caller and
        // statistics unchanged.
        cacheMode = CACHE_THROUGH;

        globalStats = false;
        localStats = false;

        prevGlobalHits = 0;
        totalGlobalHits = 0;

        prevLocalHits = 0;
        totalLocalHits = 0;

        prevReadIO = 0;
        totalReadIO = 0;

        prevMissServiceTime = 0;
        totalMissServiceTime = 0;

        totalFree = 0;
        totalMembers = 0;
        totalCacheUnits = 0;

        reset();
    }

    /**
     * Resets the state of the request to prepare it for next use.
     */
    protected void reset()
    {
        // -1 marks the ids, indices and member count as not set.
        requestInError = false;
        pathLength = 0;
        rc = rcOk;
        oper = 0;
        parent = null;
        memberCount = -1;
        endIndex = -1;
        startIndex = -1;
        memId = -1;
        dimId = -1;
        mFile = null;
        for (int i = 0; i < maxLevels; i++)
        {
            keys[i] = null;
            setFrame(i, null);
        }
    }

    /* The copy gets its own key and frame arrays and no open file */
    protected Object clone()
    {
        try
        {
            CubeCacheRequest newObj = (CubeCacheRequest)super.clone();
            // Only the arrays are separate; the frames in them are the same objects. The copy
            // keeps rc, mode, flags and statistics.
            newObj.keys = keys.clone();
            newObj.frames = frames.clone();
            newObj.mFile = null;
            return newObj;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    /* Set/Get methods on request properties */

    protected boolean readThrough()
    {
        return (cacheMode & CACHE_THROUGH) != 0;
    }

    /**
     * Assigns instead of OR-ing, so switching the read mode also clears CACHE_STATIC. setReadFixed
     * does the same.
     */
    protected void setReadThrough()
    {
        cacheMode = CACHE_THROUGH;
    }

    protected boolean readFixed()
    {
        return (cacheMode & CACHE_FIXED) != 0;
    }

    protected void setReadFixed()
    {
        cacheMode = CACHE_FIXED;
    }

    protected boolean isStatic()
    {
        return (cacheMode & CACHE_STATIC) != 0;
    }

    /**
     * Only the static bit changes; the read mode stays.
     */
    protected void setStatic()
    {
        cacheMode |= CACHE_STATIC;
    }

    protected boolean isDynamic()
    {
        return !isStatic();
    }

    protected void setDynamic()
    {
        cacheMode &= ~CACHE_STATIC;
    }

    protected int getCacheMode()
    {
        return cacheMode;
    }

    protected void setCacheMode(int mode)
    {
        cacheMode = mode;
    }

    protected void setOper(int op)
    {
        oper = op;
    }

    protected int getOper()
    {
        return oper;
    }

    protected void setRC(int retCode)
    {
        rc = retCode;
    }

    protected int getRC()
    {
        return rc;
    }

    protected boolean isOk()
    {
        return getRC() == rcOk;
    }

    protected void setOk()
    {
        setRC(rcOk);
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
    
    /**
     * Returns whether or not a cache overflow occurred
     * in the cache.
     */
    public boolean isOverFlown()
    {
    	return getRC() == rcOverflow;
    }

    protected boolean errorOccured()
    {
        return requestInError;
    }

    protected void setError()
    {
        requestInError = true;
    }

    protected boolean fileNotFound()
    {
        return getRC() == rcFileNF;
    }

    protected void setFileNotFound()
    {
        setRC(rcFileNF);
        setError();
    }

    protected boolean ioError()
    {
        return getRC() == rcIOError;
    }

    protected void setIOError()
    {
        // Fixed mode drops all dimension handles of the caller. Read-through closes this request's
        // handle and removes it from the caller context, so the next read reopens the file. A
        // failed close is only logged; rc still ends as rcIOError.
        if (readFixed())
            caller.resetDims();
        else if (readThrough() && mFile != null)
        {
            try
            {
                mFile.close();
            }
            catch (IOException ex)
            {
                setRC(rcInternalError);
                setError();
                reportOnError("0020: file close");
            }
            mFile = null;
            caller.setDimFile(dimId, null);
        }
        setRC(rcIOError);
        setError();
    }

    protected boolean internalError()
    {
        return getRC() == rcInternalError;
    }

    protected void setInternalError()
    {
        // A failed close is logged; rc still ends as rcInternalError.
        if (readFixed())
            caller.resetDims();
        else if (readThrough() && mFile != null)
        {
            try
            {
                mFile.close();
            }
            catch (IOException ex)
            {
                setRC(rcInternalError);
                setError();
                reportOnError("0021: file close");
            }
            mFile = null;
        }
        setRC(rcInternalError);
        setError();
    }

    protected void setCaller(CubeCacheContext callerContext)
    {
        caller = callerContext;
    }

    protected CubeCacheContext getCaller()
    {
        return caller;
    }

    protected int getMaxLevels()
    {
        return maxLevels;
    }

    protected boolean hasFrame()
    {
        return frames[0] != null;
    }

    protected boolean hasFrame(int level)
    {
        return frames[level] != null;
    }

    protected void setFrame(CubeCacheFrame frame)
    {
        frames[0] = frame;
    }

    protected CubeCacheFrame getFrame()
    {
        return frames[0];
    }

    protected void setFrame(int level, CubeCacheFrame frame)
    {
        frames[level] = frame;
    }

    protected CubeCacheFrame getFrame(int level)
    {
        return frames[level];
    }

    protected void setPathLength(int len)
    {
        pathLength = len;
    }

    protected int getPathLength()
    {
        return pathLength;
    }

    protected void setStartIndex(int index)
    {
        startIndex = index;
    }

    protected void setEndIndex(int index)
    {
        endIndex = index;
    }

    protected int getStartIndex()
    {
        return startIndex;
    }

    protected int getEndIndex()
    {
        return endIndex;
    }

    protected void setDimId(int id)
    {
        dimId = id;
    }

    protected int getDimId()
    {
        return dimId;
    }

    protected void setMemId(int id)
    {
        memId = id;
    }

    protected int getMemId()
    {
        return memId;
    }

    protected void setParent(DimMember p)
    {
        parent = p;
    }

    protected DimMember getParent()
    {
        return parent;
    }

    protected void setKeyValue(int aKey)
    {
        keys[0] = new Integer(aKey);
    }

    protected int getKeyValue()
    {
        return keys[0].intValue();
    }

    protected void setKey(Integer aKey)
    {
        keys[0] = aKey;
    }

    protected Integer getKey()
    {
        return keys[0];
    }

    protected void setKeyValue(int level, int aKey)
    {
        keys[level] = new Integer(aKey);
    }

    protected int getKeyValue(int level)
    {
        return keys[level].intValue();
    }

    protected void setKey(int level, Integer aKey)
    {
        keys[level] = aKey;
    }

    protected Integer getKey(int level)
    {
        return keys[level];
    }

    protected void setMemberCount(int num)
    {
        memberCount = num;
    }

    protected int getMemberCount()
    {
        return memberCount;
    }

    protected void setID(int dId,int mId)
    {
        dimId = dId;
        memId = mId;
        // Key 0 mirrors memId.
        setKeyValue(memId);
    }

    protected void setIDKey(int dId, Integer key)
    {
        dimId = dId;
        setKey(key);
        // memId comes from the key, which must be non-null or unboxing throws
        // NullPointerException.
        memId = getKeyValue();
    }

    protected void setPinByParent(DimMember mem)
    {
        setOper(operFix);
        setID(mem.getMemberDimID(),mem.getMemberID());
        setParent(mem);
    }

    protected void setPinByParent(DimMember mem, Integer key)
    {
        setOper(operFix);
        setIDKey(mem.getMemberDimID(),key);
        setParent(mem);
    }

    protected void setPinById(int dimId, Integer memId)
    {
        setOper(operFixPath);
        setIDKey(dimId,memId);
    }

    protected void setUnpinByParent(DimMember mem)
    {
        setOper(operUnfix);
        setID(mem.getMemberDimID(),mem.getMemberID());
        setParent(mem);
    }

    protected void setUnpinPath(int dimId, int startIndex, int endIndex)
    {
        setOper(operUnfixPath);
        this.dimId = dimId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    protected void setMemberCount(DimMember mem)
    {
        // Also switches the operation to operChildrenAdded.
        setMemberCount(mem.getNumChildren());
        setOper(operChildrenAdded);
    }

    public void setLocalStats(boolean isSet)
    {
        localStats = isSet;
    }

    public void setGlobalStats(boolean isSet)
    {
        globalStats = isSet;
    }

    public boolean hasLocalStats()
    {
        return localStats;
    }

    public boolean hasGlobalStats()
    {
        return globalStats;
    }

    protected void setLocalStatistics(long missService, long readIO, long localHits,
                                      long globalHits)
    {
        // Each snapshot keeps the one before it, so the increments are the change between two
        // calls. Totals of 10 then 25 give an increment of 15.
        prevMissServiceTime = totalMissServiceTime;
        totalMissServiceTime = missService;
        prevReadIO = totalReadIO;
        totalReadIO = readIO;
        prevLocalHits = totalLocalHits;
        totalLocalHits = localHits;
        prevGlobalHits = totalGlobalHits;
        totalGlobalHits = globalHits;
        setLocalStats(true);
    }

    public long getMissServiceTime()
    {
        return totalMissServiceTime;
    }

    public long getMissServiceTimeIncrement()
    {
        return totalMissServiceTime - prevMissServiceTime;
    }

    public long getNumberOfIO()
    {
        return totalReadIO;
    }

    public long getNumberOfIOIncrement()
    {
        return totalReadIO - prevReadIO;
    }

    public long getLocalHits()
    {
        return totalLocalHits;
    }

    public long getLocalHitsIncrement()
    {
        return totalLocalHits - prevLocalHits;
    }

    public long getGlobalHits()
    {
        return totalGlobalHits;
    }

    public long getGlobalHitsIncrement()
    {
        return totalGlobalHits - prevGlobalHits;
    }

    protected void setGlobalStatistics(long allMissService, long allReadIO, long allLocalHits,
                                       long allGlobalHits, int cacheUnits, int members, int free, int clients)
    {
        allMissServiceTime = allMissService;
        this.allReadIO = allReadIO;
        this.allLocalHits = allLocalHits;
        this.allGlobalHits = allGlobalHits;
        totalCacheUnits = cacheUnits;
        totalMembers = members;
        totalFree = free;
        totalClients = clients;
        setGlobalStats(true);
    }

    public long getAllMissServiceTime()
    {
        return allMissServiceTime;
    }

    public long getAllNumberOfIO()
    {
        return allReadIO;
    }

    public long getAllLocalHits()
    {
        return allLocalHits;
    }

    public long getAllGlobalHits()
    {
        return allGlobalHits;
    }

    public int getAllCacheUnits()
    {
        return totalCacheUnits;
    }

    public int getAllMembers()
    {
        return totalMembers;
    }

    public int getAllFree()
    {
        return totalFree;
    }

    public int getAllClients()
    {
        return totalClients;
    }

    /* Dimension files utility methods for Read Through mode */

    /**
     * Get Dimension name by Dimension ID
     */
    private String getDimName(){
        return cCache.getCubeCache().getHierarchyById(dimId).getName();
    }

    /**
     * Get Dimension file name by Dimension ID
     */
    private String getFileName()
    {
        return cCache.getCubeCache().getHierarchyById(dimId).getDimFileName();
    }

    /**
     * Returns the dimension file of the current dimension.
     */
    protected File getDimFile()
    {
        return cCache.getCubeCache().getHierarchyById(dimId).getDimFile();
    }

    /**
     * Returns the File pointer on the open dimension file. Suppresses exception in case the file could not be opened
     * and arms the flags for further exception thrown.
     */
    protected RandomAccessFile openDimFile(File dimFile)
    {
        // Returns null when the file is missing, with the error flag set for callers to check.
        RandomAccessFile obj = null;

        try
        {
            obj = new RandomAccessFile(dimFile, "r");
        }
        catch (FileNotFoundException ex)
        {
            setFileNotFound();
        }
        return obj;
    }

    /**
     * Reads one compressed cache unit from the dimension file and deserializes it.
     */
    protected ArrayList readDimFile(DimMember node, CubeCacheUnit unit) throws CubeException
    {
        ArrayList cacheUnit = null;
        byte[] buf;
        long beginTime = 0;
        long offset;
        int bufSize;

        // A null node means the read is for a symbol unit, which must then be non-null. Either way
        // dimId is overwritten with the dimension being read.
        if(node != null){//Member
            dimId = node.getMemberDimID();
            offset = node.getCacheUnitOffset();
            bufSize = node.getCacheUnitSize();
        }
        else{//Symbol
            dimId = unit.getDimId();
            offset = unit.getOffset();
            bufSize = unit.getSize();
        }

        // Fixed mode times the read only when the caller collects local stats; otherwise beginTime
        // stays 0.
        if (readFixed())
        {
            mFile = caller.getDimFile(dimId);
            if (caller.locStats())
                beginTime = System.currentTimeMillis();
        }
        else if (readThrough())
            mFile = caller.getDimFile(dimId);

        /* Now let us open the file */
        if (mFile == null)
        {
            // No handle in the caller context yet. Open one and register it there so later reads
            // reuse it.
            mFile = openDimFile(getDimFile());
            if (!errorOccured())
                caller.setDimFile(dimId, mFile);
        }

        if (!errorOccured())
        {

            boolean locked = false;

            try
            {

                /* Let us allocate the buffer */
                buf = new byte[bufSize];

                if (readThrough())
                {
                    // The file handle is kept in the caller context and can be handed to other
                    // requests of the same caller. Seek and read must therefore run under the
                    // dimension lock, or another read could move the file pointer in between.
                    caller.lock(dimId);
                    locked = true;
                }

                mFile.seek(offset);
                mFile.read(buf);

                if (readThrough())
                {
                    caller.unlock(dimId);
                    locked = false;
                }

                // A cache unit is bufSize bytes at offset, holding a gzip-compressed,
                // Java-serialized ArrayList.
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                GZIPInputStream gis = new GZIPInputStream(bais);
                ObjectInputStream ois = new ObjectInputStream(gis);
                cacheUnit = (ArrayList)ois.readObject();
                ois.close();

            }
            catch (IOException ex)
            {
                // The lock is held only across seek and read, so it is released here only if it
                // was still held.
                if (locked)
                    caller.unlock(dimId);
                setIOError();
            }
            catch (ClassNotFoundException ex)
            {
                if (locked)
                    caller.unlock(dimId);
                setInternalError();
            }
        }

        /* Let us process the results */

        if (errorOccured() && hasFrame())
        {
            // The frame carries the failure as well, not only this request.
            getFrame().setError();
        }

        if (readFixed() && caller.locStats())
        {
            long endTime = System.currentTimeMillis();
            long duration = endTime - beginTime;
            caller.addMissTime(duration);
        }

        /* The open file stays with the caller context; the request only drops its reference */
        resetFile();

        // Null whenever an error occurred; check errorOccured() before use.
        return cacheUnit;
    }

    /* Utility methods */

    /**
     * Closes the dimension file if it is open.
     */
    protected void closeFile()
    {
        if (mFile != null)
        {
            try
            {
                mFile.close();
                mFile = null;
            }
            catch (IOException ex)
            {
                // The handle stays referenced when close fails.
                setRC(rcInternalError);
                setError();
                reportOnError("0020: file close");
            }
        }
    }

    /**
     * Drops the reference to the dimension file without closing it.
     */
    protected void resetFile()
    {
        mFile = null;
    }

    /* Get the buffer the read operation is completed */
    protected void waitForBuffer()
    {
        long beginTime = System.currentTimeMillis();
        if (getFrame() == null)
        {
            // With no frame to wait for, the request fails as an internal error.
            setInternalError();
            return;
        }
        // Spin until the frame is filled; mark it in error once the timeout has passed
        while (getFrame().isEmpty())
        {
            // Busy wait with yield. Only isEmpty() turning false ends this loop; the timeout only
            // marks the frame in error.
            Thread.yield();
            long nowTime = System.currentTimeMillis();
            long duration = nowTime - beginTime;
            if (duration > CACHE_TIMEOUT)
            {
                getFrame().setError();
            }            
        }
        // A frame that ended in error turns this request into an I/O error.
        if (!getFrame().isOK())
            setIOError();
        if (readFixed() && caller.locStats())
        {
            long endTime = System.currentTimeMillis();
            long duration = endTime - beginTime;
            caller.addMissTime(duration);
        }
    }

    /* Process request */
    private void processRequest()
    {
        boolean done = false;
        do
        {
            // A wait result means a read is in progress: wait for the frame, then resubmit to pick
            // it up. Only rcOk, rcRead or a failed wait end the loop. Every other result, rcNF and
            // rcOverflow included, resubmits the request.
            cCache.processRequest(this);
            if (readInProgress())
            {
                waitForBuffer();
                if (errorOccured())
                    done = true;
            }
            else
            {
                if (isOk() || readIsNeeded())
                    done = true;
            }
        }
        while (!done);
    }

    /*
     * If the parent is not in cache, read its cache unit from file and attach the children to it. Then walk upwards,
     * reading the ancestors that are not cached either, until a cached one is found, and pin the whole path.
     */
    protected void fixChildren() throws CubeException
    {
        ArrayList cacheUnit;
        DimMember tmpParent;
        DimMember grandParent;
        int count = 0;

        // parent must be set beforehand. This step fills dimId, memId and key 0 from it and asks
        // the cache to pin the path.
        dimId = parent.getMemberDimID();
        memId = parent.getMemberID();
        tmpParent = parent;
        setKeyValue(memId);
        setOper(operFixPath);
        pathLength = 0;
        memberCount = 0;
        processRequest();

        /* Now let us analyze the results */
        if (isOk())
        {
            grandParent = getFrame().getData();
            // The cache may hold a different instance for the same member. That instance replaces
            // parent, so callers continue with the cached one.
            if (grandParent != tmpParent)
            {
                parent = grandParent;
                tmpParent.relinkParent(grandParent);
            }

            startIndex = 0;
            endIndex = pathLength - 1;
            return;
        }

        // Throws only if the error flag is set. Any other result besides rcOk is taken to mean the
        // member must be read from file.
        exceptOnError("0022: frame error");

        /*
         * The member is not in cache: read its cache unit from the file, assemble its children and put it into the
         * frame, then continue with its parent.
         */
        cacheUnit = readDimFile(tmpParent, null);
        if (errorOccured())
            exceptOnError("0023: file read");
        // Children are attached to the caller's instance, which then becomes the frame's data.
        tmpParent.unpackCacheUnitWithParent(cacheUnit, null);
        getFrame().setData(tmpParent);
        setMemberCount(tmpParent.getNumChildren());
        grandParent = tmpParent;
        tmpParent = tmpParent.getParent();
        // Pushed frames wait at the end of the array until the upward walk ends; count is how many
        // there are.
        count = pushFrame(getFrame(), 0);
        /* Now let us move upwards */
        while (tmpParent.isDynCached())
        {
            // Look up the next ancestor that is marked dynamically cached.
            setKeyValue(tmpParent.getMemberID());
            processRequest();
            /* Now let us analyze the results */
            if (isOk())
            {
                grandParent = getFrame().getData();
                if (grandParent != tmpParent)
                    tmpParent.relinkParent(grandParent);
                // A cached ancestor was found. The pushed frames move in front of its frame, and
                // every level pushed is pinned.
                reorderFrames(count);

                /* Let us pin all levels within the path */

                for (int i = count - 1; i >= 0; i--)
                    getFrame(i).setPinned();

                startIndex = 0;
                endIndex = pathLength - 1;
                return;
            }

            if (readIsNeeded())
            {
                // This ancestor is not cached: the frame takes it as it stands, its children add
                // to memberCount, and the walk goes one level higher.
                grandParent.refreshParent();
                getFrame().setData(tmpParent);
                setMemberCount(getMemberCount() + tmpParent.getNumChildren());
                count = pushFrame(getFrame(), count);
                grandParent = tmpParent;
                tmpParent = tmpParent.getParent();
            }
            else
            {
                exceptOnError("0024: frame error");
            }

        } /* End of loop */

        // The walk stopped at an ancestor that is not dynamically cached, so the pushed frames
        // form the whole path.
        reorderFrames(count);

        /* Let us pin all levels within the path */

        for (int i = count - 1; i >= 0; i--)
            getFrame(i).setPinned();

        startIndex = 0;
        endIndex = pathLength - 1;

    }

    /**
     * Unpin the whole path
     */
    protected void unlockPath()
    {

        if (pathLength > 0)
        {

            /*
             * Report the added children first, then issue an unlock for each member down the path.
             */

            if (memberCount > 0)
            {
                // Report the children added while fixing first, then unpin each member on the path
                // from slot 0 upward. This overwrites parent, dimId, memId and key 0.
                setOper(operChildrenAdded);
                cCache.processRequest(this);
            }

            setOper(operUnfix);

            for (int i = 0; i < pathLength; i++)
            {
                parent = getFrame(i).getData();
                setID(parent.getMemberDimID(), parent.getMemberID());
                cCache.processRequest(this);
                // Only checked when assertions are enabled.
                assert isOk(); // Should work always
            }

        }

    }

    /*
     * Caches the path down to the given parent and returns its first child.
     */

    protected DimMember getFirstChildReadThrough(DimMember mParent) throws CubeException
    {
        /*
         * We must tell the fixChildren() the initial parent. fixChildren() may replace it with the cached instance.
         */
        parent = mParent;
        fixChildren();
        // The child is taken while the path is still pinned.
        DimMember child = parent.getFirstChild(null);
        unlockPath();
        return child;
    }

    protected DimMember getLastChildReadThrough(DimMember mParent) throws CubeException
    {

        parent = mParent;
        fixChildren();
        // The cast expects the parent's link to be a DimMemberCacheLink.
        DimMember child = ((DimMemberCacheLink)parent.getLink()).getLastChild();
        unlockPath();
        return child;
    }

    /* Shifts the pushed frames one slot up and puts the new frame into the last slot */
    private int pushFrame(CubeCacheFrame frame, int depth)
    {
        // Pushed frames sit at the end of the array, with the newest in the last slot. With
        // maxLevels 5, depth 0 stores into slot 4. Depth 1 first moves slot 4 to slot 3, then
        // stores into slot 4. depth must stay below maxLevels, or index starts below zero.
        int destination = maxLevels - 1;
        int index = destination - depth;
        for (int i = 0; i < depth; i++, index++)
            setFrame(index, getFrame(index + 1));
        setFrame(destination, frame);
        return depth + 1;
    }

    /* Reorders frames when upward path is resolved */
    private void reorderFrames(int depth)
    {
        // Rotates the last slot into slot 0 depth times. The pushed frames end up at the front in
        // push order, and whatever was at the front moves down behind them. With maxLevels 5,
        // [F,x,y,A,B] and depth 2 give [A,B,F,x,y]. The pushed frames then count toward
        // pathLength.
        int bottom = maxLevels - 1;
        CubeCacheFrame frame;
        for (int i = 0; i < depth; i++)
        {
            frame = getFrame(bottom);
            for (int j = bottom; j > 0; j--)
                setFrame(j, getFrame(j - 1));
            setFrame(0, frame);
        }
        pathLength += depth;
    }

    /* Fix Parents for all levels of static path. The parents are cached as well. */
    private CubeCacheFrame resolveParentFrame(CubeCacheUnit static_unit) throws CubeException
    {
        // These fields are set again at every level of the recursion. After it returns, dimId and
        // memId hold the upper unit's ids. Each level returning adds its own frame and children on
        // top of what the deeper call left.
        dimId = static_unit.getDimId();
        memId = static_unit.getMemId();
        setKey(new Integer(memId));
        pathLength = 0;
        memberCount = 0;
        setOper(operFixPath);

        // A static unit ends the recursion. The static flag is set for this one request only, and
        // the frame is returned as the cache left it, without the error check or pinning done for
        // dynamic units.
        if (static_unit.isStatic())
        {
            setStatic();
            processRequest();
            CubeCacheFrame frame = getFrame();
            setDynamic();
            return frame;
        }

        CubeCacheFrame frame;

        processRequest();
        exceptOnError("0025: frame error");
        frame = getFrame();
        // An already pinned frame also ends the recursion; its member needs no file read.
        if (frame.isPinned())
            return frame;

        // node is null here, so readDimFile takes dimId, offset and size from the unit.
        ArrayList cacheUnit = readDimFile(null, static_unit); 
        if (errorOccured())
        	exceptOnError("0026: file read");

        // the last element of the cache unit is its descriptor
        CacheUnitDescriptor cacheUnitDescriptor = (CacheUnitDescriptor)cacheUnit.get(cacheUnit.size()-1);

        String localMemberName = cacheUnitDescriptor.getName();
        CubeCacheUnit unit = cCache.lookupSymbol(cacheUnitDescriptor, getCaller());
        // Kept in a local because the recursive call below reuses slot 0 of the frame array for
        // its own lookup.
        CubeCacheFrame childFrame = frame;                                      // here the child is the last one we looked up
        // Recursion goes one level per unit until a static unit or a pinned frame is reached.
        CubeCacheFrame parentFrame = this.resolveParentFrame(unit);             // recurse up to the top
        DimMember parentNode = parentFrame.getData();                           // we start to drop down the tree

        // get the actual child node from the resolved parent
        DimMember childNode = parentNode.lookupChild(null, localMemberName);

        childNode.unpackCacheUnitWithParent(cacheUnit, unit);
        childFrame.setData(childNode);
        // Children are summed over every level read, so unlockPath reports them all in one
        // operChildrenAdded request.
        setMemberCount(getMemberCount() + childNode.getNumChildren());

        // pin the member for the duration of this recursive fix (until we return) -
        childFrame.setPinned();

        // Add this just resolved frame to this request so later we unpin this guy
        // basically build the whole path in "this" request
        reorderFrames(pushFrame(childFrame, 0));

        return childFrame;
    }

    /*
     * Get the parent of the node in fixed cache unit.
     */
    protected void fixParent(CubeCacheUnit symbol) throws CubeException
    {
        // A path of length 0 leaves endIndex at -1.
        parent = resolveParentFrame(symbol).getData();
        startIndex = 0;
        endIndex = pathLength - 1;
    }

    /*
     * Get the child in fixed cache unit.
     */
    protected DimMember fixChild(CubeCacheUnit symbol, String localMemberName)
    	throws CubeException
    {
        fixParent(symbol);
        DimMember child = parent.lookupChild(null, localMemberName);
        unlockPath();
        return child;
    }

    /*
     * Get the child in fixed cache unit.
     */
    protected DimMember fixChild(CubeCacheUnit symbol, int aKey)
    	throws CubeException
    {
        fixParent(symbol);
        DimMember child = parent.lookupChild(null, aKey);
        unlockPath();
        return child;
    }

    /*
     * Get the child in fixed cache unit.
     */
    protected DimMember fixChild(CubeCacheUnit symbol, DimMember.MemberKeys mKeys)
    	throws CubeException
    {
        fixParent(symbol);
        DimMember child = parent.lookupChild(null, mKeys);
        unlockPath();
        return child;
    }

    protected void exceptOnError(String aText)
    	throws CubeException
    {

        // Only requests with the error flag set throw; rc picks the exception type.
        if (!errorOccured())
            return;

        String descr = "CDM" + aText + ", id=(" + dimId + "," + memId + ")";

        switch (rc)
        {

        // rcNF throws only when the error flag was also set; it is reported as an internal error.
        case rcNF:
        	/*
        	 * Reported as an internal error.
        	 */
        	String descrNotFound = descr + " not found.";
            throw new CubeException.MemberCacheInternalError(caller.getCubeName(), getDimName(), getFileName(),
                    descrNotFound);
            
        case rcInternalError:
            throw new CubeException.MemberCacheInternalError(caller.getCubeName(), getDimName(), getFileName(), descr);
            
        case rcFileNF:
            throw new CubeException.FileNotFoundForDimException(caller.getCubeName(), getDimName(), getFileName(), descr);
        case rcIOError:
        	throw new CubeException.DimensionReadIOException(caller.getCubeName(), getDimName(), getFileName(), descr);
        default:
            // Any other rc returns without throwing when assertions are off.
            assert (false); //The switch must be exhaustive. This never happens
        }
    }

    protected void reportOnError(String aText)
    {
        String descr = "CDM" + aText + ", id=(" + dimId + "," + memId + ")";
        CubeRepositoryFactory.instance().logMessage(
                5,
                CubeMessage.getFormattedString("CDM_MEMBERCACHE_INTERNAL_ERROR",
                        descr));
    }

}
