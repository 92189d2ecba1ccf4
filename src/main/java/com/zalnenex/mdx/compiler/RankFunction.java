package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.BooleanValue;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.IExprNumericHandler;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.datamodel.NumericValue;
import com.zalnenex.mdx.executor.IntermediateResultSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Rank function.
 * 
 * Function               Result Type
 * ---------------------------------
 * RANK(tuple, set_exprn)             Rank of tuple in set
 * RANK(EXPR1, SET_EXPR1, EXPR2)      Rank of EXPR1 in set of EXPR1s
 * 
 * This class defines the function object of the RANK function.
 * 
 */
public class RankFunction extends AbstractExpression
{
   private AbstractExpression mTuple;
   private AbstractExpression mSet;
   private AbstractExpression mNumericExpr;
   private AbstractValue      mResult;
   /**
    * Per current tuple: the partial arguments and final result, filled only when the expression
    * cache is enabled.
    */
   private HashMap            mValues;


   /**
    * RankFunction constructor.
    */
   public RankFunction(AbstractExpression TupleEx, AbstractExpression SetEx, AbstractExpression numExpr)
   {
      mTuple       = TupleEx;
      mSet         = SetEx;
      mNumericExpr = numExpr;
      mValues = new HashMap();
   }

   /**
    * Clones the expression.
    *
    * @return Object the clone of this expression.
    */
   public Object clone()
   {
      RankFunction clone = new RankFunction((AbstractExpression)mTuple.clone(), (AbstractExpression)mSet.clone(), mNumericExpr != null ? (AbstractExpression)mNumericExpr.clone() : null);
      // HashMap.clone is shallow, so the clone shares the cached ExprArgsValue entries with this
      // instance.
      clone.mValues = (HashMap)mValues.clone();
      return clone;
   }

   /**
    *  Gets the name of the function.
    *
    * @return String The name of the function.
    */
   public String getFunctionName()
   {
      return "RANK";
   }

   /**
    * Returns the function's string representation.
    *
    * @return String   The string representation of this function.
    */
   public String toString()
   {
	   return ( new StringBuffer("<Rank: (").append(mTuple).append(" , {").append(mSet).append("} ").
			   append((mNumericExpr!=null) ? ( new StringBuffer(", ").append(mNumericExpr).append(" ").toString()):" ").append(">").toString());   
   }

   /**
    * Gets the name of the function used for verification purposes.
    *
    * @return String[]   The names of the function.
    */
   public String[] getName()
   {
      return new String[]{"RANK"};
   }

   /**
    * Verifies the expression.
    *
    * @param vc    The verification context for this query.
    * @exception   CubeException: Verification error.
    */
   public void Verify(VerificationContext vc) throws CubeException
   {
      // Verify the current expression
      verifyCurrent(vc);
      
      // First argument , the tuple.
      int currentIdentTypes = vc.setValidIdentTypes(80);
      mTuple.Verify(vc);

      // Second argument , the set.
      vc.setValidIdentTypes(32);
      mSet.Verify(vc);

      // Third argument (optional), the numeric expression to be ranked.
      if (mNumericExpr != null) {
        vc.setValidIdentTypes(128);
        mNumericExpr.Verify(vc);
      }

      // Restoring back the valid ident types.
      vc.setValidIdentTypes(currentIdentTypes);
   }

