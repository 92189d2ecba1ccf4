/*
 * Keeps per-query timing figures and a bit mask of enabled statistics, and logs member-cache and
 * index-cache statistics read from a cube cache context. A caller calls initStats to stamp the
 * start time and zero the counters, adds DB and JDBC time as that work finishes, then calls
 * markEndQueryExecution to derive total and MDX-only time. The statsLevel mask decides which
 * figures are derived and which cache reports run. reportMemberCacheQueryStats pulls counters from
 * the cache requests, formats them into log lines sent through the repository from
 * CubeRepositoryFactory, and clears each request's local or global flag once it has read it.
 */
package com.zalnenex.mdx;

import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.CubeCacheIdxReq;
import com.zalnenex.mdx.datamodel.CubeCacheRequest;
import com.zalnenex.mdx.executor.ExecutionContext;

/**
 * Class to keep statistics information for a query (e.g. "Total time spent in JDBC queries")
 */
public class StatsInfo 
{

	/**
	 * Each constant is a single bit, so levels combine with OR; STATS_FULL sets all five bits,
	 * which is 0x1F.
	 */
	public static final int STATS_NONE = 0x0;
	public static final int STATS_DB   = 0x1;
	public static final int STATS_JDBC = 0x2;
	public static final int STATS_MDX  = 0x4;
	public static final int STATS_MEMBER_CACHE_LOCAL  = 0x8;
	public static final int STATS_MEMBER_CACHE_GLOBAL = 0x10;
	public static final int STATS_FULL = (STATS_DB|STATS_JDBC|STATS_MDX|
			                              STATS_MEMBER_CACHE_LOCAL|
			                              STATS_MEMBER_CACHE_GLOBAL);
	
	/**
	 * Bit mask of the STATS_ flags; every is...Enabled check tests one bit of it.
	 */
	private int  statsLevel = STATS_NONE;
	/**
	 * Running sum built by addDBElapsedTime; zeroed only by initStats.
	 */
	private long dbElapsedTime;
	private long jdbcElapsedTime;
	/**
	 * Set only by the three-argument constructor or by markEndQueryExecution as stop minus start.
	 */
	private long queryTotalElapsedTime;
	/**
	 * Derived in markEndQueryExecution only when both the DB and JDBC bits are set; otherwise it
	 * keeps its earlier value, which is 0 after initStats.
	 */
	private long mdxOnlyElapsedTime;
	/**
	 * Millisecond timestamp from System.currentTimeMillis, taken in initStats.
	 */
	private long queryStartTime;
	private long queryStopTime;

	/**
	 * The level ends as 0x18: both member cache bits are on and the DB, JDBC and MDX bits are off.
	 */
	public StatsInfo() {
		statsLevel = STATS_NONE;
		setLocalMemberCacheStatsOn();
		setGlobalMemberCacheStatsOn();
	}
	
	/**
	 * statsLevel stays at STATS_NONE here, so member cache reporting is off and isStatsEnabled
	 * returns false until setStatsLevel is called.
	 */
	public StatsInfo(long dbElapsedTime,long queryTotalElapsedTime,long mdxOnlyElapsedTime)
	{
		this.dbElapsedTime         = dbElapsedTime;
		this.queryTotalElapsedTime = queryTotalElapsedTime;
		this.mdxOnlyElapsedTime    = mdxOnlyElapsedTime;
	}

	// start the query timer and reset all elapsed times
	public void initStats() {
		// Stop is set equal to start so both timestamps hold the same value until
		// markEndQueryExecution records a real stop time.
		queryStartTime = queryStopTime = System.currentTimeMillis();
		mdxOnlyElapsedTime = 0L;
		queryTotalElapsedTime = 0L;
		jdbcElapsedTime    = 0L;
		dbElapsedTime      = 0L;
	}
	
	/**
	 * Replaces the whole mask, so setStatsLevel(STATS_DB) also clears the member cache bits the
	 * no-arg constructor turned on; OR in those bits to keep them.
	 */
	public void setStatsLevel(int statsLevel) {
		this.statsLevel = statsLevel;
	}
	
	public boolean isStatsEnabled() {
		// True for any set bit, including the member cache bits, so a freshly built no-arg
		// instance already counts as enabled.
		return statsLevel != STATS_NONE;
	}

	public boolean isDBStatsEnabled() { 
		return (statsLevel & STATS_DB) != 0;
	}
	
	public boolean isJDBCStatsEnabled() {
		return (statsLevel & STATS_JDBC) != 0;
	}
	
