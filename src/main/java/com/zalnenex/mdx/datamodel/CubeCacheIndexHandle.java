package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.sql.IJDBCConnection;
import com.zalnenex.mdx.sql.JDBCResultSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.HashSet;

/**
 * This class is an intermediary between the CubeCacheIndex and the CubeCache class.
 */
public class CubeCacheIndexHandle {
	
	/**
	 * A reference to the CubeCache for which this CubeCacheIndexHandle is acting 
	 * as an intermediary to the corresponding CubeCacheIndex.
	 */
	private CubeCache mCubeCache;
	
	/**
	 * A reference to the CubeCacheIndex whose CacheIndexHandle is being handled by
	 * this instance of CubeCacheIndexHandle.
	 */
	private CubeCacheIndex mCacheIndex = null;

	/**
	 * An array of java.io.RandomAccessFile objects. The first element is reserved
	 * for the main cube index. Elements 1 through n, are for the n dimension indexes
	 */
	private RandomAccessFile[] mIdxFiles;

	/**
	 * An array of java.io.File objects. The first element is reserved
	 * for the main cube index. Elements 1 through n, are for the n dimension indexes
	 */
	private File[] mIdxFileHandles;
	
	/**
	 * An array with the number of levels for each dimension. If the dimension
	 * is defined as a recursive hierarchy then the number of levels is set to -1.
	 */
	private int[] mDimNumLevels;
	
	/**
	 * A two dimensional array of ints which contain the scaling factor for use in
	 * a hashing function. The first dimension is the dimId, the second is the levelId.
	 */
	private int[][] mLevelKeyScalingFactor;
	
	/**
	 * A volatile to ensure we come out of a spin lock properly.
	 */
	private volatile int mSymbolKeyScalingFactor;
	
	/**
	 * A volatile used to arrive at mSymbolKeyScalingFactor.
	 * This value is used to store the number of members in the cube. Each time
	 * a dimension has its members loaded, the unique dimension members count
	 * in that dimension is added to mNumCubeMembers. This is done by incrementNumCubeMembers()
	 */
	private volatile int mNumCubeMembers = 0;
	
	/**
	 * A volatile to ensure we come out of a spin lock properly.
	 */
	private volatile int mNumCubeMembersIncremented = 0;
	
	/**
	 * The number of dimensions to wait for while loading all dimensions.
	 */
	private volatile int mNumDimsToWaitFor = 0;
	
	/**
	 * Flag tells us whether to delete any existing index files. This is
	 * controlled by the re-use option.
	 */
	private boolean useExistingIndex = false;
	
	/**
	 * Constants used for determine initial size of internal cache.
	 */
	private static final int OFFSET = 1;
	private static final int AVG_MEMBER_SIZE = 500;
	private static final int INDEX_CACHE_PERCENT = 30;
	protected static final int TOTAL_MEMBERS_CACHE_RATIO = 20;
	
	private static final int MIN_SCALING_FACTOR = 11;
	
	/**
	 * This constructor is used by the cube cache class. It creates new index files 
	 * if the useExistingIndex flag is set to false, or if it is true then the
	 * existing index files are opened in read mode.
	 * 
	 * @param cubeCache A reference to the cube cache which is using this instance of handle
	 */
	CubeCacheIndexHandle(CubeCache cubeCache) throws CubeException {
		mCubeCache = cubeCache;
		
		if (mCubeCache.reuseMemberCacheFiles())
			useExistingIndex = true;		
		
		// Initialize the class
		this.initialize();
		// Create the index object
		try {
			if (useExistingIndex) {
				this.openIndexInReadMode();
			} else {
				mCacheIndex = new CubeCacheIndex(this,
						MDXConfig.getIndexBlockSize(),
						MDXConfig.getIndexInitSize(),
						MDXConfig.getIndexExtSize());				
			}
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}
	}
	
