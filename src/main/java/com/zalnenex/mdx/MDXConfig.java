package com.zalnenex.mdx;

import com.zalnenex.mdx.executor.ExecutionContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;

/* This class includes several static members that hold configuration parameters for AbxCube.
 * These parameters are configured by means of reading the mdx.config file. This is similar to
 * setting system properties. 
 */

public class MDXConfig {
	
	/**
	 * All settings are static, so they are shared by every cube and query in the JVM, and each
	 * load overwrites them.
	 */
	public static boolean debug = false;
	public static PrintStream out;
        public static PrintStream sqlOut = null;
	public static boolean DebugMemberCache = false;
	public static boolean DebugMemberCacheIndex = false;
	public static boolean ReuseMemberCacheFiles = false;
	/**
	 * These cache fields stay 0 until loadCacheConfigProperties runs; each call then resets every
	 * one of them, either from a system property or from its default.
	 */
	public static int MemberCacheIndexBlockSize;
	public static int IndexNumBucketEntries;
	public static int IndexCacheMaxBlocks;
	public static int IndexCacheShrinkSize;
	public static boolean IndexCacheShrink;
	public static int IndexCacheSizeScaleFactor;
	public static int MemberCacheTimeout;


	public static boolean mFetchCubeletSiblingsForWhereClauseDims = false;

   /**
    * Loaded from the file once, then reused by every later loadConfigProperties call.
    */
   private static Properties configProperties = null;

    public static DebugOutput debugOut = null;

    public static final String PROP_MEMBERSCACHEROOTDIR = "MemberCacheRootDir";
    public static final String PROP_STRINGSORTORDER = "CubingStringSortOrder";
    public static final String PROP_STRINGSORTORDER_CODEPOINTCOMPARE = "CubingStringSortOrder_CodePointCompare";
    public static final String PROP_STRINGSORTORDER_IGNORECASE = "CubingStringSortOrder_IgnoreCase";
    public static final String PROP_STRINGSORTORDER_FOLDOPTION = "CubingStringSortOrder_FoldOption";

    /* Class for controlling the maximum number of union all queries, used in generating sql. The 
       default value is set to 200.
    */ 
    private static int SQLGEN_BATCH_SIZE = 200;

    /*
        The JDBC fetch size. If no value is specified, use the datasource's defaults.
    */
    private static int JDBC_FETCH_SIZE = -1;
    
    /**
     *  Whether to use expression caching, defaulting to false.
     */
    private static boolean USE_EXPRESSION_CACHE = false;
    
    /**
     * Default block size of the index cache.
     */
    private static int MEMBERCACHE_IDX_BLOCKSIZE = 8*1024;
    
    /**
     * Default number of entries for init in the index cache initialization.
     */
    private static int MEMBERCACHE_IDX_INITSIZE = 16;

    /**
     * The increments to the number of entries in the index cache when it needs 
     * to exceed its maximum size.
     */
    private static int MEMBERCACHE_IDX_EXTSIZE = 16;

    /**
     * The default number of entries in each bucket of the index hash table.
     */
    private static int IDX_NUMBUCKET_ENTRIES = 350;

    /**
     * The default scale factor ( 10 ), by which the cacheSize grows 
     * ( by a factor of 1/10), every time the maximum size is reached in the
     * cache map.
     */
    private static int IDX_CACHESIZE_SCALE_FACTOR = 10;
    
    /**
     * The default member cache timeout 120 seconds.
     */
    private static int MEMBER_CACHE_TIMEOUT = 120000;

    public static final int VALUE_UNINITIALIZED = -1;
	
	public static Properties loadConfigProperties(ExecutionContext context)
	{
		// Runs on every call, so system property settings are re-read even when the file is
		// already cached.
		setConfigProperties();
   		if (configProperties != null) {
   			if (configProperties.getProperty("STATS_LEVEL") != null) // the level of each query's own statistics
   				processConfigProperties(new Properties() {{ setProperty("STATS_LEVEL", configProperties.getProperty("STATS_LEVEL")); }}, context);
      		return configProperties;
   		}
		// Assigned before loading, so after a missing file or read error the empty or partial
		// result is cached and the file is never read again.
		configProperties = new Properties();
		try{
			configProperties.load(new FileInputStream(getConfigPropertiesFile()));
		}
		catch(FileNotFoundException fnfe){
		}
		catch(IOException ioe){
			System.out.println("ERROR: Could not read the configuration parameters from the file! - "+ioe);
		}
		processConfigProperties(configProperties, context);
		return configProperties;
	}

