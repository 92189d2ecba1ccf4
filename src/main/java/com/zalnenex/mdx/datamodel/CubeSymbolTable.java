package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/** A class that represents a hashtable<String, Object> map for looking up
    arbitrary symbols. The value of the map is a Vector of Objects so there can
    be multiple matches for the same member name (e.g. multiple scopes).
 */

public class CubeSymbolTable {
    /**
     * Each name maps to a Vector of every symbol added under it, in insertion order. Nothing here
     * ever removes an entry.
     */
    private HashMap symbolMap;
    // Is the CubeSymbolTable scoped (for queries) or not (e.g. Cube)?
    private boolean mIsScopedMetadata = false;

    private CubeCache mCubeCache;

    public CubeSymbolTable(CubeCache cache) {
    	symbolMap = new HashMap();
        mCubeCache = cache;
    }

    /** @param isScopedMetadata - Is the CubeSymbolTable scoped (for queries) or
            not (e.g. Cube)? */
    public CubeSymbolTable(boolean isScopedMetadata, CubeCache cache) {
    	this(cache);
        mIsScopedMetadata = isScopedMetadata;
    }

    /** Adds a Object to the standard CubeSymbolTable. If a Calc already exists
        for this symbol name, then this will be a new scoped version of the
        Calc, and the previous metadata object is not removed from the symbol
        table. */
    public void addSymbol(AbstractCubeSymbol symbol) {
        addSymbol(symbol.getName(), symbol);
    }

    /** Adds a Object to the standard symbol table, qualifying it with
        the specified symbol name. If a Calc already exists for this
        symbol name, then this will be a new scoped version of the
        Calc, and the previous metadata object is not removed from the
        symbol table. */
    public void addSymbol(String name, Object symbol) {
        // The get and append happen under one lock, so two adds for a new name cannot each create
        // a Vector and lose an element.
        synchronized (symbolMap) {
            Vector v = (Vector)symbolMap.get(name);
            if (v == null) {
                v = new Vector();
            }
            v.addElement(symbol);
            // Put again even for an existing Vector; this replaces the entry with the same object.
            symbolMap.put(name, v);
         }
    }

    /**
     * Puts the new member name in symbol table. If there is a
     * cubecache index, inserts the member name and location
     * in that index instead.
     */
    public void addSymbol(DimMember member, CubeCacheUnit unit) throws CubeException {
    	// When a cube cache index exists, the unit goes only into the index and not into
    	// symbolMap. findSymbolMatches later merges both sources.
    	if (mCubeCache != null && mCubeCache.getCubeCacheIndex() != null) {
		mCubeCache.getCubeCacheIndex().insertMemberNameAndLoc(member, unit);
    }
    	else {
        	this.addSymbol(member.getName(), unit );
    	}    	
    }

     /** this method is called by the formular resolver when the symbol
         is not prefixed with any dimension. for example
         >> measure.[Margins];
            produces names.length == 1
         >> customer.[first name].[name];
            produces names.length == 2
        */
    public AbstractCubeSymbol lookupSymbol(
            CubeCacheContext context,
            String[] names, boolean considerLOD)
        throws CubeException {

        if (names == null || names.length == 0) {
            return null;
        }
        // Scoped tables skip the shortcut below and resolve on the last name only.
        if (mIsScopedMetadata) {
            return lookupSymbolInternal(context, names, considerLOD, null);
        }
        else {
            /* See if a set of names might be redundant since one or two
               of the names may uniquely identify the member or levels.
               For example, the customer dimension in foodmart contains a
               city level called "Vancouver".  So instead of looking for
               the member:
                    [Customer].[Canada].[BC].[Vancouver].[Some Customer]
               the formula resolution code may be handed:
                    [Some Customer].[Customer]
               In order to get this to work, we need to see if the first
               name unique identifies a level.  If it does and the second
               name should be an owner dimension.
           */

            boolean isCubeModel = false;
            boolean isPossibleHierarchy = false;
            DimHierarchy hierarchy = null;
            Object maybe = null;
            Collection maybeColl = findSymbolMatches(names[0], context);

            if (maybeColl == null) {
                throw new CubeException.NoSuchMemberException(CubeMessage.QuoteIdentifier(names));
            }

            // Walks a snapshot array. A cube cache match ends the scan. Hierarchies seen before it
            // are remembered; hierarchies after it are never reached.
            for (Object maybeObj : maybeColl.toArray()) {
                maybe = maybeObj;
                if (maybe instanceof CubeCache) {
                    isCubeModel = true;
                    // The hierarchy variable keeps its value here and is still passed as a filter
                    // to lookupSymbolInternal.
                    if (isPossibleHierarchy) {
                        // not qualified enough, use general lookup
                        isPossibleHierarchy = false;
                    }
                    break;
                }
                else if (maybe instanceof DimHierarchy) {
                    isPossibleHierarchy = true;
                    hierarchy = (DimHierarchy) maybe;
                }
            }

            // For example, [Customer] on its own resolves straight to the hierarchy or cube.
            if ((isCubeModel || isPossibleHierarchy) && names.length == 1) {
                // Singular name that is fully qualified.
                // It is either a cube model or a hierarchy.
                // Return it.

                return isCubeModel ? (AbstractCubeSymbol)maybe : hierarchy;
            }
            else {
                // Only the second name is checked for an owning hierarchy, as in [Some
                // Customer].[Customer].
                if (!isPossibleHierarchy && names.length > 1) {
                    maybeColl = findSymbolMatches(names[1], context);

                    if (maybeColl == null) {
                        throw new CubeException.NoSuchMemberException(CubeMessage.QuoteIdentifier(names));
                    }

                    for (Object maybeHier : maybeColl.toArray()) {
                        if (maybeHier instanceof DimHierarchy) {
                            hierarchy = (DimHierarchy) maybeHier;
                            isPossibleHierarchy = true;

                            // With exactly two names, the hierarchy itself is the answer. With
                            // more names it only narrows the full lookup below.
                            if (names.length == 2) {
                                // This is a possible hierarchy given a tuple.
                                // Return the hierarchy as the qualification.

                                return (AbstractCubeSymbol)maybeHier;
                            }
                            break;
                        }
                    }
                }

                // Either this is not a hierarchy or this is too
                // deep to reduce as a non-fully qualified hierarchy.
                // Go through the full lookupSymbolInternal process.

                return lookupSymbolInternal(context, names, considerLOD, hierarchy);
            }
        }
    }