	/**
	 * This private method is used to initialize the CubeCacheIndexHandle.
	 * Its responsible for setting up the 0'th element of mIdxFiles and
	 * mIdxFileHandles to point to the main cube index and creating
	 * java.io.RandomAccessFile objects for each dimension. It also opens
	 * the dimension index files in either read/write or read only mode,
	 * based on the useExistingIndex flag.
	 * 
	 */
	private void initialize() throws CubeException {
		CubeDefinition cube = mCubeCache.getCubeDefinition();
		int nDim = cube.getNumDimensions();
		mIdxFiles = new RandomAccessFile[nDim+1];
		mIdxFileHandles = new File[nDim+1];
		// Integer array for the number of levels in each dimension
		mDimNumLevels = new int[nDim];
		// Two Dimensional integer array for the level key scaling factor in each dimension
		mLevelKeyScalingFactor = new int[nDim][];
		// For each dimension get the number of keys
		for (int dimNum = 0; dimNum < nDim; dimNum++) {
			CubeDefinition.Dimension dim = cube.getDimension(dimNum);
			String dimUnameStr = dim.getDimensionName();
			if (dim.getHierarchyDeployment().equalsIgnoreCase("recursive")) {
				// We encountered a recursive hierarchy, so skip all the functions below
				// involving symbol and level key scaling factors
				mDimNumLevels[dimNum] = -1;
			} else {
				mDimNumLevels[dimNum] = dim.getNumLevels();
				mNumDimsToWaitFor++;
			}
			if (mDimNumLevels[dimNum] > 0)
				mLevelKeyScalingFactor[dimNum] = new int[mDimNumLevels[dimNum]];
			// Create the dimension index file
			createIndexFile(mCubeCache.getDimUniqueName(dimUnameStr), dimNum);
		}
		// Create the main cube index file
		createIndexFile(mCubeCache.getUniqueName(), -1);
	}

	/**
	 * Get the name of the cube being worked on by this
	 * instance of the CubeCacheIndexHandle
	 * @return	The name of the cube being worked on.
	 */
	public String getIndexHandleCubeName() {
		return mCubeCache.getName();
	}
	
	/**
	 * Returns a reference to the CubeCache for which this CubeCacheIndexHandle
	 * is performing operations.
	 * 
	 * @return	A Reference to the CubeCache
	 */
	protected CubeCache getCubeCache() {
		return mCubeCache;
	}
	
	/**
	 * Registers a reference to the given CubeCacheIndex object
	 * in the CubeCacheIndexHandle. This is a post-construct call that
	 * needs to be made whenever an instance of CubeCacheIndexHandle
	 * is created by the CubeCacheIndex itself.
	 * 
	 * @param cacheIndex	The reference to the CubeCacheIndex
	 * whose handle is being managed by this CubeCacheIndexHandle.
	 */
	protected void registerIndexWithHandle(CubeCacheIndex cacheIndex) {
		mCacheIndex = cacheIndex;
	}
	
	/**
	 * Creates a new dimension index file for handling by the
	 * dimIndex.	 
	 * 
	 * @param unique The unique name used to build the index file name
	 * @param dimIndex The dimension number
	 * @exception IndexFileDeleteException An existing filename could not be deleted.
	 * @exception IndexFileCreateException A new file could not be opened.
	 */
	protected void createIndexFile(String unique, int dimIndex) throws CubeException {
		File idxFile = this.getDimIdxFile(unique);
		RandomAccessFile idxFD = null;
		// Close any open file
		this.closeIdxFD(dimIndex);
		// Check to see if the file already exists, if so try to delete it
		boolean exists = idxFile.isFile();
		if (exists && !useExistingIndex)
			if (!idxFile.delete()) {
				// Deletion is not allowed
				throw new CubeException.IndexFileDeleteException(mCubeCache.getName(),
					idxFile.getAbsolutePath());
			}
		try {
			if (useExistingIndex) {
				assert idxFile.exists();
				// Open the file in read only mode.
				idxFD = new RandomAccessFile(idxFile, "r");
			} else {
				// Open the file in read write mode.
				idxFD = new RandomAccessFile(idxFile, "rw");
			}	
		} catch(FileNotFoundException ex) {
			throw new CubeException.IndexFileCreateException(mCubeCache.getName(),
					idxFile.getAbsolutePath());
		}		
		this.updateFileHandles(dimIndex, idxFile, idxFD);
	}

