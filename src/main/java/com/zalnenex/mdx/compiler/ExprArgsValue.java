package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;

import java.util.ArrayList;

/**
 * This object will actually store the arguments to any expression evaluation
 * and the result of the evaluation.
 */
public class ExprArgsValue {

    /**
     * mArg0Set.
     */
    AxisSet mArg0Set = null;

    /**
     * mArg1Set.
     */
    AxisSet mArg1Set = null;
    

    /**
     * mArg1Value.
     */
    AbstractValue mArg1Value = null;
    
    /**
     * The result that will be stored here in case of repeated expression evaluation.
     */
    AbstractValue mExprResult = null;
    
    /**
     * Is the result stored in this object intermediate or not?
     */
    boolean isIntermediate = false;
    
    // constructor having no arguments
    ExprArgsValue() {}
    
    /** 
     * Store the result of evaluation of Argument 0 in this object
     */
    public void addArg0Set(AxisSet pset) {
        mArg0Set = pset;
    }
    
    /** 
     * Store the result of evaluation of Argument 1 in this object
     */
    public void addArg1Value(AbstractValue val) {
        mArg1Value = val;
    }
    
    /** 
     * Store the result of evaluation of Argument 1 in this object
     */
    public void addArg1Set(AxisSet pset) {
        mArg1Set = pset;
    }
    
    /**
     * Store the result of evaluation of the expression in this object.
     */
    public void addExprResult(AbstractValue val) {
        mExprResult = val;
    }
    
    public AxisSet getArg0Set() {
        return mArg0Set;
    }

    public ArrayList getArg0List() {
        // Throws NullPointerException if no argument 0 set has been stored yet.
        return mArg0Set.getAxisSetList();
    }
    
    public AbstractValue getArg1Value() {
        return mArg1Value;
    }
    
    public AxisSet getArg1Set() {
        return mArg1Set;
    }
    
    public AbstractValue getExprResult() {
        return mExprResult;
    }
    
    public void setIntermediateResult(boolean flag) {
        // False unless set, so a stored result counts as final by default.
        isIntermediate = flag;
    }
    
    /** 
     * Is the result stored in this object an intermediate result or not. 
     */ 
    public boolean isIntermediateResult() {
        return isIntermediate;
    }
}
