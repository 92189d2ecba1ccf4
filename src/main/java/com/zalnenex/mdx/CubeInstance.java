/*
 * Manages the lifecycle of one MDX cube: it builds a CubeCache from its CubeDefinition on start,
 * and it rebuilds, empties and stops that cache. It also resolves names and members against the
 * loaded cache. State moves from DISABLED or STOPPED through STARTING to RUNNING and back. An
 * internal REFRESH_ERROR_WAIT phase covers a failed rebuild requested by the refresh thread.
 * State-changing methods are synchronized on the instance and hold the lock manager's write lock
 * while they replace or alter the cache, while lookups hold its read lock. Back-end JDBC
 * connections come from the repository factory; when a connection limit is enabled, idle ones are
 * pooled in backEndConnections, whose monitor also guards the count of open connections.
 */
package com.zalnenex.mdx;

import com.zalnenex.mdx.compiler.AbstractCompiler;
import com.zalnenex.mdx.compiler.AbstractExpression;
import com.zalnenex.mdx.compiler.EvaluationContext;
import com.zalnenex.mdx.compiler.MDXCompiler;
import com.zalnenex.mdx.compiler.ScopedMetadata;
import com.zalnenex.mdx.compiler.VerificationContext;
import com.zalnenex.mdx.compiler.parser.MDXParser;
import com.zalnenex.mdx.compiler.parser.ParseException;
import com.zalnenex.mdx.cvbridge.CubeViewsBridge;
import com.zalnenex.mdx.datamodel.AbstractCubeSymbol;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.executor.ExecutionContext;
import com.zalnenex.mdx.executor.ExecutionPlan;
import com.zalnenex.mdx.sql.IJDBCConnection;
import com.zalnenex.mdx.util.CubeLockManager;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.Date;

/**
 * Runnable lets handleStart run on a separate thread; in that case failures are discarded.
 */
public class CubeInstance implements Runnable, Cloneable
{
	/**
	 * Property key strings; none of them is read anywhere in this class.
	 */
	public final static String PROP_CREATED = "Created"; //$NON-NLS-1$
	public final static String PROP_NAME = "Name"; //$NON-NLS-1$
	public final static String PROP_PROPERNAME = "ProperName"; //$NON-NLS-1$
	public final static String PROP_DESCRIPTION = "Description"; //$NON-NLS-1$
	public final static String PROP_LASTACTIVITY = "LastActivity"; //$NON-NLS-1$
	public final static String PROP_VERSION = "Version"; //$NON-NLS-1$
	public final static String PROP_APPSORDER = "AppsOrder"; //$NON-NLS-1$
	public final static String PROP_APPSRECENT = "AppsRecent"; //$NON-NLS-1$

    /**
     * Public lifecycle states returned by getState and turned into text by getStateAsString.
     */
    public final static int DISABLED = 0;
    public final static int STOPPED = 1;
    public final static int STARTING = 2;
    public final static int RUNNING = 3;
    
    /**
     * Internal phase set after a rebuild requested by the refresh thread fails. getState reports
     * it as STARTING, and stop and handleRebuild accept it as they accept RUNNING.
     */
    private final static int REFRESH_ERROR_WAIT = 4; //a phase of STARTING use when refresh failed  

    static final boolean kDebug = false;

    public CubeDefinition getCubeDefinition() 
    {
        return mCubeDef;
    }
    
    //
    //Data members
    // 
    protected String name;
    /**
     * Its enabled flag, connection limit, schedule and initialization-query settings are read
     * again on each start and rebuild.
     */
    protected CubeDefinition mCubeDef;

	//Properties - not used
	protected CubePropertyMap mProperties;

    /**
     * Null whenever the cube is not loaded. handleStart builds a cache only when this is null, and
     * both handleStop and a failed start set it back to null.
     */
    protected CubeCache mCubeCache = null;

    /**
     * Supplied by the repository for this instance; all write and read locking in this class goes
     * through it.
     */
    private ILockManager mLockMgr;
    
    /**
     * Counts connections created under the limit and not yet discarded, whether pooled or lent
     * out. It is changed only while holding the backEndConnections monitor.
     */
    private int numDSConnections = 0;
    /**
     * Stays -1 unless the limit is enabled, in which case it is read from the definition.
     */
    private int maxDSConnections = -1;
    private boolean bMaxDSConnectionsEnabled = false;
    private RefreshThread refreshThread = null;       
    /**
     * Idle connections kept for reuse, used only when the limit is enabled. It is also the monitor
     * that getDBConnection waits on for a free slot.
     */
    private ArrayList backEndConnections = null;
    
    /**
     * Written inside synchronized methods, but getState and isRunning read it without
     * synchronizing.
     */
    private int mCurrentState =DISABLED;

    private Date started = null;
    private Date stopped = null;
    
    /**
     * Delay, in minutes, handed to the refresh thread after a failed rebuild so that it retries
     * later.
     */
    private final static int REFRESH_ERROR_WAIT_MINUTES = 5;

    /**
     * Source for getNextQueryId; it wraps back to 0 instead of overflowing.
     */
    private int mQueryId = 0;
    
