/*
 * Runs MDX statements from the command line against cubes it starts itself. The class acts as the
 * engine's ICubeRepository: main registers it with CubeRepositoryFactory, starts one cube per
 * definition file, then reads standard input. Each statement is compiled by MDXCompiler and
 * executed into a Grid, which gathers the axes and cells through its ICubeResultSet callbacks and
 * prints them as text. Cubes are looked up by name, ignoring case, and each getConnection call
 * opens a new JDBC connection to the URL given at startup.
 */
package com.zalnenex.mdx;

import com.zalnenex.mdx.compiler.MDXCompiler;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.executor.ExecutionContext;
import com.zalnenex.mdx.sql.IJDBCConnection;
import com.zalnenex.mdx.sql.JDBCConnectionWrapper;
import com.zalnenex.mdx.util.CubeLockManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * Plays the host of the engine: hands it this ICubeRepository, starts the cubes
 * of the given definition files and answers the MDX statements read from standard
 * input, each ended by ';', as grids.
 *
 * Usage: CubeRunner jdbcUrl definition.properties...
 */
public class CubeRunner implements ICubeRepository {

    private final String mUrl;
    /**
     * Keys are the cube names upper-cased with Locale.ROOT, so getCube matches any case; starting
     * a second cube of the same name replaces the first in this map.
     */
    private final HashMap mCubes = new HashMap();

