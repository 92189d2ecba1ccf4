/*
 * Evaluates a member or level argument and returns the hierarchy it belongs to. A missing argument
 * throws an exception, and an error value is passed through as the result. Any other value type
 * becomes an ErrorValue whose message names the function and the type it received. Verify
 * restricts the argument to identifiers typed as a member or a level.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.ILevel;

public class HierarchyFunction extends AbstractExpression
{
	private AbstractExpression mArgument;
	/**
	 * Holds the last result only; evaluate always recomputes it and does not read it first.
	 */
	AbstractValue mResult;

	public HierarchyFunction(AbstractExpression member)
	{
		mArgument = member;
	}

	public Object clone()
	{
		return new HierarchyFunction((AbstractExpression) mArgument.clone());
	}
	
	public String getFunctionName()
	{
		return "HIERARCHY";
	}
	
	public String toString()
	{
		return "<Hierarchy: " + mArgument + '>';
	}
    
	public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[] {mArgument};
    }

	public void setArgument(int i, AbstractExpression e) throws CubeException
    {
        switch (i)
        {
		case 0:
		        mArgument = e;
		        break;
            default:
		        throw new CubeException.ExpressionTransformationException();
        }
    }

	public void Verify(VerificationContext vc)  throws CubeException
	{
		verifyCurrent(vc);
		// 24 is 16 | 8, the type codes IdentifierSpecification gives to members and levels; the
		// previous mask is restored after the argument is checked.
		int save = vc.setValidIdentTypes(24);
		mArgument.Verify( vc);
		vc.setValidIdentTypes(save);
	}

	public int getResultType()
	{
		// 20 is the type code IdentifierSpecification assigns to a resolved DimHierarchy.
		return 20;
	}
	public String[] getName()
	{
		return new String[] {"Hierarchy"};
	}

	public AbstractValue evaluate(EvaluationContext ec) throws CubeException
	{
	    if (ec.isFirstPass())
	        return evaluateFirstPassForNonContributingExprs(ec);
		AbstractValue v = mArgument.evaluate( ec);
		StringBuffer buf;
		if (v.isMissingValue())
		{
			// A missing input is reported by throwing, not by returning an error value.
			throw new CubeException.NullInputToHierarchyOrLevelException();
		} else
			if ( v.isErrorValue())
			{
				mResult = v;
			} else
			{
				switch (v.getValueType())
				{
					case 16:	// member
					case 4:
						mResult = ((IDimMember)v).getDimMember(ec).getHierarchy(); 
						break;
						
					case 8:	// level
						mResult = ((ILevel)v).getDimLevel().getHierarchy(); 
						break;
						
					default:
						// Builds the readable name of the rejected value type for the error
						// message.
						buf = new StringBuffer();
						AbstractValue.generateValueTypeString( v.getValueType(), buf);
						mResult = new ErrorValue(13, 
									 CubeMessage.getFormattedString (
											 					"ERR_INVALID_FUNCTION_ARGUMENT",
											 					new Object[] {getFunctionName(), buf}));	
				}		
			}
		return mResult;
	}
	
	/**
	 * Resolve identifiers in the expression/function with metadata stored in the eval context
	 */
	public void ResolveNames(VerificationContext vc) throws CubeException
	{
		mArgument.ResolveNames(vc);
	}

}
