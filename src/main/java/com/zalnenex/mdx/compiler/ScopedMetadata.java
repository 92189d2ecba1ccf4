/*
 * Holds the WITH definitions of one scope, which are calculated members and named sets, and turns
 * them into compiled symbols. ResolveNames must run before Verify or the lookups, because it
 * builds the arrays, the scoped symbol table and the parent-to-children map that the other methods
 * read. unResolve undoes that work so the names can be resolved again. The child iterator reads
 * the same parent map through the enclosing instance.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractCubeSymbol;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.CalculatedMember;
import com.zalnenex.mdx.datamodel.CubeSymbolTable;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.NamedSetValue;
import com.zalnenex.mdx.datamodel.ResultIterator;

import java.util.ArrayList;
import java.util.HashMap;

public class ScopedMetadata implements Verifiable {
    /**
     * Scope codes passed to the constructor. Only GLOBAL_SCOPE changes behaviour: its calculated
     * members go into the cube cache and their hierarchy rather than into the scoped symbol table.
     */
    public static final int 
    QUERY_SCOPE = 1,
    SESSION_SCOPE = 2,
    GLOBAL_SCOPE = 3;

    private int mScope;                         // scope of metadata
    private ArrayList mWithList;                // list of AbstractWithSpecifications
    private AbstractWithSpecification[] mWith;  // array of AbstractWithSpecifications
    /**
     * Filled only for calculated-member and named-set entries, so any other entry leaves its slot
     * null.
     */
    private AbstractCubeSymbol[] mSymbol;       // maps symbol at X in mWith to its
                                                // compiled form
    private WithMemberSpecification[] mCalcMembers;
    private WithSetSpecification[] mNamedSets;
    private CubeSymbolTable mScopedSymTable;    // locally scoped symbol table
    private boolean mIsResolved;                // true iff ResolveNames method has
                                                // already been called.
    private HashMap mCalcMemberParentMap;       // list of parents and children of calc members

    public ScopedMetadata(ArrayList withList, int scope) {
        mScope = scope;
        mWithList = withList;
        mWith = null;
        mSymbol = null;
        mCalcMembers = null;
        mNamedSets = null;
        mScopedSymTable = new CubeSymbolTable(true, null);
        mCalcMemberParentMap = new HashMap();
        mIsResolved = false;
    }

    public boolean isResolved() {
        return mIsResolved;
    }

    /**
     * Calls freeMemberFromMetadataHierarchy on every calculated member, then drops all compiled
     * state and clears the resolved flag, so the next ResolveNames starts over from the same WITH
     * list.
     */
    public void unResolve() {
        if (null != mCalcMembers) {
            // detach the calc members from their metadata hierarchy
            for (int i = 0; i < mCalcMembers.length; i++) {
                mCalcMembers[i].freeMemberFromMetadataHierarchy();
            }
            mCalcMemberParentMap.clear();
        }
        mWith = null;
        mSymbol = null;
        mCalcMembers = null;
        mNamedSets = null;
        mScopedSymTable = new CubeSymbolTable(true, null);
        mCalcMemberParentMap = new HashMap();
        mIsResolved = false;
    }

    /**
     * Runs at most once per resolve cycle because the flag is set before any work. First it counts
     * entries to size the arrays, then it resolves each entry, compiles it, checks its name for
     * duplicates and registers it.
     */
    public void ResolveNames(VerificationContext vc) throws CubeException {
        int numCalcMembers = 0;
        int numNamedSets = 0;

        if (isResolved()) {
            return;
        } else {
            mIsResolved = true;
        }

        if (mWithList == null) {
            return;
        }

        // count calculated members and named sets
        for (int i = 0; i < mWithList.size(); i++) {
            AbstractWithSpecification with = (AbstractWithSpecification) 
                mWithList.get(i);
            if (with.isCalcMember())
                numCalcMembers++;

            if (with.isNamedSet()) {
                numNamedSets++;
            }
        }
 
        // An empty list leaves mWith and mSymbol null, so getWithInfo returns null for it as well.
        if (mWithList.size() > 0) {
            mWith = new AbstractWithSpecification[mWithList.size()];
            mSymbol = new AbstractCubeSymbol[mWithList.size()];
        }
        if (numCalcMembers > 0) {
            mCalcMembers = new WithMemberSpecification[numCalcMembers];
        }
        if (numNamedSets > 0) {
            mNamedSets = new WithSetSpecification[numNamedSets];
        }

        int calcMbr = 0;
        int nsMbr = 0;
        for (int i = 0; i < mWithList.size(); i++) {
            AbstractWithSpecification with = (AbstractWithSpecification) 
                mWithList.get(i);
            mWith[i] = with;

            // The specification resolves its own names before it is wrapped, so the
            // CalculatedMember is built from an already resolved definition.
            with.ResolveNames(vc);

            if (with.isCalcMember()) {
                CalculatedMember cm = 
                    new CalculatedMember(with);
                // Verify and getCalcMemberById later read this value back through getValue.
                with.setValue(cm);

                if (mScope == GLOBAL_SCOPE) {
                    // GLOBAL_SCOPE
                    cm.setMemberID(cm.getHierarchy().getMemberCount());
                    cm.getHierarchy().incrMemberCount();
                    vc.getCubeInstance().getCubeCache().addSymbol(cm);
                    cm.getHierarchy().addCalculatedMember(cm);
                } else {
                    // QUERY_SCOPE or SESSION_SCOPE

                    // detect duplicate memeber definitions
                    AbstractCubeSymbol sym = null;
                    try {
                        // A NoSuchMemberException just means the name is free. Calculated members
                        // and named sets share this table, so one name cannot be used by both in
                        // the same scope.
                        sym = mScopedSymTable.lookupSymbol
                            (vc.getCubeCacheContext(), with.getIdentifier().getName(),
                             false);
                    } catch (CubeException.NoSuchMemberException e) {
                    }

                    if (sym != null) {
                        throw new CubeException.DuplicateMemberIdentifier
                            (((WithMemberSpecification) with).
                             getDimMemberUniqueName());
                    }

                    // mark query time member definitions by
                    // fictitious negative IDs (-1 is never assigned).
                    cm.setMemberID(-i - 2);

                    mScopedSymTable.addSymbol(cm);
                }

                mSymbol[i] = cm;
                mCalcMembers[calcMbr] = (WithMemberSpecification) with;
                DimMember parent = with.getDimMemberParent();
                // The put is needed for a new list. For an existing list it stores the same object
                // again.
                ArrayList members = (ArrayList) mCalcMemberParentMap.get(parent);
                if (members == null) {
                    members = new ArrayList();
                }
                members.add(cm);
                mCalcMemberParentMap.put(parent, members);
                calcMbr++;
            }

            // Named sets are checked against the scoped table in every scope, including
            // GLOBAL_SCOPE.
            if (with.isNamedSet()) {
                NamedSetValue ns = new NamedSetValue(with);
                mSymbol[i] = ns;
                AbstractCubeSymbol sym = null;
                try {
                    sym = mScopedSymTable.lookupSymbol(vc.getCubeCacheContext(),
                                                       with.getIdentifier().getName(), false);
                } catch (CubeException.NoSuchMemberException e) {
                }
                if (sym != null) {
                    throw new CubeException.DuplicateSetIdentifier(with.getIdentifier().getName());
                }
                mScopedSymTable.addSymbol(ns);
                mNamedSets[nsMbr] = (WithSetSpecification) with;
                nsMbr++;
            }
        }

        // The counting pass and the filling pass use the same isCalcMember and isNamedSet tests,
        // so the indexes must end at the counted totals.
        assert calcMbr == numCalcMembers;
        assert nsMbr == numNamedSets;
    }

    // get calculated member by calculated member id.
    public CalculatedMember getCalcMemberById(int id) {
        if (mWithList == null)
            return null;

        for (int i = 0; i < mWithList.size(); i++) {
            AbstractWithSpecification awi = (AbstractWithSpecification) mWithList.get(i);

            if (awi.isCalcMember()) {
                CalculatedMember mem = (CalculatedMember)
                    awi.getValue();
                if (mem.getMemberID() == id)
                    return mem;
            }
        }
        return null;
    }

    public AbstractWithSpecification[] getWithInfo() {
        return mWith;
    }

    public boolean hasWithInfo() {
        // True for an empty list as well. Only a null list counts as having no WITH clause.
        return mWithList != null;
    }

    public AbstractCubeSymbol lookupName(String name)
        throws CubeException {
        // A null lookup result passes through the cast as null. A value that is not a cube symbol
        // fails the cast and is rethrown as UnexpectedException.
        AbstractValue val = lookupSymbol(AbstractCompiler.ParseQualifiedName(name));
        try {
            return (AbstractCubeSymbol) val;
        } catch (Exception e) {
            throw new CubeException.UnexpectedException(e);
        }
    }

    /**
     * Any CubeException from the table, including a missing name, becomes a null result.
     */
    public AbstractValue lookupSymbol(String[] ident) {
        AbstractValue val=null;
        try {
            val = mScopedSymTable.lookupSymbol(null, ident, false);
        } catch (CubeException ex) {
        }
        return val;
    }

    // returns the list of calculated children of the given member
    public DimMember[] getCalcMemberChildren(DimMember mem) {
        // With no calculated children, the shared empty array is returned. Otherwise the result is
        // a fresh array copied from the current list.
        DimMember[] calcMembers = DimMember.EmptyCalcMemberChildren;

        ArrayList children = (ArrayList) mCalcMemberParentMap.get(mem);

        if (children != null) {
            calcMembers = new DimMember[children.size()];
            children.toArray(calcMembers);
        }

        return calcMembers;
    }

    // returns iterator for looking at all child calc member ids
    public ResultIterator getCalcMemberChildIterator(DimMember parent) {
        return new CalcMemberChildrenIterator(parent);
    }

    public void Verify(VerificationContext vc) throws CubeException {
        // The calculated-member branch depends on the value stored by ResolveNames. For named sets
        // the valid identifier mask is switched to 8304 just for that expression and then put
        // back.
        if (mWithList == null) {
            return;
        } else {
            for (int i = 0; i < mWithList.size(); i++) {
                AbstractWithSpecification with = (AbstractWithSpecification) mWithList.get(i);
                if (with.isCalcMember()) {
                    ((CalculatedMember)with.getValue()).getCalcMemberExpression().Verify(vc);
                }
                if (with.isNamedSet()) {
                    int prevIdentTypes = vc.getValidIdentTypes();
                    vc.setValidIdentTypes(8304);
                    ((WithSetSpecification) with).getNamedSetExpression().Verify(vc);
                    vc.setValidIdentTypes(prevIdentTypes);
                }
            }
        }
    }

    public WithSetSpecification[] getNamedSets() {
        return mNamedSets;
    }

    /**
     * Walks the calculated children of one parent, one per next call, and returns null once they
     * run out or when the parent has none.
     */
    public class CalcMemberChildrenIterator implements ResultIterator {
        private DimMember mParent;
        private int mCalcChildIdx;
        private CalcMemberChildrenIterator(DimMember parent) {
            mParent = parent;
            mCalcChildIdx = 0;
        }

        public Object next() {
            // Looks the list up again on each call through the outer field. After unResolve it
            // therefore sees the new, empty map.
            ArrayList children = (ArrayList) mCalcMemberParentMap.get(mParent);

            Object ret = null;

            if (children != null) {
                if (mCalcChildIdx < children.size()) {
                    ret = children.get(mCalcChildIdx);
                    mCalcChildIdx++;
                }
            }
            return ret;
        }
    }

}
