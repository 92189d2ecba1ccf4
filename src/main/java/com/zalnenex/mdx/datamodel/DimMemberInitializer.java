/*
 * Loads one dimension hierarchy's members from the database into that hierarchy's member tree, and
 * can run on its own thread. run() holds this object's monitor for the whole load and keeps any
 * Throwable in mThrown. It then sets the done flag and wakes any waiters, so a caller can wait on
 * this object and then call getException(). initMembers picks one of two paths by the hierarchy's
 * deployment value. The standard path compares each row with the one before it to decide where new
 * members start, so rows that share ancestors must arrive next to each other. With partial caching
 * it also flushes subtrees that can no longer grow. The recursive path reads a key, a parent key
 * and a name per row, builds the levels afterwards, and attaches properties by key.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.MemberSQLQueryGenerator;
import com.zalnenex.mdx.sql.IJDBCConnection;
import com.zalnenex.mdx.sql.JDBCResultSet;

public class DimMemberInitializer implements Runnable
{
	/**
	 * Set true in run's finally block, after success or failure alike; volatile so a thread that
	 * did not take the monitor still sees the write.
	 */
	private volatile boolean mDoneFlag;
	private final String mCubeName;
	private final CubeInstance mCubeInstance;
	private final CubeCache mCubeCache;
	private final DimHierarchy mHierarchy;
	
	// Holds any exception caught while initializing the members
	private Throwable mThrown = null;
	
	/**
	 * Create an initializer for the members of a hierarchy.
	 */
	public DimMemberInitializer(String inCubeName, CubeInstance inCubeInstance, DimHierarchy inHierarchy)
	{
		mCubeName = inCubeName;
		mCubeInstance = inCubeInstance;
		mHierarchy = inHierarchy;
		mDoneFlag = false;
		mCubeCache = mCubeInstance.getCubeCache();
	}

	public void run()
	{
		// The whole load runs holding this object's monitor, which notifyAll needs; a second call
		// to run on the same object blocks until the first one finishes.
		synchronized(this) {
			
			try {
				CubeRepositoryFactory
				.instance()
				.logMessage(
						1, 
						new StringBuffer().append("Loading dimension from cube: ")
								          .append(mCubeName).toString()
						);
				initMembers();
			} catch (Throwable th) {
				mThrown = th;
			} finally {
				// In finally so waiters are released even when loading fails; without it a thread
				// waiting on this object could block forever.
				mDoneFlag = true;
				notifyAll(); // wake up any waiting threads
			}
		}
	}
	
	private void initMembers()
	throws CubeException
	{
		final int hierarchyDeployment =
			mHierarchy.getHierarchyDeployment();
		// A deployment value of 32 takes the recursive path; every other value takes the standard
		// level-by-level path.
		switch ( hierarchyDeployment )
		{
		case 32:
			{
				initMembersRecursiveDeployment();
				break;
			}
		default:
			{
				initMembersStandardDeployment();
				break;
			}
		}
	}
	
	private void initMembersStandardDeployment()
	throws CubeException
	{
		// This connection is released by the finally block at the end of the method.
		IJDBCConnection conn = mCubeInstance.getDBConnection();
		CubeCache theCache = mHierarchy.getCubeModel();
		CubeDefinition theCubeDefinition = theCache.getCubeDefinition();
		final int dimNumber = mHierarchy.getDimNumber();
		CubeDefinition.Dimension theDimension =
			theCubeDefinition.getDimension(dimNumber);
		final MemberSQLQueryGenerator theMemberSQLQueryGenerator =
			new MemberSQLQueryGenerator(theDimension);
		// Two generators are built from the same dimension: the default one gives the member query
		// walked below, and the one built with false gives the SQL passed on as the count query
		// for the scaling factor.
		final String theMemberSQL = theMemberSQLQueryGenerator.getSQL();
        String theSelectCountSQL =
            (new MemberSQLQueryGenerator(theDimension, false)).getSQL();
		 
		// The scaling factor is set only when the cache has an index; otherwise this step is
		// skipped entirely.
		if ( theCache.getCubeCacheIndex() != null ) {
            // When DisableDimRowCount is set, the scaling factor is set
            //   without running the member count query.
            if( null != System.getProperty("DisableDimRowCount") ) {
         		   theCache.getCubeCacheIndex().setIdxScalingFactor(dimNumber,
                                                                mHierarchy.getName());
            } else {
         		   theCache.getCubeCacheIndex().setIdxScalingFactor(dimNumber,
                                                                mHierarchy.getName(),  
                                                                theSelectCountSQL, 
                                                                conn);
            }
         }

		// Load the member properties of each level
		DimLevel[] theLevels = mHierarchy.getLevels(true);

        // Property maps are loaded for every level before the members themselves; levels without
        // property names return early without running a query.
        for (int li=0; li < theLevels.length; li++) {
         	fetchMemberProperties(conn, theDimension, li, theLevels[li]);
        }

		// Judging by how they are indexed below, [0][level] is the result column holding a level's
		// name, and [0][level][k] is the column of its k-th key.
		final int[][] theLevelNameColIdx =
			theMemberSQLQueryGenerator.getLevelNameColIdx();
		final int[][][] theLevelKeyColIdx =
			theMemberSQLQueryGenerator.getLevelKeyColIdx();
		
		mHierarchy.isRagged();
		
		try 
		{
			CubeRepositoryFactory
			.instance()
			.logMessage(
					2, 
					CubeMessage.getFormattedString(
							"CMP_GENERATED_SQL",
							mCubeInstance.getName(),
							theMemberSQL)
					);
			
			JDBCResultSet theResultSet = 
				conn.executeCursorQuery(theMemberSQL);
			int[] theColumnTypes = theResultSet.getColumnTypes(); 
			final int theColumnCount =	theColumnTypes.length;
			
			// Now setup the dimension level information while this call
			// has the RS and exception handling.
			for ( int i = 1, 
			          n = theLevels.length - 1; i <= n; i++ )
			{
				// Levels start at 1 because slot 0 is the dimension root, not a level read from
				// the query. Each level's types come from the result set's column types.
				theLevels[i].setSQLDataType(
					theColumnTypes[theLevelNameColIdx[0][i]]
				);
				
				int numOfKeys = theLevelKeyColIdx[0][i].length;
				int keyTypes[] = new int[numOfKeys];
				
				for (int j=0; j<numOfKeys; j++) {
				  keyTypes[j]= theColumnTypes[theLevelKeyColIdx[0][i][j]]; 
				}
				theLevels[i].setKeyTypes(keyTypes);

			}
			
			// walk the cursor loading members & building member tree nodes
			boolean hasNextRow;
			// Stays null unless the hierarchy is partially cacheable. When it is set, flushRow has
			// already compared this row, as its "next" row, with the row before it, so insertRow
			// uses those flags instead of comparing again.
			boolean[] levelRowChanges = null;
			// The three row buffers are allocated once and reused: after each row, current is
			// copied into previous and next into current.
			Object[] currentRow = new Object[theColumnCount];
			Object[] previousRow = null;
			Object[] nextRow = null;
				
			// create an array used to keep track of all members in a tuple 
			// as we walk down the tree so we can form levelName/parentMember for members 
			// The dimension is in slot 0
			final DimMember[] theParentMembers = new DimMember[theLevels.length];
			// The root sits in slot 0 so that level-1 members get it as their parent; slot j
			// afterwards holds the latest member created at level j.
			theParentMembers[0] = mHierarchy.getMemberTree();
			
			// Handle the case of no matching rows. In this case, the tree
			// will wind up with no members created.
			if(theResultSet.hasMoreRows()==true)
			{
				theResultSet.getNextRow(currentRow,true);
				hasNextRow = true;
			}
			else
			{
				hasNextRow = false;
			}
			while(hasNextRow == true)
			{
				// On the first row previousRow is still null, because it is allocated only once a
				// second row has been read. That makes insertRow create a new member at every
				// level.
				insertRow(currentRow,previousRow,theParentMembers,theLevelNameColIdx,theLevelKeyColIdx,levelRowChanges);
				if(theResultSet.hasMoreRows())
				{
					if(nextRow == null)
					{
						nextRow = new Object[theColumnCount];
					}
					theResultSet.getNextRow(nextRow,true);
					
					// the row arrays are allocated once and reused
					if(previousRow == null)
					{
						previousRow = new Object[theColumnCount];
					}
				}
				else
				{
					// A null nextRow tells flushRow that this was the final row, so it flushes the
					// root and runs the post-processing.
					nextRow = null;
					hasNextRow = false;
				}
				if (mHierarchy.isPartiallyCacheable()) 
				{
					// Flush any nodes that can't be added to anymore.
					// The current row has just been inserted.
					if(levelRowChanges == null)
					{
						// Slot 0 stands for the root and is not set as a change flag; only slots 1
						// and up are filled by flushRow.
						levelRowChanges = new boolean[theLevels.length];
						levelRowChanges[0] = false;
					}
					flushRow(currentRow, nextRow, theParentMembers, theLevelNameColIdx, theLevelKeyColIdx, levelRowChanges);
				}
                // Order matters: currentRow must be saved into previousRow before it is
                // overwritten with nextRow. On the last row nothing is copied, because nextRow is
                // null.
                if (hasNextRow) {
                	System.arraycopy(currentRow, 0, previousRow, 0, theColumnCount);
                	System.arraycopy(nextRow, 0, currentRow, 0, theColumnCount);
                }
			}// end while result set rows
		} finally {
			if ( conn != null )
			{
				mCubeInstance.releaseConnection(conn);		
			}
			if ( mHierarchy != null )
			{
				// Runs whether the walk finished or failed; with partial caching it has usually
				// already been run once by flushRow on the last row.
				mHierarchy.postProcessPartialCaching();
			}
		}
	}

	/**
	 * Every member has a single key column and a single name column from level 1, and its parent's
	 * key comes from the first key column of level 0.
	 */
	private void initMembersRecursiveDeployment()
	throws CubeException
	{
		final IJDBCConnection conn =
			mCubeInstance.getDBConnection();
		final CubeDefinition.Dimension theDimension =
			mHierarchy.getCubeModel().getCubeDefinition().getDimension(mHierarchy.getDimNumber());
		final MemberSQLQueryGenerator theMemberSQLQueryGenerator =
			new MemberSQLQueryGenerator(theDimension);
		final String theMemberSQL = theMemberSQLQueryGenerator.getSQL();
		final int[][] theLevelNameColIdx =
			theMemberSQLQueryGenerator.getLevelNameColIdx();
		final int[][][] theLevelKeyColIdx =
			theMemberSQLQueryGenerator.getLevelKeyColIdx();

		try 
		{
			CubeRepositoryFactory
			.instance()
			.logMessage(
					2, 
					CubeMessage.getFormattedString(
							"CMP_GENERATED_SQL",
							mCubeInstance.getName(),
							theMemberSQL)
					);
			
			final JDBCResultSet theResultSet =
				conn.executeCursorQuery(theMemberSQL);
			final int[] theColumnTypes = theResultSet.getColumnTypes();
			final int theColumnCount =	theColumnTypes.length;
			// For example, if level 1's name is column 2, its key column 0 and level 0's key
			// column 1, each row gives the name from column 2, the key from column 0 and the
			// parent key from column 1.
			final int theNameColumnIdx = theLevelNameColIdx[0][1];
			final int theNameColType = theColumnTypes[theNameColumnIdx];
			final int[] theKeyColumnTypes = new int[1];
			final int theKeyColumnIdx = theLevelKeyColIdx[0][1][0];
			final int theParentKeyColumnIdx = theLevelKeyColIdx[0][0][0];
			theKeyColumnTypes[0] = theColumnTypes[theKeyColumnIdx];
			final Object[] theCurrentRow = new Object[theColumnCount];

			while ( theResultSet.hasMoreRows() )
			{
				theResultSet.getNextRow(theCurrentRow,true);
				// There is no ragged-hierarchy allowance here: a null key or a null name on any
				// row stops the load.
				if ( null == theCurrentRow[theKeyColumnIdx] )
				{
					throw new CubeException.NullValueMember(
						mCubeName,
						mHierarchy.getName()
						);				
				}
				if ( null == theCurrentRow[theNameColumnIdx] )
				{
					throw new CubeException.NullValueMember(
						mCubeName,
						mHierarchy.getName()
						);
				}
				final DimMember.MemberKeys theKeys = new DimMember.MemberKeys(
					new Object[] { theCurrentRow[theKeyColumnIdx] }
					);
				final DimMember.MemberKeys theParentKeys = new DimMember.MemberKeys(
					new Object[] { theCurrentRow[theParentKeyColumnIdx] }
					);
				// The name goes through StringValue.trimTrailing, the same treatment insertRow
				// gives names on the standard path.
				final String theMemberName =
					StringValue.trimTrailing(
						theCurrentRow[theNameColumnIdx].toString()
						);
				mHierarchy.addRecursiveHierarchyMember(
					theMemberName,
					theKeys,
					theParentKeys
					);
			}
			// Levels are built only after every row has been added, and the type loop below reads
			// them, so these two steps must stay in this order.
			mHierarchy.buildRecursiveHierarchyLevels();
			// Now set up the dimension level information:
			final DimLevel[] theLevels =
				mHierarchy.getLevels(true);
			// All levels of a recursive hierarchy share one name type and one key type, because
			// every member comes from the same name and key columns.
			for ( int i = 1, n = theLevels.length; i < n; i++ )
			{
				theLevels[i].setSQLDataType(theNameColType);
				theLevels[i].setKeyTypes(theKeyColumnTypes);
			}
			// Called while the connection is still held, before the finally block releases it.
			fetchMemberPropertiesRecursiveDeployment(
					conn,
					mCubeInstance.getCubeDefinition().getDimension(mHierarchy.getDimNumber())
			);
		} finally {
			if ( conn != null )
			{
				mCubeInstance.releaseConnection(conn);		
			}
		}
	}

	/**
	 * Always throws. It builds the path of names from the root down to lastLevel, writing "NULL"
	 * for null values. For example, lastLevel 2 gives three entries: the root name, then the
	 * level-1 and level-2 names of the row.
	 */
	private void reportDuplicateRow(Object[] currentRow, final int lastLevel, final int[][] theLevelNameColIdx)
	throws CubeException
	{
		String[] sMembers = new String[lastLevel + 1];
		DimMember theMember = mHierarchy.getMemberTree();
		sMembers[0] = theMember.getName();
		for (int j = 1; j <= lastLevel; j++ )
		{
			Object theCurrentValue = currentRow[theLevelNameColIdx[0][j]];
			if ( null == theCurrentValue )
			{
				sMembers[j] = "NULL";
			}
			else {
				sMembers[j] =StringValue.trimTrailing(theCurrentValue.toString());				
			}
		}
		throw new CubeException.DimHier_AddMember_DuplicateMemberException(new Object[] { CubeMessage.QuoteIdentifier(sMembers)});	
	}
	
	/**
	 * Walks levels 1 to getNumOfLevels()-1 and finds the first level where this row starts a new
	 * member. That level and every deeper one get a new member under the previous level's entry in
	 * theParentMembers. Example: previous row (A, X), current row (A, Y). Level 1 has the same
	 * name and keys, so no member is created and A stays the parent. Level 2 differs, so Y is
	 * added under A.
	 */
	private void insertRow(
			Object[] currentRow, 
			Object[] previousRow, 
			final DimMember[] theParentMembers, 
			final int[][] theLevelNameColIdx, 
			final int[][][] theLevelKeyColIdx, 
			final boolean[] levelRowChanges)
	throws CubeException
	{
            Object theCurrentValue = null;
            // Once a level differs from the previous row, all deeper levels get new members
            boolean bFirstDifferentLevel = false;
            final int theLastLevel = mHierarchy.getNumOfLevels();
            DimMember.MemberKeys theCurrentMemberKeys = null;
            Object sCurrentValue = null;
            for (int j = 1; j < theLastLevel; j++)
            {
            	boolean bCurrentKeysCalculated = false;
            	boolean bPreviousKeysEqual = false;
                // With precomputed flags, a value is read only for levels that change; unchanged
                // levels create no member, so their values are not needed.
                if (levelRowChanges == null || levelRowChanges[j])
                {
                	theCurrentValue = currentRow[theLevelNameColIdx[0][j]];
                	// It's ok to have null because of ragged hierarchy.
                	if(theCurrentValue == null
                   	&& mHierarchy.isRagged() == false)
                	{
                		throw new CubeException.NullValueMember(
                				mCubeName,
                				mHierarchy.getName());
                	}
                }
                // Once a level differs, no further comparison is done: every deeper level is
                // treated as new.
                if (bFirstDifferentLevel == false)
                {
                	if (levelRowChanges == null) 
                	{
                		if (previousRow == null)
                		{
                			bFirstDifferentLevel = true;
                		}
                		else
                		{
                			// Two nulls count as the same member. A null on only one side counts
                			// as a change.
                			sCurrentValue = previousRow[theLevelNameColIdx[0][j]];
                			// The previous row has no value at this level
                			if(sCurrentValue == null)
                			{
                				// A new member is needed only if the current row has a value
                				if(theCurrentValue != null)
                				{
                					bFirstDifferentLevel = true;
                				}
                			}
                			else if(theCurrentValue == null)
                			{
                				// The current row has no value at this level
                				bFirstDifferentLevel = true;
                			}
                			else if(theCurrentValue.equals(sCurrentValue) == false)
                			{
                				bFirstDifferentLevel = true;
                			}
	           				else
	           				{
	           					// Keys are compared only when the names match, so two rows with
	           					// the same name but different keys still start a new member.
	           					theCurrentMemberKeys = getMemberKeys(currentRow, theLevelKeyColIdx[0][j]);
	           					bCurrentKeysCalculated = true;
	           					if(theCurrentMemberKeys.equals(getMemberKeys(previousRow,theLevelKeyColIdx[0][j])) == false)
	           					{
                                   bFirstDifferentLevel = true;
	           					}
	           					else
	           					{
	           						bPreviousKeysEqual = true;
	           					}
	           				}
                		}
                	}
                	else
                	{
                		// The flag flushRow computed for this row against its predecessor decides
                		// the level directly.
                		bFirstDifferentLevel =  levelRowChanges[j];
                	}
               	}
               	if(bFirstDifferentLevel)
               	{
	                // we have a new member at this level, so create a tuple node to title it.
	                DimMember theParentMember = theParentMembers[j - 1];               
	                // Get the last child added under the parent
	                DimMember theMember = theParentMember.getLastChild(null);
	                final String theMemberName;
	                // A null value becomes a null member. Only one is allowed under a parent,
	                // which is checked against the parent's most recently added child.
	                if (theCurrentValue == null)
	                {
	                	// Only one null member is allowed under a parent
	                	if(theMember != null && theMember.getIsNullMember() == true)
	                	{
	                		reportDuplicateRow(currentRow, j, theLevelNameColIdx);
	                	}
	                	theMemberName = null;
	                }
	                else
	                {
	                	theMemberName = StringValue.trimTrailing(theCurrentValue.toString()); 
	                	if (theMember != null
	                		&& theMemberName.equals(theMember.getName()))
	                	{
	                		if(bPreviousKeysEqual)
	                		{
	                			reportDuplicateRow(currentRow, j, theLevelNameColIdx);
	                		}
	                	}	                	
	                }
					// Keys already built during the comparison are reused rather than read again
					// from the row.
					if(bCurrentKeysCalculated == false)
					{
						theCurrentMemberKeys = getMemberKeys(currentRow, theLevelKeyColIdx[0][j]);
					}
	                mHierarchy.addMemberWithParent(theParentMember, theMemberName, theCurrentMemberKeys, j);
	                // The parent's last child is read back and stored for level j, so deeper
	                // levels of this row, and later rows, hang under it.
	                theParentMembers[j] = theParentMember.getLastChild(null);
	            }
            }
	}
	
	/**
	 * Copies the listed columns, in order, into a new key; for example, indexList {3, 5} gives the
	 * key {row[3], row[5]}.
	 */
	private DimMember.MemberKeys getMemberKeys(Object[] currentRow, int[] indexList)
	{
		final int theColumnCount = indexList.length;
		final Object[] theCurrentRekxKeysValues = new Object[theColumnCount];
		for(int i=0; i<theColumnCount; i++)
		{
			theCurrentRekxKeysValues[i] = currentRow[indexList[i]];
		}
        return new DimMember.MemberKeys(theCurrentRekxKeysValues);
	}
	/**
	 * Fills levelRowChanges by comparing the current row with the next one, in the same way
	 * insertRow compares it with the previous one. The first differing level and all deeper levels
	 * are flagged. It then flushes the members that will receive no more children, deepest first.
	 */
	private void flushRow(
			Object[] currentRow, 
			Object[] nextRow, 
			final DimMember[] theParentMembers, 
			final int[][] theLevelNameColIdx, 
			final int[][][] theLevelKeyColIdx, 
			final boolean[] levelRowChanges)
	throws CubeException
	{
		boolean bFirstDifferentLevel = false;
		// Mark the levels whose member changes between the current and the next row.
		int theLastLevel = mHierarchy.getNumOfLevels();
		
		Object theCurrentValue = null;
		Object sNextValue = null;
		for (int j = 1; j < theLastLevel; j++)
		{
			if(bFirstDifferentLevel == false)
			{
				theCurrentValue = currentRow[theLevelNameColIdx[0][j]];
				// With no next row, every level is about to close, so every level is flagged as
				// changed.
				if(nextRow == null)
				{
					levelRowChanges[j] = true;
				}
				else
				{
					sNextValue = nextRow[theLevelNameColIdx[0][j]];
					if(sNextValue == null)
					{
						// A null value is allowed only in a ragged hierarchy
						if(mHierarchy.isRagged() == false)
						{
							// The next row's null value is rejected here, before insertRow ever
							// sees it, unless the hierarchy is ragged.
							throw new CubeException.NullValueMember(
									mCubeName,
									mHierarchy.getName()
									);				
						}
                        if(theCurrentValue != null)
                        {
                        	levelRowChanges[j] = true;
                        }
                        else
                        {
                        	levelRowChanges[j] = false;
                        }
					}
					else if(theCurrentValue == null)
					{ 
						levelRowChanges[j] = true;
					}
					else if(theCurrentValue.equals(sNextValue) == false)
					{
						levelRowChanges[j] = true;
					}
					else
					{
						// Names are equal, so only a key difference can mark the level as changed.
						DimMember.MemberKeys theCurrentMemberKeys = getMemberKeys(currentRow, theLevelKeyColIdx[0][j]);
						DimMember.MemberKeys theNextMemberKeys = getMemberKeys(nextRow, theLevelKeyColIdx[0][j]);
						if(theCurrentMemberKeys.equals(theNextMemberKeys) == false)
						{
							levelRowChanges[j] = true;
						}
						else
						{
							levelRowChanges[j] = false;
						}
					}
	            }
				if(levelRowChanges[j])
				{
					bFirstDifferentLevel = true;
				}
			}
			else
			{
				// Below the first changed level every level changes too, since each of them has a
				// new parent.
				levelRowChanges[j] = true;
			}
		}
		// The leaf level, getNumOfLevels()-1, is left out of the flush, and the loop walks upward.
		// Example: getNumOfLevels() 4 gives levels 1 to 3; levels 2 and then 1 are flushed when
		// flagged.
		final int numOfLevels = theLastLevel - 2;
		for (int j= numOfLevels; j> 0; j--)
		{
			if (levelRowChanges[j] )
			{
				DimMember theParentMember = theParentMembers[j];
				mHierarchy.flushCacheUnit(theParentMember);
			}

		}
		if(nextRow == null)
		{
			// After the last row the root itself is flushed, followed by the hierarchy's
			// post-processing.
			DimMember topLevelMember = theParentMembers[0];
		
			// For the top level, flush the tree.
			mHierarchy.flushCacheUnit(topLevelMember);

			// Last row is processed. 
			// Normal clean up here
			mHierarchy.postProcessPartialCaching();
		}
	}
	
	/**
     * Pulls property data for a specific level (via Dimension and level index parms).
     *
     * @param conn JDBC connection.
     * @param dimension Cube Definition Dimension object.
     * @param levelIdx Index to level entry.
     * @param dest DimLevel data object.
     */
    private void fetchMemberProperties(IJDBCConnection conn, 
                                                      CubeDefinition.Dimension dimension, 
                                                      int levelIdx,
                                                      DimLevel dest)
    throws CubeException
    {
        // The property count comes from the level's property names; with none, no query is run.
        final int theProps = dest.getPropertyNames().length; 

        if (theProps == 0)
           return;  // nothing to do.

         LevelPropertySQLGenerator generator = 
                 new LevelPropertySQLGenerator(dimension, levelIdx, dimension.getLevel(dest.getGeneration()));
          
          CubeRepositoryFactory
          .instance()
          .logMessage(
                  2, 
                  CubeMessage.getFormattedString(
                          "CMP_GENERATED_SQL",
                          mCubeInstance.getName(),
                          generator.getSQL())
                  );
          
          JDBCResultSet rs = conn.executeCursorQuery(generator.getSQL()); 
          // Each result row holds the level's key columns first and then the property columns.
          // Example: 2 keys and 3 properties give a five-slot buffer, with the properties in slots
          // 2 to 4.
          int keyCols = dest.getLevelDefinition().getNumLevelKeys();
          
          assert generator.getNumAttributeColumns() == theProps;
          Object[] values = new Object[keyCols + theProps];
          
          int[] types =rs.getColumnTypes();
          int propTypes[] = new int[theProps];
          // The property column types are those after the key columns, recorded once for the
          // level.
          System.arraycopy(types, keyCols, propTypes, 0, theProps);
          dest.setPropertyTypes(propTypes);

          while (rs.hasMoreRows()) {
              // grab the key part first:
              rs.getNextRow(values, true); // true --> verifyRow
              
              // New arrays are made for every row because they are kept in the level's property
              // map, while the values buffer is overwritten on the next read.
              Object[] keyValues = new Object[keyCols];
              Object[] propValues = new Object[theProps];

              int key = 0;
              for (key = 0; key < keyCols; key++) {
                  keyValues[key] = (values[key] != null) ? values[key] : null ;
              }

              // get property values
              System.arraycopy(values, keyCols, propValues, 0, theProps);
              
              dest.addPropertyToKeyMap(new DimMember.MemberKeys(keyValues), propValues);
          } // end of while row by row.
     }

	/**
	 * Pulls member property data for a recursive hierarchy (via a Dimension object ref).
	 * The data is attached to the member found by the key of each row.
	 *
	 * @param conn The JDBC connection.
	 * @param dimension Cube Definition info for Dimension.
	 */
	private void fetchMemberPropertiesRecursiveDeployment(
		final IJDBCConnection conn, 
		final CubeDefinition.Dimension dimension
	)
	throws CubeException
	{
		// In a recursive hierarchy every level shares the dimension's one property list and the
		// same property types.
		final String[] propertyList =
			dimension.getMemberAttributeList();
		final int theProps =
			propertyList.length;
		if ( theProps == 0 )
		{
			return;
		}
		final LevelPropertySQLGenerator generator = 
			new LevelPropertySQLGenerator(dimension);
		final String propertySQL =
			generator.getSQL();
		  
		CubeRepositoryFactory
		.instance()
		.logMessage(
			2, 
			CubeMessage.getFormattedString(
				"CMP_GENERATED_SQL",
				mCubeInstance.getName(),
				propertySQL
				)
			);
		final JDBCResultSet rs =
			conn.executeCursorQuery(propertySQL);
		final int keyCols =
			generator.getNumLevelColumns();
		// just double checking...
		assert
			generator.getNumAttributeColumns() == theProps
			;
		final Object[] values =
			new Object[keyCols + theProps];
		final int[] types =
			rs.getColumnTypes();
		final int propTypes[] = new int[theProps];
		System.arraycopy(types, keyCols, propTypes, 0, theProps);
		final DimLevel[] levels =
			mHierarchy.getLevels(true);
		for (int i = 1, lCount = levels.length; i < lCount; i++) {
			final DimLevel level =
				levels[i];
			level.setPropertyNames(propertyList);
			level.setPropertyTypes(propTypes);
		}

		while ( rs.hasMoreRows() )
		{
			// grab the key part first:
			rs.getNextRow(values, true); // true --> verifyRow
			final Object[] keyValues =
				new Object[keyCols];
			// Only the first column forms the lookup key, which matches the single-column keys the
			// members were added with.
			keyValues[0] = (values[0] != null) ? values[0] : null ;
			final DimMember.MemberKeys theMemberKeys = new DimMember.MemberKeys(keyValues);
			final DimMember theDimMember =
				(DimMember) mHierarchy.getRecursiveMemberKeyMap().get(theMemberKeys);
			// Rows whose key matches no loaded member are skipped rather than treated as errors.
			if ( null == theDimMember )
			{
				// no member has these keys
				continue;
			}
			final Object[] propValues =
				new Object[theProps];
			// get property values
			System.arraycopy(values, keyCols, propValues, 0, theProps);
			// Hang property values on the member with these keys:
			theDimMember.setPropertyValues(propValues);
		} // end of while row by row.
	}
	
	/**
     * get any exception thrown in our thread.
     */
    protected Throwable getException() {
       // Null if run finished without throwing, and also null before run has finished, so read it
       // only after the done flag is set.
       return mThrown;
    }

  }
