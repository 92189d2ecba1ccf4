package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.datamodel.SortedAxisTuple;
import com.zalnenex.mdx.executor.IntermediateResultSet;

import java.util.ArrayList;

/**
 * Keeps the tuples of the crossjoin of the first N sets that are non-missing in at least one
 * context tuple taken from the crossjoin of the remaining sets, in crossjoin order. With sets A,
 * B, C and N=2, a tuple of A x B is kept if it is non-missing for some tuple of C.
 */
public class NonEmptyCrossJoinFunction extends AbstractSetSpecification {

  protected AbstractExpression[] mSets;
  private AxisSet[] mSetResults;

  protected AbstractExpression mNumericExpr;
  private int mNumericValue;


  public NonEmptyCrossJoinFunction(AbstractExpression []sets, AbstractExpression num) {
    mSets = sets;
    // A null count means N equals the number of sets, so every set feeds the output and the
    // current tuple is the only context.
    if ( num == null ) {
      mNumericExpr =  new NumericExpression( sets.length );
    } else {
      mNumericExpr = num;
    }
  }

  public String getFunctionName() {
    return "NONEMPTYCROSSJOIN";
  }

  public String toString() {
    return "<NonEmptyCrossJoin: {" + mSets + "}, " + mNumericExpr + ">";
  }

  public String[] getName() {
    String[] names = {"NonEmptyCrossJoin"};
    return names;
  }

    public Object clone() {

    AbstractExpression[] clonedSets = new AbstractExpression[mSets.length];

    for (int i = 0; i < mSets.length; i++) {
        clonedSets[i] =  (AbstractExpression)mSets[i].clone();
    }
        
        return new NonEmptyCrossJoinFunction(clonedSets, (AbstractExpression)mNumericExpr.clone());
  }

  public void Verify(VerificationContext context) throws CubeException {
    // check to make sure that the all the arguments are compatible with SET
    verifyCurrent(context);
    int savedValidIdentTypes = context.setValidIdentTypes(32);
    for (int i = 0; i < mSets.length; i++) {
      mSets[i].Verify(context);
    }

    // now validate the last argument to make sure that it is indeed a numeric literal
    context.setValidIdentTypes(128);
    mNumericExpr.Verify(context);

    // Only a NumericExpression of arithmetic type 16 passes; any other expression kind fails even
    // if it is numeric.
    if (mNumericExpr instanceof NumericExpression) {
        if ( ((NumericExpression)mNumericExpr).getArithmeticType() != 16) {
          throw new CubeException.InvalidFunction(getName()[0], "NUMERIC LITERAL");
        }
    } else {
          throw new CubeException.InvalidFunction(getName()[0], "NUMERIC LITERAL");
    }
    context.setValidIdentTypes(savedValidIdentTypes);
    return;
  }

