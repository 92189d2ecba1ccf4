package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.ICubeLock;
import com.zalnenex.mdx.StatsInfo;
import com.zalnenex.mdx.compiler.EvaluationContext;
import com.zalnenex.mdx.compiler.ScopedMetadata;
import com.zalnenex.mdx.compiler.SlicerInfo;
import com.zalnenex.mdx.compiler.VerificationContext;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimMember;

/**
 * 
 * Defines an EvaluationContext holder as well a cube, with a CubeLock.
 * Whether a CubeLock is needed is optional 
 */
public class ExecutionContext {
    /**
     * Non-null only between a successful setAndLockCube and releaseCube.
     */
    ICubeLock mCubeLock = null;
    CubeInstance mCube;
    Object mConnectionHandle;
    /**
     * Defaults to true. When false, setAndLockCube still opens the cache context but takes no lock
     * and skips the running and permission checks.
     */
    boolean mLockRequired;
    private EvaluationContext mEvalContext;
    private CubeCacheContext mCubeCacheContext;
    private StatsInfo mStats;
    private String mQueryIdentifier;
	SlicerInfo mSlicerInfo = null;
    /**
     * Counters fed by updateCacheStats and reported by getCacheStatisticsAsString.
     */
    private long mCacheRequests = 0;
    private long mCacheHits = 0;
    private long mCacheMisses = 0;

    /**
     * The report divides the per-miss quotient by 1000 and labels it in seconds.
     */
    private long mCacheMissServiceTime = 0;
    
    public ExecutionContext(Object connectionHandle){
        mConnectionHandle = connectionHandle;
        mLockRequired = true;
        mEvalContext = null;
        mCubeCacheContext = null;
        mStats = new StatsInfo();
    }
    
    /**
     * Sets the evaluation context.
     * @param ec
     */
    public void setEvaluationContext(EvaluationContext ec){
        mEvalContext = ec;
    }
    
    public CubeCacheContext getCubeCacheContext() {
        return mCubeCacheContext;
    }
    
    public EvaluationContext getEvaluationContext(){
        return mEvalContext;
    }
    
    /**
     * Create stats object if this is null.
     * @return the stats object
     */
    public StatsInfo setupStatsInfo(){
        // Allocates lazily; repeated calls return the same instance.
        if (mStats == null){
            mStats = new StatsInfo();
        }
        return mStats;
    }
    
    public StatsInfo getStatsInfo(){
        return mStats;
    }    
    
    public ScopedMetadata getQueryScopedMetadata(){
        if (mEvalContext != null){
            return mEvalContext.getQueryScopedMetadata();
        }else 
            return null;
    }
    
    /**
     * When no evaluation context exists yet, mCube must already be set, because the new
     * EvaluationContext is built on its cube cache.
     */
    public void setAndResolveQueryScopedMetadata(ScopedMetadata sm) throws CubeException{
        // Resolve and verify scoped metadata, if needbe.
        if(!sm.isResolved()){
            VerificationContext vc = new VerificationContext(this);
            vc.resolveScopedMetadata(sm);        
        }
        if (mEvalContext == null){
            mEvalContext = new EvaluationContext(mCube.getCubeCache(), sm, this);
        }else
            mEvalContext.setQueryScopedMetadata(sm);
    }
    
    /**
     * Does not release the cube lock; callers pair this with releaseCube.
     */
    public void cleanupExecutionContext() throws CubeException{
        // Call unresolve on query scoped metadata... to be re-resolved on a new execution context
        ScopedMetadata queryScopedMetadata =  getQueryScopedMetadata();
        if(queryScopedMetadata != null)
            queryScopedMetadata.unResolve();
        
        // Log member cache stats and close the private cache context.
        if (mCubeCacheContext != null){
            CubeCache c = mCube.getCubeCache();
            // Stats are reported while mCubeCacheContext is still set, before it is closed and
            // cleared.
            if (mStats != null) mStats.reportMemberCacheQueryStats(this, null, true);  // Log member cache info.
            c.closePrivateCacheContext(mCubeCacheContext);
            mCubeCacheContext = null;
        }
        
    }
    
