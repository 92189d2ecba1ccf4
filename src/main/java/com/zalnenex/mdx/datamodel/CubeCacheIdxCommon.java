/*
 * Manages the in-memory pool of index block frames for one cube index. Per-dimension hash maps map
 * block numbers to frames, and a doubly linked LRU list holds the unpinned frames that can be
 * evicted. Callers fill a request (usually cloned by produceCacheRequest) with an operation code
 * and call processRequest, which picks the map and enters the synchronized cntrlSection, where
 * every map and list change happens. PIN either returns a cached frame with a pin added or maps an
 * empty frame for the caller to fill; UNPIN and UNPIN_PATH move freed frames to the LRU tail and
 * evict a few from the head while the pool is over its limit. Dirty blocks are written before
 * their frame is reused, and terminate writes out, drops all maps and must be the last call.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.MDXConfig;

import java.util.HashMap;
import java.util.Iterator;

//***************************************************************************
public class CubeCacheIdxCommon {
     private CubeCacheIndex cubeIndex;
     private int numOfDims;
     /**
      * Frame maps indexed by dimId + 1, so dimension ids from -1 to numOfDims - 1 fit; each maps
      * an Integer block number to the frame holding that block.
      */
     private HashMap [] buffers;
     /**
      * The constructor sets -1, and any value not above zero means no limit, so replacement never
      * turns on.
      */
     private int maxCached;     // max number of idx buffers cached
     /**
      * Counts every frame made by produceIdxBufferFrame minus every evicted frame; compared with
      * maxCached to switch replacement.
      */
     private int dynSize;       // dynamic size (buffered)
     /**
      * Includes the base frame created by lruInit, so a list with no freed frames has size 1 and
      * callers test lruGetSize() > 1.
      */
     private int lruSize;       // size of the lru list
     private CubeCacheIdxFrame lruHead, lruTail;    // of lru list

     /**
      * Set by dynIncrease once dynSize exceeds maxCached and cleared only when dynSize drops below
      * it; gates both frame reuse in PIN and eviction in lruShrink.
      */
     private boolean replacement;
     /**
      * True in loading mode; only then do FLUSH and terminate write blocks out.
      */
     private boolean writeMode;
     /**
      * Prototypes cloned by the produce methods, so new frames, blocks and requests start from
      * these instances.
      */
     private CubeCacheIdxFrame privFrame;
     private CubeCacheIdxEmpty privBlock;
     private CubeCacheIdxReq privReq;

     /**
      * Operation codes read from a request by processRequest and passed on to cntrlSection.
      */
     protected static final int NOOP           = 0;
     protected static final int PIN            = 1;
     protected static final int UNPIN          = 2;
     protected static final int ADD_FREE       = 3;
     protected static final int ADD_PINNED     = 4;
     protected static final int FLUSH          = 5;
     protected static final int SHRINK         = 6;
     protected static final int UPDATE_STATS   = 7;
     protected static final int RESET_STATS    = 8;
     protected static final int PURGE          = 9;
     protected static final int TERMINATE      = 10;
     protected static final int INVALIDATE_FRAME      = 11;
     protected static final int UNPIN_PATH     = 12;
     protected static final int SHRINK_QUERY   = 13;  // Shrink cache at end of query exec if configured to do so

     /**
      * Eviction caps per call: 3 after an unpin (also the SHRINK_QUERY default) and 100 for
      * SHRINK.
      */
     private static final int MAX_SHRINK_LEN_UNPIN = 3;
     private static final int MAX_SHRINK_LEN_TOTAL = 100;
     /**
      * Running totals with three slots each, grown by UPDATE_STATS and copied back into requests.
      */
     private long totalMissServiceTime[], totalReadIO[], totalIndexHits[];
     private boolean reportStats;

     /**
      * Result codes stored with setRC: READ_BY_OTHERS means a mapped frame is empty or in error,
      * READ_BY_YOURSELF means the caller received a newly mapped empty frame to fill, DUP_FOUND
      * means an add replaced an existing mapping.
      */
     protected static final int IDX_CACHE_OK = 0;
     protected static final int IDX_CACHE_READ_BY_OTHERS = 1;
     protected static final int IDX_CACHE_READ_BY_YOURSELF = 2;
     protected static final int IDX_CACHE_NOT_FOUND = 3;
     protected static final int IDX_CACHE_DUP_FOUND = 4;
     protected static final int IDX_CACHE_STATS_OVERFLOW = 5;


     private CubeCacheIdxCommon() {
     }

     /**
      * The prototypes must exist before lruInit, because lruInit makes the first list frame by
      * cloning privFrame; that clone also leaves dynSize at 1.
      */
     protected CubeCacheIdxCommon(final CubeCacheIndex parentIndex) {
          this.cubeIndex = parentIndex;
          this.numOfDims = this.cubeIndex.getNumOfDims();
          buffers = new HashMap[numOfDims+1];
          for ( int i =0; i <= numOfDims; i++ )
               buffers[i]=new HashMap();
          privFrame = new CubeCacheIdxFrame(this);
          privBlock = new CubeCacheIdxEmpty(this.cubeIndex);
          privReq = new CubeCacheIdxReq(this);
          // No limit until setCacheSize is given a positive value.
          maxCached = -1;
          lruInit();
          totalMissServiceTime = new long[3];
          totalReadIO = new long[3];
          totalIndexHits = new long[3];
          resetStats();
     }

     /**
      * Zeroes the totals; RESET_STATS calls this just before adding the request whose values would
      * have overflowed them.
      */
     private void resetStats() {
          for( int i=0; i < 3; i++ ) {
               totalIndexHits[i] = totalReadIO[i] = totalMissServiceTime[i] = 0;
          }
          reportStats = false;
     }

     /**
      * Adds the request's per-slot increments to the totals and marks that statistics exist.
      */
     private void updateStats(CubeCacheIdxReq req) {
          for( int i=0; i < 3; i++ ) {
               totalMissServiceTime[i] += req.getMissServiceTimeIncrement(i);
               totalReadIO[i] += req.getNumberOfIOIncrement(i);
               totalIndexHits[i] += req.getIndexHitsIncrement(i);
          }
          reportStats = true;
     }

     /**
      * Publishes the totals plus the current frame and LRU counts into the request of the default
      * cache context's index entry, returning quietly when either lookup yields null.
      */
     private void reportPerfStats() {
          
          CubeCacheCommon cacheCommon = getHandle().getCubeCache().getCommonCache();
          if( cacheCommon == null )
               return;
          CubeCacheIdxEntry clsIdxCache = (cacheCommon.getDefaultCacheContext()).getIndexContext();
          if( clsIdxCache == null )
               return;
          CubeCacheIdxReq req = clsIdxCache.getCacheRequest();
          req.setGlobalStatistics(totalMissServiceTime, totalReadIO, totalIndexHits, dynGetSize(), lruGetSize());
          req.setLocalStats(false);
     }

     protected CubeCacheIndex getIndex() { return cubeIndex; }

     protected CubeCacheIndexHandle getHandle() {
          return cubeIndex.getHandle();
     }

     /**
      * Each frame made here raises dynSize and may turn replacement on: with maxCached 4, the
      * fifth frame makes dynSize 5 and sets it.
      */
     protected CubeCacheIdxFrame produceIdxBufferFrame() {
          CubeCacheIdxFrame tempFrm;
          tempFrm = (CubeCacheIdxFrame) privFrame.clone();
          dynIncrease();
          return(tempFrm);
     }

     /**
      * Each dummy block is a clone of the empty prototype block.
      */
     protected CubeCacheIdxBlock produceDummyBlock() {
          return (CubeCacheIdxBlock)(privBlock.clone());
     }

     protected CubeCacheIdxReq produceCacheRequest() {
          CubeCacheIdxReq tempReq;
          tempReq = (CubeCacheIdxReq) privReq.clone();
          return(tempReq);
     }

     protected int getCacheSize() {return maxCached;}

     protected void setCacheSize(int p_maxSize) { maxCached = p_maxSize;}

     private void lruSetSize (int p_lruSize) { lruSize = p_lruSize; }

     public int lruGetSize () { return lruSize; }

     private void lruIncrease() { lruSize++; }

     /**
      * The assertion requires at least the list's base frame to remain counted.
      */
     private void lruDecrease() {
          lruSize--;
          assert lruSize > 0 : "Invalid lru size: " + lruSize;
     }

     private void dynSetSize (int p_dynSize) { dynSize = p_dynSize; }

     public int dynGetSize () { return dynSize; }

     private void dynIncrease() {
          dynSize++;
          if ( (maxCached > 0 ) && (dynSize > maxCached) ) {
               replacement = true;
          }
     }

     /**
      * Replacement clears only below the limit: with maxCached 4, going from 5 to 4 keeps it on,
      * while going from 4 to 3 turns it off.
      */
     private void dynDecrease() {
          dynSize--;
          assert dynSize > 0 : "Invalid dynSize: " + dynSize;
          if ( (maxCached > 0 ) && (dynSize < maxCached) ) {
               replacement = false;
          }
     }

     private CubeCacheIdxFrame makeFrame() {
          return(produceIdxBufferFrame());
     }

     /**
      * writeMode chooses between loading and probing; probing is simply not loading.
      */
     protected boolean isLoading() { return(writeMode); }

     protected void setLoading() { writeMode = true; }

     protected boolean isProbing() { return(!isLoading()); }

     protected void setProbing() { writeMode = false; }

     /**
      * Starts the list with one fresh frame as both head and tail, leaving lruSize and dynSize at
      * 1.
      */
     private void lruInit() {
          lruSetSize(0);
          dynSetSize(0);
          replacement = false;
          lruTail = makeFrame();
          lruHead = lruTail;
          lruIncrease();
     }

     /**
      * Appends at the tail, so the most recently freed frame is the last one evicted; needs a
      * non-null tail, which lruClear removes.
      */
     private void lruPut(CubeCacheIdxFrame p_frame) {
          lruTail.setNext(p_frame);
          p_frame.setPrev(lruTail);
          lruTail = p_frame;
          lruIncrease();
     }

     /**
      * Detaches the head frame for reuse. When the head has no successor, it is still returned and
      * a new frame takes its place, so the list never empties; only a real detach lowers lruSize.
      */
     private CubeCacheIdxFrame lruGet() throws CubeCacheIdxException {
          CubeCacheIdxFrame beginL;

          if (lruHead == null)
               lruHead = makeFrame();

          beginL = lruHead;

          lruHead = beginL.getNext();

          if (lruHead == null)
               lruHead = makeFrame();
          else {
               lruHead.setPrev((CubeCacheIdxFrame) null);
               beginL.setNext((CubeCacheIdxFrame) null);
               lruDecrease();
          }

          // if the frame still holds a free block, drop it from the buffers
          if ( (beginL.isFree()) && (beginL.getData() != null) ) {
               CubeCacheIdxBlock owner = beginL.getData();
               int dimId      = owner.getDimId();
               int blockNum   = owner.getBlockNum();

               // The mapping goes first so no later PIN lookup finds the frame; unlinkBlock then
               // writes the block if it is dirty and detaches it.
               buffers[dimId + 1].remove( new Integer(blockNum) );
               unlinkBlock(beginL);
          } // end if

          return (beginL);
     }

     /**
      * Unlinks a frame from anywhere in the list. With one frame left, the list restarts around a
      * new frame (raising dynSize) and lruSize stays 1; otherwise the neighbours are relinked and
      * lruSize drops. The frame's own links are cleared in both cases.
      */
     private void lruRemove(CubeCacheIdxFrame p_frame) {
          if ( lruGetSize() == 1)  {
               lruHead = makeFrame();
               lruTail = lruHead;
          } else {
               if (p_frame == lruHead) {
                    lruHead = p_frame.getNext();
                    lruHead.setPrev((CubeCacheIdxFrame) null);
               } else if (p_frame == lruTail) {
                    lruTail = p_frame.getPrev();
                    lruTail.setNext((CubeCacheIdxFrame) null);
               } else {
                    CubeCacheIdxFrame prev = p_frame.getPrev();
                    CubeCacheIdxFrame next = p_frame.getNext();
                    prev.setNext(next);
                    next.setPrev(prev);
               }
               lruDecrease();
          }
          p_frame.setNext((CubeCacheIdxFrame)null);
          p_frame.setPrev((CubeCacheIdxFrame)null);
     }

     /**
      * Evicts free frames from the head while replacement is on, stopping after p_maxLength
      * evictions. An exempt frame holding data lowers the cap to two: after UNPIN with limit 3,
      * the second eviction makes numBlocksUnlinked 2 > 1 and stops the loop. The loop ends when
      * the current frame has no successor, so the tail, where a just-freed frame sits, is never
      * evicted here.
      */
     private void lruShrink( int p_maxLength, CubeCacheIdxFrame p_exemptFrame ) throws CubeCacheIdxException {
          int       len   = 0;
          boolean   stop  = false;
          int       maxNumBlocks = -1;
          int       numBlocksUnlinked = 0;

          CubeCacheIdxFrame pageFrm = lruHead;
          CubeCacheIdxFrame nextFrm = (pageFrm != null) ? pageFrm.getNext() : null;

          if(p_exemptFrame != null && p_exemptFrame.getData() != null) {
              p_exemptFrame.getData();
              maxNumBlocks = 1;
          }

          // the successor is taken before the current frame is unlinked
          while( replacement && !stop && nextFrm != null ) {
              // Pinned or empty frames are stepped over without counting toward the cap.
              if( pageFrm.isFree() && pageFrm.getData() != null ) {
                  CubeCacheIdxBlock owner = pageFrm.getData();
                  int dimId      = owner.getDimId();
                  int blockNum   = owner.getBlockNum();
                  buffers[dimId + 1].remove( new Integer(blockNum) );
                  lruRemove(pageFrm);
                  numBlocksUnlinked += unlinkBlock(pageFrm);
                  if( (maxNumBlocks > 0 && numBlocksUnlinked > maxNumBlocks) || ++len >= p_maxLength )
                      stop = true;
                  // Each eviction lowers dynSize, which can end the loop by clearing replacement.
                  dynDecrease();
              }
              pageFrm = nextFrm;
              nextFrm = pageFrm.getNext();
          }
          return;
     }

     /**
      * Removes valid frames that still have a successor, writing back their dirty blocks, then
      * drops head and tail; after this lruPut has no tail to append to, so no frame may be freed
      * afterwards.
      */
     private void lruClear() throws CubeCacheIdxException {
          CubeCacheIdxFrame pageFrm, nextFrm;

          pageFrm = lruHead;
          nextFrm = (pageFrm != null) ? pageFrm.getNext() : null;

          while (nextFrm != null) {
               if (pageFrm.isValid()) {
                    lruRemove(pageFrm);

                    if (pageFrm.getData() != null) {
                         unlinkBlock(pageFrm);
                    }
               }
               pageFrm = nextFrm;
               nextFrm = pageFrm.getNext();
          }
          lruTail = null;
          lruHead = null;
          return;
     }

     /**
      * Evicts every free frame in the list; the successor is read before lruRemove clears the
      * current frame's links.
      */
     private void lruPurge() throws CubeCacheIdxException {
          CubeCacheIdxFrame pageFrm, nextFrm;

          pageFrm = lruHead;

          while (pageFrm != null) {
               nextFrm = pageFrm.getNext();
               if (pageFrm.isFree()) {
                    CubeCacheIdxBlock owner = pageFrm.getData();
                    int dimId      = owner.getDimId();
                    int blockNum   = owner.getBlockNum();
                    buffers[dimId + 1].remove( new Integer(blockNum) );
                    lruRemove(pageFrm);
                    unlinkBlock(pageFrm);
                    dynDecrease();
               }
               pageFrm = nextFrm;
          } // end while loop
          return;
     }

     /**
      * Evicts at most the head frame: a free one loses its mapping and is written if dirty, while
      * an empty one is only unlinked. Both cases lower dynSize; ADD_FREE and ADD_PINNED call this
      * to make room while replacement is on.
      */
     private void lruPurgeHead() throws CubeCacheIdxException {
          CubeCacheIdxFrame pageFrm;

          pageFrm = lruHead;
          if (pageFrm == null) {
               return;
          }
          // if the head frame holds a free block, deassign it
          if (pageFrm.isFree()) {
               
               CubeCacheIdxBlock owner = pageFrm.getData();
               int dimId      = owner.getDimId();
               int blockNum   = owner.getBlockNum();
               buffers[dimId + 1].remove( new Integer(blockNum) );
               lruRemove(pageFrm);
               unlinkBlock(pageFrm);
               dynDecrease();
          } else if (pageFrm.isEmpty()) {
               lruRemove(pageFrm);
               dynDecrease();
          }
          return;
     }

     /**
      * A dirty block is written with putBlock(0) before it leaves the frame, so eviction keeps its
      * changes; the returned 1 is what lruShrink sums.
      */
     private int unlinkBlock(CubeCacheIdxFrame pageFrm) throws CubeCacheIdxException {
          CubeCacheIdxBlock owner     = pageFrm.getData();

          if( MDXConfig.DebugMemberCacheIndex ) {
             dumpBlockInfo(owner);
          }

          // before deassigning it, if dirty, make sure that it is written
          if (owner.isDirty()) {
               owner.getOwner();
               owner.putBlock(0);
          }

          pageFrm.setData(((CubeCacheIdxBlock) null));
          return(1);
     }


     /**
      * Writes every dirty cached block, but holds back head cube-id blocks and writes them
      * afterwards in header order.
      */
     private void flushAll() throws CubeCacheIdxException {
          HashMap bufferMaps[] = buffers;

          int hdrSize     = cubeIndex.getHeaderSize();
          // Slots are indexed by block number, so head cube-id block numbers must lie below the
          // header size.
          CubeCacheIdxBlock topCubeId[] = new CubeCacheIdxBlock[hdrSize];


          // head cube-id blocks are written last
          for(int dimId=numOfDims;dimId>=0;dimId--) {
               if (bufferMaps[dimId] != null) {
                    for (Iterator iter = bufferMaps[dimId].values().iterator();iter.hasNext();) {
                         CubeCacheIdxFrame pageFrm = (CubeCacheIdxFrame)iter.next();
                         CubeCacheIdxBlock owner = pageFrm.getData();
                         if ( (owner.isCubeId()) && (owner.isHead())) {
                              topCubeId[owner.getBlockNum()]   = owner;
                              continue;
                         } else {
                              if (owner.isDirty()) {
                                   owner.putBlock(0);
                              }
                         }
                    }
               }
          }
          // Each header slot is written without a dirty check, so the scan must have found a head
          // cube-id block for every number below hdrSize.
          for (int i=0; i < hdrSize; i++ ) {
               topCubeId[i].putBlock(0);
          }
     }

     /**
      * Synchronized so that concurrent requests see one consistent pool. p_offsetMap is the
      * dimension's map; p_blockNum and p_offsetMap are null for operations that don't need them.
      */
     private synchronized int cntrlSection(int oper, Integer p_blockNum, HashMap p_offsetMap, CubeCacheIdxReq p_req) throws CubeCacheIdxException {
          CubeCacheIdxFrame pageFrm;
          CubeCacheIdxFrame prev;

          switch(oper) {
          case PIN:
               pageFrm = (CubeCacheIdxFrame) p_offsetMap.get(p_blockNum);
               if ( pageFrm != null) {
                    p_req.setFrame(pageFrm);
                    // An empty or failed frame goes back without a pin. A free frame leaves the
                    // LRU before it is pinned, so lruShrink cannot evict it while it is in use.
                    if (pageFrm.isEmpty() || pageFrm.isInError()) {
                         return(IDX_CACHE_READ_BY_OTHERS);
                    } else {
                         if (pageFrm.isFree()) {
                              lruRemove(pageFrm);
                         }
                         pageFrm.addPin();
                    }
                    break;
               }
               // On a miss, the LRU head is reused once over the limit if the list holds more than
               // its base frame; otherwise the pool grows. The frame is mapped before returning,
               // so a later PIN of the same block finds it empty.
               if (replacement && lruGetSize() > 1) {
                   CubeCacheIdxFrame beginL = lruGet();
                   beginL.setEmpty();
                   pageFrm = beginL;
               } else {
                   pageFrm = makeFrame();
               }
               p_offsetMap.put(p_blockNum, pageFrm);
               p_req.setFrame(pageFrm);
               return(IDX_CACHE_READ_BY_YOURSELF);

          // The last unpin frees the frame: it joins the LRU tail, and up to two older frames may
          // be evicted, never this one.
          case UNPIN:
               pageFrm = (CubeCacheIdxFrame) p_offsetMap.get(p_blockNum);
               if ( pageFrm != null) {
                    pageFrm.removePin();

                    if (pageFrm.isFree()) {
                        lruPut(pageFrm);
                        lruShrink(MAX_SHRINK_LEN_UNPIN, pageFrm);
                    }
                    break;
               }
               return(IDX_CACHE_NOT_FOUND);
          // Makes room first, then lists the request's frame as free and maps it; an earlier
          // mapping for the block is overwritten and reported as DUP_FOUND.
          case ADD_FREE:
               if(replacement && lruGetSize() > 1) {
                    lruPurgeHead();
               }

               pageFrm = p_req.getFrame();
               lruPut(pageFrm);

               prev = (CubeCacheIdxFrame) p_offsetMap.put(p_blockNum, pageFrm);

               if (prev != null) {
                    return(IDX_CACHE_DUP_FOUND);
               }

               break;

          // Like ADD_FREE, but the frame, already pinned by processRequest, stays off the LRU
          // list.
          case ADD_PINNED:
               if(replacement && lruGetSize() > 1) {
                    lruPurgeHead();
               }

               prev = (CubeCacheIdxFrame) p_offsetMap.put(p_blockNum, p_req.getFrame());

               if (prev != null) {
                    return(IDX_CACHE_DUP_FOUND);
               }

               break;

          case FLUSH:
               flushAll();
               break;

          case SHRINK:
               lruShrink(MAX_SHRINK_LEN_TOTAL, null);
               break;

          case UPDATE_STATS:
               updateStats(p_req);
               break;

          // Reached when UPDATE_STATS would overflow: the totals restart from zero with this
          // request's increments.
          case RESET_STATS:
               resetStats();
               updateStats(p_req);
               return IDX_CACHE_STATS_OVERFLOW;

          // Unpins each pinned frame on the request's path, skipping null or unpinned entries;
          // freed ones take the same tail-and-shrink route as UNPIN.
          case UNPIN_PATH:
               CubeCacheIdxFrame frames[] = p_req.getUnpinPathFrames();
               boolean flushCacheOper = false;
               for( int i = 0; i < frames.length; i++ ) {
                   pageFrm = frames[i];
                   if( pageFrm == null || !pageFrm.isPinned() )
                       continue;
                   pageFrm.removePin();
                   if( pageFrm.isFree() ) {
                       lruPut(pageFrm);
                       lruShrink(MAX_SHRINK_LEN_UNPIN, pageFrm);
                   }
               }
               if( flushCacheOper )
                   return IDX_CACHE_NOT_FOUND;
               break;

          case SHRINK_QUERY:
               int shrinkSize = getQueryShrinkSize();
               lruShrink(shrinkSize, null);
               break;
          // With assertions disabled, an unknown code returns IDX_CACHE_OK.
          default:
               assert false : "Invalid cache operation requested";
         }
         return(IDX_CACHE_OK);
    } // end cntrlSection

    /**
     * Resolves the dimension map from the request or from its block, runs the operation and stores
     * the result code in the request.
     */
    public void processRequest(CubeCacheIdxReq p_req) throws CubeCacheIdxException {
         CubeCacheIdxBlock owner;
         CubeCacheIdxReq req = p_req;
         int oper = req.getOper();

         switch(oper)  {
         case PIN:
         case UNPIN:
              int blockNum = req.getBlockNo();
              Integer p_blockNo = new Integer(blockNum);
              int dimId = req.getDimId();
              req.setRC(cntrlSection(oper, p_blockNo, buffers[dimId + 1], req));
              break;

         case ADD_FREE:
              owner = req.getIdxBlock();
              // Gives the block a frame if it lacks one before it is added.
              if (owner.getFrame() == null) {
                   owner.frameBlock();
              }
              blockNum = owner.getBlockNum();
              p_blockNo = new Integer(blockNum);
              dimId = owner.getDimId();
              req.setRC(cntrlSection(oper, p_blockNo, buffers[dimId + 1], req));
              break;

         case ADD_PINNED:
              owner = req.getIdxBlock();
              CubeCacheIdxFrame pageFrm = owner.getFrame();
              if (pageFrm == null) {
                   owner.frameBlock();
                   pageFrm = owner.getFrame();
                   req.setFrame(pageFrm);
              }
              // Pinned before cntrlSection runs, so the frame is never treated as free.
              pageFrm.setPinned();
              blockNum = owner.getBlockNum();
              p_blockNo = new Integer(blockNum);
              dimId = owner.getDimId();
              req.setRC(cntrlSection(oper, p_blockNo, buffers[dimId + 1], req));
              break;

         case FLUSH:
              // Probing never writes, so FLUSH only returns OK.
              if (isLoading()) {
                   req.setRC(cntrlSection(oper, null, null, req));
              } else {
                   req.setRC(IDX_CACHE_OK);
              }
              break;

         case SHRINK:
              req.setRC(cntrlSection(oper, null, null, req));
              break;

         case UPDATE_STATS:
              // If adding any request value to its total would pass Long.MAX_VALUE, the operation
              // becomes RESET_STATS; for example, a total of 100 and a value of Long.MAX_VALUE -
              // 50 exceeds Long.MAX_VALUE - 100. The result code is OK either way.
              if( req.getMissServiceTime(0) > (Long.MAX_VALUE-totalMissServiceTime[0]) ||
                      req.getNumberOfIO(0) > (Long.MAX_VALUE-totalReadIO[0]) ||
                  req.getIndexHits(0) > (Long.MAX_VALUE-totalIndexHits[0]) ||
                  req.getMissServiceTime(1) > (Long.MAX_VALUE-totalMissServiceTime[1]) ||
                      req.getNumberOfIO(1) > (Long.MAX_VALUE-totalReadIO[1]) ||
                  req.getIndexHits(1) > (Long.MAX_VALUE-totalIndexHits[1]) ||
                  req.getMissServiceTime(2) > (Long.MAX_VALUE-totalMissServiceTime[2]) ||
                      req.getNumberOfIO(2) > (Long.MAX_VALUE-totalReadIO[2]) ||
                  req.getIndexHits(2) > (Long.MAX_VALUE-totalIndexHits[2]) ) {
                      oper = RESET_STATS;
                  }
              cntrlSection(oper, null, null, req);
              // The updated totals and pool sizes are copied back into the request.
              req.setGlobalStatistics(totalMissServiceTime, totalReadIO, totalIndexHits,
                     dynGetSize(), lruGetSize());
              req.setRC(IDX_CACHE_OK);
              break;

         case TERMINATE:
              terminate();
              req.setRC(IDX_CACHE_OK);
              break;
         case SHRINK_QUERY:
            
              req.setRC(cntrlSection(oper, null, null, req));
              break;
         case UNPIN_PATH:
         
              dimId = req.getDimId();
              req.setRC(cntrlSection(oper, null, buffers[dimId + 1], req));
              break;

         default:
              assert false : "Invalid cache operation requested";
         }
    }

    /**
     * Publishes statistics, writes blocks when loading, then discards every map and the LRU list;
     * a request that looks up a map cannot follow.
     */
    protected void terminate() throws CubeCacheIdxException {
          this.reportPerfStats();
          if (isLoading()) {
                this.flushAll();
          }
for (int i = 0; i <= numOfDims; i++) {
     if (buffers[i] != null) {
          buffers[i].clear();
          buffers[i] = null;
     }
}
this.dynSetSize(0);
this.lruClear();
replacement = false;
          return;
     }

     private int getQueryShrinkSize() {
          int shrinkSize = MDXConfig.getIndexCacheShrinkSize();
          // A configured value of -1 falls back to MAX_SHRINK_LEN_UNPIN, that is 3.
          if( shrinkSize == -1 ) shrinkSize = MAX_SHRINK_LEN_UNPIN;
          return shrinkSize;
     }

     /**
      * Logs the current frame count through the repository factory, worded for before or after a
      * query shrink.
      */
     private void logCacheSizeMsg(boolean before) {
         String msg;
         if(before) {
            msg = "Index cache size BEFORE query shrink operation: " + dynGetSize() + " blocks";
         } else {
            msg = "Index cache size AFTER query shrink operation: " + dynGetSize() + " blocks";
         }
         CubeRepositoryFactory.instance().logMessage( 2, msg);
      }


     /**
      * Prints a warning only for a block that is dirty but has no entries; unlinkBlock calls it
      * when member cache index debugging is on.
      */
     protected void dumpBlockInfo(CubeCacheIdxBlock p_owner) {

          if (p_owner.getNumEntries() <= 0 && p_owner.isDirty()) {
               System.out.println("Writing Blk num: " + p_owner.getBlockNum() + " Type: " + p_owner.interpretType() + " Dimid: " + p_owner.getDimId() + " has 0 entries but is marked Dirty");
          }
     }
} // end class CubeCacheIdxCommon.
