package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.ICubeResultSet;
import com.zalnenex.mdx.PropertyName;
import com.zalnenex.mdx.StatsInfo;
import com.zalnenex.mdx.compiler.EnumeratedAxes;
import com.zalnenex.mdx.compiler.EvaluationContext;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.Cubelet;
import com.zalnenex.mdx.datamodel.CubeletAddress;
import com.zalnenex.mdx.datamodel.CubeletResult;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.MissingValue;
import com.zalnenex.mdx.datamodel.ResultIterator;
import com.ibm.icu.text.DateFormat;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps each cubelet address to the CellLocation list to read from it; the calculated cells are
 * evaluated after all stored cells.
 */
public class ExecutionPlan {
    HashMap mCubeletMap;
    ArrayList mCalcCells;
    /**
     * -1 means the slicer names no measure, so cells without their own measure fall back to the
     * cube's default measure.
     */
    int mMeasureSlicer;
    EnumeratedAxes mAxes;
    IAxisTuple mSlicer;
    CubeInstance mCube;
    PropertyName[] mProperties;     // properties to compute
    
    public static final MissingValue mMissing = new MissingValue();
    
    ExecutionContext mEC;
    
    public ExecutionPlan(HashMap cubeletMap, ArrayList calcCells, int measureSlicer, EnumeratedAxes axes, IAxisTuple slicer, CubeInstance cube) {
        mCubeletMap = cubeletMap;
        mCalcCells = calcCells;
        mMeasureSlicer = measureSlicer;
        mAxes = axes;
        mCube = cube;
        mSlicer = slicer;
        
        // until the execute method is called the 
        // execution context will be unknown and so 
        // will the current query scoped metadata
        mEC = null;
    }

    public ExecutionContext getExecutionContext() {
        return mEC;
    }
    
    /**
     * Gets the axes for this execution plan
     */
    public EnumeratedAxes getAxes() {
        return mAxes;
    }
    
    /**
     * Gets the slicer tuple.
     */
    public IAxisTuple getSlicer() {
        return mSlicer;
    }
    
    public CubeInstance getCubeInstance() {
        return mCube;
    }
    
    /**
     * Sets the requested member properties that the result set receives.
     */
    public void setProperties(PropertyName[] properties) {
        mProperties = properties;
    }
    
    /**
     * @param ec  Execution context to use for execution operation
     * @throws CubeException 
     */
    public void execute(ExecutionContext ec) throws CubeException {
        // With a null result set the cubelets are still looked up, but no cell values are read or
        // written.
        mEC = ec;
        execute(ec,null);
    }

    /**
     * @param ec  Execution context to use for execution context record.
     * @param result  Associated result set; results are post processed and set into this object.
     *     
     * @throws CubeException 
     */
    public void execute(ExecutionContext ec, ICubeResultSet result) throws CubeException {
        try {
            EvaluationContext evalContext;
            // A context created here serves this run only and is not stored on ec.
            if (ec.getEvaluationContext() == null){
                evalContext = new EvaluationContext(ec.getCube().getCubeCache(), null, ec);
            } else {
                evalContext = ec.getEvaluationContext();
            }
            
            // Set the context on this object.
            mEC = ec;
            
            CubeCache cache = ec.getCube().getCubeCache();
        
            CubeResultSet res2 = null;
            if (result != null){
                // Populate a CubeResultSet object so that the empty cells can be
                // elided later. Set the metadata on the query result set object.

                if (mAxes.nonEmptyPresent()) {
                    res2 =  new CubeResultSet(mCube, mAxes, mSlicer, mProperties);
                } else{
                    result.checkResultSetSize(mAxes.getAxesTuples());
                    result.setMetaData(mCube, mAxes.getAxesTuples(), mSlicer, mProperties);
                }
            }

            SQLCubeletFaultHandler handler = new SQLCubeletFaultHandler(mCube, mEC);
            ResultIterator iter = null;
                    
            try {
                // Cubelets absent from the cache are loaded through the handler; the iterator
                // signals the end by returning null.
                iter = cache.lookupCubelets(mCubeletMap.keySet(), handler, mEC);
    
                // Iterate through the Iterator and populate the loaded cubelets
                // to the calling forms
                for (CubeletResult result2 = (CubeletResult) iter.next(); result2 != null; result2 = (CubeletResult) iter
                        .next()) {
                    // Get the cubelet and its address out of the result object
                    Cubelet cl = result2.getCubelet();
    
                    // if ResultSet == null absolutely no need to fetch any cells
                    if (result == null)
                    {
                        // The loop still runs to the end, so every requested cubelet is looked up
                        // even when no values are wanted.
                        continue;
                    }
                    
                    // Get the cells for this cubelet address
                    CubeletAddress ca = result2.getAddress();
                    // Returned addresses come from this map's own key set, so each is expected to
                    // have a cell list.
                    ArrayList cellsOfTheSameAddress = (ArrayList) mCubeletMap.get(ca);
    
                    // Populate all the cells in this cubelet
                    int count = cellsOfTheSameAddress.size();
                    for (int u = 0; u < count; ++u) {
                        // Get the cell location, measures and the object
                        // containing the cell addresss
                        CellLocation cl2 = (CellLocation) cellsOfTheSameAddress.get(u);
            
                        // Fetch the measure
                        int measureId = -1;
                        // The cell's own measure wins, then the measure on the slicer, then the
                        // cube's default measure.
                        if (cl2.mMeasures == null || cl2.mMeasures[0] == -1) {
                            if (mMeasureSlicer == -1)
                                measureId = cache.getMeasures().getDefaultDimMember().getMemberID();
                            else
                                measureId = mMeasureSlicer;
                        } else {
                            measureId = cl2.mMeasures[0];
                        }
                        Object obj = cl.lookupMeasure(cl2.mAddr, measureId);
            
                        // Populate the value into the Result Set
                        if (!(obj instanceof MissingValue) && obj != null) {
                            // Numbers and error values pass through unchanged; dates become
                            // medium-format strings in the server locale, and anything else
                            // becomes its toString.
                            if (!(obj instanceof Number) && !(obj instanceof ErrorValue)) {
                                if (obj instanceof Date)
                                    obj = DateFormat.getDateInstance(DateFormat.MEDIUM, CubeMessage.getServerLocale()).format((Date)obj);
                                else
                                    obj = obj.toString();
                            }
                            if (res2 != null)
                                res2.addCell(cl2.mCellLoc, obj, false);
                            else
                                result.setResultValue(cl2.mCellLoc, obj);
                        } else {
                            // Missing and null values become null cells, flagged empty so NON
                            // EMPTY axes can drop their tuples.
                            if (res2 != null)
                                res2.addCell(cl2.mCellLoc, null, true);
                            else
                                result.setResultValue(cl2.mCellLoc, null);
                        }
                    }
                }
            } catch (CubeException ce) {
                // Rethrown as is, so only non-cube exceptions are wrapped.
                throw ce;
            } catch (Exception e) {
                throw new CubeException.UnexpectedException(e);
            }
    
            try {
                IntermediateExecutionPlan iep = new IntermediateExecutionPlan(false);
                // Calculated cells go into the same buffer or result as the stored cells, after
                // all of them.
                iep.processCalculatedCells(evalContext, mCalcCells, result, res2, false);
            } catch (CubeException ce) {
                throw ce;
            } catch (Exception e) {
                throw new CubeException.UnexpectedException(e);
            }
            
            // Complete the post processing
            if (result != null && res2 != null){ 
                // Elision must see both stored and calculated cells in res2, so it runs last.
                res2.performPostProcessing(result);
            }
        }finally{
            // Do this regardless of exception or not.
            ec.cleanupExecutionContext();
            // Cleanup runs first, closing the private cache context while the cube lock is still
            // held.
            ec.releaseCube();
        }
        
        // Dump stats.
        CubeRepositoryFactory.instance().logMessage( 2, mEC.getCacheStatisticsAsString() );
        // Reached only on normal completion; an exception from the try block skips all stats
        // logging.
        if ( mEC.getStatsInfo().isStatsEnabled() ){ 
            StatsInfo stats = mEC.getStatsInfo();
            stats.markEndQueryExecution( System.currentTimeMillis() );

            // Detailed timings are logged only when JDBC, DB and MDX stats are all enabled.
            if( stats.isJDBCStatsEnabled() && stats.isDBStatsEnabled() && stats.isMDXStatsEnabled() ) {
                CubeRepositoryFactory.instance().logMessage( 2, mEC.getQueryStatisticsAsString(stats) );
            }
        }
    }
    