	public boolean isMDXStatsEnabled() {
		return (statsLevel & STATS_MDX) != 0;
	}
	
	public void setLocalMemberCacheStatsOn() { 
		statsLevel |= STATS_MEMBER_CACHE_LOCAL;
	}

	public void setLocalMemberCacheStatsOff() { 
		// Clears only this bit and leaves every other flag as it is.
		statsLevel &= ~STATS_MEMBER_CACHE_LOCAL;
	}

	public void setGlobalMemberCacheStatsOn() { 
		statsLevel |= STATS_MEMBER_CACHE_GLOBAL;
	}

	public void setGlobalMemberCacheStatsOff() { 
		statsLevel &= ~STATS_MEMBER_CACHE_GLOBAL;
	}
	
	public boolean localMemberCacheStatsEnabled() {
		return (statsLevel & STATS_MEMBER_CACHE_LOCAL) != 0;
	}
	
	public boolean globalMemberCacheStatsEnabled() {
		return (statsLevel & STATS_MEMBER_CACHE_GLOBAL) != 0;
	}
	
	/**
	 * Adds to the running total, so repeated calls accumulate; values should be in milliseconds to
	 * match the timestamps subtracted in markEndQueryExecution.
	 */
	public void addDBElapsedTime(long dbElapsedTime) { 
		this.dbElapsedTime += dbElapsedTime;
	}

	public void addJDBCElapsedTime(long jdbcElapsedTime) { 
		this.jdbcElapsedTime += jdbcElapsedTime;
	}

	/**
	 * Example: start 1000 and stop 1500 give a total of 500; with DB time 200 and JDBC time 100,
	 * MDX-only time is 500 - (200 + 100) = 200.
	 */
	public void markEndQueryExecution(long queryStopTime) { 
		this.queryStopTime = queryStopTime;
		this.queryTotalElapsedTime = this.queryStopTime - this.queryStartTime;
		if (isDBStatsEnabled() && isJDBCStatsEnabled()) {
			this.mdxOnlyElapsedTime = queryTotalElapsedTime - (dbElapsedTime + jdbcElapsedTime) ;
		}
	}

	public long getDBElapsedTime() {
		return dbElapsedTime;
	}
	
	public long getQueryTotalElapsedTime() {
		return queryTotalElapsedTime;
	}
	
	public long getMDXOnlyElapsedTime() {
		return mdxOnlyElapsedTime;
	}
	
