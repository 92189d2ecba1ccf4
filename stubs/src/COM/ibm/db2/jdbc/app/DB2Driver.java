/*
 * Stand-in for the DB2 legacy app JDBC driver, COM.ibm.db2.jdbc.app.DB2Driver, on DB2 8.2 with
 * Cube Views, registered with DriverManager (also as a java.sql.Driver service, stubs/src/META-INF/services).
 * jdbc:db2:<db> opens the H2 database whose URL the system property db2.<db> names
 * (default jdbc:h2:./<db>, a file database in the working directory), dressed as DB2 8.2: its
 * DatabaseMetaData reports product version SQL08020, statements may end in FOR FETCH ONLY, the
 * SYSCAT catalog views the code queries are views over H2's INFORMATION_SCHEMA (made on connect),
 * and CALL db2info.MD_MESSAGE (?, ?, ?) calls the H2 alias DB2INFO.MD_MESSAGE (db2info.MdMessage,
 * registered by stubs/src/db2info/db2mdapi.sql) and hands its results out as parameters 2 and 3.
 * The caller's user and password are not checked; put H2 credentials in the URL when needed.
 */
package COM.ibm.db2.jdbc.app;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {

    static final String[] CATALOG = {
        "CREATE SCHEMA IF NOT EXISTS SYSCAT",
        "CREATE VIEW IF NOT EXISTS SYSCAT.PROCEDURES AS SELECT ROUTINE_SCHEMA PROCSCHEMA, ROUTINE_NAME PROCNAME FROM INFORMATION_SCHEMA.ROUTINES",
        "CREATE VIEW IF NOT EXISTS SYSCAT.SCHEMATA AS SELECT SCHEMA_NAME SCHEMANAME FROM INFORMATION_SCHEMA.SCHEMATA",
        "CREATE VIEW IF NOT EXISTS SYSCAT.SCHEMAAUTH AS SELECT SCHEMA_NAME SCHEMANAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME <> 'INFORMATION_SCHEMA'",
        "CREATE VIEW IF NOT EXISTS SYSCAT.TABLES AS SELECT TABLE_SCHEMA TABSCHEMA, TABLE_NAME TABNAME, CASE TABLE_TYPE WHEN 'VIEW' THEN 'V' ELSE 'T' END TYPE,"
            + " 'N' STATUS, CAST(NULL AS VARCHAR) BASE_TABSCHEMA, CAST(NULL AS VARCHAR) BASE_TABNAME FROM INFORMATION_SCHEMA.TABLES"
            + " UNION ALL SELECT SYNONYM_SCHEMA, SYNONYM_NAME, 'A', 'N', SYNONYM_FOR_SCHEMA, SYNONYM_FOR FROM INFORMATION_SCHEMA.SYNONYMS",
        "CREATE VIEW IF NOT EXISTS SYSCAT.COLUMNS AS SELECT TABLE_SCHEMA TABSCHEMA, TABLE_NAME TABNAME, COLUMN_NAME COLNAME, CASE DATA_TYPE"
            + " WHEN 'CHARACTER VARYING' THEN 'VARCHAR' WHEN 'NUMERIC' THEN 'DECIMAL' WHEN 'DOUBLE PRECISION' THEN 'DOUBLE' ELSE DATA_TYPE END TYPENAME,"
            + " 'SYSIBM' TYPESCHEMA, COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, 0) LENGTH, COALESCE(NUMERIC_SCALE, 0) SCALE,"
            + " CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END NULLS FROM INFORMATION_SCHEMA.COLUMNS",
        "CREATE VIEW IF NOT EXISTS SYSCAT.KEYCOLUSE AS SELECT TABLE_SCHEMA TABSCHEMA, TABLE_NAME TABNAME, COLUMN_NAME COLNAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE",
        "CREATE VIEW IF NOT EXISTS SYSCAT.DATATYPES AS SELECT DISTINCT TYPENAME, TYPESCHEMA FROM SYSCAT.COLUMNS",
        // H2 keeps all data in one store: no table spaces
        "CREATE VIEW IF NOT EXISTS SYSCAT.TABLESPACES AS SELECT CAST(NULL AS VARCHAR) TBSPACE, CAST(NULL AS CHAR) DATATYPE FROM SYSCAT.SCHEMATA WHERE FALSE",
    };

    static {
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String db = url.substring("jdbc:db2:".length());
        Connection h2 = DriverManager.getConnection(System.getProperty("db2." + db, "jdbc:h2:./" + db));
        try (Statement st = h2.createStatement()) {
            for (String sql : CATALOG)
                st.execute(sql);
        }
        return (Connection) wrap(h2, Connection.class);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:db2:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 8;
    }

    public int getMinorVersion() {
        return 2;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() {
        return Logger.getLogger("COM.ibm.db2.jdbc.app");
    }

    static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] {type}, new Handler(target));
    }

    /** Hands calls on to the H2 object, as DB2 would answer them. */
    static class Handler implements InvocationHandler {
        private final Object target;
        private String[] results;   // MD_MESSAGE: metadata out, response, SQLSTATE of its warning
        private SQLWarning warning;

        Handler(Object target) {
            this.target = target;
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            if (a != null && a.length > 0 && a[0] instanceof String)
                a[0] = ((String) a[0]).replaceFirst("(?i)\\s+FOR\\s+FETCH\\s+ONLY\\s*$", "");
            if (target instanceof Connection) {
                if (name.equals("prepareCall") && ((String) a[0]).toUpperCase().startsWith("CALL DB2INFO.MD_MESSAGE"))
                    return wrap(((Connection) target).prepareStatement("CALL DB2INFO.MD_MESSAGE(?, ?)"), CallableStatement.class);
                if (name.equals("createStatement"))
                    return wrap(call(m, a), Statement.class);
                if (name.equals("getMetaData"))
                    return wrap(call(m, a), DatabaseMetaData.class);
            }
            if (target instanceof DatabaseMetaData && name.equals("getDatabaseProductVersion"))
                return "SQL08020";
            if (m.getDeclaringClass() == CallableStatement.class) {
                if (name.equals("registerOutParameter"))
                    return null;
                if (name.equals("getString"))
                    return results[(Integer) a[0] - 2];
            }
            if (proxy instanceof CallableStatement && name.equals("setString") && (Integer) a[0] > 2)
                return null;
            if (proxy instanceof CallableStatement && name.equals("execute")) {
                try (ResultSet rs = ((PreparedStatement) target).executeQuery()) {
                    rs.next();
                    Object[] out = (Object[]) rs.getArray(1).getArray();
                    results = new String[] {(String) out[0], (String) out[1]};
                    warning = out[2] == null ? null : new SQLWarning("MD_MESSAGE: the response reports an error", (String) out[2], 438);
                }
                return Boolean.FALSE;
            }
            if (proxy instanceof CallableStatement && name.equals("getWarnings"))
                return warning;
            return call(m, a);
        }

        private Object call(Method m, Object[] a) throws Throwable {
            try {
                return m.invoke(target, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