    /**
     * Takes the definition and the cube name from the caller and gets the lock manager from the
     * repository. A CubeLockManager is also given the cube name.
     */
    public CubeInstance(ICubeRepository cubeRepository, CubeDefinition cubeDefinition) 
	{
        mCubeDef = cubeDefinition;
        name = cubeDefinition.getCubeName();

        backEndConnections = new ArrayList(); //create a list for storing db connections
        mCurrentState = DISABLED;
        
        mLockMgr = cubeRepository.getLockManager(this);
        if (mLockMgr instanceof CubeLockManager)
            ((CubeLockManager)mLockMgr).setName(name);
        // Replaces the DISABLED state set above with STOPPED when the definition is enabled.
        initilizelocalvalues();
    }

    /**
     * Copies the connection-limit settings and the initial state from the definition. It runs at
     * construction and again on each start, so edits to the definition take effect then. When the
     * limit is off, maxDSConnections keeps whatever value it had before.
     */
    private synchronized void initilizelocalvalues()
    {
        bMaxDSConnectionsEnabled = mCubeDef.getMaxDSConnectionsEnabled();

        mCurrentState = mCubeDef.getCubeEnabled() ? STOPPED : DISABLED;

        if (bMaxDSConnectionsEnabled) 
            maxDSConnections = mCubeDef.getMaxDSConnections();
    }
    
    /**
     * Stops the refresh thread when this instance is garbage-collected.
     */
    public void finalize() {
        if (refreshThread != null) refreshThread.die();
    }
    
    public CubeCache getCubeCache(){
        return mCubeCache;
    }
    
    public void setCubeCache(CubeCache cache){
        mCubeCache = cache;
    }

    public String getStatus() {
        return getStatus(null);
    }

    public String getStatus(ULocale locale) {
        return getStateAsString(getState(), locale);
    }
    
    public ILockManager getLockManager() {
        return mLockMgr;
    }
    
    /**
     * Ids run from 0 to Integer.MAX_VALUE - 1. The call that returns MAX_VALUE - 1 leaves the
     * counter at MAX_VALUE, so the next call resets it and returns 0.
     */
    public synchronized int getNextQueryId() {
        if (mQueryId >= Integer.MAX_VALUE)
            mQueryId = 0;
        return mQueryId++;
    }
    
    /**
     * Without a limit, every call builds a fresh connection. With a limit, it reuses a pooled
     * valid connection, or reserves a slot and builds one. When all maxDSConnections slots are
     * taken and the pool is empty, it blocks until releaseConnection returns or frees one.
     */
    public IJDBCConnection getDBConnection() throws CubeException
    {
        IJDBCConnection connection = null;
        if (!bMaxDSConnectionsEnabled)
        {
            try {
                connection = buildBackEndConnection();
            } catch (Throwable t) {
                // releaseConnection() changes nothing in unlimited mode, so this call only matters
                // when the limit is on.
                releaseConnection();
                if (t instanceof CubeException)
                    throw (CubeException)t;
                else
                    throw new CubeException.UnexpectedException(t);
            }
        }
        else
        {
            while(connection==null)
            {
                synchronized(backEndConnections)
                {
                    // Waits only while every slot is used and nothing is idle. An interrupt is
                    // swallowed and the wait resumes.
                    while (numDSConnections == maxDSConnections && backEndConnections.size() == 0)
                    {
                        try
                        {
                            backEndConnections.wait();
                        }
                        catch (InterruptedException e) {}
                    }
                    // Reserves a slot under the monitor before building, so concurrent callers
                    // cannot exceed the limit; the slow build itself then runs outside the
                    // monitor.
                    if (backEndConnections.size() == 0)
                    {
                        numDSConnections++;
                    }
                    else
                    {
                        // Takes from the end of the list, so the most recently returned connection
                        // is reused first.
                        int index = backEndConnections.size() - 1;
                        connection = (IJDBCConnection)backEndConnections.get(index);
                        backEndConnections.remove(index);
                        // An invalid pooled connection is force-closed, but its slot is kept.
                        // Because connection stays non-null, control falls through to build a
                        // replacement without incrementing the count.
                        if (connection.isValid())
                            return connection;
                        // if the connection isn't valid, then discard it and continue
                        else
                            connection.forceClose();
                    }
                }
                try
                {
                    connection= buildBackEndConnection();
                }
                catch (Exception e)
                {
                    // Gives back the slot reserved above, or the slot of a discarded invalid
                    // connection, so a failed build does not shrink the pool's capacity.
                    releaseConnection();
                    if (e instanceof CubeException)
                        throw (CubeException)e;
                    else
                        throw new CubeException.UnexpectedException(e);
                }
            }
        }    
        return connection;
    }
    
    public void releaseConnection(IJDBCConnection connection)
    {
        releaseConnection(connection, true);
    }

