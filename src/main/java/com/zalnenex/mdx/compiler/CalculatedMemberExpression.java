/*
 * Wraps one child expression and passes its result type, verification, name resolution and
 * evaluation straight through to it. Verify narrows the identifier types allowed while the child
 * is checked, then puts back the caller's setting. The wrapper exposes a single argument slot, so
 * tree transformations can swap the child through setArgument(0, ...).
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;

/**
 * Wraps the expression of a calculated member.
 */
public class CalculatedMemberExpression extends AbstractExpression {

	/**
	 * The only argument; index 0 of getArguments and setArgument refers to it, and every
	 * delegating method reads it.
	 */
	private AbstractExpression mExpression;

	public CalculatedMemberExpression(AbstractExpression expression) {
		mExpression = expression;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("<CalcMemberExpr: ");
		buf.append(mExpression.toString());
		buf.append('>');

		return buf.toString();
	}

	public String getFunctionName() {
		return "CALCULATED MEMBER EXPRESSION";
	}

	public String[] getName() {
		String[] ret = { "CalcMemberExpr" };
		return ret;
	}

	public int getResultType() {
		return mExpression.getResultType();
	}

	public Object clone() {
		// The copy wraps a clone of the child rather than the same child object.
		return new CalculatedMemberExpression(
				(AbstractExpression) mExpression.clone());
	}

	public void Verify(VerificationContext verificationContext)
			throws CubeException {
		// valid identifier type mask for the wrapped expression
		int oldValidIdentTypes = verificationContext
				.setValidIdentTypes(656);
		mExpression.Verify(verificationContext);
		// Puts back the caller's mask so expressions verified after this one are not checked
		// against 656.
		verificationContext.setValidIdentTypes(oldValidIdentTypes);
	}

	public AbstractValue evaluate(EvaluationContext evaluationContext)
			throws CubeException {

		// Get and return the value of the wrapped expression

		setExprValue(mExpression.evaluate(evaluationContext));
		// The value is stored with setExprValue first and then read back, so the wrapper also
		// keeps the child's last result.
		return getExprValue();
	}

	public void ResolveNames(VerificationContext verificationContext)
			throws CubeException {
		mExpression.ResolveNames(verificationContext);
		return;
	}

	public AbstractExpression[] getArguments() {
		AbstractExpression[] ret = new AbstractExpression[1];
		ret[0] = mExpression;
		return ret;
	}

	public void setArgument(int index, AbstractExpression expr)
			throws CubeException {
		switch (index) {
		case 0:
			mExpression = expr;
			break;
		default:
			// Any index other than 0 is rejected because there is only one argument.
			throw new CubeException.ExpressionTransformationException();
		}
	}

	public AbstractExpression getExpression() {
		return mExpression;
	}

	/*
	 * Delegates to the wrapped expression.
	 */
	public byte getCalcMemberState() {
		// The child's state is computed from a starting state of 0.
		return mExpression.getCalcMemberState((byte) 0);
	}

}
