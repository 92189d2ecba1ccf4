/*
 * Computes the first sibling of the member that its single argument yields. It climbs to the
 * member's parent and takes that parent's first child, and it passes error and missing values
 * through unchanged. Each second-pass evaluate call stores its answer in mResult before returning
 * it.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * Represents the FIRSTSIBLING function.
 */
public class FirstSiblingFunction extends AbstractExpression {

	private AbstractExpression mArgument;
	/**
	 * Holds the last value evaluate produced; every second-pass call overwrites it.
	 */
	private AbstractValue mResult;
	
	public FirstSiblingFunction(AbstractExpression member) {
		super();
		mArgument = member;
	}

	public Object clone() {
		return new FirstSiblingFunction((AbstractExpression)mArgument.clone());
	}

	public String getFunctionName() {
		return "FIRSTSIBLING";
	}

	public String toString() {
        return new StringBuffer(80)
                .append("<FirstSiblingFunction: ").append(mArgument).append('>')
                .toString();		
	}

	// common methods	
	public AbstractExpression[] getArguments( ) {
		return new AbstractExpression[] { mArgument };
	}
	
	// common methods	
	public void setArgument(int index, AbstractExpression arg) throws CubeException {
		switch (index) {
			case 0: mArgument = arg; break;
			default: throw new CubeException.ExpressionTransformationException();
		}
	}
	
	public void Verify(VerificationContext context) throws CubeException {
		verifyCurrent(context);
		// The argument is checked under this call's valid identifier types, and the caller's set
		// is put back afterwards so enclosing expressions are unaffected.
		int iCalling = context.setValidIdentTypes(80);
		mArgument.Verify(context);
		context.setValidIdentTypes(iCalling);
	}
	
	public int getResultType() { return 16; }	
	public String[] getName() { return new String[] { "FirstSibling" }; }

  public AbstractValue evaluate(EvaluationContext context) throws CubeException {
    // On the first pass no member lookup is done, and the shared first-pass handling is returned
    // instead.
    if(context.isFirstPass())
      return evaluateFirstPassForNonContributingExprs(context);

    AbstractValue val = mArgument.evaluate(context);
    if (val.isErrorValue() || val.isMissingValue()) {
      mResult = val;
    } else {
      //get the parent
      IDimMember _val = (IDimMember)val;

      // An argument that resolves to no dimension member gives the missing value rather than
      // failing on the parent lookup.
      if(_val.getDimMember(context) == null) {
        mResult = ExecutionPlan.mMissing;
        return mResult;
      }

      // The same level value goes to both getParent and getFirstChild, so the sibling is looked up
      // with the same rules used to find the parent.
      int level = 2056;
      DimMember parent = _val.getDimMember(context).getParent(level);
      // With no parent the member is a root, and it is returned as its own first sibling.
      if (parent == null) { // root
        mResult = _val.getDimMember(context);
      } else {
        DimMember firstSibling = parent.getFirstChild(context.getCubeCacheContext(), level);
        // A parent with no first child yields the missing value instead of null.
        return mResult = firstSibling == null ? ExecutionPlan.mMissing : firstSibling;
      }

      if(mResult == null) {
        mResult = ExecutionPlan.mMissing;
      }
    }
    return mResult;
  }
	
	public void ResolveNames(VerificationContext context) throws CubeException {
		mArgument.ResolveNames(context);
	}

}
