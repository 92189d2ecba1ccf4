/*
 * Yields the tuple that the enclosing set iteration is currently on. When built with getIndex
 * true, it instead yields that tuple's position in the iteration, negated, as a NumericValue. Both
 * results come only from the evaluation context, so the set argument is kept for cloning, printing
 * and verification but is never evaluated or name-resolved.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.NumericValue;

/**
 * This is an internal representation of a built-in Current
 *  MdxFunction. This is a non-standard MDX function.
 */

public class CurrentFunctionInternal extends AbstractExpression { 

    //the input set:
    private AbstractExpression mSet;
    /**
     * When true, evaluate returns the negated index of the current iteration tuple instead of the
     * tuple itself.
     */
    private boolean mGetIndex = false;

    public CurrentFunctionInternal( AbstractExpression set ) {
        this.mSet = set;
    }

    public CurrentFunctionInternal( AbstractExpression set, boolean getIndex ) {
        this.mSet = set;
        this.mGetIndex = getIndex;
    }
    
    public Object clone() {
        // The getIndex flag is carried over, so the clone returns the same kind of result.
        return( new CurrentFunctionInternal((AbstractSetSpecification)mSet.clone(), mGetIndex) );
    }

    public String getFunctionName() {
        return "CURRENT FUNCTION INTERNAL";
    }

	public String toString() {
		return( new StringBuffer().append( "<CurrentFunctionInternalFunction: ").append(mSet.toString()).append( ">" ).toString() );
	}

    public AbstractExpression[] getArguments() {
        return( new AbstractExpression[]{ mSet });
    }

    public void setArgument(int index, AbstractExpression arg) throws CubeException {
        switch( index ) {
        case 0:
            // Only set specifications are accepted as replacements, matching the cast that clone
            // applies to the argument.
            if( arg instanceof AbstractSetSpecification ) {
                mSet = (AbstractSetSpecification)arg;
            } else {
                throw new CubeException.RunTimeObjectTypeException();
            }
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
    
    public void Verify( VerificationContext context ) throws CubeException {
        verifyCurrent( context );
        // Verify that sets are passed in.
        int saveValidIdentTypes = context.setValidIdentTypes( 32 );
        mSet.verifyCurrent( context );
        context.setValidIdentTypes( saveValidIdentTypes );
    }
    
    public int getResultType() {
        return( 64 );
    }

	public String[] getName() {
	    return( new String[]{ "CurrentFunctionInternal" } );
	}


    public void ResolveNames( VerificationContext verificationContext ) throws CubeException {
		// nothing to do.
    }
    
	public AbstractValue evaluate( EvaluationContext context ) throws CubeException {
		// The first pass skips the context lookups and defers to the shared handling for
		// expressions that contribute nothing.
		if (context.isFirstPass()) {
	        return evaluateFirstPassForNonContributingExprs(context);
	    }
		if( !mGetIndex ) {
			return( (AbstractValue)context.getSetIterationTuple());
		} else {
			// The context looks up the current tuple's position, and the value is negated, so
			// index 3 becomes -3.
			int idx = context.indexOfSetIterationTuple(context.getSetIterationTuple());
			return new NumericValue(0 - idx);
		}
	}
	
};
