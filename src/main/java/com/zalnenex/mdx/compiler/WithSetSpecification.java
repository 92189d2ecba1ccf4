/*
 * Represents a WITH SET definition, holding the named set's identifier and expression and, from
 * construction on, a NamedSetValue that refers back to this specification. ResolveNames resolves
 * the expression once and Verify checks nothing. evaluate returns the first-pass result in the
 * first pass and otherwise evaluates the named set expression.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.NamedSetValue;

public class WithSetSpecification extends AbstractWithSpecification
{
	private NamedSetExpression mNamedSetExpr;

	public WithSetSpecification(
		IdentifierSpecification idSpec,
		NamedSetExpression namedSetExpr)
	{
		super(idSpec);
		mNamedSetExpr = namedSetExpr;
		setValue(new NamedSetValue(this));
	}

	@Override
	public Object clone()
	{
		// Unlike the member form, the copy does not carry over the resolved flag, and it gets its
		// own NamedSetValue from the constructor.
		return new WithSetSpecification(
			(IdentifierSpecification)getIdentifier().clone(),
			(NamedSetExpression)mNamedSetExpr.clone());
	}

	@Override
	public String getFunctionName()
	{
		return "WITH SET";
	}

	public NamedSetExpression getNamedSetExpression()
	{
		return mNamedSetExpr;
	}

	@Override
	public  boolean isCalcMember() {
		return false;
	}

	@Override
	public  boolean isNamedSet() {
		return true;
	}

	@Override
	public String toString()
	{
		if (mNamedSetExpr != null)
		{
			StringBuffer buff = new StringBuffer();
			buff.append("<With: ").append(mNamedSetExpr.toString()).append(">");
			return buff.toString();
		}
		else
			return "<With: <?>>";
	}

	@Override
	public int getResultType()
	{
		return 32;
	}

	@Override
	public void ResolveNames(VerificationContext vc) throws CubeException
	{
		if ( isResolved() )
			return;

		// A null expression is allowed here, and the specification is still marked resolved.
		if (mNamedSetExpr != null)
			mNamedSetExpr.ResolveNames(vc);
		setResolved(true);
	}// ResolveNames

       @Override
       public void Verify(VerificationContext vc) throws CubeException
       {
       }//Verify


	@Override
	public AbstractValue evaluate(EvaluationContext ec) throws CubeException
	{
            if (ec.isFirstPass()) {
                return evaluateFirstPassForNonContributingExprs(ec);
            }

            return mNamedSetExpr.evaluate(ec);
	}

	@Override
	public AbstractExpression[] getArguments()
	{
		return new AbstractExpression[] {mNamedSetExpr};
	}

	@Override
	public void setArgument(int position, AbstractExpression value) throws CubeException
	{
		switch (position)
		{
			case 0:
				// Only a NamedSetExpression may replace position 0: other types throw
				// RunTimeObjectTypeException, and other positions throw
				// ExpressionTransformationException.
				if (value instanceof NamedSetExpression)
				{
					mNamedSetExpr = (NamedSetExpression)value;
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
        return new String[] {"WithSetSpecification"};
    }
}
