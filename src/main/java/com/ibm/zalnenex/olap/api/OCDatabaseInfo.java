package com.ibm.zalnenex.olap.api;

/**
*  Interface to the db2 database info
*/
class OCDatabaseInfo {

    /**
    * Load the native library
    */
    static {
        // Loading in the static initializer makes the library available before any native method
        // can run; if loading fails, the class cannot initialize.
        System.loadLibrary("db2mdocinfo");
    }
  
    /**
    * Constructor
    */	
    public OCDatabaseInfo() {
    }

    /**
    * Get the number of databases on the client
    */
    public native static int getDbCount();
  
    /**
    * Get a list of name and alias for all the db on the client.<p>
    * names and alias must be allocated memory of proper sizes.
    * @param names list of database names.
    * @param alias list of corresponding alias.
    */
    public native static void getDbNameList(String[] names, String[] alias);

}
