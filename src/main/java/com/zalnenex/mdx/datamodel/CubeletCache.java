package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.executor.ExecutionContext;
import com.zalnenex.mdx.util.IteratorWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A cubelet cache for a single cube, keeping cached cubelets in LRU order.
 */
public class CubeletCache {
    private HashMap mCubeletMap; ///< Cubelets are cached in this map, keyed with the cubelet address
    private Cubelet mLruHead; ///< The head of the LRU list. If there is no element on the LRU list, mLruHead should point to null
    private Cubelet mLruTail; ///< The tail of the LRU list. If there is no element on the LRU list, mLruTail should point to null

    /**
     * Counted in occupied addresses, not cubelets; zero or any negative value disables eviction.
     */
    private long maxResults = -1;
    private long mCurrNumResults;

    private long mRequestCount;
    private long mPrimaryHitCount;
    private long mSecondaryHitCount;
    private long mMissCount;
    private long totalMissServiceTime;

    private int mReinitializeCount = 0;

    private String mCubeName;

    static final boolean kDebug = false;

    /**
     * Used as stat keys for ExecutionContext.updateCacheStats, so each value must stay distinct.
     */
    public static final int CACHE_REQUESTS          = 0;
    public static final int CACHE_HITS              = 1;
    public static final int CACHE_MISSES            = 2;
    public static final int CACHE_MISS_SERVICE_TIME = 3;

