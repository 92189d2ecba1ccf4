/*
 * Joins two tuple expressions into one tuple. When both evaluate to real tuples, it builds a new
 * AxisTuple from the first tuple's axis tuple extended by the second tuple's dimension members. An
 * error from either side is returned at once, the left side checked before the right, and a
 * missing side yields the other side as it is.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.MissingValue;

public class GenerateValidTuple extends AbstractSetSpecification {
	protected AbstractExpression mTuple1;
	protected AbstractExpression mTuple2;

	public GenerateValidTuple(AbstractExpression set1, AbstractExpression set2) {
		super();
		mTuple1 = set1;
		mTuple2 = set2;	
	}

	public Object clone() {
		return new GenerateValidTuple((AbstractExpression)mTuple1.clone(), (AbstractExpression)mTuple2.clone());	}
	public String getFunctionName() {
		return "GENERATE VALID TUPLE INTERNAL";
	}

	public String toString() {
		return new StringBuffer().append("<GenerateValidTuple ").append("{").append(mTuple1).append("},{").append(mTuple2).append("} ").append(">")
				.toString();
	}
	public String[] getName() { return new String[] { "GenerateValidTuple" }; }

	public void Verify(VerificationContext context) throws CubeException {
		verifyCurrent(context);
		//call Verify on both the tuple arguments with the tuple type as valid type.
		int iCalling = context.setValidIdentTypes(64);
		mTuple1.Verify(context);
		mTuple2.Verify(context);
		context.setValidIdentTypes(iCalling);
	}

	public AbstractValue evaluate(EvaluationContext context) throws CubeException {
	  // No tuple is built during the first pass; the shared first-pass handling is returned.
	  if(context.isFirstPass())
      return evaluateFirstPassForNonContributingExprs(context);

    AbstractValue tuple1 = mTuple1.evaluate(context);
		if(tuple1.isErrorValue())
			return tuple1;
		// The second tuple is evaluated only when the first is not an error, so the first error
		// wins.
		AbstractValue tuple2 = mTuple2.evaluate(context);
		if(tuple2.isErrorValue())
			return tuple2;
		
		//if either tuple is missing, return the other one.
		if ((tuple1 instanceof MissingValue))
			return tuple2;
		// When both values are missing, the earlier check already returned the missing second
		// value, so this line returns only a real first tuple.
		if (tuple2 instanceof MissingValue)
			return tuple1;
		
		// Both casts are reached only when neither value is an error or missing.
		AxisTuple tuple1a = (AxisTuple)tuple1;
		AxisTuple tuple2a = (AxisTuple)tuple2;
		
		//Form a tuple that has set2 (right) as tuple extension.
		return new AxisTuple(tuple1a.getAxisTuple(), tuple2a.getDimMembers(), true, false, null);
	}
	
	public void ResolveNames(VerificationContext context) throws CubeException {
		mTuple1.ResolveNames(context);
		mTuple2.ResolveNames(context);
	}
	
	public int getResultType() { return 64; }	
	
	// common methods	
	public AbstractExpression[] getArguments( ) {
		return new AbstractExpression[] { mTuple1, mTuple2 };
	}
	
	// common methods	
	public void setArgument(int index, AbstractExpression arg) throws CubeException {
		switch (index) {
			case 0: mTuple1 = arg; break;
			case 1: mTuple2 = arg; break;
			default: throw new CubeException.ExpressionTransformationException();
		}
	}

}
