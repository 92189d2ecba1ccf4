package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.compiler.EvaluationContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A dimension hierarchy. This is the root, with all levels and members
 * hanging off of it.
 */
public class DimHierarchy extends AbstractCubeSymbol implements IDimHierarchy, IDimMember
{
    /** Name of an immaginary measure qualifier if we are a Sea model */
    public static final String kMeasureQualifier = "Measures";
    /** Name of an immaginary level if we are a Sea model */
    public static final String kMeasureValueQualifier = "Values";
    /**
     * Hierarchy types: All appropriate flag bits should be set for a dimension.
     * Balance type is mutually exclusive with the other two types..
     * If none of the flags is set then BALANCED is assumed
     */
    public static final int HIERARCHYTYPE_BALANCED=1;
    public static final int HIERARCHYTYPE_RAGGED=2;
    public static final int HIERARCHYTYPE_UNBALANCED=4;

    /**
     * Hierarchy deployment: If no flags are set then STANDARD is assumed
     * Note that the standard/recursive are mutually exclusive
     */
    public static final int HIERARCHYDEPLOYMENT_STANDARD=0x10;
    public static final int HIERARCHYDEPLOYMENT_RECURSIVE=0x20;

    /**
     * Visibility of data members
     */
    public static final int DATAMEMBERS_HIDDEN = 0;
    public static final int DATAMEMBERS_VISIBLE = 1;


    /**
     * Typed null parent MemberKeys for recursive hierarchy root member
     */
    public final static DimMember.MemberKeys NULL_MEMBERKEY = new DimMember.MemberKeys(new Object[] {null});





    /** The name of this dimension */
    private String name;
    /** The name of the All member of this dimension */
    private String allMbrName;
    /** True if no level was defined for the ALL member */
    private boolean hasNoAllLevel;
    /** The levels making up this dimension. The first level is "ALL" */
    private DimLevel[] levels;
    /** The DimMember graph */
    private DimMember memberTree;
    /** The number of members in this dimension */
    private int memberCount = 0;

    /** The number of calculated members in this dimension */
    private int mCalcMemberCount = 0;

    /** table of all the member (DimMembers and CacheUnits) of this cube dimension */
    private ArrayList memberTable = null;

    /** The query that generated this dimension */
    private String generatingQuery;
    /** backpointer to the DimMember model that the hierarchy belongs to */
    private CubeCache mCubeCache;
    /**  Symbols appropriately cached via the DimMember model */
    private AbstractCubeSymbol[] parentSymbols;
    /** Dimension number within the cube. For internal use only. */
    private int dimNumber;
    /** Type of this dimension: regular, time, etc. */
    private int dimensionType = 0;
    /** Default member in this dimension */
    private DimMember mDefaultMember;
    /** Collection of any Dimension-level calculated members we might have had */
    private ArrayList mCalculatedMembers;
    /** Type of hierarchy and hierarchy deployment: standard or recursive */
    private int hierarchyType = HIERARCHYTYPE_BALANCED;
    private int hierarchyDeployment = HIERARCHYDEPLOYMENT_STANDARD;
    /** CubeDefinition Dimension corresponding to this hierarchy */
    private CubeDefinition.Dimension mCDDim;

    private HashMap mRecursiveMemberKeyMap = null;
    /**
     * Recursive hierarchy orphan DimMember key map is separate to enable hierarchy block
     * and placeholder (DimMember with null DimLevel) creation to occur at member creation
     * time while recursive hierarchy blocks are exposed only post-load upon completion
     */
    private HashMap mOrphanKeyMap = null;
    private int mDataMembersOption = 0;

    private RandomAccessFile mFile = null;
    private boolean mPartialCaching = false;


    private int totalChildren = 0;

    private int mTotalMemberCount = 0;

    private CubeCacheUnit mHolderCU = null;


    public static final long LevelKeyCULength = 12L;
    public static final long RootCULength = 24L;

    /**
     * Special constructor: This is used to construct a special MemberRoot measures-qualifier
     * Dimension+Level+Member context for models that do not have a natural measures qualifier
     * (ie, Sea models).
     * This is done by simulating the presence of a Dimension called "Measures" with one
     * level called "Values" and having each measure as a child member
     *
     * Note that there is no underlying CubeDefinition.Measures object from which to use the
     * values.  The measures objects are pulled directly from CubeDefinition.
     */
    public DimHierarchy(CubeDefinition xdfModel,
                        CubeCache mod)
        throws CubeException
    {
        // Initialize the instance variables
        mCubeCache = mod;
        parentSymbols = new AbstractCubeSymbol[] { mod };

        name = kMeasureQualifier;
        levels = new DimLevel[2];
        generatingQuery = "";   // No generating query
        dimNumber = -1;         // Not a real cube dimension
        mDefaultMember = null;
        mCalculatedMembers = null;

        // Special levels and Dimension
        levels[0] = new DimLevel(name, 0, this);
        levels[1] = new DimLevel(kMeasureValueQualifier, 1, this);
        mCubeCache.addSymbol(levels[1]);
        // "no AllLevel" that has no AllMember name
        hasNoAllLevel = true;

        // Our virtual "MeasureRoot" member
        addMember(new String[] { name });
        memberTree.setIsMeasure (true);
        // All the direct children of "MeasureRoot"
        final int numMeasures = xdfModel.getNumMeasures();
        for (int i = 0; i < numMeasures; i++) {
            CubeDefinition.Measure measure = xdfModel.getMeasure(i);
            addMember(new String[] { name, measure.getMeasureName() },
                      new DimMember.MemberKeys[] { DimMember.EMPTY_KEYS, DimMember.EMPTY_KEYS});
            DimMember m = memberTree.lookupChild(null, measure.getMeasureName());
            // Set the custom aggregator if we have one
            if (measure.getAggrType() != null)
                m.setAggrType(measure.getAggrType());
        }

        // Set the isMeasure flag on members, so that we do not create CalculatedMember instances for them.
        makeIntoMeasureTree(memberTree);

        mCDDim = null;
    }

