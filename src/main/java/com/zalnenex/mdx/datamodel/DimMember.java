package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.compiler.EvaluationContext;
import com.zalnenex.mdx.compiler.ScopedMetadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

// This class is the basic building block of the Cube Model.
//
public class DimMember
        extends AbstractCubeSymbol
        implements IDimMember, Serializable {

    private static final Object[] EmptyProperties = new Object[] {};
    /**
     * Shared by every member built without keys, so its array must not be replaced through
     * setKeyValues.
     */
    public static final MemberKeys EMPTY_KEYS = new MemberKeys(new Object[0]);
    public static final MemberKeys[] EMPTY_KEY_LIST = new MemberKeys[] {EMPTY_KEYS};

    static final String kDataMemberString = "DATAMEMBER";

    /**
     * A member with more than this many counted children also keeps a name-to-child table.
     */
    static final int hashLimit = 255;

    // Member Flags
    public static final int FLAGS_MEASURE = 0x0001;
    public static final int FLAGS_NULLMEMBER = 0x0002;
    public static final int FLAGS_CALCMEMBER = 0x0004;
    public static final int FLAGS_VISIBLEDATAMEMBER = 0x0008;
    public static final int FLAGS_HIDDENDATAMEMBER = 0x0010;
    public static final int FLAGS_AGGTYPE_SUM = 0x0020;
    public static final int FLAGS_AGGTYPE_MIN = 0x0040;
    public static final int FLAGS_AGGTYPE_MAX = 0x0080;
    public static final int FLAGS_AGGTYPE_COUNT = 0x0100;
    public static final int FLAGS_AGGTYPE_AVG = 0x0200;
    public static final int FLAGS_HAS_DYN_CACHED_CHILDREN = 0x0400;
    public static final int FLAGS_HIDDENALLMEMBER = 0x0800;
    /**
     * Lets through only unflagged members and visible data members.
     */
    public static final int MDXFUNCTIONS_FLAGFILTER =
        FLAGS_VISIBLEDATAMEMBER;
    public static final int ABXNAVIGATION_FLAGFILTER =
        FLAGS_VISIBLEDATAMEMBER | FLAGS_CALCMEMBER;

    public static final DimMember[] EmptyCalcMemberChildren = new DimMember[] {};

    // Tree operations understood by getRelationsOf
    public static final int MDTREEOP_CHILDREN = 1;
    public static final int MDTREEOP_SIBLINGS = 2;
    public static final int MDTREEOP_PARENT = 4;
    public static final int MDTREEOP_SELF = 8;
    public static final int MDTREEOP_DESCENDANTS = 16;
    public static final int MDTREEOP_ANCESTORS = 32;

    // Each member has a name as well as an explicit id,
    // which is assigned through setMemberID.
    //
    private String name;
    private MemberKeys mMemberKeys;
    private int id;
    private transient DimMember parent;
    /**
     * Because the field is volatile, a thread that reads a non-null firstChild also sees the
     * writes made before it was stored.
     */
    private transient volatile DimMember firstChild;
    /**
     * Holds either the last linked child or, once FLAGS_HAS_DYN_CACHED_CHILDREN is set, a
     * DimMemberCacheLink that carries the last child and the cache unit. Every cast of link
     * depends on that flag.
     */
    private transient Object link;
    private transient DimMember nextSibling;
    private transient DimMember prevSibling;
    private int numChildren;

    // This object is used to store the level this
    // member is assigned to.
    private transient DimLevel level;

    // The symbols enclosing this member, used for name lookup.
    //
    private transient AbstractCubeSymbol[] parentSymbols;
    private transient AbstractCubeSymbol[] nullParentSymbols = null;
    private transient HashMap childTable;
    private Object[] properties;
    private DimMember mDataMember = null;
    private int flags = 0x0;

    /**
     * Yields the calculated siblings of a member: first from global metadata, then from query
     * metadata, and returns null when both are exhausted. Global members shadowed by a query
     * definition are skipped, as in appendCalcMemberChildren.
     */
    private class CalcMemberSiblingIterator
            implements ResultIterator {
        DimMember mCurrentMember;
        EvaluationContext mEC;
        boolean mInitializeIterators;

        ResultIterator mGlobalIterator;
        ResultIterator mSessionIterator;
        ResultIterator mQueryIterator;

        CalcMemberSiblingIterator(DimMember member, EvaluationContext ec) {
            mCurrentMember = member;
            mEC = ec;
            mInitializeIterators = true;
            mGlobalIterator = mSessionIterator = mQueryIterator = null;
        }

        public Object next() throws CubeException {
            Object member;

            if (mInitializeIterators) {
                ScopedMetadata metaData = null;

                // The child iterators are opened lazily on the first call to next(), from the
                // metadata current at that time.
                metaData =
                    getHierarchy().getCubeModel().getGlobalScopedMetadata();
                if (metaData != null) {
                    mGlobalIterator =
                        metaData.getCalcMemberChildIterator(
                            mCurrentMember.getDimMemberParent());
                }

                metaData = mEC.getQueryScopedMetadata();
                if (metaData != null) {
                    mQueryIterator =
                        metaData.getCalcMemberChildIterator(
                            mCurrentMember.getDimMemberParent());
                }

                mInitializeIterators = false;
            }

            if (mGlobalIterator != null) {
                // Get the next sibling from the global scoped metadata
                member = mGlobalIterator.next();
                if (member != null) {
                    // if the globalmember's unique name matches a query member, skip this member
                    CalculatedMember calcMember = (CalculatedMember) member;
                    if (calcMember.isUniqueNameMatchingMetadata(mEC.getQueryScopedMetadata())) {
                        return next();
                    }

                    return member;
                }
                mGlobalIterator = null;
            }

            if (mSessionIterator != null) {
                // Get the next sibling from the session scoped metadata
                member = mSessionIterator.next();
                if (member != null) {
                    // if the session member's unique name matches a query member, skip this member
                    CalculatedMember calcMember = (CalculatedMember) member;
                    if (calcMember.isUniqueNameMatchingMetadata(mEC.getQueryScopedMetadata())) {
                        return next();
                    }

                    return member;
                }
                mSessionIterator = null;
            }

            if (mQueryIterator != null) {
                // Get the next sibling from the query scoped metadata
                return mQueryIterator.next();
            }

            return null;
        }

    }

    /** no-arg constructor which allows bean instantiation */
    public DimMember() {
    }

    public DimMember(String nameToSet, DimLevel aLevel) throws CubeException {
        initialize(nameToSet, aLevel, null, EMPTY_KEYS, true);
    }

    public DimMember(String nameToSet, DimLevel aLevel, DimMember aparent)
            throws CubeException {
        initialize(nameToSet, aLevel, aparent, EMPTY_KEYS, true);
    }

    public DimMember(String nameToSet, DimLevel aLevel, DimMember aparent,
                     MemberKeys initMemberKeys)
            throws CubeException {
        initialize(nameToSet, aLevel, aparent, initMemberKeys, true);
    }

    /**
      * This constructor is intended for creating a member that is not
      * assigned to a level.  Therefore it is the caller's responsibilty
      * to set that up separately.
      */
    public DimMember(String nameToSet, DimMember aparent,
                     MemberKeys initMemberKeys) throws CubeException {
        initialize(nameToSet, null, aparent, initMemberKeys, false);
    }

    /**
      * toString essentially returns the unique name of a member
      *
      */
    public String toString() {
        return getUniqueName();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        Object[] keys = null;

        out.defaultWriteObject();
        // link is transient, so for a dyn-cached member only its cache unit is written. readObject
        // reads it back under the same flag test, and both methods must agree on that test.
        if (isDynCached()) {
            assert link != null;
            DimMemberCacheLink l = (DimMemberCacheLink) link;
            CubeCacheUnit u = l.getUnit();
            out.writeObject(u);
        }
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        Object[] keys = null;

        // defaultReadObject must come first, because it restores flags, and isDynCached reads
        // flags. The cache link is rebuilt with no last child, so children are loaded again
        // through the cache unit.
        in.defaultReadObject();
        if (isDynCached()) {
            CubeCacheUnit u = (CubeCacheUnit) in.readObject();
            link = new DimMemberCacheLink(null, u);
        }
    }

    protected boolean isRoofMember() {
        // True only for the topmost dyn-cached member on its branch, one whose parent is not dyn
        // cached.
        if (!isDynCached() || parent == null || parent.isDynCached())
            return false;

        return true;
    }

    protected boolean isRoot() {
        // A root is a member with id 0 and no parent.
        return getMemberID() == 0 && getParent() == null;
    }

    // This is used as an alternative way to look-up children of
    // a member. Most members will not have this, but those with
    // a large number of them will have this table used
    // to store their children.
    private void setChildTable(HashMap childLookupTable) {
        childTable = childLookupTable;
    }

    // This is used as an alternative way to look-up children of
    // a member. Most members will not have this, but those with
    // a large number of them will have this table used
    // to store their children.
    private HashMap getChildTable() {
        return childTable;
    }

    String toString(int indent) {
        String res = "";
        int i;
        DimMember child;

        // Four spaces per level. Only resident children are printed.
        for (i = 0; i < indent; i++)
            res += "    ";

        res += getName() + "(" + id + ") --- " + getUniqueName() + "\n";
        for (child = firstChild; child != null;
                child = child.nextSibling)
            res += child.toString(indent + 1);

        return res;
    }

    // This method initializes the DimMember object and links it
    // to the provided parent.
    //
    private void initialize(String nameToSet, DimLevel aLevel,
                            DimMember aparent,
                            MemberKeys initMemberKeys,
                            boolean updateSymbols) throws CubeException {
        // assign the name
        name = nameToSet;

        // assign the level associated with this value
        level = aLevel;

        // because there are no children yet, we initialize
        // the numChildren to zero.
        numChildren = 0;

        // The calculated flag must be set before addChild runs. addChild reads it to keep
        // calculated members out of numChildren, the level count and the sibling chain.
        if (this instanceof CalculatedMember)
            setIsCalculatedMember(true);

        // Initialize the relationship pointers
        if (aparent != null)
            aparent.addChild(this, updateSymbols);

        // initialize the member keys
        mMemberKeys = initMemberKeys;
    }

    // This method should only be invoked when there is a request
    // to change the model.  For example, a new root member has been added
    // to a hierarchy.  When a CubeCache is added to a hierarchy, it
    // must be added as the first member that is associated with the
    // member.
    public void makeIntoMemberRoot(CubeCache CubeModel) {
        // The cube model is always put first, ahead of any existing enclosing symbols.
        if (parentSymbols == null) {
            // this member has no parent symbols yet, so give it
            // the cube model and its hierarchy.
            parentSymbols =
                new AbstractCubeSymbol[] {CubeModel, getHierarchy()};
        } else {
            // we want to insert the cube model BEFORE the
            // existing parents
            AbstractCubeSymbol[] itsParents =
                new AbstractCubeSymbol[parentSymbols.length + 1];

            itsParents[0] = CubeModel;
            for (int i = 0; i < parentSymbols.length; i++)
                itsParents[i + 1] = parentSymbols[i];

            // update the member so that its associations are updated.
            parentSymbols = itsParents;
        }
    }

    public void removeFromHierarchy() {
        assert this instanceof CalculatedMember;
    }

    protected void setParentSymbols(DimMember child) {
        // do the quick and dirty
        child.parentSymbols = new AbstractCubeSymbol[] {
                                  this, child.level, child.getHierarchy(),
                                  child.getHierarchy().getCubeModel()
                              };
        child.nullParentSymbols = null;

        if (getIsNullMember()) {
            // this is a little messy.
            // the nullParentSymbols of the child keep the full list,
            // while its parentSymbols skip past the null members to
            // the first non-null ancestor.
            //
            child.nullParentSymbols = child.parentSymbols;
            // Climbs past consecutive null members. The chain of null members must end at a member
            // that is not a null member, or this loop dereferences a null parent.
            DimMember newdaddy = this;
            while (newdaddy.getIsNullMember())
                newdaddy = newdaddy.parent;

            // If the first non-null ancestor is a root, the hierarchy stays in the lookup chain.
            // Otherwise only that ancestor and the child's level are searched.
            if (newdaddy.getParent() == null)
                child.parentSymbols =
                    new AbstractCubeSymbol[] {
                        newdaddy, child.level, child.getHierarchy()
                    };
            else
                child.parentSymbols =
                    new AbstractCubeSymbol[] {newdaddy, child.level};
        }
    }

    // This method establishes the relationship between two members.
    protected void addChild(DimMember child, boolean updateSymbols)
            throws CubeException {
        // cross-link child to parent
        child.parent = this;

        // With updateSymbols false, the child gets no parent symbols, and the table is built
        // regardless of partial caching.
        if (updateSymbols)
            setParentSymbols(child);

        // A calculated child keeps its parent reference but is never counted or linked among its
        // siblings.
        if (!child.isCalculatedMember()) {
            numChildren++;
            if (child.level != null)
                child.level.incNumMembers(1);

            // The childTable is used as an alternative way to look-up children.
            // We initalize it if # of children exceeds the hashLimit
            // and we don't partially Cache this member
            if ((numChildren > hashLimit) && (childTable == null)) {
                // The table is first built when the 256th counted child arrives, before that child
                // is linked. Only the existing children are put in here, and the new one is added
                // below. Partially cacheable hierarchies skip the table when symbols are being
                // updated.
                if ((!updateSymbols) || (!getHierarchy().isPartiallyCacheable())) {
                    // 342 × 0.75 (the default load factor) ≈ 256 entries before the first resize.
                    childTable = new HashMap(342); // enuf to prevent rehash
                    DimMember it = getFirstChild(null);

                    childTable.put(it.getName(), it);
                    for (it = it.getNextSibling(); it != null; it = it.getNextSibling())
                        childTable.put(it.getName(), it);
                }
            }

            // Here we update the sibling relationship
            // between each member.
            // Is there a first child?

            // link keeps track of the last sibling so we don't have to loop to get to the end
            if (firstChild == null && link == null) {
                firstChild = child;

                // No last child yet -- it's the only kid in the neighborhood :)
                link = child;
            } else { // Gotta find the next sibling
                // When the member is not dyn cached, link points at the last child, so appending
                // takes constant time with no walk to the end of the list.
                DimMember sibling = (DimMember) link;

                sibling.nextSibling = child;
                child.prevSibling = sibling;

                // make child my rightmost child
                link = child;
            }
            // Keys are child names, so a later child with a duplicate name replaces the earlier
            // one in the table while both stay in the sibling chain.
            if (childTable != null)
                childTable.put(child.getName(), child);
        }
    }

    // MDX functions
    public int getMemberOrdinal(CubeCacheContext ccc) throws CubeException {
        // A member without a parent reports its own id.
        if (parent == null)
            return id;

        // For root member, this should always be zero

        int i = 0;
        int numchild = parent.getNumChildren();
        DimMember member;

        for (member = parent.getFirstChild(ccc);
                i < numchild && member != this; member = member.getNextSibling(),
                i++)
            ;
        assert (i < numchild);

        return i;
    }

    // MDX functions
    public DimMember getChildByOrdinal(CubeCacheContext ccc,
                                       int childOrdinal) throws CubeException {
        // numChildren counts only non-calculated children, so calculated members are never reached
        // by ordinal.
        if (childOrdinal >= numChildren)
            return null;

        DimMember member;
        int i;

        // i++ compares before it increments, so the loop steps childOrdinal times. For an ordinal
        // of 2 it steps twice and returns the third child.
        for (i = 0, member = getFirstChild(ccc);
                i++ < childOrdinal; ) {
            member = member.getNextSibling();
            if (member == null)
                break;
        }
        return member;
    }

    public int getMemberDimID() {
        return level.getHierarchy().getDimNumber();
    }

    // MDX functions
    public int getMemberID() {
        return id;
    }

    public void setMemberID(int newid) {
        id = newid;
    }

    public DimMember getParent() {
        return parent;
    }

    // IDimMember interface
    public DimMember getDimMemberParent() {
        return parent;
    }

    private void setParent(DimMember aParent) {
        parent = aParent;
    }

    // MDX functions
    protected void setName(String aName) {
        name = aName;
    }

    protected void setLevel(DimLevel aLevel) {
        level = aLevel;
    }

    public DimMember getNextSibling() {
        return nextSibling;
    }

    private void setNextSibling(DimMember aSibling) {
        nextSibling = aSibling;
    }

    public DimMember getPrevSibling() {
        return prevSibling;
    }

    private void setPrevSibling(DimMember aSibling) {
        prevSibling = aSibling;
    }

    private void setDynCached() {
        flags |= FLAGS_HAS_DYN_CACHED_CHILDREN;
    }

    protected void unsetDynCached() {
        flags &= ~FLAGS_HAS_DYN_CACHED_CHILDREN;
    }

    protected boolean isDynCached() {
        return (flags & FLAGS_HAS_DYN_CACHED_CHILDREN) != 0;
    }

    // hand the children of this member over to the given cache unit
    protected void setCacheUnitOwner(CubeCacheUnit unit) {
        // Runs only once per member: once link is a DimMemberCacheLink, later calls change
        // nothing. The current last child is kept inside the link, and the resident first child,
        // last child and child table are dropped, so children must be reached through a cache
        // context from here on.
        if (link == null || !(link instanceof DimMemberCacheLink)) {
            DimMember lastChild = (DimMember) link;
            DimMemberCacheLink joint = new DimMemberCacheLink(lastChild, unit);

            link = joint;

            // setDynCached must run before setLastChild(null). With the flag set, setLastChild
            // clears the last child inside the new cache link; without it, setLastChild would
            // overwrite link with null and the link would be lost.
            setDynCached();
            setFirstChild(null);
            setLastChild(null);
            setChildTable(null);
        }
    }

    // returns true if this member currently has linked children
    protected boolean seesChildren() throws CubeException {
        // A null context sees only resident children, so a dyn-cached member whose children are
        // not loaded reports none.
        return (getFirstChild(null) != null);
    }

    private void setLink(DimMemberCacheLink l) {
        link = l;
    }

    protected Object getLink() {
        return link;
    }

    private void setFirstChild(DimMember aChild) {
        firstChild = aChild;
    }

    private void setLastChild(DimMember aChild) {
        if (isDynCached())
            ((DimMemberCacheLink) link).setLastChild(aChild);
        else
            link = aChild;
    }

    // MDX functions
    public DimMember getFirstChild() throws CubeException {
        CubeCache cubeModel =
            getLevel().getHierarchy().getCubeModel();

        return getFirstChild(cubeModel.getDefaultCacheContext());
    }

    // MDX functions
    public DimMember getFirstChild(CubeCacheContext cc) throws CubeException {
        DimMember child = null;

        // A context that does not read fixed children returns the resident first child, or reads
        // through the cache when there is none. A context that reads fixed children pins them
        // first. With a null context, only resident children are seen.
        if (isDynCached() && cc != null) {
            if (!cc.readFixed()) {
                child = firstChild;
                if (child == null)
                    child = cc.getFirstChildReadThrough(this);
            } else {
                cc.fixChildren(this);
                child = firstChild;
            }
        } else
            child = firstChild;

        return child;
    }

    // MDX functions
    public DimMember getLastChild() throws CubeException {
        CubeCache cubeModel =
            getLevel().getHierarchy().getCubeModel();

        return getLastChild(cubeModel.getDefaultCacheContext());
    }

    // MDX functions
    public DimMember getLastChild(CubeCacheContext cc) throws CubeException {
        DimMember child = null;

        // In a dyn-cached member, link is a DimMemberCacheLink, and its last child may be null
        // until the children are read through.
        if (isDynCached() && cc != null) {
            if (!cc.readFixed()) {
                DimMemberCacheLink jl = (DimMemberCacheLink) link;

                if (jl != null)
                    child = jl.getLastChild();
                if (child != null)
                    return child;

                return cc.getLastChildReadThrough(this);
            }
            cc.fixChildren(this);
            return ((DimMemberCacheLink) link).getLastChild();
        }

        // This cast holds only while the member is not dyn cached.
        return (DimMember) link;
    }

    /**
     * private method to link a set of children to this member.
     *
     * @param first a DimMember that represents the first child to be linked
     *              to the parent
     * @param last a DimMember that represents the last child
     */
    private void linkChildren(DimMember first, DimMember last,
                              HashMap lookupTable) {
        setFirstChild(first);
        setLastChild(last);
        setChildTable(lookupTable);
    }

    private void linkChildren(DimMember first, DimMember last,
                              HashMap lookupTable, CubeCacheUnit cacheUnit) {
        // When link already exists, setLastChild decides by the dyn-cached flag whether to update
        // the cache link or replace link itself.
        if (link == null)
            link = new DimMemberCacheLink(last, cacheUnit);
        else
            setLastChild(last);
        setFirstChild(first);

        setChildTable(lookupTable);
    }

    /**
     * unlink the child members from within an instance of this class.
     */
    protected void unlinkChildren() {
        setFirstChild(null);
        setLastChild(null);
        setChildTable(null);
    }

    public int getNumChildren() {
        return numChildren;
    }

    public boolean isLeaf() {
        return numChildren == 0;
    }

    public boolean isAncestorOf(DimMember descendant) {
        // A member is never its own ancestor.
        if (descendant != null && !(this.equals(descendant))) {
            DimMember d = descendant.getParent();
            while (d != null) {
                if (d.equals(this))
                    return true;
                d = d.getParent();
            }
        }

        return false;
    }

    // MDX functions
    public DimMember getNextLevelMember(CubeCacheContext ccc)
            throws CubeException {
        DimMember nextSib, parent, uncle;
        int uncleCount;

        nextSib = getNextSibling();
        if (nextSib == null) {
            // look up the parent list to find the next non-null uncle
            parent = getParent();
            uncle = null;
            uncleCount = 0;

            while (uncle == null && parent != null) {
                uncle = parent.getNextSibling();
                uncleCount++;
                parent = parent.getParent();
            }

            // uncleCount is the number of generations climbed. For example, if the parent has no
            // next sibling but the grandparent does, uncleCount is 2, and the walk descends two
            // generations from the grandparent's next sibling. If no uncle is found, uncle is null
            // and the result is null.
            nextSib = getNextAtDepth(ccc, uncle, true, uncleCount);
        }

        return nextSib;
    }

    // MDX functions
    public DimMember getPrevLevelMember(CubeCacheContext ccc)
            throws CubeException {
        DimMember nextSib, parent, uncle;
        int uncleCount;

        nextSib = getPrevSibling();
        if (nextSib == null) {
            // look up the parent list to find the next non-null uncle
            parent = getParent();
            uncle = null;
            uncleCount = 0;
            while (uncle == null && parent != null) {
                uncle = parent.getPrevSibling();
                uncleCount++;
                parent = parent.getParent();
            }

            // if we could not find an uncle then we are at the root
            nextSib = getPrevAtDepth(ccc, uncle, uncleCount);
        }

        return nextSib;
    }

    // MDX functions
    public DimMember lookupChild(CubeCacheContext ccc,
                                 String nameToLookup) throws CubeException {
        DimMember ret;
        HashMap lookupTable = getChildTable();

        // Without a table, the search is linear. For a dyn-cached member with nothing resident,
        // the children and table of the parent supplied by the cache request are used, and the
        // path is unlocked once they are read.
        if (lookupTable == null) {
            DimMember child;

            if (isDynCached() && ccc != null) {
                if (ccc.readFixed()) {
                    child = getFirstChild(ccc);
                    lookupTable = childTable;
                } else {
                    // super lazy algorithm
                    child = getFirstChild(null);
                    if (child == null) {
                        CubeCacheRequest h = ccc.getGoodParent(this);
                        DimMember parent = h.getParent();
                        child = parent.getFirstChild(null);
                        lookupTable = parent.getChildTable();
                        h.unlockPath();
                    }
                }
            } else
                child = getFirstChild(ccc);

            if (lookupTable == null) {
                // Exact, case-sensitive name match; the first child with that name wins.
                for (; child != null; child = child.getNextSibling())
                    if (nameToLookup.equals(child.getName()))
                        return child;
                return null;
            }
        } else if (isDynCached() && ccc != null && ccc.readFixed()) {
            // Fixing children can replace the table, so it is read again afterwards.
            ccc.fixChildren(this);
            lookupTable = getChildTable();
        }

        ret = (DimMember) lookupTable.get(nameToLookup);
        return ret;
    }

    public DimMember lookupChild(CubeCacheContext ccc,
                                 int idToLookup) throws CubeException {
        DimMember child = getFirstChild(ccc);

        while (child != null) {
            if (child.getMemberID() == idToLookup)
                return child;
            child = child.getNextSibling();
        }
        return null;
    }

    public DimMember lookupChild(CubeCacheContext ccc,
                                 MemberKeys keysToLookup) throws CubeException {
        DimMember child = getFirstChild(ccc);

        while (child != null) {
            if (child.getMemberKeys().equals(keysToLookup))
                return child;
            child = child.getNextSibling();
        }
        return null;
    }

    public DimLevel getLevel() {
        return level;
    }

    public DimHierarchy getHierarchy() {
        return level.getHierarchy();
    }

    /**
      * If this is a measure, return true.
      */
    public boolean isMeasure() {
        return (flags & FLAGS_MEASURE) != 0;
    }

    protected void setIsMeasure(boolean aFlag) {
        if (aFlag)
            flags |= FLAGS_MEASURE;
        else
            flags &= ~FLAGS_MEASURE;
    }

    public String getName() {
        return name;
    }

    /**
      * Returns the Unique Name of this Member
      */
    public String getUniqueName() {
        StringBuffer buf = new StringBuffer(100);
        getUniqueName(buf);
        return buf.toString();
    }

    public void getUniqueName(StringBuffer buf) {
        // Ancestors flagged only as null or hidden-all members fail this filter, so they never
        // appear in the unique name.
        DimMember parent = getParent(FLAGS_CALCMEMBER | FLAGS_VISIBLEDATAMEMBER | FLAGS_HIDDENDATAMEMBER);

        if (parent == null) { // e.g. "all"
            getHierarchy().getUniqueName(buf); // [Scenario.]Scenario.Scenario
            buf.append(".");
            CubeMessage.QuoteIdentifier(name, buf);
        } else {
            parent.getUniqueName(buf); // [Scenario.]Scenario.Scenario.All

            buf.append(".");
            // A data member is always named by kDataMemberString, not by its own name.
            if (isDataMember())
                buf.append(kDataMemberString);
            else
                CubeMessage.QuoteIdentifier(name, buf); // [Scenario.]Scenario.Scenario.All.Actual
        }
    }

    public AbstractCubeSymbol[] getParentSymbols(boolean allowNulls) {
        if (allowNulls) {
            // nullParentSymbols is returned only when the direct parent is a null member. In every
            // other case both lists are the same.
            if (parent != null && parent.getIsNullMember()) {
                return nullParentSymbols;
            }
        }

        return parentSymbols;
    }

    public int getValueType() {
        return 16;
    }

    // IDimMember interface
    public DimMember getDimMember(EvaluationContext ec) {
        return this;
    }

    protected void setPropertyValues(Object[] props) {
        properties = props;
    }

    public Object[] getPropertyValues() {
        if (properties == null) {
            return EmptyProperties;
        }

        return properties;
    }

    public boolean getIsNullMember() {
        return (flags & FLAGS_NULLMEMBER) != 0;
    }

    protected void setIsNullMember(boolean aFlag) {
        if (aFlag)
            flags |= FLAGS_NULLMEMBER;
        else
            flags &= ~FLAGS_NULLMEMBER;
    }

    public boolean isHidden() {
        boolean ret = false;

        // Visible data members and calculated members are not hidden.
        if (getIsNullMember() || isHiddenAllMember() || isHiddenDataMember())
            ret = true;

        return ret;
    }

    public boolean isCalculatedMember() {
        return (flags & FLAGS_CALCMEMBER) != 0;
    }

    protected void setIsCalculatedMember(boolean aFlag) {
        if (aFlag)
            flags |= FLAGS_CALCMEMBER;
        else
            flags &= ~FLAGS_CALCMEMBER;
    }

    public boolean isDataMember() {
        return isVisibleDataMember() | isHiddenDataMember();
    }

    public boolean isVisibleDataMember() {
        return (flags & FLAGS_VISIBLEDATAMEMBER) != 0;
    }

    public boolean isHiddenDataMember() {
        return (flags & FLAGS_HIDDENDATAMEMBER) != 0;
    }

    public boolean isHiddenAllMember() {
        return (flags & FLAGS_HIDDENALLMEMBER) != 0;
    }

    protected void setIsVisibleDataMember(boolean aFlag) {
        if (aFlag)
            flags |= FLAGS_VISIBLEDATAMEMBER;
        else
            flags &= ~FLAGS_VISIBLEDATAMEMBER;
    }

    protected void setIsHiddenDataMember(boolean aFlag) {
        if (aFlag)
            flags |= FLAGS_HIDDENDATAMEMBER;
        else
            flags &= ~FLAGS_HIDDENDATAMEMBER;
    }

    void setIsHiddenAllMember(boolean aFlag) {
        if (aFlag)
            flags |= FLAGS_HIDDENALLMEMBER;
        else
            flags &= ~FLAGS_HIDDENALLMEMBER;
    }

    // Return the first Element from the set of all children that is not a NullMember
    public DimMember getNonNullFirstChild(CubeCacheContext ccc,
                                          boolean nullablesOff)
            throws CubeException {
        DimMember ret = getFirstChild(ccc);

        while (ret != null) {
            if (ret.getIsNullMember()) {
                // When nullablesOff is set and this member is calculated, the first null child is
                // returned as it is, without looking through it.
                if (nullablesOff && isCalculatedMember())
                    break;

                // possible this is a ghost Member that represents a set of
                // explicit members down the DAG, so let's find them
                DimMember tmp = ret.getNonNullFirstChild(ccc, nullablesOff);
                if (tmp != null)
                    return tmp;
            } else
                break;

            ret = ret.getNextSibling();
        }

        return ret;
    }

    public DimMember getNonNullLastChild(CubeCacheContext ccc,
                                         boolean nullablesOff)
            throws CubeException {
        DimMember ret = getLastChild(ccc);

        while (ret != null) {
            if (ret.getIsNullMember()) {
                if (nullablesOff && isCalculatedMember())
                    break;

                // possible this is a ghost Member that represents a set of
                // explicit members down the DAG, so let's find them
                DimMember tmp = ret.getNonNullLastChild(ccc, nullablesOff);
                if (tmp != null)
                    return tmp;
            } else
                break;

            ret = ret.getPrevSibling();
        }

        return ret;
    }

    public DimMember getNonNullNextSibling() {
        DimMember ret = getNextSibling();

        while (ret != null) {
            if (!ret.getIsNullMember())
                break;

            ret = ret.getNextSibling();
        }

        return ret;
    }

    public DimMember getNonNullNextLevelMember(CubeCacheContext ccc)
            throws CubeException {
        DimMember ret = getNextLevelMember(ccc);

        while (ret != null) {
            if (!ret.getIsNullMember())
                break;

            ret = ret.getNextLevelMember(ccc);
        }

        return ret;
    }

    public DimMember getNonNullPrevLevelMember(CubeCacheContext ccc)
            throws CubeException {
        DimMember ret = getPrevLevelMember(ccc);

        while (ret != null) {
            if (!ret.getIsNullMember())
                break;

            ret = ret.getPrevLevelMember(ccc);
        }

        return ret;
    }

    public DimMember getNonHiddenParent() {
        return getParent(MDXFUNCTIONS_FLAGFILTER);
    }

    // MDX functions
    public boolean isNonNullLeaf(boolean restrictCalc) throws CubeException {
        return isNonNullLeaf(null, restrictCalc);
    }

    // MDX functions
    public boolean isNonNullLeaf(CubeCacheContext ccc,
                                 boolean restrictCalc) throws CubeException {
        if (ccc == null) {
            DimHierarchy hier = getLevel().getHierarchy();
            CubeCache cubeModel = hier.getCubeModel();

            ccc = cubeModel.getDefaultCacheContext();
        }
        // A null context is replaced by the cube's default context.
        return getNonNullFirstChild(ccc, restrictCalc) == null;
    }

    //
    // Graph Utilities.
    //
    public static DimMember getPrevAtDepth(CubeCacheContext ccc,
                                           DimMember sib,
                                           int rank) throws CubeException {
        // This is a little tricky ...

        // we are trying to get to a member at an indicated generation
        // if the member is random location in a dag, this will be easy
        // but since we might be a the end of a generation, with some
        // hierachies at different depths we need to make sure we clear
        // the branch when we switch to the next generation.

        DimMember parent = null;
        DimMember uncle = null;
        DimMember lastChild;

        // This mirrors getNextAtDepth right to left, taking the last child at each step.
        while (sib != null && rank > 0) {
            lastChild = sib.getLastChild(ccc);
            if (lastChild != null) {
                rank--;
                sib = lastChild;
            } else {
                // we need to step to the left
                parent = sib.getPrevSibling();

                // if we have a peer at same level
                if (parent != null) {
                    // that's who we want
                    sib = parent;
                } else {
                    parent = sib.getParent();
                    uncle = null;

                    while (uncle == null && parent != null) {
                        uncle = parent.getPrevSibling();
                        rank++;
                        parent = parent.getParent();
                    }

                    // if we have no more uncles then we are at the first member on this level
                    if (parent == null)
                        return null;

                    // that's who we want
                    sib = uncle;
                }
            }
        }

        return sib;
    }

    public static DimMember getNextAtDepth(CubeCacheContext ccc,
                                           DimMember sib,
                                           boolean orderLeftToRight,
                                           int rank) throws CubeException {
        // This is a little tricky ...

        // we are trying to get to a member at an indicated generation
        // if the member is random location in a dag, this will be easy
        // but since we might be a the end of a generation, with some
        // hierachies at different depths we need to make sure we clear
        // the branch when we switch to the next generation.

        DimMember parent;
        DimMember uncle;
        DimMember nextSib;
        DimMember child = null;

        // look up the parent list to find the next real (non-null) member
        // at the level of interest -- abort if no peer is found
        parent = null;
        uncle = null;

        // rank counts the generations still to descend. A branch with no children is left
        // sideways, and each generation climbed while looking for an uncle adds one back to rank.
        // The result therefore stays at the starting depth, even in hierarchies whose branches
        // have different depths.
        while (sib != null && rank > 0) {
            if (orderLeftToRight)
                child = sib.getFirstChild(ccc);
            else
                child = sib.getLastChild();

            if (child != null) {
                rank--;
                sib = child;
            } else {
                // we need to step to the right
                if (orderLeftToRight)
                    nextSib = sib.getNextSibling();
                else
                    nextSib = sib.getPrevSibling();

                // if we have a peer at same level
                if (nextSib != null) {
                    // that's who we want
                    sib = nextSib;
                } else {
                    parent = sib.getParent();
                    uncle = null;

                    while (uncle == null && parent != null) {
                        if (orderLeftToRight)
                            uncle = parent.getNextSibling();
                        else
                            uncle = parent.getPrevSibling();
                        rank++;
                        parent = parent.getParent();
                    }

                    // if we have no more uncles then we are at the last member on this level
                    if (parent == null)
                        return null;

                    // that's who we want
                    sib = uncle;
                }
            }
        }

        return sib;
    }

    /**
      * walk up the parent tree to compute
      * the ancestry from level 0 (all) to this member
      */
    public int[] getAncestorIDs() {
        int rank = getLevel().getGeneration();
        int[] res = new int[rank + 1];
        int i;
        DimMember member = this;

        // The result is filled from the end. At generation 2, the array has 3 entries:
        // [grandparent id, parent id, own id]. The parent chain must be at least as long as the
        // generation.
        for (i = 0; i <= rank; i++) {
            res[rank - i] = member.id;
            member = member.parent;
        }

        return res;
    }

    /**
      * walk up the parent tree to build a list of tuples.  These
      * tuples may exist already or may need to be built.
      */
    public void getAncestorsAsTuples(AxisTuple beforeTuple,
                                     AxisTuple afterTuple, IAxisSet aAxisSet,
                                     ArrayList refList) {
        int rank = getLevel().getGeneration();
        int i;
        DimMember[] memberList;
        AxisTuple member;

        // we use a reference list to improve performance
        refList.ensureCapacity(rank + 1);
        // set() below uses absolute indexes 0..rank, so refList is expected to be empty on entry.
        // refList ends up ordered root first, while aAxisSet receives the tuples starting from
        // this member and moving up.
        for (i = 0; i < rank + 1; i++)
            refList.add(null);

        memberList = new DimMember[] {this};
        for (i = 0; i <= rank; i++) {
            if (beforeTuple != null)
                member =
                    new AxisTuple(beforeTuple, memberList, false, false, null);
            else
                member = new AxisTuple(memberList);

            if (afterTuple != null)
                member = new AxisTuple(false, member, afterTuple);

            refList.set(rank - i, member);

            aAxisSet.append(member);

            memberList[0] = memberList[0].parent;
        }
    }

    /**
     * Retrieves the data aggregation type associated
     * with this member. <br>
     * For more info, see <code>setAggrType</code>
     */
    public int getAggrType() {
        assert (isMeasure());

        assert (!isCalculatedMember());

        // Bits are tested in the order SUM, AVG, MIN, MAX. A measure with no aggregation bit
        // reports COUNT.
        if ((flags & FLAGS_AGGTYPE_SUM) != 0)
            return FLAGS_AGGTYPE_SUM;
        else if ((flags & FLAGS_AGGTYPE_AVG) != 0)
            return FLAGS_AGGTYPE_AVG;
        else if ((flags & FLAGS_AGGTYPE_MIN) != 0)
            return FLAGS_AGGTYPE_MIN;
        else if ((flags & FLAGS_AGGTYPE_MAX) != 0)
            return FLAGS_AGGTYPE_MAX;
        else
            return FLAGS_AGGTYPE_COUNT;
    }

    /**
      * This sets a bit flag inside this member to
      * indicate the aggregation operator.
      *
      */
    public void setAggrType(String aOp) {
        // Bits are only ever set, never cleared. Calling with "MIN" and then "SUM" leaves both
        // bits set, and getAggrType reports SUM. The comparison is case sensitive, and a null
        // operator throws.
        if (aOp.equals("SUM"))
            flags |= FLAGS_AGGTYPE_SUM;
        else if (aOp.equals("MIN"))
            flags |= FLAGS_AGGTYPE_MIN;
        else if (aOp.equals("MAX"))
            flags |= FLAGS_AGGTYPE_MAX;
        else if (aOp.equals("COUNT"))
            flags |= FLAGS_AGGTYPE_COUNT;
        else if (aOp.equals("AVG"))
            flags |= FLAGS_AGGTYPE_AVG;
        else {
            // unknown operators fall back to SUM
            flags |= FLAGS_AGGTYPE_SUM;
        }
    }

    /**
      * Returns the member keys associated with the member
      */
    public MemberKeys getMemberKeys() {
        return mMemberKeys;
    }

    // Get the descendantList including self
    public void getDescendants(CubeCacheContext ccc, boolean recursive,
                               int flagFilter, ArrayList member_list)
            throws CubeException {
        // With recursive false, this member is left out but its children are still added. Every
        // child is visited with recursive true. A member that fails the filter is left out while
        // its subtree is still walked.
        if (recursive && checkFlagFilter(flagFilter)) {
            member_list.add(this);
        }

        DimMember child = getFirstChild(ccc);

        while (child != null) {
            child.getDescendants(ccc, true, flagFilter, member_list);
            child = child.getNextSibling();
        }
    }

    public DimMember getDataMember() {
        return mDataMember;
    }

    protected void createDataMember(boolean hiddenDataMember)
            throws CubeException {
        if (mDataMember == null) {
            // This constructor passes no level and sets no parent symbols, yet the data member is
            // still counted in numChildren and linked as a sibling. It shares this member's keys.
            DimMember dataMember =
                new DimMember(generateDataMemberName(), this, mMemberKeys);

            if (hiddenDataMember)
                dataMember.setIsHiddenDataMember(true);
            else
                dataMember.setIsVisibleDataMember(true);

            mDataMember = dataMember;
        }
    }

    String generateDataMemberName() {
        String res = null;

        // For a null name the data member name is also null.
        if (name != null) {
            res = "(" + name + " " +
                  CubeMessage.getString("CDM_DATAMEMBER_SUFFIX") +
                  ")";
        }
        return res;
    }

    public boolean checkFlagFilter(int flagFilter) {
        boolean ret = false;

        int maskedFlag = flags & (FLAGS_NULLMEMBER | FLAGS_CALCMEMBER
                | FLAGS_VISIBLEDATAMEMBER | FLAGS_HIDDENDATAMEMBER
                | FLAGS_HIDDENALLMEMBER);

        // A member with none of the five classification bits always passes. Any other member
        // passes only if at least one of its bits is in the filter. For example, a calculated
        // member (0x4) fails MDXFUNCTIONS_FLAGFILTER (0x8) but passes ABXNAVIGATION_FLAGFILTER
        // (0xC). Measure and aggregation bits are ignored.
        if (maskedFlag == 0)
            ret = true;

        if (!ret) {
            if ((maskedFlag & flagFilter) != 0)
                ret = true;
        }

        return ret;
    }

    // Return the first Element from the set of all children that is not a hidden member
    public DimMember getFirstChild(CubeCacheContext ccc,
                                   int flagFilter) throws CubeException {
        DimMember ret = getFirstChild(ccc);

        while (ret != null) {
            // A child that fails the filter is looked through, and its first passing descendant is
            // returned instead.
            if (!ret.checkFlagFilter(flagFilter)) {
                // possible this is a ghost Member that represents a set of non-hidden
                // member down the DAG, so let's find them
                DimMember tmp = ret.getFirstChild(ccc, flagFilter);
                if (tmp != null)
                    return tmp;
            } else
                break;

            ret = ret.getNextSibling();
        }

        return ret;
    }

    public DimMember getLastChild(CubeCacheContext ccc,
                                  int flagFilter) throws CubeException {
        DimMember ret = getLastChild(ccc);

        while (ret != null) {
            if (!ret.checkFlagFilter(flagFilter)) {
                // possible this is a ghost Member that represents a set of non-hidden
                // member down the DAG, so let's find them
                DimMember tmp = ret.getLastChild(ccc, flagFilter);
                if (tmp != null)
                    return tmp;
            } else
                break;

            ret = ret.getPrevSibling();
        }

        return ret;
    }

    public DimMember getNextSibling(int flagFilter) {
        DimMember ret = getNextSibling();

        while (ret != null) {
            if (ret.checkFlagFilter(flagFilter))
                break;

            ret = ret.getNextSibling();
        }

        return ret;
    }

    public DimMember getNextLevelMember(CubeCacheContext ccc,
                                        int flagFilter) throws CubeException {
        DimMember ret = getNextLevelMember(ccc);

        while (ret != null) {
            if (ret.checkFlagFilter(flagFilter))
                break;

            ret = ret.getNextLevelMember(ccc);
        }

        return ret;
    }

    public DimMember getPrevLevelMember(CubeCacheContext ccc,
                                        int flagFilter) throws CubeException {
        DimMember ret = getPrevLevelMember(ccc);

        while (ret != null) {
            if (ret.checkFlagFilter(flagFilter))
                break;

            ret = ret.getPrevLevelMember(ccc);
        }

        return ret;
    }

    public DimMember getParent(int flagFilter) {
        DimMember ret = parent;

        while (ret != null) {
            if (ret.checkFlagFilter(flagFilter))
                break;

            ret = ret.getParent();
        }

        return ret;
    }

    public boolean isLeaf(CubeCacheContext ccc,
                          int flagFilter) throws CubeException {
        return getFirstChild(ccc, flagFilter) == null;
    }

    // MDX functions
    public void getRelationsOf(int flags, boolean includeCalcMembers,
                               ScopedMetadata metadata,
                               ArrayList member_list) throws CubeException {
        CubeCacheContext ccc = null;
        DimHierarchy hier = getLevel().getHierarchy();
        CubeCache cubeModel = hier.getCubeModel();

        ccc = cubeModel.getDefaultCacheContext();

        getRelationsOf(ccc, flags, includeCalcMembers, metadata, member_list);
    }

    public void getRelationsOf(CubeCacheContext ccc, int flags,
                               boolean includeCalcMembers,
                               ScopedMetadata metadata,
                               ArrayList member_list) throws CubeException {
        boolean siblingsAppended = false;

        // ANCESTORS takes the place of PARENT, and DESCENDANTS takes the place of CHILDREN. Output
        // order is ancestors or parent, then siblings or self, then children or descendants. For
        // example, SIBLINGS|SELF (10) lists this member in its sibling position.
        if ((flags & MDTREEOP_ANCESTORS) != 0)
            appendAncestors(false, member_list);
        else {
            // At the top of the hierarchy this adds null to the list.
            if ((flags & MDTREEOP_PARENT) != 0)
                member_list.add(getParent(MDXFUNCTIONS_FLAGFILTER));
        }

        if ((flags & MDTREEOP_SIBLINGS) != 0) {
            boolean includeMe = false;

            if ((flags & MDTREEOP_SELF) != 0)
                includeMe = true;
            appendSiblings(ccc, includeMe, includeCalcMembers, metadata,
                           member_list);
            siblingsAppended = true;
        }

        // SELF is added here only when the siblings list did not already place this member.
        if ((flags & MDTREEOP_SELF) != 0 && !siblingsAppended)
            member_list.add(this);

        if ((flags & MDTREEOP_DESCENDANTS) != 0)
            appendDescendants(ccc, includeCalcMembers, metadata, member_list);
        else {
            if ((flags & MDTREEOP_CHILDREN) != 0)
                appendChildren(ccc, true, includeCalcMembers, metadata,
                               member_list);
        }
    }

    public DimMember getFirstSibling(CubeCacheContext ccc) throws CubeException {
        DimMember parent = null;
        DimMember ret = null;

        parent = getParent();
        if (parent == null) // this is the "all" member
            ret = this;
        else
            ret = parent.getFirstChild(ccc);

        return ret;
    }

    // Returns the number of appended Members
    private int appendAncestors(boolean includeHidden, ArrayList memberList) {
        LinkedList linkedlist = new LinkedList();
        DimMember ancestor = null;
        int nAppends = 0;

        ancestor = getNonHiddenParent();
        while (ancestor != null) {
            if (includeHidden) {
                linkedlist.addLast(ancestor);
            } else {
                // With includeHidden false the list is built root first; with true it runs nearest
                // ancestor first. Both use getNonHiddenParent.
                linkedlist.addFirst(ancestor);
            }

            ancestor = ancestor.getNonHiddenParent();
        }

        Iterator iter = linkedlist.iterator();
        while (iter.hasNext()) {
            memberList.add(iter.next());
            nAppends++;
        }

        return nAppends;
    }

    private int appendDescendants(CubeCacheContext ccc,
                                  boolean includeCalcMembers,
                                  ScopedMetadata metadata, ArrayList memberList)
            throws CubeException {
        int nAppends = 0;

        DimMember child = getFirstChild(ccc);

        while (child != null) {
            // Hidden children are left out, but their subtrees are still walked, so their visible
            // descendants still appear.
            if (!child.isHidden()) {
                memberList.add(child);
                nAppends++;
            }

            nAppends +=
                    child.appendDescendants(ccc, includeCalcMembers,
                                            metadata, memberList);
            child = child.getNextSibling();
        }

        if (includeCalcMembers)
            nAppends += appendCalcMemberChildren(metadata, memberList);
        return nAppends;
    }

    public int appendChildren(CubeCacheContext ccc, boolean includeHiddenKids,
                              boolean includeCalcMembers,
                              ScopedMetadata metadata,
                              ArrayList memberList) throws CubeException {
        int nAppends = 0;

        DimMember child = getFirstChild(ccc);

        while (child != null) {
            if (!child.isHidden()) {
                memberList.add(child);
                nAppends++;
            } else if (includeHiddenKids) {
                nAppends +=
                        child.appendChildren(ccc, includeHiddenKids,
                                             includeCalcMembers, metadata,
                                             memberList);
            }
            child = child.getNextSibling();
        }

        if (includeCalcMembers)
            nAppends += appendCalcMemberChildren(metadata, memberList);
        return nAppends;
    }

    private int appendSiblings(CubeCacheContext ccc, boolean includeMe,
                               boolean includeCalcMembers,
                               ScopedMetadata metadata,
                               ArrayList memberList) throws CubeException {
        int nAppends = 0;
        // For a root this returns the member itself. The result must be non-null, as it is
        // dereferenced below. Null-member siblings are skipped.
        DimMember sibling = getFirstSibling(ccc);

        // check for Null
        if (sibling.getIsNullMember())
            sibling = sibling.getNonNullNextSibling();

        while (sibling != null) {
            boolean isMe = (sibling == this);

            if (!isMe || includeMe) {
                memberList.add(sibling);
                nAppends++;
            }
            sibling = sibling.getNonNullNextSibling();
        }

        // Calculated siblings are the calculated children of the parent, so a root gets none.
        if (includeCalcMembers && (parent != null)) {
            nAppends += parent.appendCalcMemberChildren(metadata, memberList);
        }

        return nAppends;
    }

    public boolean isUniqueNameMatchingMetadata(ScopedMetadata metadata) {
        boolean ret = false;

        // Any exception from name lookup is treated as no match. Null metadata never matches.
        try {
            if (metadata != null) {
                String uniqueName = getUniqueName();
                if (metadata.lookupName(uniqueName) != null) {
                    ret = true;
                }
            }
        } catch (Exception ex) {
        }

        return ret;
    }

    public int appendCalcMemberChildren(ScopedMetadata metadata,
                                        ArrayList memberList) {
        ScopedMetadata scopedMetaData;
        DimMember cmembers[];
        int nAppends = 0;

        scopedMetaData = null;

        // check Global Scoped meta data
        scopedMetaData =
                getHierarchy().getCubeModel().getGlobalScopedMetadata();
        if (scopedMetaData != null) {
            cmembers = scopedMetaData.getCalcMemberChildren(this);
            for (int i = 0; i < cmembers.length; i++) {
                // if uniquename matches a query member, don't add this member to the list
                if (!cmembers[i].isUniqueNameMatchingMetadata(metadata)) {
                    memberList.add(cmembers[i]);
                    nAppends++;
                }
            }
        }

        // check Query Scoped meta data
        scopedMetaData = metadata;
        // Query calculated members are always added, after the global ones.
        if (scopedMetaData != null) {
            cmembers = scopedMetaData.getCalcMemberChildren(this);
            for (int i = 0; i < cmembers.length; i++) {
                memberList.add(cmembers[i]);
                nAppends++;
            }
        }

        return nAppends;
    }

    protected void packCacheUnit(CubeCacheUnit unit,
                                 ArrayList array) throws CubeException {
        DimMember child;

        CubeCache cubeModel = getHierarchy().getCubeModel();

        DimLevel level = null;

        child = getFirstChild(null);
        if (child != null)
            level = child.getLevel();

        for (; child != null; child = child.getNextSibling()) {
            array.add(child);

            // When the cube has a cache index, children are only collected here, and their indexes
            // are left to processCacheUnitSecondPass.
            if (cubeModel.getCubeCacheIndex() == null)
                updateIndexes(unit, child, level);
        }
    }

    protected void updateIndexes(CubeCacheUnit unit, DimMember child,
                                 DimLevel level) throws CubeException {
        DimHierarchy hierarchy = getHierarchy();
        CubeCache cubeModel = hierarchy.getCubeModel();

        int child_id = child.getMemberID();

        // This compares references: it is false only when properties is null and the shared empty
        // array is returned. An empty array set through setPropertyValues still counts as having
        // properties.
        boolean hasProperties =
            (child.getPropertyValues() != EmptyProperties);

        cubeModel.addSymbol(child, unit);

        // Add the uname->id relationship to the Hierarchy
        hierarchy.addCUToMemberTable(child.getMemberID(), unit);

        // Add property->id relationship to the level
        if (cubeModel.getCubeCacheIndex() == null)
            level.replacePropertyOnKeyMap(child.getMemberKeys(),
                                          unit, hasProperties);
    }

    protected void processCacheUnitSecondPass(CubeCacheUnit unit,
                                              ArrayList array) throws
            CubeException {
        // The last list entry is not a child, so at least one child must precede it, and only
        // entries 0..size-2 are indexed.
        assert (array.size() > 1);

        DimLevel level = null;
        DimMember child = (DimMember) array.get(0);

        level = child.getLevel();

        int i;
        for (i = 0; i < (array.size() - 1); i++) {
            child = (DimMember) array.get(i);
            updateIndexes(unit, child, level);
        }
    }

    // This is a special form of packCacheUnit that only registers
    // the children of this member with the cache.
    protected void registerRoofMembers(CubeCache cubeModel,
                                       DimHierarchy hierarchy, CubeCacheUnit unit) throws CubeException {
        DimMember child;

        DimLevel level = null;

        child = getFirstChild(null);
        if (child != null)
            level = child.getLevel();

        for (; child != null; child = child.getNextSibling()) {
            cubeModel.addSymbol(child, unit);
            int child_id = child.getMemberID();

            getHierarchy().addCUToMemberTable(child_id, unit);

            // Add property->id relationship to the level
            boolean hasProperties =
                (child.getPropertyValues() != EmptyProperties);

            // Unlike updateIndexes, this always updates the key map, whether or not the cube has a
            // cache index.
            level.replacePropertyOnKeyMap(child.getMemberKeys(),
                                          unit, hasProperties);
        }
    }

    protected long getCacheUnitOffset() {
        // Valid only while the member is dyn cached; otherwise link is not a DimMemberCacheLink.
        return ((DimMemberCacheLink) link).getOffset();
    }

    protected int getCacheUnitSize() {
        return ((DimMemberCacheLink) link).getSize();
    }

    protected int getHashLimit() {
        return hashLimit;
    }

    protected void unpackCacheUnitWithParent(ArrayList arrayList,
                                             CubeCacheUnit unit) {
        DimLevel grandDaddyLevel = null;
        DimHierarchy hierarchy = null;
        DimLevel level = null;
        DimMember prevChild = null;
        DimMember child = null;
        HashMap lookupTable = null;

        grandDaddyLevel = getLevel();
        int generations;

        generations = grandDaddyLevel.getGeneration();
        hierarchy = grandDaddyLevel.getHierarchy();
        level = hierarchy.getLevel(grandDaddyLevel.getGeneration() + 1);

        // determine which type of look-up structure is needed.
        // The last entry of the list is not a child.
        int nbrChildren = arrayList.size() - 1;

        // When a root reuses member cache files, the child count is taken from the list. In every
        // other case it must already match numChildren.
        if (hierarchy.reuseMemberCacheFiles() && isRoot())
            numChildren = nbrChildren;
        else
            assert (nbrChildren == getNumChildren());

        if (nbrChildren > 0) {
            child = (DimMember) arrayList.get(0);

            child.setLevel(level);
            child.setParent(this);
            prevChild = child;
            child.setPrevSibling(null);
            // The table is sized to the child count with a load factor of 1.0. For 300 children
            // the resize threshold is at least 300, so every put fits without rehashing.
            if (nbrChildren > getHashLimit()) {
                // enuf to prevent rehash
                lookupTable = new HashMap(nbrChildren, 1.0F);

                String lname = child.getName();

                lookupTable.put(lname, child);
            }
            setParentSymbols(child);

            // We loop through the sequentially added cacheResults and store
            // them in the parent Nodes.
            for (int i = 1; i < nbrChildren - 1; i++) {
                child = (DimMember) arrayList.get(i);

                child.setLevel(level);
                child.setParent(this);

                child.setPrevSibling(prevChild);

                prevChild.setNextSibling(child);
                prevChild = child;

                if (nbrChildren > getHashLimit()) {
                    String lname = child.getName();

                    lookupTable.put(lname, child);
                }
                setParentSymbols(child);
            }

            // The final child is linked separately so that its next sibling is cleared. With a
            // single child, the first child is also the last, and only its next link is cleared.
            if (nbrChildren > 1) {
                child = (DimMember) arrayList.get(nbrChildren - 1);

                child.setLevel(level);
                child.setParent(this);
                child.setNextSibling(null);
                child.setPrevSibling(prevChild);
                prevChild.setNextSibling(child);
                prevChild = child;
                if (nbrChildren > getHashLimit()) {
                    String lname = child.getName();

                    lookupTable.put(lname, child);
                }
                setParentSymbols(child);
            } else {
                child.setNextSibling(null);
            }

            // With a unit, linkChildren creates the cache link if none exists yet. Without one,
            // the last child goes through setLastChild.
            if (unit != null)
                linkChildren((DimMember) arrayList.get(0),
                             (DimMember) arrayList.get(
                                 nbrChildren - 1), lookupTable, unit);
            else
                linkChildren((DimMember) arrayList.get(0),
                             (DimMember) arrayList.get(
                                 nbrChildren - 1), lookupTable);
        }
    }

    // This reconstructs the sibling connections for the children
    protected void refreshParent() {
        DimMember child = this;
        DimMember parent = this.getParent();
        HashMap table = null;
        int nbrChildren = parent.getNumChildren();
        // This member must have a parent. The parent's table is always replaced, and it is set to
        // null when the parent has hashLimit or fewer children.
        if (nbrChildren > hashLimit) {
            table = new HashMap(nbrChildren, 1.0F);
        }
        parent.setChildTable(table);

        if (table != null)
            table.put(child.getName(), child);
        while (child.getPrevSibling() != null) {
            child = child.getPrevSibling();
            if (table != null)
                table.put(child.getName(), child);
        }

        // The walk back through prevSibling finds the first child, and the walk forward from this
        // member finds the last one. Together they visit every sibling once for the table.
        parent.setFirstChild(child);

        child = this;
        while (child.getNextSibling() != null) {
            child = child.getNextSibling();
            if (table != null)
                table.put(child.getName(), child);
        }

        parent.setLastChild(child);
    }

    // This takes over the parent of the given member
    protected void relinkParent(DimMember parent) {
        // Only the parent reference changes; sibling links and the parent's child list are left as
        // they are.
        setParent(parent.getParent());
    }

    public ResultIterator getCalcMemberSiblings(EvaluationContext ec) {
        return new CalcMemberSiblingIterator(this, ec);
    }

    public static class MemberKeys
            implements Serializable {

        protected Object[] mKeyValues;

        public MemberKeys() {
            mKeyValues = null;
        }

        //
        // The caller has the responsibility to ensure that the
        // keys listed in initKeys contain all the correct property
        // values in the correct order.
        //
        public MemberKeys(Object[] initKeys) {
            setKeyValues(initKeys);
        }

        public Object[] getKeyValues() {
            return mKeyValues;
        }

        public void setKeyValues(Object[] keys) {
            mKeyValues = keys;
        }

        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (!(o instanceof MemberKeys))
                return false;

            MemberKeys oKey = (MemberKeys) o;

            // Arrays.equals compares element by element: null elements are equal to each other,
            // and two null arrays are equal.
            return Arrays.equals(mKeyValues, oKey.mKeyValues);
        }

        public int hashCode() {
            int nId = 0;

            if (mKeyValues != null) {
                for (int i = 0; i < mKeyValues.length; i++) {
                    // use the Object hashCode
                    if (mKeyValues[i] != null) {
                        // Summing the hashes ignores order: Integer keys {1, 2} and {2, 1} both
                        // hash to 3 but are not equal. Null elements add 0. Equal arrays always
                        // give equal sums, so this stays consistent with equals.
                        nId += mKeyValues[i].hashCode();
                    }
                }
            }

            return nId;
        }

        public String toString() {
            String sRet = "<Member Keys: ";

            // Requires a non-null key array; null elements print as "null".
            for (int i = 0; i < mKeyValues.length; i++) {
                if (i > 0)
                    sRet += ",";
                sRet +=
                        (mKeyValues[i] == null)
                        ? "null"
                        : mKeyValues[i].toString();
            }

            sRet += ">";
            return sRet;
        }

        public String[] getStringValues() {
            String[] ret = new String[mKeyValues.length];

            for (int i = 0; i < mKeyValues.length; i++) {
                ret[i] =
                        (mKeyValues[i] == null) ? "null"
                        : mKeyValues[i].toString();
            }

            return ret;
        }
    }
}
