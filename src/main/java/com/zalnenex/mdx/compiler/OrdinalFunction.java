/*
 * Returns a level's numeric position within its hierarchy, derived from the level's generation and
 * from whether the hierarchy has an All level. It does this work only outside the first pass and
 * reports a missing argument as an error value.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.NumericValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class OrdinalFunction extends AbstractExpression {
    private AbstractExpression mArgument;

    AbstractValue mResult;

    public OrdinalFunction(AbstractExpression expr)
    {
        mArgument = expr;
    }

    public Object clone()
    {
        return new OrdinalFunction ((AbstractExpression)mArgument.clone());
    }

    public String getFunctionName ()
    {
        return "ORDINAL";
    }

    public String toString ()
    {
        return "<Ordinal: " + mArgument + '>';
    }


    public int getResultType()
    {
        return 128;
    }


    public AbstractValue evaluate(EvaluationContext tvc) throws CubeException
    {
        if (tvc.isFirstPass()) {
           // evaluate then return MissingValue.
            return evaluateFirstPassForNonContributingExprs(tvc);
        }
        // Error values from the argument are passed through unchanged.
        AbstractValue v = mArgument.evaluate(tvc);
        if (v.isErrorValue()) {
            mResult = v;
            return mResult;
        }
        // A missing argument becomes an error value with code 8 whose message names ORDINAL.
        if (v.isMissingValue ()) {
            mResult = new ErrorValue (8, CubeMessage.getFormattedString("ERR_NULL_FUNCTION_ARGUMENT",
                                           		new Object[] {getFunctionName ()}));
        } else if (v.getValueType () == 8) {
            DimLevel l = (DimLevel)v;
            // ordinal of first level is 0 when there is no "ALL" level.
            if (l.getHierarchy ().getHasNoAllLevel()) {
                int ordinal = l.getGeneration() -1;
                assert ordinal >= 0;
                mResult = new NumericValue(ordinal);
            }
            else mResult = new NumericValue (l.getGeneration());
        } else {
            assert false:
            "symbol is not a dimlevel, it's " + v.getClass().getName();
        }
        // Falls back to the shared missing value when no branch has set a result.
        if (mResult == null)
            mResult = ExecutionPlan.mMissing;
        return mResult;
    }

    public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[] {mArgument};
    }

    void setArgument(int index,
                     AbstractExpression arg) throws CubeException
    {
        switch (index) {
          case 0: mArgument = arg; break;
          default: throw new CubeException.ExpressionTransformationException();
        }
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent (context);
        // Only the allowed identifier types for the argument change during its verification, and
        // the caller's setting is restored afterwards.
        int v = context.setValidIdentTypes (8);
        mArgument.Verify (context);
        context.setValidIdentTypes (v);
    }

    public void ResolveNames (VerificationContext context)
            throws CubeException
    {
        mArgument.ResolveNames(context);
    }
}
