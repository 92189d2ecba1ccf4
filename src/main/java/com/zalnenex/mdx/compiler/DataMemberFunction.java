/*
 * Resolves its single argument to a dimension member and returns that member's data member, or the
 * member itself when there is none. Errors and missing values from the argument pass through
 * unchanged, and a null member yields the shared missing value from ExecutionPlan.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * The DataMember function is a built-in function that returns the Data member
 * of a member. If a member does not have a Data member, the member itself
 * is returned.
 */
public class DataMemberFunction extends AbstractExpression {

    private AbstractExpression mArgument;

    public DataMemberFunction( AbstractExpression mdxObject ) {
        mArgument = mdxObject;
    }
    
    public Object clone() {
        return( new DataMemberFunction( (AbstractExpression)mArgument.clone() ) );
    }

    @Override
    public String getFunctionName()
    {
        return( "DATAMEMBER" );
    }
    
    @Override
	public int getResultType()
	{
	    return( 16 );
	}

	@Override
    public AbstractValue evaluate(EvaluationContext context) throws CubeException
    {
	    if (context.isFirstPass()) {
	        return evaluateFirstPassForNonContributingExprs(context);
	    }
        AbstractValue value = mArgument.evaluate( context );
        // Returning early keeps error and missing values from reaching the IDimMember cast below.
        if( value.isErrorValue() || value.isMissingValue() )
            return( value );

        DimMember mem1 = ((IDimMember)value).getDimMember(context);
        // Used when getDimMember gives null, so the caller gets the shared missing value rather
        // than null.
        AbstractValue returnValue = ExecutionPlan.mMissing;
        if (mem1 != null) {
            returnValue = mem1.getDataMember();
            // A null data member means the member has no separate one, so the member itself is
            // returned.
            if (returnValue == null) {
                returnValue = mem1;
            }
        }
        return( returnValue );
    }

    @Override
    public AbstractExpression[] getArguments() {
        return( new AbstractExpression[]{ mArgument });
    }

    @Override
    void setArgument(int index, AbstractExpression arg) throws CubeException {
        // Only index 0 is valid here; any other index throws.
        switch( index ) {
        case 0:
            mArgument = arg;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }

    public void Verify( VerificationContext context ) throws CubeException {
        verifyCurrent( context );
        // Saves and restores the caller's identifier-type setting around the argument's
        // verification.
        int saveValidIdentTypes = context.setValidIdentTypes( 80 );
        mArgument.Verify( context );
        context.setValidIdentTypes( saveValidIdentTypes );
    }

    public void ResolveNames( VerificationContext verificationContext ) throws CubeException {
        mArgument.ResolveNames( verificationContext );
    }

}