    /**
     * With bKeepConnection true the connection goes back to the pool. With false it is
     * disconnected and its slot is freed. In unlimited mode it is always disconnected and the flag
     * is ignored.
     */
    public void releaseConnection(IJDBCConnection connection, boolean bKeepConnection)
    {
        synchronized(backEndConnections)
        {
            if (!bMaxDSConnectionsEnabled)
            {
                connection.disconnect();
                return;
            }
            if (bKeepConnection)
                backEndConnections.add(connection);
            else
            {
                connection.disconnect();
                numDSConnections--;
            }
            // Wakes callers blocked in getDBConnection, either to take the returned connection or
            // to use the freed slot.
            backEndConnections.notifyAll();
        }
    }
 
    /**
     * Frees a slot that was reserved without a connection ending up in the pool or with the
     * caller.
     */
    private void releaseConnection() 
    {
        if (bMaxDSConnectionsEnabled)
        {
            synchronized(backEndConnections)
            {
                numDSConnections--;    
            }
        }
    }
    
    private IJDBCConnection buildBackEndConnection() throws CubeException
    {
        return CubeRepositoryFactory.instance().getConnection(this);
    }

    /**
     * Refreshes the dimension caches of the loaded cube from the given definition under the write
     * lock. It throws CubeIsNotLoadedException when no cache exists, and always releases the lock.
     */
    public synchronized void refreshDimensionModel(CubeDefinition cubeDef) throws InterruptedException, Exception 
    {
        ICubeLock lock = mLockMgr.getWriteLock();
        try{
            if(mCubeCache==null) 
                throw new CubeException.CubeIsNotLoadedException(cubeDef.getCubeName());
            mCubeCache.refreshDimensionCaches(cubeDef, this);
        } catch(InterruptedException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
        	throw e;
        } finally {
            lock.releaseLock();
        }
    }
    
    /**
     * Rebuilds the member hierarchy of the existing cache under the write lock. The cache must
     * already be loaded.
     */
    public synchronized void buildMemberHierarchy() throws InterruptedException, CubeException 
    {
        ICubeLock lock = mLockMgr.getWriteLock();
        try{
            mCubeCache.buildMemberHierarchy(this);
        } finally {
            lock.releaseLock();
        }
    }

    /**
     * Runs the query only when the definition's query-enabled flag passed in as runQuery is true.
     */
    private void runInitializationQuery(String mdxQuery, boolean runQuery) throws CubeException
    {
        if (!runQuery) return;
        runQuery(mdxQuery);
    }

    /**
     * Compiles and then executes the MDX text, timing each step separately and logging both
     * elapsed times. Any compile or execution failure propagates as a CubeException.
     */
    private void runQuery(String mdxQuery) throws CubeException
    {
        long start, stop;

        MDXCompiler mdxCompiler = new MDXCompiler(mdxQuery);

        ExecutionContext executionContext = new ExecutionContext(null);

        // Lock acquisition is turned off for this execution. Both callers, handleStart and
        // handleRebuild, already hold this cube's write lock when they run the query.
        executionContext.setLockRequired(false);

        start = System.currentTimeMillis();
        ExecutionPlan executionPlan = mdxCompiler.Compile(executionContext);
        stop = System.currentTimeMillis();
        long compileTime = stop - start;

        start = System.currentTimeMillis();
        executionPlan.execute(executionContext);
        stop = System.currentTimeMillis();
        long executionTime = stop - start;

        ICubeRepository cubeRepository = CubeRepositoryFactory.instance();
        cubeRepository.logMessage(3,  CubeMessage.getElapsedTimeString("CRT_QUERY_COMPILATION_TIME", compileTime, null)); //$NON-NLS-1$
        cubeRepository.logMessage(3,  CubeMessage.getElapsedTimeString("CRT_QUERY_EXECUTION_TIME", executionTime, null)); //$NON-NLS-1$
    }

    /**
     * Empties the idle pool when the limit is enabled. Connections currently lent out are not
     * touched.
     */
    private void ReleaseAllDatabaseConnections()
    {
        if (bMaxDSConnectionsEnabled)
            synchronized(backEndConnections)
            {
                while (backEndConnections.size() > 0)
                {
                    // Passing false disconnects each connection and decrements the count, so
                    // afterwards numDSConnections counts only connections still lent out.
                    releaseConnection((IJDBCConnection)backEndConnections.remove(backEndConnections.size() - 1), false);
                }
            }
    }
    /**
     * Returns an empty string when the cube has never been stopped.
     */
    public String getStoppedTime(){
    	return stopped != null ? formatTime(stopped) : ""; //$NON-NLS-1$
    }
    public Date getStartDate() {
    	return started;
    }
    /**
     * Formats in the default locale as month:day:year, then 12-hour time and zone, for example
     * "03:14:2020 at 02:05:09 PM"-style output without the AM/PM marker.
     */
    private String formatTime(Date date){
        SimpleDateFormat formatter = new SimpleDateFormat("MM:dd:yyyy 'at' hh:mm:ss z"); //$NON-NLS-1$
        return formatter.format(date);
    }

	
    /**
     * Hides the internal retry phase, so callers only ever see the four public states.
     */
    public int getState()
    {
        return (mCurrentState == REFRESH_ERROR_WAIT) ? STARTING: mCurrentState;
    }
    public static String getStateAsString(int instanceState){
    	return getStateAsString(instanceState,null);
    }
    
