/*
 * Represents a parenthesised list of argument expressions that evaluates either to a tuple of
 * dimension members or, when a single argument resolves to a named set, to that set. ResolveNames
 * is the only method that switches mResultType from 64 to 32, so it must run before Verify and
 * evaluate for the set case to take effect; Verify, evaluate, toString and getName all branch on
 * that field. Evaluation collects one member per argument into an AxisTuple, turns any missing
 * argument into the shared missing value and passes an error value through unchanged.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;
import com.ibm.icu.text.UTF16;

public class TupleSpecification extends AbstractExpression implements Verifiable
{
    /**
     * Argument expressions in order; getArguments hands out this same array, so writes through it
     * or through setArgument change this expression.
     */
    protected AbstractExpression[] mTuple;
    // 64 for a tuple, 32 once a single named set argument has been resolved
    private int mResultType;

    /**
     * Constructs this <code>TupleSpecification</code> from the input array of
     * expressions, which are the arguments of the TUPLE function.
     */
    public TupleSpecification(AbstractExpression[] id)
    {
        mTuple      = id;
        // Every new instance starts as a tuple; ResolveNames switches it to 32, and clone copies
        // whatever value is current.
        mResultType = 64;
    }
    /**
     * Constructs this <code>TupleSpecification</code> with a single member.
     *
     * @param ae the expression that references the member.
     */
    public TupleSpecification(AbstractExpression ae)
    {
        mTuple      = new AbstractExpression[1];
        mTuple[0]   = ae;
        mResultType = 64;
    }

    public Object clone()
    {
        // Each argument is cloned so the copy can be transformed on its own; the result type is
        // copied after construction because the constructor resets it to 64, which would turn a
        // resolved named set back into a tuple.
        AbstractExpression[]    newTuple    = new AbstractExpression[mTuple.length];
    
        for (int i = 0; i < mTuple.length; i++)
        {
            newTuple[i] = (AbstractExpression)mTuple[i].clone();
        }
        
        TupleSpecification  newExpr     = new TupleSpecification(newTuple);
        newExpr.mResultType             = mResultType;
        
        return newExpr;
    }

    public String getFunctionName()
    {
        return "TUPLE SPECIFICATION";
    }

    public String toString()
    {
    	int length = mTuple.length;
    	StringBuffer b = new StringBuffer();
    	if (mResultType == 64)
    		b.append("Tuple: ");
    	else
    		b.append("Named Set: ");
    	// Each argument name is quoted, with a comma between names and none after the last one.
    	for (int i = 0; i < length; i++)
    	{
    		b.append(CubeMessage.QuoteIdentifier(mTuple[i].getName()));
			if (i != length - 1)
				UTF16.append(b, ',');
        }
        return b.toString();
    }

    public String[] getName()
    {
        String[]    s;
        
        if (mResultType == 64)
        {
            s = new String[1];
            s[0] = "<tuple>";
        }
        else
        {
            s = new String[1];
            s[0] = "<tuple: named set>";
        }
        
        return s;
    }

    /*
     *  We need to override this because a TupleSpecification is either a
     *  tuple or, if its single argument is a named set, a set.
     */
    public void Verify(VerificationContext ctx) throws CubeException
    {
        // The caller's mask of valid identifier types is saved so it can be restored once the
        // arguments have been checked against the narrower mask chosen below.
        int previousValidIdentTypes = ctx.getValidIdentTypes();
        verifyCurrent(ctx);
        
        if (mResultType == 32)
        {
            // A named-set argument is checked against mask 8192, the same value ResolveNames
            // compares the argument's result type with.
            ctx.setValidIdentTypes(8192);
            assert(mTuple.length == 1);
            mTuple[0].Verify(ctx);
        }
        else
        {
            assert(mResultType == 64);
            // Tuple arguments are checked against mask 84; evaluate accepts values whose type
            // shares a bit with 0x54, which is the same number.
            ctx.setValidIdentTypes(84);
            for (int i = 0; i < mTuple.length; i++)
            {
                mTuple[i].Verify(ctx);
            }
        }
        ctx.setValidIdentTypes(previousValidIdentTypes);
    }

    public void  ResolveNames(VerificationContext verificationContext) throws CubeException
    {
        int         memberArgSize = mTuple.length;
        for(int j=0; j < memberArgSize; j++)
        {
            // The argument is resolved before its result type is read; a lone argument resolving
            // to type 8192 turns this expression into a set, while two or more arguments stay a
            // tuple even if one of them is a named set.
            mTuple[j].ResolveNames(verificationContext);

            // check to see if we have a named set argument and if so convert the type to a set
            if (memberArgSize == 1 && mTuple[j].getResultType()==8192)
                mResultType = 32;
        }
    }

    public AbstractValue evaluate(EvaluationContext c) throws CubeException
    {
        if (c.isFirstPass())
        {
            return evaluateFirstPassForNonContributingExprs(c);
        }
        
        if (mResultType == 32)
        {
            assert(mTuple.length == 1);
            // A resolved named set yields the argument's own value, with no tuple built around it.
            return mTuple[0].evaluate(c);
        }
        
        DimMember[]     tuple   = new DimMember[mTuple.length];
        boolean         missingValue = false;
        
        // An error value returns at once, even after a missing argument; for arguments (a,
        // missing, error) the result is the error, not the missing value.
        for (int i=0; i<mTuple.length; i++) 
        {
            AbstractValue temp    = mTuple[i].evaluate(c);
            
            if (temp.isErrorValue()) {
                return temp;
            } else if (temp.isMissingValue()) {
                missingValue = true;
            } else if ((temp.getValueType() & 0x40) != 0 && mTuple.length == 1) {
                // A lone argument whose value type has bit 0x40 set is returned as is instead of
                // being wrapped in a one-member tuple.
                return temp;
            } else if ((temp.getValueType() & 0x54) != 0) {
                // Members come through IDimMember; a null member marks the tuple missing, but the
                // loop goes on so a later error value still wins.
                tuple[i] = ((IDimMember)temp).getDimMember(c);
                if (tuple[i] == null)
                    missingValue = true;
            } else {
                assert false: "value type is " + temp.getValueType();
            }
        }
        
        // Any missing argument gives the shared ExecutionPlan.mMissing; otherwise the members go
        // into a new AxisTuple in argument order.
        if (missingValue)
            return ExecutionPlan.mMissing;
        else
            return new AxisTuple(tuple);
    }

    public int getResultType()
    {
        return mResultType;
    }

    public AbstractExpression[] getArguments()
    {
        return mTuple;
    }

    public void setArgument(int pos, AbstractExpression expr) throws CubeException
    {
        // pos must lie in [0, length); for a two-argument tuple both 2 and -1 throw.
        if ((mTuple == null)
            || (pos < 0)
            || (pos >= mTuple.length))
        {
            throw new CubeException.ExpressionTransformationException();
        }

        mTuple[pos] = expr;
    }    

    public AbstractExpression mergeTuples(TupleSpecification expr)
    {
        // This expression's arguments come first, then those of expr, so (A, B) merged with (C)
        // gives (A, B, C); the argument expressions are shared rather than cloned, and the new
        // expression starts as a tuple with result type 64.
        AbstractExpression[] args = new AbstractExpression[mTuple.length + expr.getArguments().length];
        System.arraycopy(mTuple, 0, args, 0, mTuple.length);
        System.arraycopy(expr.getArguments(), 0, args, mTuple.length, expr.getArguments().length);
        AbstractExpression te = new TupleSpecification(args);
        return te;
    }
}