    public void setLockRequired(boolean lockRequired){
        mLockRequired = lockRequired;
    }
    
    /**
     * The private cache context is opened first, so it exists even when no lock is taken or the
     * checks fail; on failure only the read lock is given back, and the cache context stays open
     * until cleanup.
     */
    public void setAndLockCube(CubeInstance cube) throws InterruptedException,
            CubeException {
        mCube = cube;

        // If there's no private cache context, then get one.
        if (mCubeCacheContext == null && mCube.getCubeCache() != null) {
            CubeCache c = mCube.getCubeCache();

            // Get the enabled-ness of stats
            boolean statsEnabled = false;
            boolean globalStatsEnabled = false;
            if (mStats != null) {
                statsEnabled = mStats.localMemberCacheStatsEnabled();
                globalStatsEnabled = mStats.globalMemberCacheStatsEnabled();
            } 

            // Open up the private cache context
            mCubeCacheContext = c.openPrivateCacheContext(statsEnabled, globalStatsEnabled);
        }

        // If no lock is required, then don't get one.
        if (!mLockRequired)
            return;

        // Get the read lock
        mCubeLock = mCube.getLockManager().getReadLock();

        // Assume the locking will fail.
        boolean lockingSucceeded = false;

        // Check the cube state while holding the read lock
        try {

            if (!mCube.isRunning()) {
                throw new CubeException.CubeIsNotLoadedException(mCube.getName());
            }

            if (!mCube.canAccess(mConnectionHandle) ) {
                throw new CubeException.NoReadPermission(mCube.getName());
            }

            // Now lock is successful.
            lockingSucceeded = true;

        } finally {

            // If the locking failed, then release the cubeLock.
            if (!lockingSucceeded) {
                // Either check throwing leaves lockingSucceeded false, so the lock is released
                // here and the exception still propagates.
                mCubeLock.releaseLock();
                mCubeLock = null;
            }
        }

    }
    
    /**
     * A second call finds mCubeLock null and does nothing.
     */
    public void releaseCube(){
        if (mCubeLock != null){
            mCubeLock.releaseLock();
            mCubeLock = null;
        }
    }
    
    public CubeInstance getCube(){
        return mCube;
    }
    
    public void finalize() throws CubeException{
        // release any used membercache context
        if (mCubeCacheContext != null){
            CubeCache c = mCube.getCubeCache();
            c.closePrivateCacheContext(mCubeCacheContext);
            mCubeCacheContext = null;
        }
        // release any lock held            
        if (mCubeLock != null){
            mCubeLock.releaseLock();
            mCubeLock = null;
        }
    }
 
    /**
     * Set the slicer to be used for this query.
     */
    public void setSlicerInfo(SlicerInfo info) throws CubeException {
        // Creates an evaluation context without scoped metadata when none exists; mCube must
        // already be set.
        if(mEvalContext == null)
            mEvalContext =  new EvaluationContext( mCube.getCubeCache(), null, this);
        
        mEvalContext.setSlicerInfo(info);
    }
   
    /**
     * Returns the slicer info of the evaluation context.
     * @return the slicer info
     */
    public SlicerInfo getSlicerInfo() {
        // Call only after an evaluation context has been set or created.
        return mEvalContext.getSlicerInfo();
    } 
       
	/**
	 * Member lookup.
	 * Returns DimMember given the hierarchy and member id.
	 * @param hier
	 * @param id
	 * @return DimMember
	 * @throws CubeException
	 */
    public DimMember lookupMember(DimHierarchy hier, int id) throws CubeException{
        // Lookup order is the cube cache through the private context, then query-scoped calculated
        // members, then global ones; returns null when none match.
        DimMember m = hier.lookupMember(mCubeCacheContext, id);
        if (m == null){
            ScopedMetadata qsm = getQueryScopedMetadata();
            if (qsm != null)
                m = qsm.getCalcMemberById(id);
            // try the global scoped metadata
            if (m == null){
                ScopedMetadata s = mCube.getCubeCache().getGlobalScopedMetadata();
                if (m == null && s != null)
                    m = s.getCalcMemberById(id);
            }
        }
        return m;
    }
    