    /**
     * Resolves on the last name, and symbolMatches checks the earlier ones. A non-null hierarchy
     * rejects members, levels and cache units of any other dimension. Throws NoSuchMemberException
     * when nothing matches.
     */
    public AbstractCubeSymbol lookupSymbolInternal( 
    		CubeCacheContext cacheContext,
    		String[] names,
            boolean considerLOD, 
            DimHierarchy hierarchy)
        throws CubeException
    {
        // The formula resolver will look for the names in the order that it
        // wants them resolved.
        if (names == null || names.length == 0) {
            return null;
        }

        Object maybe = null;
        Collection maybeColl;
        // Scoped tables consult only symbolMap, never the cache index.
        if (mIsScopedMetadata) {
            maybeColl =
                (Collection)symbolMap.get(names[names.length - 1]);
            
        } else {
     		 maybeColl =
        			 findSymbolMatches(names[names.length - 1], cacheContext);
        }

        if (maybeColl == null) {
            throw new CubeException.NoSuchMemberException(CubeMessage.QuoteIdentifier(names));
        }

        /* We support having multiple Calcs with the same name so we don't
           know whether the last symbol is something different such as a
           DimHierarchy */
        AbstractCubeSymbol lastSymbol = null;

        for (Object maybeObj : maybeColl.toArray()) {
            maybe = maybeObj;
            /* Resolve stored CubeCacheUnit's obtained from the CubeSymbolTable to a
            full Dimension element object */
            if (maybe instanceof CubeCacheUnit) {
                if (maybe != null) {

                    // The dimension is checked before resolveName, so units of other dimensions
                    // are never read from the cache.
                    if (hierarchy != null && ((CubeCacheUnit) maybe).getDimId() != hierarchy.getDimNumber())
                        continue;

                    DimMember temp = ((CubeCacheUnit) maybe).
                            resolveName(cacheContext, names[names.length - 1]);
                    maybe = temp;
                }
                else {
                    throw new CubeException.NoSuchMemberException(CubeMessage.QuoteIdentifier(names));
                }
            }

            else {
                if (hierarchy != null &&
                     (maybe instanceof DimMember && ((DimMember) maybe).getMemberDimID() != hierarchy.getDimNumber() ||
                      maybe instanceof DimLevel && ((DimLevel) maybe).getDimNumber() != hierarchy.getDimNumber()))
                    continue;
            }

            AbstractCubeSymbol symbol = (AbstractCubeSymbol)maybe;

            assert symbol != null
                : "The symbol: "+names[names.length - 1]+" could not be resolved";

            // Null members only match when LOD is considered
            if (!considerLOD && symbol instanceof DimMember &&
                ((DimMember)symbol).getIsNullMember()) {

                continue;
            }

            // Check if any of the Calcs are a fully qualified match
            if (symbol.symbolMatches(
                    names, names.length - 1, considerLOD)) {

                // The first match is kept. A later match replaces it only when both are members
                // and resolveMultipleMatches picks the later one.
                if (lastSymbol == null) {
                    lastSymbol = symbol;
                }
                else {
                    // Multiple matches occured
                    if (symbol instanceof DimMember && lastSymbol instanceof DimMember) {
                        lastSymbol = resolveMultipleMatches((DimMember)lastSymbol, (DimMember) symbol);
                    }
                }
            }
        }

        if (lastSymbol == null) {
            throw new CubeException.NoSuchMemberException(CubeMessage.
                    QuoteIdentifier(names));
        }

        return lastSymbol;
    }