    public CubeRunner(String url) {
        mUrl = url;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CubeRunner jdbcUrl definition.properties...");
            System.exit(2);
        }
        CubeRunner runner = new CubeRunner(args[0]);
        CubeRepositoryFactory.initInstance(runner);
        for (int i = 1; i < args.length; i++)
            runner.startCube(new File(args[i]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        StringBuffer stmt = new StringBuffer();
        // The loop runs while lines remain or unsent text is buffered, so a last statement without
        // ';' still runs at end of input; for example "SELECT ... FROM [C]" followed by EOF
        // arrives here with line null, skips the continue and is queried.
        for (String line = in.readLine(); line != null || stmt.toString().trim().length() > 0; line = in.readLine()) {
            if (line != null)
                stmt.append(line).append('\n');
            String text = stmt.toString().trim();
            // A statement ends only when the trimmed buffer ends with ';', so a ';' inside a line
            // does not split it: "a; b;" on one line is sent as the single text "a; b".
            if (line != null && !text.endsWith(";"))
                continue;
            stmt.setLength(0);
            // Only the final ';' is dropped; text flushed at end of input may have none.
            if (text.endsWith(";"))
                text = text.substring(0, text.length() - 1);
            // A lone ";" or blank leftover gives empty text and is skipped.
            if (text.length() > 0)
                runner.query(text, System.out);
            // Stops once the leftover text at end of input has been handled.
            if (line == null)
                break;
        }
    }

    public CubeInstance startCube(File definitionFile) throws IOException, CubeException, InterruptedException {
        Properties props = new Properties();
        // The stream is closed in finally even when load fails.
        FileInputStream in = new FileInputStream(definitionFile);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return startCube(new CubeDefinition(CubePropertyMap.fromMap(props)));
    }

    public CubeInstance startCube(CubeDefinition definition) throws CubeException, InterruptedException {
        CubeInstance cube = new CubeInstance(this, definition);
        // The cube enters the map before start() runs, so it stays registered even if start
        // throws.
        mCubes.put(cube.getName().toUpperCase(Locale.ROOT), cube);
        cube.start();
        return cube;
    }

    /** Compiles and executes one statement into a new grid. */
    public Grid execute(String mdx) throws CubeException {
        Grid grid = new Grid();
        ExecutionContext context = new ExecutionContext(null);
        // The same context is used for compiling and executing; results reach the grid through
        // setMetaData and setResultValue.
        new MDXCompiler(mdx).Compile(context).execute(context, grid);
        return grid;
    }

    /** Executes one statement and prints its grid, or the error's message. */
    public void query(String mdx, PrintStream out) {
        // Only CubeException is caught; any other exception propagates out of main and ends the
        // run.
        try {
            execute(mdx).print(out);
        } catch (CubeException e) {
            out.println(e.getLocalizedMessage());
        }
    }

    public ILockManager getLockManager(CubeInstance cube) {
        // Each call returns a separate CubeLockManager instance.
        return new CubeLockManager();
    }

    public boolean canLoadMoreCubes() {
        return true;
    }

    public int getMaxCubes() {
        return Integer.MAX_VALUE;
    }

    public void logMessage(int level, String message) {
        // The level is ignored; every message goes to standard error.
        System.err.println(message);
    }

    public void logMessage(int level, String message, Throwable t) {
        System.err.println(message + (t == null ? "" : " (" + t + ")"));
    }

    public CubeInstance getCube(String name) throws CubeException.NoSuchCubeException {
        CubeInstance cube = (CubeInstance) mCubes.get(name.toUpperCase(Locale.ROOT)); // cube names ignore case, as MDXQueryValidator compares them
        if (cube == null)
            throw new CubeException.NoSuchCubeException(name);
        return cube;
    }

    public IJDBCConnection getConnection(CubeInstance cube) throws CubeException {
        try {
            // A new connection is opened on every call; its SQLException is wrapped in
            // CubeException.SQLException.
            return new JDBCConnectionWrapper(DriverManager.getConnection(mUrl));
        } catch (java.sql.SQLException e) {
            throw new CubeException.SQLException(e);
        }
    }

    public boolean canAccessCube(CubeInstance cube, Object cma) {
        return true;
    }

    public File getMemberCacheRootDir() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "mdx-member-cache");
        // Creates the directory under java.io.tmpdir on each call if it is missing; the mkdirs
        // result is ignored.
        dir.mkdirs();
        return dir;
    }

    public Locale getServerLocale() {
        return Locale.getDefault();
    }

    /** The host's result set: keeps the axes and the cells, and prints them as a grid. */
    public static class Grid implements ICubeResultSet {
        /**
         * Stays null until setMetaData; print then treats the result as having no axes.
         */
        public IAxisTuple[][] axes;
        /**
         * Keyed by key(coords); a missing key means an empty cell.
         */
        public HashMap cells = new HashMap();
        public PropertyName[] props;

        public void setResultValue(int[] coords, Object value) {
            cells.put(key(coords), value);
        }

        /**
         * Accepts a result of any size.
         */
        public void checkResultSetSize(IAxisTuple[][] axisCoords) {
        }

        public void setMetaData(CubeInstance cube, IAxisTuple[][] axisCoords,
                                IAxisTuple cellPropertiesCoordinate, PropertyName[] props) {
            axes = axisCoords;
            this.props = props;
        }

        /** The cell at the given axis positions, or null when it is empty. */
        public Object cell(int[] coords) {
            return cells.get(key(coords));
        }

        private static String key(int[] coords) {
            // Each coordinate is followed by ',', e.g. {2, 0} gives "2,0,", so different
            // coordinate arrays never share a key; an empty array gives "".
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < coords.length; i++)
                b.append(coords[i]).append(',');
            return b.toString();
        }

        public static String name(IAxisTuple tuple) {
            return name(tuple, null);
        }

        /** The tuple's member names, each followed by its values of the requested properties in parentheses. */
        public static String name(IAxisTuple tuple, PropertyName[] props) {
            DimMember[] members = tuple.getDimMembers();
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < members.length; i++) {
                b.append(i > 0 ? " / " : "").append(members[i].getName());
                for (int p = 0; props != null && p < props.length; p++)
                    if (props[p].getLevel() == members[i].getLevel()) {
                        int index = Arrays.asList(members[i].getLevel().getPropertyNames()).indexOf(props[p].getName());
                        Object[] values = members[i].getPropertyValues();
                        b.append(" (").append(index < values.length ? values[index] : "").append(')');
                    }
            }
            return b.toString();
        }

        public void print(PrintStream out) {
            // Axis 0 gives the columns and axis 1 the rows (1 each when absent), and the product
            // of all further axis lengths gives the pages. For example, lengths 3, 2, 2 and 4 give
            // 8 pages of 3 columns by 2 rows; an empty page axis gives 0 pages and prints nothing.
            int n = axes == null ? 0 : axes.length;
            int columns = n > 0 ? axes[0].length : 1;
            int rows = n > 1 ? axes[1].length : 1;
            int pages = 1;
            for (int a = 2; a < n; a++)
                pages *= axes[a].length;
            for (int p = 0; p < pages; p++) {
                int[] coords = new int[n];
                StringBuffer page = new StringBuffer();
                // Decodes page number p into positions on axes n-1 down to 2, the last axis
                // varying fastest. For example, with axes 2 and 3 of lengths 2 and 4 and p = 5,
                // coords[3] = 5 % 4 = 1, rest becomes 1, and coords[2] = 1 % 2 = 1. The insert at
                // position 0 keeps the header in axis order.
                for (int a = n - 1, rest = p; a >= 2; rest /= axes[a].length, a--) {
                    coords[a] = rest % axes[a].length;
                    page.insert(0, " " + name(axes[a][coords[a]], props));
                }
                // A page header appears only when there are more than two axes.
                if (page.length() > 0)
                    out.println("--" + page);
                // Row 0 holds the column headers and column 0 the row headers; with no axes this
                // is a 2 by 2 grid whose single cell is looked up with the empty key.
                String[][] grid = new String[rows + 1][columns + 1];
                grid[0][0] = "";
                for (int c = 0; c < columns; c++)
                    grid[0][c + 1] = n > 0 ? name(axes[0][c], props) : "";
                for (int r = 0; r < rows; r++) {
                    grid[r + 1][0] = n > 1 ? name(axes[1][r], props) : "";
                    for (int c = 0; c < columns; c++) {
                        // The page axis positions set above remain in coords; only the first two
                        // are overwritten per cell.
                        if (n > 0) coords[0] = c;
                        if (n > 1) coords[1] = r;
                        Object value = cell(coords);
                        grid[r + 1][c + 1] = value == null ? "" : value.toString();
                    }
                }
                // Each column is as wide as its longest entry, header included.
                int[] width = new int[columns + 1];
                for (int r = 0; r <= rows; r++)
                    for (int c = 0; c <= columns; c++)
                        width[c] = Math.max(width[c], grid[r][c].length());
                for (int r = 0; r <= rows; r++) {
                    StringBuffer line = new StringBuffer();
                    for (int c = 0; c <= columns; c++) {
                        line.append(c > 0 ? " | " : "").append(grid[r][c]);
                        for (int k = grid[r][c].length(); k < width[c]; k++)
                            line.append(' ');
                    }
                    // Trailing padding of the last column is stripped from each line.
                    out.println(line.toString().replaceAll("\\s+$", ""));
                }
            }
        }
    }
}