	/**
	 * Updates the index files and handles for the given dimension
	 * index to point to the new java.io.File and java.io.RandomAccessFile
	 * objects that have been passed in as parameters.
	 * 
	 * @param dimIndex	The dimension number
	 * @param file	The new java.io.File to be put in the array.
	 * @param fd	The new java.io.RandomAccessFile to be put in the array.
	 */
	protected void updateFileHandles(int dimIndex, File file, 
			RandomAccessFile fd) {
		mIdxFileHandles[dimIndex+1] = file;
		mIdxFiles[dimIndex+1] = fd;
	}
	
	/**
	 * Gets a reference to the java.io.RandomAccessFile corresponding
	 * to the given dimension index.
	 * 
	 * @param dimIndex	The dimension number
	 * @return The file descriptor/reference to the dimension index
	 */
	protected RandomAccessFile getIdxFD(int dimIndex) {
		return mIdxFiles[dimIndex+1];	
	}
	
	/**
	 * Returns a java.io.File object for the given unique name.
	 * This file may be used to create a java.io.RandomAccessFile object.
	 * 
	 * @param dim	The unique name of the dimension or cube.
	 * @return	A File object ready for reading by a RandomAccessFile
	 */
	protected File getDimIdxFile(String dim) throws CubeException {
		File rootDir = CubeRepositoryFactory.instance().getMemberCacheRootDir();
		File tmp;
		if (rootDir == null)
			tmp = new File(".", dim+".idx");
		else
			tmp = new File(rootDir, dim+".idx");
		return tmp;
	}
	
	/**
	 * This function closes the java.io.RandomAccessFile corresponding
	 * to the given dimension index.
	 * 
	 * @param d	The dimension number
	 */
	protected void closeIdxFD(int d)
    	throws CubeException {

    	RandomAccessFile fd = mIdxFiles[d+OFFSET];
    	try {
	    	if (fd != null) {
	    		fd.close();
	    	}
    	} catch(IOException ex) {
    		throw new CubeException.UnexpectedException(ex);
    	}
    }

	/**
	 * Closes down the CubeCacheIndexHandle.
	 */
	public void close() throws CubeException {
		try {
			// Close the cube cache index itself
			mCacheIndex.close();
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}
		// Also close out any open file descriptors								
		try {
			for (int i = 0; i < mIdxFiles.length; i++) {					
				mIdxFiles[i].close();					
			}
		} catch(IOException ex) {
			throw new CubeException.UnexpectedException(ex);
		}
	}
	
	/**
	 * Carries out post cube loading activities: closes the index
	 * and reopens it in read mode.
	 */	
	protected void postProcessLoadPhase() throws CubeException {
		// First close the index object
		this.close();
		// Now proceed to re-open in read mode
		openIndexInReadMode();
		String traceMessage = "Re-opened index in read mode, index cache size = " + 
			mCacheIndex.getIdxCacheSize();
		CubeRepositoryFactory.instance().logMessage(2, traceMessage);
	}

	/**
	 * Carries out post cube query processing, shrinks cache as needed.
	 */	
	protected void postProcessQueryPhase() throws CubeException {
		assert mCacheIndex != null;
		try {
			mCacheIndex.shrinkCachePostQuery();
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}
	}
	
	/**
	 * Opens all index files in read mode and creates the index for read mode.
	 * 
	 * @exception IndexFileNotFoundException An index file was not found when trying to open it.
	 */
	protected void openIndexInReadMode() throws CubeException {
		// Reopen the files in read mode
		for (int i = 0; i < mIdxFiles.length; i++) {					
			File tmpFile = mIdxFileHandles[i];
			this.closeIdxFD(i - OFFSET);
			try {
				mIdxFiles[i] = new RandomAccessFile(tmpFile, "r");
			} catch (FileNotFoundException fnfex) {
				throw new CubeException.IndexFileNotFoundException(mCubeCache.getName(),
						tmpFile.getAbsolutePath());
			}					
		}
		// Now create the index for read mode
		try {
			mCacheIndex = new CubeCacheIndex(this, MDXConfig.getIndexBlockSize());
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}

	}
	
