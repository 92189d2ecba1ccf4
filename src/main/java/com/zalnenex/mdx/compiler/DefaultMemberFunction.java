package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * The DefaultMember function is a function that returns the member in the
 *  specified hierarchy that is the default member along that
 *  hierarchy.
 */
public class DefaultMemberFunction extends AbstractExpression {

    private AbstractExpression mArgument;

    public DefaultMemberFunction( AbstractExpression mdxObject ) {
        mArgument = mdxObject;
    }
    
    public Object clone() {
        return( new DefaultMemberFunction( (AbstractExpression)mArgument.clone() ) );
    }

    public void Verify( VerificationContext context ) throws CubeException {
        verifyCurrent( context );
        // The caller's identifier-type mask is restored once the argument is verified.
        int saveValidIdentTypes = context.setValidIdentTypes( 4 );
        mArgument.Verify( context );
        context.setValidIdentTypes( saveValidIdentTypes );
    }
    
    @Override
    public String getFunctionName()
    {
        return "DEFAULTMEMBER";
    }

    @Override
    public AbstractExpression[] getArguments() {
        return( new AbstractExpression[]{ mArgument });
    }

    @Override
    public void setArgument(int index, AbstractExpression arg) throws CubeException {
        switch( index ) {
        case 0:
            mArgument = arg;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }

    public void ResolveNames( VerificationContext verificationContext ) throws CubeException {
        mArgument.ResolveNames( verificationContext );
    }

    @Override
    public AbstractValue evaluate(EvaluationContext context) throws CubeException {
        // On the first pass the argument is not evaluated.
        if (context.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(context);
        }
        // Calculate the value of the argument and verify it is a hierarchy.
        AbstractValue value = mArgument.evaluate( context );
        // An error argument is returned unchanged, before the cast below.
        if( value.isErrorValue() ) {
            return( value );
        }
        // Any argument that is not an error is cast to a hierarchy.
        DimHierarchy hier = (DimHierarchy)value;

        //Return the default member of the hierarchy that matches
        //the hierarchy argument.  If the 'hierarchy' wasn't valid then return missing value.
        AbstractValue defMember = ExecutionPlan.mMissing;
        // A missing hierarchy gives the missing value, and getDefaultDimMember is not called.
        if (!hier.isMissingValue()) {
            defMember = hier.getDefaultDimMember();
        }
        return( defMember );
    }
    
    @Override
    public int getResultType() {
        return( 16 );
    }	

    @Override
    public String[] getName() {
        return( new String[]{ "DefaultMember" } );
    }
    
}
