/*
 * Implements LEVEL: evaluates a member argument and returns a level of its hierarchy. In
 * LEVEL_BY_DISTANCE mode, mArg2 is added to the member level's generation. An in-range sum picks
 * that level, and an out-of-range sum gives the missing value. In LEVEL_BY_TYPE mode, mArg2 is a
 * level type looked up in the hierarchy, and an unknown type throws. A missing argument produces
 * an ErrorValue rather than the missing value.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class LevelFunction extends AbstractExpression {

    /**
     * Evaluation modes passed as evaltype; any other value matches no branch in evaluate, leaving
     * the result null, which becomes the missing value.
     */
    public static final int LEVEL_BY_DISTANCE = 0;
    public static final int LEVEL_BY_TYPE     = 1;
    private AbstractExpression mArgument;
    private int mEvalType = LEVEL_BY_DISTANCE;
    /**
     * Generation offset in distance mode or level type in type mode. The one-argument constructor
     * sets 0, which returns the member's own level.
     */
    private int mArg2 = 0;
    AbstractValue mResult;
		
    public LevelFunction(AbstractExpression argument) {
        mArgument = argument;
        mEvalType = LEVEL_BY_DISTANCE;
        mArg2 = 0;
    }

    public LevelFunction(AbstractExpression argument, int evaltype, int arg2) {
        mArgument = argument;
        mEvalType = evaltype;
        mArg2     = arg2;
    }

    public Object clone() {
        return new LevelFunction((AbstractExpression)mArgument.clone(), mEvalType, mArg2);
    }

    public String getFunctionName() {
        return "LEVEL";
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<Level: ");
        sb.append(mArgument);
        sb.append('>');
        return sb.toString();
    }

    public AbstractExpression[] getArguments() {
	return new AbstractExpression[] {mArgument};
    }
    
    public void setArgument(int index, AbstractExpression expr) throws CubeException{
        switch (index) {
	case 0:
	    mArgument = expr;
	    break;
	default:
	    throw new CubeException.ExpressionTransformationException();
        }
    }

    public void Verify(VerificationContext context) throws CubeException {
        verifyCurrent(context);
        // A single identifier-type mask applies while the argument is verified, and the previous
        // mask is restored afterwards.
        int type = context.setValidIdentTypes(16);
        mArgument.Verify(context);
        context.setValidIdentTypes(type);
    }

    public int getResultType() {
        return 8;
    }

    public String [] getName() {
        return new String [] {"Level"};
    }

    public AbstractValue evaluate(EvaluationContext context) throws CubeException {
        if(context.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(context);
        }	
				
        AbstractValue av = mArgument.evaluate(context);
        if( av.isErrorValue()) {
            mResult = av;
            return mResult;
        }
        if( av.isMissingValue()) {
            // A missing argument becomes an ErrorValue carrying the formatted
            // ERR_NULL_FUNCTION_ARGUMENT message with the function name, not the shared missing
            // value.
            ErrorValue em = new ErrorValue(8,
                                           CubeMessage.getFormattedString("ERR_NULL_FUNCTION_ARGUMENT",
                                                                          new Object[]{getFunctionName()}));
            mResult = em;
            return mResult;
        }

        // Checked only when Java assertions are enabled; otherwise a value of the wrong type fails
        // at the IDimMember cast below.
        assert (av.getValueType() & 0x10) != 0 ||
            (av.getValueType() & 4) != 0 : "symbol is not a dimmember or dimhierarchy, it's " + av.getClass().getName();
        DimLevel thisLevel = ((IDimMember)av).getDimMember(context).getLevel();
        // Short circuit if only generation 0
        mResult = null;
        // Distance 0 returns the member's level directly, with no range check or hierarchy lookup.
        if(mEvalType == LEVEL_BY_DISTANCE && mArg2 == 0) {
            mResult = thisLevel;
        } else if (mEvalType == LEVEL_BY_DISTANCE &&
                   ( thisLevel.getGeneration()+mArg2 >= 0 &&
                     thisLevel.getGeneration()+mArg2 < thisLevel.getHierarchy().getLevels(false).length)) {
            // Example: a member on generation 2 with mArg2 -1 selects generation 1. With mArg2 -3
            // the sum is negative, no branch matches, and the result is missing.
            mResult = thisLevel.getHierarchy().getLevel(thisLevel.getGeneration()+mArg2);
        } else if (mEvalType == LEVEL_BY_TYPE) {
            mResult = thisLevel.getHierarchy().getLevelByType(mArg2);
            if(mResult == null){

                // The exception names the requested level type and the hierarchy that was
                // searched.
                throw new CubeException.LevelTypeNotFound(CubeDefinition.Level.getLevelTypeName(mArg2), thisLevel.getHierarchy().getName());
            }

        }
        if(mResult == null) mResult = ExecutionPlan.mMissing;
        return mResult;
    }

    public void ResolveNames(VerificationContext context) throws CubeException {
        mArgument.ResolveNames(context);
    }

}
