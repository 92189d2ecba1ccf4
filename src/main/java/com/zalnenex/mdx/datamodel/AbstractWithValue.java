/*
 * Wraps a calculated member or named set definition and derives both its short and unique names
 * from the specification identifier's name parts, which must hold at least one element or the
 * lookups throw.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.compiler.AbstractWithSpecification;

/**
 * Data model class for calculated member or named set.
 *
 */
public abstract class AbstractWithValue extends AbstractCubeSymbol
{
    AbstractWithSpecification mWithSpec;
    /**
     * Package-visible and not assigned in this class, so it stays null unless set elsewhere in the
     * package; with null, symbolMatchesInSet succeeds only once every name part has been matched.
     */
    AbstractCubeSymbol[] mParentSymbols ;

    /**
     * Constructor to build from <code>AbstractWithSpecification</code>.
     *
     */
    public AbstractWithValue(AbstractWithSpecification withSpec)
    {
    	mWithSpec = withSpec;
    }

	/**
	 * Return the <code>AbstractWithSpecification</code>.
	 *
	 */
	public AbstractWithSpecification getWithSpecification()
	{
		return mWithSpec;
	}

	/**
	 * Set the <code>AbstractWithSpecification</code>.
	 *
	 */
	public void setWithSpecification(AbstractWithSpecification specification)
	{
		mWithSpec = specification;
	}

	/* (non-Javadoc)
	 * @see com.zalnenex.mdx.datamodel.AbstractCubeSymbol#getName()
	 */
	public String getName()
	{
	    String[] ids = mWithSpec.getIdentifier().getName();
		return ids[ids.length-1];
	}

    public String getUniqueName()
    {
        // Joins the parts with "." and adds no brackets: {"Measures","Profit"} gives
        // "Measures.Profit", while getName gives "Profit".
        String[] names = mWithSpec.getIdentifier().getName();
        String memberName = names[0];
        for (int j = 1; j < names.length; j++)
        {
        	memberName += kNameSeparator;
        	memberName += names[j];
        }
        return memberName;
    }
    public AbstractCubeSymbol[] getParentSymbols(boolean aParentsFirst)
    {
        return mParentSymbols ;
    }
}