	/**
	 * Maps a state to its localized text. Any value outside the four public states, including
	 * REFRESH_ERROR_WAIT, yields "Unknown state" followed by the number.
	 */
	public static String getStateAsString(int instanceState, ULocale locale)
	{
		switch(instanceState)
		{
		case DISABLED:
			return CubeMessage.getString("CUBE_DISABLED", locale); //$NON-NLS-1$
		case STOPPED:
			return CubeMessage.getString("CUBE_STOPPED", locale); //$NON-NLS-1$
		case STARTING:
			return CubeMessage.getString("CUBE_STARTING", locale); //$NON-NLS-1$
		case RUNNING:
			return CubeMessage.getString("CUBE_RUNNING", locale); //$NON-NLS-1$
		default:
			return "Unknown state " + instanceState; //$NON-NLS-1$	
		}
	}

	/**
	 * Runs handleStart. A CubeException passes through unchanged; any other exception is wrapped
	 * in UnableToStartCubeException with the original as its cause.
	 */
	public void start()
        throws CubeException, InterruptedException
    {
        try 
        {
        	handleStart();
        }
        catch (CubeException e)
        {
        	throw e;
        }
        catch (Exception e) 
        {
        	CubeException cubeException = new CubeException.UnableToStartCubeException(name);
        	cubeException.initCause(e);
        	throw cubeException;
        }
    }

    /**
     * Checks that the definition is enabled, that the repository can load more cubes, and that the
     * definition passes its integrity check. Then, if no cache exists, it builds one under the
     * write lock: it syncs a linked CubeViews cube, builds the member hierarchy, runs the optional
     * initialization query and starts the refresh thread. If anything fails, the previous state is
     * restored and the cache is discarded.
     */
    synchronized void handleStart() throws CubeException
    {
        long start_time = System.currentTimeMillis();
        // Saved so that every failure path can put the state back exactly as it was, for example
        // STOPPED.
        int oldCubeState = mCurrentState;
        boolean bCubeStarted = false;
	    ICubeLock writeLock=null;

	    ICubeRepository cubeRepository = CubeRepositoryFactory.instance();

	    if (!mCubeDef.getCubeEnabled())
        {
            if(cubeRepository != null)
            	cubeRepository.logMessage(5, CubeMessage.getFormattedString("MSGCUBEUNABLETOSTARTCUBE", name)); //$NON-NLS-1$
            throw new CubeException.CubeDisabledException(name);
        }

        // Check if Blox is in the maximum number of cube supported range
        if (!cubeRepository.canLoadMoreCubes())
        {
            // The count is looked up only for the log message and the exception text.
            int maxCubes = cubeRepository.getMaxCubes();
        	cubeRepository.logMessage(5, CubeMessage.getFormattedString("MSGCUBEMAXNUMBEROFCUBES", new Object[] {name, new Integer(maxCubes)})); //$NON-NLS-1$
        	throw new CubeException.MaxNumOfCubeLoaded(name, maxCubes );
        }

        //check integrity
        if (!mCubeDef.checkIntegrity(null))
        {
        	cubeRepository.logMessage(5, CubeMessage.getFormattedString("MSGCUBEUNABLETOSTARTCUBEINTEGRITY", name));//$NON-NLS-1$ 
            throw new CubeException.UnableToStartCubeIntegrityException(name);
        }
        //Start the cube if it's not already loaded
        if (mCubeCache == null)
        {
            try {
                // Held across the whole build, so lookups that take the read lock wait until the
                // new cache is complete.
                writeLock = mLockMgr.getWriteLock();
                // sync the CubeDefinition and the linked CubeViews cube if applicable

                if (mCubeDef.getCubeViewsIsLinked())
                    syncCubeDefWithCubeViews();

                cubeRepository.logMessage(3, CubeMessage.getFormattedString("MSG_CUBE_STARTING", name)); //$NON-NLS-1$
                // Re-reads the definition before connecting, so a changed connection limit applies
                // from this start on.
                initilizelocalvalues();
                // Set before the build so that observers see STARTING while the hierarchy loads
                // and the initialization query runs.
                mCurrentState = STARTING;
                mCubeCache = new CubeCache(mCubeDef);
                mCubeCache.buildMemberHierarchy(this);
                // The initialization query runs against the freshly built cache while this thread
                // still holds the write lock.
                runInitializationQuery(mCubeDef.getMDXQuery(), mCubeDef.getMDXQueryEnabled());
                if (mCubeDef.getScheduleEnabled())
                {
                    // Started only after the cache and query have succeeded; stop and handleStop
                    // end it again.
                    refreshThread = new RefreshThread(this, mCubeDef);
                    refreshThread.start();
                }
                // RUNNING and the start date are set only after every step has succeeded.
                mCurrentState = RUNNING;
                started = new Date();
                cubeRepository.logMessage(4, CubeMessage.getElapsedTimeString("MSG_CUBE_STARTED", (System.currentTimeMillis() - start_time), new Object[] {name}));  //$NON-NLS-1$
                bCubeStarted = true;
            } catch(CubeException e) {
                // Clears the half-built cache so that a later start call builds from scratch
                // again.
                mCubeCache = null;
                mCurrentState = oldCubeState;
                cubeRepository.logMessage(6, CubeMessage.getFormattedString("CMG_INIT_QUERY_FAILURE", name, e.getLocalizedMessage()), e); //$NON-NLS-1$
                throw e;
            } catch(InterruptedException e) {
            	mCurrentState = oldCubeState;
            	throw new CubeException.UnexpectedException(e);
            } catch (Exception e) {
                cubeRepository.logMessage(6, CubeMessage.getFormattedString("CMG_CANNOT_START_CUBE", name), e);            	 //$NON-NLS-1$
                mCurrentState = oldCubeState;
                throw new CubeException.UnexpectedException(e);
            } finally{
                if(writeLock != null)
                    writeLock.releaseLock();
                // bCubeStarted is true only after the last step, so any failure, including one not
                // caught above, restores the old state, clears the cache and drops the start date.
                if (!bCubeStarted){ 
                    mCurrentState = oldCubeState;
                    mCubeCache = null;
                    started = null;
                }
                // When the startCubesSerially system property is "true", threads waiting on this
                // cube's definition are woken whether the start succeeded or failed.
                String startCubeMode = System.getProperty("startCubesSerially"); //$NON-NLS-1$
                if(startCubeMode != null && Boolean.valueOf(startCubeMode).booleanValue())
                {
                    synchronized(mCubeDef){
                        mCubeDef.notifyAll();
                    }
                }
            }
        } 

        else 
        { 
        	// A cube that is already loaded is left as it is; only the serial-start notification
        	// is still sent.
        	cubeRepository.logMessage(4, CubeMessage.getFormattedString("MSG_CUBE_ALREADY_LOADED", mCubeDef.getCubeName())); //$NON-NLS-1$ 	 
            String startCubeMode = System.getProperty("startCubesSerially"); //$NON-NLS-1$
            if(startCubeMode != null && Boolean.valueOf(startCubeMode).booleanValue())  
                // notify the threads waiting on mCubeDef that the cube is started  
                synchronized(mCubeDef){  
                    mCubeDef.notifyAll();  
                }  
        }
    }

