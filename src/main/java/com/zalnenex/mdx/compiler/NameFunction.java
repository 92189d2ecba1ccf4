/*
 * Returns the name of the member, level or hierarchy its single argument evaluates to, as a string
 * value. Verify narrows the identifier types the argument may resolve to and then restores the
 * caller's setting. ResolveNames passes straight through to the argument. On the second pass,
 * evaluate turns the argument's symbol into a StringValue.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractCubeSymbol;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.StringValue;

/**
 * Node class for the MDX operation Name()
 */
public class NameFunction extends AbstractExpression {

  private AbstractExpression mArgument;

  public NameFunction(AbstractExpression pArgument) {
    mArgument = pArgument; 
  }

  public Object clone() {
    return new NameFunction((AbstractExpression)mArgument.clone());
  }

  public String getFunctionName() {
    return "NAME";
  }

  public String toString() {
    return "<Name: " + mArgument + '>';
    }

    public AbstractExpression[] getArguments() {
        AbstractExpression[] args = {
            mArgument,
        };
        return args;
    }

    public void setArgument(int i, AbstractExpression expr) throws CubeException {
        switch (i) {
        case 0:
            mArgument = expr;
            break;
    default:
            throw new CubeException.ExpressionTransformationException();
        }
    }

  public void Verify(VerificationContext context) throws CubeException {
    // check to make sure that the argument is either a MEMBER or a LEVEL.
    verifyCurrent(context);

    // setValidIdentTypes returns the previous mask, which is put back after the argument is
    // checked so that later expressions verify under the caller's rules.
    int savedValidIdentTypes = context.setValidIdentTypes(24);
    mArgument.Verify(context);
    context.setValidIdentTypes(savedValidIdentTypes);
  }

  public int getResultType() {
    return 512;
    }

  public String[] getName() {
    String[] names = {"Name"};
    return names;
    }

    AbstractValue mResult;
    
    public AbstractValue evaluate(EvaluationContext context) throws CubeException {
        if (context.isFirstPass()) {
            // No name is computed on the first pass; the shared first-pass handling is returned
            // instead.
            return evaluateFirstPassForNonContributingExprs(context);
        }
        
        // looks up the member in the dimension, returns error if NOT FOUND
        AbstractValue temp  = mArgument.evaluate(context);

        // Error values are stored and passed up unchanged rather than raising an exception.
        if (temp.isErrorValue()) {
            mResult =  temp;
            return mResult;
        }
        
        // A missing argument, unlike an error, aborts evaluation with an exception.
        if (temp.isMissingValue()) {
            throw new CubeException.NullInputToNameException();
        }

        // now make sure that what comes back is a DimMember, a Level or a Hierarchy
        if (temp.getValueType() == 16 || temp.getValueType() == 8 || temp.getValueType() == 4) {
            // All three accepted types are read through the common AbstractCubeSymbol getName.
            AbstractCubeSymbol member = (AbstractCubeSymbol)temp;
            mResult = new StringValue(member.getName());
        } else {
            assert false : "symbol is not a dimmember or dimlevel, it's " + temp.getClass().getName();
        }
        return mResult;
    }

  public void ResolveNames(VerificationContext context) throws CubeException {
    mArgument.ResolveNames(context);
  }
}
