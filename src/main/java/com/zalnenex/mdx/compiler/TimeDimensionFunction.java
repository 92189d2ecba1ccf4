/*
 * Supplies the cube's time dimension as a value. evaluate walks the dimension list of the
 * context's cube cache and returns the first dimension whose type is 1. When none matches, it
 * throws a NoTimeDimensionException carrying the quoted cube name. The node takes no arguments, so
 * ResolveNames does nothing, getArguments returns null and setArgument always throws.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimHierarchy;

public class TimeDimensionFunction extends AbstractExpression
{
//=============================================================================
    public Object clone()
    {
        // Nothing actually happens to this member
        return new TimeDimensionFunction();
    }


//-----------------------------------------------------------------------------
    public String getFunctionName()  
    {  
        return "TIME DIMENSION INTERNAL"; 
    }

//-----------------------------------------------------------------------------
    public int getResultType()
        { return 4; }


//-----------------------------------------------------------------------------
    public AbstractValue evaluate(EvaluationContext context)
        throws CubeException
    {
        DimHierarchy[] dims = context.getCubeCache().getDimensions();
        // Null entries in the dimension array are skipped. The scan stops at the first match, so
        // if several dimensions have type 1, the one at the lowest index is returned.
        for(int did=0; did < dims.length; did++)
        {
            // dimension type 1 marks the time dimension
            if((dims[did] != null) && (dims[did].getDimensionType() == 1))
                return dims[did];
        }
		throw new CubeException.NoTimeDimensionException(CubeMessage.QuoteIdentifier(context.getCubeCache().getCubeDefinition().getCubeName()));
    }


//-----------------------------------------------------------------------------
    public void ResolveNames(VerificationContext context)
        throws CubeException
    {}

//-----------------------------------------------------------------------------
    public AbstractExpression[] getArguments()
        { return null; }

//-----------------------------------------------------------------------------
    void setArgument(int number, AbstractExpression arg)
    throws CubeException
    {
        throw new CubeException.ExpressionTransformationException();
    }

//-----------------------------------------------------------------------------
    public void Verify(VerificationContext context)
    throws CubeException
    {
        // Only the common current-context check applies, since there are no argument expressions
        // to verify.
        verifyCurrent(context);
    }
}
