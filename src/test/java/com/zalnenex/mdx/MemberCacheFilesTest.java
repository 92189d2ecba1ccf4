/*
 * Checks that answering the same two MDX queries over the sample cube prints identical grids in
 * three modes: the member cache in memory, a bounded file-backed cache, and a file-backed cache
 * that reuses files left by an earlier run. For each mode, run loads the cube definition
 * properties, overlays the option pairs it is given, starts the cube, prints every query result
 * into one buffer and stops the cube. The test then compares the buffers.
 */
package com.zalnenex.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

/** The file-backed member cache on the sample cube, through the runner. */
public class MemberCacheFilesTest {

    /**
     * The first query reads a member property through a calculated measure on each city row, and
     * the second lists products against the 2003 months under a slicer, so both property lookups
     * and member listings pass through the member cache.
     */
    static final String[] QUERIES = {
        "WITH MEMBER [Measures].[SID] AS '[Store].CurrentMember.Properties(\"Store Id\")' "
            + "SELECT {[Measures].[SID], [Measures].[Units]} ON COLUMNS, [Store].[City].Members ON ROWS FROM [Sales]",
        "SELECT [Product].[Product].Members ON COLUMNS, Descendants([Time].[2003], [Time].[Month]) ON ROWS "
            + "FROM [Sales] WHERE ([Store].[East])" };

    /** Starts the sample cube with the given options, answers the queries, stops it. */
    static String run(CubeRunner runner, String... options) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(SampleCube.DEFINITION)) {
            props.load(in);
        }
        // Options are taken as name/value pairs, so ("MaxMembersCacheSize", "10") sets one
        // property; an odd count of options indexes past the end of the array.
        for (int i = 0; i < options.length; i += 2)
            props.setProperty(options[i], options[i + 1]);
        CubeInstance cube = runner.startCube(new CubeDefinition(CubePropertyMap.fromMap(props)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String q : QUERIES)
            runner.execute(q).print(new PrintStream(out, true));
        cube.stop();
        return out.toString();
    }

    @Test
    public void fileBackedCacheGivesTheSameCellsAlsoAfterReusingItsFiles() throws Exception {
        CubeRunner runner = SampleCube.runner();
        // The cache root directory is created before any run, so it already exists when a
        // file-backed run starts.
        runner.getMemberCacheRootDir().mkdirs();
        String inMemory = run(runner);
        assertTrue(inMemory, inMemory.contains("Denver   | 3"));
        assertEquals(inMemory, run(runner, "MaxMembersCacheSizeEnabled", "true", "MaxMembersCacheSize", "10"));
        // Order matters: this run turns on reuse after the previous file-backed run has used the
        // same cache root, so the comparison covers cells read back from existing files.
        assertEquals(inMemory, run(runner, "MaxMembersCacheSizeEnabled", "true", "MaxMembersCacheSize", "10",
                "ReuseMemberCacheFiles", "true"));
    }
}
