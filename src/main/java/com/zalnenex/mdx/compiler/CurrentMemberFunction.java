/*
 * Evaluates a hierarchy argument and returns the member for that hierarchy's dimension found in
 * the current tuple of the context's tuple-value context. If there is no tuple-value context, or
 * the tuple has no member for that dimension, it throws instead of returning missing. An error
 * from the argument is passed back unchanged.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimMember;

/**
 * The CurrentMember is a member-valued function that returns the current 
 * member along the specified dimension during an iteration.
 */
public class CurrentMemberFunction extends AbstractExpression {

	private AbstractExpression mArgument;

    public CurrentMemberFunction( AbstractExpression expr ) {
		mArgument = expr;
	}
    
    public Object clone() {
        return( new CurrentMemberFunction( (AbstractExpression)mArgument.clone() ));
    }
    
	public void Verify( VerificationContext context ) throws CubeException {
	    verifyCurrent( context );
        // Restricts the argument to the identifier types selected by this setting while it
        // verifies, then restores the caller's setting.
        int saveValidIdentTypes = context.setValidIdentTypes( 4 );
        mArgument.Verify( context );
        context.setValidIdentTypes( saveValidIdentTypes );
    }
    
    @Override
    public AbstractExpression[] getArguments() {
        return( new AbstractExpression[]{ mArgument } );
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

    @Override
    public String getFunctionName() {
        return "CURRENTMEMBER";
    }
    
	public void ResolveNames( VerificationContext verificationContext ) throws CubeException {
		mArgument.ResolveNames( verificationContext );
	}

	public AbstractValue evaluate( EvaluationContext context ) throws CubeException {
		if (context.isFirstPass()) {
		    return evaluateFirstPassForNonContributingExprs(context);
		}
	    // Evaluate the hierarchy argument.
		AbstractValue value = mArgument.evaluate( context );
		if( value.isErrorValue() ) {
			return( value );
		}

		// The argument must evaluate to a DimHierarchy; any other non-error value fails this cast.
		DimHierarchy hier = (DimHierarchy)value;

		//Return the member of the current tuple that belongs to
		//the hierarchy argument
		if (context.getTupleValueContext() != null) {
		    // The lookup is keyed by the hierarchy's dimension number, not by the hierarchy object
		    // itself.
		    DimMember mem = context.getTupleValueContext().getCurrentTuple().findTupleDimMember(hier.getDimNumber());
		    if (mem != null)
			return( mem );
		}
		// Reached both when there is no tuple-value context and when the tuple lacks a member for
		// the dimension.
		throw new CubeException.InvalidCurrentMemberArg(hier.getName());
	}	
	
	@Override
	public int getResultType() {
	    return( 16 );
	}	
	

	public String[] getName() {
		// The first name part is the argument's printed form, so this name changes with the
		// argument.
		return( new String[]{ mArgument.toString(), "CurrentMember" } );
	}

	
	
}
