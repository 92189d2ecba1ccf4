/*
 * Represents a member defined by a WITH specification. The member takes its name, level and parent
 * from that specification and passes solve-order and expression lookups to it. Calc state flags,
 * copied from the specification at construction, decide whether its expression may compose with
 * others and whether it holds a tuple-value expression.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.compiler.AbstractExpression;
import com.zalnenex.mdx.compiler.AbstractWithSpecification;
import com.zalnenex.mdx.compiler.WithMemberSpecification;

import java.util.ArrayList;

public class CalculatedMember extends DimMember
{
	AbstractWithSpecification mWithSpec;

	public static final byte CALC_DEFAULT_EXPR = 0;
	public static final byte CALC_TUPLEVAL_EXPR = 1;
	public static final byte CALC_AGGR_EXPR = 2;
	public static final byte CALC_STRING_EXPR = 4;
	public static final byte CALC_NUMERIC_EXPR = 8;
	/**
	 * Bit flags combined with OR; each constant is a separate bit, and the default 0 means no flag
	 * is set.
	 */
	protected byte mCalcMemberState = CALC_DEFAULT_EXPR;

	/////////////////////////////////////////////////////////
	//
	//  CONSTRUCTOR
	//
	/////////////////////////////////////////////////////////

	public CalculatedMember(AbstractWithSpecification s)
		throws CubeException
	{
		super(s.getDimMemberName(), s.getDimMemberLevel(), s
			.getDimMemberParent());
		// The member counts as a measure exactly when its level's hierarchy is the measure
		// hierarchy.
		boolean isMeasure = s.getDimMemberLevel().getHierarchy().isMeasure();
		setIsMeasure(isMeasure);

		mWithSpec = s;
		// This cast throws ClassCastException for any other AbstractWithSpecification subtype.
		WithMemberSpecification aWMS = (WithMemberSpecification) mWithSpec;
		mCalcMemberState |= aWMS.getCalcMemberState();
	}

	//////////////////////////////////////////////////////////////
	//
	// Access  related function
	//
	//////////////////////////////////////////////////////////////

	public AbstractWithSpecification getWithSpec()
	{
		return mWithSpec;
	}

	public int getSolveOrder()
	{
		return mWithSpec.getSolveOrder();
	}

	public AbstractExpression getCalcMemberExpression()
	{
		return mWithSpec.getCalculatedMemberExpression();
	}

	public AbstractExpression getExpression()
	{
		// Goes one level deeper than getCalcMemberExpression and returns its inner expression.
		return mWithSpec.getCalculatedMemberExpression().getExpression();
	}

	public boolean expressionIsComposable(ArrayList list)
	{
		boolean val;
		// A list of zero or one item always composes; a state of 0 with two items gives false.
		if (list.size() <= 1)
		{
			val = true;
		} else
		{
			// with more than one item, only expressions with some calc state set compose
			if ((mCalcMemberState & (CALC_TUPLEVAL_EXPR | CALC_AGGR_EXPR
				| CALC_STRING_EXPR | CALC_NUMERIC_EXPR)) != 0)
			{
				val = true;
			} else
			{
				val = false;
			}
		}

		return val;
	}

	public boolean hasTupleValueExpression()
	{
		boolean result = 
			(mCalcMemberState & CalculatedMember.CALC_TUPLEVAL_EXPR) != 0;
		return result;
	}

}