	/**
	 * Thread entry point that runs handleStart. Exceptions are dropped, and handleStart has
	 * already restored the state on failure.
	 */
	public void run()
	{
		try 
		{
			handleStart();
		}
		catch (Exception e)
		{
		}
	}
	
    /**
     * Acts only in RUNNING or REFRESH_ERROR_WAIT; in any other state it logs a message and
     * returns. On success the state becomes STOPPED with a stop date. On failure the previous
     * state is restored and UnableToStopCubeException is thrown.
     */
    public synchronized void stop() throws CubeException.UnableToStopCubeException
    {
		ICubeRepository cubeRepository = CubeRepositoryFactory.instance();
        if (mCurrentState != RUNNING && mCurrentState != REFRESH_ERROR_WAIT)
        {
        	cubeRepository.logMessage(4, CubeMessage.getFormattedString("MSG_CUBE_ONLY_LOADED", name)); //$NON-NLS-1$
            return;
        }

		int oldCubeState = mCurrentState;
		try{
        	handleStop(true);
		}catch(Exception e){
			mCurrentState = oldCubeState;
            throw new CubeException.UnableToStopCubeException(name);
		}
        mCurrentState = STOPPED;
        stopped = new Date();
    	cubeRepository.logMessage(4, CubeMessage.getFormattedString("MSG_CUBE_STOPPED", name)); //$NON-NLS-1$
    }

    /**
     * Ends the refresh thread. For an enabled cube in RUNNING, STARTING or REFRESH_ERROR_WAIT, it
     * also terminates the common cache, logs cache statistics, returns pooled connections and
     * drops the cache. bLock is false when the caller already holds the write lock, as in
     * handleRebuild.
     */
    private synchronized void handleStop(boolean bLock) throws CubeException.UnableToStopCubeException
    {
        if (refreshThread != null)
        {
            refreshThread.die();
            refreshThread = null;
        }
        ICubeLock writeLock = null;
        int oldCubeState = mCurrentState;
		try{
			// The negated condition means the state is one of RUNNING, STARTING or
			// REFRESH_ERROR_WAIT. For a STOPPED or DISABLED cube only the refresh thread is ended.
			if(mCubeDef.getCubeEnabled() && !(mCurrentState != RUNNING && mCurrentState != STARTING && mCurrentState != REFRESH_ERROR_WAIT)){ 
				if(bLock){
					writeLock = mLockMgr.getWriteLock();
				}
		        // Requires mCubeCache to be non-null; any exception here is turned into
		        // UnableToStopCubeException with the state restored.
		        if(getCubeCache().getCommonCache() != null)
		            getCubeCache().terminateCommonCache();

		        ICubeRepository cubeRepository = CubeRepositoryFactory.instance();
		        cubeRepository.logMessage(4, mCubeCache.getCacheStatisticsAsString());

		        // Only the idle pool is closed; connections still lent out are returned later
		        // through releaseConnection.
		        if (numDSConnections > 0) ReleaseAllDatabaseConnections();

        		mCurrentState = STOPPED;
		        stopped = new Date();
		        mCubeCache = null;
			}
		}catch(Exception e){
			mCurrentState = oldCubeState;
            throw new CubeException.UnableToStopCubeException(name);
		}
		finally{
			if (writeLock != null)
			    writeLock.releaseLock();
		}
		
    }

