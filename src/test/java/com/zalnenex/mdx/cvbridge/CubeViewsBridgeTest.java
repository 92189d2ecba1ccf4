/*
 * Runs the bridge's listing, conversion, linking and refusal paths against sample databases built
 * by CubeViewsDatabase, each created under its own name. host resets the repository factory and
 * installs a fresh runner for the URL, and bridge does this before opening the JDBC connection it
 * passes to CubeViewsBridge. columns joins the member names on the first axis of a query's grid.
 * The linked test shows measure names following a business-name change once the cube is rebuilt.
 */
package com.zalnenex.mdx.cvbridge;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import com.ibm.zalnenex.olap.api.CubeViewsDatabase;
import com.ibm.zalnenex.olap.api.OCDatabase;
import com.ibm.zalnenex.olap.api.OCMetaObject;
import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.CubePropertyMap;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.CubeRunner;

/** The Cube Views bridge's jobs against the DB2 Cube Views stand-in (stubs/). */
public class CubeViewsBridgeTest {

    /**
     * The reset comes before initInstance, so this test's runner replaces whatever an earlier test
     * installed.
     */
    private static CubeRunner host(String url) {
        CubeRepositoryFactory.reset();
        CubeRunner runner = new CubeRunner(url);
        CubeRepositoryFactory.initInstance(runner);
        return runner;
    }

    private static CubeViewsBridge bridge(String url) throws Exception {
        host(url);
        return new CubeViewsBridge(DriverManager.getConnection(url));
    }

    /**
     * Each name is followed by a ';', so two measures give "Units;Amount;".
     */
    private static String columns(CubeRunner runner, String mdx) throws Exception {
        CubeRunner.Grid grid = runner.execute(mdx);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < grid.axes[0].length; i++)
            b.append(CubeRunner.Grid.name(grid.axes[0][i])).append(';');
        return b.toString();
    }

    @Test
    public void listsTheCubes() throws Exception {
        DB2CubeViewsCubeModel[] models = bridge(CubeViewsDatabase.withSample("LIST")).getCubes();
        assertEquals(1, models.length);
        assertEquals("Sales model", models[0].getName());
        assertEquals("PUBLIC.Sales", models[0].getCubes()[0].getSchema() + "." + models[0].getCubes()[0].getName());
    }

    @Test
    public void convertsACube() throws Exception {
        CubeViewsBridge bridge = bridge(CubeViewsDatabase.withSample("CONVERT"));
        // The three-argument convert returns a new definition whose measure list and model name
        // come from Cube Views.
        CubeDefinition def = bridge.convert("PUBLIC", "Sales", true);
        assertEquals("[Units, Amount]", Arrays.asList(def.getMeasureList()).toString());
        assertEquals("Sales model", def.getCubeViewsCubeModelName());
        CubeDefinition plain = new CubeDefinition();
        // The six-argument form fills the definition it is given; with these flag values three
        // dimensions are filled in while the Cube Views cube name stays unset.
        bridge.convert("PUBLIC", "Sales", plain, true, true, false);
        assertEquals(3, plain.getNumDimensions());
        assertNull(plain.getCubeViewsCubeName());
    }

    @Test
    public void linkedCubeFollowsCubeViews() throws Exception {
        String url = CubeViewsDatabase.withSample("LINKED");
        CubeRunner runner = host(url);
        Properties props = new Properties();
        props.load(new FileInputStream("sample/sales.properties"));
        // The properties rename the measure to Quantity and drop the calculated members, yet the
        // query lists Units and Amount, so a linked cube takes its measures from Cube Views.
        props.setProperty("Measure0.MeasureName", "Quantity");
        props.setProperty("NumCalculatedMembers", "0");
        props.setProperty(CubeDefinition.PROP_DB2CUBEVIEWSISLINKED, "true");
        props.setProperty(CubeDefinition.PROP_DB2CUBEVIEWSCUBESCHEMA, "PUBLIC");
        props.setProperty(CubeDefinition.PROP_DB2CUBEVIEWSCUBENAME, "Sales");
        CubeInstance cube = runner.startCube(new CubeDefinition(CubePropertyMap.fromMap(props)));
        String mdx = "SELECT [Measures].Members ON COLUMNS FROM [Sales]";
        assertEquals("Units;Amount;", columns(runner, mdx));

        // The business name is changed and saved through the metadata API, and rebuild then brings
        // the new name into the running cube.
        OCDatabase db = new OCDatabase("LINKED", "", "");
        db.refresh();
        db.find("Units", "PUBLIC", OCMetaObject.Type.MEASURE).setBusinessName("Unit count");
        db.saveToDB2();
        cube.rebuild();
        assertEquals("Unit count;Amount;", columns(runner, mdx));
    }

    @Test
    public void refusesWhatCubeViewsCannotServe() throws Exception {
        host("jdbc:h2:mem:");
        try {
            new CubeViewsBridge(DriverManager.getConnection("jdbc:h2:mem:"));   // H2 2.3: below DB2 8
            fail();
        } catch (CubeException.DatabaseNotSupported e) {
        }
        try {
            // A database created without Cube Views enabled is refused when cubes are listed.
            bridge(CubeViewsDatabase.create("NOCV", false)).getCubes();
            fail();
        } catch (CubeException.DatabaseNotCubeViewsEnabled e) {
        }
        try {
            // Converting a cube the sample does not define raises CubeViewsCubeNotExistException.
            bridge(CubeViewsDatabase.withSample("MISSING")).convert("PUBLIC", "Returns", true);
            fail();
        } catch (CubeException.CubeViewsCubeNotExistException e) {
        }
    }
}
