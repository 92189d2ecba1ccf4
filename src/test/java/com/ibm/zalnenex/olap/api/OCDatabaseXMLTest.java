/*
 * Tests the OLAP metadata model of OCDatabase by a round trip through XML and by building objects
 * with its create factories. The first test loads a sample document, writes it out, and loads that
 * output into a fresh database through reloaded. It checks the reloaded object lists, the nested
 * cube structure and a join predicate, then compares both writes through written. The second test
 * builds a store dimension and a sales cube from the bottom up, each factory taking objects made
 * before it. It then checks fragments of the metadata XML and of the current-request XML, a
 * refused drop, and a reload.
 */
package com.ibm.zalnenex.olap.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Cube Views metadata without a database: loaded from and written to XML, and built with the factories. */
public class OCDatabaseXMLTest {

    /**
     * Wraps the arguments in a raw Vector, the collection type the factories here take; v() gives
     * an empty one.
     */
    private static Vector v(Object... objects) {
        return new Vector(Arrays.asList(objects));
    }

    /** The XML the database writes, on one line and without schema, business name and comments. */
    private static String written(OCDatabase db, boolean current) throws Exception {
        File file = File.createTempFile("metadata", ".xml");
        // The file is removed only when the JVM exits, so each call leaves a temp file until the
        // test run ends.
        file.deleteOnExit();
        // With current true the output comes from getCurrentXML, which the second test expects to
        // wrap the metadata in a create element; with false it is the plain metadata.
        if (current)
            db.getCurrentXML(file.getPath());
        else
            db.getMetadataXML(file.getPath());
        // The first replaceAll removes each schema, businessName and comments attribute with its
        // leading space. The second turns every run of whitespace into one space, so a line break
        // plus indentation between two tags becomes " " and the contains checks can match one-line
        // fragments.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8")
            .replaceAll(" (schema|businessName|comments)=\"[^\"]*\"", "").replaceAll("\\s+", " ");
    }

    /** A new database loaded from the XML the given one writes. */
    private static OCDatabase reloaded(OCDatabase db) throws Exception {
        File file = File.createTempFile("metadata", ".xml");
        file.deleteOnExit();
        // The metadata form, not the current-request form, is what gets loaded back.
        db.getMetadataXML(file.getPath());
        // A fresh database, so every object it holds comes only from the written file.
        OCDatabase again = new OCDatabase();
        again.loadObjectsFromXMLFile(file.getPath(), true);
        return again;
    }

    @Test
    public void loadsTheSampleDocumentAndWritesItBack() throws Exception {
        OCDatabase db = new OCDatabase();
        // The relative path is resolved against the working directory, so the test must run from
        // the directory holding sample/.
        db.loadObjectsFromXMLFile("sample/sales-cubeviews.xml", true);
        OCDatabase again = reloaded(db);

        assertEquals("[Sales]", again.getCubes().toString());
        assertEquals("[Sales model]", again.getCubeModels().toString());
        assertEquals("[Time, Product, Store]", again.getDimensions().toString());
        assertEquals("[Units, Amount]", again.getMeasures().toString());
        assertEquals("[Time join, Product join, Store join]", again.getJoins().toString());
        // Attributes are compared with the source database rather than a literal list, so this
        // holds for any sample content as long as the round trip keeps names and order.
        assertEquals(db.getAttributes().toString(), again.getAttributes().toString());
        OCCube cube = (OCCube) again.getCubes().get(0);
        assertEquals("[Time, Product, Store]", cube.getCubeDimensions().toString());
        assertEquals("[Units, Amount]", cube.getCubeFacts().getMeasures().toString());
        // Cube dimension 0 is Time, per the check above; index 2 picks the third cube level, and
        // its underlying OCLevel is expected to be Month, keyed by Year, Quarter and Month.
        OCLevel month = (OCLevel) ((OCCubeLevel) ((OCCubeDimension) cube.getCubeDimensions().get(0))
            .getCubeHierarchy().getCubeLevels().get(2)).getLevel();
        assertEquals("[Year, Quarter, Month]", month.getLevelKeyAttributes().toString());
        // The expected text shows the predicate with the two join columns replaced by the
        // placeholders $$1 and $$2.
        assertEquals("{$$1} = {$$2}", ((OCJoin) again.getJoins().get(0)).getPredicateTemplateAndColumnRefs(new Vector()));
        // Comparing the normalized writes of source and reload checks that load-then-write drops
        // or reorders nothing that is written.
        assertEquals(written(db, false), written(again, false));
    }