    /**
     * Deterministic tie-break: the lower dimension id wins, then the lower generation, then the
     * lower member id. For example, a member in dimension 1 beats one in dimension 2 whatever
     * their levels.
     */
    private AbstractCubeSymbol resolveMultipleMatches(DimMember lastSymbol, DimMember currSymbol) {
        AbstractCubeSymbol winningSymbol = lastSymbol;
        int lastSymbolDimId = lastSymbol.getMemberDimID();
        int currSymbolDimId = currSymbol.getMemberDimID();

        if (currSymbolDimId < lastSymbolDimId) {
            winningSymbol = currSymbol;
        } else if (currSymbolDimId == lastSymbolDimId) {
            int lastSymbolLevel = lastSymbol.getLevel().getGeneration();
            int currSymbolLevel = currSymbol.getLevel().getGeneration();
            if (currSymbolLevel < lastSymbolLevel) {
                winningSymbol = currSymbol;
            } else if (currSymbolLevel == lastSymbolLevel) {
                if (currSymbol.getMemberID() < lastSymbol.getMemberID()) {
                    winningSymbol = currSymbol;
                }
            }
        }

        return winningSymbol;
    }

    /**
       Looks for a specific cacheUnit symbol match.
    */
    public CubeCacheUnit lookupCacheSymbol(
                CacheUnitDescriptor unitDescriptor,
                CubeCacheContext cacheContext)
        throws CubeException {

        // Returns the first stored unit whose dimension and member ids both equal the
        // descriptor's. A null or empty name fails before any search.
        String name = unitDescriptor.getName();

        if (name == null || name.length() == 0) {
            throw new CubeException.NoSuchMemberException(CubeMessage.
                QuoteIdentifier(name));
        }

        Collection maybeColl = findSymbolMatches(name, cacheContext);

        if (maybeColl == null)
            throw new CubeException.NoSuchMemberException(
                       CubeMessage.QuoteIdentifier(name));

        /* We support having multiple Calcs with the same name so we don't know
           whether the last symbol is something different such as a DimHierarchy */
        CubeCacheUnit lastSymbol = null;

        // The loop stops at the first match, so insertion order decides among duplicates.
        for (Iterator symbols = maybeColl.iterator();
                symbols.hasNext() && lastSymbol == null; ) {

            Object maybe = symbols.next();
            // Pick the stored CubeCacheUnit with the requested dimension and member ids
           if (maybe instanceof CubeCacheUnit &&
               ((CubeCacheUnit)maybe).getDimId() == unitDescriptor.getDimId() &&
               ((CubeCacheUnit)maybe).getMemId() == unitDescriptor.getMemId()) {
                lastSymbol = (CubeCacheUnit)maybe;
            }
        }

        if (lastSymbol == null)
            throw new CubeException.NoSuchMemberException(
                        CubeMessage.QuoteIdentifier(name));

        return lastSymbol;
    }

    /**
     * Merges symbolMap entries with cache index matches for the name. Returns null when neither
     * source has any, and callers turn that into NoSuchMemberException.
     */
    private Collection findSymbolMatches(
            String symbol,
            CubeCacheContext context)
        throws CubeException {
    	Collection symbolMatches = null;
    	Collection indexMatches = null;
    	Vector symbolMatchVector = (Vector)symbolMap.get(symbol);
    	
    	if (mCubeCache != null && mCubeCache.getCubeCacheIndex() != null) {
    		CubeCacheIdxEntry cubeCacheIdxEntry = null;
    		
    		// Without a context, the index is queried with a null entry.
    		if (context != null)
    			cubeCacheIdxEntry = context.getCubeCacheIdxEntry();
    		
    		indexMatches = mCubeCache.getCubeCacheIndex().getSymbolMatches(symbol, cubeCacheIdxEntry);
    	}
    	
    	if (symbolMatchVector == null)
    		symbolMatches = indexMatches;
    	if (indexMatches == null)
    		symbolMatches = symbolMatchVector;
    	// Map entries come first in the merged result, then the index matches.
    	if (symbolMatchVector != null && indexMatches != null) {
    		// Combine both sources without altering the stored vector
    		symbolMatches = new Vector(symbolMatchVector);
    		symbolMatches.addAll(indexMatches);
    	}
    	
    	return symbolMatches;
    }
}
