package com.zalnenex.mdx.datamodel;

/**
 * Data model class for a cube symbol.
 *
 */
public abstract class AbstractCubeSymbol extends AbstractValue
{
	final static String kNameSeparator = ".";
	final static String kOpenBracket = "[";
	final static String kCloseBracket = "]";

	public abstract String getName();
	public abstract String getUniqueName();
	public abstract AbstractCubeSymbol[] getParentSymbols(boolean aParentsFirst);

	/* (non-Javadoc)
	 * @see com.zalnenex.mdx.datamodel.AbstractValue#getObjectValue()
	 */
	public Object getObjectValue()
	{
		return getName();
	}

	public String toString() 
        {
	    return getName()+" --- "+getUniqueName();
	}

	/**
	 * Check if symbol in a set matches the names, starting at startIndex and working down to the root.
	 *
	 */
	public boolean symbolMatchesInSet(AbstractCubeSymbol[] parentSymbols, String[] names, int startIndex, boolean allowMultipleMatches)
	{
		// With no parents, only an index that has already passed 0 counts as a match.
		if (parentSymbols == null)
		{
			return (startIndex < 0);
		}

		for (int i = 0; i < parentSymbols.length; i++)
		{
			// One matching parent is enough; allowMultipleMatches is passed on as
			// getParentSymbols' aParentsFirst.
			if (parentSymbols[i].symbolMatches(names, startIndex, allowMultipleMatches))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if this symbol matches the names, starting at startIndex and working down to the root.
	 *
	 */
	public boolean symbolMatches(String[] names, int startIndex, boolean allowMultipleMatches)
	{
		// Names are matched from startIndex down to 0 while walking up the parents: for
		// {"A","B","C"} at index 2 this symbol must be "C", a parent "B", a grandparent "A". A
		// negative index means every name has been matched.
		if (startIndex < 0)
		{
			// If we have matched all of the elements of the unique name, then we're golden.
			return true;
		}

		// Check if my own name matches the element of the unique name we're looking at.
		if (getName().equals(names[startIndex]))
		{
			// Ancestors above the symbol that matched index 0 are not checked, so a name path only
			// has to match from this symbol upward.
			if (startIndex == 0)
			{
				/*
				 * If we are checking the last component of the unique name,
				 * then we'll claim that we match.
				 */
                return true;
			}
			else
            {
				// If my name matches (but we have more elements to check),
				// return if my parent matches.
				return symbolMatchesInSet(getParentSymbols(allowMultipleMatches), names, startIndex-1, allowMultipleMatches);
			}
		}

		return false;
	}
}