    @Test
    public void writesWhatTheFactoriesWerePassed() throws Exception {
        OCDatabase db = new OCDatabase();
        // One schema string for every object; written strips schema attributes, so it never
        // appears in the checks.
        String s = "PUBLIC";
        // Each virtual column is given as column, table, schema; factId points at the fact table's
        // STORE_ID so the join below can pair it with the store key.
        OCAttribute id = db.createAttribute("Store ID", s, "", "", db.createVirtualColumn("STORE_ID", "STORE", s));
        OCAttribute region = db.createAttribute("Region", s, "", "", db.createVirtualColumn("REGION", "STORE", s));
        OCAttribute city = db.createAttribute("City", s, "", "", db.createVirtualColumn("CITY", "STORE", s));
        OCAttribute factId = db.createAttribute("Fact store ID", s, "", "", db.createVirtualColumn("STORE_ID", "SALES_FACT", s));
        OCMeasure units = db.createMeasure("Units", s, "", "", db.createVirtualColumn("UNITS", "SALES_FACT", s), "SUM");
        // An inner, one-to-many join of id on the left with factId on the right, by equality.
        OCJoin join = db.createJoin("Store join", s, "", "", OCJoin.Type.INNER, OCJoin.Cardinality.CARD_1N,
            OCAttributeJoin.Operator.EQUALS, id, factId);
        // This relationship references Region, which is why drop(region) fails further down.
        db.createAttributeRelationship("City region", s, "", "", city, region,
            OCAttributeRelationship.Type.ASSOCIATED, OCAttributeRelationship.Cardinality.CARD_N1, true);
        // Measures, two empty vectors, then the default measure; the check on the facts XML shows
        // the empty vectors write nothing.
        OCFacts facts = db.createFacts("Sales facts", s, "", "", v(units), v(), v(), units);
        // The key order region then city is kept in the written levelKeyRef order, city is the
        // default attribute, id a related one, and false is written as funcDep="no".
        OCLevel level = db.createLevel("City", s, "", "", v(region, city), city, v(id), v(), "regular", false);
        OCHierarchy hier = db.createHierarchy("Stores", s, "", "", OCHierarchy.Type.BALANCED,
            OCHierarchy.Deployment.STANDARD, v(level), true, "All stores");
        OCDimension dim = db.createDimension("Store", s, "", "", OCDimension.Type.REGULAR, v(id, city), v(join), v(hier), v(level));
        OCCubeModel model = db.createCubeModel("Sales model", s, "", "");
        // Each cube-side object wraps its dimension-side counterpart, so they are built upward:
        // cube level, cube hierarchy, cube dimension, cube facts, then the cube.
        OCCubeLevel cubeLevel = db.createCubeLevel("City", s, "", "", v(id), level);
        OCCubeHierarchy cubeHier = db.createCubeHierarchy("Stores", s, "", "", v(cubeLevel), hier);
        OCCubeDimension cubeDim = db.createCubeDimension("Store", s, "", "", cubeHier, dim);
        OCCubeFacts cubeFacts = db.createCubeFacts("Sales facts", s, "", "", v(units), facts, units);
        db.createCube("Sales", s, "", "", cubeFacts, v(cubeDim), v(), OCCube.QueryType.REPORT, model);
        // With a null type the dimension is written with its name alone, as the first check below
        // expects.
        db.createDimension("Untyped", s, "", "", null, v(), v(), v(), v());

        String xml = written(db, false);
        assertTrue(xml, xml.contains("<dimension name=\"Untyped\">"));
        assertTrue(xml, xml.contains("<attributeRelationship name=\"City region\" type=\"associated\" cardinality=\"n:1\" functionalDependency=\"yes\">"
            + " <leftAttributeRef name=\"City\"/> <rightAttributeRef name=\"Region\"/> </attributeRelationship>"));
        assertTrue(xml, xml.contains("<level name=\"City\" funcDep=\"no\" type=\"regular\"> <levelKeyRef name=\"Region\"/> <levelKeyRef name=\"City\"/>"
            + " <defaultAttributeRef name=\"City\"/> <relatedAttributeRef name=\"Store ID\"/> </level>"));
        assertTrue(xml, xml.contains("<hierarchy name=\"Stores\" type=\"balanced\" deployment=\"standard\" hasAllLevel=\"yes\" allMemberName=\"All stores\">"
            + " <levelRef name=\"City\"/> </hierarchy>"));
        assertTrue(xml, xml.contains("<dimension name=\"Store\" type=\"regular\"> <attributeRef name=\"Store ID\"/> <attributeRef name=\"City\"/>"));
        assertTrue(xml, xml.contains("<joinRef name=\"Store join\"/> <hierarchyRef name=\"Stores\"/> <levelRef name=\"City\"/> </dimension>"));
        assertTrue(xml, xml.contains("<facts name=\"Sales facts\"> <measureRef name=\"Units\"/> <defaultMeasureRef name=\"Units\"/> </facts>"));
        assertTrue(xml, xml.contains("<cubeFacts name=\"Sales facts\"> <measureRef name=\"Units\"/> <factsRef name=\"Sales facts\"/>"
            + " <defaultMeasureRef name=\"Units\"/> </cubeFacts>"));
        assertTrue(xml, xml.contains("<cube name=\"Sales\"> <cubeModelRef name=\"Sales model\"/> <cubeFactsRef name=\"Sales facts\"/>"
            + " <cubeDimensionRef name=\"Store\"/> <optimizationSlice type=\"report\">"));
        // The current-request form is checked only for its create wrapper and for the cube inside
        // it.
        String requests = written(db, true);
        assertTrue(requests, requests.contains("<create> <olap:metadata xmlns:olap=\"http://www.ibm.com/olap\""));
        assertTrue(requests, requests.contains("<cube name=\"Sales\">"));
        try {
            // drop must throw OCException because the relationship still references Region; fail()
            // catches the case where it returns normally.
            db.drop(region);
            fail();
        } catch (OCException e) {
            assertEquals("The object Region cannot be dropped because the attribute relationship City region uses it.", e.getMessage());
        }
        // After the refused drop, both dimensions still write and reload, in creation order.
        assertEquals("[Store, Untyped]", reloaded(db).getDimensions().toString());
    }
}
