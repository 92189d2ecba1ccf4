/*
 * Wraps a fixed value as an expression with no arguments, so a computed value such as a tuple can
 * be passed to expressions that take an argument expression. Outside the first pass it returns
 * that value unchanged.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class ValueExpression extends AbstractExpression {
	private AbstractValue mValue;
	
	public ValueExpression(AbstractValue value) {
		// Null is replaced by the shared missing value, so the constructor never stores null.
		if (value == null)
			mValue = ExecutionPlan.mMissing;
		else
			mValue = value;
	}

	public Object clone()
	{
		// The clone shares the same value object rather than copying it.
		ValueExpression clone = new ValueExpression(mValue);
		return clone;
	}

	public String getFunctionName(){
		return "VALUE INTERNAL";
	}

    public void setValue(AbstractValue value){
        mValue = value;
    }
    
	public String toString(){
		return "<Value: " + mValue.toString() + '>'; //$NON-NLS-1$
	}
	
	public String [] getName(){
		return new String[] { "<value: " + mValue.toString() + '>' }; //$NON-NLS-1$
	}
	
	public int getResultType(){
		// The result type follows the type of the value currently held.
		return mValue.getValueType();
	}
	
	public void Verify(VerificationContext vc) throws CubeException
	{
		verifyCurrent(vc);
	}

	public AbstractValue evaluate(EvaluationContext ec) throws CubeException
	{
        if (ec.isFirstPass())
        {
            return evaluateFirstPassForNonContributingExprs(ec);
        }
        
		return mValue;
	}

	public void ResolveNames(VerificationContext vc) throws CubeException {
		// Nothing
	}
	
	public AbstractExpression[] getArguments(){
		return new AbstractExpression[0];
	}
	
	public void setArgument(int index, AbstractExpression argument) throws CubeException{
		// There are no arguments, so every index is rejected.
		throw new CubeException.ExpressionTransformationException();
	}
}
