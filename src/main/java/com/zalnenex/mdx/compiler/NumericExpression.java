/*
 * Represents one node of an arithmetic expression tree: a numeric literal, a unary plus or minus
 * over one argument, or an infix operator over two arguments. The string constructors turn
 * operator symbols into the EXPTYPE codes, and the int constructors (used by clone and
 * setNegative) take a code as given. Verify and ResolveNames recurse into the arguments. evaluate
 * evaluates the arguments left to right, stops at the first error value, and combines the values
 * through the AbstractValue arithmetic methods. The result is cached only when no tuple value
 * context is active.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.NumericValue;
import com.zalnenex.mdx.executor.IntermediateResultSet;

import java.util.ArrayList;

public class NumericExpression extends AbstractExpression
{
    /**
     * The type codes are distinct powers of two; getFunctionName, getName, getPrecedence, toString
     * and evaluate each switch on them.
     */
    public static final int EXPTYPE_NUMERIC_ADDITION          = 1;
    public static final int EXPTYPE_NUMERIC_SUBTRACTION       = 2;
    public static final int EXPTYPE_NUMERIC_MULTIPLICATION    = 4;
    public static final int EXPTYPE_NUMERIC_DIVISION          = 8;
    public static final int EXPTYPE_NUMERIC_LITERAL           = 16;
    public static final int EXPTYPE_NUMERIC_NEGATIVE          = 32;
    public static final int EXPTYPE_NUMERIC_MODULO            = 64;
    public static final int EXPTYPE_NUMERIC_POSITIVE          = 128;
    public static final int EXPTYPE_NUMERIC_AGGR              = 256;

    /**
     * One of the EXPTYPE codes, or -1 when a string constructor got a symbol it does not
     * recognise. getPrecedence returns -1 for that code, and evaluate leaves mResult untouched for
     * it.
     */
    private int mType;

    /**
     * Null for literals, length 1 for unary nodes, length 2 for infix nodes; clone, toString and
     * evaluate branch on which shape is present.
     */
    private AbstractExpression[] mArguments = null;	
    /**
     * For a literal this is the constant itself; for an operator node it is overwritten by every
     * evaluate that reaches the operator switch.
     */
    private AbstractValue mResult;
    /**
     * True only for the two-argument constructors; toString uses it to place the operator between
     * the two arguments instead of in front.
     */
    private boolean mInfix;
    private boolean mParenthesized;
    private AbstractValue[] mValues = null;

    private static final String[] mExpType =
    {
        "+", "-", "*", "/", "literal", "-", "%", "tuple", "+"
    };

    public static final NumericValue mZeroValue = 
    	new NumericValue(0);

    /**
     * Every constructor sets mParenthesized, so by default a literal 5 prints as "(5)" until
     * setParenthesized(false) is called.
     */
    public NumericExpression(int value_)
    {
        mResult = new NumericValue(value_);
        mType = EXPTYPE_NUMERIC_LITERAL;
        mInfix  = false;
        mParenthesized = true;
    }

    public NumericExpression(Number value_)
    {
        mResult = new NumericValue(value_);
        mType = EXPTYPE_NUMERIC_LITERAL;
        mInfix  = false;
        mParenthesized = true;
    }

    /**
     * Maps "+" to POSITIVE and "-" to NEGATIVE; any other symbol, such as "*", yields type -1.
     */
    public NumericExpression(AbstractExpression arg0_, String type_)
    {
        mArguments = new AbstractExpression[1];
        mArguments[0] = arg0_;

        if (type_.equals("+"))
            mType = EXPTYPE_NUMERIC_POSITIVE;
        else
        if (type_.equals("-"))
            mType = EXPTYPE_NUMERIC_NEGATIVE;
        else
            mType = -1;

        mResult = null;
        mInfix  = false;
        mParenthesized = true;
    }

    /**
     * The code is stored without checking, so a caller can build any unary kind, including the
     * NEGATIVE wrapper made by setNegative.
     */
    public NumericExpression(AbstractExpression arg0_, int type_)
    {
        mArguments = new AbstractExpression[1];
        mArguments[0] = arg0_;
        mType = type_;
        mResult = null;
        mInfix  = false;
        mParenthesized = true;
    }

    /**
     * For example, "%" gives type 64 (MODULO) and "^" gives -1.
     */
    public NumericExpression(AbstractExpression arg0_, AbstractExpression arg1_, String type_)
    {
        mArguments = new AbstractExpression[2];
        mArguments[0] = arg0_;
        mArguments[1] = arg1_;

        if (type_.equals("+"))
            mType = EXPTYPE_NUMERIC_ADDITION;
        else
        if (type_.equals("-"))
            mType = EXPTYPE_NUMERIC_SUBTRACTION;
        else
        if (type_.equals("*"))
            mType = EXPTYPE_NUMERIC_MULTIPLICATION;
        else
        if (type_.equals("/"))
            mType = EXPTYPE_NUMERIC_DIVISION;
        else if (type_.equals("%"))
        	mType = EXPTYPE_NUMERIC_MODULO;
        else
            mType = -1;
        
        mResult = null;
        mInfix = true;
        mParenthesized = true;
    }

    public NumericExpression(AbstractExpression arg0_, AbstractExpression arg1_, int type_)
    {
        mArguments = new AbstractExpression[2];
        mArguments[0] = arg0_;
        mArguments[1] = arg1_;
        mType = type_;
        mResult = null;
        mInfix  = true;
        mParenthesized = true;
    }

    /**
     * Literals are rebuilt from mResult's object value, which must therefore be a Number. Argument
     * nodes are cloned deeply. Because every constructor resets mParenthesized to true, the copy
     * prints with parentheses even if the original had them turned off.
     */
    public Object clone()
    {
        if (mArguments == null)
            return new NumericExpression((Number) mResult.getObjectValue());
        else
        if (mArguments.length == 1)
            return new NumericExpression((AbstractExpression) mArguments[0].clone(), mType);
        else
        {
            assert mArguments.length == 2;
            return new NumericExpression((AbstractExpression) mArguments[0].clone(), (AbstractExpression) mArguments[1].clone(), mType);
        }
    }

    public String getFunctionName()
    {
        switch(mType)
        {
            case EXPTYPE_NUMERIC_ADDITION:
                return "ADDITION";
            case EXPTYPE_NUMERIC_SUBTRACTION:
                return "SUBTRACTION";
            case EXPTYPE_NUMERIC_MULTIPLICATION:
                return "MULTIPLICATION";
            case EXPTYPE_NUMERIC_DIVISION:
                return "DIVISION";
            case EXPTYPE_NUMERIC_LITERAL:
                return "NUMERIC LITERAL";
            case EXPTYPE_NUMERIC_NEGATIVE:
                return "NEGATIVE";
            case EXPTYPE_NUMERIC_MODULO:
                return "MODULO";
            case EXPTYPE_NUMERIC_POSITIVE:
                return "POSITIVE";
            case EXPTYPE_NUMERIC_AGGR:
            	return "NUMERIC AGGR";
        }
        assert false;
        return "UNKNOWN NUMERIC FUNCTION";
    }

    /**
     * Worked example: an addition of literals 1 and 2 builds "(" + "(1)" + "+" + "(2)" + ")" =
     * "((1)+(2))", and a negation of literal 3 gives "(-(3))". A non-infix node with an unlisted
     * type prints "<fn_name>" followed by its arguments separated by commas.
     */
    public String toString()
    {
        String str = "";

        if (mParenthesized)
            str += "(";

        if (mInfix)
        {
            str += mArguments[0].toString();

            switch (mType)
            {
                case EXPTYPE_NUMERIC_ADDITION:
                    str += "+";
                    break;
                case EXPTYPE_NUMERIC_SUBTRACTION:
                    str += "-";
                    break;
                case EXPTYPE_NUMERIC_MULTIPLICATION:
                    str += "*";
                    break;
                case EXPTYPE_NUMERIC_DIVISION:
                    str += "/";
                    break;
                case EXPTYPE_NUMERIC_MODULO:
                	str += "%";
                	break;
            }

            str += mArguments[1].toString();
        }
        else
        {
            switch (mType)
            {
                case EXPTYPE_NUMERIC_LITERAL:
                    break;
                case EXPTYPE_NUMERIC_NEGATIVE:
                    str += "-";
                    break;
                case EXPTYPE_NUMERIC_POSITIVE:
                    str += "+";
                    break;
                default:
                    str += "<fn_name>";
            }

            if (mArguments != null)
            {
                for (int i = 0; i < mArguments.length; i++)
                {
                    str += mArguments[i].toString();
                    if (i + 1 < mArguments.length)
                        str += ",";
                }
            }
            else
            {
                if (mResult != null)
                    str += mResult.toString();
            }
        }

        if (mParenthesized)
            str += ")";

        return str;
    }

    /**
     * Returns a one-element array holding a label such as "<numeric '+' >"; a literal includes its
     * value in the label.
     */
    public String[] getName()
    {
        String name;

        switch (mType) {
            case 1:
                name = "'+'";
                break;
            case 2:
                name = "'-'";
                break;
            case 4:
                name = "'*'";
                break;
            case 8:
                name = "'\\'";
                break;
            case 32:
                name = "'-'";
                break;
            case 128:
                name = "'+'";
                break;
            case 64:
                name = "'%'";
                break;
            case 16:
                name = "literal " + mResult.toString();
                break;
            default:
                name = "unknown";
                break;
        }

        return new String[] { "<numeric " + name + " >" };
    }

    public int getResultType()
    {
        return EXPTYPE_NUMERIC_POSITIVE;
    }

    /**
     * Returns this, so the call can be chained where the node is built.
     */
    public AbstractExpression setParenthesized(boolean bool_)
    {
        mParenthesized = bool_;
        return this;
    }

    /**
     * Before each argument is verified, the identifier types are reset to 240. Every argument
     * therefore starts from the same setting whatever the previous argument's Verify left behind,
     * and the caller's setting is restored after the loop.
     */
    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent(context);

        if (mArguments != null)
        {
            int type = context.getValidIdentTypes();

            for (int i = 0; i < mArguments.length; i++)
            {
                //
                //  The context (the current hierarchy) does not change for
                //  numeric arguments
                //

                context.setValidIdentTypes(240);

                mArguments[i].Verify(context);
            }

            context.setValidIdentTypes(type);
        }
    }

    public int getArithmeticType()
    {
        return mType;
    }

    /**
     * Higher numbers bind tighter: additive operators 1, multiplicative 2, unary 3, and literals
     * 9999 so they never need grouping.
     */
    public int getPrecedence()
    {
        switch (mType)
        {
            case EXPTYPE_NUMERIC_ADDITION:
            case EXPTYPE_NUMERIC_SUBTRACTION:
                return 1;
            case EXPTYPE_NUMERIC_MULTIPLICATION:
            case EXPTYPE_NUMERIC_DIVISION:
            case EXPTYPE_NUMERIC_MODULO:
                return 2;
            case EXPTYPE_NUMERIC_POSITIVE:
            case EXPTYPE_NUMERIC_NEGATIVE:
                return 3;
            case EXPTYPE_NUMERIC_LITERAL:
                return 9999;
            default:
                return -1;
        }
    }

    /**
     * This node is not mutated; a new NEGATIVE node wraps it, and callers must use the returned
     * expression.
     */
    public AbstractExpression setNegative()
    {
        return new NumericExpression(this, EXPTYPE_NUMERIC_NEGATIVE);
    }
    
    /**
     * Requires an operator node, since a literal's mArguments is null.
     */
    public void setLeftArgument(AbstractExpression arg)
    {
    	mArguments[0] = arg;	
    }
    
    /**
     * Requires an infix node; a unary node's one-element array has no index 1.
     */
    public void setRightArgument(AbstractExpression arg)
    {
    	mArguments[1] = arg;
    }

    /**
     * A first pass, or a cached value outside a tuple context, returns at once. Otherwise each
     * argument is evaluated and the values are combined according to mType.
     */
    public AbstractValue evaluate(EvaluationContext context) throws CubeException
    {
        if (context.isFirstPass())
        	return evaluateFirstPassForNonContributingExprs(context);
        
    	// The cached value is reused only when no tuple value context is active, because inside
    	// one the result depends on the current tuple.
    	if (context.getTupleValueContext() == null && isEvaluated())
            return getExprValue();

        if (mArguments != null)
        {
            assert mArguments.length <= 2;

            // Both arrays have two slots even for unary nodes; values[1] then stays null, and only
            // POSITIVE and NEGATIVE, which read just values[0], apply to that shape.
            AxisTuple[] tuples = new AxisTuple[2];
            AbstractValue[]  values= new AbstractValue[2];

            for (int i = 0; i < mArguments.length; i++)
            {
                // On pass 0 each argument gets its own two-pass run. A nested TupleValueContext is
                // pushed, a first pass collects the tuples the argument depends on, and those are
                // turned into intermediate results with the current tuple as the only calculated
                // tuple. The argument is then evaluated again in a second pass over them.
                if (context.mPass == 0)
                {
                	TupleValueContext tupleContext = null;
                	if ((tupleContext = context.getTupleValueContext()) != null){
                		context.setTupleValueContext(new TupleValueContext(tupleContext));
                	}
                	else
                		context.setTupleValueContext(new TupleValueContext(context));

                	// The current pass number is saved here so it can be put back after this
                	// argument's first and second passes.
                	int cacheFlushCount = context.mPass;
                	context.initializeFirstPass();
                	AbstractValue firstPassResult = mArguments[i].evaluate(context);
                	
                	ArrayList calcTupleList = new ArrayList();
                	
                	calcTupleList.add(context.getTupleValueContext().getCurrentTuple());
                	
                	// A first-pass result that is not an AxisSet is treated as an empty set of
                	// non-calculated tuples.
                	AxisSet nonCalcTuples = firstPassResult instanceof AxisSet ? ((AxisSet)firstPassResult) :
                												    		 new AxisSet();

                	ArrayList nonCalcTupleList = nonCalcTuples.getList();
                	IntermediateResultSet intermediateResults = new IntermediateResultSet(false);
                	intermediateResults.processIntermediateResults(calcTupleList, nonCalcTupleList, context);
                	
                	context.initializeSecondPass(calcTupleList, intermediateResults.getNonCalcTupleList());
                	
                	context.setCalcCellResultSetContext(intermediateResults);
                	
                	values[i] = mArguments[i].evaluate(context);

                	// The pass and tuple context are restored before the error check, so the
                	// context is back in its caller's state even when an error value returns
                	// early.
                	context.setCurrentPass(cacheFlushCount);
                	context.restoreTupleValueContext();

                    //
                    //  Short-circuit for error values...
                    //

                    if (values[i].isErrorValue())
                        return values[i];
                }
                else
                {
                	values[i] = mArguments[i].evaluate(context);

                    if (values[i].isErrorValue())
                        return values[i];
                }
            }

            // Types missing from this switch, such as AGGR or -1, leave mResult as it was before
            // the call.
            switch (mType)
            {
                case EXPTYPE_NUMERIC_ADDITION:
                    mResult = values[0].add(values[1]);
                    break;
                case EXPTYPE_NUMERIC_SUBTRACTION:
                    mResult = values[0].subtract(values[1]);
                    break;
                case EXPTYPE_NUMERIC_MULTIPLICATION:
                    mResult = values[0].multiply(values[1]);
                    break;
                case EXPTYPE_NUMERIC_DIVISION:
                    mResult = values[0].divide(values[1]);
                    break;
                case EXPTYPE_NUMERIC_NEGATIVE:
                    mResult = values[0].negative();
                    break;
                case EXPTYPE_NUMERIC_MODULO:
                	mResult = values[0].mod(values[1]);
                	break;
                case EXPTYPE_NUMERIC_POSITIVE:
                    mResult = values[0].positive();
                    break;
            }
        }

        // Inside a tuple context the result is not cached, and mEvaluated is cleared so a later
        // call computes it again.
        if (context.getTupleValueContext() == null)
            setExprValue(mResult);
        else
        	mEvaluated = false;

        return mResult;
    }

    public void ResolveNames(VerificationContext context) throws CubeException
    {
        if (mArguments != null)
        {
            for (int i = 0; i < mArguments.length; i++)
                mArguments[i].ResolveNames(context);
        }
    }

	/**
	 * A literal yields an empty array so callers can loop without a null check. Otherwise the
	 * internal array itself is returned, so writes into it change this node.
	 */
	public AbstractExpression[] getArguments()
	{
		if (mArguments == null)
			return new AbstractExpression[] { };
		
		return mArguments;
	}

	/**
	 * Throws for literals, and for any index outside 0..length-1, for example index 1 on a unary
	 * node.
	 */
	public void setArgument(int which, AbstractExpression expr) throws CubeException
	{
		if (mArguments == null || which < 0 || which >= mArguments.length)
			throw new CubeException.ExpressionTransformationException();
		
		mArguments[which] = expr;
	}
}