   /**
    * Evaluates this expression.
    *
    * Returns the one-based rank of the tuple within the set, or -1 if the
    * tuple is not in the set. Error and missing values are passed through.
    *
    * @param ec   The evaluation context for this query.
    */
   public AbstractValue evaluate(EvaluationContext ec)
   throws CubeException
   {
      AbstractValue arg1NewResult = null;
      AxisSet arg0Set = null;
      AxisSet arg1Set = null;
      ArrayList arg1List = null;
      ExprArgsValue exprArgsVal = null;
      // A cached full result is returned at once. Otherwise the cached set and first-pass values
      // are reused and the remaining steps are skipped.
      if(MDXConfig.useExpressionCache() && (exprArgsVal = (ExprArgsValue)mValues.get(ec.getTupleValueContext().getCurrentTuple())) != null ) {
		if((mResult = exprArgsVal.getExprResult()) != null)	
		  return mResult;
		else {
	       arg0Set = exprArgsVal.getArg0Set(); 
           arg1NewResult = exprArgsVal.getArg1Value();
           arg1Set = exprArgsVal.getArg1Set();		  
		}
      }
      // On the first pass, an empty or missing set returns this empty AxisSet rather than -1.
      mResult = new AxisSet();
      boolean firstPass = false;
      if(ec.mPass == 1)
      	firstPass = true;
      
      if(exprArgsVal == null) {
        if(MDXConfig.useExpressionCache())
      	  exprArgsVal = new ExprArgsValue();
       }
      if(arg0Set == null) {
        AbstractValue arg0Result = CompilerUtils.evaluateBaseSet(mSet, exprArgsVal,  mValues, ec );
        if(arg0Result.isErrorValue()) {
            mResult = arg0Result;
            return mResult;
        }
        if (arg0Result.isMissingValue())
            arg0Set = new AxisSet();
        else  {
            arg0Set = ((IAxisSet)arg0Result).getAxisSet();
        }
      }
      // Ranking proceeds only for a non-empty set; a missing set counts as empty.
      if((arg0Set != null) && !(arg0Set == null || arg0Set.getList().isEmpty())) {
        ArrayList arg0List = arg0Set.getList();
        if(arg1NewResult == null) {
          // On the first pass the collected first-pass set is returned, not a rank.
          arg1Set = CompilerUtils.evaluateFirstPass(arg0Set, mNumericExpr,exprArgsVal, new ExprNumericHandler(),  ec,firstPass);
  	      if(firstPass)
  	           return arg1Set;
        }
        if(arg1Set != null)
        	arg1List = arg1Set.getList();
        if (arg1List == null)
          arg1List = new ArrayList();
        TupleValueContext oldTupleValueContext = ec.getTupleValueContext();
        if (oldTupleValueContext != null)
          ec.setTupleValueContext(new TupleValueContext(oldTupleValueContext));
        else
          ec.setTupleValueContext(new TupleValueContext(ec));
        IntermediateResultSet irs = new IntermediateResultSet(false);
        irs.processIntermediateResults(arg0List, arg1List, ec);
        ec.initializeSecondPass(arg0List,irs.getNonCalcTupleList());
        ec.setCalcCellResultSetContext(irs);
        performRankEval(arg0List, ec);
      	ec.restoreCalcCellResultSetContext();
        ec.restoreTupleValueContext();
		if(exprArgsVal != null)
			exprArgsVal.addExprResult(mResult);       	      	
        // Runs after the restore, so the tuple printed is the caller's current tuple.
        if (MDXConfig.debug) {
            MDXConfig.out.println("Global tuple = " + ec.getTupleValueContext().getCurrentTuple());
            MDXConfig.out.println("Arg0 = " + arg0List.toString());
            MDXConfig.out.println("Arg1 = " + arg1List.toString());
            MDXConfig.out.println("Result = " + mResult.toString());
        }
      	return mResult;
      } else {
         // Tuple cannot be in an empty set, so the rank is -1.
         if (!firstPass)
            mResult = new NumericValue(-1);
         return (mResult);
      }

    }

