/*
 * A braced list of set elements, each an AbstractExpression, that evaluates to one AxisSet. On the
 * second pass each element is evaluated in order and appended according to its value type, either
 * as a tuple or as a whole set. The first tuple found fixes the dimensionality, and every later
 * tuple is checked against it. Errors stop evaluation and missing values are skipped.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.Dimensionality;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.IDimMember;

import java.util.ArrayList;

public class SetListSpecification extends AbstractSetSpecification {
    
    protected Object[] mSetList;
    
    /**
     * Set by the first evaluation that yields a tuple and never reset afterwards. Later
     * evaluations are therefore checked against it too.
     */
    private Dimensionality mDimensionality;
    
    public SetListSpecification(ArrayList setList) {
	// Copied into an array, so later changes to the caller's ArrayList do not affect this node.
	mSetList = new Object[setList.size()];
	setList.toArray(mSetList);
	mDimensionality = null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnenex.mdx.compiler.AbstractExpression#clone()
     */
    public Object clone() {
	// Clones each element and builds a new node from the copies. The copy starts with no
	// dimensionality.
	ArrayList arr = new ArrayList();
	for (int i = 0; i < mSetList.length; i++) {
	    if (mSetList[i] instanceof AbstractExpression) {
		arr.add(((AbstractExpression) mSetList[i]).clone());
	    } else {
		assert (false);
	    }
	}
	return new SetListSpecification(arr);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnenex.mdx.compiler.AbstractSpecification#getFunctionName()
     */
    public String getFunctionName() {
	return "SET SPECIFICATION";
    }
    
    public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append("<SetList: {");
	for (int i = 0; i < mSetList.length; i++) {
	    buf.append(mSetList[i].toString());
	    if (i != mSetList.length - 1) {
		buf.append(", ");
	    }
	}
	buf.append('}');
	return buf.toString();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnenex.mdx.compiler.AbstractSetSpecification#getName()
     */
    public String[] getName() {
	return new String[] { "<set list>" };
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnenex.mdx.compiler.AbstractExpression#Verify(com.zalnenex.mdx.compiler.VerificationContext)
     */
    public void Verify(VerificationContext vc) throws CubeException {
	verifyCurrent(vc);
	
	int oldIdentTypes = vc.getValidIdentTypes();
	for (int i = 0; i < mSetList.length; i++) {
	    // The mask 8308 is set again before each element, because an element's Verify may change
	    // it. The caller's mask is restored at the end.
	    vc.setValidIdentTypes(8308);
	    ((Verifiable) mSetList[i]).Verify(vc);
	}
	vc.setValidIdentTypes(oldIdentTypes);
    }
    
    /* (non-Javadoc)
     * @see com.zalnenex.mdx.compiler.Verifiable#ResolveNames(com.zalnenex.mdx.compiler.VerificationContext)
     */
    public void ResolveNames(VerificationContext vc) throws CubeException {
	int len = mSetList.length;
	for (int i = 0; i < len; i++) {
	    ((Verifiable) mSetList[i]).ResolveNames(vc);
	}
    }
    
    public AbstractValue evaluate(EvaluationContext ec) throws CubeException {
	if (ec.isFirstPass()) {
	    return (evaluateFirstPassForNonContributingExprs(ec));
	} else {
	    int len = mSetList.length;
	    // Each second-pass evaluation builds a fresh AxisSet in mResult.
	    this.mResult = new AxisSet();
	    AxisTuple last = null;
	    IAxisSet s = (IAxisSet) this.mResult;
	    for (int i = 0; i < len; i++) {
		AbstractExpression expr = (AbstractExpression) mSetList[i];
		AbstractValue value = expr.evaluate(ec);
		if (value.isErrorValue()) {
		    // The error value replaces the partly built set and is returned in its place.
		    this.mResult = value;
		    break;
		} else if (value.isMissingValue()) {
		    continue;
		} else {
		    switch (value.getValueType()) {
		    // Type 4 is read as an IDimMember and resolved against the context. Type 16 is used
		    // directly as a DimMember. Both are wrapped in a single-member tuple.
		    case 4: {
			IDimMember mem = (IDimMember) value;
			AxisTuple tuple = new AxisTuple(mem.getDimMember(ec));
			last = tuple;
			s.append(tuple);
			break;
		    }
		    case 16: {
			DimMember tuple = (DimMember) value;
			AxisTuple tupleObj = new AxisTuple(tuple);
			last = tupleObj;
			s.append(tupleObj);
			break;
		    }
		    case 32: {
			s.append((IAxisSet) value);
			// The set's first tuple stands for its dimensionality. An empty set leaves last null,
			// so no check runs for it.
			if (((IAxisSet) value).getAxisSet() != null && ((IAxisSet) value).getAxisSetList().size() > 0) {
			        AbstractValue first = (AbstractValue) ((IAxisSet) value).getAxisSetList().get(0);
			        if (first instanceof IAxisTuple) {
    			        last = ((IAxisTuple) first).getAxisTuple(); 
			        } else {
			            assert (false);
			        }
			} else {
			    last = null;
			}
			break;
		    }
		    case 64: {
			IAxisTuple tuple = (IAxisTuple) value;
			s.append((AbstractValue) tuple);
			last = tuple.getAxisTuple();
			break;
		    }
		    default:
			assert (false); // this really shouldn't happen
		    }
		    // For example, if the first element yields a one-member tuple, every later tuple must
		    // match that dimensionality, or checkDimensionality rejects it.
		    if (last != null) {
			if (mDimensionality == null) {
			    mDimensionality = last.getDimensionality(ec);
			} else {
			    // check that dimensionalities are consistent.
			    last.checkDimensionality(mDimensionality);
			}
		    }
		}
	    }
	    return this.mResult;
	}
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnenex.mdx.compiler.AbstractExpression#getResultType()
     */
    public int getResultType() {
	// Always reports type 32, the same code the evaluate switch handles as a set.
	return 32;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnenex.mdx.compiler.AbstractExpression#getArguments()
     */
    public AbstractExpression[] getArguments() {
	AbstractExpression[] e = new AbstractExpression[mSetList.length];
	for (int i = 0; i < mSetList.length; i++) {
	    e[i] = (AbstractExpression) mSetList[i];
	}
	return e;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnenex.mdx.compiler.AbstractExpression#setArgument(E)
     */
    public void setArgument(int i, AbstractExpression expr) throws CubeException {
	// An index outside 0 to length-1 throws ExpressionTransformationException instead of an array
	// index error.
	if (mSetList != null && i >= 0 && i < mSetList.length) {
	    mSetList[i] = expr;
	} else {
	    throw new CubeException.ExpressionTransformationException();
	}
    }
}
