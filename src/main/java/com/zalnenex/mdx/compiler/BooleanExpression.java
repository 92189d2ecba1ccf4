/*
 * Represents a comparison or logical operator applied to one or two operand expressions. The
 * operator is stored as one of ten bit-flag constants, set either from its textual symbol or
 * directly as a code, and it drives the function name, text form, verification mask and
 * evaluation. evaluate evaluates every operand on each call and keeps the values in mValues. On
 * pass 1 it returns a duplicate-free AxisSet gathered from the operands instead of a truth value;
 * on other passes it calls the matching comparison or logical method on the first operand's value.
 * mExpr2 may be null for the single-operand NOT form; clone, Verify, evaluate, ResolveNames and
 * getArguments test for that.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.IAxisSet;

public class BooleanExpression extends AbstractExpression
{
    /**
     * Each constant is a distinct single bit; the code only ever matches them in switch
     * statements.
     */
    public static final int EXPTYPE_GREATER_THAN = 0x0001;
    public static final int EXPTYPE_LESS_THAN = 0x0002;
    public static final int EXPTYPE_GREATER_EQUAL_TO = 0x0004;
    public static final int EXPTYPE_LESS_EQUAL_TO = 0x0008;
    public static final int EXPTYPE_EQUAL_TO = 0x0010;
    public static final int EXPTYPE_NOT_EQUAL_TO = 0x0020;
    public static final int EXPTYPE_AND = 0x0040;
    public static final int EXPTYPE_OR = 0x0080;
    public static final int EXPTYPE_XOR = 0x0100;
    public static final int EXPTYPE_NOT = 0x0200;

    private AbstractExpression mExpr1;
    private AbstractExpression mExpr2;
    /**
     * Holds one of the constants, or -1 when the string constructor receives an unknown symbol; -1
     * lands in the default branches, which assert.
     */
    private int mOperator;
    /**
     * Holds the result of the latest evaluate: an AxisSet on pass 1, otherwise whatever the
     * operator method returned.
     */
    private AbstractValue mResult;
    // cache expression-values for use on pass 1 also:
    private AbstractValue[] mValues = null;

    /**
     * Symbols are matched case-sensitively with String.equals, so "and" does not match "AND" and
     * gives -1. Both operands are stored as given.
     */
    public BooleanExpression (AbstractExpression expr1, AbstractExpression expr2, String operatorName )
    {
        mExpr1 = expr1; mExpr2 = expr2;
        if (operatorName.equals(">"))
            mOperator = EXPTYPE_GREATER_THAN;
        else if (operatorName.equals("<"))
            mOperator = EXPTYPE_LESS_THAN;
        else if (operatorName.equals(">="))
            mOperator = EXPTYPE_GREATER_EQUAL_TO;
        else if (operatorName.equals("<="))
            mOperator = EXPTYPE_LESS_EQUAL_TO;
        else if (operatorName.equals("="))
            mOperator = EXPTYPE_EQUAL_TO;
        else if (operatorName.equals("<>"))
            mOperator = EXPTYPE_NOT_EQUAL_TO;
        else if (operatorName.equals("AND"))
            mOperator = EXPTYPE_AND;
        else if (operatorName.equals("OR"))
            mOperator = EXPTYPE_OR;
        else if (operatorName.equals("XOR"))
            mOperator = EXPTYPE_XOR;
        else if (operatorName.equals("NOT"))
            mOperator = EXPTYPE_NOT;
        else
            mOperator = -1;
    }

    public String getFunctionName() {

        // These are the descriptive names; XOR is reported as EXCLUSIVE OR.
        String fName=null;
        switch(mOperator)
        {
            case EXPTYPE_GREATER_THAN:
                fName = "GREATER THAN";
            break;
            case EXPTYPE_LESS_THAN:
                fName = "LESS THAN";
            break;
            case EXPTYPE_GREATER_EQUAL_TO:
                fName = "GREATER THAN OR EQUAL TO";
            break;
            case EXPTYPE_LESS_EQUAL_TO:
                fName = "LESS THAN OR EQUAL TO";
            break;
            case EXPTYPE_EQUAL_TO:
                fName = "EQUAL TO";
            break;
            case EXPTYPE_NOT_EQUAL_TO:
                fName = "NOT EQUAL TO";
            break;
            case EXPTYPE_AND:
                fName = "AND";
            break;
            case EXPTYPE_OR:
                fName = "OR";
            break;
            case EXPTYPE_XOR:
                fName = "EXCLUSIVE OR";
            break;
            case EXPTYPE_NOT:
                fName = "NOT";
            break;
            default:
                assert(false);
                fName = "UNDEFINED BOOLEAN FUNCTION";
            break;
        }
        return fName;
    }
    /**
     * Stores the operator code without checking it. clone uses this constructor so the code is
     * copied directly rather than parsed again.
     */
    public BooleanExpression (AbstractExpression expr1, AbstractExpression expr2, int operatorType )
    {
        mExpr1 = expr1; mExpr2 = expr2;
       mOperator = operatorType;
    }

    public Object clone()
    {
        // The second operand is cloned only when present, so a copy of a NOT expression keeps a
        // single operand.
        return new BooleanExpression ((AbstractExpression)mExpr1.clone(),
                                      (mExpr2 != null ? (AbstractExpression)mExpr2.clone() : null),
                                       mOperator);
    }

    public String toString()
    {
        // With assertions disabled, an unknown operator leaves the empty string as the result.
        String content = "";
        switch (mOperator) {
            case EXPTYPE_GREATER_THAN:      content = "(" + mExpr1.toString() + " > " + mExpr2.toString() + ")"; break;
            case EXPTYPE_LESS_THAN:         content = "(" + mExpr1.toString() + " < " + mExpr2.toString() + ")"; break;
            case EXPTYPE_GREATER_EQUAL_TO:  content = "(" + mExpr1.toString() + " >= " + mExpr2.toString() + ")"; break;
            case EXPTYPE_LESS_EQUAL_TO:     content = "(" + mExpr1.toString() + " <= " + mExpr2.toString() + ")"; break;
            case EXPTYPE_EQUAL_TO:          content = "(" + mExpr1.toString() + " = " + mExpr2.toString() + ")"; break;
            case EXPTYPE_NOT_EQUAL_TO:      content = "(" + mExpr1.toString() + " <> " + mExpr2.toString() + ")"; break;
            case EXPTYPE_AND:               content = "(" + mExpr1.toString() + " AND " + mExpr2.toString() + ")"; break;
            case EXPTYPE_OR:                content = "(" + mExpr1.toString() + " OR " + mExpr2.toString() + ")"; break;
            case EXPTYPE_XOR:               content = "(" + mExpr1.toString() + " XOR " + mExpr2.toString() + ")"; break;
            // NOT prints only the first operand, with a leading space.
            case EXPTYPE_NOT:               content = " NOT (" + mExpr1.toString() + ")"; break;
            default: assert(false); break;
        }
        return content;
    }

    @Override
    public String[] getName() {
        String penName = null;
        switch (mOperator) {
            case EXPTYPE_GREATER_THAN:      penName = "'>'"; break;
            case EXPTYPE_LESS_THAN:         penName = "'<'"; break;
            case EXPTYPE_GREATER_EQUAL_TO:  penName = "'>='"; break;
            case EXPTYPE_LESS_EQUAL_TO:     penName = "'<='"; break;
            case EXPTYPE_EQUAL_TO:          penName = "'='"; break;
            case EXPTYPE_NOT_EQUAL_TO:      penName = "'<>'"; break;
            case EXPTYPE_AND:               penName = "'AND'"; break;
            case EXPTYPE_OR:                penName = "'OR'"; break;
            case EXPTYPE_XOR:               penName = "'XOR'"; break;
            case EXPTYPE_NOT:               penName = "'NOT'"; break;
            default: assert false; break;
        }
        // Wraps the symbol, so >= gives "<boolean '>='>". An unknown operator leaves penName null,
        // which StringBuffer.append writes as "null".
        return new String[] { new StringBuffer().append("<boolean ").append(penName).append(">").toString() };
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent(context);
        // The current mask is read rather than replaced here, so it can be restored after both
        // operands have been verified under the operator's own mask.
        int idTypes = context.getValidIdentTypes();
        // All six comparisons share one identifier-type mask, and the four logical operators share
        // another.
        switch (mOperator) {
            case EXPTYPE_GREATER_THAN:
            case EXPTYPE_LESS_THAN:
            case EXPTYPE_GREATER_EQUAL_TO:
            case EXPTYPE_LESS_EQUAL_TO:
            case EXPTYPE_EQUAL_TO:
            case EXPTYPE_NOT_EQUAL_TO:
                context.setValidIdentTypes(896);
                break;
            case EXPTYPE_AND:
            case EXPTYPE_OR:
            case EXPTYPE_XOR:
            case EXPTYPE_NOT:
                context.setValidIdentTypes(384);
                break;
            default: assert(false); break;
        }

        mExpr1.Verify(context);
        if ( mExpr2 != null ) {
            mExpr2.Verify(context);
        }
        context.setValidIdentTypes(idTypes);
    }

    public AbstractValue evaluate (EvaluationContext context) throws CubeException
    {
        // For NOT the second slot is null, but numValues is 1, so the loop never reaches that
        // slot.
        AbstractExpression[] exprs = new AbstractExpression[] { mExpr1, mExpr2 };
        int numValues = (mExpr2 == null ? 1 : 2);
        // mValues is sized from the operand count on the first call. Later calls overwrite the
        // same slots, so the array always holds the values from the latest evaluation.
        if (mValues == null)
            mValues = new AbstractValue[numValues];

        // evaluate the expressions and cache for later passes
        for (int i = 0; i < numValues; i++)
            mValues[i] = exprs[i].evaluate(context);

        // on pass 1, collect the members, tuples and sets of the operands
        if (context.mPass == 1) {
            // Duplicate removal is set up before anything is appended, so a member produced by
            // both operands appears only once.
            mResult = new AxisSet();
            ((AxisSet)mResult).setupDuplicateRemoval();
            for (int i = 0; i < numValues; i++) {
                // Missing or error operands are left out instead of failing the pass.
                if (mValues[i].isMissingValue() || mValues[i].isErrorValue()) continue;
                    int type = mValues[i].getValueType();
                    // Values with bit 0x40 set are appended as single values; values with either
                    // bit of 0x120 set are cast to AxisSet and appended as a set.
                    if ((type & 0x40) != 0) {
                        ((AxisSet)mResult).append (mValues[i]);
                    }
                    else if ((type & 0x120) != 0) {
                        AxisSet node = (AxisSet) mValues[i];
                        ((AxisSet)mResult).append ((IAxisSet)node);
                    }
            }
           return mResult;
        }

        // Binary operators pass mValues[1] to the first operand's value, so (a > b) yields
        // a.greaterThan(b). NOT uses only the first value.
        AbstractValue value = mValues[0];
        switch (mOperator) {
            case EXPTYPE_GREATER_THAN:
                mResult = value.greaterThan (mValues[1]); break;
            case EXPTYPE_LESS_THAN:
                mResult = value.lessThan (mValues[1]); break;
            case EXPTYPE_GREATER_EQUAL_TO:
                mResult = value.greaterOrEqualTo (mValues[1]); break;
            case EXPTYPE_LESS_EQUAL_TO:
                mResult = value.lessOrEqualTo (mValues[1]); break;
            case EXPTYPE_EQUAL_TO:
                mResult = value.equalTo (mValues[1]); break;
            case EXPTYPE_NOT_EQUAL_TO:
                mResult = value.notEqualTo (mValues[1]); break;
            case EXPTYPE_AND:
                mResult = value.doExprAnd (mValues[1]); break;
            case EXPTYPE_OR:
                mResult = value.doExprOr (mValues[1]); break;
            case EXPTYPE_XOR:
                mResult = value.doExprXor (mValues[1]); break;
            case EXPTYPE_NOT:
                mResult = value.doExprNot(); break;
            default:
                assert(false); break;
        }
        return mResult;
    }

    public void ResolveNames(VerificationContext context) throws CubeException
    {
        mExpr1.ResolveNames(context);
        if (mExpr2 != null)
            mExpr2.ResolveNames(context);
    }

    @Override
    public int getResultType() {
        // The same result type is returned for every operator; it is also the mask Verify sets for
        // the logical operators.
        return  384;
    }

    @Override
    public AbstractExpression[] getArguments() {
        // The NOT form reports a single argument, so callers that walk the arguments see one
        // operand.
        if (mExpr2 == null)
            return new AbstractExpression[] {mExpr1};
        else
            return new AbstractExpression[] {mExpr1, mExpr2};
    }

    @Override
    public void setArgument(int index, AbstractExpression expr) throws CubeException {
        // Index 0 replaces the first operand and 1 the second. Any other index throws
        // ExpressionTransformationException.
        switch (index)
        {
            case 0: mExpr1 = expr; break;
            case 1: mExpr2 = expr; break;
            default: throw new CubeException.ExpressionTransformationException();
        }
    }

}
