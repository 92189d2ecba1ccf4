/*
 * Holds the in-memory model of one cube: a measures hierarchy plus one DimHierarchy per dimension,
 * all registered in a symbol table, together with a cubelet data cache and, when a member cache
 * limit is set, a common member cache and an optional index. The constructor only builds the empty
 * structure from the CubeDefinition. buildMemberHierarchy then loads dimension members, either
 * from scratch or by reusing member cache files. After that, postProcessBuildMemberHierarchy
 * creates the common cache, resolves calculated members and sets default members.
 * refreshDimensionCaches tears this state down and repeats the full sequence.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.compiler.IdentifierSpecification;
import com.zalnenex.mdx.compiler.ScopedMetadata;
import com.zalnenex.mdx.compiler.VerificationContext;
import com.zalnenex.mdx.compiler.parser.MDXParser;
import com.zalnenex.mdx.compiler.parser.ParseException;
import com.zalnenex.mdx.executor.ExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CubeCache extends AbstractCubeSymbol
{
    /**
     * Set from the definition in initialize; it feeds the unique name, the log messages and the
     * repository lookup in getCubeInstance.
     */
    private String cubeName;

    public String toString()
    { 
        String dimString = "Cube: " + cubeName + "\n";
        dimString += "Measures:\n" + measures.toString() +  "\n";
        for (int i = 0; i < dimensions.length; ++i)
        {
            dimString += dimensions[i].toString();
        }
        return     dimString;
    }
    
    /**
     * Return a string with the statistics of the amount of data cached in
     * this cube
     */
    public String getCacheStatisticsAsString() {
        return cubeletCache.getCacheStatisticsAsString();
    }


    /**
     * Can run more than once, because refreshDimensionCaches calls it again, so every field is
     * rebuilt here rather than in the constructor. Symbols are added in a fixed order: measures
     * first, then each dimension, then the cube itself.
     */
    private void initialize(CubeDefinition cubeDef) throws CubeException
    {
    	MDXConfig.loadCacheConfigProperties(cubeDef);
        symTable = new CubeSymbolTable(this);
        cubeName = cubeDef.getCubeName();
        this.cubeDef = cubeDef;
        // Minus one means no member cache limit. Every later "maxDimMembers >= 0" check relies on
        // this to decide whether a common cache, private contexts and an index exist.
        maxDimMembers = -1;
        cubeletCache = new CubeletCache(cubeName);


        // When the size limit is disabled, the cubelet cache is left as it was constructed.
        if (cubeDef.getMaxCacheSizeEnabled())
        {
            cubeletCache.setMaxCacheSize(cubeDef.getMaxCacheSize());
        }

        if (cubeDef.getMaxMembersCacheSizeEnabled())
        {
            maxDimMembers = cubeDef.getMaxMembersCacheSize();
        }

        measures = new DimHierarchy(cubeDef, this);
        addSymbol(measures);
        int numDims = cubeDef.getNumDimensions();
        dimensions = new DimHierarchy[numDims];
        // Any value of the DisableCacheIndex system property, even an empty one, suppresses the
        // index. So does leaving the member cache limit disabled.
        if ((maxDimMembers >= 0)  && (System.getProperty("DisableCacheIndex") == null))
        {
            mCubeCacheIdxHandle  = new CubeCacheIndexHandle(this);
        } else
        {
            mCubeCacheIdxHandle  = null;
        }
        for (int i = 0; i < numDims; ++i)
        {
            CubeDefinition.Dimension dim = cubeDef.getDimension(i);
            DimHierarchy dimHier = new DimHierarchy(dim, this, i);
            dimensions[i]= dimHier;
            addSymbol(dimHier);
        }
        addSymbol(this);
        // Measures take the number after the last regular dimension. With three dimensions
        // numbered 0 to 2, measures become number 3.
        measures.setDimNumber(numDims);


        // Both are reset so that a refresh starts empty. They are created again only in
        // postProcessBuildMemberHierarchy.
        mCubeCacheCommon = null;
        mGlobalScopedMetadata = null;
    }
    /**
     * Called from postProcessBuildMemberHierarchy only after the dimension member tables exist.
     * With no limit set, mCubeCacheCommon stays null.
     */
    private void initializeCommonCache() throws CubeException
    {

        if (maxDimMembers >= 0)
        {
            mCubeCacheCommon = new CubeCacheCommon(this);
            mCubeCacheCommon.initialize();
        }
    }

    /**
     * Closes the index handle but keeps the reference. The common cache is terminated and nulled,
     * so getDefaultCacheContext returns null until it is built again.
     */
    public void terminateCommonCache() throws CubeException
    {
        if (mCubeCacheIdxHandle != null)
        {
            mCubeCacheIdxHandle.close();
        }
        if ((maxDimMembers >= 0) && (mCubeCacheCommon != null))

        {
            mCubeCacheCommon.terminate();
            mCubeCacheCommon= null;
        }
    }

    /**
     * Returns null whenever the limit is disabled. It also returns null between initialize and
     * postProcessBuildMemberHierarchy.
     */
    public CubeCacheCommon getCommonCache()
    {
        if (maxDimMembers >= 0)
        {
            return mCubeCacheCommon;
        }
        return null;
    }



    /**
     * When the limit is set, this requires the common cache to exist already, because
     * mCubeCacheCommon is dereferenced without a check. When the limit is disabled it returns
     * null.
     */
    public CubeCacheContext openPrivateCacheContext(boolean isTemp, boolean nofile)
    {
        if (maxDimMembers >= 0)
        {
            return mCubeCacheCommon.producePrivateCache ( isTemp, nofile);
        }
        return null;
    }

    /**
     * Null contexts and the default context are never destroyed; only private contexts are passed
     * to destroy.
     */
    public void closePrivateCacheContext(CubeCacheContext ccc)  throws CubeException
    {
        if ( (ccc != null)  && (ccc !=  getDefaultCacheContext() ))
        {

            ccc.destroy( true);
        }
    }

    // default cache context

    public CubeCacheContext getDefaultCacheContext()
    {
        // Null whenever no common cache exists. Callers such as lookupSymbol(path) then pass a
        // null context on.
        if (mCubeCacheCommon == null)
        {
            return null;
        }
        return mCubeCacheCommon.getDefaultCacheContext();
    }
    public boolean isDefaultCache(CubeCacheContext ccc)
    {
        if (mCubeCacheCommon == null)
        {
            return false;
        }
        return mCubeCacheCommon.isDefaultCache(ccc);
    }
    /**
     * Drops the pins of a private context but, unlike closePrivateCacheContext, does not destroy
     * it.
     */
    public void releasePrivateCacheContext(CubeCacheContext ccc)  throws CubeException
    {
        if ( (ccc != null)  && (ccc !=  getDefaultCacheContext() ))
        {
            ccc.releaseAllPins();
        }
    }

    public CubeCacheUnit produceCacheUnit(DimMember dm)
    {
        return new CubeCacheUnit( this,  dm);
    }

    /**
     * A no-op for a null context or the default context, so pinning matters only for private
     * contexts.
     */
    public void pinPrivateCacheUnit(CubeCacheContext ccc, CubeCacheUnit cu)
    throws CubeException
    {
        if ( (ccc != null) && (ccc !=  getDefaultCacheContext()))
        {
            cu.resolve( ccc);
        }
    }

    /**
     * The DimMember overload pins by fixing the member's children in the context instead of
     * resolving a cache unit.
     */
    public void pinPrivateCacheUnit(CubeCacheContext ccc, DimMember dm)
    throws CubeException
    {
        if ( (ccc != null) && (ccc != getDefaultCacheContext()))
        {
            ccc.fixChildren( dm);
        }
    }

    public void unpinPrivateCacheUnit(CubeCacheContext ccc, CubeCacheUnit cu)
    throws CubeException
    {
        if ( (ccc != null) && (ccc != getDefaultCacheContext()))
        {
            cu.release( ccc);
        }
    }

    /**
     * Unlike the other pin and unpin methods, this has no null or default-context check, so the
     * caller must pass a non-null context.
     */
    public void unpinPrivateCacheUnit(CubeCacheContext ccc, DimMember dm)
    throws CubeException
    {
        ccc.unfixChildren( dm);
    }


    /**
     * No members are loaded here; buildMemberHierarchy must be called before lookups can find
     * dimension members.
     */
    public CubeCache(CubeDefinition cubeDef) throws CubeException
    {
        initialize(cubeDef);
    }
    public void addSymbol(DimMember dm, CubeCacheUnit cu ) throws CubeException
    {
        symTable.addSymbol( dm,  cu);
    }

    public void addSymbol(AbstractCubeSymbol sym)
    {
        symTable.addSymbol( sym);
    }


    public AbstractCubeSymbol lookupSymbol(CubeCacheContext ccc, String[] path)
    throws CubeException
    {
        return lookupSymbol(ccc, path, false);
    }
    /**
     * Resolves through the default context, which is null when there is no common cache.
     */
    public AbstractCubeSymbol lookupSymbol(String[] path)
    throws CubeException
    {
        return lookupSymbol(this.getDefaultCacheContext(), path, false);
    }
    public AbstractCubeSymbol lookupSymbol(CubeCacheContext ccc, String[] path, boolean dynamicCalc)
    throws CubeException
    {
        return symTable.lookupSymbol( ccc, path, dynamicCalc);
    }

    public CubeSymbolTable getSymbolTable()
    {
        return symTable;
    }
    public ScopedMetadata getGlobalScopedMetadata()
    {
        return mGlobalScopedMetadata;
    }
    
    public DimHierarchy[] getDimensions()
    {
        return dimensions;
    }

    public DimHierarchy getMeasures()
    {
        return measures;
    }

    public CubeAddress getRootCubeAddress()
    {
        // Holds one ordinal per regular dimension, with measures excluded. For three dimensions
        // the address is [0,0,0]. New Java int arrays are already zero-filled.
        int[] ordinals = new int[dimensions.length];
        for (int i = 0; i < ordinals.length; ++i)
            ordinals[i] = 0;
        return new CubeAddress(ordinals);
    }

    public CubeletCache getCubeletCache()
    {
        return cubeletCache;
    }

    public ResultIterator lookupCubelets(Set cis, ICubeletFaultHandler fh, ExecutionContext context) throws CubeException
    {
        return cubeletCache.lookupCubelets(cis, fh, context);
    }

    /**
     * Clears only cubelet data; dimension members are left in place.
     */
    public void clearCache() throws InterruptedException
    {
        cubeletCache.reinitializeCache();
    }
    // clear the cubelets and dimension members

    public void clearDataAndMemberCache()
    throws InterruptedException, CubeException
    {
        clearCache();
        clearMemberCache();
    }

    // clear only dimension members
    public void clearMemberCache()
    throws CubeException
    {
        // With no common cache, only the index part is cleared here.
        CubeCacheContext cntx = getDefaultCacheContext();
        if (cntx != null) cntx.clearCommonCache();
        if (mCubeCacheIdxHandle != null)
        {
            mCubeCacheIdxHandle.clearIndexCache();
        }
    }	

    /**
     * The order is: drop cubelets, terminate the common cache and close the index, rebuild all
     * structure from the new definition, then load members. It always loads members from scratch,
     * never reuses files, and skips the member-count logging done by buildMemberHierarchy.
     */
    public void refreshDimensionCaches(CubeDefinition cubeDef, CubeInstance cube) throws InterruptedException, CubeException
    {
        cubeletCache.reinitializeCache();
        terminateCommonCache();
        initialize(cubeDef);
        handleBuildMemberHierarchy(cube);
    } 

    public long getMaxMembersCacheSize() 
    {
        return this.maxDimMembers;
    }

  
    /**
     * The reuse path skips loading dimension members and goes straight to post-processing. Either
     * path ends with the common cache, calculated members and defaults in place.
     */
    public void buildMemberHierarchy(CubeInstance c) 
    throws InterruptedException, CubeException
    {
     if ( reuseMemberCacheFiles() )
     {
         postProcessBuildMemberHierarchy(c);
     } else
     {	
         handleBuildMemberHierarchy(c);
     }

        // Summed as a long so that many large per-dimension int counts cannot overflow. Dimensions
        // with 10 and 25 members log 35. Measures are not counted.
        long cubeMembers = 0;
        int[] dimMembers = new int[dimensions.length];
        for (int i = 0; i < dimensions.length; ++i)
        {
            dimMembers[i] = dimensions[i].getMemberCount();
            cubeMembers += dimMembers[i];
        }
            
        CubeRepositoryFactory.instance().logMessage(4, getNumCubeMembersString(cubeName, cubeMembers));

        for (int i = 0; i < dimensions.length; ++i)
        {
           CubeRepositoryFactory.instance().logMessage(2, getNumDimMembersString(dimensions[i].getUniqueName(), dimMembers[i]));
        }
    }


    /**
     * Starts one thread per dimension before joining any of them, so all dimensions load
     * concurrently. If the caller is interrupted while waiting, the remaining threads are not
     * joined.
     */
    private void handleBuildMemberHierarchy(CubeInstance c ) 
       throws CubeException
    {


        Thread []threads = new Thread[dimensions.length]; 
        DimMemberInitializer[] runs = new DimMemberInitializer[dimensions.length];
        // Names with non-ASCII characters are replaced by numbered placeholders before they go
        // into thread names.
        String uncSafeCubeName = getSafeName(cubeDef.getCubeName(), "safe cube name");
        String uncSafeThreadName = getSafeName(Thread.currentThread().getName(), "safe thread name");

        for (int i = 0; i < dimensions.length; ++i)
        {
            runs[i] = new DimMemberInitializer(uncSafeCubeName,  c, dimensions[i]);
            String uncSafeDimensionName = getSafeName(dimensions[i].getName(), "safe dimension name");


            // use the thread name to debug
            threads[i] = new Thread(runs[i], uncSafeThreadName + " Cube/Dim " + uncSafeCubeName + "/" + uncSafeDimensionName);
            // The thread name combines the caller's thread name with the cube and dimension, so a
            // loader thread can be traced back to its cube.
            threads[i].start();

        }
        for (int i = 0; i < dimensions.length; ++i)
        {
            if (threads[i] != null)
            {
            try
            {
                threads[i].join();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that join cleared, then reports the interruption as
                // a CubeException.
                Thread.currentThread().interrupt();
                throw new CubeException.UnexpectedException(e);
            }
            }
        }
        // Runner failures are checked in dimension order. A dimension's member table is built only
        // if it and every earlier dimension loaded without error. A CubeException is rethrown as
        // it is; any other Throwable is wrapped.
        for (int i = 0; i < dimensions.length; ++i)
        {
            if (threads[i] != null)
            {
                Throwable ex = runs[i].getException();
                if (ex != null)
                {
                    if (ex instanceof CubeException)
                        throw (CubeException)ex;
                    throw new CubeException.UnexpectedException(ex);
                }
            }
            dimensions[i].buildMemberTable();
        }
        postProcessBuildMemberHierarchy(c);
    }

    /**
     * Runs after the dimension member tables exist. Calculated members must be resolved before the
     * rebuilds and default lookups below, because those may refer to them.
     */
    protected void postProcessBuildMemberHierarchy(CubeInstance c ) 
       throws CubeException
    {
    	initializeCommonCache();
        measures.buildMemberTable();
        if (mCubeCacheIdxHandle != null)
        {
            mCubeCacheIdxHandle.postProcessLoadPhase();
        }
        // Set on the first parse error, but the loop keeps going, so every bad calculated member
        // is logged before the failure is thrown at the end.
        int numCalcFailure = 0;
        ArrayList stmtList = new ArrayList();
        String[][] calcMembers = c.getCubeDefinition().getCalculatedMembers();
        for (int i = 0; i < calcMembers.length; ++i)
        {
            assert ((calcMembers[i].length == 3));
            // Each entry is a name, an expression and a solve order. For example ["[M].[P]",
            // "[M].[S]-[M].[C]", "1"] becomes "WITH MEMBER [M].[P] AS [M].[S]-[M].[C], SOLVE_ORDER
            // = 1".
            String withMem = "WITH MEMBER " + calcMembers[i][0] + 
               " AS " + calcMembers[i][1] + ", SOLVE_ORDER = " + 
                calcMembers[i][2];
            MDXParser parser = new MDXParser(withMem);
            try 
            {
                List l = parser.WithList();
                stmtList.addAll(l);
            }
            catch (ParseException e)
            {
                numCalcFailure = 1;   

    	        CubeRepositoryFactory.instance().logMessage(5, getCalculatedMemberProblemString(cubeName, 
                    calcMembers[i][0]));
            }
        }

        // Only the statements that parsed are resolved; failed ones were logged and left out.
        mGlobalScopedMetadata = new ScopedMetadata(stmtList, 3);
        ExecutionContext ec = new ExecutionContext(null);
        ec.setLockRequired(false); // do not need to lock the cache because we are just resolving
                                   // calculated members
        VerificationContext vc = new VerificationContext(ec);
        vc.setCubeInstance(c);
        vc.resolveScopedMetadata(mGlobalScopedMetadata);
        // Hierarchies that gained calculated members rebuild their tables after resolution so the
        // new members become part of them.
        for (int i = 0; i < dimensions.length; ++i)
        {
            if (dimensions[i].hasCalculatedMembers())
            {
                dimensions[i].rebuildMemberTable();
            }
        }
        if (measures.hasCalculatedMembers())
        {
            measures.rebuildMemberTable();
        }
        int defaultFailure = 0;
        IDimMember dmb = null;
        CubeCacheContext ccc = null;
        int origCacheMode = 0;
        // The default context is switched to read-fixed mode while default members are looked up.
        // Afterwards its previous mode is restored and its pins and dims are cleared.
        if ( (ccc = getDefaultCacheContext())!= null)
        {
            origCacheMode =  ccc.getCacheMode();
            ccc.setReadFixed();
        }
        for (int i = 0; i < dimensions.length; ++i)
        {
            // An empty default member name, an unresolved name and a DefaultMemberException all
            // end with member id 0. Only the last two record a failure.
            String defMemName = dimensions[i].getCDDim().getDefaultMember();
            int defMemId = 0;
            boolean setDflt = false;
            // only partially cacheable dimensions resolve through the default cache context
            CubeCacheContext dimCcc = null;
            if (dimensions[i].isPartiallyCacheable())
            {
                dimCcc = ccc;
            }
            // Only partially cacheable dimensions receive the default context; the others look up
            // with a null context.
            if (!defMemName.equals(""))
            {
                try
                {                    
                    dmb =  getMemberFromName(defMemName, dimCcc);
                    if (dmb != null)
                    {
                        assert (dmb instanceof IDimMember);
                        dimensions[i].setDefaultDimMember(dmb.getDimMember(null));
                        setDflt = true;
                    } else
                    {
                        defaultFailure = 1;
                        CubeRepositoryFactory.instance().logMessage(5, getDefaultMemberProblemString(cubeName, defMemName));
                    }
                }
                catch (CubeException.DefaultMemberException e)
                {
                    defaultFailure = 1;
    		        CubeRepositoryFactory.instance().logMessage(5, getDefaultMemberProblemString(cubeName, defMemName));
                }
            }
            // Fallback for an empty or unresolved default name: the dimension's default becomes
            // member id 0.
            if (!setDflt) dimensions[i].setDefaultDimMember(defMemId, dimCcc);
        }
        if (ccc != null)
        {
            ccc.setCacheMode(origCacheMode);
            ccc.clearPinsAndDims();

        }

        // The default measure is looked up as the path Measures/name with a null context. Any
        // CubeException from the lookup counts as not found, and the id falls back to 0.
        String defaultMeasureName = c.getCubeDefinition().getDefaultMeasure();
        int defaultMeasureId = 0;

        if (!defaultMeasureName.equals(""))
        {
            try
            {
                String[] measurePath = new String[] {"Measures", defaultMeasureName};
                dmb = null;
                try
                { 
                    dmb = (IDimMember)lookupSymbol(null, measurePath);
                } catch (CubeException e)
                {
                    dmb = null;
                }
                if (dmb != null)
                {
                    assert (dmb instanceof IDimMember);
                    defaultMeasureId = dmb.getDimMember(null).getMemberID();
                } else
                {
                    defaultFailure = 1;
                    CubeRepositoryFactory.instance().logMessage(5, getDefaultMemberProblemString(cubeName, defaultMeasureName));
                }
            } catch (CubeException.DefaultMemberException e)
            {
                defaultFailure = 1;
                CubeRepositoryFactory.instance().logMessage(5, getDefaultMemberProblemString(cubeName, defaultMeasureName));
            }
        }


        measures.setDefaultDimMember(defaultMeasureId,null);
        // Any calculated or default member failure discards both hierarchies before throwing, so
        // the cube cannot be used with partial defaults.
        if (defaultFailure != 0 || numCalcFailure != 0)
        {
            dimensions = null;
            measures = null;
            throw new CubeException.DefaultOrCalcMemberException(cubeName);
        }	
    } 
    /**
     * Parses the name as a qualified identifier and looks up its path parts. Parse errors and
     * CubeExceptions from the lookup yield null.
     */
    private IDimMember getMemberFromName(String name, CubeCacheContext ccc)
    {
        AbstractCubeSymbol cubeSymbol = null;
        try
        {
            MDXParser parser = new MDXParser(name);
            IdentifierSpecification qis= new IdentifierSpecification (parser.QualIdentSpecification());
            cubeSymbol = this.lookupSymbol(ccc,  qis.getName());
            if (!(cubeSymbol instanceof IDimMember))
            {
                throw new CubeException.DefaultMemberException(name);
            }
        } catch (ParseException e)
        {
            cubeSymbol = null;
        } catch (CubeException e)
       {
           cubeSymbol = null;
       }
        return (IDimMember)cubeSymbol;
    }

    /**
     * A single character above 0x7F replaces the whole name. The first such name in the process
     * becomes "< safe cube name0>"; ASCII names are returned unchanged.
     */
    private String getSafeName(String unsafeName, String safeNameSegment)
    {
        boolean needSafeName = false;
        int len = unsafeName.length();
        for (int i = 0; i < len; i++)
        {
            if (unsafeName.charAt(i) > '\u007f')
            {
                needSafeName = true;
            }
        }
        if (needSafeName)
        {
            // The counter is static and shared by all cubes, so it is incremented under a lock on
            // the CubeCache Class object, which is loaded lazily on first use.
            synchronized (cubeCacheClass != null ? cubeCacheClass : (cubeCacheClass = classForName("com.zalnenex.mdx.datamodel.CubeCache")))
            {
                unsafeName = "< " + safeNameSegment + mNextSafeIndex++ + ">";
            }
        }
        return unsafeName;
    }


    static int gDebug = 0;
    int kDebug = 0;
    public CubeDefinition getCubeDefinition()
    {
        return cubeDef;
    }
    public  String getPerfStatstics()
    {
        return "";
    }
    public  String getDebugStastics()
    {
        return "";
    }


    public String getName()
    {
        return cubeName;
    }
    /**
     * For a cube named Sales this returns "[Sales]".
     */
    public String getUniqueName()
    {
        StringBuffer buf = new StringBuffer(30);
        getUniqueName( buf);
        return buf.toString();
    }
    public void getUniqueName(StringBuffer buf)
    {
        buf.append("[");
        buf.append(cubeName);
        buf.append("]");
    }
    public AbstractCubeSymbol[] getParentSymbols(boolean resolve)
    {
        return null;
    }

    public int getValueType()
    {
        return 32768;
    }
    /**
     * Asks the repository by name on every call instead of holding a reference.
     */
    public CubeInstance getCubeInstance() throws CubeException
    {
        return CubeRepositoryFactory.instance().getCube(this.cubeName);
    }
    public Object getObjectValue()
    {
        return cubeDef;
    }
    // Error message generation
    private String getDefaultMemberProblemString(String cubeName, String memberName)
    {
        return CubeMessage.getFormattedString("CDM_DEFAULT_MEMBER", new Object[]{cubeName, memberName});
    }
    private String getCalculatedMemberProblemString(String cubeName, String memberName )
    {
        return CubeMessage.getFormattedString("CDM_CALCULATED_MEMBER", new Object[]{cubeName, memberName});
    }
    // Message generation for # of members
    private String getNumCubeMembersString(String name, long number)
    {
        return CubeMessage.getFormattedString("CDM_NUM_CUBEMEMBERS", new Object[]{ name, new Long(number)});
    }
    private String getNumDimMembersString(String name, int number)
    {
        return CubeMessage.getFormattedString("CDM_NUM_DIMMEMBERS", new Object[]{name, new Integer(number)});
    }

    /**
     * Counts regular dimensions only; measures are not included.
     */
    public int getNumOfDims()
    {
        return dimensions.length;
    }

    public DimHierarchy getHierarchyById(int hierNo)
    {
        return dimensions[hierNo];
    }
    /**
     * get the maximum number of levels for any hierarchy on the cube
     * @return maximum # of levels for any hierarchy
     */
    public int getMaxLevels()
    {
        // Returns 0 for a cube without dimensions. Measures are not considered.
        int result = 0;
        for (int i = 0; i < this.getNumOfDims(); i++)
        {
            int currentLevel = dimensions[i].getNumOfLevels();
            if (currentLevel > result)
                result =  currentLevel;
        }
        return result;
    }
    public long getMaxMembersDynCached() {
        return this.getMaxMembersCacheSize();
    }

    public CubeCacheIndexHandle getCubeCacheIndex()
    {
        return this.mCubeCacheIdxHandle;
    }
    /**
     * Returns null when the index was disabled in initialize.
     */
    protected CubeCacheIdxEntry produceCubeCacheIdxEntry()
    {
        if (this.getCubeCacheIndex() == null)
            return null;
        return this.getCubeCacheIndex().produceCubeCacheIdxEntry();

    }
    /**
     * For cube Sales, this produces "[Sales]." followed by the quoted dimension name.
     */
    protected String getDimUniqueName(String name)
    {
        return getUniqueName() + "." + CubeMessage.QuoteIdentifier(name);
    }


    /**
     * Matches the exact, case-sensitive value "recursive" on any dimension.
     */
    protected boolean hasRecursiveHier()
    {
        int dims = cubeDef.getNumDimensions();
        for (int i = 0; i < dims; i ++)
        {
            String hierDpl =  cubeDef.getDimension(i).getHierarchyDeployment();
            if (hierDpl.equals("recursive"))
            {
                return true;
            }
        }

        return false;

    }
    /**
     * Member cache files are reused only when reuse is requested, the member cache limit is
     * enabled and no hierarchy is recursive.
     */
    protected  boolean reuseMemberCacheFiles()
    {
        if (!cubeDef.getReuseMemberCacheFiles() || cubeDef.getMaxMembersCacheSizeEnabled() == false || this.hasRecursiveHier() )
        {
            return false;
        } 
        return true;
    }

    /**
     * Shared across all CubeCache instances and guarded by the lock in getSafeName.
     */
    private static int mNextSafeIndex = 0;
    private long maxDimMembers;
    /**
     * Filled lazily by getSafeName and then used as its lock object.
     */
    static Class cubeCacheClass;
    private CubeletCache cubeletCache;
    private CubeCacheCommon mCubeCacheCommon;
    private CubeCacheIndexHandle mCubeCacheIdxHandle;
    private ScopedMetadata mGlobalScopedMetadata;
    private CubeSymbolTable symTable;
    private CubeDefinition cubeDef;
    private DimHierarchy[] dimensions;
    private DimHierarchy measures;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
     * as its cause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