  public void performRankEval(ArrayList arg0List, EvaluationContext ec)
  throws CubeException
  {
    // Get the value of search tuple
    AbstractValue rankTupleVal = mTuple.evaluate(ec);
    if(rankTupleVal.isErrorValue()) {
        mResult = rankTupleVal;
        return;
    }
    if(rankTupleVal.isMissingValue()) {
        mResult = rankTupleVal;
        return;
    }
    AxisTuple rankTuple = ((IAxisTuple)rankTupleVal).getAxisTuple();

    // Basically do a linear search into the set.
    int rank = 0;
    boolean foundTuple = false;
    boolean errorExit = false;
    // Linear search: only the first tuple equal to the search tuple counts. Rank is one-based, so
    // index 0 gives 1.
    for(int i = 0; i < arg0List.size(); i++) {
      AxisTuple cellTuple = (AxisTuple)arg0List.get(i);
      if(rankTuple.equals(cellTuple)) {
        foundTuple = true;
        rank = i;
        if(mNumericExpr != null) {
          // Rank by a given numeric expression
          AxisTuple currentTuple = ec.getTupleValueContext().getCurrentTuple();
          // The current tuple and the iteration context are pushed for the numeric expression and
          // restored below on both the error and success paths.
          ec.initSetIterationTupleContext();
          AbstractValue val = null;
          ec.getTupleValueContext().updateCurrentTuple(cellTuple);
          ec.pushSetIterationTuple(cellTuple);
          val = mNumericExpr.evaluate(ec);
          ec.popSetIterationTuple();
          if(val.isErrorValue()) {
            // The value is an error. Bale out.
            errorExit = true;
            mResult = val;
          } else {
            // Ties move the rank back to the start of the equal-value run.
            rank = checkTies(val, i, arg0List, ec);
          }
          // Now restore the current tuple and exit the loop.
          ec.getTupleValueContext().resetCurrentTuple(currentTuple);
          ec.popSetIterationTupleContext();
        }
        break;
      }
    }
    if(errorExit)
      return;
    // Now look at the foundTuple variable and return the appropriate result.
    if(foundTuple)
      mResult = new NumericValue(rank+1);
    else
      mResult = new NumericValue(-1);
  }

  /**
   * Walks backward while earlier tuples have the same value. Returns the index of the first tuple
   * in that run, or the index just after an error value. Only the contiguous run is checked, so
   * ties are seen only when equal values are adjacent. For example, with values [10, 7, 7, 7] and
   * index 3, the walk stops at 10 and returns 1, giving rank 2. If all values are equal it returns
   * 0.
   */
  public int checkTies(AbstractValue val, int rank, ArrayList arg0List, EvaluationContext ec)
  throws CubeException
  {
    int i = 0;
    for(i = rank -1; i >= 0; i--) {
      AxisTuple cell = (AxisTuple)arg0List.get(i);
      ec.getTupleValueContext().updateCurrentTuple(cell);
      ec.pushSetIterationTuple(cell);
      AbstractValue nxtval = mNumericExpr.evaluate(ec);
      ec.popSetIterationTuple();
      if(nxtval.isErrorValue()) {
        break;
      }
      // The cast assumes that comparing two values always yields a BooleanValue.
      BooleanValue notequ = (BooleanValue)nxtval.notEqualTo(val);
      if(notequ.getVal())
        break;
    }
    return i+1;
  }

  /**
   * Callback for the first-pass helper. It stores the arg1 numeric value as the result and records
   * it in the cache entry.
   */
  public class ExprNumericHandler implements IExprNumericHandler {

     public void handleNumeric(AxisSet args, ExprArgsValue exprArgsVal) {
       args.getList();
       INumericValue arg1 = (INumericValue)exprArgsVal.getArg1Value();
       mResult = (AbstractValue)arg1;
       exprArgsVal.addExprResult(mResult);       
	 }
  }

   /**
    * Get all of the identifiers for this (and maybe all) expressions.
    *
    * @param vc    The verification context for this query.
    * @exception   CubeException: Identification Error.
    */
   public void ResolveNames(VerificationContext vc)
   throws CubeException
   {
      mTuple.ResolveNames(vc);
      mSet.ResolveNames(vc);
      if(mNumericExpr != null)
          mNumericExpr.ResolveNames(vc);
   }


   /**
    * Returns the result type of this expression.
    *
    * @return The result type of this expression.
    */
    public int getResultType()
    {
       return 128;
    }

   /**
    * {@inheritDoc}
    */
   public AbstractExpression[] getArguments()
   {
       if(mNumericExpr!=null)
           return new AbstractExpression[]{mTuple,mSet,mNumericExpr};
       return new AbstractExpression[]{mTuple,mSet};

   }

   /**
    * {@inheritDoc}
    */
   public void setArgument(int offset,AbstractExpression arg) throws CubeException
   {
      switch ( offset )
      {
         case 0:
            mTuple = arg;
            break;
            
          case 1:
              mSet = arg;
              break;

          // Setting offset 2 adds the optional third argument, even when none was given before.
          case 2:
            mNumericExpr = arg;
            break;

         default:
            throw new CubeException.ExpressionTransformationException();
      }

   }

}
