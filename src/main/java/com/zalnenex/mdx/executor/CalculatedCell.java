/*
 * Evaluates a cube cell whose address contains calculated members, including the measure. At
 * construction it sorts the calculated members by descending solve order, then descending
 * dimension number. The first member's expression is cloned as the base expression and the rest
 * are passed to the context as calculated-member context. evaluateCell runs that base expression
 * twice on the context: the first pass yields an axis set, which IntermediateResultSet processes,
 * and the second pass computes the value using those results. The tuple value context and the
 * result set context are restored on each path after they are pushed.
 */
package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.compiler.AbstractExpression;
import com.zalnenex.mdx.compiler.EvaluationContext;
import com.zalnenex.mdx.compiler.TupleValueContext;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.CalculatedMember;
import com.zalnenex.mdx.datamodel.CubeAddress;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IAxisSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The CalculatedCell class is the calculated cell in a cube query.  Its value
 * can be retrieved by calling the getValue method.
 */

public class CalculatedCell {

    /**
     * Dimension members followed by the measure as the last element.
     */
    private DimMember[] mMemberAddress;
    private CellLocation mLoc;
    /**
     * Set to an error by buildCalcMembers when the expressions cannot be composed, in which case
     * evaluateCell returns it at once.
     */
    private AbstractValue mValue;
    private CalculatedMember[] mCalcMembers;
    private AbstractExpression mBaseExpr;
    
    
    /**
     * Orders by descending solve order, then by descending dimension number. For example, solve
     * orders 1 and 5 put the order-5 member first; two members at order 3 in dimensions 0 and 2
     * put dimension 2 first.
     */
    static final Comparator SOLVE_ORDER_THEN_DIMENSION_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            CalculatedMember dim1 = (CalculatedMember) o1;
            CalculatedMember dim2 = (CalculatedMember) o2;
            if ( dim2.getSolveOrder() != dim1.getSolveOrder() ) {
                return  dim2.getSolveOrder() - dim1.getSolveOrder();
            } else { //order dimension to be the same as before
                return  dim2.getLevel().getHierarchy().getDimNumber() 
                - dim1.getLevel().getHierarchy().getDimNumber(); 
            } 
        }    
    };             
    
    /**
     * Creates a new CalculatedCell for the specified member address, measure and cell location.
     * 
     * @param memberAddress The members addressing the cell.
     * @param measure The measure of the cell.
     * @param loc The location of the cell.
     * @throws CubeException
     */

    public CalculatedCell(DimMember[] memberAddress, DimMember measure, CellLocation loc) throws CubeException {
        // One slot larger than the given address so the measure can sit at the end.
        mMemberAddress = new DimMember[memberAddress.length + 1];  //memberAddress + measure
        System.arraycopy(memberAddress, 0, mMemberAddress, 0, memberAddress.length);
        mMemberAddress[memberAddress.length] = measure;

        mLoc = loc;
        mValue = null;
        buildCalcMembers();
    }


    public DimMember[] getAddress() {
           return mMemberAddress;
    }

    public CellLocation getCellLocation() {
           return mLoc;
    }

    public Object getValue() {
           return mValue;
    }

    /**
     * Sets the value of this cell.
     * 
     * @param value The cell value.
     */
    public void setValue(Object value) {
        // Any value that is not an AbstractValue fails here with a ClassCastException.
        mValue = (AbstractValue)value;
    }




    /**
     * Requires at least one calculated member in the address; with none, the size-minus-one array
     * length is negative. For example, members with solve orders 3, 2 and 1 give a base expression
     * from order 3 and mCalcMembers [order 2, order 1].
     */
    private void buildCalcMembers() throws CubeException {
        ArrayList members = new ArrayList();
        assert (mLoc.getMeasures().length == 1);
    
        for (int i = 0; i < mMemberAddress.length; i++) {
            if (mMemberAddress[i] instanceof CalculatedMember) {
                members.add(mMemberAddress[i]);
            }
        }
        assert (members.size()>0);
        Collections.sort(members, SOLVE_ORDER_THEN_DIMENSION_ORDER);
          
        mCalcMembers = new CalculatedMember[members.size()-1];
        for (int i=0; i<members.size() ; i++){
        	CalculatedMember cm = (CalculatedMember)members.get(i);
		//check for dimension expression dependency order
        	if (!cm.expressionIsComposable(members)) {
				mValue = new ErrorValue(9, CubeMessage.getFormattedString("ERR_EXPRESSION_COMPOSITION", null));
            	return;
        	}
        	// The highest-priority member's expression is cloned, so evaluating it here does not
        	// touch the member's own expression object.
        	if (i==0){
        		mBaseExpr = (AbstractExpression) cm.getCalcMemberExpression().clone();
        	} else {
        		mCalcMembers[i-1] = cm;
        	}
        }
    }


    /**
     * Merges the request's current tuple into the cell's address and writes the merged address
     * into the cell location. It pushes a new tuple value context and runs the two passes. A null
     * second-pass result becomes the missing value.
     */
    public AbstractValue evaluateCell(EvaluationContext context) throws CubeException {
	TupleValueContext tupleValueContext = null;
	AbstractValue value=null;
	boolean calcCellResultSetContext = false;
	if (mValue!=null && mValue.isErrorValue())  {
	    	return mValue;
	}

   	AxisTuple bgTuple = new AxisTuple(mMemberAddress);
   	AxisTuple requestTuple = context.getTupleValueContext().getCurrentTuple();
   	AxisTuple mergeTuple = new AxisTuple(bgTuple, requestTuple.getDimMembers(),true, false, null); //override
   	int[] measure = new int[1];
   	measure[0] = mergeTuple.getMeasureDimMember().getMemberID();
   	//overwrite cube address with merged tuple
   	mLoc.updateCellAddress(new CubeAddress(mergeTuple.getTupleIDs(mergeTuple.getDimMembers().length)));
   	
	tupleValueContext = new TupleValueContext( context, true );
    tupleValueContext.setCurrentTuple(mergeTuple);
	// An identical context already on the stack means this cell is being evaluated inside itself;
	// the error is returned before anything is pushed, so nothing needs restoring.
	if ( context.searchTupleValueContext( tupleValueContext ) ) {
		return new ErrorValue( 2,
			    CubeMessage.getFormattedString("ERR_INFINITE_RECURSION")
			);
	}
		
	context.setTupleValueContext(tupleValueContext);
	try {
	   ArrayList tuples = new ArrayList();
	   tuples.add(mergeTuple);
		AxisSet resultAxisSet;
	   context.initializeFirstPass();
	   context.setCalcMemberContext(mCalcMembers);
	   AbstractValue valueSet = mBaseExpr.evaluate(context);   
	   Object opValue = valueSet;
	   // An error or missing first-pass result gives an empty axis set, and the second pass still
	   // runs.
	   if (valueSet.isErrorValue() || valueSet.isMissingValue()) {
	   	resultAxisSet = new AxisSet();     
	   } else {        	
        	if (opValue instanceof IAxisSet) {
               resultAxisSet = ((IAxisSet)opValue).getAxisSet();
           } else {
               assert( opValue == null );
               resultAxisSet = new AxisSet();
           }
	   }
		IntermediateResultSet intermediateResults = new IntermediateResultSet(true);
		ArrayList bgTuples = new ArrayList();
		bgTuples.add (new AxisTuple(mMemberAddress) );
		// Intermediate results are matched against the cell's own address, not the merged tuple.
		intermediateResults.processIntermediateResults(bgTuples, resultAxisSet.getAxisSet().getList(), context);
	   
	   context.initializeSecondPass(tuples, intermediateResults.getNonCalcTupleList());
	   context.setCalcCellResultSetContext(intermediateResults);
	   // Tracks whether the result set context was pushed, so the restore below runs only when it
	   // was.
	   calcCellResultSetContext = true;
	   context.setCalcMemberContext(mCalcMembers);
	   value =  mBaseExpr.evaluate(context);
	} catch (CubeException.CalcCellHasInfiniteRecursion infinite) {
    	if (calcCellResultSetContext) {
	    context.restoreCalcCellResultSetContext();
	}
	context.restoreTupleValueContext();
   	return new ErrorValue( 2,
							CubeMessage.getFormattedString("ERR_INFINITE_RECURSION", null));
	} catch (CubeException e) {
    	if (calcCellResultSetContext) {
	    context.restoreCalcCellResultSetContext();
	}
	context.restoreTupleValueContext();
	return new ErrorValue( 17,
						    CubeMessage.getFormattedString("ERR_CELL_EXPRESSION_EVALUATION", null));
	}
	if (calcCellResultSetContext) {
	    context.restoreCalcCellResultSetContext();
	}
	context.restoreTupleValueContext();
	// Reached only on success, so both contexts are restored here as well.
	return value==null?ExecutionPlan.mMissing:value;
    }
    
    
    /**
     * The measure is checked too, since it is the last element of the address.
     */
    public boolean hasCalculatedMember() {
    	for (int i=0; i<mMemberAddress.length; i++){
    		if (mMemberAddress[i].isCalculatedMember()) {
    		return true;}
    	}
    	return false;
    }
    /**
     * True when any calculated member in the address, measure included, has an expression that
     * contains a tuple value expression.
     */
    public boolean hasTupleValueExpression() {
    	for (int i=0; i<mMemberAddress.length; i++){
    		if (mMemberAddress[i].isCalculatedMember()) {
    			CalculatedMember mm = (CalculatedMember)mMemberAddress[i];
    			if (mm.getCalcMemberExpression().hasTupleValueExpression() == true)
    		 	return true;
    		}
    	}
    	return false;
    }
}