    /**
     * Recursively walk the tree from the "MeasureRoot" member
     * setting each child's isMeasure bit
     */
    private void makeIntoMeasureTree (DimMember m)
        throws CubeException
    {
        if (m != null) {
            m.setIsMeasure(true);
            CubeCacheContext hiddenAllMember = null;
            DimMember d = m.getFirstChild(hiddenAllMember);
            while (d != null) {
                makeIntoMeasureTree(d);
                d = d.getNextSibling();
            }
        }
    }

    public DimHierarchy(CubeDefinition.Dimension xdfDim,
                        CubeCache mod,
                        int fromDimNumber)
        throws CubeException
    {
        // Initialize the instance variables
        mCubeCache = mod;
        parentSymbols = new AbstractCubeSymbol[] { mod };

        name = xdfDim.getDimensionName();
        if (xdfDim.getHasAllLevel()) {
            hasNoAllLevel = false;
            allMbrName = xdfDim.getAllMemberName();
        } else {
            hasNoAllLevel = true;
        }
        // If for some reason we failed to get the name of the all member,
        // assume one. Something is wrong. But it might be that the level has
        // zero elements (which is possible but a degenerate case). And we
        // have handlers for this anyways
        if (allMbrName == null || allMbrName.length() == 0 ||
            (hasNoAllLevel == true)) {
            allMbrName = CubeMessage.getString("CDM_DEFAULT_ALL_MEMBER_PREFIX") +
                " " + name;
        }
        generatingQuery = xdfDim.getGenQuery();
        dimNumber = fromDimNumber;
        mDefaultMember = null;
        mCalculatedMembers = null;

        mCDDim = xdfDim;
        String dimType = xdfDim.getDimensionType();
        int type = 0;
        if (dimType.equalsIgnoreCase("regular")) {
        	type = 0;
        } else if (dimType.equalsIgnoreCase("time")) {
        	type = 1;
        }
		setDimensionType(type);

        if (xdfDim.getHierarchyDeployment().equals("recursive")) {
            setupRecursiveHierarchy(xdfDim);
        } else {
            setupStandardHierarchy(xdfDim);
        }
    }

    /**
     * Create the levels and membertree for the hierarchy based on the
     * given xdf info if the hierarchy deployment type is STANDARD
     */
    public void setupStandardHierarchy(CubeDefinition.Dimension xdfDim)
        throws CubeException
    {

        int numLevels = xdfDim.getNumLevels();
        levels = new DimLevel[numLevels];
        int type = HIERARCHYTYPE_BALANCED;
        String hType = xdfDim.getHierarchyType();
        if (hType.equalsIgnoreCase("ragged"))
            type = HIERARCHYTYPE_RAGGED;
        else if (hType.equalsIgnoreCase("unbalanced"))
            type = HIERARCHYTYPE_UNBALANCED;
        setHierarchyType(type);
        setHierarchyDeployment(HIERARCHYDEPLOYMENT_STANDARD);

        DimLevel lev;
        for (int i = 0; i < numLevels; i++) {
            CubeDefinition.Level level = xdfDim.getLevel(i);
            lev = new DimLevel(level, this, i);
            levels[i] = lev;
            // Add this level to the cube definition
            // Don't add the all level if we created it
            if (!(hasNoAllLevel && i == 0))
                mCubeCache.addSymbol(lev);
        }

        addMember(new String[] { allMbrName });
        // for now. remove this and make enough init for this to allocate own size
        memberTable = new ArrayList();
        appendMember(getMemberTree());


        // Check the flags and init the partial caching
        // do it as the last op so that all info is ready
        // do all ragged, irregular dimensions
        if (hierarchyType == HIERARCHYTYPE_BALANCED ||
            hierarchyType == HIERARCHYTYPE_UNBALANCED ||
            hierarchyType == HIERARCHYTYPE_RAGGED) {
        	if (mCubeCache.getMaxMembersCacheSize() >= 0)
        		initPartialCaching(numLevels - 1);
        }

    }

    protected ArrayList getMemberTable() {
        return memberTable;
    }

    /**
     * Save the given xdf info if the hierarchy deployment type is RECURSIVE
     */
    public void setupRecursiveHierarchy(CubeDefinition.Dimension xdfDim)
    {
        levels = null;
        setHierarchyDeployment(HIERARCHYDEPLOYMENT_RECURSIVE);
        // always set as unbalanced for now
        setHierarchyType(HIERARCHYTYPE_UNBALANCED);
        if (xdfDim.getDataMembersOption().equalsIgnoreCase("datamembersvisible")) {
            mDataMembersOption = DATAMEMBERS_VISIBLE;
        } else {
            mDataMembersOption = DATAMEMBERS_HIDDEN;
        }
        mRecursiveMemberKeyMap = new HashMap();
        mOrphanKeyMap = new HashMap();
    }

    /**
     * Get a nice string for this object.
     */
    public String toString()
    {
        String result = "\n{\nDimension: " + name + "\nLevels:\n";
        for (int i = 0; i < levels.length; i++) {
            String sp = "";
            for (int j = 0; j < i; j++)
                sp += "    ";
            result += sp + levels[i].getDisplayString();
        }
        result += "Members:\n";
        result += memberTree.toString(0);
        result += "}\n";
        return result;
    }
    /**
     * Get the number of members in this dimension. Used by dimension level
     * load operations to make sure things loaded
     */
    public int getMemberCount() { return memberCount; }
    /**
     * This is only used during qom loading.
     */
    public void incrMemberCount() { memberCount++; }

