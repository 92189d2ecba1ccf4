package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.datamodel.CubeAddress;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.Cubelet;
import com.zalnenex.mdx.datamodel.CubeletAddress;
import com.zalnenex.mdx.datamodel.CubeletResult;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.ICubeletFaultHandler;
import com.zalnenex.mdx.datamodel.ResultIterator;
import com.zalnenex.mdx.sql.IJDBCConnection;
import com.zalnenex.mdx.sql.JDBCResultSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * SQLCubeletFaultHandler is given a collection of cubelet addresses for a single cube,
 * and returns the corresponding cubelet contents via an iterator.  "Cubelet contents" are
 * measures only (i.e., aggregates) and all non-measures (dimension members) are converted to
 * address indexes.  Returns an iterator of CubeletResults.
 * <p>
 * One SQL statement is executed for each contiguous set of cubelet addresses that
 * have the same slicer dims and the same level (generation) in each dim.  The addresses
 * are sorted first so that such addresses are adjacent.
 */
public class SQLCubeletFaultHandler 
    implements ICubeletFaultHandler {

    private CubeInstance mCube;
    private int mNumDims;
    
    private CubeCache mCubeCache;
    private AddressComparator mComparator;
    private ExecutionContext mEC;
    
    public SQLCubeletFaultHandler(CubeInstance cube, ExecutionContext ec) 
    {
        mCube = cube;
        mCubeCache = cube.getCubeCache();
        mNumDims = mCubeCache.getCubeDefinition().getNumDimensions();
		mEC = ec;
        mComparator = new AddressComparator(ec);
    }

    /**
     * Sorts the addresses so that the ones that can be fetched by a single
     * SQL statement are contiguous, and returns an iterator of CubeletResults.
     * @param addresses
     */
    public ResultIterator getCubeletIterator(Collection addresses)
        throws CubeException
    {
        // Convert list to array and sort
        CubeletAddress[] addrArray = new CubeletAddress[addresses.size()];
        addresses.toArray(addrArray);
        Arrays.sort(addrArray, mComparator);

        ResultIterator iter = new CubeletIterator(addrArray);
        return iter;
        
    }


    class CubeletIterator implements ResultIterator
    {
        private CubeletAddress[] mAddresses;   // address array
        private int mGroupStart;   // index at start of group in the address array
        private int mGroupEnd;     // index right after end of group in the address array
        private SQLQuery mGroup;     // current group being processed

        private int mState;
        private final static int FETCH_NEXT_GROUP   = 0;    // fetch next group
        private final static int FETCH_NEXT_CUBELET  = 1;    // Call getNextCubelet() and return the result
        private final static int ALL_DONE           = 3;    // all done

        CubeletIterator(CubeletAddress[] addresses) {
            mAddresses = addresses;

            // Start by finding the first group of contiguous addresses that
            // can be run in one SQL query.  All addresses in the group
            // must target the same sliced dims and grouped levels
            mGroupStart = 0;
            findNextGroup();
        }

        /**
         * findNextGroup - Find the next group of cubelet addresses that
         * can be combined into a single SQL query.  Looks for contiguous
         * addresses that compare equal.
         * 
         * sets the following variables:
         *      mGroupEnd    - first address following the group in array
         *      mState       - either FETCH_NEXT_GROUP or ALL_DONE
         */
        private void findNextGroup() {
            mGroupEnd = mGroupStart + 1;
            int inewSqlCnt = 0;

            // Find the end of the next group of contiguous cubelet addresses
            // which will be fetched by a single SELECT statement
            while ( mGroupEnd < mAddresses.length &&
                    mComparator.compare( mAddresses[mGroupStart], mAddresses[mGroupEnd]) == 0 )     {

                // Limit the number of addresses combined into one SQL statement
                if(inewSqlCnt++ >= MDXConfig.getSqlGenBatchSize()) {
                    break;
                }

                mGroupEnd++;

            }
            mState =  (mGroupStart < mAddresses.length ? 
                    FETCH_NEXT_GROUP : ALL_DONE);
        }


        /**
         * getNext - Return next CubeletResult object, or null when all done
         * @return
         */
        public Object next()
            throws CubeException
        {
            CubeletResult result = null;
            boolean moveToNextCubelet;

            for ( ; ; ) {
                switch (mState) {
                    case FETCH_NEXT_GROUP:
                        mGroup = getNextGroup();
                        mGroupStart = mGroupEnd;
                        mState = FETCH_NEXT_CUBELET;
                        // fall through to FETCH_NEXT_CUBELET...
                    case FETCH_NEXT_CUBELET:
                        // Fetch the next Cubelet within a group.
                        //
                        // A row whose members are not found in the member cache
                        // was not asked for, so it is skipped and the next
                        // cubelet is fetched instead.
                        do {
                            moveToNextCubelet = false;
                            try {
                                result = mGroup.getNextCubelet();
                            } catch (SQLQuery.MemberNotFoundException exc) {
                                moveToNextCubelet = true;
                            }
                        } while (moveToNextCubelet);
                            
                        if (result != null) {
                            return result;
                        }

                        // This group of SQL Results is now exhausted.  Go get
                        // the next one.
                        findNextGroup();
                        break;

                    case ALL_DONE:
                        /** All results have been fetched.  **/
                        return null;

                }
            }
            
        }
    
        /**
         * getNextGroup - Create an SQLQuery for the next group of contiguous
         * cubelet addresses
         * 
         * @return
         */
        private SQLQuery getNextGroup() 
            throws CubeException
        {
                // Create an SQLQuery
            return new SQLQuery(mAddresses, mGroupStart, mGroupEnd, mCubeCache);
        }
        }
        
        //----------------------------------------
        //
        // class SQLQuery - Class for managing the query and result
        //
        //----------------------------------------

    class SQLQuery {

        IJDBCConnection mConnection; // non-null when the query is active

            private JDBCResultSet mResultSet;       // Result set for this query
            int mSQLColumnTypes[];      // Types of the columns in result set

            private Object mRowData[];  // Object array to fetch a row
            boolean mRowIsValid;        // Indicates that there is a valid row
                                        // currently in mRowData.
            boolean[] mAddrWasReturned;  // Indicates that the address at index i has
                                        // been returned.  When this query is used up,
                                        // any addresses that have not been flagged have
                                        // to be returned with an empty cubelet.
            int mGroupStart;            // points to first address in this group.
            CubeletAddress mAddresses[];

            // column specs from the MeasureSQLGenerator
            private int mTotalMemberColumns;
            private int mTotalAggrColumns;
            // Columns that should be compared between rows to see if 
            // in same cubelet.
            private int mColumnCompareMap[];

            // Key column indexes per dimension and level.  Used for
            // computing cubelet address from incoming rows.
            private int mLevelKeyColIdx[][][];

            // Level definitions
            private CubeDefinition.Level mLevelDefs[][];
            // An array of key column data passed to lookupMbrIdByKeys
            // in DimLevel to look up a mbrid.  There is
            // an element in the array for each dimension, which itself
            // is an array of column data (each element in mMemberKeys[i]
            // is a key column of the lookup level)
            private Object mMemberKeys[][];
            // An array that holds the INDEX of the lookup level for each 
            // dim
            private int mDimLevelIdx[];
            // An array that holds a DimLevel object for each dim, which
            // is used to look up the member index for that dim for every
            // row in the SQL result.  This will become the index of that
            // dimension in the cubelet address
            private DimLevel mDimLevels[];

            public SQLQuery(CubeletAddress[] addresses,
                            int start,
                            int end,
                            CubeCache cache)
                throws CubeException
            {
                assert start < end;  // Require at least one address in the group

                    // create dimension metadata and get a sql generator
                MeasureSQLGenerator genSQL = new MeasureSQLGenerator(addresses,
                                                                     start,
                                                                     end,
																	 mEC);
                String sql = genSQL.getSQL();
                mAddrWasReturned = new boolean[end - start];
                    // Store the access info
                mAddresses = addresses;
                mGroupStart = start;
                    // Set up the JDBC connection
                mConnection = mCube.getDBConnection();
                   
                    // Log the generated SQL
                CubeRepositoryFactory.instance().logMessage(2,
                        CubeMessage.getFormattedString("CMP_GENERATED_SQL", mCube.getName(), sql));
                    
                if (MDXConfig.debug) {
                    if (MDXConfig.debugOut != null) {
                        MDXConfig.debugOut.numSQL++;
                    }
                }
                long dbStart = System.currentTimeMillis();
				if (MDXConfig.sqlOut != null) {
					MDXConfig.sqlOut.println(sql);
					MDXConfig.sqlOut.println("\n");
				}
                mResultSet = mConnection.executeCursorQuery(sql);
 
                if(mEC != null && mEC.getStatsInfo().isDBStatsEnabled()) {
                    
                    long dbEnd = System.currentTimeMillis();
                    mEC.getStatsInfo().addDBElapsedTime(dbEnd - dbStart); 
                }

                // If there isn't a row in the result set, then we
                // have an empty cube query, which means that all further
                // calls to getNextCubelet() will return all empty cubelets
                if (!mResultSet.hasMoreRows()) { return; }
                
                // Get the column types and allocate a row fetch buffer         
                mSQLColumnTypes = mResultSet.getColumnTypes();
                mRowData = new Object[mSQLColumnTypes.length];
					 
                // Get the column specs from the generator.  Row schema:
                // [member key columns][measure columns]
                mTotalMemberColumns = genSQL.getNumExpressions();
                mTotalAggrColumns = genSQL.getNumAggregatedExpressions();

                mLevelKeyColIdx = genSQL.getLevelKeyColIdx();
                mMemberKeys = new Object[mNumDims][];
                mDimLevelIdx = new int[mNumDims];
                mDimLevels = new DimLevel[mNumDims];
                boolean isSlicers[] = mAddresses[mGroupStart].mIsSlicer;
                // Determine the lookup level and key columns for each
                // non-slicer dimension, and count the columns to compare
                // to determine if a row belongs to the same cubelet as
                // the previous row.
                int comparedColsCnt = 0;
                for (int i = 0; i < mNumDims; i ++) {
                    if (!isSlicers[i]) {
                        // The lookup level is the last level in this
                        // dimension's key column array.
                        int level;
                        if (mLevelKeyColIdx[i].length - 1 == 0) {
                            level = 0;
                        } else {
                            level = mLevelKeyColIdx[i].length - 1;
                        }
                            // The key for this level will be set w/ passed values for each
                            // row in getNextCubelet().
                        int mbrKeySize;

                        if (level == 0) {
                            // Root level has no key
                            mbrKeySize = 0;
                        } else {
                            // Use the columns for this level declared as a key for that level
                            mbrKeySize = mLevelKeyColIdx[i][level].length;
                        }

                        mMemberKeys[i] = new Object[mbrKeySize];
                        
                        // Set the dim level to do a lookup on
                        mDimLevelIdx[i] = level;
                        mDimLevels[i] = mCubeCache.getDimensions()[i].getLevel(level);
                        if (level > 1) comparedColsCnt += mLevelKeyColIdx[i][level -1].length;
                    }
                }
                
                // allocate for the num of cols that are interested in comparing rows,
                // and next thru the dims, skipping slicers, noting the key columns
                // of the level above the lookup level.
                mColumnCompareMap = new int[comparedColsCnt];
                int colCompareIdx = 0;
                for (int i = 0; i < mNumDims; i ++) {
                    if (!isSlicers[i]) {
                        // Select the key of the level above the lookup level
                        int level;
                        if (mLevelKeyColIdx[i].length - 2 == 0) {
                            level = 0;
                        } else {
                            level = mLevelKeyColIdx[i].length - 2;
                        }
                        if (level > 0) {

                            int cols[] = mLevelKeyColIdx[i][level];
                            for (int j=0; j<cols.length; j++) {
                                // Save the index of a key column that needs to be compared
                                // to determine if row is in the same cubelet
                                mColumnCompareMap[colCompareIdx++] = cols[j];
                            }
                        }
                    }   // end if slicer
                }       // end for each dim
    
                    // Initialize to "No Current Row"
                mRowIsValid = false;

            } // end constructor

            public void finalize() {
                if (mConnection != null) {
                    if (mResultSet != null)
                        mResultSet.close();
                    mCube.releaseConnection(mConnection);
                    mConnection = null;
                }
            }

        class MemberNotFoundException extends Exception {
            
        }

            /**
             * getNextCubelet - Get the next fetched cubelet
             * @return
             */
            private CubeletResult getNextCubelet()
                throws CubeException, MemberNotFoundException
            {
                    // When there are no more rows, return an empty cubelet for
                    // each address that did not get any rows.
                    
                if ( !mResultSet.hasMoreRows() && 
                     ! mRowIsValid) 
                {
                    if( mConnection != null ){
                        mCube.releaseConnection(mConnection);
                        mConnection = null;
                    }
                    Cubelet cubelet = getNextUnmarkedCubelet();
                    if (cubelet != null) {
                        markAddrFound(cubelet.getCubeletAddress());
                        return new CubeletResult(cubelet.getCubeletAddress(), cubelet);
                    } else {
                        return null;
                    }
                }

                    // There is at least one valid row to process.
                    Object tmpData[] = new Object[mRowData.length]; 
					    // Get the first row if we don't have a valid row already
						if(!mRowIsValid)
						{
                        mResultSet.getNextRow(mRowData, true);
                        mRowIsValid = true;
					    }

					    CubeAddress cubeAddr;
                    try {
                        cubeAddr = computeRowCubeletAddress(mRowData);
                    } catch (MemberNotFoundException e) {
                        mRowIsValid = false;
                        throw e;
                    }

                    boolean[] sliceDims = mAddresses[mGroupStart].mIsSlicer;
                    CubeletAddress cAddr = cubeAddr.generateCubeletAddress(mEC,sliceDims);
                    
                    // Set up a cubelet structure with all free dims (not sliced)
                    Cubelet cubelet = new Cubelet(mCubeCache, cAddr);

                    // Loop thru the rows until we get to the end of the cubelet
                    // Each *row* represents that grain's address and associated
                    // measure values.

                        // First get the grain address and measure values for this row 
                    cubelet.storeMeasure(cubeAddr, getMeasureArray(mRowData));

                    // Loop adding grain addresses and measures to cubelet.  Quit
                    // at the end of the result set, or when the row is not part of the same
                    // cubelet.
                    while (true) {
                    if (!mResultSet.hasMoreRows()) {
                        // This is the last result for this query
                        mRowIsValid = false;
                        break;
                    }
                    Object thisRow[] = tmpData;
                    mResultSet.getNextRow(thisRow, true);
                        
                        // Check if the row is part of the same cubelet by comparing
                    // key column values only.
                        if (rowIsInCurrentCubelet(thisRow)) {
                        CubeAddress addr;
                        try {
                            addr = computeRowCubeletAddress( thisRow );
                        } catch (MemberNotFoundException e) {
                            // Row was not asked for; skip it
                            continue;
                        }
                            cubelet.storeMeasure(addr, getMeasureArray(thisRow) );
                    } else {
                        // We are on the next cubelet.  Set the state so that
                        // the next call to getNextCubelet will pick up where we
                        // left off, and break out of the read loop.
                            mRowIsValid = true;
                        mRowData = thisRow;
                        break;
                    }
                }

                markAddrFound(cAddr);
                
                CubeletResult cr = new CubeletResult(cAddr, cubelet);
                return cr;

            } // end getNextCubelet

            // Save an indicator that the address has been returned.  This
            // allows us to return empty cubelets for addresses that didn't
            // return any rows on SQL lookup.
            private void markAddrFound(CubeAddress cubeletAddr) {
                int addrIdx;
                for (addrIdx = 0; addrIdx < mAddrWasReturned.length;
                     addrIdx++)
                {
                    if (mAddrWasReturned[addrIdx]) continue;
                    if (cubeletAddr.equals(mAddresses[addrIdx+mGroupStart])) {
                        mAddrWasReturned[addrIdx] = true;
                        break;
                    }
                }
                assert addrIdx < mAddrWasReturned.length;
                assert mAddrWasReturned[addrIdx] == true;
              }

           /* 
            * getMeasureArray - Get an array of measure value objects from
            * the passed row.
            * 
            * @param row - Object array that contains a row fetched from the db
            * @return an object array of the measure values.
            */
            private Object[] getMeasureArray(Object[] row) {

                Object measures[] = new Object[mTotalAggrColumns];
                
                /* 
                 * The measure columns follow the member key columns
                 */
                for (int elem=0; elem<mTotalAggrColumns; elem++) {
                    measures[elem] = row[mTotalMemberColumns + elem];
                }
                return measures;
            }
            
            /*
             * rowIsInCurrentCubelet - Returns true when the passed row is
             * considered to belong to the same cubelet as the current row.
             * 
             * @ param row object array from rs fetch
             * @return true when the row belong to the same cubelet, false otherwise
             */
            private boolean rowIsInCurrentCubelet(Object[] row) {

                // Return true when all compared key column values are the same.
                for (int elem=0; elem<mColumnCompareMap.length; elem++) {
                    Object prevRowValue = mRowData[mColumnCompareMap[elem]];
                    Object currRowValue = row[mColumnCompareMap[elem]];
                    // SQL nulls (only !) are compared using java ==
                    if (prevRowValue == null || currRowValue == null) {
                        if (prevRowValue != currRowValue) {
                            return false;
                        }
                    } else {
                        if (!prevRowValue.equals(currRowValue)) {
                            return false;
                        }
                    }
                }
                return true;
            }

            /*
             * computeRowCubeletAddress - Compute the CubeAddress of the passed
             * row.  This is done by looking up the member index in the
             * level identified in mDimLevelIdx[] for each dimension.
             * 
             * @param row - object array from rs fetch
             * @return the cube address of the row
             */
        private CubeAddress computeRowCubeletAddress(Object[] row)
        	throws MemberNotFoundException, CubeException
        {
            boolean isSlicers[] = mAddresses[mGroupStart].mIsSlicer;
                
            // Here is the template for what we pass into lookupMbrIdByKeys
            // to get the member value.
                DimMember.MemberKeys keys = new DimMember.MemberKeys(null);
                
                int rowAddr[] = new int[mNumDims];

                // Compute the new rowAddr index by looking up the key in the member
                // cache.

                for (int dim=0; dim<mNumDims; dim++) {
                if (isSlicers[dim]) {
                    rowAddr[dim] = mAddresses[mGroupStart].mAddress[dim];
                    continue;
                }

                int levelIdx = mDimLevelIdx[dim];
                // Only look up members for dims that are not at the root
                // level.
                
                    if ( levelIdx > 0 ) {
                    int levelCols[] = mLevelKeyColIdx[dim][levelIdx];
                    for (int col=0; col<levelCols.length; col++) {
                            mMemberKeys[dim][col] = row[levelCols[col]];
                    }
             
                    // Now use the member keys to lookup the member
                        keys.setKeyValues(mMemberKeys[dim]);
                        CubeCacheContext ctx = (mEC != null) ? mEC.getCubeCacheContext() : mCubeCache.getDefaultCacheContext();
                        
                        int mbrNum =  mDimLevels[dim].lookupMbrIdByKeys(ctx, keys);
					
                        if ( mbrNum < 0 ) {     // member not found
                            throw new MemberNotFoundException();
                        }
                        rowAddr[dim] = mbrNum;
                    } else {
                        rowAddr[dim] = 0;
                    }
                }
            
                // Now that all the dim keys have been replaced with member ids,
                // return a cube address.
                return new CubeAddress(rowAddr);
            }

            /*
             * getNextUnmarkedCubelet - Get an empty cubelet for the next address
             * that has not been marked as returned.
             *
             */
            private Cubelet getNextUnmarkedCubelet() {
                for (int i=0; i<mAddrWasReturned.length; i++) {
                    if (!mAddrWasReturned[i]) {
                        Cubelet cubelet = new Cubelet(mCubeCache,
                                           mAddresses[mGroupStart + i]);
                        mAddrWasReturned[i] = false;
                        return cubelet;
                    }
                }
                return null;
            }
        }

    class AddressComparator implements Comparator {

        private ExecutionContext ec = null;

		/**
		 * Constructor for AddressComparator.
		 */
		public AddressComparator() {
			super();
		}

		/**
		 * Constructor for AddressComparator.
		 */
		public AddressComparator(ExecutionContext ec) {
			super();
			this.ec = ec;
		}
		
		/**
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object obj1, Object obj2) {
			CubeletAddress addr1 = (CubeletAddress)obj1;
			CubeletAddress addr2 = (CubeletAddress)obj2;
					
			DimHierarchy dims[] = mCubeCache.getDimensions();
			int numDims = dims.length;

				for (int i = 0; i < numDims; i++) {
			
					if (dims[i].isMeasure()) continue;
					
					int gen1 = 0, gen2 = 0;
					try {
						gen1 = getGeneration(dims[i],ec,addr1.mAddress[i]);
						gen2 = getGeneration(dims[i],ec,addr2.mAddress[i]);
					} catch (CubeException e) {
						// lookup failures leave the generations at 0
					}
					
					if (gen1 != gen2)
						return gen1 - gen2;
					
				if (addr1.mIsSlicer[i] != addr2.mIsSlicer[i]) {
					return (addr1.mIsSlicer[i] ? 1 : 0) - (addr2.mIsSlicer[i] ? 1 : 0);
				}
				else if (addr1.mIsSlicer[i] &&
						 addr1.mAddress[i] != addr2.mAddress[i])
				{
					return addr1.mAddress[i] - addr2.mAddress[i];
				}
			
			}
			return 0;			// The levels are all the same.  This means that the 
								// address are in the same group....return 0
		}


		private int getGeneration(DimHierarchy dim, ExecutionContext ec, int mbrid) throws CubeException {
			assert mbrid > -1;
			
			DimMember member = null;
			if (ec != null) {
				member = ec.lookupMember(dim, mbrid);
			}
			else {
				CubeCacheContext cache = mCubeCache.getDefaultCacheContext();
				member = dim.lookupMember(cache, mbrid);
			}
			return (member != null) ? member.getLevel().getGeneration() : -1;
		}
	}
}