  public AbstractValue evaluate(EvaluationContext pContext) throws CubeException {
    // get the evaluated value of all the sets and then
    // do a half crossjoin till we reach the N value of the crossjoin
    // then start the crossjoin sorting on the way up, and then throwing
    // away members that are missing.

    if ((true == pContext.mEvaluatingCurrentMember) || mResult == null) {
        mResult = new AxisSet();
        mSetResults = new AxisSet[mSets.length];
        for (int i = 0; i < mSets.length; i++) {
            // returns an axisset
            AbstractValue value = mSets[i].evaluate(pContext);
            // In the first pass the sets are only evaluated and appended into mResult, skipping
            // errors; no join or filtering happens.
            if (pContext.isFirstPass()) {
                if (!value.isErrorValue()) {
                    
                    AxisSet setResult = (AxisSet)value;
                    // append this set to the result axisSet
                    ((IAxisSet)mResult).append((IAxisSet)setResult);
                }
            } else {

                if (value.isErrorValue()) {
                    mResult = value;
                    return mResult;
                }
                
                // first evaluate the sets, as those need to be in the implicit order
                AxisSet setResult = (AxisSet)value;
                mSetResults[i]    = setResult;
            }
        }
        
        if (pContext.isFirstPass()) {
            return mResult;
        }

        // now get the evaluated numeric expr value
        AbstractValue value = mNumericExpr.evaluate(pContext);
        if (value.isErrorValue()) {
            mResult = value;
            return mResult;
        }

        mNumericValue = ((INumericValue)value).getInteger();

        // N must lie between 1 and the number of sets; with 3 sets, 0 or 4 throws.
        if (mNumericValue > mSets.length ||
            mNumericValue < 1) {
            throw new CubeException.ExpressionTransformationException();
        }

        TupleValueContext tupleValueContext;
        
        // A new TupleValueContext is pushed, copied from the current one when present, and popped
        // by restoreTupleValueContext at the end.
        if ((tupleValueContext = pContext.getTupleValueContext()) != null) {
            pContext.setTupleValueContext(new TupleValueContext(tupleValueContext));
        } else {
            pContext.setTupleValueContext(new TupleValueContext(pContext));
        }

        AxisSet aSet = new AxisSet();
        AxisTuple aTuple = new AxisTuple();
        
        //do a crossjoin for the first numericValue sets.
        performCrossJoin(0, mNumericValue, aSet, aTuple);

        // now we have all the sets that we want
        int sizeOfInitialCrossjoin = aSet.getList().size();

        //now crossjoin the remaining sets; these supply the contexts in which the tuples are evaluated.
        AxisSet remainingTuplesSet = new AxisSet();
        AxisTuple remainingTuple = new AxisTuple();
        
        // This guard is needed because with N equal to the set count performCrossJoin would append
        // one empty tuple, and the fallback below would never run.
        if ( mNumericValue < mSets.length ) {
            performCrossJoin(mNumericValue, mSets.length, remainingTuplesSet, remainingTuple);
        }

        // if there are no remaining tuples, use the current tuple as the only context.

        if (remainingTuplesSet.getList().size() == 0) {
            // Also reached when a remaining set is empty, since its crossjoin then has no tuples.
            remainingTuplesSet.append(pContext.getTupleValueContext().getCurrentTuple());
        }

        // One slot per candidate, indexed by its position in the initial crossjoin.
        AxisTuple[] tempAxisArray = new AxisTuple[sizeOfInitialCrossjoin];
        int numTuplesFound = 0;

        AxisTuple currentContext = pContext.getTupleValueContext().getCurrentTuple();

        // save the current context here for later when we want to evaluate the expr
        SortedAxisTuple savedContext = new SortedAxisTuple(currentContext, pContext, false);
        SortedAxisTuple currentSortedContext = new SortedAxisTuple(currentContext, pContext, false);
        pContext.getTupleValueContext().resetCurrentTuple(currentSortedContext);
        // Stops early once every candidate has been found non-missing.
        for (int i = 0; i < remainingTuplesSet.getList().size() && numTuplesFound < sizeOfInitialCrossjoin; i++) {
            // get each tuple in the list, and then add it to the currentTuple in the pContext
            pContext.getTupleValueContext().updateCurrentTuple(savedContext);
            pContext.getTupleValueContext().updateCurrentTuple((AxisTuple)remainingTuplesSet.getList().get(i));
            //first process any calcs, before evaluating the expr
            pContext.initializeFirstPass();
            ArrayList nonCalcTupleList = new ArrayList();
            // This is aSet's own list. Found tuples are removed from it below, so later contexts
            // process and test only the tuples still unplaced.
            ArrayList calcTupleList = aSet.getList();
            IntermediateResultSet firstPassResultSet = new IntermediateResultSet(false);
            firstPassResultSet.processIntermediateResults(calcTupleList, nonCalcTupleList, pContext);

            //reset state information and perform the necessary caching of values
            pContext.initializeSecondPass(calcTupleList, firstPassResultSet.getNonCalcTupleList());
            pContext.setCalcCellResultSetContext(firstPassResultSet);

            //iterate over the tuples in reverse, filling the free slots of the array
            // from the end so that the original order is kept.
            int index = sizeOfInitialCrossjoin - 1;
            // As j goes down, index skips filled slots, so the j-th remaining tuple lands in the
            // j-th empty slot and crossjoin order is kept. With t0..t3, if t1 and t3 are found
            // first, [t0, t2] later land in slots 0 and 2.
            for (int j = aSet.getList().size()-1; j >= 0; j--) {
                if (numTuplesFound < sizeOfInitialCrossjoin) {
                    while (index >= 0 && tempAxisArray[index] != null) {
                        index--;
                    }
                    assert (index >= 0);
                    AxisTuple tempTuple = (AxisTuple)aSet.getList().get(j);                   
                    TupleValueExpression tupleValExpr  = new TupleValueExpression(new ValueExpression(tempTuple));
                    AbstractValue value1 = tupleValExpr.evaluate(pContext);
                    // Only missing counts as empty; an error value keeps the tuple.
                    if (!value1.isMissingValue()) {
                        // this is a good value, place it in the list
                        tempAxisArray[index] = tempTuple;                    
                        aSet.getList().remove(j);
                        numTuplesFound++;
                    }
                    index--;
                }
            }
            // Pairs with setCalcCellResultSetContext above, once per context tuple.
            pContext.restoreCalcCellResultSetContext();

        }

        // place all the values in the result axis array.

        for (int i = 0; i < tempAxisArray.length; i++) {
            // Slots of tuples never found stay null and are skipped.
            if (tempAxisArray[i] != null) {
                ((AxisSet)mResult).append(tempAxisArray[i]);
            }
        }
        pContext.restoreTupleValueContext();
    }
    
    return mResult;
  }

