/*
 * Runs MDX queries against the sample Sales cube and checks the answer grids against direct SQL
 * over the star tables. SampleCube.started supplies the runner once for the class. The helper sql
 * sums UNITS over the joined fact rows under a given WHERE clause, num reads a cell with null
 * taken as 0, and names joins an axis's member names with commas. The tests cover slicers, NON
 * EMPTY, calculated members, set functions, a MIN-based measure in a second cube, a recursive
 * drilldown that must end, null handling in the JDBC result wrapper, and error reporting.
 */
package com.zalnenex.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalnenex.mdx.sql.JDBCConnectionWrapper;
import com.zalnenex.mdx.sql.JDBCResultSet;

/** The query job: the sample cube started on H2 by the runner, answering MDX. */
public class CubeRunnerTest {

    /**
     * Shared by every test in the class and set by start before any of them runs.
     */
    private static CubeRunner runner;

    @BeforeClass
    public static void start() throws Exception {
        runner = SampleCube.started();
    }

    private static double sql(String where) throws Exception {
        // where is appended verbatim, so callers pass column conditions such as YEAR = 2004 AND
        // REGION = 'East'; the joins tie each fact row to its time, product and store rows so
        // those columns can be filtered.
        try (Connection c = DriverManager.getConnection(SampleCube.URL);
             ResultSet rs = c.createStatement().executeQuery(
                 "SELECT SUM(UNITS) FROM SALES_FACT f JOIN TIME_DIM t ON f.TIME_ID = t.TIME_ID"
                 + " JOIN PRODUCT p ON f.PRODUCT_ID = p.PRODUCT_ID JOIN STORE s ON f.STORE_ID = s.STORE_ID WHERE " + where)) {
            // An aggregate without GROUP BY returns exactly one row; a SUM over no rows is SQL
            // NULL, which getDouble reads as 0.
            rs.next();
            return rs.getDouble(1);
        }
    }