	public long getJDBCElapsedTime() {
		return jdbcElapsedTime;
	}
	
	
	/**
	 * Takes either an execution context or a cube cache context; when the execution context is
	 * given, its cube cache context replaces the argument, and its query identifier is put into
	 * the per-query lines.
	 */
	public void reportMemberCacheQueryStats(ExecutionContext execContext,CubeCacheContext cubeCacheContext,boolean displayAsWarning)
	{
		// At most one of the two contexts may be non-null; this is checked only when the JVM runs
		// with assertions enabled.
		assert (cubeCacheContext == null || execContext == null);
		
		// get CubeCacheContext from ExecutionContext during query processing time
		if (execContext != null) {
			cubeCacheContext = execContext.getCubeCacheContext();
		}
		
		if (cubeCacheContext == null) return; // no cache context, nothing to report
		
		boolean localStatsEnabled = localMemberCacheStatsEnabled();
		boolean globalStatsEnabled = globalMemberCacheStatsEnabled();
		// Returning here, before updateStatistics, avoids refreshing counters that nothing will
		// report.
		if (!localStatsEnabled && !globalStatsEnabled) return;
		
		// Counters must be refreshed before any getter below reads them, or the logged figures
		// would be out of date.
		cubeCacheContext.updateStatistics(); // refresh the statistics
		
		CubeCacheRequest cacheRequest     = cubeCacheContext.getRequest();
		CubeCacheIdxReq  idxCacheRequest = null;
		// The index context and its request are optional; when either is missing, idxCacheRequest
		// stays null and both index-cache blocks are skipped.
		if (cubeCacheContext.getIndexContext() != null && cubeCacheContext.getIndexContext().getCacheRequest() != null) {
			idxCacheRequest = cubeCacheContext.getIndexContext().getCacheRequest();
		}

		// statistics for caching member table
		double avgMissServiceTime = 0.0;
		long   missServiceTime    = 0L;
		long   numberOfIO         = 0L;
		long   localHits          = 0L;
		long   globalHits         = 0L;
		
		// statistics for caching index 
		long[] idxMissServiceTime = new long[3];
		long[] idxNumberOfIO      = new long[3];
		long[] idxBlocks          = new long[3];

		String statsStmt;

		// Per-query member cache report, run only while the request still has its local-stats flag
		// set.
		if (localStatsEnabled && cacheRequest.hasLocalStats()) {

			missServiceTime    = cacheRequest.getMissServiceTime();
			numberOfIO         = cacheRequest.getNumberOfIO();
			localHits          = cacheRequest.getLocalHits();
			globalHits         = cacheRequest.getGlobalHits();

			// Each miss costs one I/O, so requests are misses plus both kinds of hits; for example
			// 4 I/Os, 10 local and 6 global hits give 20 requests and 16 hits.
			long cacheRequests = numberOfIO + localHits + globalHits;
			long cacheHits     = localHits  + globalHits;
			// The division is on longs before widening to double, so 10 ms over 4 misses logs 2.0,
			// not 2.5; zero misses gives 0.0 and avoids dividing by zero.
			avgMissServiceTime = (numberOfIO == 0L ? 0.0d : missServiceTime/numberOfIO);

			// "Member cache query stats for <query id> <CacheRequests = xxx, CacheHits = xxx (localHits,globalHits), CacheMisses = xxx, AvgMissServiceTime = xxx>"
			statsStmt = "Member cache query stats for "+(execContext != null ? execContext.getQueryIdentifier() : "")+
			            " <CacheRequests = "+cacheRequests+", CacheHits = "+cacheHits+" ("+localHits+", "+globalHits+
			            "), CacheMisses = "+numberOfIO+", AvgMissServiceTime = "+avgMissServiceTime+"ms>";

			ICubeRepository cubeRepos = CubeRepositoryFactory.instance();
			if (displayAsWarning) {
				cubeRepos.logMessage(2,statsStmt);
			}
			else {
				cubeRepos.logMessage(4,statsStmt);
			}
			
			// Clearing the flag after logging keeps a later call from logging the same local
			// figures unless the flag is set again.
			cacheRequest.setLocalStats(false); // processed now
		}
		
		// local statistics for the index cache
		if (localStatsEnabled && idxCacheRequest != null && idxCacheRequest.hasLocalStats()) {
			
			idxMissServiceTime[0]= idxCacheRequest.getMissServiceTime(0);
			idxMissServiceTime[1]= idxCacheRequest.getMissServiceTime(1);
			idxMissServiceTime[2]= idxCacheRequest.getMissServiceTime(2);
			
			idxNumberOfIO[0]     = idxCacheRequest.getNumberOfIO(0);
			idxNumberOfIO[1]     = idxCacheRequest.getNumberOfIO(1);
			idxNumberOfIO[2]     = idxCacheRequest.getNumberOfIO(2);
			
			idxBlocks[0]         = idxCacheRequest.getIndexHits(0);
			idxBlocks[1]         = idxCacheRequest.getIndexHits(1);
			idxBlocks[2]         = idxCacheRequest.getIndexHits(2);
			
			// merging 3 original index cache statistical data
			long cacheRequests = 0L;
			long cacheHits     = 0L;
			long cacheMisses   = 0L;
			long missServiceTime2 = 0L;
			
			// Merges the three slots; for example misses {1,2,0} and hits {3,0,5} give 11
			// requests, 8 hits and 3 misses.
			for (int i = 0; i < 3; i++) {
				cacheRequests       += idxNumberOfIO[i]+idxBlocks[i];
				missServiceTime2    += idxMissServiceTime[i];
				cacheMisses         += idxNumberOfIO[i];
				cacheHits           += idxBlocks[i];
			}
			// Same whole-number division as for the member cache; the 0L branch is widened to 0.0.
			avgMissServiceTime  = (cacheMisses==0L)? 0L : missServiceTime2 / cacheMisses;
			
			long tableRequests  = idxNumberOfIO[0] + idxBlocks[0];
			long bitmapRequests = idxNumberOfIO[1] + idxBlocks[1];
			long rowsetRequests = idxNumberOfIO[2] + idxBlocks[2];
			long tableHits      = idxBlocks[0];
			long bitmapHits     = idxBlocks[1];
			long rowsetHits     = idxBlocks[2];
			long tableMisses    = idxNumberOfIO[0];
			long bitmapMisses   = idxNumberOfIO[1];
			long rowsetMisses   = idxNumberOfIO[2];


			// "Index cache query stats for <query id> <CacheRequests = xxx(T:xx, B:xx, R:xx), 
			//                                          CacheHits = xxx(T:xx, B:xx, R:xx), 
			//                                          CacheMisses = xxx(T:xx, B:xx, R:xx), 
			//                                          AvgMissServiceTime = xxx>"
			statsStmt = "Index cache query stats for "+(execContext != null ? execContext.getQueryIdentifier() : "")+
                        " <CacheRequests = "+cacheRequests+"(T:"+tableRequests+", B:"+bitmapRequests+", R:"+rowsetRequests+")"+
                        ", CacheHits = "    +cacheHits    +"(T:"+tableHits    +", B:"+bitmapHits    +", R:"+rowsetHits    +")"+
                        ", CacheMisses = "  +cacheMisses  +"(T:"+tableMisses  +", B:"+bitmapMisses  +", R:"+rowsetMisses  +")"+
                        ", AvgMissServiceTime = "+avgMissServiceTime+"ms>";

			ICubeRepository cubeRepos = CubeRepositoryFactory.instance();
			if (displayAsWarning) {
				cubeRepos.logMessage(2,statsStmt);
			}
			else {
				cubeRepos.logMessage(4,statsStmt);
			}
			
			// Clears the index request's local flag, just as the member cache request's flag is
			// cleared above.
			idxCacheRequest.setLocalStats(false);      // processed now
		}
		
		// do global stats
		String  cubeName             = null;
		long    allMissServiceTime   = 0L;
		long    allGlobalHits        = 0L;
		long    allNumberOfIO        = 0L;
		long    allLocalHits         = 0L;
		long    allCacheRequests     = 0L;
		int     allClients           = 0;
		int     allUnits             = 0;
		int     allFree              = 0;
		int     allMembers           = 0;
        long[]  allIdxMissServiceTime= new long[3];
        long[]  allIdxNumberOfIO     = new long[3];
        long[]  allIdxBlocks         = new long[3];
        int     allIdxFrames         = 0;
        
		// Cube-wide summary, read from the request's all-time counters instead of this query's
		// counters.
		if (globalStatsEnabled && cacheRequest.hasGlobalStats()) {

			// When the counters have overflowed, nothing is logged, but the global flag is still
			// cleared below.
			if (!cacheRequest.isOverFlown()) { // safeguard for potential overflow of statistics counters
	            cubeName          = cubeCacheContext.getCubeName();
	            allMissServiceTime= cacheRequest.getAllMissServiceTime();
	            allNumberOfIO     = cacheRequest.getAllNumberOfIO();
	            allLocalHits      = cacheRequest.getAllLocalHits();
	            allGlobalHits     = cacheRequest.getAllGlobalHits();
	            allCacheRequests  = allNumberOfIO + allLocalHits + allGlobalHits;
	            long cacheHits    = allLocalHits  + allGlobalHits;
	            // Same long division as the per-query average, now over the cube-wide totals.
	            avgMissServiceTime= (allNumberOfIO == 0L ? 0.0d : allMissServiceTime/allNumberOfIO);
	            allUnits          = cacheRequest.getAllCacheUnits();
	            allMembers        = cacheRequest.getAllMembers();
	            allFree           = cacheRequest.getAllFree();
	            allClients        = cacheRequest.getAllClients();
	
	            // format stats results for logging
	            statsStmt = "Member cache summary stats for "+cubeName+" cube <CacheRequests:"+allCacheRequests+
	                        ", CacheHits:"+cacheHits+" ("+allLocalHits+", "+allGlobalHits+")"+
	                        ", CacheMisses:"+allNumberOfIO+", AvgMissServiceTime:"+avgMissServiceTime+"ms>";
                         
	            ICubeRepository cubeRepos = CubeRepositoryFactory.instance();
	            if (displayAsWarning) {
	                cubeRepos.logMessage(2,statsStmt);
	            }
	            else {
	                cubeRepos.logMessage(4,statsStmt);
	            }
	            
	            // A second line is logged through the same repository instance, covering cache
	            // occupancy instead of hit rates.
	            statsStmt = "Member cache summary stats for "+cubeName+" cube <ConcurrentQueries:"+allClients+
				", MembersCached:"+allMembers+", CacheUnits:"+allUnits+", FreeList:"+allFree+">";
	            
	            if (displayAsWarning) {
	                cubeRepos.logMessage(2,statsStmt);
	            }
	            else {
	                cubeRepos.logMessage(4,statsStmt);
	            }
			}
			cacheRequest.setGlobalStats(false); // consumed all global stats
		}

        // do global index cache stats 
        if (globalStatsEnabled && idxCacheRequest != null && idxCacheRequest.hasGlobalStats()) {

            // Overflowed index counters are skipped the same way, and the flag is still cleared
            // after this block.
            if (!idxCacheRequest.isOverFlown()) { // safeguard for potential overflow of statistics counters
                cubeName                = cubeCacheContext.getCubeName();
	                     
                allIdxMissServiceTime[0]= idxCacheRequest.getAllMissServiceTime(0);
                allIdxMissServiceTime[1]= idxCacheRequest.getAllMissServiceTime(1);
                allIdxMissServiceTime[2]= idxCacheRequest.getAllMissServiceTime(2);

                allIdxNumberOfIO[0]     = idxCacheRequest.getAllNumberOfIO(0);
                allIdxNumberOfIO[1]     = idxCacheRequest.getAllNumberOfIO(1);
                allIdxNumberOfIO[2]     = idxCacheRequest.getAllNumberOfIO(2);

                allIdxBlocks[0]         = idxCacheRequest.getAllIndexHits(0);
                allIdxBlocks[1]         = idxCacheRequest.getAllIndexHits(1);
                allIdxBlocks[2]         = idxCacheRequest.getAllIndexHits(2);
                                 
                // merging 3 original index cache statistical data
                long    cacheRequests    = 0L;
                long    cacheHits        = 0L;
                long    cacheMisses      = 0L;
                long    missServiceTime2 = 0L;
 
                // Same three-slot merge as the per-query index report, applied to the all-time
                // counters.
                for (int i = 0; i < 3; i++) {
                    cacheRequests       += allIdxNumberOfIO[i]+allIdxBlocks[i];
                    missServiceTime2    += allIdxMissServiceTime[i];
                    cacheMisses         += allIdxNumberOfIO[i];
                    cacheHits           += allIdxBlocks[i];
                }
                avgMissServiceTime  = (cacheMisses==0L)? 0L : missServiceTime2 / cacheMisses;

                long tableRequests  = allIdxNumberOfIO[0] + allIdxBlocks[0];
                long bitmapRequests = allIdxNumberOfIO[1] + allIdxBlocks[1];
                long rowsetRequests = allIdxNumberOfIO[2] + allIdxBlocks[2];
                long tableHits      = allIdxBlocks[0];
                long bitmapHits     = allIdxBlocks[1];
                long rowsetHits     = allIdxBlocks[2];
                long tableMisses    = allIdxNumberOfIO[0];
                long bitmapMisses   = allIdxNumberOfIO[1];
                long rowsetMisses   = allIdxNumberOfIO[2];
                               
                // format stats results for logging
                statsStmt = "Index cache summary stats for "+cubeName+" cube <CacheRequests:"+cacheRequests+"(T:"+tableRequests+", B:"+bitmapRequests+", R:"+rowsetRequests+"), "+
                			"CacheHits = " +cacheHits+"(T:"+tableHits    +", B:"+bitmapHits    +", R:"+rowsetHits    +"), "+
                			"CacheMisses = "+cacheMisses+"(T:"+tableMisses  +", B:"+bitmapMisses  +", R:"+rowsetMisses  +"), "+
                        	"AvgMissServiceTime = "+avgMissServiceTime+"ms>";
                         
	            ICubeRepository cubeRepos = CubeRepositoryFactory.instance();
	            if (displayAsWarning) {
	                cubeRepos.logMessage(2,statsStmt);
	            }
	            else {
	                cubeRepos.logMessage(4,statsStmt);
	            }
	            
	            // allFree is overwritten here with the index request's free count, replacing any
	            // value the member cache summary set.
	            allIdxFrames = idxCacheRequest.getAllFrames();
	            allFree      = idxCacheRequest.getAllFree();
	            
	            statsStmt = "Index cache summary stats for "+cubeName+" cube <ConcurrentQueries:"+allClients+
	                        ", index blocks cached:"+allIdxFrames+", FreeList:"+allFree+">";
                
	            if (displayAsWarning) {
	                cubeRepos.logMessage(2,statsStmt);
	            }
	            else {
	                cubeRepos.logMessage(4,statsStmt);
	            }
            }
            
            // Runs even when the counters overflowed, so those global index figures are dropped
            // rather than kept for a later call.
            idxCacheRequest.setGlobalStats(false);
        }

	}
	
}
