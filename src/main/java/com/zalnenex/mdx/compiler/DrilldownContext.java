/*
 * Builds drill-down expressions from one ChildrenFunction and one SetSpecificationOnTupleMember,
 * both created in the constructor. Each drilldownOnMember call points them at new arguments and
 * returns that same instance, so an expression returned earlier changes when the method is called
 * again.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;

/**
 * A Drilldown Context
 * <P>
 * A context used to drill down on a member or level. 
 */
class DrilldownContext 
{
	private ChildrenFunction mChildrenFunc;
	private SetSpecificationOnTupleMember mTupleMemberSet;
	
	private int mDrilldownType;
	public static int DRILLDOWNMEMBER=1;
	public static int DRILLDOWNLEVEL=2;
	
	public DrilldownContext( int type ) 
	{
		mChildrenFunc =  null;
		mTupleMemberSet = null;
		mDrilldownType = DRILLDOWNMEMBER;
		
		// The type decides how the ChildrenFunction is built: DRILLDOWNLEVEL passes false as its
		// second argument, and any other type uses the one-argument form.
		mDrilldownType = type;
		if( mDrilldownType == DRILLDOWNLEVEL ) 
			mChildrenFunc = new ChildrenFunction( null, false );
		else
			mChildrenFunc = new ChildrenFunction( null );
		
		mTupleMemberSet = new SetSpecificationOnTupleMember( null, null, null );
		
	}
	
	public AbstractExpression drilldownOnMember(EvaluationContext inEvaluationContext, 
												AbstractExpression inMember,
												AbstractExpression inTuple,
												AbstractExpression inSet) 
	throws CubeException 
	{
		mChildrenFunc.setMember( inMember );
		// The configured ChildrenFunction becomes the third argument, after the tuple and the set.
		mTupleMemberSet.setArguments( inTuple, inSet, mChildrenFunc );
		
		return mTupleMemberSet;
	}
}