    private static double num(CubeRunner.Grid grid, int... coords) {
        Object value = grid.cell(coords);
        // Empty cells are null in the grid; reading them as 0 matches what sql gives for an empty
        // sum.
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    private static String names(CubeRunner.Grid grid, int axis) {
        StringBuffer b = new StringBuffer();
        // Each position of the axis is named through Grid.name, so a crossjoined position reads
        // like "2003 / Bread", as in the Generate check below.
        for (int i = 0; i < grid.axes[axis].length; i++)
            b.append(i > 0 ? "," : "").append(CubeRunner.Grid.name(grid.axes[axis][i]));
        return b.toString();
    }

    @Test
    public void twoAxesAndSlicerGiveTheSumsOfTheFactRows() throws Exception {
        String mdx = "SELECT {[Measures].[Units], [Measures].[Amount]} ON COLUMNS, [Product].[Category].Members ON ROWS"
            + " FROM [Sales] WHERE ([Time].[2004], [Store].[East])";
        // Cells are addressed column first, then row: (0, 1) is Units for Food.
        CubeRunner.Grid grid = runner.execute(mdx);
        assertEquals("Units,Amount", names(grid, 0));
        assertEquals("Drinks,Food", names(grid, 1));
        assertEquals(sql("YEAR = 2004 AND REGION = 'East' AND CATEGORY = 'Drinks'"), num(grid, 0, 0), 1e-9);
        assertEquals(sql("YEAR = 2004 AND REGION = 'East' AND CATEGORY = 'Food'"), num(grid, 0, 1), 1e-9);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // query prints the grid instead of returning it; the check on "Drinks | " plus the whole
        // part of the Units cell ties the printed text to what execute returned.
        runner.query(mdx, new PrintStream(out, true));
        assertTrue(out.toString(), out.toString().startsWith("       | Units | Amount"));
        assertTrue(out.toString(), out.toString().contains("Drinks | " + (int) num(grid, 0, 0)));
    }

    @Test
    public void nonEmptyAndCalculatedMembers() throws Exception {
        CubeRunner.Grid all = runner.execute("SELECT {[Measures].[Units]} ON COLUMNS, Descendants([Time].[2004], [Time].[Month]) ON ROWS FROM [Sales]");
        assertEquals("Jan,Feb,Mar,Apr,May,Jun,Jul,Aug,Sep,Oct,Nov,Dec", names(all, 1));
        // Row 4 is May; it has no 2004 fact rows, so the cell is null, and NON EMPTY below drops
        // May and Dec.
        assertNull(all.cell(new int[] {0, 4}));
        CubeRunner.Grid nonEmpty = runner.execute("SELECT {[Measures].[Units]} ON COLUMNS, NON EMPTY Descendants([Time].[2004], [Time].[Month]) ON ROWS FROM [Sales]");
        assertEquals("Jan,Feb,Mar,Apr,Jun,Jul,Aug,Sep,Oct,Nov", names(nonEmpty, 1));

        CubeRunner.Grid calc = runner.execute("WITH MEMBER [Measures].[Double] AS '[Measures].[Units] * 2'"
            + " SELECT {[Measures].[Units], [Measures].[Amount], [Measures].[Double], [Measures].[Average Price]} ON COLUMNS FROM [Sales]");
        // With only a column axis, cells take one coordinate; Double must be twice Units, and
        // Average Price, which comes from the cube and not the WITH clause, must equal Amount
        // divided by Units.
        assertEquals(2 * num(calc, 0), num(calc, 2), 1e-9);
        assertEquals(num(calc, 1) / num(calc, 0), num(calc, 3), 1e-9);
    }

    @Test
    public void orderTopCountChildrenAndOtherFamilies() throws Exception {
        CubeRunner.Grid grid = runner.execute("SELECT {[Measures].[Units]} ON COLUMNS,"
            + " Order([Product].[Product].Members, [Measures].[Units], BDESC) ON ROWS FROM [Sales]");
        // BDESC sorts by Units over the whole set, ignoring hierarchy, giving the products by
        // falling Units.
        assertEquals("Juice,Cola,Cheese,Bread", names(grid, 1));
        grid = runner.execute("SELECT TopCount([Product].[Product].Members, 2, [Measures].[Units]) ON COLUMNS FROM [Sales]");
        assertEquals("Juice,Cola", names(grid, 0));
        assertEquals(sql("PRODUCT_NAME = 'Juice'"), num(grid, 0), 1e-9);
        // Generate repeats the crossjoin once per year, with CurrentMember bound to that year; the
        // expected list keeps all three products for each year, in the order BottomSum gives them.
        grid = runner.execute("SELECT Generate({[Time].[2003], [Time].[2004]}, CrossJoin({[Time].CurrentMember},"
            + " BottomSum({[Product].[Cola], [Product].[Juice], [Product].[Bread]}, 1000, 1))) ON COLUMNS FROM [Sales]");
        assertEquals("2003 / Bread,2003 / Juice,2003 / Cola,2004 / Bread,2004 / Juice,2004 / Cola", names(grid, 0));

        grid = runner.execute("WITH MEMBER [Measures].[YTD] AS 'Sum(Ytd([Time].CurrentMember), [Measures].[Units])'"
            + " SELECT {[Measures].[YTD]} ON COLUMNS, [Time].[2004].Children ON ROWS FROM [Sales]");
        assertEquals("Q1,Q2,Q3,Q4", names(grid, 1));
        // Row 2 is Q3, so YTD there must equal units of Q1 to Q3 of 2004; QUARTER <= 'Q3' compares
        // strings, which works since Q1 to Q4 sort in order.
        assertEquals(sql("YEAR = 2004 AND QUARTER <= 'Q3'"), num(grid, 0, 2), 1e-9);

        // Q3 of 2003 has no units, so N takes -1 from IsEmpty, and the expected 1 for both GE and
        // LE shows an empty Units compares as 0; Q4.PrevMember.NextMember lands back on Q4.
        grid = runner.execute("WITH MEMBER [Measures].[N] AS 'IIF(IsEmpty([Measures].[Units]), -1, [Measures].[Units])'"
            + " MEMBER [Measures].[GE] AS 'IIF([Measures].[Units] >= 0, 1, 2)' MEMBER [Measures].[LE] AS 'IIF([Measures].[Units] <= 0, 1, 2)'"
            + " SELECT {[Measures].[N], [Measures].[GE], [Measures].[LE]} ON COLUMNS, {[Time].[2003].[Q3], [Time].[2003].[Q4].PrevMember.NextMember} ON ROWS FROM [Sales]");
        assertEquals(-1, num(grid, 0, 0), 1e-9);
        assertEquals(1, num(grid, 1, 0), 1e-9);
        assertEquals(1, num(grid, 2, 0), 1e-9);
        assertEquals(sql("YEAR = 2003 AND QUARTER = 'Q4'"), num(grid, 0, 1), 1e-9);

        // Filter keeps the 2004 quarters over 55 units; Union adds 2004, the year ancestor of Jul,
        // and Hierarchize puts that parent before its children: 2004,Q2,Q3.
        grid = runner.execute("SELECT Hierarchize(Union({Ancestor([Time].[2004].[Q3].[Jul], [Time].[Year])},"
            + " Filter([Time].[2004].Children, [Measures].[Units] > 55))) ON COLUMNS FROM [Sales]");
        assertEquals("2004,Q2,Q3", names(grid, 0));
    }

    @Test
    public void aggregateOfTuplesWithAMinMeasureTakesTheirMinimum() throws Exception {
        // A second cube, SalesLow, is started from the sample definition with a third measure,
        // index 2, named Low, computed as MIN over SALES_FACT.UNITS; aggregating two tuples of Low
        // must then take their minimum, not their sum.
        CubeInstance cube = runner.startCube(EngineOptionsTest.definition("Name", "SalesLow", "NumMeasures", "3",
            "Measure2.MeasureName", "Low", "Measure2.Expression", "MIN({$$1})", "Measure2.Expression.NumExpressions", "1",
            "Measure2.Expression.exprtable0", "SALES_FACT", "Measure2.Expression.exprcolumn0", "UNITS"));
        CubeRunner.Grid grid = runner.execute("WITH MEMBER [Time].[H1] AS 'Aggregate({([Time].[2003].[Q1], [Measures].[Low]),"
            + " ([Time].[2003].[Q2], [Measures].[Low])})' SELECT {[Measures].[Low]} ON COLUMNS,"
            + " {[Time].[2003].[Q1], [Time].[2003].[Q2], [Time].[H1]} ON ROWS FROM [SalesLow]");
        // Stopped before the assertion, so the extra cube is down even when the assertion fails.
        cube.stop();
        assertEquals(Math.min(num(grid, 0, 0), num(grid, 0, 1)), num(grid, 0, 2), 1e-9);
    }

    /**
     * Jan is a leaf, so a RECURSIVE drilldown must stop with Jan alone; the timeout turns a
     * drilldown that never ends into a failure after 20 seconds instead of a hung run.
     */
    @Test(timeout = 20000)
    public void recursiveDrilldownOfALeafEnds() throws Exception {
        CubeRunner.Grid grid = runner.execute("SELECT DrilldownMember({[Time].[2004].[Q1].[Jan]},"
            + " {[Time].[2004].[Q1].[Jan]}, RECURSIVE) ON COLUMNS FROM [Sales]");
        assertEquals("Jan", names(grid, 0));
    }

    @Test
    public void aNullAfterAZeroInTheSameColumnStaysNull() throws Exception {
        // Goes straight through the JDBC wrapper with no cube; ordering by K yields 0 first, then
        // NULL.
        JDBCResultSet rs = new JDBCConnectionWrapper(DriverManager.getConnection(SampleCube.URL))
            .executeCursorQuery("SELECT X FROM (SELECT 1 K, 0 X UNION ALL SELECT 2 K, CAST(NULL AS INT) X) T ORDER BY K");
        Object[] row = new Object[1];
        assertTrue(rs.hasMoreRows());
        // The same array takes both rows, so the second read must write null over the earlier 0; a
        // stale 0 fails assertNull.
        rs.getNextRow(row, true);
        assertEquals(Integer.valueOf(0), row[0]);
        assertTrue(rs.hasMoreRows());
        rs.getNextRow(row, true);
        assertNull(row[0]);
    }

    @Test
    public void anUnknownMemberIsReportedAndTheRunnerGoesOn() throws Exception {
        try {
            // execute must throw a CubeException that names the unknown member.
            runner.execute("SELECT {[Store].[Nowhere]} ON COLUMNS FROM [Sales]");
            fail();
        } catch (CubeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[Store].[Nowhere]"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Nothing here is caught, so query must report the unknown cube on the stream rather than
        // throw.
        runner.query("SELECT FROM [Nothing]", new PrintStream(out, true));
        assertTrue(out.toString(), out.toString().contains("Nothing"));
    }
}
