/*
 * Fills the member-cache index with 3000 Month members of the Time dimension, each with its key
 * and two properties. The cache is built from the sample definition's properties, with the member
 * cache capped at 1000 and a switch for reusing cache files. Lookups are then checked in three
 * states: while loading, after postProcessLoadPhase reopens the index for reading, and in a new
 * cache that reuses the files left by the first one.
 */
package com.zalnenex.mdx.datamodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubePropertyMap;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.SampleCube;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

/** The file-backed member-cache index with CubeCacheIdxVal keys, on the sample cube's Time dimension. */
public class CubeCacheIndexTest {

    static final int N = 3000; // enough keys to chain buckets and split the trees

    static CubeCache cache(boolean reuse) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(SampleCube.DEFINITION)) {
            props.load(in);
        }
        props.setProperty("MaxMembersCacheSizeEnabled", "true");
        props.setProperty("MaxMembersCacheSize", "1000");
        props.setProperty("ReuseMemberCacheFiles", "" + reuse);
        return new CubeCache(new CubeDefinition(CubePropertyMap.fromMap(props)));
    }

    /**
     * Only the month part of the key is unique. For example, i = 10 gives (2003, "Q2", "M10"), and
     * i = 17 shares the same year, so lookups must compare the whole key.
     */
    static DimMember.MemberKeys keys(int i) {
        return new DimMember.MemberKeys(new Object[] { Integer.valueOf(2000 + i % 7), "Q" + i % 4, "M" + i });
    }

    static void check(CubeCache cache) throws Exception {
        CubeCacheIndexHandle h = cache.getCubeCacheIndex();
        DimLevel month = cache.getDimensions()[0].getLevel(3);
        for (int i = 0; i < N; i++) {
            assertEquals(i, h.getMemberIdForKey(month, keys(i), null));
            assertEquals(1, h.getSymbolMatches("M" + i, null).size());
            assertArrayEquals(new Object[] { "p" + i, Integer.valueOf(i) }, h.getPropertiesForKey(month, keys(i), null));
        }
        // keys(N) was never inserted, so the index answers -1 and null.
        assertEquals(-1, h.getMemberIdForKey(month, keys(N), null));
        assertNull(h.getPropertiesForKey(month, keys(N), null));
    }

    @Test
    public void keysAndPropertiesAreFoundAfterReopenAndReuse() throws Exception {
        SampleCube.runner();
        // The member cache files are written under this directory, which has to exist before the
        // cache is built.
        CubeRepositoryFactory.instance().getMemberCacheRootDir().mkdirs();
        CubeCache cache = cache(false);
        final CubeCacheIndexHandle h = cache.getCubeCacheIndex();
        // the loader's threads report each dimension's member count; the last one sets the factors
        Thread[] threads = new Thread[3];
        for (int d = 0; d < 3; d++) {
            final int dim = d;
            threads[d] = new Thread(() -> h.setIdxScalingFactorInternal(dim, "D" + dim, 50000));
            threads[d].start();
        }
        for (Thread t : threads)
            t.join();
        DimLevel month = cache.getDimensions()[0].getLevel(3);
        for (int i = 0; i < N; i++) {
            DimMember m = new DimMember("M" + i, month, null, keys(i));
            m.setMemberID(i);
            h.insertMemberNameAndLoc(m, cache.produceCacheUnit(m));
            h.addKeyAndProperties(0, 3, keys(i), new Object[] { "p" + i, Integer.valueOf(i) });
        }
        check(cache);
        h.postProcessLoadPhase(); // closed and opened again in read mode
        check(cache);
        cache.terminateCommonCache();
        // The first cache is terminated before a second cache with reuse set to true opens the
        // same files.
        check(cache(true));
    }
}
