package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.CalculatedMember;
import com.zalnenex.mdx.datamodel.CubeAddress;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.CubeletAddress;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.ResultIterator;
import com.zalnenex.mdx.datamodel.SortedAxisTuple;
import com.zalnenex.mdx.executor.ExecutionContext;
import com.zalnenex.mdx.executor.IntermediateResultSet;
import com.zalnenex.mdx.executor.SQLCubeletFaultHandler;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

/**
 * Stores the contextual information for expression evaluation.
 **/
public class EvaluationContext {

    /**
     * When true, ExceptFunction recomputes its result on every call instead of returning the one
     * it cached.
     */
    protected boolean mEvaluatingCurrentMember = false;
    
    protected CubeCache       mCubeCache;
    protected ScopedMetadata  mQueryScopedMetadata;
    
    private ExecutionContext    mExecContext;
    private CubeCacheContext   mCubeCacheContext;
    private Stack              mCalcCellResults;
    private CalculatedMember[] mCalcMemberContext;
    
    // Cache of ancestor ids by member
    private HashMap ancestorMap = null;
 
    // Constants for different execution passes for the query.
    static final int PASS_NONE = 0;
    static final int FIRST_PASS   = 1;
    static final int SECOND_PASS  = 2;
    
    /**
     * Starts at PASS_NONE. initializeFirstPass sets FIRST_PASS, and initializeSecondPass sets
     * SECOND_PASS only after the cubelet values are loaded.
     */
    int    mPass = PASS_NONE;

    /** 
     * Current tuple value context stack for this context.
     * These are pushed and popped to store values for new contexts for functions like Filter.
     * (instance of TupleValueContext)
     **/
    Stack mTupleValCtxStack;
    
    /**
     * Used for keeping track of current iteration of a set in set expressions.
     */
    Stack mSetIterationTupleStack;
    
    /**
     * Stores the information for the slicer.
     */
    SlicerInfo mSlicerInfo = null;

    /**
     * Construct an evaluation context.
     * @param cache the cube cache under consideration.
     */
    public EvaluationContext(CubeCache cache, ScopedMetadata queryScopedMetadata, ExecutionContext execContext) throws CubeException {
        mCubeCache = cache;
        mQueryScopedMetadata = queryScopedMetadata;
        mCubeCacheContext = execContext.getCubeCacheContext();
        mTupleValCtxStack = new Stack();
        // A base context is pushed here, so getTupleValueContext always has something to peek at.
        // restoreTupleValueContext never pops this bottom entry.
        mTupleValCtxStack.push(new TupleValueContext(this));
        mSetIterationTupleStack = new Stack();
        mExecContext = execContext;
        if (mExecContext != null) {
            // Registers this object back on the execution context, so each can reach the other.
            mExecContext.setEvaluationContext(this);
        }
        
        mCalcCellResults = new Stack();
    }
    
    public CubeCacheContext getCubeCacheContext() {
        return mCubeCacheContext;
    }

    public void setExecutionContext(ExecutionContext execContext) {
        mExecContext = execContext;
    }

    public ExecutionContext getExecutionContext() {
        return mExecContext;
    }

    public CubeCache getCubeCache() {
        return mCubeCache;
    }

    public void setSlicerInfo (SlicerInfo slicerInfo) {
        mSlicerInfo = slicerInfo;
        // Besides storing the slicer, this makes the slicer tuple the current tuple of the top
        // context. slicerInfo must be non-null and its tuple must be an AxisTuple, or this line
        // throws.
        getTupleValueContext().setCurrentTuple((AxisTuple) mSlicerInfo.getSlicerTuple());
    }

    public SlicerInfo getSlicerInfo () {
        return mSlicerInfo;
    }

    public ScopedMetadata getQueryScopedMetadata() {
        return mQueryScopedMetadata;
    }

    public void setQueryScopedMetadata(ScopedMetadata queryScopedMetadata) {
        this.mQueryScopedMetadata = queryScopedMetadata;
    }

    public TupleValueContext getTupleValueContext() {
    	return (TupleValueContext)mTupleValCtxStack.peek();
    }

    /**
     * Sets the tuple value context. Called whenever we need to evaluate an expression for different member (other than the one in the current context).
     * @param ctx
     */
    public void setTupleValueContext(TupleValueContext ctx) {
        // This pushes rather than replaces, so every call must be matched by one
        // restoreTupleValueContext.
        mTupleValCtxStack.push(ctx);
    }
    
    /**
     * Gets called at the start of the evaluation of a new set iteration.
     */
    public void initSetIterationTupleContext () {
        // Each set iteration gets its own inner stack, so a nested iteration never sees the outer
        // one's tuples. Pair every call with popSetIterationTupleContext.
        mSetIterationTupleStack.push(new Stack());
    }
    
