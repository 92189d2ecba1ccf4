/*
 * Holds one process-wide ICubeRepository, created lazily on the first instance() call from the
 * class named by a system property, or as CubeRepositoryInst when that property is unset.
 */
package com.zalnenex.mdx;

public class CubeRepositoryFactory {

    public static final String DEFAULT_REPOSITORY = "com.zalnenex.mdx.cube.CubeRepostoryInst";
    public static final String FACTORY_CLASS_NAME = "zalnenex.cubeRepositoryFactoryName";	// reading from system property, not synchronized
    
    public static final ICubeRepository instance() {
        // Load the instance based on information contained in a system property.
        if ( mRepository == null ) getFactory();
        return mRepository;
    }
    
    /**
     * Succeeds only while no repository is set, so it must run before the first instance() call or
     * after reset().
     */
    public static final void initInstance(ICubeRepository repository) {
        if ( mRepository != null ) throw new UnsupportedOperationException();
        mRepository = repository;
    }
    
    public static final void reset() {
        mRepository = null;
    }
    
    private static void getFactory() {
        String repositoryClassName = System.getProperty(FACTORY_CLASS_NAME);
        if ( repositoryClassName == null ) {
            // Use the default 
            mRepository = new CubeRepositoryInst();
        } else {
            try {
                // The named class needs a public no-argument constructor; any failure, including a
                // class of the wrong type, falls back to CubeRepositoryInst.
                mRepository = (ICubeRepository)Class.forName(repositoryClassName).newInstance();
            } catch (Exception e) {
                mRepository = new CubeRepositoryInst();
                e.printStackTrace();
            }
        }
    }

    private static ICubeRepository mRepository;

}