	/**
	 * Returns the number of dimensions in the cube.
	 * 
	 * @return The number of dimensions in the cube
	 */
	protected int getNumOfDims() {
		return mDimNumLevels.length;
	}
	
	/**
	 * Returns the maximum number of dimension levels for the cube.
	 * 
	 * @return The maximum number of levels over all dimensions
	 */
	protected int getMaxLevels() {
		int maxlevels = 0;		
		for (int d = 0; d < mDimNumLevels.length; d++) {
			if (mDimNumLevels[d] > maxlevels)
				maxlevels = mDimNumLevels[d];
		}		
		return maxlevels;
	}
	
	/**
	 * Returns the number of levels in the given dimension.
	 * 
	 * @param dim	The dimension number
	 * @return The number of levels in the dimension.
	 */
	protected int getDimNumOfLevels(int dim) {
		return mDimNumLevels[dim];
	}
	
	/**
	 * This method inserts a member symbol, id and level key into the index.
	 * 
	 * @param member The member object to be cached
	 * @param cacheUnit The cache unit corresponding to the cache segment 
	 * containing the member
	 * @throws CubeException 
	 */
	protected void insertMemberNameAndLoc (DimMember member, 
			CubeCacheUnit cacheUnit) throws CubeException {
		assert mCacheIndex.isLoading();
		// Add this symbol, id and key into the index
		try {
			mCacheIndex.addSymbol(member.getName(), member.getMemberID(), cacheUnit);
			mCacheIndex.addId(member.getMemberID(), cacheUnit);
			mCacheIndex.addLvlKey(member.getMemberKeys(), cacheUnit, 
					member.getLevel().getGeneration(), member.getMemberID());
		} catch (CubeCacheIdxException cciex) {
			handleIndexException(cciex);
		}
	}
	
	/**
	 * Returns a java.util.Collection containing all of the matches for the given
	 * symbol.
	 * 
	 * @param symbol The symbol to be looked up in the index.
	 * @param entry	A key entry object normally managed by the
	 * 	cube query.
	 * @return A java.util.Collection of all of the matches for the symbol, from the index.
	 */
	protected Collection getSymbolMatches(String symbol, CubeCacheIdxEntry entry)
		throws CubeException {
		HashSet set = null;
		try {
			// Look up the symbol in the index
			set = mCacheIndex.getSymbol(symbol, entry);
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}
		return set;
	}
	
	/**
	 * Adds the level keys and properties to the index.
	 * 
	 * @param dim	The dimension number
	 * @param level	The level in the dimension
	 * @param keys	The member keys
	 * @param cuv	The property values
	 * 
	 * @throws CubeException
	 */
	protected void addKeyAndProperties(int dim, int level, DimMember.MemberKeys keys, 
			Object [] cuv)
    	throws CubeException {
		assert mCacheIndex.isLoading();
		try {
			mCacheIndex.addLvlProp(keys, cuv, dim, level);
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}
	}

	/**
	 * This function calls the getLvlProp method of the CubeCacheIndex.
	 * 
	 * @param lvl	The level in the dimension
	 * @param keys	The member keys
	 * @param entry	A key entry object normally managed by the
	 * 	cube query.
	 */
	protected Object[] getPropertiesForKey (DimLevel lvl, 
			DimMember.MemberKeys keys, CubeCacheIdxEntry entry) 
	throws CubeException {
		int dim = lvl.getHierarchy().getDimNumber();
		int level = lvl.getGeneration();
		Object [] cuv = null;
		try {
			cuv = mCacheIndex.getLvlProp(keys, dim, level, entry);
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}
		return cuv;
	}	
	
	/**
	 * This function calls the getLvlKey method of the CubeCacheIndex.
	 * 
	 * @param lvl	The level of the member.
	 * @param keys	The member keys.
	 * @param entry	A key entry object normally managed by the
	 * 	cube query.
	 */
	protected CubeCacheUnit getCacheUnitForKey(DimLevel lvl, 
			DimMember.MemberKeys keys, CubeCacheIdxEntry entry) 
	throws CubeException {
		CubeCacheUnit unit = null;
		int dim = lvl.getHierarchy().getDimNumber();
		int level = lvl.getGeneration();
		try {
			unit = mCacheIndex.getLvlKey(keys, dim, 
					level, entry);
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}
		return unit;
	}

