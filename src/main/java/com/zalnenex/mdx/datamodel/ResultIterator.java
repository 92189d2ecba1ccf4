/*
 * Pull-style source that hands back the next result object and reports failures as CubeException.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;

public interface ResultIterator
{
    Object next() throws CubeException;
}
