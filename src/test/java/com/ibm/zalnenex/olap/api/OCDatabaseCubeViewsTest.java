/*
 * Runs the metadata API's import, export, save, validate and translate calls against databases
 * prepared by CubeViewsDatabase. Each test uses its own database name, so no test sees another's
 * catalog. Within a test, changes are committed or saved before a new OCDatabase is opened and
 * refreshed, so each check reads back what reached the catalog rather than what is still held in
 * memory.
 */
package com.ibm.zalnenex.olap.api;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** The metadata API's jobs against the DB2 Cube Views stand-in (stubs/). */
public class OCDatabaseCubeViewsTest {

    /**
     * Looks up a cube by name in schema PUBLIC; the tests read a null result as proof that the
     * name is gone.
     */
    private static OCMetaObject cube(OCDatabase db, String name) {
        return db.find(name, "PUBLIC", OCMetaObject.Type.CUBE);
    }

    @Test
    public void importsAndReadsBack() throws Exception {
        CubeViewsDatabase.create("IMPORT", true);
        OCDatabase db = new OCDatabase("IMPORT", "", "");
        db.importObjectsFromString(CubeViewsDatabase.sample(), "IMPORT", true);
        // Right after the first import the cube is reported as new; the same import after clear,
        // further down, must report it as existing.
        assertEquals(OCObject.NEW_OBJECT, cube(db, "Sales").getImportStatus());
        db.commitAuroraCatalogConnection();

        // Reads the catalog again after the commit, so the create time and cube model checked next
        // come from the committed import.
        db.refresh();
        OCCube cube = (OCCube) cube(db, "Sales");
        assertNotNull(cube.getCreateTime());
        assertEquals("Sales model", cube.getCubeModel().getName());

        // DB2 8.2 (SQL08020) speaks XML version 8.2.0.1.0
        String all = new File("target/IMPORT-all.xml").getPath();
        // Both exports go under target/ and are read back as text: the full export must start its
        // first attribute right after the version attribute, and the one-cube export must also
        // carry the cube model that cube uses.
        db.exportAll(all, 0);
        assertTrue(OCDatabase.readStringFromFile(all).contains("version=\"8.2.0.1.0\"><attribute "));
        String one = new File("target/IMPORT-cube.xml").getPath();
        Vector objects = new Vector();
        objects.add(cube);
        db.export(objects, one, 0);
        String xml = OCDatabase.readStringFromFile(one);
        assertTrue(xml.contains("version=\"8.2.0.1.0\"") && xml.contains("<cubeModel ") && xml.contains("<cube "));

        db.clear();
        db.importObjectsFromString(CubeViewsDatabase.sample(), "IMPORT", true);
        assertEquals(OCObject.EXISTING_OBJECT, cube(db, "Sales").getImportStatus());
        // A truncated document must be rejected with an OCApiException carrying code 5005.
        try {
            db.importObjectsFromString("<olap:metadata", "IMPORT", false);
            fail();
        } catch (OCApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("error 5005: [OC5005]  The metadata is not a well-formed XML document"));
        }

        // the in-memory model, loaded from the file, into another database's catalog
        CubeViewsDatabase.create("INMEM", true);
        // This path first loads the file into memory and then writes those objects to the INMEM
        // catalog; a separate OCDatabase confirms the cube and its model arrived.
        OCDatabase mem = new OCDatabase("INMEM", "", "");
        mem.loadObjectsFromXMLFile("sample/sales-cubeviews.xml", true);
        mem.importInMemObjects("INMEM");
        mem.commitAuroraCatalogConnection();
        OCDatabase fresh = new OCDatabase("INMEM", "", "");
        fresh.refresh();
        assertEquals("Sales model", ((OCCube) cube(fresh, "Sales")).getCubeModel().getName());
    }

    @Test
    public void savesChanges() throws Exception {
        // withSample gives a catalog that already holds the committed sample, so this test starts
        // straight from refresh.
        CubeViewsDatabase.withSample("SAVE");
        OCDatabase db = new OCDatabase("SAVE", "", "");
        db.refresh();
        // A business-name change, a rename of the same cube and a new attribute on STORE.CITY are
        // all sent by one saveToDB2 call.
        cube(db, "Sales").setBusinessName("Sales cube");
        cube(db, "Sales").setName("Sales 2");
        OCColumn city = db.getSchema("PUBLIC").getTable("STORE").getColumn("CITY");
        OCAttribute attr = db.createAttribute("Store city", "PUBLIC", "Store city", "", city);
        db.saveToDB2();
        assertNotNull(attr.getCreateTime());   // from the describe after the save

        OCDatabase fresh = new OCDatabase("SAVE", "", "");
        fresh.refresh();
        // The old name must be gone, and the business name must have survived the rename.
        assertNull(cube(fresh, "Sales"));
        assertEquals("Sales cube", cube(fresh, "Sales 2").getBusinessName());
        // The drop goes through saveAllToDB2; a third reader checks that the attribute is gone
        // while the renamed cube remains.
        fresh.drop(fresh.find("Store city", "PUBLIC", OCMetaObject.Type.ATTRIBUTE));
        fresh.saveAllToDB2();

        OCDatabase third = new OCDatabase("SAVE", "", "");
        third.refresh();
        assertNull(third.find("Store city", "PUBLIC", OCMetaObject.Type.ATTRIBUTE));
        assertNotNull(cube(third, "Sales 2"));
    }

    @Test
    public void validatesAndTranslates() throws Exception {
        CubeViewsDatabase.withSample("VALIDATE");
        OCDatabase db = new OCDatabase("VALIDATE", "", "");
        db.refresh();
        // An empty result means no messages for the sample cube model; translating the sample file
        // must give back its text unchanged.
        assertEquals(0, db.validateMetaObjectForOpt(db.find("Sales model", "PUBLIC", OCMetaObject.Type.CUBE_MODEL)).size());
        String file = "sample/sales-cubeviews.xml";
        assertEquals(OCDatabase.readStringFromFile(file), db.translate(file));
    }
}
