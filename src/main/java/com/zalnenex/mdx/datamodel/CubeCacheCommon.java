/*
 * Keeps a shared cache of dimension-member buffer frames: one hash map per dimension from member
 * ID to frame, plus a doubly linked LRU list of unpinned frames that can be reused or evicted
 * while the dynamic member count exceeds a configured limit. Callers fill a request, cloned from a
 * prototype, and pass it to processRequest. processRequest picks the key and map for the operation
 * code and may rewrite the code, for a static path pin or a statistics overflow. It then runs the
 * synchronized cntrlSection, where request handling changes the maps, the list and the counters.
 * Client contexts are cloned from the default context and tracked so that terminate can destroy
 * them before it clears the maps and the list.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.StatsInfo;

import java.util.HashMap;
import java.util.Vector;

//-----------------------------------------------------------------------------------------
///
///  This module contains the common data structures for cache buffers and the methods to
///  update them.
///
//-----------------------------------------------------------------------------------------
public class CubeCacheCommon
{
	/**
	 * Private, so instances are only built with a cube through the protected constructor.
	 */
	private CubeCacheCommon() {}

    /**
     * Operation codes read from request.getOper(); PIN_STATIC and RESET_STATS are only chosen
     * inside processRequest, in place of PIN_PATH and UPDATE_STATS.
     */
    protected final static int NOOP     		= 0;
    protected final static int PIN      		= 1;
    protected final static int PIN_PATH 		= 2;
    protected final static int UNPIN    		= 3;
    protected final static int UNPIN_PATH		= 4;
    protected final static int CHILDREN_ADDED	= 5;
    protected final static int SHRINK   		= 6;
	protected final static int PIN_STATIC   	= 7;
    protected final static int UPDATE_STATS  	= 8;
    protected final static int RESET_STATS  	= 9;
    protected final static int PURGE  			= 10;

    /**
     * Return codes stored with request.setRC: READ_BY_OTHERS means a frame exists but is empty or
     * in error, READ_BY_YOURSELF means a new empty frame was registered for the caller to fill,
     * and STATS_OVERFLOW means the totals were reset before this request was added.
     */
    final protected static int MEMBER_CACHE_OK              = 0;
    final protected static int MEMBER_CACHE_READ_BY_OTHERS  = 1;
    final protected static int MEMBER_CACHE_READ_BY_YOURSELF= 2;
    final protected static int MEMBER_CACHE_NOT_FOUND       = 3;
    final protected static int MEMBER_CACHE_STATS_OVERFLOW  = 4;

    /**
     * Caps on frames evicted per shrink pass: 10 after an unpin, 100 for an explicit SHRINK
     * request.
     */
    private static final int MAX_SHRINK_LEN_UNPIN = 10;
    private static final int MAX_SHRINK_LEN_TOTAL = 100;

    private CubeCache cubeCache;

	private int numOfDims;
	private int maxLevels;
	/**
	 * Indexed by dimension ID; each map goes from Integer member ID to its CubeCacheFrame.
	 */
	private HashMap buffers[];
	/**
	 * Zero or negative turns replacement off, because memberIncrease and memberDecrease test
	 * maxCached > 0 first.
	 */
	private long maxCached;

	/**
	 * dynSize counts frames created through makeFrame minus those evicted; dynMembers counts child
	 * members added by CHILDREN_ADDED minus those removed by unlinkCacheUnit.
	 */
	private int dynSize;
	private int dynMembers;

	/**
	 * lruSize starts at 1 for the placeholder frame from lruInit; replacement is true while
	 * dynMembers is above maxCached and gates frame reuse in PIN and eviction in lruShrink.
	 */
	private int lruSize;
	private CubeCacheFrame lruHead;
	private CubeCacheFrame lruTail;
	private boolean replacement;

	/**
	 * Prototypes cloned for each new context, request and frame; privCache is also the default
	 * context that holds the global statistics.
	 */
	private CubeCacheContext privCache;
	private CubeCacheRequest privReq;
	private CubeCacheFrame privFrame;

	/**
	 * Contexts handed out by producePrivateCache; terminate destroys each and processRequest
	 * reports its size minus one.
	 */
	private Vector clients;

	/**
	 * Running totals over all UPDATE_STATS requests; reportStats stays false until one is added,
	 * so reportPerfStats prints nothing before that.
	 */
	private long totalMissServiceTime;
	private long totalReadIO;
	private long totalLocalHits;
	private long totalGlobalHits;
	private boolean reportStats;

	//-------------------------------------------------------------------------------------
	//
	//  Constructor
    //
	protected CubeCacheCommon(final CubeCache cube)
	{
		this.cubeCache = cube;
		numOfDims = cubeCache.getNumOfDims();
		maxLevels = cubeCache.getMaxLevels();
		// numOfDims must be read first because it sizes the per-dimension map array.
		buffers = new HashMap[numOfDims];
		
		for ( int i=0; i<numOfDims; i++)
			buffers[i] = new HashMap();

		// privFrame has to exist before lruInit, since makeFrame clones it to build the
		// placeholder frame.
		privFrame = new CubeCacheFrame( this );
		privReq   = new CubeCacheRequest( this, null );
		privCache = new CubeCacheContext( this );
		maxCached = cubeCache.getMaxMembersDynCached();

		lruInit();

		clients = new Vector();

		resetStats();
	}

	//-------------------------------------------------------------------------------------
	//
	//  Reset performance statistics
    //
	private void resetStats()
	{
		totalMissServiceTime = 0L;
		totalReadIO          = 0L;
		totalLocalHits       = 0L;
		totalGlobalHits      = 0L;
		// Clearing reportStats too means a reset with no later update reports nothing; RESET_STATS
		// calls updateStats right after, which sets it again.
		reportStats          = false;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Update cumulative statistics
    //
	private void updateStats( final CubeCacheRequest r )
	{
		// Adds the request's per-call increments; the overflow guard runs earlier in
		// processRequest, which switches to RESET_STATS when a total would pass Long.MAX_VALUE.
		totalMissServiceTime += r.getMissServiceTimeIncrement();
		totalReadIO          += r.getNumberOfIOIncrement();
		totalLocalHits       += r.getLocalHitsIncrement();
		totalGlobalHits      += r.getGlobalHitsIncrement();
		reportStats           = true;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Report global performance statistics
    //
	private void reportPerfStats()
	{
		if ( !reportStats ) return;

		// Global cache stats will be maintained by the default cache
		privCache.setGlobalStatsOn();
		privCache.setLocalStatsOff();

		StatsInfo stats = new StatsInfo();
		stats.setGlobalMemberCacheStatsOn();
		stats.setLocalMemberCacheStatsOff();
		stats.reportMemberCacheQueryStats(null,privCache, false);
	}

	//-------------------------------------------------------------------------------------
	//
	//  Produce a private cache context to be used by a client
    //
	protected CubeCacheContext producePrivateCache( final boolean localStatsOn, final boolean globalStatsOn )
	{
		// The clone takes the default context's settings; the flags are only switched on here, so
		// a false argument leaves the inherited setting.
		CubeCacheContext c = (CubeCacheContext)privCache.clone();

		if ( localStatsOn ) 
			c.setLocalStatsOn();

		if ( globalStatsOn ) 
			c.setGlobalStatsOn();

		// Reading is fixed for the new context
		c.setReadFixed();

		// Registered so terminate can destroy it and getPrivCacheIndex can find it.
		clients.add( c );

		return c;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Detach a private cache context
    //
	protected void removePrivateCache( final CubeCacheContext privCache )
	{
		// Vector.remove drops the first equal element and does nothing if the context is absent.
		clients.remove( privCache );
	}

	//-------------------------------------------------------------------------------------
	//
	//  Produce a cache request
    //
	protected CubeCacheRequest produceCacheRequest( final CubeCacheContext caller )
	{
		CubeCacheRequest r = (CubeCacheRequest)privReq.clone();
		r.setCaller( caller );
		
		return r;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Produce a buffer frame
    //
	private CubeCacheFrame produceBufferFrame()
	{
		// Callers go through makeFrame so that each new frame is counted in dynSize.
		return (CubeCacheFrame)privFrame.clone();
	}

	//-------------------------------------------------------------------------------------
	//
	//  Get cube cache instance
    //
	protected CubeCache getCubeCache()
	{
		return cubeCache;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Get the built-in default cache context
    //
	public CubeCacheContext getDefaultCacheContext()
	{
		return privCache;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Check if the given cache context is the built-in default cache context
    //
	public boolean isDefaultCache(final CubeCacheContext privCache)
	{
		// Compares references, not equality.
		return ( privCache == this.privCache );
	}

	//-------------------------------------------------------------------------------------
	//
	//  Lookup a cache symbol
    //
	protected CubeCacheUnit lookupSymbol( final CacheUnitDescriptor cubeCacheDescr, final CubeCacheContext privCache )
		throws CubeException
	{
		CubeCacheUnit result = cubeCache.getSymbolTable().lookupCacheSymbol( cubeCacheDescr, privCache );
		// Checked only when assertions are enabled.
		assert( result != null );
		
		return result;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Get the number of dimensions managed
    //
	protected int getNumOfDims()
	{
		return numOfDims;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Get maximum levels for cube caching
    //
	protected int getMaxLevels()
	{
		return maxLevels;
	}

	//-------------------------------------------------------------------------------------
	//
	//  LRU accessing methods
    //
	private void lruSetSize(final int num)
	{
		lruSize = num;
	}
	
	public int lruGetSize()
	{
		return lruSize;
	}
	
	private void lruIncrease()
	{
		lruSize++;
	}
	
	private void lruDecrease()
	{
		lruSize--;
		// The list always keeps at least one frame, so the count must stay positive after a
		// decrement.
		assert( lruSize > 0 );
	}

	//-------------------------------------------------------------------------------------
	//
	//  Dynamic cache accessing methods
    //
	private void dynSetSize(final int num)
	{
		dynSize = num;
	}
	public int dynGetSize()
	{
		return dynSize;
	}
	private void dynIncrease()
	{
		dynSize++;
	}
	private void dynDecrease()
	{
		dynSize--;
		assert(dynSize > 0);
	}

	//-------------------------------------------------------------------------------------
	//
	//  Members cache accessing methods
    //
	private void memberSetSize(final int num)
	{
		dynMembers = num;
	}

	public int memberGetSize()
	{
		return dynMembers;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Increase / Decrease members cached
    //
	private void memberIncrease(final int n)
	{
		dynMembers += n;
		// Example: maxCached 1000 and dynMembers 990 plus 20 gives 1010, so replacement turns on.
		if ( maxCached > 0 && dynMembers > maxCached ) replacement = true;
	}
	private void memberDecrease(final int n)
	{
		dynMembers -= n;
		assert( maxCached <= 0 || dynMembers > 0 );
		// The flag clears only when the count drops strictly below the limit: 1010 minus 10 gives
		// 1000, and replacement stays true.
		if ( maxCached > 0 && dynMembers < maxCached ) replacement = false;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Make a buffer frame from the prototype frame
    //
	private CubeCacheFrame makeFrame()
	{
		CubeCacheFrame frame = produceBufferFrame();
		// Frames reused through lruGet are not counted again here.
		dynIncrease();
		
		return frame;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Init LRU list head
    //
	private void lruInit()
	{
		lruSetSize(0);
		dynSetSize(0);

		memberSetSize(0);
		replacement = false;

		// One placeholder frame so head and tail are non-null from the start; lruSize and dynSize
		// both begin at 1.
		lruHead = lruTail = makeFrame();
		lruIncrease();
	}
	

	//-------------------------------------------------------------------------------------
	//
	//  Update LRU list
    //
	private void lruPut(final CubeCacheFrame frame)
	{
		// Appends at the tail, so the head end holds the least recently freed frames; the frame
		// must not already be on the list.
		lruTail.setNext( frame );
		frame.setPrev( lruTail );
		lruTail = frame;
		lruIncrease();
	}

	//-------------------------------------------------------------------------------------
	//
	//  Get a frame from LRU
    //
	private CubeCacheFrame lruGet()
	{
		CubeCacheFrame frame;

		// cntrlSection calls this only when the list holds more than one frame, so the head
		// normally has a successor.
		frame = lruHead;
		lruHead = frame.getNext();

		if ( lruHead == null )
		{
			// Nothing to get, create a new frame
			lruHead = makeFrame();
		}
		else
		{
			// Take out the first frame
			lruHead.setPrev(null);
			frame.setNext(null);
			// The size drops here but not in the other branch, where a new frame takes the place
			// of the one handed out.
			lruDecrease();
		}
		
		// Remove the links to all descendants if no pinning
		if ( frame.isFree() )
		{
			// A free frame still holds its old member: its map entry is dropped and its cache unit
			// unlinked before the frame is reused. dynSize is untouched because the frame lives
			// on.
			final DimMember member = frame.getData();
			final int dimId     = member.getMemberDimID();
			final int memberId  = member.getMemberID();

			// Take the frame out of the map
			buffers[dimId].remove(new Integer(memberId));

			// Take out of cube cache buffer
			unlinkCacheUnit(frame);
		}

		return frame;
	}
	
	//-------------------------------------------------------------------------------------
	//
	//	Remove from LRU
    //
	private void lruRemove(final CubeCacheFrame frame)
	{
		// When only one frame remains, a fresh frame replaces it, so the list never empties;
		// lruSize stays 1 while dynSize grows by one.
		if ( lruGetSize() == 1 )
		{
			lruHead = lruTail = makeFrame();
		}
		else
		{
			if ( frame == lruHead )
			{
				lruHead = frame.getNext();
				lruHead.setPrev( null );
			}
			else if ( frame == lruTail )
			{
				lruTail = frame.getPrev();
				lruTail.setNext( null );
			}
			else
			{
				final CubeCacheFrame prevFrame = frame.getPrev();
				final CubeCacheFrame nextFrame = frame.getNext();
		
				prevFrame.setNext( nextFrame );
				nextFrame.setPrev( prevFrame );
			}
			lruDecrease();
		}
		// Links are cleared so that lruPut can append the frame again later.
		frame.setNext( null );
		frame.setPrev( null );
	}

	//-------------------------------------------------------------------------------------
	//
	//  Shrink cache by LRU
    //
	private void lruShrink(final int len, final CubeCacheFrame exceptFrame)
	{
		int count = 0;
		boolean done = false;
		CubeCacheFrame frame;
		CubeCacheFrame frameNext;

		int noLimit      = -1;
		// Child budget from the frame just unpinned; a null frame, or one with zero children,
		// means no budget.
		final int maxChildren = ( exceptFrame == null ) ? noLimit : exceptFrame.getData().getNumChildren();
		int totalChildren= 0;

		frame = lruHead;
		frameNext = frame.getNext();

		// replacement can turn off during the walk, since unlinkCacheUnit lowers dynMembers. The
		// loop also stops before the tail, so the frame lruPut has just appended as exceptFrame is
		// never evicted here.
		while ( replacement && ! done && frameNext != null )
		{
			if ( frame.isFree() )
			{
				final DimMember member = frame.getData();
				final int dimId     = member.getMemberDimID();
				final int memberId  = member.getMemberID();

				buffers[dimId].remove( new Integer(memberId) );
				
				// Take the frame off from LRU list
				lruRemove(frame);

				// Take the member out of cube cache buffer
				totalChildren += unlinkCacheUnit( frame );

				//
				// Terminate when either of the two conditions is met:
				//  1) we've killed too many children
				//  2) we've terminated enough buffers
				//
				if (  (maxChildren > 0 && totalChildren > maxChildren ) ||
					  ++count >= len )
					done = true;

				dynDecrease();
			}
			
			// frameNext was read before lruRemove cleared the links of the evicted frame, which
			// keeps the walk going.
			frame = frameNext;
			frameNext = frame.getNext();	
		}
	}

	//-------------------------------------------------------------------------------------
	//
	//  Clear cube cache
    //
	private void lruClear()
	{
		CubeCacheFrame frame;
		CubeCacheFrame frameNext;

		frame = lruHead;
		frameNext = frame.getNext();

		// Used by terminate; like lruShrink it stops before the tail, and head and tail are then
		// nulled, so lruInit is needed before the list can be used again.
		while ( frameNext != null )
		{
			if ( frame.isValid() )
			{
				lruRemove(frame);

				// Take the frame out of cube cache buffer
				if ( frame.getData() != null )
					unlinkCacheUnit( frame );
			}

			frame = frameNext;
			frameNext = frame.getNext();
		}
		
		lruTail = null;
		lruHead = null;
	}


	//-------------------------------------------------------------------------------------
	//
	//  Clear stateless frames in cube cache
    //
	private void lruPurge()
	{
		CubeCacheFrame frame;
		CubeCacheFrame frameNext;

		// Unlike lruShrink, this ignores replacement and any length limit and visits every frame,
		// tail included, evicting each free one; the do-while requires a non-null head.
		frame = lruHead;

		final String ERR_MSG = "LRU purge: found Null parent!";
		
		do
		{
			// The successor is read before lruRemove clears this frame's links.
			frameNext = frame.getNext();

			if ( frame.isFree() )
			{
				final DimMember member = frame.getData();

				assert( member != null ) : ERR_MSG;

				final int dimId     = member.getMemberDimID();
				final int memberId  = member.getMemberID();

				buffers[dimId].remove( new Integer(memberId) );
				lruRemove(frame);
				unlinkCacheUnit( frame );
				dynDecrease();
			}
			
			frame = frameNext;
		}
		while ( frame != null );
	}

	//-------------------------------------------------------------------------------------
	//
	//  Take a frame off the descendant tree
    //
	private int unlinkCacheUnit(final CubeCacheFrame frame)
	{
		final DimMember member = frame.getData();
		// The child count is read after unlinkChildren and subtracted from dynMembers, which can
		// turn replacement off; it is returned for lruShrink's child budget.
		member.unlinkChildren();
		frame.setData( null );
		final int result = member.getNumChildren();
		memberDecrease(result);

		return result;
	}

	//-------------------------------------------------------------------------------------
	//
	//  Follow up the family tree, from descendants to ancestors and pin them
    //
	private void pinToTheRoof( final CubeCacheFrame frame, boolean hit, final CubeCacheRequest request )
	{
		int level = 0;
		DimMember member;
		DimMember parent = frame.getData().getParent();

		// A member with no parent has no ancestors to pin, and the path length is left unchanged.
		if ( parent == null ) return;

		while (parent.isDynCached())
		{
			level++;

			// With maxLevels 3, ancestors at levels 1 and 2 are pinned and the walk breaks at
			// level 3.
			if ( level>= maxLevels) break;	

			member = parent;
			parent = member.getParent();

			CubeCacheFrame parentFrame;
			final int memberId  = member.getMemberID();
			final int dimId     = member.getMemberDimID();

			// The lookup expects each dynamically cached ancestor to already have a frame in its
			// dimension's map.
			parentFrame = (CubeCacheFrame) buffers[dimId].get( new Integer(memberId) );

			// Once an ancestor is found already pinned, hit stays true and later ancestors are
			// pinned without touching the LRU list.
			if ( !hit )
			{
				if (parentFrame.isFree())
					lruRemove(parentFrame);
				else
					hit = true;
			}

			request.setFrame(level, parentFrame);

			parentFrame.addPin();				
		}

		// We may have reached a non-member cacheable cache unit
		level++;
		request.setPathLength(level);
	}

	//-------------------------------------------------------------------------------------
	//
	//  Cube cache control section
    //
	private synchronized int cntrlSection( final int oper, final Integer key, final HashMap buffer, final CubeCacheRequest request )
	{
		int returnCode = MEMBER_CACHE_OK;
		CubeCacheFrame frame;
		CubeCacheFrame frameCopy;

		switch (oper)
		{
			case PIN:
				frame = (CubeCacheFrame) buffer.get(key);

				if ( frame != null )
				{
					request.setFrame(frame);

					// An empty or failed frame is handed back without a pin, so the caller knows
					// another caller is filling or has failed it.
					if ( frame.isEmpty() || frame.isInError() )
						returnCode = MEMBER_CACHE_READ_BY_OTHERS;
					else
					{
						if (frame.isFree())
							lruRemove(frame);

						frame.addPin();
					}
				}
				else
				{
					returnCode = MEMBER_CACHE_READ_BY_YOURSELF;

					// The LRU head is reused only while replacement is on and at least two frames
					// are listed, so the list never gives up its last frame. The new frame is not
					// pinned here.
					if ( replacement && ( lruGetSize() > 1 ) )
					{
						frameCopy = lruGet();
						frameCopy.setEmpty();
					}
					else
						frameCopy = makeFrame();

					// Registered before returning so later requests for the same key find it empty
					// and get READ_BY_OTHERS.
					buffer.put( key, frameCopy );
					request.setFrame(frameCopy);
				}
				break;

			case PIN_PATH:

				// Marks the path to be pinned
				frame = (CubeCacheFrame) buffer.get(key);

				if ( frame != null )
				{
						request.setFrame(frame);

						if ( frame.isEmpty() || frame.isInError() )
							returnCode = MEMBER_CACHE_READ_BY_OTHERS;
						else
						{
							boolean hit = false;

							// An already pinned frame sets hit, so pinToTheRoof skips LRU removal
							// for the ancestors.
							if (frame.isFree())
								lruRemove(frame);
							else
								hit = true;

							frame.addPin();
							pinToTheRoof(frame, hit, request);
						}
				}
				else
				{
					returnCode = MEMBER_CACHE_READ_BY_YOURSELF;

					if ( replacement && ( lruGetSize() > 1 ) )
					{
						frameCopy = lruGet();
						frameCopy.setEmpty();
					}
					else
						frameCopy = makeFrame();

					buffer.put( key, frameCopy );
					request.setFrame(frameCopy);
				}
				break;

			case UNPIN:
				frame = (CubeCacheFrame) buffer.get(key);

				if ( frame != null )
				{
					frame.removePin();
					// Only a frame whose last pin is gone returns to the LRU tail, and that
					// triggers a bounded shrink.
					if ( frame.isFree() )
					{
						lruPut(frame);
						lruShrink( MAX_SHRINK_LEN_UNPIN, frame );
					}
				}
				else
					returnCode = MEMBER_CACHE_NOT_FOUND;
				break;

			case UNPIN_PATH:
				final int storeFrom = request.getStartIndex();
				final int storeThru = request.getEndIndex();

				// Keys were filled in by processRequest; a missing or unpinned frame sets
				// NOT_FOUND but the loop continues, so one failure marks the whole request.
				for (int i = storeFrom; i <= storeThru; i++)
				{
					frame = (CubeCacheFrame) buffer.get( request.getKey(i) );

					if ( frame == null || ( frame != null && ! frame.isPinned() ) )
						returnCode = MEMBER_CACHE_NOT_FOUND;
					else
					{
						frame.removePin();
						if ( frame.isFree() )
						{
							lruPut(frame);
							lruShrink( MAX_SHRINK_LEN_UNPIN, frame );
						}
					}
				}
				break;

			case CHILDREN_ADDED:
				// Can turn replacement on, which enables frame reuse and eviction on later calls.
				memberIncrease(request.getMemberCount());
				break;

			case SHRINK:
				lruShrink(MAX_SHRINK_LEN_TOTAL, null );
				break;

			case PIN_STATIC:
				// Static paths are looked up only: no pin is added and the LRU list is left
				// unchanged.
				frame = (CubeCacheFrame) buffer.get(key);

				if ( frame != null )
					request.setFrame(frame);
				else
					returnCode = MEMBER_CACHE_NOT_FOUND;
				break;

			case UPDATE_STATS:
				updateStats(request);
				break;

			case RESET_STATS:
				// Totals are zeroed, then this request's increments are added, and the return code
				// tells the caller the reset happened.
				resetStats();
				updateStats(request);
				returnCode = MEMBER_CACHE_STATS_OVERFLOW;
				break;

			case PURGE:
				lruPurge();
				break;

			default:
				assert( false ): "Cntrl Section: invalid operator";
		}

		return returnCode;
	}


	//-------------------------------------------------------------------------------------
	//
	//  Process Cube cache request
    //
	public void processRequest( final CubeCacheRequest request )
	{
		// The original code is kept because oper may be rewritten, and the global statistics
		// hand-back below depends on the original UPDATE_STATS, so it also runs after a reset.
		final int originalOper = request.getOper();
		int oper = originalOper;
		final Integer key;
		final HashMap buffer;

		switch (oper)
		{
			case PIN:
			case UNPIN:
				key    = request.getKey();
				buffer = buffers[request.getDimId()];
				break;

			case PIN_PATH:
				key    = request.getKey();
				buffer = buffers[request.getDimId()];

				if ( request.isStatic() )
					oper = PIN_STATIC;
				break;

			case UNPIN_PATH:
				key    = null;
				buffer = buffers[request.getDimId()];

				// The frames stored at each index are turned into member-ID keys for cntrlSection
				// outside the lock; each of those frames must still hold data.
				final int startIndex    = request.getStartIndex();
				final int endIndex      = request.getEndIndex();

				// Generate all pinned segments
				for ( int i = startIndex; i <= endIndex; i++)
					request.setKeyValue( i, request.getFrame(i).getData().getMemberID() );

				break;

			case CHILDREN_ADDED:
			case SHRINK:
			case PURGE:
				key    = null;
				buffer = null;
				break;

			case UPDATE_STATS:
				key    = null;
				buffer = null;

				// Writing the test as a > MAX - total avoids computing total + a, which would
				// wrap. Example: a total of Long.MAX_VALUE - 5 and a request value of 6 gives 6 >
				// 5, so RESET_STATS is chosen.
				if ( request.getMissServiceTime() > Long.MAX_VALUE - totalMissServiceTime ||
					 request.getNumberOfIO()      > Long.MAX_VALUE - totalReadIO || 
					 request.getLocalHits()      > Long.MAX_VALUE - totalLocalHits ||
					 request.getGlobalHits()      > Long.MAX_VALUE - totalGlobalHits )
				{
					oper = RESET_STATS;
				}
				break;

			default:
				key    = null;
				buffer = null;
				assert(false) : "Cntrl Section: invalid operator";
				break;
		}

		request.setRC(cntrlSection( oper, key, buffer, request) );

		if ( originalOper == UPDATE_STATS )
		{
			// Pass it on to individual clients
			request.setGlobalStatistics( totalMissServiceTime,
										 totalReadIO,
										 totalLocalHits,
										 totalGlobalHits,
										 dynGetSize(),
										 memberGetSize(),
										 lruGetSize(),
										 clients.size() - 1 );
		}
	}

	//-------------------------------------------------------------------------------------
	//
	//  For performance consideration, fix all bottom level cacheable members in memory
    //
	private void preLoadDimCache( final DimHierarchy dim ) throws CubeException
	{
		int level = -1;
		final int levels           = dim.getNumOfLevels();
		final DimLevel[] dimLevels = dim.getLevels(true);

		// 
		// Scan the levels from the last index down and stop at the first one that is not
		// partially cacheable; all members of that level are loaded into memory.
		//

		for ( int i=levels-1; i>=0 ; i--)
		{
			if ( !dimLevels[i].isPartiallyCacheable() )
			{
				level = i;
				break;
			}
		}

		// If every level is partially cacheable, level stays -1 and nothing is loaded; for
		// example, with levels 3 and 2 partially cacheable and level 1 not, level 1 is loaded.
		if ( level >= 0 )
		{
			final DimLevel dimLevel = dimLevels[level];
			DimMember dimMember = dimLevel.getFirstOrLastLevelMember(null, 2048, true);

			// Walks the level's member chain until getNextLevelMember returns null, fixing each
			// member in the default context.
			while ( dimMember != null )
			{
				privCache.fixPreLoad( dimMember );
				dimMember = dimMember.getNextLevelMember(null);
			}
		}
	}

	//-------------------------------------------------------------------------------------
	//
	//  Preload the root cache unit
    //
	protected void preLoadRootCacheUnit(final DimHierarchy dim) throws CubeException
	{
		// Member-table index 0 is used as the dimension's root member.
		final DimMember rootMember = (DimMember)dim.getMemberFromMemberTable(0, null);
		privCache.fixPreLoadRootCacheUnit(dim, rootMember);
	}

	//-------------------------------------------------------------------------------------
	//
	//  Perform cache initialization
    //
	protected void initialize() throws CubeException
	{
		DimHierarchy[] dims = cubeCache.getDimensions();

		for (int i = 0; i < numOfDims; i++)
		{
			// Only partially cacheable dimensions are prepared; when a cube index is used the
			// member count is refreshed before the root preload, and member-file info is read
			// after it only when the cube reuses member cache files.
			if ( dims[i].isPartiallyCacheable() )	
			{
				if ( dims[i].useCubeIndex() ) 
					dims[i].updateTotalMemberCount();

				preLoadRootCacheUnit(dims[i]);

				if ( dims[i].useCubeIndex() && cubeCache.reuseMemberCacheFiles() )
					dims[i].updateInfoFromMemberFiles();								
			}
		}

		// Called once, after all dimensions are processed, on the default context that the preload
		// calls used.
		privCache.clearPinsAndDims();
	}

	//----------------------------------------------------------------------------------
	//  
	//  Resets dimension, purge cache and remove all private caches
	//
	//----------------------------------------------------------------------------------
	protected void terminate() 
	{
		// Statistics are reported first, while the totals are still held.
		reportPerfStats();

		int balance = 0;

		// The loop ends only if each destroy call takes its context out of clients, as
		// removePrivateCache does.
		while ( !clients.isEmpty() )
		{
			CubeCacheContext c = (CubeCacheContext)clients.firstElement();

			if ( c != getDefaultCacheContext() ) balance++;

			c.destroy(false);
		}

        // An error is reported only when more than one non-default client was still attached.
        if ( balance > 1 )
        {
			CubeCacheRequest request = privCache.getRequest();

			final String MSG = "0040" + "" + ": " + balance + " clients found";
			request.setRC(-3);
			request.setError();
			request.reportOnError( MSG );
        }

		for ( int i=0; i<numOfDims; i++)
		{
			// Each map is emptied and dropped, so no request may be processed after terminate.
			buffers[i].clear();
			buffers[i] = null;
		} 
		
		dynSetSize(0);
		lruClear();

		memberSetSize(0);
		replacement = false;

		privCache.resetDims();
	}

	//-------------------------------------------------------------------------------------
	//
	// Get the index of a private cache 
    //
	protected int getPrivCacheIndex( final CubeCacheContext privCache )
	{
		// Vector.indexOf uses equals and returns -1 when the context is not registered.
		return clients.indexOf( privCache );
	}
}
