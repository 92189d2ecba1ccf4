package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;

/**
 * The abstract base class for means of resolving elements in a With clause of an
 * MDX statement.
 */
public abstract class AbstractWithSpecification extends AbstractExpression
{
	/**
	 * The name of the element that will be resolved.
	 */
	private IdentifierSpecification mIdentifier;

	/**
	 * A flag indicating whether or not the element in the WITH clause has
	 * been resolved yet.
	 */
	private boolean mResolved;

	/**
	 * The value of the element defined in this WITH specification.
	 */
	private AbstractValue mValue;
	
	/**
	 * Constructor.
	 */
	public AbstractWithSpecification( IdentifierSpecification i )
	{
		// Starts unresolved and without a value; the resolver marks it resolved through
		// setResolved.
		mIdentifier = i;
		mResolved = false;
		mValue = null;
	}
	/**
	 * Returns true if and only if this expression is the compiled form of
	 * an MDX CalculatedMemberExpression.
	 */
	public abstract boolean isCalcMember();
	
	/**
	 * Returns true if and only if this expression is the compiled form of
	 * an MDX NamedSetExpression.
	 */
	public abstract boolean isNamedSet();
	
	public abstract String toString();

	public abstract void ResolveNames(VerificationContext ctx) throws CubeException;

	/**
	 * This is the name of the element as mentioned in the WITH clause.
	 */
	public IdentifierSpecification getIdentifier()
	{
		return mIdentifier;
	}

	/**
	 * The value of the element defined by this WITH specification.
	 */
	public AbstractValue getValue()
	{
		// Reads this class's private mValue, which hides the inherited cached value. getValue and
		// setValue do not change isEvaluated.
		return mValue;
	}

	public void setValue( AbstractValue value )
	{
		mValue = value;
	}

	/**
	 * A flag indicating whether or not the element in the WITH clause has
	 * been resolved yet.
	 */
	public boolean isResolved()
	{
		return mResolved;
	}

	public void setResolved( boolean resolved )
	{
		mResolved = resolved;
	}

	/**
	 * Gets the dimension member name.
	 * Relevant only for dimension member exprs.
	 */
	public String getDimMemberName()
	{
		// The default dimension-member accessors assert. With assertions off they return null, so
		// member specifications must override them.
		assert false;
		return null;
	}

	/**
	 * Gets the dimension level associated with the dimension member.
	 * Relevant only for dimension member exprs.
	 */
	public DimLevel getDimMemberLevel()
	{
		assert false;
		return null;
	}

	/**
	 * Gets the dimension parent associated with the dimension member.
	 * Relevant only for dimension member exprs.
	 */
	public DimMember getDimMemberParent()
	{
		assert false;
		return null;
	}
	
	/**
	 * Gets the solve order. Relevant only for calculated members
	 */
	public int getSolveOrder()
	{
		// Returns -1 when assertions are off; calculated-member subclasses must override this.
		assert false;
		return -1;
	}

	/**
	 * Gets the calculated member expression. Note: This is not relevant
	 * for any AbstractWithSpecification derivatives which represent named
	 * sets.
	 */
	public CalculatedMemberExpression getCalculatedMemberExpression()
	{
		assert false;
		return null;
	}
	

}
