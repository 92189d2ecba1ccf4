package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.IAxisSet;

import java.util.Collections;

public class ReverseSetFunction extends AbstractSetSpecification
{
   private AbstractExpression mSet;

   public ReverseSetFunction(AbstractExpression set)
   {
      mSet = set;
   }

   /**
    * Clones the expression.
    *
    * @return Object the clone of this expression.
    */
   public Object clone()
   {
      // The cast requires mSet to be an AbstractSetSpecification, the same type setArgument
      // enforces. Any other expression throws ClassCastException here.
      return new ReverseSetFunction((AbstractSetSpecification)mSet.clone());
   }

   /**
    * Gets the name of the function as it appears in the query.
    *
    * @return String The name of the function.
    */
   public String getFunctionName()
   {
      return "REVERSE SET INTERNAL";
   }
   
   /**
    * Returns the function's string representation.
    *
    * @return String   The string representation of this function.
    */
   public String toString()
   {
      return ( new StringBuffer("<ReverseSetFunctionFunction: ").append(mSet.toString()).append(">").toString());   
   }

   /**
    * {@inheritDoc}
    */
    public AbstractExpression[] getArguments()
    {
       return new AbstractExpression[]{mSet};
    }
    
   /**
    * {@inheritDoc}
    */
    public void setArgument(int offset,AbstractExpression arg) throws CubeException
    {
       switch ( offset )
       {
          case 0:
            if (arg instanceof AbstractSetSpecification)
            {
               mSet = (AbstractSetSpecification)arg;
            }
             else throw new CubeException.RunTimeObjectTypeException();
             break;

          default:
             throw new CubeException.ExpressionTransformationException();
       }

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

      int currentIdentTypes = vc.setValidIdentTypes(32);
      mSet.verifyCurrent(vc);
      vc.setValidIdentTypes(currentIdentTypes);
      
   }
   
   public int getResultType()
   {
       return 32;
   }
   
   public String[] getName() {
       return new String[]{"ReverseSetFunction"};
   }
   

   /**
    * Evaluates this expression.
    *
    * Returns the evaluated set with its tuples in reverse order.
    * Error and missing values are passed through.
    *
    * @param currentContext   The evaluation context for this query.
    */
   public AbstractValue evaluate(EvaluationContext currentContext)
  	     throws CubeException
   {
      // The first pass is handled by the shared routine for expressions that do not contribute.
      if(currentContext.isFirstPass())
	      return evaluateFirstPassForNonContributingExprs(currentContext);
      
      // The cached result is reused unless the current member is being evaluated, where the set
      // can differ per member.
      if(!currentContext.mEvaluatingCurrentMember && mResult!=null)
      	return mResult;
      
      AbstractValue evaluatedSet = mSet.evaluate(currentContext);
      if (evaluatedSet.isErrorValue() || evaluatedSet.isMissingValue()) {
         mResult = evaluatedSet;
         return mResult;
      }
      AxisSet axisSet =  ((IAxisSet)evaluatedSet).getAxisSet();
      // Collections.reverse reorders the list from getList() in place. This method makes no copy
      // before reversing.
      Collections.reverse(axisSet.getList());
      mResult = axisSet;
      return mResult;

   }
   
   /**
    * Get all of the identifiers for this (and maybe all) expressions.
    *
    * @param vc    The verification context for this query.
    * @exception   CubeException: Identification Error.
    */
   public void ResolveNames(VerificationContext vc) throws CubeException
   {
      mSet.ResolveNames(vc);
   }
}
