package com.zalnenex.mdx;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.RunScript;

/** Test helper: the sample star schema in an in-memory H2 database, and a runner over it as the host. */
public class SampleCube {

    /**
     * DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive when its last connection closes, so
     * the script runs once per JVM. NON_KEYWORDS lets YEAR and MONTH be used as column names.
     */
    public static final String URL = "jdbc:h2:mem:sales;DB_CLOSE_DELAY=-1;NON_KEYWORDS=YEAR,MONTH";
    public static final File DEFINITION = new File("sample/sales.properties");
    private static boolean created;

    /** A new runner, installed as the repository, over the sample database. */
    public static synchronized CubeRunner runner() throws Exception {
        if (!created) {
            try (Connection c = DriverManager.getConnection(URL); FileReader script = new FileReader("sample/sales.sql")) {
                RunScript.execute(c, script);
            }
            created = true;
        }
        // The reset comes first, so every call installs its own new runner as the repository.
        CubeRepositoryFactory.reset();
        CubeRunner runner = new CubeRunner(URL);
        CubeRepositoryFactory.initInstance(runner);
        return runner;
    }

    /** A new runner with the sample cube started. */
    public static CubeRunner started() throws Exception {
        CubeRunner runner = runner();
        runner.startCube(DEFINITION);
        return runner;
    }
}
