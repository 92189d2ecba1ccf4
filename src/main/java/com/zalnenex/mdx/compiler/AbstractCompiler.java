package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.executor.ExecutionContext;
import com.zalnenex.mdx.executor.ExecutionPlan;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.UTF16;

import java.util.Vector;

/**
 * Abstract base for compilers that produce an ExecutionPlan.
 */

public abstract class AbstractCompiler 
{
	protected EnumeratedAxes mAxes;
	protected IAxisTuple mSlicer;

	/**
	 * Derived classes must implement this.
	 * Returns an ExecutionPlan
	 *
	 * @return ExecutionPlan
	 */
	public abstract ExecutionPlan Compile( ExecutionContext ctx ) throws CubeException;

	/**
	 * Create an optimized execution plan, from the list of enumerated axes.
	 *
	 * @return the optimized execution plan.
	 */

	protected ExecutionPlan Optimize( ExecutionContext ctx, CubeCache cache ) throws CubeException
	{
		// Builds a fresh optimizer on every call from the current mAxes and mSlicer, so both must
		// be set by the subclass before Optimize runs.
		return new QueryOptimizer( cache, mAxes, mSlicer ).Optimize( ctx );
	}

    /**
     * Splits up a '.'-delimited name into its components, preserving embedded
     * periods between square brackets.
     *
     * @param name The qualified name to split
     * @return The parts of the name as an array of strings.
     */
    public static String [] ParseQualifiedName(String name)
        throws CubeException.SyntaxError
    {
		Object ch = null;	// current UTF-32 character
		int idx = 0;		// UTF-16 Offset of current code-point
		int len = name.length();

		Vector vecParts = new Vector();
		StringBuffer buf = new StringBuffer();

		// Gives ch a non-null start so the casts never fail; each loop body reloads ch before it
		// is used.
		ch = new Integer(' ');

		// One name part per pass. Bracketed parts keep their text and case, and bare parts are
		// upper-cased, so "Sales.[Q1.x]" gives {"SALES", "Q1.x"}.
		for( ; idx < len; )
		{
			// skip whitespace
			for( ; idx < len; idx += UTF16.getCharCount( ((Integer) ch).intValue() ) )
			{
				ch = new Integer(UTF16.charAt( name, idx ));
				if( ! UCharacter.isWhitespace(((Integer) ch).intValue() ) )
					break;
			}

			// An empty or all-whitespace name, or whitespace after the last dot, ends the loop
			// here, so "" gives an empty array and "A." gives {"A"}.
			if( idx >= len )
				break;

			// we are now pointed at a character in the string that is a part identifier
			// or the start of a quoted part.

			if( ((Integer) ch).intValue() == '[' )
				idx = getBracketedIdentifier( name, idx + UTF16.getCharCount( ((Integer) ch).intValue() ), buf, vecParts );
			else
				idx = getIdentifier( name, idx, buf, vecParts );

			if( idx == len )
				break;

			// skip whitespace
			for( ; idx < len; idx += UTF16.getCharCount( ((Integer) ch).intValue() ) )
			{
				ch = new Integer(UTF16.charAt( name, idx ));
				if( ((Integer) ch).intValue() == '.' )
				{
					idx += UTF16.getCharCount( ((Integer) ch).intValue() );
					break;
				}
				if( ! UCharacter.isWhitespace(((Integer) ch).intValue() ) )
					throw new CubeException.SyntaxError(name);
			}
		}

		String[] ret = new String[vecParts.size()];
		vecParts.copyInto( ret );
		return ret;
    }

    /**
     * This is like getIdentifier, but is used when the member name is
     * surrounded by square brackets.  Returns the offset of the first
     * character after the closing square bracket.
     */
    private static int getBracketedIdentifier(String name, int idx,
                                              StringBuffer buf, Vector vecParts) throws CubeException.SyntaxError
    {
		Object ch = null;	// current UTF-32 character
		int len = name.length();

        boolean done = false;

        ch = new Integer(' ');

        // Text inside brackets is taken verbatim, spaces included. A doubled "]]" is a literal
        // ']', so "[a]]b]" gives "a]b".
        while (done == false && idx < len) {
            ch = new Integer(UTF16.charAt( name, idx ));

            if (((Integer) ch).intValue() == ']') {
                // End of bracketed part
				if (idx + UTF16.getCharCount( ((Integer) ch).intValue() ) < len) {
                    Object nextCh = new Integer(UTF16.charAt( name, idx + UTF16.getCharCount( ((Integer) ch).intValue() ) ));
                    // Appends a single ']' and steps over the second one here; the shared advance
                    // below steps over the first.
                    if (((Integer) nextCh).intValue() == ']') {
                        UTF16.append(buf, ((Integer) ch).intValue() );
                        // Eat from the input (to get past the second
                        // "]" in "]]")
                        idx += UTF16.getCharCount( ((Integer) nextCh).intValue() );
                    } else {
                        done = true;
                    }
                } else {
                    done = true;
                }
            } else {
                UTF16.append(buf, ((Integer) ch).intValue() );
            }

            // When done is set, this moves idx past the closing ']', which is the offset returned
            // to the caller.
            idx += UTF16.getCharCount( ((Integer) ch).intValue() );
		}

        // Reaching the end without a closing ']' is a syntax error. "[]" is accepted and adds an
        // empty part.
        if (done) {
            // Add the final part to the list of parts
            String s = buf.toString();
            vecParts.addElement( s );
            buf.setLength( 0 );

            return idx;
        } else {
            // Here, we reached the end of the string - we are missing the closing bracket.
            throw new CubeException.SyntaxError(name);
        }
    }

    /**
     * Extracts an identifier (terminated by whitespace, '.' or eof) from the
     * source string, forcing into upper case.  Returns the offset of the first
     * character beyond the token.
     */
    private static int getIdentifier(String name, int idx, StringBuffer buf, Vector vecParts) throws CubeException.SyntaxError
    {
		int len = name.length();

		// The caller guarantees that idx < len and that the character here is neither whitespace
		// nor '['.
		int ch = UTF16.charAt( name, idx );
		// Runs through idx == len so the end of input closes the last part. At that point ch still
		// holds the last character, so the idx == len test is what stops the loop.
		for( ; idx <= len; )
		{
			if( UCharacter.isWhitespace(ch) || ch == '.' || idx == len )
			{
				// Add the final part to the list of parts
				String s = buf.toString();
				vecParts.addElement( s );
				buf.setLength( 0 );

				return idx;
			}

			// Only letters, digits, '$' and '_' are allowed, so "A-B" or "A[B]" throws.
			if (!UCharacter.isLetterOrDigit(ch) && ch != '$' && ch != '_')
				throw new CubeException.SyntaxError(name);

			// force to upper case for case insensitive comparisons:
			UTF16.append(buf, UCharacter.toUpperCase(ch) );

			idx += UTF16.getCharCount( ch );
			if( idx < len )
			{
				ch = UTF16.charAt( name, idx );
			}
		}

		return idx;
    }

	}
