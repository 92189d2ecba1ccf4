package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-session access to the <code>CubeCache</code> component.  A
 * <code>CubeCacheContext</code> keeps the cache frames it has pinned, per
 * dimension, and the dimension file handles it uses, and submits its
 * requests to the common cache.
 */
public class CubeCacheContext
  implements Cloneable
{
//------------------------------------------------
// Constants.
//------------------------------------------------
protected static final int operNoOp            =  0;
protected static final int operFix             =  1;
protected static final int operFixPath         =  2;
protected static final int operUnfix          =  3;
protected static final int operUnfixPath      =  4;
protected static final int operChildrenAdded   =  5;
protected static final int operShrink          =  6;
protected static final int operStats           =  8;

/**
 * Codes zero and above are statuses. Negative codes are errors.
 */
protected static final int rcOk                =  0;
protected static final int rcWait              =  1;
protected static final int rcRead              =  2;
protected static final int rcNF                =  3;
protected static final int rcOverflow          =  4;
protected static final int rcFileNF           = -1;
protected static final int rcIOError          = -2;
protected static final int rcInternalError    = -3;


//------------------------------------------------
// Member variables
//------------------------------------------------
private CubeCacheCommon cCache;
/** Single, shared request object. */
private CubeCacheRequest request;

private int numOfDims;
/** Per-dimension maps of pinned frames, keyed by member id. */
private HashMap[] pins;
/** Dimension files, one per dimension. */
private RandomAccessFile[] mFile;
/** Lock flags for the dimension file handles. */
private volatile boolean[] locked;
private boolean localStats;
private boolean globalStats;
private long totalMissServiceTime;
private long totalReadIO;
private long totalLocalHits;
private long totalGlobalHits;

private CubeCacheIdxEntry idxEntry;


//------------------------------------------------
// Constructor
//------------------------------------------------
private CubeCacheContext()
{ }


/**
 * Constructor.
 *
 * @param _cCache the common cache this context works on
 */
protected CubeCacheContext(CubeCacheCommon _cCache)
{
  cCache = _cCache;
  numOfDims = _cCache.getNumOfDims();
  pins = new HashMap[numOfDims];
  mFile = new RandomAccessFile[numOfDims];
  locked = new boolean[numOfDims];
  for ( int i = 0; i<numOfDims; i++ )
    locked[i] = false;

  // Request
  request = cCache.produceCacheRequest(this);

  // Statistics
  globalStats = localStats = false;
  totalGlobalHits = totalLocalHits = totalReadIO = totalMissServiceTime = 0;

  // Index entry
  CubeCache cache = cCache.getCubeCache();
  CubeCacheIndexHandle idxHandle = cache.getCubeCacheIndex();
  // Null when the cube has no two-phase cache index. Every later use of idxEntry checks for null.
  if( idxHandle != null )
  {
    idxEntry = idxHandle.produceCubeCacheIdxEntry();
    idxEntry.setCacheContext(this);
  }
  else
  {
    idxEntry = null;
    // CubeCache doesn't have two-phase cache mgmt
  }
}


//------------------------------------------------
// Implementation
//------------------------------------------------
protected void reset()
  throws CubeException
{
  releaseAllPins();
  resetDims();
  request.reset();
}


protected boolean readThrough()
{
  return request.readThrough();
}


protected void setReadThrough()
{
  request.setReadThrough();
}


protected boolean readFixed()
{
  return request.readFixed();
}


protected void setReadFixed()
{
  request.setReadFixed();
}


protected int getCacheMode()
{
  return request.getCacheMode();
}


protected void setCacheMode( int cMode )
{
  request.setCacheMode(cMode);
}


/**
 * Returns an associated <code>CubeCacheIdxEntry</code> for this
 * <code>CubeCacheContext</code>, if it exists.
 *
 * @return the <code>CubeCacheIdxEntry</code> associated
 *  	with this context object, and its cube, or <code>null</code>
 *  	if it doesn't exist.
 */
public CubeCacheIdxEntry getIndexContext()
{
  return idxEntry;
}


/**
 * <b>Clone method.</b>
 * <p>
 * The clone will have null file handles, so they must be opened
 * before doing any disk I/O.
 */
protected Object clone()
{
  try
  {
    CubeCacheContext res = (CubeCacheContext)super.clone();
    res.pins = pins.clone();
    res.mFile = new RandomAccessFile[numOfDims];
    res.locked = new boolean[numOfDims];
    res.request = (CubeCacheRequest)request.clone();
    res.request.setCaller(res);

    // Two-phase cache mgmt index entry
    CubeCacheIndexHandle idxHandle =
        res.cCache.getCubeCache().getCubeCacheIndex();
    if( idxHandle != null )
    {
      res.idxEntry = idxHandle.produceCubeCacheIdxEntry();
      res.idxEntry.setCacheContext(res);
    }
    else
    {
      res.idxEntry = null;
    }
    return res;
  }
  catch( CloneNotSupportedException ex )
  {
    //This should NEVER happen
    throw new InternalError( ex.toString() );
  }
}


private void addToLocalCache( int dimId, Integer memKey, CubeCacheFrame frame )
{
  // The per-dimension map is created lazily. A null map means nothing is pinned for that
  // dimension.
  if ( pins[dimId] == null )
    pins[dimId] = new HashMap();

  pins[dimId].put(memKey, frame);
}


private CubeCacheFrame getFromLocalCache( int dimId, Integer memKey )
{
  if ( pins[dimId] == null )
    return null;

  // A hit is counted only when a frame is found and local stats are on.
  CubeCacheFrame frame = (CubeCacheFrame)pins[dimId].get(memKey);
  if ( locStats() && (frame != null) )
    totalLocalHits++;

  assert frame == null || frame.getData() != null
  : "Frame for dimid: " + dimId + ", memId: " + memKey + " has null data !";

  return frame;
}


private boolean checkLocalCache( int dimId, Integer memKey )
{
  if ( pins[dimId] == null )
    return false;

  // A key that is present counts as a local hit even when the stored frame is null.
  if ( pins[dimId].containsKey(memKey) )
  {
    if ( locStats() )
      totalLocalHits++;

    return true;
  }
  else
    return false;
}


private void removeFromLocalCache( int dimId, Integer memKey )
{
  if ( pins[dimId] == null )
    return;

  pins[dimId].remove(memKey);
}


private void setPinByParent( DimMember parent )
{
  request.setPinByParent(parent);
}


private void setPinByParent( DimMember parent, Integer key )
{
  request.setPinByParent(parent, key);
}


private void setPinById( int dimId, Integer memKey )
{
  request.setPinById(dimId, memKey);
}


private void setUnpinByParent( DimMember parent )
{
  request.setUnpinByParent(parent);
}


private void setUnpinPath( int dimId, int startIndex, int endIndex )
{
  request.setUnpinPath( dimId, startIndex, endIndex );
}


private void setMemberCount( DimMember parent )
{
  request.setMemberCount(parent);
}


private int getMemberCount()
{
  return request.getMemberCount();
}


private void setMemberCount( int l )
{
  request.setMemberCount(l);
}


/**
 * Hit counting runs only when local stats are on: otherwise oper stays -1 and none of the branches
 * below match. The operation is read before processRequest because the request may change after it
 * is processed.
 */
private void submitRequest()
{
  int oper = -1;
  if (locStats())
    oper = request.getOper();

  // Unpinned path members no longer count as cache hits
  if ( oper == operUnfixPath )
    totalGlobalHits -= (request.getEndIndex() - request.getStartIndex()+1);

  cCache.processRequest(request);

  if ( oper == operFix && request.isOk() )
    {
      // Got fixed parent, add them to cache hits
      totalGlobalHits++;
    } else if ( oper == operFixPath && request.isOk() )
    {
      // Fixed hierarchy path, add them to cache hits
      totalGlobalHits += request.getPathLength();
    }

}


/**
 * Enables the collection of local cache statistics for
 * this <code>CubeCacheContext</code> object.
 */
public void setLocalStatsOn()
{
  localStats = true;

  // Propagate this down!
  if( idxEntry != null )
    idxEntry.setLocalStatsOn();
}


/**
 * Disables the collection of local cache statistics for
 * this <code>CubeCacheContext</code> object.
 */
public void setLocalStatsOff()
{
  localStats = false;

  // Propagate this down!
  if( idxEntry != null )
    idxEntry.setLocalStatsOff();
}


/**
 * Enables the collection of global (read: cache pool) statistics
 * for this <code>CubeCacheContext</code> object.
 */
public void setGlobalStatsOn()
{
  // Local stats should be enabled for this, too!
  setLocalStatsOn();
  globalStats = true;

  // Propagate: force local stats setting!
  if( idxEntry != null )
    idxEntry.setGlobalStatsOn();
}


/**
 * Disables the collection of global (read: cache pool) statistics
 * for this <code>CubeCacheContext</code> object.
 */
public void setGlobalStatsOff()
{
  globalStats = false;

  // Propagate this down!
  if( idxEntry != null )
    idxEntry.setGlobalStatsOff();
}


/**
 * Returns <code>true</code> if local statistics are set for
 * this <code>CubeCacheContext</code> at this time,
 * <code>false</code> otherwise.
 */
protected boolean locStats()
{
  return localStats;
}


/**
 * Returns <code>true</code> if global statistics are set for
 * this <code>CubeCacheContext</code> at this time,
 * <code>false</code> otherwise.
 */
private boolean globStats()
{
  return globalStats;
}


protected void addMissTime( long _time )
{
  totalMissServiceTime += _time;
  totalReadIO++;
}


protected boolean isOk()
{
  return request.isOk();
}


private void setOk()
{
  request.setOk();
}


private boolean readInProgress()
{
  return request.readInProgress();
}


private boolean readIsNeeded()
{
  return request.readIsNeeded();
}


private boolean notFound()
{
  return request.notFound();
}


protected boolean isOverFlown()
{
  return request.isOverFlown();
}


private void setRC( int rc )
{
  request.setRC(rc);
}


private void setError()
{
  request.setError();
}


private void setIOError()
{
  request.setIOError();
}


private void setInternalError()
{
  request.setInternalError();
}


protected RandomAccessFile getDimFile( int dimId )
{
  return mFile[dimId];
}


protected void setDimFile( int dimId, RandomAccessFile f )
{
  mFile[dimId] = f;
}


/**
 * The frame must not be cached yet, so this pin must ask for a read. Anything else is a logic
 * error. Roof members are registered before the frame is marked pinned.
 */
protected void fixPreLoad( DimMember dim )
  throws CubeException
{
  setPinByParent(dim);
  submitRequest();
  if ( !readIsNeeded() )
  {
    setInternalError();
    request.exceptOnError("0000: logic error");
  }

  // Get this child frame
  CubeCacheFrame frame = request.getFrame();
  frame.setData(dim);

  CubeCache cube = cCache.getCubeCache();
  CubeCacheUnit cu = cube.produceCacheUnit(dim);

  // Pre-load any roof members
  dim.registerRoofMembers(cube,cube.getHierarchyById(dim.getMemberDimID()),cu);

  frame.setPinned();
  // Children may not exist yet
  setMemberCount(dim);
  submitRequest();

  // Re-init request
  request.reset();
}


protected void fixPreLoadRoot( DimMember root, CubeCacheUnit cu )
  throws CubeException
{
  setPinByParent(root);
  submitRequest();
  CubeCacheFrame frame = request.getFrame();

  frame.setData(root);
  frame.setPinned();
  // Children may not exist yet
  setMemberCount(root);
  submitRequest();

  // Re-init request
  request.reset();
}


protected void fixPreLoadRootCacheUnit( DimHierarchy hier, DimMember root )
  throws CubeException
{
  // The root is given its cache unit and marked not dynamically cached before it is pinned.
  // releaseAllPins skips members that are not dynamically cached, so this pin is never released
  // there.
  CubeCacheUnit rootCU = readRootCUInfo(hier);
  root.setCacheUnitOwner(rootCU);
  root.unsetDynCached();
  fixChildren(root);
  fixPreLoadRoot(root, rootCU);
}


/**
 * The root cache unit info sits in a 24-byte trailer at the end of the hierarchy file: a long
 * offset followed by an int length. For example, a 1000-byte file is read from offset 976. The
 * trailer check holds only when assertions are enabled.
 */
private CubeCacheUnit readRootCUInfo( DimHierarchy hier )
  throws CubeException
{
  int DimId = hier.getDimNumber();
  File hiFile = hier.getDimFile();
  RandomAccessFile fd = null; 

  long CuOffset = 0L;
  int CuLength = 0;

  try
  {
    fd = new RandomAccessFile(hiFile,"r"); 
    
    // First we read the root CU Info from the end of file
    long fileLength = fd.length();
    long CuLengthLong = 24;
    assert( fileLength >= CuLengthLong );

    CuOffset = fileLength - CuLengthLong;
    if (MDXConfig.DebugMemberCache)
      System.out.println( "Reading root CU Info for dimension: " + hier.getName() + 
              ", file length = " + fileLength + 
	      ", cuLength = " + CuLengthLong +
	      ", cuOffset = " + CuOffset );

    fd.seek(CuOffset);
    CuOffset  = fd.readLong();
    CuLength  = fd.readInt();
    fd.close();
  }
  catch (IOException ioe)
  {
      // {0} = Cube, {1} = Dimension, {2} = File or URL, {3} = Exception
    String errorMsg = "Error reading root cache unit info: " + ioe;
     throw new CubeException.DimensionReadIOException( cCache.getCubeCache().getName(),
                                                       hier.getName(),
                                                       hiFile.toString(),
                                                       errorMsg);
  }
  // The root unit always gets member id 0.
  return new CubeCacheUnit (DimId,0,CuOffset,CuLength);
}


/**
 * The request must already be set to pin by this parent. On a fresh read the children are unpacked
 * and the frame is pinned. A second request then reports the child count.
 */
private CubeCacheFrame cacheWithParent( DimMember parent )
  throws CubeException
{
  submitRequest();
  if ( readIsNeeded() )
  {
    ArrayList alist = request.readDimFile(parent,null);
    request.exceptOnError("0001: file read");

    parent.unpackCacheUnitWithParent(alist,null);
    CubeCacheFrame frame = request.getFrame();
    frame.setData(parent);
    frame.setPinned();
    // Children may not exist yet
    setMemberCount(parent);
    submitRequest();
    return frame;
  }
  else
  {
    if ( readInProgress() )
    {
      request.waitForBuffer();
      return null;
    }
    else
    {
      CubeCacheFrame frame = request.getFrame();
      if ( !frame.isOK() )
      {
        setIOError();
        request.exceptOnError("0002: frame error");
      }
      return frame;
    }
  }
}


private boolean parentPinned( DimMember parent )
{
  Integer memKey = new Integer(parent.getMemberID());
  if ( !checkLocalCache(parent.getMemberDimID(), memKey) )
  {
    setPinByParent( parent, memKey );
    return false;
  }
  else
    return true;
}


/**
 * Pins the cache frame holding the children of the input parent,
 * reading it if necessary, unless it is already pinned locally.
 */
protected void fixChildren( DimMember parent )
  throws CubeException
{
  // The key is cleared because parentPinned sets it only on a local miss. It is also not called at
  // all when the parent doesn't see its children, so a null key below means the pin request still
  // has to be set.
  request.setKey(null);
  if ( parent.seesChildren() && parentPinned(parent) )
    {
      // already pinned locally
      return;
    }
  else
  {
    if (request.getKey() == null)
      setPinByParent( parent, new Integer(parent.getMemberID()) );
    CubeCacheFrame frame;
    // A null frame means a read by another request was in progress and waitForBuffer was called,
    // so the request is resubmitted until a frame comes back.
    do
    {
      frame = cacheWithParent(parent);
      request.exceptOnError("0003: no frame");
    } while ( frame == null );
	
    addToLocalCache( request.getDimId(), request.getKey(), frame );
  }
}


protected void unfixChildren( DimMember parent )
  throws CubeException
{
  setUnpinByParent(parent);
  submitRequest();
  if ( notFound() )
  {
    setError();
    request.exceptOnError("0004: no frame");
  }
  removeFromLocalCache( request.getDimId(), request.getKey());
  // Re-init request
  request.reset();
}


protected void unfixChildren( CubeCacheUnit cu )
  throws CubeException
{
  int memId = cu.getMemId();
  int dimId = cu.getDimId();
  Integer memKey = new Integer(memId);
  // Does nothing when this unit's frame is not pinned by this context.
  CubeCacheFrame frame = getFromLocalCache(dimId, memKey);
  if ( frame != null )
  {
    setUnpinByParent(frame.getData());
    submitRequest();
    if ( notFound() )
    {
      setError();
      request.exceptOnError("0005: no frame");
    }
    removeFromLocalCache(dimId, memKey);
    // Re-init request
    request.reset();
  }
}


private CubeCacheFrame cacheNoParent()
  throws CubeException
{
  submitRequest();
  if ( readInProgress() )
  {
    request.waitForBuffer();
    return null;
  }
  else
  {
    CubeCacheFrame frame = request.getFrame();
    if ( !frame.isOK() )
    {
      setIOError();
      request.exceptOnError("0006: frame error");
    }
    return frame;
  }
}


/**
 * Level -1 (THROUGH) resolves the frame for cu and pins it. A non-negative level walks the
 * request's path frames from that level upward, with level 0 as the first frame returned by the
 * cache. Returns null once level reaches the path length.
 */
private CubeCacheFrame resolveParentFrame( CubeCacheUnit cu, int level )
  throws CubeException
{
  CubeCacheFrame frame = null;
  if ( level == -1 ) // THROUGH
  {
    int dimId = cu.getDimId();
    int memId = cu.getMemId();
    Integer memKey = new Integer(memId);
    frame = getFromLocalCache( dimId, memKey );

    if ( frame != null )
      return frame;
    else if ( cu.isStatic() )
    {
      setPinById( dimId, memKey );
      request.setStatic();
      submitRequest();
      frame = request.getFrame();
      request.setDynamic();
      addToLocalCache( dimId, memKey, frame );
      return frame;
    }
    else
    {
      setPinById( dimId, memKey );
      do
      {
        frame = cacheNoParent();
        request.exceptOnError("0007: no frame");
      } while ( frame == null );

      // The frame was already pinned in the common cache, so its path frames are walked from level
      // 0 into the local map. Their return value is not needed here.
      if ( frame.isPinned() )
      {
        resolveParentFrame(null,0);
        return frame;
      }
      else
      {
        // The last element read is the descriptor naming this unit's member. The parent's frame is
        // resolved first, recursively, so the child can be looked up by that name.
        ArrayList alist = request.readDimFile(null,cu);
        request.exceptOnError("0008: file read");
	int j = alist.size() - 1;
        CacheUnitDescriptor cud = (CacheUnitDescriptor)alist.get(j);
        String dimName = cud.getName();
        CubeCacheUnit cu1 = cCache.lookupSymbol(cud, this);
	// Call resolveParentFrame with negative level (THROUGH)
	// That is we are calling self to get a cache frame
        CubeCacheFrame frame1 = frame;
        frame = resolveParentFrame(cu1,-1);
	// Get data from this cache frame, then get child
        DimMember parent = frame.getData();
        DimMember child = parent.lookupChild(null,dimName);
        child.unpackCacheUnitWithParent(alist,cu1);
        // Children unpacked here add to the running count, which fixParent later reports with
        // operChildrenAdded.
        int children = getMemberCount();
        children += child.getNumChildren();
        setMemberCount(children);
        frame1.setData(child);
        frame1.setPinned();
        int numParentMbr = child.getMemberID(); 
        addToLocalCache(dimId,new Integer(numParentMbr),frame1);
        return frame1;
      }
    }
  }
  else
  {
    int pathLength = request.getPathLength();
    if ( level == pathLength )
      return null;
    frame = request.getFrame(level);
    DimMember child = frame.getData();
    int memId = child.getMemberID();
    int dimId = child.getMemberDimID();
    Integer memKey = new Integer(memId);
    if ( level == 0 )
    {
      addToLocalCache(dimId,memKey,frame);
      if ( pathLength == 1 ) // only one in the cache
        return frame;
      else // now assume all higher in the cache
        return resolveParentFrame(null,1);
    }
    else if ( checkLocalCache(dimId,memKey) ) // all lower in the cache
    {
      setUnpinPath(dimId,level,pathLength-1);
      submitRequest();
      return frame;
    }
    else // this one and up are not
    {
      addToLocalCache(dimId,memKey,frame);
      return resolveParentFrame(null,level+1);
    }
  }
}


protected DimMember fixParent( CubeCacheUnit cu )
  throws CubeException
{
  // The count starts at 0 so that only children unpacked during this resolution are reported.
  setMemberCount(0);
  CubeCacheFrame frame = resolveParentFrame(cu,-1);
  if ( getMemberCount() > 0 )
  {
    request.setOper(operChildrenAdded);
    submitRequest();
  }
  DimMember parent = frame.getData();
  return parent;
}


protected DimMember fixChild( CubeCacheUnit cu, String name )
  throws CubeException
{
  DimMember parent = fixParent( cu );
  assert (parent != null ) :
	   "fixChild got null parent for dimid: " + cu.getDimId() +
	   ", memId: " + cu.getMemId() ;
  return parent.lookupChild(null,name);
}


protected DimMember fixChild( CubeCacheUnit cu, int index )
  throws CubeException
{
  return fixParent(cu).lookupChild(null,index);
}


protected DimMember fixChild( CubeCacheUnit cu, DimMember.MemberKeys keyIndex )
  throws CubeException
{
  return fixParent(cu).lookupChild(null,keyIndex);
}


/**
 * Unfixes all cachable DIMMs
 * Unfixes from the leafs to the roots.
 */
protected void releaseAllPins()
{
  int numHier = cCache.getMaxLevels();
  ArrayList[] levelPins = new ArrayList[numHier];
  ArrayList alist = null;
  CubeCacheFrame frame;
  request.setOper(operUnfix);
  // Go through each dimension to unfix
  for ( int i = numOfDims - 1; i>=0; i-- )
  {
    if (pins[i] != null)
    {   
      Iterator iter = pins[i].values().iterator();
      while ( iter.hasNext( ))
      {   
        frame = (CubeCacheFrame)iter.next();
        DimMember dm = frame.getData();
        assert dm != null : "Found null parent in releaseAllPins!";
        if ( dm.isDynCached() )
        {   
          int levelGen = dm.getLevel().getGeneration();
          if ( levelPins[levelGen] == null )
            levelPins[levelGen] = new ArrayList();
          int idm = dm.getMemberID();
          levelPins[levelGen].add(new Integer(idm));
        }
      }   
      pins[i] = null;
      alist = null;
      for ( int j = numHier - 1; j>=0; j-- )
      {  // this is for each generation across dimensions
        if ( levelPins[j] != null )
        {
          int llen = levelPins[j].size();
          for ( int k = 0; k < llen; k++ )
          {
            Integer key = (Integer)levelPins[j].get(k);
            request.setIDKey(i,key);
            submitRequest(); // blocking
            // Errors are reported rather than thrown, so the remaining pins are still released.
            if ( notFound() )
            {
              setRC(rcInternalError);
              setError();
              request.reportOnError("0009: no frame");
            }
          }
          // Cleared after use, so the next dimension starts with empty lists.
          levelPins[j] = null;
        }
      }
    }   
  }   
  // Re-init request
  request.reset();
}


/**
 * Closes the dimension files.
 */
protected void resetDims()
{
  for ( int i = 0; i<numOfDims; i++ )
  {
    if ( mFile[i] == null )
      continue;
    try
    {
      mFile[i].close();
    }
    catch (IOException e)
    {
      setRC(rcInternalError);
      setError();
      request.setID(i,-1);
      request.reportOnError("0010: file close");
    }
    mFile[i] = null;
  }
  // Close the request's file too
  request.closeFile();
}


/**
 * Clears the pins and reopens the partially cached dimension files.
 */
protected void clearPinsAndDims()
  throws CubeException
{
  Iterator iter = null;
  DimHierarchy hier;
  CubeCache cube = cCache.getCubeCache();

  for ( int i = 0; i < numOfDims; i++ )
  {
    if ( pins[i] != null )
    {
      pins[i].clear();
      pins[i] = null;
    }
    locked[i] = false;

    // Re-open files for the partially cached dimensions
    hier = cube.getHierarchyById(i);
    // Only partially cacheable dimensions get a file reopened, and only when no handle is open.
    if ( ( mFile[i] == null ) && hier.isPartiallyCacheable() )
    {
      request.setDimId(i);
      mFile[i] = request.openDimFile(request.getDimFile());
      request.exceptOnError("0011: file open");
    }
  }
  // Re-init request
  request.reset();
}


protected void destroy( boolean shrink )
{
  // Process all index entries & update index statistics
  if ( idxEntry != null )
  {
    CubeCacheIndexHandle i = idxEntry.getOwner().getHandle();
    assert i != null : "Got null index handle!";
    try
    {
      i.postProcessQueryPhase();
    }
    catch( CubeException ex )
    {
      //swallow
    }
    idxEntry = null;
  }

  releaseAllPins();
  resetDims();
  if ( shrink )
  {
    request.setOper(operShrink);
    submitRequest();
  }
  cCache.removePrivateCache(this);
}


/* Passes the local statistics of this CubeCacheContext to the
 * request and, when enabled, updates the common cache and the
 * index statistics.
 */
public void updateStatistics()
{
  // Sets the return code to ok first, so an error left from an earlier request does not carry into
  // the statistics request.
  setOk();
  if ( locStats() )
    request.setLocalStatistics( totalMissServiceTime,
                                totalReadIO,
                                totalLocalHits,
                                totalGlobalHits);
  // setGlobalStatsOn also turns local stats on, so global counts are always sent together with
  // local ones.
  if ( globStats() )
  {
    // Send a dummy request in order to update
    // common cache stats
    request.setOper(operStats);
    submitRequest();
  }

  // Update two-phase indexing statistics
  if( idxEntry != null )
  {
    try
    {
      idxEntry.updateStatistics();
    }
    catch( CubeCacheIdxException ex )
    {
      // swallow
    }
  }
}


public CubeCacheRequest getRequest()
{
  return request;
}


/**
 * Debug stuff.
 */
public String getCubeName()
{
  return cCache.getCubeCache().getName();
}


protected DimMember getFirstChildReadThrough( DimMember parent )
  throws CubeException
{
  // The read-through methods work on a clone of the request, so the shared request object is not
  // the one used.
  CubeCacheRequest cReq = (CubeCacheRequest)request.clone();
  return cReq.getFirstChildReadThrough(parent);
}


protected DimMember getLastChildReadThrough( DimMember parent )
  throws CubeException
{
  CubeCacheRequest cReq = (CubeCacheRequest)request.clone();
  return cReq.getLastChildReadThrough(parent);
}


/**
 * Fixes the children of the parent on a cloned request.
 *
 * @param parent the parent member
 * @return the cloned request
 */
protected CubeCacheRequest getGoodParent( DimMember parent )
  throws CubeException
{
  CubeCacheRequest cReq = (CubeCacheRequest)request.clone();
  cReq.setParent(parent);
  cReq.fixChildren();
  return cReq;
}


protected DimMember fixChildReadThrough( CubeCacheUnit cu, String name )
  throws CubeException
{
  CubeCacheRequest cReq = (CubeCacheRequest)request.clone();
  return cReq.fixChild(cu,name);
}


protected DimMember fixChildReadThrough( CubeCacheUnit cu, int index )
  throws CubeException
{
  CubeCacheRequest cReq = (CubeCacheRequest)request.clone();
  return cReq.fixChild(cu,index);
}


protected DimMember fixChildReadThrough(
  CubeCacheUnit cu, DimMember.MemberKeys keyIndex )
  throws CubeException
{
  CubeCacheRequest cReq = (CubeCacheRequest)request.clone();
  return cReq.fixChild(cu,keyIndex);
}


/**
 * Synchronized, so the test and the set happen as one step between threads.
 */
private synchronized boolean checkAndLock( int dIndex )
{
  if ( locked[dIndex] )
    return false;

  locked[dIndex] = true;
  return true;
}


/**
 * Spins with yield until the flag is taken. The error path runs once CACHE_TIMEOUT milliseconds
 * have passed since the first try.
 */
protected void lock( int dIndex )
  throws CubeException
{
  long start = System.currentTimeMillis();
  while ( !checkAndLock(dIndex) )
  {
    Thread.yield();
    if ( (System.currentTimeMillis()-start) > CubeCacheRequest.CACHE_TIMEOUT )
    {
      setRC(rcInternalError);
      setError();
      request.exceptOnError("0012: timeout locking file handle");
    }
  }
  return;
}


protected void unlock( int dIndex )
{
  locked[dIndex] = false;
}


/**
 * Debug stuff.
 */
protected CubeCacheIdxEntry getCubeCacheIdxEntry()
{
  return this.idxEntry;
}


protected CubeCache getCubeCache()
{
  return cCache.getCubeCache();
}


protected String getPrivCacheType()
{
  String str = null;
  if ( cCache.isDefaultCache(this) )
    str = "Default PrivCache:";
  else
    str = "Other PrivCache: " + cCache.getPrivCacheIndex(this);
  return str;
}


protected void clearCommonCache()
  throws CubeException
{
  // Operation 10 clears the common cache
  getRequest().setOper( 10 );
  submitRequest();
}


}