    /**
     * Denotes whether this dimension has any Dimension-level calculated members or not
     *
     * @return  True if this dimension had Dimension-level calculted memberes, false otherwise
     */
    public boolean hasCalculatedMembers()
    {
        return (mCalculatedMembers != null && mCalculatedMembers.size() > 0);
    }

    /**
     * Adds a calculated member to our particular dimension.  Used by the CalculatedMember class
     * when a new calculated member is created with this as its parent.  Dimension-level calculated
     * members are implemented completely independently of the normal regular dimension hierarchical
     * structure.
     *
     * <p> Currently, Dimension-level calculated members do NOT integrate with the rest of the
     * calculated members of this dimension (from relative member) or as potential members of other
     * sets.
     *
     * @param   forMember   The member to store within this dimension as a calculated member
     */
    public void addCalculatedMember(CalculatedMember forMember)
    {
        if (mCalculatedMembers == null)
            mCalculatedMembers = new ArrayList();
        mCalculatedMembers.add(forMember);
    }

    /**
     * Add a member to the hierarchy. The first entry of the d list is the
     * name of the root member. The d list contains the name of
     * the member in the correct positions relative to the tree. Nulls can be
     * used to omit less specific elements.
     */
    public void addMember(String[] d) throws CubeException {
        addMember(d, DimMember.EMPTY_KEY_LIST);
    }

    /**
     * This function is called in context when loading a cube from a qom file.
     *
     * Add a member to the hierarchy. The first entry of the d list is the
     * name of the root member. The d list contains the name of
     * the member in the correct positions relative to the tree. Nulls can be
     * used to omit less specific elements.
     */
    public void addMember(String[] d, DimMember.MemberKeys[] memberKeys)
        throws CubeException
    {
        if (memberTree == null) {
            // The first name gets added to the root node.
            // Assigned the ALL level.
            memberTree = new DimMember(d[0], levels[0]);
            memberTree.makeIntoMemberRoot(mCubeCache);
            if (hasNoAllLevel) {
                // The following is a little hack-ish. DimMember's don't have
                // parent symbols. So only add this symbol if we must. In this
                // case, we must add it because all the members below are
                // hashed off of it. Actually, we will handle this in the most
                // general way. Only root members will be added as symbols.
                // DimLevel members need not. When they are cached, they
                // will be added individually. But, we cache this ONE if it
                // is hidden
                memberTree.setIsHiddenAllMember(true);
            } else {
                mCubeCache.addSymbol(memberTree);
            }
            memberCount++;
            return;
        }
        if (!memberTree.getName().equals(d[0]))
            // Naming mismatch, can't start another tree
            throw new CubeException.DimHier_AddMember_TwoRootsException();
        addMember2(memberTree, d, memberKeys, 1);
    }

    /** Auxiliary to finish the process */
    private void addMember2(DimMember parent,
                            String[] d,
                            DimMember.MemberKeys[] memberKeys,
                            int index)
        throws CubeException
    {
        // This should really be built into this function.
        if (!(index < d.length)) {
            throw new CubeException.DimHier_AddMember_DuplicateMemberException(
                new Object[] { CubeMessage.QuoteIdentifier(d), CubeMessage.QuoteIdentifier(name) });
        }
        String childName = d[index];
        if (childName == null)
            childName = parent.getName();
        DimMember subMem = parent.lookupChild(null, childName);
        if (subMem != null) {
            addMember2(subMem, d, memberKeys, index + 1);
        }
        if (subMem == null) {
            // A member does not exist. All the rest have to be added.
            // The kid is new so it is the first child.
            for (int j = index; j < d.length; j++) {
                DimMember m;
                if (d[j] != null) {
                    m = new DimMember(d[j], levels[j], parent, memberKeys[j]);
                    mCubeCache.addSymbol(m);
                } else {
                    m = new DimMember(parent.getName(), levels[j], parent,
                                      memberKeys[j]);
                    m.setIsNullMember(true);
                    mCubeCache.addSymbol(m);
                }

                if (!isMeasure()) {
                	if (!m.isCalculatedMember()) {
                		if (!m.getMemberKeys().equals(DimMember.EMPTY_KEYS)) {
                			m.getLevel().addMemberToKeyMap(m);
                		}
                	}
                }
                memberCount++;
                parent = m;
            }
        }
    }

    /**
     * assignSubtreeIDs assigns monotonically increasing IDs to a given subtree
     * This is a helper function for the buildMemberTable() function
     *
     * @param startID the starting ID that the given subtree will start with
     */
    private int assignSubtreeIDs(DimMember subtreeRoot, int startID) throws CubeException {
        int numSubtreeNodes = 1;
        subtreeRoot.setMemberID(startID);
        appendMember(subtreeRoot);
        DimMember curChild = subtreeRoot.getFirstChild();
        while (curChild != null) {
            numSubtreeNodes += assignSubtreeIDs(curChild, startID + numSubtreeNodes);
            curChild = curChild.getNextSibling();
        }
        return numSubtreeNodes;
    }

    // Only built for recursive hierarchies and the measures dimension
    public int buildMemberTable() throws CubeException {
        if (hierarchyDeployment != HIERARCHYDEPLOYMENT_RECURSIVE && ! isMeasure())
            return 0;

        memberTable = new ArrayList(memberCount);
        int totalNumNodes = 0;
        DimMember root = memberTree;
        totalNumNodes += assignSubtreeIDs(root, totalNumNodes);
        return totalNumNodes;
    }

