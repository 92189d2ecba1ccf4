/*
 * Evaluates its one set argument and returns that set followed by the calculated members that
 * getCalcMemberSiblings reports for each tuple's member. The result is cached in the inherited
 * mResult and reused on later calls unless the context is evaluating a current member. In the
 * first pass it delegates to evaluateFirstPassForNonContributingExprs instead.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.CalculatedMember;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.ResultIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * AddCalculatedMembers<br>
 * 
 * Returns the given set together with the calculated members that are
 * siblings of its members.
 */
public class AddCalculatedMembersFunction extends AbstractSetSpecification
{
	protected AbstractExpression mSet;

	public AddCalculatedMembersFunction( AbstractExpression arg1 )
	{
		mSet = arg1;
	}

	public Object clone()
	{
		return new AddCalculatedMembersFunction( (AbstractExpression) mSet.clone() );
	}

	public String getFunctionName()
	{
		return "DISTINCT";
	}

	public String toString()
	{
		return new String( "<AddCalculatedMembers: {" + mSet + "} >" );
	}

	public String[] getName()
	{
		String[] addCalculatedMembers = new String[1];
		addCalculatedMembers[0] = "AddCalculatedMembers";
		return addCalculatedMembers;
	}

	public void Verify( VerificationContext ctx ) throws CubeException
	{
		this.verifyCurrent( ctx );
		// The accepted-type mask is 32 only while the argument is verified; the caller's mask is
		// restored afterwards so sibling verifications see it unchanged.
		int old = ctx.setValidIdentTypes( 32 );
		mSet.Verify( ctx );
		ctx.setValidIdentTypes( old );
	}

	public AbstractValue evaluate( EvaluationContext ctx ) throws CubeException
	{
		if( ctx.isFirstPass() )
			return this.evaluateFirstPassForNonContributingExprs( ctx );
		// A later call returns the first computed set; only when mEvaluatingCurrentMember is true
		// is the set rebuilt.
		if( ctx.mEvaluatingCurrentMember == false && mResult != null )
			return mResult;
		
		// mResult is replaced before evaluating, and the error and empty-set exits below store
		// their value in it, so those outcomes are cached too.
		mResult = new AxisSet();
		
		AbstractValue set = mSet.evaluate( ctx );
		if( set.isErrorValue() )
		{
			mResult = set;
			return mResult;
		}

		IAxisSet as = (IAxisSet) set;
		ArrayList tuples = as.getAxisSet().getList();

		int tupleCount = tuples.size();
		// An empty input is returned as it is, with no siblings added.
		if( tupleCount == 0 )
		{
			mResult = set;
			return mResult;
		}

		// The error value built here is discarded.
		if( ((AxisTuple) tuples.get( 0 )).size() > 0 )
		{
			new ErrorValue( 13 );
		}

		// Collect the calculated siblings of every member in the set.
		ArrayList addedMembers = new ArrayList();
		// Calculated members that are already in the set.
		HashSet exprMembers = new HashSet();
		// Calculated members that already appear in the input are remembered in exprMembers, so
		// the append loop below does not add them a second time.
		for( int i = 0; i < tupleCount; i++ )
		{
			IDimMember mem = (((AxisTuple) tuples.get( i )).getDimMember( ctx ));
			// We need to keep the expressed members
			if( mem.getDimMember( ctx ).isCalculatedMember()) 
			{
				exprMembers.add(mem.getDimMember(ctx));
			}
			ResultIterator iter = mem.getCalcMemberSiblings( ctx );
			CalculatedMember cm = (CalculatedMember) iter.next();
			// next() returning null ends the sibling run. If the first sibling returned is already
			// collected, the rest of that iterator is not read, so a run seen for an earlier tuple
			// is not added again.
			if( addedMembers.contains( cm ) == false )
			{
				for( ; cm != null; cm = (CalculatedMember) iter.next() )
				{
					addedMembers.add( cm );
				}
			}
		}

		// Create the tuples for those members that we have added to the list
		((AxisSet) mResult).append( as );
		// The output keeps every input tuple first, then each collected calculated member as a
		// one-member tuple, in the order collected.
		Iterator iter = addedMembers.iterator();
		while( iter.hasNext() )
		{
			CalculatedMember cm = (CalculatedMember) iter.next();
			if( exprMembers.contains( cm ) == false)
			{
				((AxisSet) mResult).append( new AxisTuple( cm ) );
			}
		}
		
		return mResult;
	}

	public void ResolveNames( VerificationContext ctx ) throws CubeException
	{
		mSet.ResolveNames( ctx );
	}

	public int getResultType()
	{
		return 32;
	}

	public AbstractExpression[] getArguments()
	{
		AbstractExpression[] result = new AbstractExpression[1];
		result[0] = mSet;
		return result;
	}

	public void setArgument( int index, AbstractExpression expr ) throws CubeException
	{
		switch( index )
		{
			case 0:
				mSet = expr;
				break;

			default:
				throw new CubeException.ExpressionTransformationException();
		}
	}
}