    /**
     * Updates the cache stats.
     * @param statType 0 = requests, 1 = hits, 2 = misses, 3 = miss service time
     * @param statDelta
     */
    public void updateCacheStats(int statType, long statDelta){
        switch (statType){
        case 0:
            mCacheRequests+=statDelta;
            break;
        case 1:
            mCacheHits+=statDelta;
            break;
        case 2:
            mCacheMisses+=statDelta;
            break;
        case 3:
            mCacheMissServiceTime+=statDelta;
            break;
        default:
            // With assertions disabled, an unknown type is silently ignored.
            assert(false);
            break;
        }
    }
    
    /**
     * Get string representing the statistics for a query.
     * @return string with the elapsed times of the query
     */
    public String getQueryStatisticsAsString(StatsInfo stats){
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append( "Query stats for " );
        stringBuffer.append( getQueryIdentifier() );
        stringBuffer.append( " <Total Elapsed Time = " );
        stringBuffer.append( stats.getQueryTotalElapsedTime() );
        stringBuffer.append( "ms; " );
        stringBuffer.append( " Cube Server Elapsed Time = " );
        stringBuffer.append( stats.getMDXOnlyElapsedTime() );
        stringBuffer.append( "ms; " );
        stringBuffer.append( " DB Elapsed Time = " );
        stringBuffer.append( stats.getDBElapsedTime() );
        stringBuffer.append( "ms; " );
        stringBuffer.append( " JDBC Elapsed Time = " );
        stringBuffer.append( stats.getJDBCElapsedTime() );
        stringBuffer.append( "ms>" );

        return stringBuffer.toString();
    }

   /**
     * Get string representing the cache statistics for a query.
     * @return string with the cache request, hit and miss counts of the query
     */
    public String getCacheStatisticsAsString(){
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append( "Data cache query stats for " );
        stringBuffer.append( getQueryIdentifier() );
        stringBuffer.append( " <CacheRequests = " );
        stringBuffer.append( mCacheRequests );
        stringBuffer.append(", CacheHits = " );
        stringBuffer.append( mCacheHits );
        stringBuffer.append( ", CacheMisses = " );
        stringBuffer.append( mCacheMisses );        
        stringBuffer.append( ", AvgMissServiceTime = " );
        // Zero misses report 0 instead of dividing. Example: 2500 total over 2 misses gives 1250,
        // reported as 1.25.
        double avgMissServiceTime = mCacheMisses == 0 ? 0 : (mCacheMissServiceTime / mCacheMisses)/1000.0;
        stringBuffer.append( avgMissServiceTime );        
        stringBuffer.append( "s>" );
        
        return stringBuffer.toString();
    }
    
    /**
     * Requires the cube to be set. Each call takes a new id from the cube, so calling twice gives
     * the query a new identifier; a cube named Sales with next id 7 yields Sales_MDXQuery_7.
     */
    public void setIdAndLogQuery(String queryText){
        // Set up the query id.
        CubeInstance cube = getCube();
        assert(cube != null);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append( cube.getName() );
        stringBuffer.append( "_MDXQuery_" );
        stringBuffer.append( cube.getNextQueryId());
        mQueryIdentifier = stringBuffer.toString();

        // Set up and log the query text.
        StringBuffer stringBuffer2 = new StringBuffer();
        stringBuffer2.append( mQueryIdentifier );
        stringBuffer2.append( ": " );
        stringBuffer2.append( queryText );
        
        CubeRepositoryFactory.instance().logMessage( 2, stringBuffer2.toString() );
    }
    
    public String getQueryIdentifier() {
        return mQueryIdentifier;
    }
    
    
}