    /**
     * Rebuilds the member table by appending all members
     * available as CalculatedMember instances at the Dimension level.
     *
     * @return The new member table size
     */
    public int rebuildMemberTable()
    {
        int firstMemberId = getMemberTableSize();
        int memberId = firstMemberId;

        if (mCalculatedMembers == null || mCalculatedMembers.size() == 0)
        	return memberId;

        int count = mCalculatedMembers.size();
        for (int f = 0; f < count; f++) {
        	((CalculatedMember) mCalculatedMembers.get(f)).setMemberID(memberId);
        	memberId++;
        }
        // Update the cm count
    	mCalcMemberCount += count;
        memberTable.addAll(mCalculatedMembers);
        return memberId;
    }

    /**
     * Get all the levels that are defined in this dimension.
     * If a level is hidden, the caller will never know about it.
     * Be sure to use this function if you need to be aware of this.
     */
    public DimLevel[] getLevels(boolean fAll) {
        if (fAll == true) return levels;
        if (hasNoAllLevel == true) {
            // The no-all is a sticky little issue: we don't want to
            // expose this field of the member presently.
            DimLevel[] dl = new DimLevel[levels.length - 1];
            System.arraycopy(levels, 1, dl, 0, levels.length - 1);
            return dl;
        } else {
            return levels;
        }
    }

    /**
     * Get the level at the given depth index
     * Throws exception if array index out of bounds
     */
    public DimLevel getLevel(int depth) {
        return levels[depth];
    }

    /**
     * Get the total number of levels
     */
    public int getNumOfLevels() { return levels.length; }

    /**
     * Return the first level in the dimension with the given level type.
     * Returns null if the level type does not exist in the dimension.
     *
     * @return null if level type does not exist in this dimension
     */
    public DimLevel getLevelByType(int levelType)
    {
        for (int i = 0; i < levels.length; i++)
        {
            if (levels[i] != null && levels[i].getLevelType() == levelType)
            {
                return levels[i];
            }
        }
        return null;
    }

    /**
     * Get the top level DimMember node in the dimension.
     */
    public DimMember getMemberTree() { return memberTree; }
    /**
     * Get the query used to reverse engineer this cube
     */
    public String getGeneratingQuery() { return generatingQuery; }
    /**
     * Get the cube that has this dimension
     */
    public CubeCache getCubeModel() { return mCubeCache; }
    /**
     * Get the number of this dimension in its cube
     */
    public int getDimNumber() { return dimNumber; }
    /**
     * Set the number of this dimension in its cube
     */
    public void setDimNumber(int newNum) { dimNumber = newNum; }
    /**
     * Returns true if this dimension hierarchy represents a measure dimension.
     */
    public boolean isMeasure () {
        return (memberTree == null ? false : memberTree.isMeasure ());
    }

    public int lookupMbrParentId(CubeCacheContext context, int memberId) throws CubeException {
    	int parentId = 0;
    	if (isPartiallyCacheable()) {
    		// XXX: have a function that can only "return" the parent's ID
    		if (0 <= memberId && memberId < getMemberTableSize()) {
    			Object temp = getMemberFromMemberTable(memberId, context);
    			assert ( temp instanceof CubeCacheUnit);
    			parentId = ((CubeCacheUnit)temp).getMemId();
    		} else {
    			// assume that the member is not available
    			assert(false): "memberID = " + memberId + ", table size = " + getMemberTableSize();
    		}
    	} else {
    		DimMember mbr = null;
        	mbr = lookupMember(context, memberId);
        	assert(mbr != null);
        	parentId = mbr.getParent().getMemberID();
    	}

    	return parentId;

    }

    public DimMember lookupMember(CubeCacheContext context, int memberId) throws CubeException {

	if (0 <= memberId && memberId < getMemberTableSize()) {
		DimMember mbr = null;
        	Object temp = getMemberFromMemberTable(memberId, context);
            if (temp instanceof CubeCacheUnit)
		{
	       	    assert (context != null);
            		mbr = ((CubeCacheUnit)temp).resolveMbrById(context, memberId);
		}else if (temp != null)
            	{
            		assert(temp instanceof DimMember);
            		mbr = (DimMember)temp;
            	}

		if (mbr == null && MDXConfig.DebugMemberCache)
            		System.err.println("Got null member for member id: " + memberId
            				+ ", Dimension: " + getName());
        return mbr;
        }
        return null;
    }

    /**
     * Get the member that is the default for the dimension.
     */
    public DimMember getDefaultDimMember() throws CubeException {
        return getDefaultMemberInternal(mCubeCache.getDefaultCacheContext());
    }

	private DimMember getDefaultMemberInternal(CubeCacheContext context)
			throws CubeException {
		// We cache the default member.
		if (hasNoAllLevel == false) {
		    // Must be the ALL member, or the existing value.
		    if (mDefaultMember == null)
				mDefaultMember = lookupMember(context, 0);
		} else if (mDefaultMember == null || mDefaultMember == memberTree) {
		    // Take the first member that is not hidden
		    int index = 1;
		    boolean isHidden = true;
		    while (isHidden == true) {
				mDefaultMember = lookupMember(context, index++);
		        isHidden = mDefaultMember.isHidden();
		    }
		}
		return mDefaultMember;
	}

    /**
     * Get the member that is the default for the dimension.
     */
    public DimMember getDefaultDimMember(CubeCacheContext context) throws CubeException {
        return getDefaultMemberInternal(context);
    }


    /**
     * Set the member that is the default for the dimension.
     */
    public void setDefaultDimMember(int memberId, CubeCacheContext context) throws CubeException {
		mDefaultMember = lookupMember(context, memberId);
        assert(mDefaultMember != null) : "Member id: " + memberId;
	    return;
    }

    public void setDefaultDimMember(int memberId) throws CubeException {
        mDefaultMember = lookupMember(null, memberId);
        assert(mDefaultMember != null) : "Member id: " + memberId;
    }

    public void setDefaultDimMember(DimMember defMember) {
        mDefaultMember = defMember;
        assert(mDefaultMember != null);
    }