    /**
     * Rebuilds from a caller rather than the refresh thread, and logs the elapsed time only when
     * the rebuild reports success.
     */
    public void rebuild() throws CubeException
    {
        ICubeRepository cubeRepository = CubeRepositoryFactory.instance();
        long  start_time = System.currentTimeMillis();
    	if(handleRebuild(false)){ 
    	 	 cubeRepository.logMessage(4,CubeMessage.getElapsedTimeString("MSG_CUBE_IS_REBUILT", (System.currentTimeMillis() - start_time), new Object[] {name})); //$NON-NLS-1$
    	}
    }
    /**
     * Replaces the loaded cache with a new one built from the current definition while holding the
     * write lock. It is not synchronized on the instance. The bFromRefreshThread flag decides what
     * a failed hierarchy build does: retry later from the refresh thread, or stop the cube. It
     * returns true only when the hierarchy and the optional query both succeed.
     */
    public boolean handleRebuild(boolean bFromRefreshThread) throws CubeException
    {
        ICubeLock writeLock = null;
        boolean bCubeRebuilt = false;
        ICubeRepository cubeRepository = CubeRepositoryFactory.instance();
        try {
            writeLock = mLockMgr.getWriteLock();
        } catch(InterruptedException e) {
            e.printStackTrace();
            throw new CubeException.UnexpectedException(e);
        }
        // The lock is taken before this check and must be released here, because this throw
        // happens outside the try whose finally releases it.
        if (!(mCurrentState == RUNNING || mCurrentState == REFRESH_ERROR_WAIT))
        {
        	if(writeLock != null){
            	writeLock.releaseLock();
            	writeLock = null;
        	}
            throw new CubeException.InvalidCubeStateForRebuildException(name, getStateAsString(mCurrentState), getStateAsString(RUNNING));
        }
        
        cubeRepository.logMessage(4, CubeMessage.getFormattedString("MSG_REFRESHING_CUBE", name)); //$NON-NLS-1$
        try
        {
            if (getCubeCache().getCommonCache() != null)
                getCubeCache().terminateCommonCache();
            
            // sync the CubeDefinition and the linked CubeViews cube if applicable
            if (mCubeDef.getCubeViewsIsLinked())
                syncCubeDefWithCubeViews();
            
            // The old cache is replaced before the build, so a failure leaves the new, incomplete
            // cache in place until handleStop or a later rebuild clears it.
            mCurrentState = STARTING;
            mCubeCache = new CubeCache(mCubeDef);
            try {
                mCubeCache.buildMemberHierarchy(this);
            } catch (Exception e) {
                cubeRepository.logMessage(6, CubeMessage.getFormattedString("CMG_CANNOT_START_CUBE", mCubeCache.getName()), e); //$NON-NLS-1$
                // From the refresh thread, the cube enters REFRESH_ERROR_WAIT and the existing
                // refresh thread is kept and re-initialized with the 5-minute delay. From other
                // callers, the cube is stopped without taking the lock again.
                if(bFromRefreshThread == true) { // retry later from the refresh thread
                    mCurrentState = REFRESH_ERROR_WAIT;
                    resetRefreshThread(true, REFRESH_ERROR_WAIT_MINUTES);
                } else {
                    handleStop(false);
                }
                // This exception, and the one rethrown after a failed initialization query, is
                // caught by the outer catch below and reaches the caller wrapped in
                // UnexpectedException.
                if (e instanceof CubeException) throw (CubeException)e;
                else throw new CubeException.UnexpectedException(e);
            }
            if(mCubeDef.getMDXQueryEnabled())
            {
                try
                {
                    runInitializationQuery(mCubeDef.getMDXQuery(), mCubeDef.getMDXQueryEnabled());
                }
                catch (CubeException e)
                {
                	cubeRepository.logMessage(6, CubeMessage.getFormattedString("CMG_INIT_QUERY_FAILURE", name), e); //$NON-NLS-1$
                    try{
                    	handleStop(false);
                    } catch(Exception e2) {e2.printStackTrace();}
                    
                    throw e;
                }
            }
            bCubeRebuilt = true;
            // Passing the flag keeps the refresh thread running when it made this call; for other
            // callers the existing thread is interrupted after re-initialization.
            resetRefreshThread(bFromRefreshThread,-1);
            mCurrentState = RUNNING;            
        } catch (Exception e) {
            throw new CubeException.UnexpectedException(e);
        } finally {
            if (writeLock != null)
            {
                writeLock.releaseLock();
                writeLock = null;
            }
        }
        return bCubeRebuilt;
    }
    
