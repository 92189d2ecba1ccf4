/*
 * Computes the ancestor member IDs of one tuple-valued argument expression. On the first
 * evaluation pass it defers to the shared non-contributing handling. Otherwise it evaluates the
 * argument, passes error or missing results through, and wraps the tuple's ancestor IDs in an
 * ArrayArrayValue. The single argument sits in slot 0, where setArgument can replace it.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.ArrayArrayValue;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisTuple;

/**
 * Internal function to get the ancestor member IDs of a tuple expression.
 */
public class TupleMemberIDsFunctionInternal extends AbstractExpression
{
    /**
     * Sole argument, read by evaluate, toString and getArguments.
     */
    private AbstractExpression mTupleExpr;

    /**
     * @param tupleExpr The tuple expression whose member IDs are returned
     */
    public TupleMemberIDsFunctionInternal(AbstractExpression tupleExpr)
    {
        super();
        mTupleExpr = tupleExpr;
    }

    public Object clone()
    {
        // The argument is cloned as well, so the copy does not share this expression's argument
        // object.
        return new TupleMemberIDsFunctionInternal((AbstractExpression) mTupleExpr.clone());
    }

    public String getFunctionName()
    {
        return ("TUPLE MEMBER IDS INTERNAL");
    }

    public String toString()
    {
        return ("<TupleMemberIDsFunctionInternalFunction: " + mTupleExpr.toString() + ">");
    }

    public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[] {mTupleExpr};
    }

    public void setArgument(int number, AbstractExpression arg) throws CubeException
    {
        switch (number)
        {
            case 0:
                mTupleExpr = arg;
                break;
            default:
                // Only index 0 exists, so any other index is rejected.
                throw new CubeException.ExpressionTransformationException();
        }
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent(context);

                int oldValidIdents = context.setValidIdentTypes(64);

                context.setValidIdentTypes(oldValidIdents);
    }

    public int getResultType()
    {
        return 16384;
    }

    public void ResolveNames(VerificationContext context) throws CubeException
    {
    }

    public String[] getName()
    {
        return new String[] {"TupleMemberIDsFunctionInternal"};
    }

    public AbstractValue evaluate(EvaluationContext context) throws CubeException
    {
        if (context.isFirstPass())
        {
            // No tuple evaluation happens on the first pass.
            return evaluateFirstPassForNonContributingExprs(context);
        }

        AbstractValue tupleVal = mTupleExpr.evaluate(context);
                // Error and missing results are returned as they are, before the cast below is
                // attempted.
                if (tupleVal.isErrorValue() || tupleVal.isMissingValue())
            return tupleVal;

            // Any other result must implement IAxisTuple, or this cast throws ClassCastException.
            IAxisTuple tuple = (IAxisTuple)tupleVal;

            AxisTuple axisTuple = tuple.getAxisTuple();
            return new ArrayArrayValue(axisTuple.getTupleAncestorIDs(context));
    }
}