    /**
     * Removes the set iteration tuple stack.
     */
    public void popSetIterationTupleContext () {
        mSetIterationTupleStack.pop();
    }
    
    public IAxisTuple getSetIterationTuple () {
        // Throws EmptyStackException if no iteration context exists or no tuple has been pushed
        // into the innermost one.
        return (IAxisTuple)(((Stack)mSetIterationTupleStack.peek()).peek());
    }

    public void pushSetIterationTuple (IAxisTuple tuple) {
        ((Stack)mSetIterationTupleStack.peek()).push(tuple);
    }
    
    public void popSetIterationTuple () {
        ((Stack)mSetIterationTupleStack.peek()).pop();
    }
    
    /**
     * Returns the index on the iteration stack at which the given element occurs (if it occurs on the stack) or -1.
     */
    public int indexOfSetIterationTuple (IAxisTuple tuple) {
        // Searches only the innermost iteration stack and compares with equals.
        return ((Stack)mSetIterationTupleStack.peek()).indexOf(tuple);
    }
    
    public void setCurrentPass(int flag) {
        mPass = flag;
    }

    public int getCurrentPass() {
        return mPass;
    }
    
    public void initializeFirstPass () {
        mPass = FIRST_PASS;
    }
    
    public boolean isFirstPass() {
        return (mPass == FIRST_PASS);
    }
    
    /**
     * A cube cache will be initialized with the cell-values and cubelet addresses
     * of all the tuples involved in the expression evaluation.
     * 
     * @param axisList - axis ordinal tuple list
     * @param setTupleList
     */
    public void initializeSecondPass(ArrayList axisList, ArrayList setTupleList) throws CubeException {
        assert(axisList != null && setTupleList != null);
        
        // Get the base tuple.
        AxisTuple currentTuple = getTupleValueContext().getCurrentTuple();
        AxisTuple tuple1;
        
        // Determine all the base tuples for each axis and set tuple (Cross Product)
        // Initialize the cube cache with the cell values and cubelet addresses of each tuple
        // from the first loop.
        HashMap tupleAddrAndCubeletInfoMap = new HashMap(1024);
        // A set, so a cubelet shared by many tuples is collected, and looked up, only once.
        HashSet intermediateTupleCubelets = new HashSet();
        
        SortedAxisTuple baseTuple  = new SortedAxisTuple(currentTuple, this, true);
        // finalTuple is a scratch tuple reused for every axis tuple. baseTuple keeps the original
        // current tuple to reset it from.
        AxisTuple finalTuple = new SortedAxisTuple(currentTuple, this, true);
        AxisTuple setTuple;
        
        // cross product of the base tuple with ordinal tuple and the set tuple.
        for(int i = 0; i < axisList.size(); i++) {
            tuple1 = (AxisTuple)axisList.get(i);
            // Resetting from baseTuple first stops members of the previous axis tuple carrying
            // over into this one.
            finalTuple.updateTuple(baseTuple, true);
            finalTuple.updateTuple(tuple1, true);
            // With no set tuples, each axis tuple gives one cell tuple. Otherwise it is crossed
            // with every set tuple, e.g. 3 axis tuples and 4 set tuples give up to 12 tuples.
            if(setTupleList.size() == 0) {
                // Only tuples without calculated members are collected for the cubelet lookup.
                if (!finalTuple.hasCalculatedMember()) {
                    // A fresh copy is stored, because the tuple becomes a map key and finalTuple
                    // changes on the next iteration.
                    computeTupleCubeletAddr(new SortedAxisTuple(finalTuple, this, true), tupleAddrAndCubeletInfoMap, intermediateTupleCubelets);
                }
            } else {
                SortedAxisTuple tmp;
                for (int j = 0; j < setTupleList.size(); j++) {
                    setTuple = (AxisTuple)setTupleList.get(j);
                    tmp = new SortedAxisTuple(setTuple, finalTuple, true, true, null, null, this);
                    if (!tmp.hasCalculatedMember()) {
                        computeTupleCubeletAddr(tmp, tupleAddrAndCubeletInfoMap, intermediateTupleCubelets);
                    }
                }
            }
        }
        
        // Look up all the collected cubelets, caching their values.
        if (MDXConfig.debug) {
            MDXConfig.out.println("Number of inserted cubelet addresses: " + intermediateTupleCubelets.size());
        }
        
        SQLCubeletFaultHandler handler = new SQLCubeletFaultHandler(getCubeCache().getCubeInstance(), getExecutionContext());
        // All collected cubelets are looked up in one batch rather than one per tuple.
        ResultIterator intermediateTupleCblts = getCubeCache().lookupCubelets(intermediateTupleCubelets, handler, getExecutionContext());
        
        // initialize the current tuple value context with the values from the cubelets
        getTupleValueContext().initTupleValueContext(intermediateTupleCblts, 
        		tupleAddrAndCubeletInfoMap, new HashMap(), 
        		null, null);
        
        // set the current pass flag to be second pass.
        mPass = SECOND_PASS;
    }
    
