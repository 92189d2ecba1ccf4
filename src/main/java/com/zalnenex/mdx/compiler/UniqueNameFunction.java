/*
 * Evaluates its argument to a cube symbol and returns that symbol's unique name as a string value.
 * Errors from the argument pass through, a missing argument throws, and the first pass is handed
 * to the shared first-pass handler.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractCubeSymbol;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.StringValue;

public class UniqueNameFunction extends AbstractExpression {
	private AbstractExpression mArgument;
	/**
	 * Holds the last value returned by evaluate; it is set again on each evaluation after the
	 * first pass.
	 */
	AbstractValue mResult;
	
	public UniqueNameFunction(AbstractExpression x)
	{
		mArgument = x;
	}
	
	public Object clone() {
		return new UniqueNameFunction((AbstractExpression)(mArgument.clone()));
	}

	public String getFunctionName(){
		return "UNIQUENAME"; //$NON-NLS-1$
	}
	
	public String toString() {
		return "<UniqueName: " + mArgument + '>'; //$NON-NLS-1$
	}
	
	public AbstractExpression[] getArguments() {
		return new AbstractExpression[] { mArgument };
	}
	
	public void setArgument(int param, AbstractExpression value) throws CubeException {
		switch(param) {
			case 0: mArgument = value; return;
			default: throw new CubeException.ExpressionTransformationException();
		}
	}
	
	public void Verify(VerificationContext vc) throws CubeException
	{
		verifyCurrent(vc);
		// The argument may be of identifier types 16 or 8 (mask 24), and the caller's setting is
		// restored afterwards.
		int validIdentTypes = vc.setValidIdentTypes(24);
		mArgument.Verify(vc);
		vc.setValidIdentTypes(validIdentTypes);
	}
	
	public int getResultType()
	{
		return 512;
	}
	
	public String[] getUniqueName() {
		return new String[] { "UniqueName" }; //$NON-NLS-1$
	}
	
	public AbstractValue evaluate(EvaluationContext ec) throws CubeException {
        
        if (ec.isFirstPass())
        {
            return evaluateFirstPassForNonContributingExprs(ec);
        }
		
		AbstractValue e = mArgument.evaluate(ec);
		
		if (e.isErrorValue()) {
			mResult = e;
			return mResult;
		}
		
		// A missing argument has no name to return, so it throws instead of yielding a missing
		// value.
		if (e.isMissingValue())
			throw new CubeException.NullInputToNameException();
		
		// Value types 16, 8 and 4 are all read as AbstractCubeSymbol to get their unique name.
		if (e.getValueType() == 16 ||
				e.getValueType() == 8 || 
				e.getValueType() == 4) {
			AbstractCubeSymbol d = (AbstractCubeSymbol)e;
			mResult = new StringValue(d.getUniqueName());
		} else { 
			assert(false) : "symbol is not a dimmember or dimlevel, it's " + e.getClass().getName(); //$NON-NLS-1$
		}
		return mResult;
	}
    
	public void ResolveNames(VerificationContext vc) throws CubeException
	{
		mArgument.ResolveNames(vc);
	}

}