    /**
     * Evaluates the calculated cells and sets their values into the result.
     * 
     * @param evalContext
     * @param calcCells
     * @param userResult
     * @param execResult
     * @param forceExternalRefs
     * @throws CubeException
     */
    public void processCalculatedCells(EvaluationContext evalContext,
        ArrayList calcCells, ICubeResultSet userResult,
        CubeResultSet execResult, boolean forceExternalRefs)
            throws CubeException
    {
    	for(int i = 0; i < calcCells.size(); i++){
            CalculatedCell cc = (CalculatedCell) calcCells.get(i);
            AbstractValue aVal = cc.evaluateCell(evalContext);
            
            // Calculated External references require a cached result set value objects .
            // Make sure an execResult is not passed along.
            if(forceExternalRefs){
                assert(execResult == null);
                // With forceExternalRefs the AbstractValue itself is stored, keyed by the cell's
                // cube address instead of its result coordinate, and nothing is buffered.
                userResult.setResultValue(cc.getCellLocation().mAddr.mAddress, aVal);
                continue;
            }
            
            
            if(!aVal.isMissingValue() && aVal != null){
                Object objVal = aVal.getObjectValue();
                // Converted as stored cells are, except that dates get no special formatting.
                if(!(objVal instanceof Number) && !(objVal instanceof ErrorValue))
                    objVal = objVal.toString();
                
                if (execResult != null)
                    execResult.addCell(cc.getCellLocation().mCellLoc, objVal, false);
                else
                    userResult.setResultValue(cc.getCellLocation().mCellLoc, objVal);
            }else{
                if (execResult != null)
                    execResult.addCell(cc.getCellLocation().mCellLoc, null, true);
                else
                    userResult.setResultValue(cc.getCellLocation().mCellLoc, null);
            }
        }
    }
    
    /**
     * for debugging
     * 
     * @param ps
     */
    public void PrintTo(PrintStream ps) {
        // Prints dimensions, the measure slicer when set, and then each cubelet address with its
        // cell locations.
        DimHierarchy[] dims = mCube.getCubeCache().getDimensions();
        ps.println("Dimensions (" + dims.length + ")");
        for (int i = 0; i < dims.length; ++i)
            ps.println(i + ") " + dims[i].getName());
        
        if (mMeasureSlicer != -1) {
            ps.println("Measure slicer (" + mMeasureSlicer + ")");
            ps.println();
        }

        Iterator iter = mCubeletMap.keySet().iterator();
        while (iter.hasNext()) {
            CubeletAddress address = (CubeletAddress) iter.next();
            ArrayList cells = (ArrayList) mCubeletMap.get(address);
            ps.println(address.toString() + " contains " + cells.size() + " elements:");
            for (int i = 0; i < cells.size(); ++i) {
                CellLocation cell = (CellLocation) cells.get(i);
                ps.println("\t" + i + ") " + cell);
            }
        }
    }
}
