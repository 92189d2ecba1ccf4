/*
 * Leaf expression for a bare name. ResolveNames looks the name up in three scopes in turn: the
 * verification context's scoped metadata, the cube cache's global scoped metadata, then the cube
 * cache. It records a type code chosen by the class of the symbol it finds. Verify checks that
 * code against the allowed type mask, so ResolveNames must run first; the code starts at the Java
 * default 0, and 0 fails every mask. evaluate returns the resolved symbol itself, except for named
 * sets, whose WITH specification is evaluated on each call.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.CalculatedMember;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.NamedSetValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * a leaf expression that uses an ident token or quoted ident token.
 */
public class IdentifierSpecification extends AbstractExpression
{
	private QualIdentSpecification mIdentifier;
	private AbstractValue mSymbol;
	private int mSymType;
	
	public IdentifierSpecification( QualIdentSpecification identifier)
	{
		mIdentifier = identifier;
	}
	/**
	 * The resolved symbol and its type are copied by reference, so the clone needs no new lookup;
	 * a named set's symbol object is shared with the original.
	 */
	public Object clone()
	{
		IdentifierSpecification rv = new IdentifierSpecification((QualIdentSpecification)mIdentifier.clone());
		
		// copy fields that have result.
		rv.mSymbol = mSymbol; 
		rv. mSymType=mSymType;

		return rv;
	}

	public String getFunctionName()
	{
		return "IDENTIFIER SPECIFICATION";
	}
    
	public void ResolveNames(VerificationContext vc) throws CubeException
	{
	    // Cleared first so a symbol from an earlier resolution is not kept.
	    mSymbol = null;	    		
		if ( vc.getScopedMetadata() != null)
		{
		    // The first scope that finds the name wins, so local names shadow global and
		    // cube-level ones.
		    mSymbol = vc.getScopedMetadata().lookupSymbol(mIdentifier.getName());
		}
		
		if (mSymbol == null)
		{
		    ScopedMetadata gsm = vc.getCube().getCubeCache().getGlobalScopedMetadata();
		    if (gsm != null)
		    {
		        mSymbol = gsm.lookupSymbol(mIdentifier.getName());
		    }
		}
		
		if (mSymbol == null)
		{
			// Last fallback: the cube cache lookup in the current cache context.
			mSymbol = vc.getCube().getCubeCache().lookupSymbol(vc.getCubeCacheContext(), mIdentifier.getName());
		}
		
		// Type codes by symbol class: hierarchy 20, level 8, member 16, calculated member 4096,
		// named set 8192; any other symbol reaches assert(false), which only fails when assertions
		// are enabled.
		if ( mSymbol instanceof DimHierarchy) 
		    mSymType = 20;
		else	
			if( mSymbol instanceof DimLevel)
			    mSymType = 8 ;
			else	
			    if ( mSymbol instanceof DimMember)
					mSymType = 16 ;
			    else 
			        if ( mSymbol instanceof CalculatedMember)
					    mSymType = 4096;
			        else 
			            if ( mSymbol instanceof NamedSetValue)
			                mSymType = 8192 ;
			            else 
			                assert( false);
	}
	public void Verify(VerificationContext vc) throws CubeException 
	{
		// Bit mask of identifier types allowed here; with the mask 24 used by HierarchyFunction, a
		// level (8) passes since 24 & 8 = 8, while a named set (8192) gives 0 and throws.
		int TYPE = vc.getValidIdentTypes();

		if ( (TYPE & this.getResultType()) == 0)
		{
			StringBuffer buf = new StringBuffer();
			AbstractValue.generateValueTypeString( TYPE, buf);
			throw new CubeException.InvalidIdentifier( CubeMessage.QuoteIdentifier( getName()), buf.toString());
		}
	}

	public AbstractValue evaluate(EvaluationContext ec) throws CubeException 
	{
	    if (ec.isFirstPass())
	        return evaluateFirstPassForNonContributingExprs(ec);
	    
	    // named sets are evaluated through their WITH specification
	    if( mSymType == 8192){
	        // A null result from the WITH specification is mapped to the shared missing value.
	        AbstractValue setExpr = ((NamedSetValue)mSymbol).getWithSpecification().evaluate(ec);
			if ( setExpr == null) setExpr = ExecutionPlan.mMissing;
			return setExpr;
	    } else if (mSymbol == null)
			return ExecutionPlan.mMissing;
		else 
		    return mSymbol;
	}

	public int getResultType()
	{
		return	mSymType;
	}

	/**
	 * Joins the name parts with dots, so {"A", "B"} gives "A.B".
	 */
	public String toString()
	{
		String[] nameArray = getName();
		String identifier = "";
		for (int i = 0; i < nameArray.length; i++)
		{
			if (i == 0)
			{
				identifier  = nameArray[i];
			} else
			{
				identifier  += "." + nameArray[i]; 
			}
		}
		return identifier;
	}

	public String[] getName() 
	{
	   return mIdentifier.getName();
	}
	
	public String[] getParentName()
	{
	    return mIdentifier.getParentName();
	}
		
	public int getExprType()
	{
		return mSymType;
	}	
	
	/**
	 * Equality and hashCode use only the identifier, not the resolved symbol, so the two stay
	 * consistent.
	 */
	public boolean equals(Object o)
	{
	    if (this == o) return true;
	    if (!(o instanceof IdentifierSpecification)) return false;
	    
	    IdentifierSpecification rhs = (IdentifierSpecification)o;
	    
	    if (!mIdentifier.equals(rhs.mIdentifier))
	        return false;
	        
	    return true;
	}
	
	public int hashCode()
	{
	    return mIdentifier.hashCode();
	}
	
	/**
	 * A named set exposes its WITH specification as its only child; every other symbol is a leaf
	 * with no arguments.
	 */
	public AbstractExpression[] getArguments()
	{
	    if( mSymType == 8192){
	        return new AbstractExpression[]
	        	      {((NamedSetValue)mSymbol).getWithSpecification() };
	    }
	    else
	        return new AbstractExpression[0];
	}
	
		/**
		 * Only a named set takes an argument, and replacing it changes the WITH specification on
		 * the shared NamedSetValue, which clones also see.
		 */
		public void setArgument(int i, AbstractExpression e) throws CubeException
	{
	    if( mSymType == 8192){
	        switch ( i)
			{
				case 0 :
						if ( e instanceof AbstractWithSpecification) {
						    ((NamedSetValue)mSymbol).setWithSpecification( (AbstractWithSpecification) e);
						} else {
						    throw new CubeException.RunTimeObjectTypeException();
						}
						break;
				default :
						throw new CubeException.ExpressionTransformationException();
			}
	    } else {
	        throw new CubeException.ExpressionTransformationException();
	    }
	}
}
