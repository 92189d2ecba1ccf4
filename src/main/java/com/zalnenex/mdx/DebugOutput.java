package com.zalnenex.mdx;

/* This class encapsulates parameters used for outputting debug information.
 * Currently it stores the num. of executions of sql statements, and the max 
 * fetch size used by MDX. 
 */
public class DebugOutput {
    public int numSQL = 0;
    /**
     * Starts at Integer.MIN_VALUE so the first setFetchSize call always replaces it. It stays at
     * that value if no fetch size is ever recorded.
     */
    public int maxFetchSize = Integer.MIN_VALUE;
    
    public void setFetchSize(int fs) {
        if (fs > maxFetchSize) {
            maxFetchSize = fs;
        }
    }

}
