package com.ibm.zalnenex.olap.api;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** Test helper: the sample star schema in a new in-memory H2 database behind the DB2 Cube Views stand-in. */
public class CubeViewsDatabase {

    /** Points jdbc:db2:db at a new database with the sample star schema, enabled for Cube Views if asked; answers the URL. */
    public static String create(String db, boolean cubeViews) throws Exception {
        // Loading the driver class registers it with DriverManager, so the jdbc:db2: URL below
        // resolves.
        Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
        // This property maps jdbc:db2:<db> onto an H2 URL. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive after this connection closes, and NON_KEYWORDS lets the schema use YEAR
        // and MONTH as column names.
        System.setProperty("db2." + db, "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=YEAR,MONTH");
        try (Connection c = DriverManager.getConnection("jdbc:db2:" + db); Statement st = c.createStatement()) {
            st.execute("RUNSCRIPT FROM 'sample/sales.sql'");
            // The Cube Views catalog is created only when asked, so callers can also get a bare
            // star schema.
            if (cubeViews)
                st.execute("RUNSCRIPT FROM 'stubs/src/db2info/db2mdapi.sql'");
        }
        return "jdbc:db2:" + db;
    }

    /** The sample's Cube Views metadata (cube model and cube PUBLIC.Sales). */
    public static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get("sample/sales-cubeviews.xml")), "UTF-8");
    }

    /** A new database holding the sample's metadata, imported through the stand-in. */
    public static String withSample(String db) throws Exception {
        String url = create(db, true);
        OCDatabase database = new OCDatabase(db, "", "");
        database.importObjectsFromString(sample(), db, false);
        // Committed so that the new OCDatabase objects the tests open on this name read the
        // imported metadata.
        database.commitAuroraCatalogConnection();
        return url;
    }
}
