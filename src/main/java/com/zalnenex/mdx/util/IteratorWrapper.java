/*
 * Adapts a plain Iterator to ResultIterator, handing out one element per call.
 */
package com.zalnenex.mdx.util;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.ResultIterator;

import java.util.Iterator;

public class IteratorWrapper implements ResultIterator {
    
    private Iterator mIterator;
    
    public IteratorWrapper(Iterator it) {
        mIterator = it;
    }

    @Override
    public Object next() throws CubeException {
        // Returns null once exhausted, so a null element looks the same as the end.
        return mIterator.hasNext() ? mIterator.next() : null;
    }
}