    /**
     * Maintain instances of the tuple addresses and the corresponding cubelet addresses in a hash map for later lookup and caching
     * @param tuple
     * @param tupleCubeletMap
     * @param setOfCubeletsFromTuple
     */
    private void computeTupleCubeletAddr(AxisTuple tuple, HashMap tupleCubeletMap, HashSet setOfCubeletsFromTuple) throws CubeException {
        assert(tuple != null);
        
        // Both the id array and the flag array have one slot per cube dimension.
        int  numCubeletsInCube = getCubeCache().getDimensions().length;
        int[] tupleIDs;
        CubeAddress tupleAddr;
        CubeletAddress assocCubelet;
        boolean[] measuresCount = new boolean[numCubeletsInCube];

        // We are getting the tuple ids which are the ~ member id values.
        tupleIDs = tuple.getTupleIDs(numCubeletsInCube);
        // Fills measuresCount, which then shapes the cubelet address generated below.
        tuple.andCalcMbrFlags(measuresCount);
        tupleAddr = new CubeAddress(tupleIDs);
        if (MDXConfig.debug) {
            MDXConfig.out.println("Initial tuple ids: ");
            printTupleIds(tupleIDs, MDXConfig.out);
            MDXConfig.out.println("Initial Tuple addr = " + tupleAddr.toString());
        }
        
        assocCubelet = tupleAddr.generateCubeletAddress(getExecutionContext(), measuresCount);
        // Keyed by tuple, so an equal tuple seen again replaces the earlier entry.
        tupleCubeletMap.put(tuple, new TupleAddrAndCubeletInfo(tupleAddr, assocCubelet));
        setOfCubeletsFromTuple.add(assocCubelet);
    }

    public void restoreTupleValueContext () {
        // Extra restores are ignored, so the base context pushed by the constructor always stays.
        if(mTupleValCtxStack.size() > 1) {
            mTupleValCtxStack.pop();
        }
    }
    
    public DimHierarchy getMeasuresDimension () {
        return getCubeCache().getMeasures();
    }

    public void printTupleIds(int[] ids, PrintStream out) {
       for(int i = 0; i < ids.length; i++) {
           out.print(" " + ids[i]);
       }
       out.println("");
    }

    /**
     * Pushes the IntermediateResultSet holding the calculated value cells of the calling expression.
     * @param cellRS
     */
    public void setCalcCellResultSetContext(IntermediateResultSet cellRS) {
        mCalcCellResults.push(cellRS);
    }
   
    public IntermediateResultSet getCalcCellResultSetContext() {
        // peek and pop throw EmptyStackException on an empty stack. Set and restore must be
        // paired.
        return (IntermediateResultSet)mCalcCellResults.peek();
    }

    public void restoreCalcCellResultSetContext() {
        mCalcCellResults.pop();
    }
    /**
     * Sets the calculated member context.
     * @param memberList
     */
    public void setCalcMemberContext(CalculatedMember[] memberList) {
        mCalcMemberContext = memberList;
    }

    public CalculatedMember[] getCalcMemberContext() {
        return mCalcMemberContext;
    }
    
    /**
     * Search for a particular TupleValueContext in our mTupleValCtxStack.  Returned 
     * true if found, else false.
     * @param   ctx Object
     * @return  boolean
     */
    public boolean searchTupleValueContext(TupleValueContext ctx) {
    	// Stack.search returns a 1-based distance from the top, or -1 when absent. Matching uses
    	// equals.
    	if (mTupleValCtxStack.search(ctx) > 0)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Initialize Ancestor Map 
     */
    public void initializeAncestorMap() {
        // Creates the map only once, so repeated calls keep entries already cached.
        if(ancestorMap == null)
            ancestorMap = new HashMap(256);
    }
    
    /**
     * Get cached ancestor IDs
     * @param dim
     * @return IDs
     */
    public int[] getAncestorIDs(DimMember dim) {
        // initializeAncestorMap must run first. With assertions disabled, a null map throws
        // NullPointerException here instead.
        assert(ancestorMap != null);
        Object obj = ancestorMap.get(dim);
        
        // null means nothing is cached yet for this member.
        return obj == null ? null : (int[])obj;
    }
    
    /**
     * Put ancestor IDs for a dimension to cache
     * @param dim
     * @param list
     */
    public void putAncestorIDs(DimMember dim, int[] list) {
        assert(ancestorMap != null);
        ancestorMap.put(dim, list);
    }
}
