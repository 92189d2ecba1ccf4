/*
 * Builds the cross product of two set expressions as an AxisSet. Each tuple of the first set is
 * combined with each tuple of the second, with the first set as the outer loop. The computed set
 * is cached in the inherited mResult and reused on later evaluations unless the context is
 * evaluating the current member. setInputs swaps both operands and clears that cache. Verification
 * checks each operand under the same identifier-type setting and restores the caller's setting
 * afterwards.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisSet;

/**
 * The CrossJoin function is a built-in function that returns the cross product of two sets.
 */
public class CrossJoinFunction extends AbstractSetSpecification {

	protected AbstractExpression mSet1;
	protected AbstractExpression mSet2;

	public CrossJoinFunction(AbstractExpression set1, AbstractExpression set2) {
		mSet1 = set1;
		mSet2 = set2;
	};

	public void setInputs(AbstractExpression set1, AbstractExpression set2) {
		mSet1 = set1;
		mSet2 = set2;
		// Clearing the cache is needed here; without it evaluate would keep returning the product
		// of the previous inputs.
		resetResult();
	};

    public String getFunctionName() {
	    return "CROSSJOIN";
    }

    public String toString() {
        return( new StringBuffer().append( "<CrossJoin: {" ).append(mSet1).append( "},{").append(mSet2).append("}>").toString() );
    }

	public String[] getName() {
	    return( new String[]{ "CrossJoin" } );
	}

    public Object clone() {
        return( new CrossJoinFunction((AbstractExpression)mSet1.clone(),(AbstractExpression) mSet2.clone())  );
    }
    
    public void Verify( VerificationContext context ) throws CubeException {
        verifyCurrent( context );
        // Verify that sets are passed in.
        int saveValidIdentTypes = context.setValidIdentTypes( 32 );
        mSet1.Verify( context );
        context.setValidIdentTypes( 32 );
        mSet2.Verify( context );
        context.setValidIdentTypes( saveValidIdentTypes );
    }
    
	@Override
    public AbstractValue evaluate( EvaluationContext context ) throws CubeException {
		IAxisSet set1, set2;

		if (context.isFirstPass())
		    return evaluateFirstPassForNonContributingExprs(context);
		
		//Return cached value if not evaluating current member and already set...
		if (!context.mEvaluatingCurrentMember && mResult != null )
			return( mResult );

        //Get the first set.
		AbstractValue value = mSet1.evaluate( context );
		// An error from either operand is cached as the result, so later calls outside
		// current-member evaluation return that same error without evaluating again.
		if( value.isErrorValue() ) {
			mResult = value;
			return( mResult );
		}
        set1 = (IAxisSet)value;
        
        //Get the second set.
        value = mSet2.evaluate( context );
        if( value.isErrorValue() ) {
            mResult = value;
            return( mResult );
        }
        set2 = (IAxisSet)value;

		// The product has axisSet1size * axisSet2size tuples; for example, 2 and 3 tuples give 6,
		// and an empty operand gives an empty set.
		int axisSet1size = set1.getAxisSet().getList().size();
		int axisSet2size = set2.getAxisSet().getList().size();

		// A new set replaces any previous result before filling, so evaluating again never appends
		// to an old product.
		mResult = new AxisSet();

		for (int i=0; i<axisSet1size; i++) {
			AxisTuple t1 = (AxisTuple) set1.getAxisSet().getList().get(i);
			// With {a,b} and {x,y} the tuples come out as (a,x), (a,y), (b,x), (b,y).
			for (int j=0; j<axisSet2size; j++) {
				AxisTuple t2 = (AxisTuple) set2.getAxisSet().getList().get(j);
				((IAxisSet)mResult).append( new AxisTuple(false, t1, t2) );
			}
		}
		return( mResult );
	}


    	public void ResolveNames( VerificationContext verificationContext ) throws CubeException {
    		mSet1.ResolveNames( verificationContext );
    		mSet2.ResolveNames( verificationContext );
    	}

	@Override
	public int getResultType() {
	    return( 32 );
	}
	
    @Override
    public AbstractExpression[] getArguments()
    {
        return( new AbstractExpression[]{ mSet1, mSet2 });
    }

    @Override
    public void setArgument(int index, AbstractExpression arg) throws CubeException
    {
        // Index 0 replaces the first set and 1 the second; any other index throws.
        switch( index ) {
        case 0:
            mSet1 = arg;
            break;
        case 1:
            mSet2 = arg;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
}
