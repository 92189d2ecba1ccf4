/*
 * Converts the sample Cube Views XML into a CubeDefinition and checks the result two ways. The
 * first is field by field through the definition's accessors. The second is end to end: the
 * definition is saved to a properties file, started on a fresh runner, and the grid printed for
 * one MDX query is compared with the grid of the hand-written sample cube. A second test checks
 * that a changed metadata version and an unknown cube name are each rejected with their own
 * CubeException subclass.
 */
package com.zalnenex.mdx.cvbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeDefinition.Dimension;
import com.zalnenex.mdx.CubeDefinition.Expression;
import com.zalnenex.mdx.CubeDefinition.Level;
import com.zalnenex.mdx.CubeDefinition.TableColumn;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeRunner;
import com.zalnenex.mdx.SampleCube;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;

/** Converts the Cube Views metadata of the sample (sample/sales-cubeviews.xml) into a cube definition. */
public class CubeViewsBridgeXMLTest {

    /**
     * Slices Category by Region for one year and one measure, and the same query runs against both
     * cubes, so it may only use names that both definitions share.
     */
    private static final String MDX = "SELECT [Product].[Category].Members ON COLUMNS, [Store].[Region].Members ON ROWS"
        + " FROM [Sales] WHERE ([Time].[2004], [Measures].[Amount])";

    private static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get("sample/sales-cubeviews.xml")), "UTF-8");
    }

    private static CubeDefinition convert(String xml, String cubeName) throws Exception {
        CubeDefinition def = new CubeDefinition();
        // PUBLIC is the schema prefix that appears in every table name the assertions expect, such
        // as PUBLIC.SALES_FACT.AMOUNT.
        new CubeViewsBridge().convert(xml, "PUBLIC", cubeName, def, true, true, true);
        return def;
    }

    /**
     * Flattens an expression to its template followed by each bound column as table.column, where
     * {$$n} refers to the n-th column. For example, SUM({$$1}) bound to SALES_FACT.AMOUNT in
     * PUBLIC reads "SUM({$$1}) PUBLIC.SALES_FACT.AMOUNT".
     */
    private static String text(Expression e) {
        StringBuffer b = new StringBuffer(e.getExpression());
        TableColumn[] columns = e.getColumns();
        for (int i = 0; i < columns.length; i++)
            b.append(' ').append(columns[i].getTable()).append('.').append(columns[i].getColumn());
        return b.toString();
    }

    /**
     * Captures everything the runner prints for MDX as one string, so that two cubes can be
     * compared on their exact output.
     */
    private static String grid(CubeRunner runner) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        runner.query(MDX, new PrintStream(out));
        return out.toString();
    }

    /** Also saves target/sales-cubeviews.properties, the converted sample the README starts. */
    @Test
    public void convertsTheSampleCubeAndAnswersLikeTheHandWrittenDefinition() throws Exception {
        String expected = grid(SampleCube.started());
        CubeDefinition def = convert(sample(), "Sales");

        assertTrue(def.checkIntegrity(new ArrayList()));
        assertEquals("Sales", def.getCubeName());
        assertArrayEquals(new String[] {"Units", "Amount"}, def.getMeasureList());
        assertEquals("SUM({$$1}) PUBLIC.SALES_FACT.AMOUNT", text(def.getMeasure("Amount").getExpression()));
        assertArrayEquals(new String[] {"Time", "Product", "Store"}, def.getDimensionList());
        Dimension time = def.getDimension(0);
        assertEquals("{$$1} = {$$2} PUBLIC.TIME_DIM.TIME_ID PUBLIC.SALES_FACT.TIME_ID", text(time.getFactJoin()));
        assertArrayEquals(new String[] {"Year", "Quarter", "Month"}, time.getLevelList());
        // Dimensions count from zero but levels count from one here, so getLevel(3) is Month, the
        // third name in the level list.
        Level month = time.getLevel(3);
        assertEquals(CubeDefinition.LEVELTYPE_TIME_MONTHS, month.getLevelType());
        assertEquals("{$$1} PUBLIC.TIME_DIM.MONTH", text(month.getExpression()));
        assertEquals(3, month.getNumLevelKeys());
        assertEquals("{$$1} PUBLIC.TIME_DIM.YEAR", text(month.getLevelKey(0)));
        assertEquals("{$$1} PUBLIC.TIME_DIM.MONTH_NO", text(month.getOrderExpression(0)));
        assertArrayEquals(new String[] {"Category", "Product name"}, def.getDimension(1).getLevelList());
        assertEquals("Store Id", def.getDimension(2).getLevel(2).getAttributes()[0].getName());

        def.setCubeEnabled(true);
        File saved = new File("target/sales-cubeviews.properties");
        def.saveCubeDefinitionInPropertiesFile(saved);
        CubeRunner runner = SampleCube.runner();
        runner.startCube(saved);
        // The expected grid must hold a known cell value, so the equality check below cannot pass
        // on two empty or failed outputs.
        assertTrue(expected, expected.contains("290.50"));
        assertEquals(expected, grid(runner));
    }

    @Test
    public void refusesAnotherVersionAndACubeNotInTheDocument() throws Exception {
        SampleCube.runner();
        try {
            // Only the version attribute changes, so the exception can come from the version check
            // alone.
            convert(sample().replace("version=\"8.2.3.1.0\"", "version=\"9.7.0.1.0\""), "Sales");
            fail("version 9.7.0.1.0 accepted");
        } catch (CubeException.CubeViewsMetadataXMLVersionException expected) {
        }
        try {
            convert(sample(), "Returns");
            fail("cube Returns found");
        } catch (CubeException.CubeViewsCubeNotExistException expected) {
        }
    }
}
