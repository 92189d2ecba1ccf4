/*
 * Wraps the expression that defines a named set and evaluates it on the second pass, storing the
 * result with the inherited setExprValue. Once isEvaluated reports true, the stored mValue is
 * returned instead. Verify, ResolveNames and getResultType all delegate to the wrapped expression.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;

public class NamedSetExpression extends AbstractExpression {

    private AbstractExpression mExpression;

    /**
     * Constructor.
     * @param someExpression The expression of this named set expression.
     */
    public NamedSetExpression(AbstractExpression someExpression) {
        mExpression = someExpression;
    }

    public Object clone() {
        // The copy is cast to AbstractSetSpecification, so the wrapped expression must be a set
        // specification for cloning to succeed.
        return new NamedSetExpression((AbstractSetSpecification)mExpression.clone());
    }

    public String getFunctionName() {
        return "NAMED SET";
    }

    public String toString() {
        return "<NamedSetExpr: " + mExpression.toString() + ">";
    }

    public int getResultType() {
        return mExpression.getResultType();
    }

    public void Verify(VerificationContext context) throws CubeException {
        // simply verify the expression
        mExpression.Verify(context);
    }

    public AbstractValue evaluate(EvaluationContext pContext) throws CubeException {
        // simply evaluate the expression
        if (pContext.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(pContext);
        } else if (isEvaluated()) {
            // Later second-pass calls reuse the stored value without evaluating the wrapped
            // expression again.
            return mValue;
        } else {
            AbstractValue result = mExpression.evaluate(pContext);
            setExprValue(result);
            return result;
        }
    }

    public void ResolveNames(VerificationContext pContext) throws CubeException {
        mExpression.ResolveNames(pContext);
    }

    public AbstractExpression[] getArguments() {
        AbstractExpression[] args = {
            mExpression,
        };
        return args;
    }

    public void setArgument(int i, AbstractExpression expr) throws CubeException {
        switch (i) {
        case 0:
            // A replacement must be a set specification; anything else raises
            // RunTimeObjectTypeException, and any index other than 0 raises
            // ExpressionTransformationException.
            if (expr instanceof AbstractSetSpecification) {
                mExpression = (AbstractSetSpecification)expr;
            } else {
                throw new CubeException.RunTimeObjectTypeException();
            }
            break;
    default:
            throw new CubeException.ExpressionTransformationException();
        }
    }

    public String[] getName() {
        String[] mName = {"NamedSetExpression"};
        return mName;
    }
}