	/**
	 * This function calls the getId method of the CubeCacheIndex.
	 * 
	 * @param dim	The dimension number.
	 * @param memid	The member id for which we are querying.
	 * @param entry	A key entry object normally managed by the
	 * 	cube query.
	 */
	protected CubeCacheUnit getCacheUnitForMemberId (int dim, 
			int memid, CubeCacheIdxEntry entry)
		throws CubeException {
		CubeCacheUnit unit = null;
		try {
			unit = mCacheIndex.getId(dim, memid, entry);
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}
		return unit;
	}	

	/**
	 * This function gets a member id from the mem cache index for a given
	 * level and key. 
	 * 
	 * @param lvl	The level we are querying.
	 * @param keys	The member keys.
	 * @param entry	A key entry object normally managed by the
	 * 	cube query.
	 * @return	The member id, or -1 if the member is not found.
	 */
	protected int getMemberIdForKey (DimLevel lvl, 
			DimMember.MemberKeys keys, CubeCacheIdxEntry entry)
		throws CubeException {
		int dim = lvl.getHierarchy().getDimNumber();
		int level = lvl.getGeneration();
		// We set the id to -1, incase we do not find the
		// member at this level.
		int id = -1;
		try {
			id = mCacheIndex.getIdForLvlKey(keys, dim, level, entry);
		} catch (CubeCacheIdxException ex) {
			handleIndexException(ex);
		}
		return id;
	}	
	
	/**
	 * A wrapper function that takes any index exception that
	 * is thrown and converts it into an exception that the
	 * rest of the cube cache system is capable of treating 
	 * in a uniform way.
	 * 
	 * @param ex This parameter contains the thrown CubeCacheIdxException
	 * @exception MemberCacheIndexInternalError An internal index error has occurred.
	 */
	protected void handleIndexException(CubeCacheIdxException ex) 
		throws CubeException {
		String errorStr = null;
		String cubeName = mCubeCache.getName();
		String unknown = "Unknown";
		String extraInfo = unknown;
		// A dimension id of -1 denotes the main cube index
		if (ex.getDimId() == -1)
			errorStr = ": Main cube index";
		else
			errorStr = ": Dimension " + ex.getDimId();
		
		extraInfo = ex.toString();
		throw new CubeException.MemberCacheIndexInternalError(
				cubeName, errorStr, extraInfo);
	}
	
	/**
	 * This method returns the target size of cache, 
	 * in blocks that the index should be at the end of that phase of 
	 * query processing.
	 * 
	 * @return <code>int</code>	The target size of cache, in blocks
	 */
	protected int getMaxIndexCacheSizeLoadPhase() {
		int blockSize = getBlockSize();
		int maxIndexCacheSize = (int) (mCubeCache.getMaxMembersCacheSize() * 
				AVG_MEMBER_SIZE / blockSize);
		return maxIndexCacheSize;
	}
	
	/**
	 * This method returns the target size of cache, 
	 * in blocks that the index should be at the end of that phase of 
	 * query processing.
	 * 
	 * @return <code>int</code>	The target size of cache, in blocks
	 */
	protected int getMaxIndexCacheSizeRunPhase() {
		int blockSize = getBlockSize();
		long totalMemSize = mCubeCache.getMaxMembersCacheSize() *
			AVG_MEMBER_SIZE * INDEX_CACHE_PERCENT / 100;
		long sumDepth = minIndexCacheSize();
		long totBlocks = totalMemSize / blockSize;
		int maxIndexCacheSize = 0;
		if (totalMemSize > sumDepth * blockSize) {
			maxIndexCacheSize = (int) sumDepth;
		} else {
			maxIndexCacheSize = (int) totBlocks;
		}
		return maxIndexCacheSize;
	}
	
