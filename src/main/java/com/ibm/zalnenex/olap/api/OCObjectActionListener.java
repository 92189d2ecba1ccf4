package com.ibm.zalnenex.olap.api;

/**
 * Lets an object know when a metadata object has changed or if it has been removed from a set.
 */
interface OCObjectActionListener {
    /**
     * Called before the drop request is written.
     */
    void objectDropped(OCObject obj);
    void objectUpdated(OCObject obj);
    void objectAdded(OCObject objParent, OCObject obj);
    void objectRemoved(OCObject objParent, OCObject obj);
}