  /**
   * Depth-first join of mSetResults from currentIndex up to untilIndex, with earlier sets varying
   * slowest: {a,b} with {x,y} gives (a,x),(a,y),(b,x),(b,y). Any empty set yields no tuples, and
   * an empty range appends oppTuple once.
   */
  private void performCrossJoin( int currentIndex, int untilIndex, AxisSet oppSet, AxisTuple oppTuple) {

    if ( currentIndex == untilIndex ) {
        oppSet.append(oppTuple);
        return;
    } else {
        for (int i = 0; i < mSetResults[currentIndex].getList().size(); i++) {

            AxisTuple newTuple = (AxisTuple)mSetResults[currentIndex].getList().get(i);
            AxisTuple tempTuple = new AxisTuple(false, oppTuple, newTuple);
            performCrossJoin(currentIndex+1, untilIndex, oppSet, tempTuple);
        }
    }        
  }
  
  public void ResolveNames(VerificationContext context) throws CubeException {
    for (int i = 0; i < mSets.length; i++) {
      mSets[i].ResolveNames(context);
    }
    mNumericExpr.ResolveNames(context);
  }

  public int getResultType() {
    return 32;
  }

  /**
   * Sets come first; the numeric expression is always last, at index mSets.length.
   */
  public AbstractExpression[] getArguments() {
    AbstractExpression[] args = new AbstractExpression[mSets.length+1];
    for (int i = 0; i < mSets.length; i++) {
        args[i] = mSets[i];
    }
    args[mSets.length] = mNumericExpr;
    return args;
  }

  public void setArgument(int i, AbstractExpression expr) throws CubeException {
    // The slot is chosen by the replacement's result type, not by i: type 128 replaces the numeric
    // expression whatever i is.
    switch (expr.getResultType()) {
        case 32:
            mSets[i] = expr;
            break;
    case 128:
            mNumericExpr = expr;
            break;
    default:
            throw new CubeException.ExpressionTransformationException();
    }
  }
}