	/**
	 * This method returns the minimum size of cache in blocks needed by a given 
	 * phase of query processing. We need at least the sum of the depth
	 * of all trees in the index plus a safety margin.
	 * 
	 * @return <code>int</code>	The minimum size of cache, in blocks
	 */
	protected int minIndexCacheSize() {
		CubeDefinition cube = mCubeCache.getCubeDefinition();
		int nDim = cube.getNumDimensions();
		int sumDepth = 0;
		int scaling = MDXConfig.getIdxCacheSizeScaleFactor();
		for (int dim = 0; dim < nDim; dim++) {
			int numLevels = cube.getDimension(dim).getNumLevels();
			for (int level = 0; level < numLevels; level++) {
				sumDepth += mCacheIndex.getLvlDepth(dim, level);; 
				sumDepth += mCacheIndex.getPropDepth(dim, level);; 
			}
		}
		return (sumDepth + mCacheIndex.getIdxDepth() + nDim) * scaling;
	}
	
	/**
	 * Returns the size of a block in this index.
	 * 
	 * @return <code>int</code> The block size for this index.
	 */
	protected int getBlockSize() {
		if (mCacheIndex != null)
			return mCacheIndex.getBlockSize();
		else
			return 8*1024;
	}
	
	/**
	 * This method tries to set the approprate index
	 * scaling factor for a dimension based on the 
	 * SQL mem query
	 * 
	 * @param dimId The id of the dimension for which we wish to 
	 * 		set the index scaling factor
	 * @param dimName The name of the dimension for which we wish to
	 * 		set the index scaling factor
	 * @param SQLMemQuery The select all query that will be used for
	 * 		loading the dimension
	 * @param conn The connection used to run the count query
	 */
	protected void setIdxScalingFactor(int dimId, String dimName, String SQLMemQuery, IJDBCConnection conn)
		throws CubeException {
		//First we try to find out the number of rows in the SQL query
		//by using the count(*) feature
		
		String SQLCountStar = "SELECT COUNT(*) FROM (" + SQLMemQuery + ") TAB";
		int countStar = 0;
		boolean exceptionThrown = false;
		logDimStats("CMP_DIMMEMBERCOUNT_SQL", dimName, SQLCountStar);
		JDBCResultSet jdbcResultSet = null;
		try {
			jdbcResultSet = conn.executeCursorQuery(SQLCountStar);
		}
		catch (CubeException exception) {
			SQLCountStar = "SELECT COUNT(*) FROM TABLE (MULTISET(" + SQLMemQuery + "))";
			logDimStats("CMP_DIMMEMBERCOUNT_SQL", dimName, SQLCountStar);			
			try {
				jdbcResultSet = conn.executeCursorQuery(SQLCountStar);	
			}
			catch (CubeException cubexcptn) {
				SQLCountStar = "SELECT COUNT(*) FROM (" + SQLMemQuery + ") AS TAB";
				logDimStats("CMP_DIMMEMBERCOUNT_SQL", dimName, SQLCountStar);			
				try {
					jdbcResultSet = conn.executeCursorQuery(SQLCountStar);					
				}
				catch (CubeException jdbcexception) {
					exceptionThrown = true;				
				}
			}
		}
		if (exceptionThrown != true && jdbcResultSet != null) {
			try {
				try {
					int	columnCnt = jdbcResultSet.getColumnTypes().length;
					assert columnCnt == 1;
					Object rowBuf[] = new Object[columnCnt];		
					if (jdbcResultSet.hasMoreRows()) {
						jdbcResultSet.getNextRow (rowBuf, true);
						if (rowBuf[0] instanceof Number)
							countStar = ((Number)rowBuf[0]).intValue();					
						else
							assert false :"Invalid column type for count(*) query";
					}
				} catch (Exception e) {
					throw new CubeException.UnexpectedException(e);
				}
			} catch (CubeException cdsex) {
				throw cdsex;
			} finally {
				jdbcResultSet.close();
			}
			
			if (MDXConfig.DebugMemberCacheIndex) {
				System.out.println("Count(*) for dimension id: " + dimId + " = " + countStar);
			}
			setIdxScalingFactorInternal(dimId, dimName, countStar);
		}
		//This is where we have to fall back on our previous calculation
		//in order to figure out how many entries each bucket should have on average
		else
			setIdxScalingFactor(dimId, dimName);
	}