    /**
     * Get the CubeDefinition Dimension from which we were created or null if we weren't
     */
    public CubeDefinition.Dimension getCDDim()
    {
        return mCDDim;
    }

    /**
     * This is a bit of a kludge to allow dimension context to be
     * carried over via the expressions tree into the results tree.
     * I have to construct a dimension context out of the
     * evaluation context. This fills this need.
     */
    public DimHierarchy getDimHierarchy() { return this; }

    /**
     * This is a bit of a kludge to allow dimension context to be
     * carried over via the expressions tree into the results tree.
     * I have to construct a dimension context out of the
     * evaluation context. This fills this need.
     */
    public DimMember getDimMember(EvaluationContext ec) {
        if (ec != null) {
            // value type flag 4: resolve through the current tuple
            if ((getValueType() & 4) != 0) {
                return ec.getTupleValueContext().getCurrentTuple().findTupleDimMember(getDimNumber());
            }
        }
        return getMemberTree();
    }

    /**
     * This is a bit of a kludge to allow set context to be implied via the
     * expressions tree evaluation.
     * The current set for the dimension (stored in the evaluation context) is used
     * to walk up the tree and find the closest CalculatedMember instance parent to the given
     * DimMember.  Once this is obtained, the siblings for this calculated member are returned.
     */
    public ResultIterator getCalcMemberSiblings(EvaluationContext ec) {
        return getDimMember(ec).getCalcMemberSiblings(ec);
    }

    // IDimHierarchy and IDimMember overrides and implementations
    /**
     * Gets the name of the dimension hierarchy (eg, "Customers.Customers", "Customers.Regions")
     */
    public java.lang.String getName()
    {
	return name;
    }

    public String getAllMbrName() { return allMbrName; }
    public boolean getHasNoAllLevel() { return hasNoAllLevel; }

    /**
     * Return the unique name for this symbol.
     */
    public String getUniqueName() {
        StringBuffer buf = new StringBuffer(30);
        getUniqueName(buf);
        return buf.toString();
    }

    /**
     * Return the unique name for this symbol.
     */
    public void getUniqueName(StringBuffer buf) {
        mCubeCache.getUniqueName(buf);
        buf.append(".");
        CubeMessage.QuoteIdentifier(name, buf);
    }

    /**
     * Get all the top level cube symbols that this dimension hierarchy is
     * a member of.*/
    public AbstractCubeSymbol[] getParentSymbols(boolean swap) {
        return parentSymbols;
    }

    /**
     * Get the value type of this object. Used in the evaluation of the
     * expression tree.
     *
     * @return  4
     */
    public int getValueType() { return 4; }

    /**
     * Get hierarchy deployment
     *
     * @return  HierarchyDeployment
     */
    public int getHierarchyDeployment() { return hierarchyDeployment; }
    public void setHierarchyDeployment(int hierarchyDeployment) { this.hierarchyDeployment = hierarchyDeployment; }

    /**
     * Get hierarchy type
     *
     * @return  HierarchyType
     */
    public int getHierarchyType() { return hierarchyType; }

    /**
     * Get dimension type
     *
     * @return 0 for a regular dimension, 1 for a time dimension
     */
    public int getDimensionType() { return dimensionType; }

    public void setDimensionType(int v) {
		dimensionType = v;
	}

    /**
     * Set hierarchy type
     */
    public void setHierarchyType(int hierarchyType) { this.hierarchyType = hierarchyType; }

    /**
     * Get data members option (hidden or visible)
     *
     * @return  DataMembersOption
     */
    public int getDataMembersOption() { return mDataMembersOption; }



    protected boolean isRagged() {
        return (hierarchyType == HIERARCHYTYPE_RAGGED || hierarchyType == HIERARCHYTYPE_UNBALANCED);
    }

    protected boolean isRecursive() {
        return (hierarchyDeployment == HIERARCHYDEPLOYMENT_RECURSIVE);
    }

    protected void initPartialCaching(int numFlag) throws CubeException{
    	if (numFlag == 0)
    		return;
    	if (numFlag < 0)
    		numFlag = levels.length - 1;
    	File f = getDimFile();

    	if (f != null && f.isFile() &&
    			!reuseMemberCacheFiles() &&
    			!f.delete()) {
    		throw new CubeException.DimFileDeleteException(
				mCubeCache.getName(), f.getAbsolutePath());
    	}
    	try {
			mFile = new RandomAccessFile(f, "rw");
		} catch (FileNotFoundException e) {
			throw new CubeException.DimensionFileCreateException(
					mCubeCache.getName(),
					getName(),
					f.getAbsolutePath());
		}


    	int numLevels = levels.length;
    	for (int i = 1; i <= numFlag; i++)
    		levels[numLevels - i].setPartialCaching(true);

    	mPartialCaching = true;
    }

    public boolean isPartiallyCacheable() {
    	return mPartialCaching;
    }

    protected String getDimFileName() {
    	return getDimFile().getAbsolutePath();
    }

    protected File getDimFile() {
    	File rootDir = CubeRepositoryFactory.instance().getMemberCacheRootDir();
        File f;
    	if (rootDir == null)
    		f = new File(".", getUniqueName());
    	else
    		f = new File(rootDir, getUniqueName());
    	return f;
    }

    protected void postProcessPartialCaching() throws CubeException {
    	try {
			if (mFile != null) {
				mFile.close();
			}
		} catch (IOException e) {
			throw new CubeException.UnexpectedException(e);
		}
	}

    HashMap getRecursiveMemberKeyMap() {
    	return mRecursiveMemberKeyMap;
    }

