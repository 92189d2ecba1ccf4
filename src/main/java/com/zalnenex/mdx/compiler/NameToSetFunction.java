/*
 * Parses the text of a string expression as MDX at run time and evaluates it to produce a set. The
 * argument is evaluated first, and its string is fed to a new MDXParser. Names in the resulting
 * tree are resolved against the executing cube, and the tree is evaluated in the caller's own
 * evaluation context. A parse failure, or a result whose type lacks the 0x10 bit, gives an empty
 * set; a result with that bit is wrapped as a one-tuple set.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.compiler.parser.MDXParser;
import com.zalnenex.mdx.compiler.parser.ParseException;
import com.zalnenex.mdx.datamodel.AbstractCubeSymbol;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.StringValue;

/**
 * Node class for the MDX operation NameToSet()
 */
public class NameToSetFunction extends AbstractSetSpecification {

  private AbstractExpression mArgument;

  public NameToSetFunction(AbstractExpression pArgument) {
    mArgument = pArgument; 
  }

  public Object clone() {
    return new NameToSetFunction((AbstractExpression)mArgument.clone());
  }

  public String getFunctionName() {
    return "NAMETOSET";
  }

  public String toString() {
    return "<NameToSet: " + mArgument + '>';
    }

  public int getResultType() {
    return 32;
  }

  AbstractValue mResult;
    
  public AbstractValue evaluate(EvaluationContext context) throws CubeException {
    if (context.isFirstPass()) {
        return evaluateFirstPassForNonContributingExprs(context);
    }
    
    // we look up the string and see what we get
    AbstractValue temp  = mArgument.evaluate(context);

    if (temp.isErrorValue()) {
        mResult = temp;
        return mResult;
    }
    
    if (temp.isMissingValue()) {
        // Unlike an error value, a missing argument aborts with an exception instead of being
        // returned.
        throw new CubeException.ExpressionTransformationException();
    }

    // now make sure that what comes back a STRING - if not fail
    if (temp.getValueType() == 512) {
        String strValue = ((StringValue)temp).getString();
        // parse the string as an mdx expression and then evaluate it.
        MDXParser mdxParser = new MDXParser(strValue);
        AbstractExpression astRoot;
        try {
            astRoot = mdxParser.Expression(false, false);
        }
        catch(ParseException e) {
            // Text that does not parse is not reported; it yields an empty set.
            AxisSet emptySet = new AxisSet();
            mResult = emptySet;
            return mResult;
        }
        
        // now verify names, and execute expression
        // Stuff it in a verification context.
        VerificationContext verContext = new VerificationContext(context.getExecutionContext());
        // The parsed tree's names are bound against the cube of the current execution before the
        // tree is evaluated.
        verContext.setCubeInstance(context.getExecutionContext().getCube());
        astRoot.ResolveNames(verContext);
        mResult  = astRoot.evaluate(context);
        // Missing or error results from the parsed expression are returned as they are, not turned
        // into a set.
        if (mResult.isMissingValue() ||
            mResult.isErrorValue()) {
            return mResult;
        }

        if ((mResult.getValueType() & 0x10) == 0) {
            AxisSet emptySet = new AxisSet();
            mResult = emptySet;
        } else {
            // The result is cast to a cube symbol and wrapped in a one-tuple set; for example, if
            // the text evaluates to one member, the set holds exactly that member as its only
            // tuple.
            AbstractValue returnAxisTuple = new AxisSet(new AxisTuple((AbstractCubeSymbol)mResult));
            mResult = returnAxisTuple;
        }
    } else {
        assert false : "symbol is not a string, it's " + temp.getClass().getName();
    }
    return mResult;
  }

  public AbstractExpression[] getArguments() {
    AbstractExpression[] args = { mArgument };
    return args;
  }

  void setArgument(int i, AbstractExpression expr) throws CubeException {
    switch (i) {
      case 0:
        mArgument = expr;
        break;
  default:
        throw new CubeException.ExpressionTransformationException();
    }
  }

  public void Verify(VerificationContext context) throws CubeException {
    // check to make sure that the argument is a STRING expression
    verifyCurrent(context);

    int savedValidIdentTypes = context.setValidIdentTypes(512);
    mArgument.Verify(context);
    context.setValidIdentTypes(savedValidIdentTypes);
  }

  public void ResolveNames(VerificationContext context) throws CubeException {
    mArgument.ResolveNames(context);
  }
}