	/**
	 * This method sets the approprate index
	 * scaling factor for a dimension, estimated from the
	 * maximum member cache size.
	 * 
	 * @param dimId The id of the dimension for which we wish to 
	 * 		set the index scaling factor
	 * @param dimName The name of the dimension for which we wish to
	 * 		set the index scaling factor
	 */
	protected void setIdxScalingFactor(int dimId, String dimName) {
		int thisDimNumLevels = mDimNumLevels.length;
		int totalCacheMembers = (int)(mCubeCache.getMaxMembersCacheSize() * TOTAL_MEMBERS_CACHE_RATIO);
		int avgVal = totalCacheMembers / thisDimNumLevels;
		setIdxScalingFactorInternal(dimId, dimName, avgVal);
	}
	
	/**
	 * This method sets the appropriate index
	 * scaling factor for a dimension and waits until all
	 * dimensions have reported their member counts.
	 * 
	 * @param dimId The id of the dimension for which we wish to 
	 * 		set the index scaling factor
	 * @param dimName The name of the dimension
	 * @param memCount The number of members from the cube member SQL query
	 */
	protected void setIdxScalingFactorInternal(int dimId, String dimName, int memCount) {
		int thisDimNumLevels = mDimNumLevels[dimId];
		int dimNumLevels = mDimNumLevels.length;
		int level = 0;
		assert(thisDimNumLevels > 0);
		//Try to calculate this number based on the number of levels
		int avgFanOut =(int)Math.ceil(Math.exp(Math.log(memCount)/(thisDimNumLevels - 1)));
		if (MDXConfig.DebugMemberCacheIndex)
			System.out.println("Approx. Avg fanout for dimId: " + dimId + " = " + avgFanOut);
		logDimStats("CMP_ESTIMATED_AVG_FANOUT", dimName, (new String(avgFanOut + ""))); 
		int totalVal = 0;
		//Now set the scaling factor at each level
		while (level < thisDimNumLevels) {
			//Precalculate this since it will be needed more than once
			int currLevelVal = (int) Math.pow(avgFanOut, level);
			setLevelKeyScalingFactor(dimId, level, currLevelVal);
			totalVal += currLevelVal;
			level++;
		}
		if (MDXConfig.DebugMemberCacheIndex)
			System.out.println("Approx. number of members for dimId: " + dimId + " = " + totalVal);
		logDimStats("CMP_ESTIMATED_MEMBERCOUNT", dimName, (new String(totalVal + ""))); 
		boolean allDimsDone = incrementNumCubeMembers(totalVal);
		while (!allDimsDone) {
			// All dimensions are not done with the member cache, wait for them to finish
			Thread.yield();
			if (mNumCubeMembersIncremented == mNumDimsToWaitFor)
				allDimsDone = true;
		}
	}

	/**
	 * This method sets the symbol key scaling factor parameter to be used 
	 * in a hashing function.
	 */
	protected synchronized void setSymbolKeyScalingFactor() {
		int scaleFactor = 0;
		int numBuckets = mNumCubeMembers/MDXConfig.getIndexNumBucketEntries();
		//
		//This is the default value
		if (numBuckets <= 0)
			scaleFactor = MIN_SCALING_FACTOR;
		else {
			//Here we must scale correctly, 
			int numBucketsPP = CubeUtils.findPseudoPrime(numBuckets, true);
			if (numBucketsPP < MIN_SCALING_FACTOR)
				scaleFactor = MIN_SCALING_FACTOR;
			else
				scaleFactor = numBucketsPP;
		}
		mSymbolKeyScalingFactor = scaleFactor;
		if (MDXConfig.DebugMemberCacheIndex)
			System.out.println("Symbol key scaling factor = " + mSymbolKeyScalingFactor);
	}

	/**
	 * This method increments the number of cube members that have been 
	 * reckoned to be in the cube, based on the number of members in a
	 * given cube dimension
	 * 
	 * @param numThisDim	The number of members in this dimension
	 * 
	 * @return <code>true</code> once all dimensions have been counted
	 */
	protected synchronized boolean incrementNumCubeMembers(int numThisDim) {
		boolean retVal = false;
		mNumCubeMembers += numThisDim;
		mNumCubeMembersIncremented++;			
		int numDims = mNumDimsToWaitFor;
		if (mNumCubeMembersIncremented == numDims) {
			// All dimensions have been counted, so we can now
			// set the symbol key scaling factor
			setSymbolKeyScalingFactor();
			retVal = true;	
			mCacheIndex.setLevelKeyScalingFactor(mLevelKeyScalingFactor);
			mCacheIndex.setSymbolKeyScalingFactor(mSymbolKeyScalingFactor);
		}
		return retVal;
	}
	