    ///////////////////////////////////////////////////////////////////////////
    public CubeletCache(String cubeName) {
        mCubeName = cubeName;
        reinitializeCache();
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setMaxCacheSize(long maxResults) {
        this.maxResults = maxResults;
    }

    ///////////////////////////////////////////////////////////////////////////
    public long getMaxCacheSize() {
        return maxResults;
    }

    ///////////////////////////////////////////////////////////////////////////
    public long getRequestCount() {
        return mRequestCount;
    }

    ///////////////////////////////////////////////////////////////////////////
    public long getPrimaryHitCount() {
        return mPrimaryHitCount;
    }

    ///////////////////////////////////////////////////////////////////////////
    public long getSecondaryHitCount() {
        return mSecondaryHitCount;
    }

    ///////////////////////////////////////////////////////////////////////////
    public long getMissCount() {
        return mMissCount;
    }

    ///////////////////////////////////////////////////////////////////////////
    public long getTotalMissServiceTime() {
        return (totalMissServiceTime);
    }

    ///////////////////////////////////////////////////////////////////////////
    public String getCacheStatisticsAsString() {
        double avgServiceTime;

        // Milliseconds are divided with long division and then converted to seconds, e.g. 2501 ms
        // over 2 misses gives 1250 / 1000.0 = 1.25 s.
        avgServiceTime = (mMissCount == 0 ? 0.0 : totalMissServiceTime/mMissCount/1000.0);

        return "Data cache summary stats for " + mCubeName + " cube <CacheRequests:" + mRequestCount + ", CacheHits:" + mPrimaryHitCount + ", CacheMisses:" + mMissCount + ", AvgMissServiceTime:" + avgServiceTime + "s>";
    }

    ///////////////////////////////////////////////////////////////////////////
    public void reinitializeCache() {
        // The constructor's own call is the first, so statistics are only logged when a cache that
        // has already been used is reset.
        if (mReinitializeCount > 0) {
            CubeRepositoryFactory.instance().logMessage(4, getCacheStatisticsAsString());
        }

        mCubeletMap = new HashMap();
        mLruHead = null;
        mLruTail = null;
        mCurrNumResults = 0;

        mRequestCount = 0;
        mPrimaryHitCount = 0;
        mSecondaryHitCount = 0;
        mMissCount = 0;
        totalMissServiceTime = 0;

        mReinitializeCount += 1;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// \fn         lruAddLast
    /// @param i_Cubelet Element to be added to the list.
    /// Adds an element to the end(tail) of the LRU list (Least recently used).
    protected synchronized void lruAddLast(Cubelet i_Cubelet)  {
        // The cubelet must not already be on the list, and its mLruNext must be null, because the
        // tail case never resets it; lruTouch removes it first for this reason.
        if (mLruTail == null) {
            // Case 1: First Element on the list
            mLruHead = mLruTail = i_Cubelet;
            mLruHead.mLruNext = null;
            mLruTail.mLruPrev = null;
        }
        else {
            // Case 2: Adding to the end of the list
            i_Cubelet.mLruPrev = mLruTail;
            mLruTail.mLruNext = i_Cubelet;
            mLruTail = i_Cubelet;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// \fn         lruRemove
    /// @param i_Cubelet Element to be removed from the list. Makes no impact if NULL
    ///  is specify as an argument.
    /// Removes an element from the LRU list.
    protected synchronized void lruRemove(Cubelet i_Cubelet) {
        // Case Special: i_Cubelet is NULL: Do Nothing
        if (i_Cubelet == null)
            return;

        // Case 1: i_Cubelet is head and tail
        // If the cubelet to be removed is the head and the tail of content list, assume
        // the current list is empty.  Set both head and tail of content list to NULL.
        if (i_Cubelet.mLruPrev == null && i_Cubelet.mLruNext == null) {
            // Both links null is read as "sole element", so a cubelet not on this list must never
            // be passed in or the whole list is dropped.
            mLruHead = null;
            mLruTail = null;
        }
        // Case 2: i_Cubelet is head
        // If the cubelet to be removed is the head of content list, assume the current list
        // has more than 1 elements. Set the head of content list to be the next element
        // of head and set the PREV linkage of "new" head cubelet to be NULL (no prev element).
        else if (i_Cubelet.mLruPrev == null && i_Cubelet.mLruNext != null) {
            mLruHead = i_Cubelet.mLruNext;
            mLruHead.mLruPrev = null;
        }
        // Case 3: i_Cubelet is tail
        // If the cubelet to be removed is the tail of the content list, assume the current list
        // has more than one element.  Set the tail of the content list to be the prev element
        // of tail and set the NEXT linkage of "new" tail cubelet to be NULL( no next element).
        else if (i_Cubelet.mLruPrev != null && i_Cubelet.mLruNext == null) {
            i_Cubelet.mLruPrev.mLruNext = null;
            mLruTail = i_Cubelet.mLruPrev;
        }
        // Case 4: i_Cubelet is neither head or tail
        // If the cubelet to be removed is in between head and tail of content list, change the
        // NEXT linkage of PREV element of this cubelet to be the NEXT of this element, and change
        // the PREV linkage of NEXT element of this cubelet to be the prev of this element
        else {
            i_Cubelet.mLruPrev.mLruNext = i_Cubelet.mLruNext;
            i_Cubelet.mLruNext.mLruPrev = i_Cubelet.mLruPrev;
        }

        // Clearing both links marks the cubelet as detached, which lruAddLast and a later
        // lruRemove depend on.
        i_Cubelet.mLruNext = null;
        i_Cubelet.mLruPrev = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// \fn         removeLRUCubeletFromCache
    ///
    /// \par Function Description
    /// This function removes the least recently used cubelet from the cache.
    ///
    /// \return Removed LRU Cubelet
    ///
    protected synchronized Cubelet removeLRUCubeletFromCache() {
        CubeletAddress lHashKey;
        Cubelet array;

        // Step 1. Remove the element at the head of the LRU list
        array = mLruHead;
        lruRemove(array);

        // Step 2. Remove the entire entry from the cubelet map
        lHashKey = array.getCubeletAddress();

        // The lock order is always this cache, then mCubeletMap, as in buildHitList; taking them
        // the other way round elsewhere could deadlock.
        synchronized (mCubeletMap) {
            mCubeletMap.remove(lHashKey);
        }

        // Must mirror the increment in addToCache so that checkResultCount's sum of the list
        // matches.
        mCurrNumResults -= array.getNumOccupiedAddresses();

        return array;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// \fn         lruTouch
    /// @param i_Cubelet Element to be touched.
    /// Move the element to the end(tail) of the LRU List.
    protected synchronized void lruTouch(Cubelet i_Cubelet)  {
        // Step 1. Remove the Cubelet from the LRU list
        lruRemove(i_Cubelet);

        // Step 2. Add the Cubelet to the end(tail) of the LRU list
        lruAddLast(i_Cubelet);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Puts a newly materialized Cubelet in our main data cache.
    /// \param i_address the address of the cubelet. It may be the requested address or an alternate address.
    /// \param i_cubelet the cubelet that was found.
    protected synchronized void addToCache(CubeletAddress i_address, Cubelet i_cubelet) {
        synchronized (mCubeletMap) {
            // Eviction removes the map entry by the cubelet's own address, so a cubelet stored
            // under a different key stays in the map after it leaves the LRU list.
            mCubeletMap.put(i_address, i_cubelet);
        }

        // Step 2: Add the cubelet to the last location of the LRU list.
        lruAddLast(i_cubelet);

        mCurrNumResults += i_cubelet.getNumOccupiedAddresses();

        // Evict least recently used cubelets while over the limit
        if (maxResults > 0) {
            // Evicts from the head, so the cubelet just added at the tail goes last; a single
            // cubelet larger than the limit evicts everything including itself, leaving the count
            // at zero.
            while(mCurrNumResults > maxResults) {
                removeLRUCubeletFromCache();
            }
        }
    }

    /**
     * Sums occupied addresses along the LRU list and throws if the total differs from
     * mCurrNumResults.
     */
    protected synchronized void checkResultCount() throws Exception {
        long c = 0;
        Cubelet array;
        for (array = mLruHead; array != null; array = array.mLruNext) {
            if (array.mLruNext != array && array.mLruPrev == array) {
            }

            c += array.getNumOccupiedAddresses();

            if (maxResults > 0 && c > 10 * maxResults) {
            }
        }

        if (c != mCurrNumResults) {
            // c and mCurrNumResults should be the same.
            throw new java.lang.Exception();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Creates an iterator that when traversed will return CubeletResult objects
    /// for all the Cubelets requested.
    /// \param addresses A set of CubeletAddress objects.
    /// \param cfh A fault handler for getting misses.
    /// \param ec An execution context.
    /// \return an iterator that contains all the requested cubelets.
    public ResultIterator lookupCubelets(Set addresses, ICubeletFaultHandler cfh, ExecutionContext ec) {
        return new CubeletCacheIterator(addresses, cfh, ec);
    }

    ///
    /// \class CubeletCacheIterator
    /// Provides an iterator to traverse all requested cubelets. Hits found in
    /// the cache are returned first; once they are exhausted, the fault handler
    /// is asked for an iterator over the entries that were not in the cache,
    /// and those entries are added to the cache as they are returned.
    ///
    class CubeletCacheIterator implements ResultIterator {
        private ResultIterator mCurrentHits = null; ///< Keeps track of the current list being returned
        private ArrayList mCacheMisses; ///< A list of cubelet addresses that were not found in the cache, these are the entries to traverse by the fault handler
        private boolean mReturningMissedEntries; ///< Are we returning entries from an ICubeletFaultHandler, if so we need to add them to the cache
        private ICubeletFaultHandler mCfh; ///< The fault handler to get cubelets
        private ExecutionContext mEC; ///< The execution context of the query

        ///
        /// Starts with all requested addresses treated as misses; hits are
        /// separated out while iterating.
        /// \param addresses A set of CubeletAddress objects.
        /// \param cfh A fault handler for getting misses.
        /// \param ec An execution context.
        CubeletCacheIterator(Set addresses, ICubeletFaultHandler cfh, ExecutionContext ec) {
            // Copies the set, so hits can be removed from the miss list without touching the
            // caller's set.
            mCacheMisses = new ArrayList(addresses);
            mCfh = cfh;
            mEC = ec;
        }

        ///
        /// Lets the appropriate fault handler take care of iterating through the cache
        /// misses.
        /// \param addresses A list of CubeletAddresses
        /// \return An iterator over the cubelets for the given addresses
        /// \throw CubeException if we cant get a new Iterator
        private ResultIterator handleCacheMisses(ArrayList addresses) throws CubeException {
            return mCfh.getCubeletIterator(addresses);
        }

        ///
        /// Build a list of those entries that are actually in the cache, removing them
        /// from the list of misses.
        /// \return A list of those entries that are in the cache.
        private ArrayList buildHitList() {
            CubeletAddress address; ///< The address we will look for
            Cubelet cubelet; ///< The cached cubelet, or null if not cached
            Iterator missesIterator = mCacheMisses.iterator(); ///< To traverse through all the cache misses
            ArrayList hits = new ArrayList(mCacheMisses.size()); ///< list to keep track of hits and return

            synchronized(CubeletCache.this) {
            synchronized(mCubeletMap) {
                while (missesIterator.hasNext()) {
                    address = (CubeletAddress) missesIterator.next();
                    cubelet = (Cubelet) mCubeletMap.get(address);
                    if (cubelet != null) {
                        // A hit moves to the tail so it is evicted last.
                        lruTouch(cubelet);
                        hits.add(new CubeletResult(address, cubelet));
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // on mCacheMisses.
                        missesIterator.remove(); // we found it already
                    }
                }
            }
            }

            return hits;
        }

        ///
        /// Find an alternate cubelet in our map.  Slicer members at position 0
        /// are looked up as standard members.
        /// \param address The address to find an alternate.
        /// \return the cubelet that was found or NULL if an alternate was not found.
        private Cubelet findAlternateCubelet(CubeletAddress address) {
            CubeletAddress alternate;
            Cubelet cubelet = null;
            boolean useAlternate = false;

            // Works on a copy so the requested address is left unchanged.
            alternate = new CubeletAddress(address);

            for(int idx = 0; idx < alternate.mAddress.length; idx++)
                if (alternate.mAddress[idx] == 0 && alternate.mIsSlicer[idx]) {
                    alternate.mAddress[idx] = -1;
                    alternate.mIsSlicer[idx] = false;
                    useAlternate = true;
                }

            // If no position was rewritten, the alternate equals the original address, so the
            // lookup is skipped.
            if (useAlternate)
                cubelet = (Cubelet) mCubeletMap.get(alternate);

            return cubelet;
        }

        /// The next set of cubelets are progressively materialized and returned until all are returned.
        public Object next() throws CubeException {
            long elapsed = 0;
            CubeletResult curr = null;
            Date start = null;
            Date stop = null;

            // If we do not have a current hit list to traverse keep building it
            if (mCurrentHits == null) {
                curr = null;
            } else {
                start = new Date();
                curr = (CubeletResult) mCurrentHits.next(); // get the next result to return
                stop = new Date();
                elapsed = stop.getTime() - start.getTime();
            }

            // A null from mCurrentHits means it is exhausted; the remaining misses are scanned
            // again first, since another query may have cached them in the meantime.
            if (curr == null) { // its possible we are on last element of mCurrentHits
                ArrayList hits = buildHitList();

                if (hits.size() != 0) { // we are good, we re-created mCurrentHits and its ready
                    mReturningMissedEntries = false;
                    mCurrentHits = new IteratorWrapper(hits.iterator());
                    curr = (CubeletResult) mCurrentHits.next(); // get the next result to return
                } else if (mCacheMisses.size() == 0) { // nothing left to return
                    curr = null;
                } else { // nothing is cached, so we have to go to the fault handler
                    mReturningMissedEntries = true;
                    mCurrentHits = handleCacheMisses(mCacheMisses);
                    // With the misses cleared, the next exhaustion finds no hits and no misses, so
                    // iteration ends with null instead of calling the fault handler again.
                    mCacheMisses.clear(); // Don't need this anymore
                    start = new Date();
                    curr = (CubeletResult) mCurrentHits.next(); // get the next result to return
                    stop = new Date();
                    elapsed = stop.getTime() - start.getTime();
                }
            }

            if (curr != null) {
                mRequestCount += 1;
                mEC.updateCacheStats(CubeletCache.CACHE_REQUESTS, 1);

                if (mReturningMissedEntries) { // means we got it from the fault handler, so we need to cache it
                    Cubelet cubelet = curr.getCubelet();
                    // Cached under the cubelet's own address, not the requested one, so eviction
                    // can later find the same key.
                    addToCache(cubelet.getCubeletAddress(), cubelet);
                    mMissCount += 1;
                    mEC.updateCacheStats(CubeletCache.CACHE_MISSES, 1);
                    // Elapsed is in milliseconds and only times the fault handler's next(); the
                    // value measured on the hit path is never recorded.
                    totalMissServiceTime += elapsed;
                    mEC.updateCacheStats(CubeletCache.CACHE_MISS_SERVICE_TIME, elapsed);
                } else {
                    mPrimaryHitCount += 1;
                    mEC.updateCacheStats(CubeletCache.CACHE_HITS, 1);
                }
            }

            return curr;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
