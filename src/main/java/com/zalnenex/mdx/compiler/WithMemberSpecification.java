/*
 * Represents a WITH MEMBER definition: the calculated member's identifier, its expression and its
 * solve order. ResolveNames splits the identifier into a parent path and a final name, looks the
 * parent up in the cube cache, and records the parent member and the level one generation below it
 * as the new member's level. Until that has run, or the setters have filled them in, the unique
 * name, level and parent fields are null. evaluate answers only in the first pass, and the
 * expression is exposed as argument 0 for tree rewriting.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractCubeSymbol;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.CalculatedMember;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;

public class WithMemberSpecification extends AbstractWithSpecification
{
	private CalculatedMemberExpression mCalcMemberExpr;
	private int mSolveOrder;

	private String[] mDimMemberUniqueName;
	private DimLevel mDimMemberLevel;
	private DimMember mDimMemberParent;

	public WithMemberSpecification(
		IdentifierSpecification idSpec,
		CalculatedMemberExpression calcMemberExpr,
		int solveOrder)
	{
		super(idSpec);
		mCalcMemberExpr = calcMemberExpr;
		mSolveOrder = solveOrder;

		mDimMemberUniqueName = null;
		mDimMemberLevel = null;
		mDimMemberParent = null;
	}

	@Override
	public Object clone()
	{
		// The copy gets a cloned identifier and expression but shares the same unique-name array,
		// level and parent objects. It carries over the resolved flag, so a resolved copy does not
		// look the parent up again.
		WithMemberSpecification wms = new WithMemberSpecification(
			(IdentifierSpecification)getIdentifier().clone(),
			(CalculatedMemberExpression)mCalcMemberExpr.clone(),
			mSolveOrder);

		wms.setResolved(isResolved());
		wms.setDimMemberUniqueName(mDimMemberUniqueName);
		wms.setDimMemberLevel(mDimMemberLevel);
		wms.setDimMemberParent(mDimMemberParent);

		return wms;
	}

	 public String getFunctionName()
   {
           return "WITH MEMBER";
   }


   public void freeMemberFromMetadataHierarchy(){
	   ((CalculatedMember)this.getValue()).removeFromHierarchy();
   }
	@Override
	public void ResolveNames(VerificationContext vc) throws CubeException
	{
		// Resolving runs once, and later calls return at once, including calls on clones made
		// after resolution.
		if ( isResolved() )
			return;

		mDimMemberUniqueName = getIdentifier().getName();
		if (mDimMemberUniqueName.length == 1 ) {
			// This should never be the case that
			// 	WITH MEMBER [x] AS ...
			// or
			// 	WITH SET [x] AS ...
		}

		// find parent member
		String[] fqMemberName = new String[mDimMemberUniqueName.length - 1];
		// Drops the last segment: for a name of [Products].[Drinks].[Mix] the lookup path is
		// [Products].[Drinks], and the final segment is the new member's own name.
		System.arraycopy(mDimMemberUniqueName, 0, fqMemberName, 0, mDimMemberUniqueName.length - 1);

		AbstractCubeSymbol acs = null;

		try{

			acs = vc.getCube().getCubeCache().lookupSymbol(vc.getCubeCacheContext(), fqMemberName);

		} catch ( CubeException ce ) {
			throw ce;
		}

		if ( acs == null )
		{
			throw new CubeException.NoSuchMemberException(
				CubeMessage.QuoteIdentifier(fqMemberName));
		}

		// The found symbol must be an IDimMember, and it is turned into the parent DimMember that
		// the new member hangs under.
		mDimMemberParent = ((IDimMember)acs).getDimMember(null);

		// next child is newly defined member's level
		DimLevel level = mDimMemberParent.getLevel();

		int depth = level.getGeneration();

		// The new member sits one generation below its parent, so a parent at generation 2 gives
		// hierarchy level 3.
		mDimMemberLevel = level.getHierarchy().getLevel(depth + 1);

		// resolve expression
		if (mCalcMemberExpr != null)
		{
			mCalcMemberExpr.ResolveNames(vc);
		}
		setResolved(true);
	}



	public CalculatedMemberExpression getCalculatedMemberExpression()
	{
		return mCalcMemberExpr;
	}


	@Override
	public boolean isCalcMember() {
		return true;
	}

	@Override
	public boolean isNamedSet() {
		return false;
	}

	public String[] getDimMemberUniqueName()
	{
		return mDimMemberUniqueName;
	}

	public String getDimMemberName()
	{
		// Returns the final segment of the unique name, so the name must be set first.
		return mDimMemberUniqueName[mDimMemberUniqueName.length - 1];
	}

	public DimLevel getDimMemberLevel()
	{
		return mDimMemberLevel;
	}

	public DimMember getDimMemberParent()
	{
		return mDimMemberParent;
	}

	public void setDimMemberUniqueName(String[] ss)
	{
		mDimMemberUniqueName = ss;
	}

	public void setDimMemberLevel(DimLevel dimLevel)
	{
		mDimMemberLevel = dimLevel;
	}

	public void setDimMemberParent(DimMember parent)
	{
		mDimMemberParent = parent;
	}

	@Override
	public String toString()
	{
		if (mCalcMemberExpr != null)
		{
			StringBuffer buff = new StringBuffer();
			buff.append("<With: ").append(mCalcMemberExpr.toString()).append(">");
			return buff.toString();
		}
		else
			return "<With: <?>>";
	}

	public int getSolveOrder()
	{
		return mSolveOrder;
	}

	@Override
	public int getResultType()
	{
		return 16;
	}

	@Override
	public void Verify(VerificationContext vc) throws CubeException
	{
		// TODO verify name maps to existing member

	}

	@Override
	public AbstractValue evaluate(EvaluationContext ec) throws CubeException
	{
            if (ec.isFirstPass()) {
                return evaluateFirstPassForNonContributingExprs(ec);
            }
            assert false;
            /// Not reached
            AbstractValue ret = null;
            return ret;
	}

	@Override
	public AbstractExpression[] getArguments()
	{
		return new AbstractExpression[] {mCalcMemberExpr};
	}

	@Override
	public void setArgument(int position, AbstractExpression value) throws CubeException
	{
		switch (position)
		{
			case 0:
				if (value instanceof CalculatedMemberExpression)
				{
					mCalcMemberExpr = (CalculatedMemberExpression)value;
				}
				else
				{
					throw new CubeException.RunTimeObjectTypeException();
				}
			break;

			default:
				throw new CubeException.ExpressionTransformationException();
		}
	}

    @Override
    public String[] getName()
    {
        return new String[] {"WithMemberSpecification"};
    }


    public byte getCalcMemberState() {
        return mCalcMemberExpr.getCalcMemberState();
    }
}