    /**
     * Add a dimension member to the recursive hierarchy, which by nature must be in the order
     * of the dimension's load query.
     */
    void addRecursiveHierarchyMember(String memberName,
                                     DimMember.MemberKeys memberKeys,
                                     DimMember.MemberKeys parentKeys)
        throws CubeException
    {
        assert(hierarchyDeployment == HIERARCHYDEPLOYMENT_RECURSIVE);

        DimMember pmem = null;
        DimLevel lev = null;
        DimMember mem = null;
        boolean isPlaceholder = (mDataMembersOption == DATAMEMBERS_HIDDEN);

        mem = (DimMember)mOrphanKeyMap.get(memberKeys);
        if (!parentKeys.equals(NULL_MEMBERKEY) && !parentKeys.equals(memberKeys)) {
            pmem = (DimMember)mRecursiveMemberKeyMap.get(parentKeys);
            if (pmem == null) {
                // Parent doesn't exist so define one w/ no name that has a unique keyset
                // (to be used as the parent marker post-processing)
                // Track the key in both maps only upon initial creation
                // (which ensures hierarchy blocks work w/ nulls)
                pmem = new DimMember(null, null, parentKeys);
                mOrphanKeyMap.put(parentKeys, pmem);
                mRecursiveMemberKeyMap.put(parentKeys, pmem);
            }
            // Create a data member if we've stepped down a level (not possible on hierarchy rollover)
            if (pmem.getDataMember() == null && pmem.getName() != null) {
                pmem.createDataMember(isPlaceholder);
                memberCount++;
            }

        }
        if (mem != null) {
            if (mem.getName() != null) {
                // Duplicate member keys--this condition is checked (at least, most of the time)
                // in the DimensionLevel class
                throw new CubeException.DimLevel_AddMember_DuplicateMemberKeysException(
                    new Object[] { memberKeys.getStringValues(), getUniqueName() });
            }

            mem.setName(memberName);
            if (pmem != null) {
                if (pmem.lookupChild(null, memberName) != null) {
                    throw new CubeException.DimHier_AddMember_DuplicateSiblingNameException(
                        new Object[] { memberName, CubeMessage.QuoteIdentifier(name) });
                }
                pmem.addChild(mem, false);
                // Adoption complete; remove from orphan map
                mOrphanKeyMap.remove(memberKeys);
            }
            if (mem.getNumChildren() > 0) {
                if (mem.getDataMember() != null) {
                    mem.getDataMember().setName(mem.generateDataMemberName());
                } else {
                    // Create a data member for the child
                    // (on rollover case--no different than when adding child's own child)
                    mem.createDataMember(isPlaceholder);
                    memberCount++;
                }
            }
        } else {
            if (pmem != null && pmem.lookupChild(null, memberName) != null) {
                throw new CubeException.DimHier_AddMember_DuplicateSiblingNameException(
                    new Object[] { memberName, CubeMessage.QuoteIdentifier(name) });
            }
            mem = new DimMember(memberName, pmem, memberKeys);
            mRecursiveMemberKeyMap.put(memberKeys, mem);
            if (pmem == null) {
                // Member is a potential orphan of another member
                // (can't be added as parent of root, nor be its own parent)
                // If there is no parent, the member won't be added as a child until its parent
                // is discovered and the orphan removed from the map then
                mOrphanKeyMap.put(memberKeys, mem);
            }
        }
        memberCount++;
        mem.setMemberID(memberCount);
    }


    /**
     * Process the member keys of the recursive orphan keymap to create a member tree grown
     * from the root, or distinctly-labelled-by-name, members.
     * Then create the dimension's levels.
     */
    void buildRecursiveHierarchyLevels() throws CubeException
    {
        // Actually instantiate the tree by following the member keys and parent keys
        // Traverse the orphan key map to find the roots (either having no parent at all or having
        // a named child)

        // (Use TreeMap since it sorts by the key automatically)
        TreeMap tree = new TreeMap();
        Iterator it = mOrphanKeyMap.values().iterator();
        while (it.hasNext()) {
            DimMember orphan = (DimMember)it.next();
            if (orphan.getName() != null) {
                tree.put(new Integer(orphan.getMemberID()), orphan);
            } else {
                // No parent; instead, child only; just step a level down for the corresponding
                // child key
                DimMember child = orphan.getFirstChild(null);
                while (child != null) {
                    // Skip data members
                    if (!child.isDataMember())
                        tree.put(new Integer(child.getMemberID()), child);
                    child = child.getNextSibling();
                }
            }
        }
        // Now grow the tree by extracting members in order as they were encountered and adding
        // them to the root (adopt them as children)
        memberTree = new DimMember(allMbrName, null, DimMember.EMPTY_KEYS);
        if (hasNoAllLevel)
            memberTree.setIsHiddenAllMember(true);
        else
            mCubeCache.addSymbol(memberTree);
        memberCount++;

        it = tree.values().iterator();
        while (it.hasNext()) {
            DimMember pmem = (DimMember)it.next();
            if (memberTree.lookupChild(null, pmem.getName()) != null) {
                throw new CubeException.DimHier_AddMember_DuplicateSiblingNameException(
                    new Object[] { pmem.getName(), CubeMessage.QuoteIdentifier(name) });
            }
            memberTree.addChild(pmem, false);
        }
        // Tree now all grown; the orphan map is no longer needed
		mOrphanKeyMap = null;


        // Now that the tree is built, actually add the members to corresponding DimLevels
        // (Go in member groups as tracked by the tree by expanding the tree depth by 1,
        //  creating levels as discovered hierarchically in the process)
		ArrayList levels = new ArrayList();
        addMembersToLevels(levels);
        int size = levels.size();
        this.levels = new DimLevel[size];
        for (int i = 0; i < size; i++) {
			DimLevel level = (DimLevel)levels.get(i);
			this.levels[i] = level;
            // Add this level to the cube definition
            // Don't add the all level if we created it
            if (!(hasNoAllLevel && i == 0))
                mCubeCache.addSymbol(level);
		}
    }

