/*
 * Checks that options set in the cube definition's properties reach connection pooling, the
 * refresh schedule and MDX dimension properties. definition loads the sample properties file,
 * overrides the chosen keys and builds a CubeDefinition from them. sessions counts open database
 * sessions, so the pool tests can compare counts before and after. The tests start cubes on
 * runners from SampleCube, run a query, and then inspect sessions, statements, the refresh
 * calendar or the grid.
 */
package com.zalnenex.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.icu.util.Calendar;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.zalnenex.mdx.sql.IJDBCConnection;
import com.zalnenex.mdx.sql.JDBCConnectionWrapper;

/** Engine options of the cube definition on the jobs' paths: pooled connections, refresh schedule, dimension properties. */
public class EngineOptionsTest {

    /** The sample definition with the given option keys and values set. */
    static CubeDefinition definition(String... options) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(SampleCube.DEFINITION)) {
            props.load(in);
        }
        // Options alternate key and value, so an odd count throws on options[i + 1]; a later pair
        // overrides an earlier one and the file's value.
        for (int i = 0; i < options.length; i += 2)
            props.setProperty(options[i], options[i + 1]);
        return new CubeDefinition(CubePropertyMap.fromMap(props));
    }

    static int sessions(Connection c) throws Exception {
        // Counts every session the database lists, the caller's own included, so tests compare
        // counts taken on the same connection rather than absolute values.
        try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void stopClosesThePooledConnections() throws Exception {
        CubeRunner runner = SampleCube.runner();
        try (Connection c = DriverManager.getConnection(SampleCube.URL)) {
            int before = sessions(c);
            // Runs once with MaxConnectionsEnabled false and once true, each with at most 2
            // data-source connections; every round must open extra sessions while running and
            // return to the starting count once stopped.
            for (String both : new String[] { "false", "true" }) {
                CubeInstance cube = runner.startCube(definition("MaxDSConnectionsEnabled", "true", "MaxDSConnections", "2",
                        "MaxConnectionsEnabled", both));
                runner.execute("SELECT {[Measures].[Units]} ON COLUMNS FROM [Sales]");
                assertTrue(sessions(c) > before);
                cube.stop();
                assertEquals(CubeInstance.STOPPED, cube.getState());
                assertEquals(before, sessions(c));
            }
        }
    }

    @Test
    public void pooledConnectionsKeepNoStatementOpenAfterTheMemberCounts() throws Exception {
        // Its result is discarded; the recording runner built below is used instead.
        SampleCube.runner();
        final List<Statement> statements = new ArrayList<>();
        // Wraps each connection so every statement it hands out is recorded, letting the test
        // check afterwards that all of them were closed.
        CubeRunner runner = new CubeRunner(SampleCube.URL) {
            public IJDBCConnection getConnection(CubeInstance cube) throws CubeException {
                return new JDBCConnectionWrapper(super.getConnection(cube).getConnection()) {
                    public Statement getStatement() throws CubeException {
                        Statement statement = super.getStatement();
                        statements.add(statement);
                        return statement;
                    }
                };
            }
        };
        CubeRepositoryFactory.reset();
        CubeRepositoryFactory.initInstance(runner);
        CubeInstance cube = runner.startCube(definition("MaxDSConnectionsEnabled", "true", "MaxDSConnections", "3",
                "MaxMembersCacheSizeEnabled", "true", "MaxMembersCacheSize", "10"));
        // Listing every city member with a members cache of 10 must make at least one statement,
        // and each one made must be closed once the query returns.
        runner.execute("SELECT {[Measures].[Units]} ON COLUMNS, [Store].[City].Members ON ROWS FROM [Sales]");
        assertTrue(statements.size() > 0);
        for (Statement statement : statements)
            assertTrue(statement.isClosed());
        cube.stop();
    }

    @Test
    public void scheduledRefreshKeepsThePmHour() throws Exception {
        CubeRunner runner = SampleCube.runner();
        // schedule type, its key prefix, hour, AMPM (1 = PM) -> hour of day
        String[][] cases = { { "1", "Day", "3", "1", "15" }, { "2", "Week", "3", "1", "15" }, { "3", "Month", "3", "1", "15" },
                { "1", "Day", "12", "1", "12" }, { "1", "Day", "12", "0", "0" } };
        // For example {"1", "Day", "3", "1", "15"}: hour 3 with PM gives 15; hour 12 stays 12 with
        // PM and becomes 0 with AM, the two edge cases of the 12-hour clock.
        for (String[] c : cases) {
            CubeDefinition def = definition("ScheduleType", c[0], c[1] + "Hours", c[2], c[1] + "Minutes", "30", c[1] + "AMPM", c[3]);
            // The RefreshThread is built only to read the refreshCalendar it computes from the
            // definition; it is not started here.
            Calendar next = new RefreshThread(new CubeInstance(runner, def), def).refreshCalendar;
            assertEquals(String.join(" ", c), Integer.parseInt(c[4]), next.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, next.get(Calendar.MINUTE));
        }
    }

    @Test
    public void dimensionPropertiesReachTheHost() throws Exception {
        CubeRunner runner = SampleCube.started();
        CubeRunner.Grid grid = runner.execute("SELECT {[Measures].[Units]} ON COLUMNS, "
                + "[Store].[City].Members DIMENSION PROPERTIES [Store].[City].[Store Id] ON ROWS FROM [Sales]");
        // Exactly one property was requested, so grid.props holds one entry with its name.
        assertEquals(1, grid.props.length);
        assertEquals("Store Id", grid.props[0].getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        grid.print(new PrintStream(out, true));
        // The printed grid shows each property value in parentheses after the member name, here
        // Denver with 3.
        assertTrue(out.toString(), out.toString().contains("Denver (3)"));
    }
}