	private static String getConfigPropertiesFile(){
 		// Without project.home the file is "mdx.config" in the working directory; "/opt/app" gives
 		// "/opt/app/mdx.config".
 		String filePre = System.getProperty("project.home");
 		String relPath = "";
 		if(filePre != null){
 			relPath = filePre.endsWith("/") ? filePre : filePre + "/";
 		}
 		String fileName = relPath + "mdx.config"; 
 		return fileName;
	}

	public static void processConfigProperties(Properties cProperties, ExecutionContext context) {
		// Keys and values must match exactly, including case; unknown keys are ignored. keySet()
		// and get() skip any defaults chained to the Properties object.
		Iterator iter = cProperties.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			String value = (String)cProperties.get(key);
			if(key.equals("DEBUG")) {
				if(value.equals("ON")) {
					debug = true;
					try {
						// Opening without append truncates the debug file every time DEBUG=ON is
						// processed.
						FileOutputStream  fos = new FileOutputStream("abxcube.debug");
						out = new PrintStream(fos);
					} catch (Exception x) {
						System.out.println("Exception opening debugfile: " + x.getMessage());
					}
					out.println("============New Query================");
				}
			} else if (key.equals("STATS_LEVEL")) {
               StatsInfo statsInfo = context.getStatsInfo();
               assert(statsInfo != null);
                // Any other STATS_LEVEL value leaves the context's level unchanged.
                if (value.equals("NONE")) {
                    statsInfo.setStatsLevel(0);
                } else if (value.equals("MDX")) {
                    statsInfo.setStatsLevel(4);
                } else if (value.equals("FULL")) {
                   statsInfo.setStatsLevel(31);
                }
            } else if (key.equals("DEBUG_SQL")) {
                String debugFile = value;
                try {
                    // Append mode, so SQL output from earlier runs is kept.
                    FileOutputStream fos = new FileOutputStream(debugFile, true);
                    sqlOut = new PrintStream(fos);
                } catch (Exception x) {
                    System.out.println("Exception opening sql output file: " + x.getMessage());
                }
                sqlOut.println("\n");
			}
		}
	}

	public static void setConfigProperties() {

		// set configuration parameters for DEBUG
		String dProp = System.getProperty("DEBUG");
		if (dProp != null) {
			if(dProp.equals("ON")) {
				debug = true;
				// Each DEBUG=ON call replaces the DebugOutput, discarding earlier counts.
				MDXConfig.debugOut = new DebugOutput();
				// write the debug out to a separate file
				try {
					FileOutputStream  fos = new FileOutputStream("abxcube.debug");
					out = new PrintStream(fos);
				} catch (Exception x) {
					System.out.println("Exception opening debugfile: " + x.getMessage());
				}
				out.println("=============New Query=================");
			}
		}
		
		// Integer.getInteger returns null for an absent or non-numeric value, and values outside 1
		// to Integer.MAX_VALUE - 1 are ignored, so SQLGEN_BATCH_SIZE keeps its previous value (200
		// initially).
		Integer bsize = Integer.getInteger("SqlGenBatchSize");
      	if (bsize != null && (bsize.intValue() > 0) && (bsize.intValue() < Integer.MAX_VALUE)) {
      	    SQLGEN_BATCH_SIZE = bsize.intValue();   
      	}

		Integer fsize = Integer.getInteger("JDBCFetchSize");
      	if (fsize != null && (fsize.intValue() > 0) && (fsize.intValue() < Integer.MAX_VALUE)) {
      	    // -1 means no fetch size is set, so the datasource default applies.
      	    JDBC_FETCH_SIZE = fsize.intValue();   
      	}

         // True only when the property equals "true", ignoring case; any other value resets the
         // flag to false.
         USE_EXPRESSION_CACHE = Boolean.getBoolean("UseExpressionCache");

	}

	/**
	 * Load the cache configuration properties set on the command line for
	 * the memberCache pertaining to this cube.
	 *
	 * These are also used during refresh cube.
	 *
	 */
	public static void loadCacheConfigProperties(CubeDefinition definition) {

		// set the configuration parameters for cache related settings
		String cacheDebug = System.getProperty("DebugMemberCache");
		// For these flags only presence matters: any value, even "false", turns them on.
		// ReuseMemberCacheFiles is only ever set true on the definition, never cleared here.
		if (cacheDebug != null) {
			DebugMemberCache = true;
		} else {
			DebugMemberCache = false;
		}
		
		String indexDebug = System.getProperty("DebugMemberCacheIndex");
		if (indexDebug != null) {
			DebugMemberCacheIndex = true;
		} else {
			DebugMemberCacheIndex = false;
		}
		String reuseFiles = System.getProperty("ReuseMemberCacheFiles");
		if(reuseFiles != null) {
			definition.setReuseMemberCacheFiles(true);
		}

		/*
			the default memberCacheIndexBlockSize is used if no valid
			system property is specified.
		*/
		Integer memberCacheIndexBlockSize = Integer.getInteger("MemberCacheIndexBlockSize");
		if (memberCacheIndexBlockSize != null) {	
			// Must be a multiple of 1024 from 1024 to 65536: 4096 is accepted, while 5000 falls
			// back to 8192.
			if ((memberCacheIndexBlockSize.intValue() >= 1024) && 
			    (memberCacheIndexBlockSize.intValue() <= 65536) && 
			    (memberCacheIndexBlockSize.intValue() % 1024 == 0)) 
			{
				MemberCacheIndexBlockSize = memberCacheIndexBlockSize.intValue();
			} else {
				System.err.println("Warning: Invalid block size supplied: " +
				    memberCacheIndexBlockSize.intValue() +
				    ", using the default value: " 
				     + MEMBERCACHE_IDX_BLOCKSIZE);
				MemberCacheIndexBlockSize = MEMBERCACHE_IDX_BLOCKSIZE;
			}
		} else {
			MemberCacheIndexBlockSize = MEMBERCACHE_IDX_BLOCKSIZE;
		}

		/*
		  The default number of bucket for each entries in the hash table.
		*/
		Integer idxNumBucketEntries = Integer.getInteger("IndexNumBucketEntries");
		if (idxNumBucketEntries != null) {
			if ((idxNumBucketEntries.intValue() > 0) &&
			    (idxNumBucketEntries.intValue() <= Integer.MAX_VALUE)) {
				IndexNumBucketEntries = idxNumBucketEntries.intValue();
			} else {
				System.err.println("Warning: Invalid num bucket entries supplied: " +
				    idxNumBucketEntries.intValue() +
				    ", using the default value: "
				     + IDX_NUMBUCKET_ENTRIES); 
				IndexNumBucketEntries = IDX_NUMBUCKET_ENTRIES;
			}
		} else {
			IndexNumBucketEntries = IDX_NUMBUCKET_ENTRIES;
		}

		/**
		 * The number of maximum blocks stored in the map before it is flushed to disk.
		 */
		Integer indexCacheMaxBlocks = Integer.getInteger("IndexCacheMaxBlocks");
		if (indexCacheMaxBlocks != null) {
			// Zero is accepted here, unlike the other limits. -1 marks an unset or negative value.
			if ((indexCacheMaxBlocks.intValue() >= 0) && 
			    (indexCacheMaxBlocks.intValue() <= Integer.MAX_VALUE)) {
				IndexCacheMaxBlocks = indexCacheMaxBlocks.intValue();
			} else {
				System.err.println("Warning: Invalid max blocks for index cache: " +
				    indexCacheMaxBlocks.intValue() +
				    ", using the default value: "
				     + -1);
				IndexCacheMaxBlocks = -1;
			}
		} else {
			IndexCacheMaxBlocks = -1;
		}

		/**
		 * The number of blocks to remove when mIndexCacheRegions is
		 * greater than IndexCacheMaxBlocks
		 */
		Integer indexCacheShrinkSize = Integer.getInteger("IndexCacheShrinkSize");
		if (indexCacheShrinkSize != null) {
			// Zero or negative values fall back to -1, which is the same value as when the
			// property is absent.
			if ((indexCacheShrinkSize.intValue() > 0) && 
			    (indexCacheShrinkSize.intValue() <= Integer.MAX_VALUE)) {
				IndexCacheShrinkSize = indexCacheShrinkSize.intValue();
			} else {
				System.err.println("Warning: Invalid shrink size for index cache: " +
				    indexCacheShrinkSize.intValue() +
				    ", using the default value: "
				     + -1);
				IndexCacheShrinkSize = -1;
			}
		} else {
			IndexCacheShrinkSize = -1;
		}
		
		Integer idxCacheSizeScaleFactor = Integer.getInteger("IndexCacheSizeScaleFactor");
		if (idxCacheSizeScaleFactor != null) {
			if ((idxCacheSizeScaleFactor.intValue() > 0) &&
			    (idxCacheSizeScaleFactor.intValue() <= Integer.MAX_VALUE)){
			    IndexCacheSizeScaleFactor = idxCacheSizeScaleFactor.intValue();
			} else {
				System.err.println("Warning: Invalid cache size scale factor for index cache: " +
				    idxCacheSizeScaleFactor.intValue() +
				    ", using the default value: "
				     + IDX_CACHESIZE_SCALE_FACTOR);
				IndexCacheSizeScaleFactor = IDX_CACHESIZE_SCALE_FACTOR;
			}
		} else {
			IndexCacheSizeScaleFactor = IDX_CACHESIZE_SCALE_FACTOR;
		}

		/**
		 *  Whether the regions should be shrinked at a flush.
		 *  Note is is related to the IndexCacheMaxBlocks property.
		 */
		String indexCacheShrink = System.getProperty("IndexCacheShrink");
		if (indexCacheShrink != null) {
			IndexCacheShrink = true;
		} else {
			IndexCacheShrink = false;
		}

		/**
		 * The member cache timeout value.
		 */		
		Integer memberCacheTimeout = Integer.getInteger("MemberCacheTimeout");
		if (memberCacheTimeout != null) {
			if ((memberCacheTimeout.intValue() > 0) &&
			    (memberCacheTimeout.intValue() <= Integer.MAX_VALUE)) {
				MemberCacheTimeout = memberCacheTimeout.intValue();
			} else {
				System.err.println("Warning: Invalid cache timeout value: " +
				    memberCacheTimeout.intValue() +
				    ", using the default value: "
				     + MEMBER_CACHE_TIMEOUT);
				MemberCacheTimeout = MEMBER_CACHE_TIMEOUT;
			}
		} else {
			MemberCacheTimeout = MEMBER_CACHE_TIMEOUT;
		}

		/*
			If true, retrieve all cube-let data for all values in the role-up
			path of dimension members present in the cube query's WHERE clause slicer.
			
			If false, retrieve only the cube-let data for the values in the WHERE clause slicer.
		*/
		String fetchKeys = System.getProperty("FetchCubeletSiblingsForWhereClauseDims");
		if (fetchKeys != null) {
			mFetchCubeletSiblingsForWhereClauseDims = true;
		} else {
			mFetchCubeletSiblingsForWhereClauseDims = false;
		}

         // Also read by setConfigProperties, so calling either method refreshes this flag.
         USE_EXPRESSION_CACHE = Boolean.getBoolean("UseExpressionCache");
	}
	public static int getSqlGenBatchSize() {
		return SQLGEN_BATCH_SIZE;
	}

	public static int getJdbcFetchSize() {
		return JDBC_FETCH_SIZE;
	}

	public static int getIndexBlockSize() {
		return MemberCacheIndexBlockSize;
	}
	public static int getIndexInitSize() {
		// The initial and extension sizes are fixed and have no system property.
		return MEMBERCACHE_IDX_INITSIZE;
	}
	public static int getIndexExtSize() {
		return MEMBERCACHE_IDX_EXTSIZE;
	}

        /**
         * The number of hash buckets for storing entries in the hash map.
         */
        public static int getIndexNumBucketEntries() {
            return IndexNumBucketEntries;
        }

       /*
	* The maximum number of blocks stored in the map before it gets flushed
	*/  
	public static int getIndexCacheMaxBlocks() {
	    return IndexCacheMaxBlocks;
	}

       /*
         * The number of entries to remove when number of entries in mIndexCacheRegions
         * grow beyond IndexCacheMaxBlocks.
        */ 
        public static int getIndexCacheShrinkSize() { 
            return IndexCacheShrinkSize;
        }
        public static boolean indexCacheShrink() { 
            return IndexCacheShrink;
        }

        public static int getIdxCacheSizeScaleFactor() {
            return IndexCacheSizeScaleFactor;
        }
       /* 
        * The member cache timeout value.
        */
        public static int getMemberCacheTimeout(){
            return MemberCacheTimeout;
        }

	/*
		If true, retrieve all cube-let data for all values in the role-up
		path of dimension members present in the cube query's WHERE clause slicer.
		
		If false, retrieve only the cube-let data for the values in the WHERE clause slicer.
	*/
	public static boolean fetchCubeletSiblingsForWhereClauseDims() {
		return mFetchCubeletSiblingsForWhereClauseDims;
	}

        /**
         * Returns true if expressions caching is enabled, false if not.
         */
        public static boolean useExpressionCache() {
            return USE_EXPRESSION_CACHE;
        }
        
    static Class mdxConfigClass;
    
    /**
	 * Loads a class of the given name via the static method
	 * Class.forName(...), wrapping a ClassNotFoundException in a throw of 
	 * NoClassDefFoundError.
	 * @param name
	 */
    static Class classForName(String name){
    	// A ClassNotFoundException becomes NoClassDefFoundError. The outer catch passes every
    	// throwable on unchanged, without declaring checked types.
    	try {
    		try {
    			return Class.forName(name);
    		} catch (ClassNotFoundException e) {
    			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    		}
    	} catch (Throwable t){
    		throw MDXConfig.rethrow(t);
    	}
    }
    
    /**
     * The cast to T is erased, so a checked Throwable escapes undeclared. It never returns; the
     * RuntimeException return type lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
        throw (T) t;
    }

}
