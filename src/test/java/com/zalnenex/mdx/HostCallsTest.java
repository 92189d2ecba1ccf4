/*
 * Covers what a host does besides starting and querying a cube: validating queries, resolving
 * names in a running cube, building a definition in code and saving it, loading older property
 * formats, moving a cube between states, and logging driven by mdx.config. Most tests take the
 * sample cube from SampleCube.started and compare printed grids, so expected results are the text
 * tables that Grid.print writes.
 */
package com.zalnenex.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalnenex.mdx.CubeDefinition.TableColumn;
import com.zalnenex.mdx.datamodel.CalculatedMember;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.junit.Test;

/** The host's calls beside starting a cube and querying it, run through CubeRunner on the sample cube. */
public class HostCallsTest {

    /**
     * Completed by appending a bracketed cube name, so the same query can run against different
     * cubes.
     */
    private static final String UNITS_BY_CITY = "SELECT {[Measures].[Units]} ON COLUMNS, [Store].[City].Members ON ROWS FROM ";

    private static String grid(CubeRunner runner, String mdx) throws CubeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        runner.execute(mdx).print(new PrintStream(out));
        return out.toString();
    }

    /**
     * TableColumn takes the column name first and then the table, the reverse of this helper's
     * parameters.
     */
    private static TableColumn[] cols(String table, String column) {
        return new TableColumn[] {new TableColumn(column, table)};
    }

    @Test
    public void validatesQueriesAgainstACube() {
        String query = UNITS_BY_CITY + "[Sales]";
        // Cube names match without regard to case, since sales is accepted for [Sales]; a null or
        // different cube name gives WRONGCUBE, and unparsable text or a null query gives
        // BADSYNTAX.
        assertEquals(MDXQueryValidator.VALID, new MDXQueryValidator("sales", query).validate());
        assertEquals(MDXQueryValidator.WRONGCUBE, new MDXQueryValidator("Other", query).validate());
        assertEquals(MDXQueryValidator.WRONGCUBE, new MDXQueryValidator(null, query).validate());
        assertEquals(MDXQueryValidator.BADSYNTAX, new MDXQueryValidator("Sales", "SELECT FROM [Sales] ON").validate());
        assertEquals(MDXQueryValidator.BADSYNTAX, new MDXQueryValidator("Sales", "SELECT # FROM [Sales]").validate());
        assertEquals(MDXQueryValidator.BADSYNTAX, new MDXQueryValidator("Sales", null).validate());
    }

    @Test
    public void looksUpNamesAndMembersInARunningCube() throws Exception {
        CubeInstance cube = SampleCube.started().getCube("Sales");
        // lookupName returns whatever the name resolves to: a hierarchy, a level, a member or a
        // calculated member; member functions such as FirstChild are evaluated.
        assertTrue(cube.lookupName("[Time]") instanceof DimHierarchy);
        assertTrue(cube.lookupName("[Time].[Quarter]") instanceof DimLevel);
        assertEquals("2004", ((DimMember) cube.lookupName("[Time].[2004]")).getName());
        assertTrue(cube.lookupName("[Measures].[Average Price]") instanceof CalculatedMember);
        assertEquals("Q1", ((DimMember) cube.lookupName("[Time].[2004].FirstChild")).getName());
        DimMember q1 = cube.lookupMember("[Time].[2004].FirstChild");
        assertEquals("2004", q1.getParent().getName());
        // For a hierarchy name, lookupMember returns the very object getMemberTree gives; a level
        // name is not a member and throws IllegalArgumentException, an unknown member throws
        // NoSuchMemberException, and an unclosed bracket throws SyntaxError.
        assertSame(((DimHierarchy) cube.lookupName("[Time]")).getMemberTree(), cube.lookupMember("[Time]"));
        assertThrows(CubeException.NoSuchMemberException.class, () -> cube.lookupName("[Nope]"));
        assertThrows(CubeException.NoSuchMemberException.class, () -> cube.lookupMember("[Time].[1999]"));
        assertThrows(IllegalArgumentException.class, () -> cube.lookupMember("[Time].[Quarter]"));
        assertThrows(CubeException.SyntaxError.class, () -> cube.lookupName("[Time].[2004"));
    }

    @Test
    public void buildsEditsAndSavesADefinition() throws Exception {
        CubeRunner runner = SampleCube.started();
        try (Connection c = DriverManager.getConnection(SampleCube.URL)) {
            // The snowflake join needs REGION_DIM; IF NOT EXISTS keeps a second run against the
            // same database from failing.
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS REGION_DIM AS SELECT DISTINCT REGION FROM STORE");
        }
        // Builds a cube named Built in code, with one SUM measure on SALES_FACT.UNITS and a Store
        // dimension.
        CubeDefinition def = new CubeDefinition("Built");
        def.setCubeEnabled(true);
        def.setMeasureTableName("SALES_FACT");
        CubeDefinition.Measure units = new CubeDefinition.Measure();
        units.setMeasureName("Units");
        // In each template, {$$n} takes the n-th entry of the column array passed with it.
        units.setExpression("SUM({$$1})", cols("SALES_FACT", "UNITS"));
        def.addMeasure(units);
        // Store snowflaked: Region from REGION_DIM joined to STORE, cities in descending order
        CubeDefinition.Dimension store = new CubeDefinition.Dimension();
        store.setDimensionName("Store");
        store.setFactJoin("{$$1} = {$$2}", new TableColumn[] {new TableColumn("STORE_ID", "STORE"), new TableColumn("STORE_ID", "SALES_FACT")});
        store.addJoin("{$$1} = {$$2}", "STORE", "REGION_DIM", new TableColumn[] {new TableColumn("REGION", "STORE"), new TableColumn("REGION", "REGION_DIM")});
        CubeDefinition.Level region = new CubeDefinition.Level();
        region.setLevelName("Region");
        region.setExpression("{$$1}", cols("REGION_DIM", "REGION"));
        // City's keys are Region then City; the descending order expression is why the printed
        // rows run New York, Boston, Denver.
        region.addLevelKey("{$$1}", cols("REGION_DIM", "REGION"));
        store.addLevel(region);
        CubeDefinition.Level city = new CubeDefinition.Level();
        city.setLevelName("City");
        city.setExpression("{$$1}", cols("STORE", "CITY"));
        city.addLevelKey("{$$1}", cols("REGION_DIM", "REGION"));
        city.addLevelKey("{$$1}", cols("STORE", "CITY"));
        city.addOrderExpression("{$$1}", cols("STORE", "CITY"), CubeDefinition.OrderExpression.ORDER_DESC);
        store.addLevel(city);
        def.addDimension(store);
        // Adding the same dimension or measure a second time is refused by name.
        assertThrows(CubeException.DuplicateDimensionNameException.class, () -> def.addDimension(store));
        assertThrows(CubeException.DuplicateMeasureNameException.class, () -> def.addMeasure(units));

        // The update replaced Twice with Thrice, as the failing removal of Twice and the empty
        // list after removing Thrice show.
        def.addCalculatedMember("[Measures].[Twice]", "[Measures].[Units] * 2", 0);
        def.updateCalculatedMember("[Measures].[Thrice]", "[Measures].[Units] * 3", 0, 0);
        assertThrows(CubeException.InvalidCalculatedMemberIdentifier.class, () -> def.addCalculatedMember("[Measures].[Bad", "1", 0));
        assertThrows(CubeException.DuplicateMemberIdentifier.class, () -> def.addCalculatedMember("[Measures].[Thrice]", "1", 0));
        assertThrows(CubeException.CalculatedMemberNameException.class, () -> def.removeCalculatedMember("[Measures].[Twice]"));
        ArrayList messages = new ArrayList();
        // messages is used as the failure text, so any integrity messages are shown if the check
        // fails.
        assertTrue(messages.toString(), def.checkIntegrity(messages));

        runner.startCube(def);
        // Thrice prints as a decimal, for example 168 * 3 = 504.0, while Units prints as a whole
        // number.
        assertEquals("         | Units | Thrice\n"
                   + "New York | 168   | 504.0\n"
                   + "Boston   | 189   | 567.0\n"
                   + "Denver   | 64    | 192.0\n", grid(runner, "SELECT {[Measures].[Units], [Measures].[Thrice]} ON COLUMNS, [Store].[City].Members ON ROWS FROM [Built]"));

        def.removeCalculatedMember("[Measures].[Thrice]");
        assertEquals(0, def.getCalculatedMembers().length);

        // Saving to a properties file and loading it back must give the same property map.
        File file = File.createTempFile("built", ".properties");
        file.deleteOnExit();
        def.saveCubeDefinitionInPropertiesFile(file);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        assertEquals(def.getProperties().getImmutableMap(), new CubeDefinition(CubePropertyMap.fromMap(props)).getProperties().getImmutableMap());
    }

    @Test
    public void migratesOlderDefinitionsIntoOnesThatStart() throws Exception {
        CubeRunner runner = SampleCube.started();
        // The sample cube's own output is the target each migrated definition must reproduce.
        String expected = grid(runner, UNITS_BY_CITY + "[Sales]");
        // 1.0.0: measure columns, levels by table and column, the fact join from a normalized level's keys
        Properties v1 = new Properties();
        // After loading, level 2 reports two level keys, and checkIntegrity passes with null in
        // place of a message list.
        v1.load(new StringReader("Version=1.0.0 Build 0\nName=Old\nCubeEnabled=true\nFactTableName=SALES_FACT\n"
            + "NumMeasureColumns=1\nMeasure0.MeasureName=Units\nMeasure0.Expression=UNITS\nMeasure0.AggregateFunction=SUM\n"
            + "NumDimensions=1\nDimension0.DimensionName=Store\nDimension0.NumLevels=3\nDimension0.Level0.LevelName=Store\n"
            + "Dimension0.Level1.LevelName=Region\nDimension0.Level1.LevelTableName=STORE\nDimension0.Level1.LevelColumnName=REGION\n"
            + "Dimension0.Level2.LevelName=City\nDimension0.Level2.LevelTableName=STORE\nDimension0.Level2.LevelColumnName=CITY\n"
            + "Dimension0.Level2.IsNormalized=true\nDimension0.Level2.NumNormKeyColumns=1\n"
            + "Dimension0.Level2.NormKey0.PrimaryKeyColumn=STORE_ID\nDimension0.Level2.NormKey0.ForeignKeyColumn=STORE_ID\n"));
        CubeDefinition old = new CubeDefinition(CubePropertyMap.fromMap(v1));
        assertTrue(old.checkIntegrity(null));
        assertEquals(2, old.getDimension(0).getLevel(2).getNumLevelKeys());
        runner.startCube(old);
        assertEquals(expected, grid(runner, UNITS_BY_CITY + "[Old]"));

        // 2.x: no level keys; they are derived from the expressions of the levels above
        Properties v2 = new Properties();
        try (FileInputStream in = new FileInputStream(SampleCube.DEFINITION)) {
            v2.load(in);
        }
        // Each key whose lower-cased name contains levelkey is removed and the version is set to
        // 2.1; the migrated map must then equal, entry for entry, the map of the running sample
        // cube's definition.
        for (Iterator i = v2.keySet().iterator(); i.hasNext();)
            if (i.next().toString().toLowerCase().contains("levelkey"))
                i.remove();
        v2.setProperty("Version", "2.1");
        CubeDefinition migrated = new CubeDefinition(CubePropertyMap.fromMap(v2));
        assertEquals(runner.getCube("Sales").getCubeDefinition().getProperties().getImmutableMap(), migrated.getProperties().getImmutableMap());
    }

    @Test
    public void stopsStartsRebuildsClearsAndDisablesACube() throws Exception {
        CubeRunner runner = SampleCube.started();
        CubeInstance cube = runner.getCube("Sales");
        String query = UNITS_BY_CITY + "[Sales]";
        String expected = grid(runner, query);
        assertEquals(CubeInstance.RUNNING, cube.getState());
        assertEquals(CubeInstance.getStateAsString(CubeInstance.RUNNING), cube.getStatus());
        // rebuild and emptycache on a running cube must leave query results unchanged.
        cube.rebuild();
        cube.emptycache();
        assertEquals(expected, grid(runner, query));

        cube.stop();
        assertEquals(CubeInstance.STOPPED, cube.getState());
        assertFalse(cube.getStatus().equals(CubeInstance.getStateAsString(CubeInstance.RUNNING)));
        // Once the cube is stopped, queries fail with CubeIsNotLoadedException, rebuild and
        // emptycache are refused, and a second stop does not throw.
        assertThrows(CubeException.CubeIsNotLoadedException.class, () -> runner.execute(query));
        assertThrows(CubeException.InvalidCubeStateForRebuildException.class, cube::rebuild);
        assertThrows(CubeException.UnableToClearCache.class, cube::emptycache);
        cube.stop();

        cube.start();
        assertEquals(expected, grid(runner, query));
        cube.stop();
        // Disabling a stopped cube puts it in DISABLED; start then throws and leaves that state as
        // it was.
        cube.setCubeEnabled(false);
        assertEquals(CubeInstance.DISABLED, cube.getState());
        assertThrows(CubeException.CubeDisabledException.class, cube::start);
        assertEquals(CubeInstance.DISABLED, cube.getState());
    }

    @Test
    public void logsQueryStatisticsAndGeneratedSQLAsMdxConfigSays() throws Exception {
        // With STATS_LEVEL=FULL each query writes one "Query stats for" block to standard error,
        // and DEBUG_SQL names the file that receives the generated SQL.
        File home = Files.createTempDirectory("mdxhome").toFile();
        File sql = new File(home, "sql.log");
        Files.write(new File(home, "mdx.config").toPath(), ("STATS_LEVEL=FULL\nDEBUG_SQL=" + sql.getPath() + "\n").getBytes());
        // mdx.config is read once per JVM: forget what earlier tests read, and what this one reads
        Field cached = MDXConfig.class.getDeclaredField("configProperties");
        cached.setAccessible(true);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setProperty("project.home", home.getPath() + "/");
        cached.set(null, null);
        try {
            CubeRunner runner = SampleCube.started();
            // Standard error is captured only after the cube has started, so only the two queries'
            // output is counted.
            System.setErr(new PrintStream(log, true));
            runner.execute(UNITS_BY_CITY + "[Sales]");
            runner.execute("SELECT {[Measures].[Amount]} ON COLUMNS FROM [Sales]");
        } finally {
            // Restores standard error and the property, clears the cache again, and closes and
            // drops the SQL log stream so later tests neither log there nor keep the file open.
            System.setErr(err);
            System.clearProperty("project.home");
            cached.set(null, null);
            MDXConfig.sqlOut.close();
            MDXConfig.sqlOut = null;
        }
        String text = log.toString();
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of occurrences: two queries give two blocks.
        assertEquals(text, 2, text.split("Query stats for ", -1).length - 1);
        String logged = new String(Files.readAllBytes(sql.toPath()));
        // The SQL log must name the fact table, and the AMOUNT column that the second query needs.
        assertTrue(logged, logged.contains("SALES_FACT") && logged.contains("AMOUNT"));
    }
}