    /**
     * Does nothing unless scheduling is enabled. An existing refresh thread is re-initialized with
     * the given sleep value and interrupted unless it should be kept; if there is none, a new one
     * is created and started.
     */
    private void resetRefreshThread(boolean bKeepRefreshThread,int sleepTimeInMinute){
        if (mCubeDef.getScheduleEnabled())
        {
            if (refreshThread != null) 
            {
                refreshThread.initialize(this, mCubeDef,sleepTimeInMinute);
                if(!bKeepRefreshThread)
                    refreshThread.interrupt();
            } 
            else
            {
                refreshThread = new RefreshThread(this, mCubeDef);
                refreshThread.start();
            }
        }
    }

    /**
     * Clears the cached data of a running cube and logs the elapsed time. An interrupt while
     * waiting for the lock becomes UnableToClearCache.
     */
    public void emptycache() throws CubeException.UnableToClearCache
    {
    	long start_time = System.currentTimeMillis();
    	try{
    		handleEmptyCache();
    	}catch(InterruptedException ie){
    		throw new CubeException.UnableToClearCache(name);
    	}
    	CubeRepositoryFactory.instance().logMessage(4, CubeMessage.getElapsedTimeString("MSG_CUBE_REFRESHED", System.currentTimeMillis() - start_time,  new Object[] {name})); //$NON-NLS-1$
    }
    private synchronized void handleEmptyCache() throws InterruptedException, CubeException.UnableToClearCache
    {
        // Only a RUNNING cube can be cleared; REFRESH_ERROR_WAIT and every other state are
        // refused.
        if (mCurrentState != RUNNING || mCubeDef == null)
        {
            throw new CubeException.UnableToClearCache(name);
        }
        ICubeLock writeLock = mLockMgr.getWriteLock();
        try
        {
            mCubeCache.clearCache();
        }
        finally
        {
            writeLock.releaseLock();
        }
    }


/**
 * Updates the definition and marks it changed, then sets the state directly to STOPPED or DISABLED
 * without stopping or unloading anything.
 */
public synchronized void setCubeEnabled(boolean bEnabled)
	{
	    mCubeDef.setCubeEnabled(bEnabled);
	    mCubeDef.setIsChanged(true);
	    mCurrentState = bEnabled ? STOPPED : DISABLED;
	}

	public boolean getCubeEnabled()
	{
	    return mCubeDef.getCubeEnabled();
	}

    public boolean isRunning()
    {
        return mCurrentState == RUNNING;
    }

    public String getName()
    {
        return name;
    }

    /**
     * A null context is always granted access; any other context is checked by the repository.
     */
    public boolean canAccess(Object context)
    {
    	if (context == null)
    		return true;

        return CubeRepositoryFactory.instance().canAccessCube(this, context);
    }

    /**
     * Use method carefully other places
     * @param cubeDef
     * @throws CubeException
     */
    public void setCubeDefinition(CubeDefinition cubeDef) throws CubeException 
    {
        // Swaps in the new definition first, then adjusts the state according to its enabled flag.
        // An enabled definition on a DISABLED instance leads to a stop call, and a disabled
        // definition on a STOPPED instance marks the cube disabled.
        mCubeDef = cubeDef;
        int instanceState = getState();
        if(mCubeDef.getCubeEnabled() && instanceState==DISABLED) 
        {
            stop();
        }
        if(!mCubeDef.getCubeEnabled() && instanceState==STOPPED)
        {
            setCubeEnabled(false);
        }
    }

    /**
     * Returns the cache's dimensions followed by its measures hierarchy, read under the read lock.
     * The cube must be loaded.
     */
    public DimHierarchy[] getDimensions() throws InterruptedException
    {
        ICubeLock readLock = getLockManager().getReadLock();
        try {
            DimHierarchy[] dims = mCubeCache.getDimensions();
            DimHierarchy measures = mCubeCache.getMeasures();

            // One extra slot holds the measures, for example 3 dimensions give an array of 4 with
            // measures at index 3.
            DimHierarchy[] allDims = new DimHierarchy[dims.length+1];
            System.arraycopy(dims, 0, allDims, 0, dims.length);
            allDims[dims.length] = measures;
            return allDims;
        } finally {
            readLock.releaseLock();
        }
    }

    /**
     * Names defined in the query's scoped metadata take precedence over cube names; a null
     * metadata skips straight to the cube lookup.
     */
    public AbstractCubeSymbol lookupName(String name, ScopedMetadata metadata) throws CubeException, InterruptedException
    {
        AbstractCubeSymbol symbol = null;
        if(metadata !=null){
            symbol = metadata.lookupName(name);
        }
        if(symbol!=null){
            return symbol;
        }
        return lookupName(name);
    }

