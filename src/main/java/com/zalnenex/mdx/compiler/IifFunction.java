/*
 * Implements the IIF choice. The condition is evaluated first, then exactly one of the two branch
 * expressions is run through its own first and second pass inside a nested tuple-value context.
 * Verify and ResolveNames walk all three children in argument order. getArguments and setArgument
 * expose the children by 0-based position so tree transformations can swap one in place, and clone
 * deep-copies every child.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.BooleanValue;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.executor.IntermediateResultSet;

import java.util.ArrayList;

public class IifFunction extends AbstractExpression
{
    AbstractExpression mBooleanExpr;
    AbstractExpression mThenExpr;
    AbstractExpression mElseExpr;

    public IifFunction(AbstractExpression booleanExpr, AbstractExpression thenExpr, AbstractExpression elseExpr)
    {
        mBooleanExpr = booleanExpr;
        mThenExpr = thenExpr;
        mElseExpr = elseExpr;
    }

    public Object clone()
    {
        return new IifFunction((AbstractExpression)mBooleanExpr.clone(),
                                (AbstractExpression)mThenExpr.clone(),
                                (AbstractExpression)mElseExpr.clone());
    }

    public String getFunctionName()
    {
        return "IIF";
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("IIF (" + mBooleanExpr + " ," + mThenExpr + " ," +  mElseExpr+ " )");

        return sb.toString();
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent(context);

        // Saved so the caller's allowed identifier types are put back after the children are
        // checked, since the condition and the branches each need a different set.
        int oldValidIdentTypes = context.getValidIdentTypes();

        //----Start off with just the LogicalExpression ----
        context.setValidIdentTypes(256);
        // 256 is the 0x100 bit that evaluate tests before treating the condition as a
        // BooleanValue. The branches are then checked against 640, the same type getResultType
        // reports.
        mBooleanExpr.Verify(context);

        //----Then the two branches ----
        context.setValidIdentTypes(640);
        mThenExpr.Verify(context);
        mElseExpr.Verify(context);
        context.setValidIdentTypes(oldValidIdentTypes);
    }

    public AbstractValue evaluate(EvaluationContext context) throws CubeException
    {
        AbstractValue booleanVal = mBooleanExpr.evaluate(context);

        // On the outer first pass the condition value itself is returned and neither branch runs.
        // An error from the condition is passed up unchanged.
        if (context.isFirstPass() || booleanVal.isErrorValue())
            return booleanVal;

        AbstractExpression  evalExpr;

        if ((booleanVal.getValueType() & 0x100) != 0)
        {
            BooleanValue boolVal = (BooleanValue) booleanVal;
            if (boolVal.getVal() )
                evalExpr = mThenExpr;
            else
                evalExpr = mElseExpr;
        }

        //else it should be an integer
        else if ((booleanVal.getValueType() & 0x80) != 0)
        {
            // A numeric condition is true when nonzero: 0 selects the else branch, while any other
            // integer such as 3 or -1 selects the then branch.
            INumericValue intVal = (INumericValue) booleanVal;
            if (intVal.getInteger() != 0)
                evalExpr = mThenExpr;
            else
                evalExpr = mElseExpr;
        }
        else
        {
            // When neither the boolean nor the numeric bit is set, no branch is evaluated and an
            // error value is returned instead of throwing.
            return new ErrorValue(16,
                                  CubeMessage.getFormattedString("ERR_BOOLEAN_ARGUMENT"));
        }

            // The chosen branch gets a fresh TupleValueContext, built from the current one or from
            // the evaluation context when none exists, so its passes run apart from the caller's
            // tuple state. restoreTupleValueContext at the end undoes this.
            TupleValueContext tupleValueContext = context.getTupleValueContext();
            if(tupleValueContext != null)
                context.setTupleValueContext(new TupleValueContext(tupleValueContext));
            else
                context.setTupleValueContext(new TupleValueContext(context));

            context.initializeFirstPass();

                //first pass over the selected branch
            AbstractValue argVal1st = evalExpr.evaluate(context);
            // The first-pass tuple list holds only the current tuple. The second list comes from
            // the branch's first-pass AxisSet, or is empty when the branch returned anything else.
            ArrayList axisSetList1st = new ArrayList();
            axisSetList1st.add(context.getTupleValueContext().getCurrentTuple());
            AxisSet axisSet1st;
            if (argVal1st instanceof AxisSet)
                axisSet1st = (AxisSet) argVal1st;
            else
                axisSet1st = new AxisSet();
            ArrayList axisSetList2nd = axisSet1st.getList();

            //Process the result of the 1st pass before the second pass.
            IntermediateResultSet intermediateResultSet = new IntermediateResultSet(false);
            intermediateResultSet.processIntermediateResults(axisSetList1st, axisSetList2nd, context);

            // Second-pass setup needs the non-calculated tuples found by
            // processIntermediateResults, so it must follow that call.
            context.initializeSecondPass(axisSetList1st,intermediateResultSet.getNonCalcTupleList());
            context.setCalcCellResultSetContext(intermediateResultSet);
            mValue = evalExpr.evaluate(context);
            context.restoreCalcCellResultSetContext();
            // Restores run in reverse order of setup: calc-cell context first, then tuple context.
            context.restoreTupleValueContext();
        return mValue;
    }


    public void ResolveNames(VerificationContext context) throws CubeException
    {
        mBooleanExpr.ResolveNames(context);
        mThenExpr.ResolveNames(context);
        mElseExpr.ResolveNames(context);
    }

    public int getResultType()
    {
        return 640;
    }

    public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[]{mBooleanExpr, mThenExpr, mElseExpr};
    }

    /**
     * 0 based
     */
    public void setArgument(int i, AbstractExpression v) throws CubeException
    {
        switch (i)
        {
        case 0:
            mBooleanExpr = v;
            break;
        case 1:
            mThenExpr = v;
            break;
        case 2:
            mElseExpr = v;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
}
