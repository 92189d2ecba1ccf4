package com.zalnenex.mdx;

import com.zalnenex.mdx.compiler.parser.MDXParser;
import com.zalnenex.mdx.compiler.parser.ParseException;
import com.zalnenex.mdx.datamodel.StringValue;

/**
 * Utility class that validates an MDX query against a cube. 
 *
 */
public class MDXQueryValidator {

    /* Error constants..*/
    public static final int VALID = 0;
    public static final int BADSYNTAX = 1;
    public static final int WRONGCUBE = 2;
    
    /** The name of the cube to be verified against. */
    protected String mCubeName = null;
    /** The MDX query to be validated. */
    protected String mQuery=null;

    /**
     * Constructor
     * @param cubeName The name of the cube to verify against
     * @param query The MDX query to validate
     */
    public MDXQueryValidator(String cubeName, String query){
        // Either argument may be null; validate reports that case instead of throwing.
        mQuery = query;
        mCubeName = cubeName;
    }

    /**
     * Validate the query for proper syntax.
     * Verifies that the cube name in the from clause matches the cube name specified in the constructor.
     * @return  Integer code for validity.
     */
    public int validate(){
    
        // The query is checked first, so when both are null the result is BADSYNTAX.
        if (mQuery == null)
           return BADSYNTAX;
        if (mCubeName == null)
            return WRONGCUBE;
        
        MDXParser aParser = new MDXParser(mQuery);
        try {
            // Only a single SELECT statement parses. Only ParseException is mapped to BADSYNTAX;
            // other exceptions propagate.
            String cubeInQuery = aParser.SingleSelectStatement().getCubeName();
            
            // Cube names are compared ignoring case.
            if (!StringValue.equalsIgnoreCase(cubeInQuery,mCubeName))
                return WRONGCUBE;
            else
                return VALID;
        } catch (ParseException aPEx) {
            return BADSYNTAX;
        }
    }
}