    /**
     * First tries a direct qualified-name lookup in the cache. If that finds nothing, it parses
     * the name as an MDX expression, resolves its names against this cube and evaluates it. The
     * whole lookup holds the read lock. A parse failure becomes SyntaxError, and the result may be
     * null.
     */
    public AbstractCubeSymbol lookupName(String name)
        throws CubeException, InterruptedException
    {
        AbstractCubeSymbol symbol = null;
        ICubeLock readLock = mLockMgr.getReadLock();

        try {
            try {
                // NoSuchMemberException is caught so that names the cache does not hold directly,
                // such as computed member expressions, can still be resolved by evaluation.
                symbol = mCubeCache.lookupSymbol(AbstractCompiler.ParseQualifiedName(name));
            } catch (CubeException.NoSuchMemberException ex) {
                // fall back to evaluating the name as an expression
            }

            if(symbol == null)
            {
                MDXParser parser = new MDXParser (name);
                ExecutionContext executionContext = null;
                try
                {
                    AbstractExpression expression = parser.Expression(false, false);
                    executionContext = new ExecutionContext(null);
                    VerificationContext verificationContext = new VerificationContext(executionContext);
                    verificationContext.setCubeInstance(this);
                    expression.ResolveNames(verificationContext);
                    EvaluationContext evalContext = new EvaluationContext(getCubeCache(), null, executionContext);
                    symbol = (AbstractCubeSymbol) expression.evaluate(evalContext);
                }
                catch (ParseException ex)
                {
                    throw new CubeException.SyntaxError(ex.getLocalizedMessage());
                }
                finally
                {
                    // The execution context is released even when resolution or evaluation throws.
                    if (executionContext != null) executionContext.releaseCube();
                }
            }
        } finally {
            readLock.releaseLock();
        }
        return symbol;
    }

    /**
     * Resolves like lookupName, but also verifies the parsed expression before evaluating it, and
     * requires a member as the result.
     */
    public DimMember lookupMember(String name)
        throws CubeException, InterruptedException
    {
        AbstractCubeSymbol symbol = null;
        ICubeLock readLock = mLockMgr.getReadLock();

        try {
            try {
                symbol = mCubeCache.lookupSymbol(AbstractCompiler.ParseQualifiedName(name));
            } catch (CubeException.NoSuchMemberException ex) {
                // fall back to evaluating the name as an expression
            }

            if(symbol == null)
            {
                MDXParser parser = new MDXParser (name);
                ExecutionContext executionContext = null;
                try
                {
                    AbstractExpression expression = parser.Expression(false, false);
                    executionContext = new ExecutionContext(null);
                    VerificationContext verificationContext = new VerificationContext(executionContext);
                    verificationContext.setCubeInstance(this);
                    expression.ResolveNames(verificationContext);
                    verificationContext.setValidIdentTypes(16);
                    expression.Verify(verificationContext);
                    EvaluationContext evalContext = new EvaluationContext(getCubeCache(), null, executionContext);
                    symbol = (AbstractCubeSymbol) expression.evaluate(evalContext);
                }
                catch (ParseException ex)
                {
                    throw new CubeException.SyntaxError(ex.getLocalizedMessage());
                }
                finally
                {
                    if (executionContext != null) executionContext.releaseCube();
                }
            }

            // A null result throws NoSuchMemberException, a hierarchy is replaced by its member
            // tree, and any other non-member symbol throws IllegalArgumentException.
            if(symbol == null)
                throw new CubeException.NoSuchMemberException(name);
            else if(symbol instanceof DimHierarchy)
                symbol = ((DimHierarchy)symbol).getMemberTree();
            else if (!(symbol instanceof DimMember))
                throw new IllegalArgumentException(name);
        } finally {
            readLock.releaseLock();
        }
        return (DimMember)symbol;
    }

    /**
     * Borrows a back-end connection and uses the CubeViews bridge to update this definition from
     * the linked cube. It always returns the connection to the pool. With a connection limit this
     * can block inside handleStart or handleRebuild while they hold the write lock.
     */
    private void syncCubeDefWithCubeViews() throws CubeException
    {
        ICubeRepository cubeRepository = CubeRepositoryFactory.instance();
        IJDBCConnection connection = null;
        try
        {
            connection = getDBConnection();
            // obtain the parameters of the linked CubeViews cube
            String cvCube = mCubeDef.getCubeViewsCubeName();
            String cvSchema = mCubeDef.getCubeViewsCubeSchema();
            boolean useBus = mCubeDef.getCubeViewsUseBusinessNames();
            // update the cube definition using the CubeViews Bridge object.
            CubeViewsBridge cvBridge = new CubeViewsBridge(connection.getConnection());
            
            // Rewrites the definition in place, so the CubeCache built right after this call
            // reflects the linked cube.
            cvBridge.convert(cvSchema, cvCube, this.mCubeDef, useBus, false, false);
        }
        catch(CubeException ce) 
        { 
            cubeRepository.logMessage(6, CubeMessage.getFormattedString("CVB_CANNOT_REFRESH_LINKED_CUBE", mCubeDef.getCubeName(), ce.getLocalizedMessage()), ce); //$NON-NLS-1$
            throw new CubeException.CubeViewsCannotRefreshLinkedCubeException(mCubeDef.getCubeName()); 
        } 
        finally
        {
            if (connection != null) 
                releaseConnection(connection);
        }
    }
}