    /**
     * Given the Hierarchy's Member tree, add all the members to cube levels
     */
	private void addMembersToLevels(ArrayList levels) throws CubeException {
		// Add the ALL level
		DimLevel lev = new DimLevel(name, 0, this);
		levels.add(lev);
		lev.incNumMembers (1);

		memberTree.setLevel(lev);
		memberTree.makeIntoMemberRoot(mCubeCache);

		String levGenericName = CubeMessage.getString("CDM_DEFAULT_RECURSIVE_LEVEL_PREFIX") + " ";
		boolean goDown = true;
		int lastLevel = 0;
		int depth = 0;
		DimMember mdim = getMemberTree();
		while (mdim != null)
		{
		    // Get a depth-first visitation of this hierarchy
		    if (goDown)
		    {
		        DimMember dim = mdim.getFirstChild (null);
		        if (dim != null)
		        {
		            goDown = true;
		            depth++;

		            if (depth > lastLevel)
		            {
		                // Create a new level
		                lev = new DimLevel(levGenericName + depth, depth, this);
		                levels.add(lev);
		                lastLevel = depth;
		            }
		            mdim = dim;
		         }
		         else
		             goDown = false;
		    }
		    else
		    {
		        DimMember dim = mdim.getNextSibling();
		        if (dim != null)
		        {
		            goDown = true;
		            mdim = dim;
		        }
		        else
		        {
		            // Go up
		            goDown = false;
		            mdim = mdim.getParent();
		            depth--;
		        }
		    }

		    if (goDown)
		    {
		        // Add the member to the level
		        lev = (DimLevel)levels.get(depth);
		        lev.addMemberToKeyMap(mdim);
		        lev.incNumMembers(1);

		        // Set the level on the member
		        mdim.setLevel(lev);

		        // Propagate
		        mdim.getParent().setParentSymbols(mdim);
                // Don't add data members as symbols; it is unneeded and doesn't
                // conform to the expected restricted traversal of the "hierarchy block"
                // namespace for the dimension
                if (!mdim.isDataMember())
		            mCubeCache.addSymbol(mdim);
		    }
		}
	}


    /**
     * Add a member with a known parent to the current dimension level in a "standard" (not
     * recursive) dimension hierarchy.
     */
    protected void addMemberWithParent(DimMember parentMember, String memberName, DimMember.MemberKeys memberKeys, int levelIdx)
        throws CubeException
    {
        boolean usePersistentProps = false;

        // Get the dimension's current level
        DimLevel lev = levels[levelIdx];

        // Create a new DimMember instance and fill out its info

       	String name = memberName;
        if (name == null)
            name = parentMember.getName();
        DimMember newMem = new DimMember(name, lev, parentMember, memberKeys);
        if (memberName == null) {
            newMem.setIsNullMember(true);
        }
		newMem.setMemberID(memberCount++);

        if (!useCubeIndex())
        	appendMember(newMem);
        else
            appendMember(null);

       	// Get the persistent properties associated to this member
		// and pass them to this DimMember instance
		Object[] vals = lev.getPropertyFromKeyMap(memberKeys);
		if (vals != null) {
			usePersistentProps = true;
			newMem.setPropertyValues(vals);
		}

        // If the parent dimension has not been partially cached then
        // add the new member to the dimension's cache
        if (!lev.isPartiallyCacheable()) {
        	mCubeCache.addSymbol(newMem);

    		// In case there are members that are whose values of some
    		// properties were not defined in the dimension cache xml file
    		// reset the persistent properties map for the dimension level
    		lev.replacePropertyOnKeyMap(memberKeys, newMem, usePersistentProps);
        }
    }

    protected void flushCacheUnit(DimMember mbr) throws CubeException {
		ArrayList cacheList = new ArrayList();
        CubeCacheUnit parentCU = mCubeCache.produceCacheUnit(mbr);
        mbr.packCacheUnit(parentCU, cacheList);
        assert(mFile != null);
        long cuOffset = 0, pos = 0;
        int cuSize = 0;
        if (mHolderCU == null)
        	mHolderCU = new CubeCacheUnit();

        totalChildren += cacheList.size();

        // mark the end of the CU with a CacheUnitDescriptor object
        CacheUnitDescriptor descriptor = new CacheUnitDescriptor(mbr);
        cacheList.add(cacheList.size(), descriptor);
        if (MDXConfig.DebugMemberCache)
        	System.out.println("Flushing " + ( cacheList.size() - 1) + " " +						"children of parent: " + mbr + ". Total members written = " +
					totalChildren);

        CubeCacheUnit holderCU = writeObjectToFile(cacheList);
        cuOffset = holderCU.getOffset();
        cuSize = holderCU.getSize();

        if (MDXConfig.DebugMemberCache) {
            try {
                pos = mFile.length();
                System.out.println("Offset: " + cuOffset +
                        ", Size: " + cuSize + " bytes" +
                        ", file length: " + pos);
            } catch (IOException e) {};
        };

        parentCU.addLocation(cuOffset, cuSize);

        // Now that we've dumped it to disk and released the pieces, we should worry
        // about making the cache units known to the index, in case we need to look
        // them up
        if  (useCubeIndex())
        	mbr.processCacheUnitSecondPass(parentCU, cacheList);

        mbr.setCacheUnitOwner(parentCU);

        if (mbr.isRoot()) {
        	addFinalInfoToDimFile(cuOffset, cuSize);
        }


    }

