/*
 * Sorts the cells of an outer-by-inner crossjoin into those that involve a calculated member and
 * those that don't, then evaluates the calculated ones into an in-memory map.
 * processIntermediateResults drives the work: it combines each outer tuple with each inner tuple
 * under the evaluation context's current tuple and sends calculated combinations to addCalcTuple.
 * Plain inner tuples go to mNonCalcTuples. Afterwards processCalcTuples runs an
 * IntermediateExecutionPlan in intermediate mode, which writes values back through setResultValue,
 * and getValue reads them by address.
 */
package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.ICubeResultSet;
import com.zalnenex.mdx.PropertyName;
import com.zalnenex.mdx.compiler.EvaluationContext;
import com.zalnenex.mdx.compiler.TupleIds;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.SortedAxisTuple;

import java.util.ArrayList;
import java.util.HashMap;

public class IntermediateResultSet
    implements ICubeResultSet
{

    public IntermediateResultSet(boolean resultSetForCalcCell)
    {
        mNonCalcTuples = null;
        mCalcCells = null;
        mResultMap = null;
        mResultSetForCalcCell = false;
        mNonCalcTuples = new ArrayList();
        mCalcCells = new ArrayList();
        mResultMap = new HashMap();
        mResultSetForCalcCell = resultSetForCalcCell;
    }

    /**
     * Splits the tuple into its measure member and its non-measure members, then lets the slicer's
     * cube address append the matching calculated-cell entries to mCalcCells.
     */
    private void addCalcTuple(AxisTuple axistuple, ExecutionContext executioncontext)
        throws CubeException
    {
        AxisTuple nonMeasureTuple = axistuple.getNonMeasureDimMembers();
        DimMember dimmember = axistuple.getMeasureDimMember();
        int numMembers = nonMeasureTuple.getDimMembers().length;
        executioncontext.getSlicerInfo().getCubeAddrForSlicer().addAddressToCalcCellList(mCalcCells, numMembers, nonMeasureTuple.getDimMembers(), null, null, dimmember, executioncontext);
    }

    public ArrayList getNonCalcTupleList()
    {
        return mNonCalcTuples;
    }

    public ArrayList getCalcTupleList()
    {
        return mCalcCells;
    }

    public void setMetaData(CubeInstance cubeinstance, IAxisTuple axisTuples[][], IAxisTuple slicerTuple, PropertyName propertyNames[])
    {
    }

    public void setResultValue(int address[], Object obj)
    {
        mResultMap.put(new TupleIds(address), obj);
    }

    /**
     * Addresses with no stored value, including ones never evaluated, read as
     * ExecutionPlan.mMissing rather than null.
     */
    public AbstractValue getValue(int address[])
    {
        AbstractValue abstractvalue = (AbstractValue)mResultMap.get(new TupleIds(address));
        if (abstractvalue != null)
            return abstractvalue;
        else
            return ExecutionPlan.mMissing;
    }

    public void checkResultSetSize(IAxisTuple axisTuples[][])
        throws CubeException
    {
    }

    public void processCalcTuples(EvaluationContext evaluationcontext)
        throws CubeException
    {
        // The plan is built only when at least one calculated cell was collected. It receives this
        // object as the result set and null as the CubeResultSet, which matches the
        // intermediate-mode assertion in processCalculatedCells.
        if (mCalcCells.size() > 0)
        {
            IntermediateExecutionPlan intermediateexecutionplan = new IntermediateExecutionPlan(mResultSetForCalcCell);
            intermediateexecutionplan.processCalculatedCells(evaluationcontext, mCalcCells, this, null, true);
        }
    }

    public void processIntermediateResults(ArrayList outerTuples, ArrayList innerTuples, EvaluationContext evaluationcontext)
        throws CubeException
    {
        int i = 0;
        // The caller's current tuple is saved so it can be restored after the loops. Each outer
        // iteration first resets the context to baseTuple, a sorted copy of it, before applying
        // the next outer tuple.
        AxisTuple savedTuple = evaluationcontext.getTupleValueContext().getCurrentTuple();
        SortedAxisTuple sortedTuple = new SortedAxisTuple(savedTuple, evaluationcontext, false);
        evaluationcontext.getTupleValueContext().resetCurrentTuple(sortedTuple);
        SortedAxisTuple baseTuple = new SortedAxisTuple(savedTuple, evaluationcontext, false);
        // With no inner tuples the loop never runs and nothing new is collected.
        while(i < outerTuples.size() && innerTuples.size() != 0) 
        {
            evaluationcontext.getTupleValueContext().updateCurrentTuple(baseTuple);
            AxisTuple outerTuple = evaluationcontext.getTupleValueContext().updateCurrentTuple((AxisTuple)outerTuples.get(i));
            int j = 0;
            while(j < innerTuples.size()) 
            {
                AxisTuple innerTuple = (AxisTuple)innerTuples.get(j);
                SortedAxisTuple combinedTuple = new SortedAxisTuple(outerTuple, evaluationcontext, false);
                combinedTuple.updateTuple(innerTuple, false);
                // Plain inner tuples are recorded only while combining with the first outer tuple,
                // so each is listed once. For example, 3 outer and 2 plain inner tuples give 2
                // entries in mNonCalcTuples, not 6.
                if (combinedTuple.hasCalculatedMember())
                    addCalcTuple(combinedTuple, evaluationcontext.getExecutionContext());
                else
                if (i == 0)
                    mNonCalcTuples.add(innerTuple);
                j++;
            }
            i++;
        }
        // The saved tuple is restored before the collected calculated cells are evaluated.
        evaluationcontext.getTupleValueContext().resetCurrentTuple(savedTuple);
        processCalcTuples(evaluationcontext);
    }

    private ArrayList mNonCalcTuples;
    private ArrayList mCalcCells;
    private HashMap mResultMap;
    private boolean mResultSetForCalcCell;
}