	/**
	 * This method sets the key scaling factor for a given dimension and
	 * level. This parameter is to be used in a hashing function.
	 * 
	 * @param dimId
	 * 		The id of the dimension for which we wish to 
	 * 		set the index scaling factor
	 * @param levelId
	 * 		The level id within the dimension
	 * @param numEntries
	 * 		The number of entries at this level within the dimension
	 */
	protected void setLevelKeyScalingFactor (int dimId, int levelId, int numEntries) {
		int scaleFactor = 0;
		int numBuckets = numEntries / MDXConfig.getIndexNumBucketEntries();
		//
		// This is the default value
		if (numBuckets <= 0)
			scaleFactor = MIN_SCALING_FACTOR;
		else {
			// Here we must scale correctly, 
			int numBucketsPP = CubeUtils.findPseudoPrime(numBuckets, true);
			if (numBucketsPP < MIN_SCALING_FACTOR)
				scaleFactor = MIN_SCALING_FACTOR;
			else 
				scaleFactor = numBucketsPP;
		}
		mLevelKeyScalingFactor[dimId][levelId] = scaleFactor;
		if (MDXConfig.DebugMemberCacheIndex)
			System.out.println("Level key scaling factor for dimid: " + dimId + ", levelid: " + 
					levelId + " = " + mLevelKeyScalingFactor[dimId][levelId]);
	}
	
	/**
	 * This method returns the key scaling factor for a given dimension and level. 
	 * This parameter is to be used in a hashing function.
	 * 
	 * @param dimId	The id of the dimension
	 * @param levelId	The id of the level within the dimension for which
	 * 		 we wish to get the index scaling factor
	 * 
	 * @return an <code>int</code>	The scaling factor
	 */
	protected int getLevelKeyScalingFactor(int dimId, int levelId) {
		return mLevelKeyScalingFactor[dimId][levelId];
	}

	/**
	 * This method returns the symbol key scaling factor parameter to be used 
	 * in a hashing function.
	 * 
	 * @return an <code>int</code>	The scaling factor
	 */
	protected int getSymbolKeyScalingFactor() {
		return mSymbolKeyScalingFactor;
	}
	
	/**
	 * This function is used to allocate a CubeCacheIdxEntry. The CubeCacheIdxEntry
	 * object is used by the CubeCache for all its cache unit find operations.
	 * 
	 * @return	A reference to the new CubeCacheIdxEntry
	 */
	protected CubeCacheIdxEntry produceCubeCacheIdxEntry() {
		assert mCacheIndex != null : "Cache index is null!";
		return mCacheIndex.produceKeyEntry();
	}
	
	/**
	 * This function returns the maximum member id for a given dimension.
	 * 
	 * @param dim	The dimension number
	 * 
	 * @return an <code>int</code>	The maximum member id
	 */
	protected int getMaxId(int dim) {
		return mCacheIndex.getMaxId(dim);
	}
	
	/**
	 * This function is used to clear the index cache for
	 * performance measurements.	 
	 */
	protected void clearIndexCache() 
		throws CubeException {
		try {
			mCacheIndex.flushIdxCache();
		} catch (Exception ex) {
			throw new CubeException.UnexpectedException(ex);
		}
	}
	
	/**
	 * This method logs index data into the repository logs as an aid to 
	 * engine performance.
	 * 
	 * @param msgid	The message id of the message to be formatted.
	 * @param dimName	The name of the dimension
	 * @param key	The value to be logged
	 */
	protected void logDimStats(String msgid, String dimName, String key) {
		String msg = CubeMessage.getFormattedString(msgid, 
				new Object[] {mCubeCache.getName(), dimName, key});
		CubeRepositoryFactory.instance().logMessage(2, msg);
	}
	
}