    /**
     *
     * 			offset: size	: offset: size	: offset: size		: pos1: 12
     * 			member CU		: member CU		: lvlInfo		: offset: size
     * 			1st from root	: 1st from root	: CU			:
     * 			first member							offset, size
     * 			of the lvlInfo							of root CU
     */
    protected void addFinalInfoToDimFile(long pos1, int cuSize) throws CubeException {
    	CubeCacheUnit cu = appendLvlInfo();
    	long offset = cu.getOffset();
    	int size = cu.getSize();

    	if (MDXConfig.DebugMemberCache) {
            try {
                long pos = mFile.length();
                System.out.println("Writing the root CU info for dimension: " + getName() + ", offset = " +
                		pos1 + ", size = " + cuSize + ", file length (before writing) = " + pos);
            } catch (IOException e) {};
        }
    	appendOffsetAndSize(pos1, cuSize);

    	if (MDXConfig.DebugMemberCache) {
            try {
                long pos = mFile.length();
                System.out.println("Writing the lvl info for dimension: " + getName() + ", offset = " +
                		offset + ", size = " + size + ", file length (before writing) = " + pos);
            } catch (IOException e) {};
        }
    	appendOffsetAndSize(offset, size);
    }

    protected void appendOffsetAndSize(long offset, int size) throws CubeException { 	try {
		mFile.writeLong(offset);
		mFile.writeInt(size);
	} catch (IOException e) {
		throw new CubeException.DimensionFlushIOException(
				mCubeCache.getName(), getName(), name);
	}}


    protected CubeCacheUnit appendLvlInfo() throws CubeException {
    	int numLevels = getNumOfLevels();
    	DimLevel[] lvls = new DimLevel[numLevels];
    	lvls = getLevels(true);
    	return writeObjectToFile(lvls);
    }

    protected CubeCacheUnit writeObjectToFile(Object obj) throws CubeException {
    	long cuOffset = 0, pos = 0;
        int cuSize = 0;
		try {
    		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            GZIPOutputStream gostr = new GZIPOutputStream(ostr);
            ObjectOutputStream oostr = new ObjectOutputStream(gostr);

            oostr.writeObject(obj);
            oostr.flush();
            oostr.close();

            pos = mFile.getFilePointer();
            mFile.write(ostr.toByteArray());
            cuSize = ostr.size();

		} catch (IOException ioe) {
        	System.out.println("Encountered exception: " + ioe);
            throw new CubeException.DimensionFlushIOException(
            		mCubeCache.getName(), getName(), name);
		}

		assert(mHolderCU != null);
        mHolderCU.addLocation(pos, cuSize);
        return mHolderCU;
    }


    protected void appendMember(Object mbr) {
    	memberTable.add(mbr);

    }

    protected void addCUToMemberTable(int memId, CubeCacheUnit cu) {
    	memberTable.set(memId, cu);
    }


    protected boolean useCubeIndex() {
    	if (mCubeCache.getCubeCacheIndex() != null &&
    			isPartiallyCacheable())
    		return true;
    	else
    		return false;
    }

    protected Object getMemberFromMemberTable(int index, CubeCacheContext context) throws CubeException {
    	Object temp = null;
    	if (index < memberTable.size())
    		temp = memberTable.get(index);
    	if (temp == null && useCubeIndex())
    		// Not loaded yet: ask the cube index for the cache unit holding it
    		return mCubeCache.getCubeCacheIndex().getCacheUnitForMemberId(getDimNumber(), index, context.getCubeCacheIdxEntry());
    	return temp;
    }

    /*
     * Number of member ids in this dimension; with a cube index this includes
     * members that are not loaded into the member table.
     */
    protected int getMemberTableSize() {
    	if (useCubeIndex())
    		return mTotalMemberCount;
	    return memberTable.size();
    }

    protected void updateInfoFromMemberFiles() throws CubeException {
    	RandomAccessFile file=null;
    	long pos = -1;
    	Object ret = null;
    	try {
			file = new RandomAccessFile(getDimFile(), "r");


			long cuOffset = 0, cuLength = 0;
			cuLength = LevelKeyCULength;
			pos = file.length() - cuLength;
			if (MDXConfig.DebugMemberCache) {
				System.out.println("Reading LvlInfo CU Info for dimension: " +
						getName() + ", file length = " + file.length() +
						", cuLength = " + cuLength + ", cuOffset = " +
						pos);
			}
			file.seek(pos); 			cuOffset = file.readLong();
			byte[] buffer = new byte[file.readInt()];
			file.seek(cuOffset);
			file.read(buffer);

			ByteArrayInputStream istr = new ByteArrayInputStream(buffer);
    		GZIPInputStream gistr = new GZIPInputStream(istr);
            ObjectInputStream oistr = new ObjectInputStream(gistr);
            ret = oistr.readObject();

            oistr.close();
            file.close();
			DimLevel[] persistentLvls = (DimLevel[]) ret;
			assert(persistentLvls != null);
			assert(persistentLvls.length == getNumOfLevels());
			for (int i = 0; i < persistentLvls.length; i++) {
				DimLevel tempLvl = getLevel(i);
				DimLevel persistentLvl = persistentLvls[i];
				assert(persistentLvl != null) :
					"Got null level info from dimension file for " +
					"Dim: " + this +
					", level: " + tempLvl;
				tempLvl.updateInfoFromPersistent(persistentLvl);
			}
    	} catch (Exception e) {
			throw new CubeException.UnexpectedException(e);
		}


    }

    protected void updateTotalMemberCount() {
    	assert(useCubeIndex()) : "Cube index not available";
    	mTotalMemberCount = mCubeCache.getCubeCacheIndex().getMaxId(getDimNumber()) + 1;

    	for (int i = 0; i < mTotalMemberCount; i++) {
    		appendMember(null);
    	}

    }

    protected boolean reuseMemberCacheFiles() {
        return mCubeCache.reuseMemberCacheFiles();
    }
}
