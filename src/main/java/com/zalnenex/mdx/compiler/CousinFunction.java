/*
 * Implements the MDX Cousin function as an expression node. Verification checks both arguments
 * under one identifier-type setting. Evaluation resolves each argument to a dimension member, and
 * calculate then walks down from the second member using a level-to-ordinal map that
 * AscendantsFunction.getAscendantsByOrdinal builds from the first member's ancestry. At each level
 * the walk picks the child with the recorded ordinal. Missing, error, calculated-member and
 * deeper-than-target cases short-circuit to a missing or pass-through value, while a hierarchy
 * mismatch or a ragged or unbalanced hierarchy throws.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

import java.util.HashMap;

/**
 * Returns the member below member2, at the level of member1, that has the same
 * relative position below member2 as member1 has below its ancestor at the
 * level of member2.
 */
public class CousinFunction extends AbstractExpression
{
    /**
     * First argument: its level is the level of the result, and its ancestry supplies the ordinals
     * followed during the descent.
     */
    protected AbstractExpression mMember1;
    /**
     * Second argument: the member the descent starts from, which fixes the level whose ancestor
     * positions are copied.
     */
    protected AbstractExpression mMember2;
    
    public CousinFunction( AbstractExpression member1, AbstractExpression member2 ) {
        mMember1 = member1;
        mMember2 = member2;
    }
    
    @Override
    public String getFunctionName() {
        return "COUSIN";
    }
	
	@Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "<Cousin>: ");
        sb.append( mMember1.toString() );
        sb.append( ',' );
        sb.append( mMember2.toString() );
        sb.append( '>' );
        return( sb.toString() );
    }
    
    @Override
    public Object clone() {
        // Both argument trees are cloned, so the copy can be transformed without touching this
        // node's arguments.
        return( new CousinFunction( (AbstractExpression)mMember1.clone(), (AbstractExpression)mMember2.clone() ) );
    }
    
    @Override
    public void Verify( VerificationContext context ) throws CubeException {
        verifyCurrent( context );
        // Saves the caller's identifier-type setting so it can be restored after both arguments
        // are checked; the same setting is applied again before the second argument, whatever the
        // first argument's verification left behind.
        int saveIdentTypes = context.setValidIdentTypes( 80 );
        mMember1.Verify( context );
        context.setValidIdentTypes( 80 );
        mMember2.Verify( context );
        context.setValidIdentTypes( saveIdentTypes );
    }
    
	@Override
    public AbstractValue evaluate( EvaluationContext context ) throws CubeException
	{
	    if (context.isFirstPass()) {
	        return evaluateFirstPassForNonContributingExprs(context);
	    }
	    
        //Evaluate the first argument.
        AbstractValue value = mMember1.evaluate( context );
        // An error or missing first argument is returned unchanged, and the second argument is
        // then never evaluated.
        if( value.isErrorValue() || value.isMissingValue() )
            return( value );
        DimMember mem1 = ((IDimMember)value).getDimMember( context );        
        
        //Evaluate the second argument.
        value = mMember2.evaluate( context );
        if( value.isErrorValue() || value.isMissingValue() )
            return( value );
        DimMember mem2 = ((IDimMember)value).getDimMember( context );
        
        return calculate(context, mem1, mem2);
	}
	
    private AbstractValue calculate( EvaluationContext context, DimMember mem1, DimMember mem2 ) 
    throws CubeException
    {
        //If either member is missing or calculated then return the missing value.
        //If their hierarchies do not match then throw an error.
        if( mem1.isMissingValue() || mem2.isMissingValue() || mem1.isCalculatedMember() || mem2.isCalculatedMember() )
        	return( ExecutionPlan.mMissing );
        DimLevel mem2Level = mem2.getLevel();
        DimHierarchy hier1 = mem1.getHierarchy();
        DimHierarchy hier2 = mem2.getHierarchy();
        // Hierarchies are compared by reference, so both members must come from the same hierarchy
        // object.
        if( hier1 != hier2 )
            throw new CubeException.HierarchyMismatch( mem1.toString(), mem2.toString() );
        
        //get hierarchy type; ragged (2) and unbalanced (4) hierarchies are not supported
        int hierType = mem1.getHierarchy().getHierarchyType();
        if ((hierType == 2) || (hierType == 4)) {
        	throw new CubeException.FunctionNotSupportedForRaggedUnbalancedException(getName());
        }
        
        //If member2 is below member1 then return the missing value.
        //If member1 is at the level of member2 then return member2.
        //else return the member
        if( mem2Level.getGeneration() > mem1.getLevel().getGeneration() ) {
        	// A larger generation means member2 sits deeper than member1's level, so no member
        	// below it can be at member1's level.
        	return( ExecutionPlan.mMissing );  //member doesn't exist in a lower generaton.
        }
        // Equal generations mean member2 is already at member1's level, so it is returned as is,
        // with no descent.
        if( mem2Level.getGeneration() == mem1.getLevel().getGeneration())
        	return( mem2 );
        
        // Filled with an Integer ordinal per level, keyed by DimLevel; the loop below reads one
        // entry for each level it descends into.
        HashMap levelsOfInterest = new HashMap();
        AscendantsFunction.getAscendantsByOrdinal(context.getCubeCacheContext(), mem1, mem2Level, levelsOfInterest);
        
        int numOfLevels = levelsOfInterest.size();
        AbstractValue result = ExecutionPlan.mMissing;
        
        if(numOfLevels > 0)
        {
            // Stays null if the first descent finds no child, which makes the final result
            // missing.
            DimMember acestor = null;
            // Counts from 1, so the loop stops after numOfLevels - 1 descents even if member1's
            // level has not been reached; for example, with 3 map entries it descends at most
            // twice.
            int levelNum = 1;
            while (mem2.getLevel() != mem1.getLevel()) {
            	
                //get Child Member of last acestor
                int childOrdinal = ((Integer) levelsOfInterest.get(mem2.getFirstChild(context.getCubeCacheContext()).getLevel())).intValue();
                acestor = mem2.getChildByOrdinal(context.getCubeCacheContext(), childOrdinal);
                
            	// No child exists at that ordinal, so the descent stops and the null ancestor
            	// becomes the missing value below.
            	if (acestor == null)
            		break;
            	
                mem2 = acestor;
                levelNum++;
                
                if (levelNum == numOfLevels)
                	break;
                
            }
            
            result = acestor;
        }
        
        // result is null only when the loop broke because a child was missing.
        if (result != null)
        	return( result );
        else
        	return( ExecutionPlan.mMissing );
    }
    
    @Override
    public AbstractExpression[] getArguments() {
        return( new AbstractExpression[]{ mMember1, mMember2 } );
    }

    @Override
    public void setArgument(int index, AbstractExpression arg) throws CubeException {
        // Index 0 replaces the first member argument and 1 the second; any other index throws.
        switch( index ) {
        case 0:
            mMember1 = arg;
            break;
        case 1:
            mMember2 = arg;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
    
	@Override
    public String[] getName() {
	    return( new String[]{ "Cousin" } );
    }
    
    @Override
    public int getResultType() {
        return( 16 );
    }

    @Override
    public void ResolveNames(VerificationContext verificationContext) throws CubeException {
        mMember1.ResolveNames( verificationContext );
        mMember2.ResolveNames( verificationContext );        
    }
}
