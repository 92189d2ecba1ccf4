package com.ibm.zalnenex.olap.api;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a Cube Server schema, which groups the tables that the
 * cube model's objects refer to.
 */
public class OCSchema extends OCObject {

     // Private XML element tag attribute names
     static final String XML_SCHEMA_TAG = "tableSchema";

    // The OCDatabase object (the instance that can talk to the server
    // and created this schema object).
    private OCDatabase database = null;

    // A vector of tables within this schema.
    private Vector tables = new Vector();

    // Has the Tables vector been populated with DB2 physical tables.
    private boolean tablesLoaded = false;

    /**
     * <B>For Internal Use Only!</B>
     * 
     * Creates a new schema with the name provided.
     * @param aDatabase The internal database object (used to talk to the
     *                  server)
     * @param aName The schema name
     */
    OCSchema(OCDatabase aDatabase, String aName) {
        super(aName);
        // Tables are not loaded here. getTable and getTables fetch them from the catalog on first
        // use while connected.
        this.database = aDatabase;
    }

    /**
     * Returns a table of the given name defined on the Cube Server.
     * 
     * @param tabName The name of the table to be returned
     * @return OCTable object
     */
    public OCTable getTable(String tabName) {
        // Load the physical tables on first use while connected.
        if (this.database.isConnected() && !this.tablesLoaded)
            this.populateTables();

        // Loop through the tables in this schema and look for the matching
        // name.
        for (Iterator iter = this.tables.iterator(); iter.hasNext(); ) {
            // Tables created by createVirtualTable are searched too. Names must match exactly,
            // including case.
            Object obj = iter.next();
            if (obj instanceof OCTable && ((OCTable)obj).getName().equals(tabName))
                return ((OCTable)obj);
        }

        // No table with the name provided was found in this schema
        return null;
    }

    /**
     * Returns the number of virtual columns defined in the tables of
     * this schema.
     * 
     * @return int   The number of virtual columns defined on this schema
     */
    public int getVirtualColumnsCount() {
        // Counts only tables already in the vector. Unlike getTable and getTables, it never
        // triggers a catalog load.
        int count = 0;
        for (int i = 0; i < this.tables.size(); i++)
            count += ((OCTable)this.tables.elementAt(i)).getVirtualColumnsCount();
            
        return count;
    }

    /**
     * Returns a Vector of OCTable objects in this schema or a Vector of
     * size 0 if no tables are defined.
     * 
     * @return Vector The OCTables defined on this schema.
     */
    public Vector getTables() {
        // Load the physical tables on first use while connected.
        if (this.database.isConnected() && !this.tablesLoaded)
            this.populateTables();

        // Return a clone of the vector holding the tables.
        return (Vector)this.tables.clone();
    }

    /**
     * Compares the equality of two Cube Server OCSchema objects.  The one
     * condition for equality is that the two objects' names be equal.
     * 
     * @param refObj A reference object to compare this object
     * @return true if refObj has the same name as the base object; false
     *         otherwise
     */
    public boolean equals(Object refObj) {
        // Equality depends only on the name, compared case-sensitively.
        if (refObj == null) {
            return false;
        }
        else if (refObj instanceof OCSchema) {
            if (this.name.equals(((OCSchema)refObj).getName())) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }


    /**
     * Returns the name of this schema.
     * 
     * @return The schema's name
     */
    public String toString() {
	    return this.name;
	}

     /**
      * Writes this schema's name as an attribute.
      *
      * @param xmlWriter OCXMLWriter object to be written to.
      */
     void writeXML(OCXMLWriter xmlWriter) {
         xmlWriter.writeAttr(OCSchema.XML_SCHEMA_TAG, this.name);
     }

    /**
     * Creates a new virtual table object that this schema owns.
     * 
     * @param tableName Name of the virtual table to be created
     * @return A newly created virtual table
     */
    OCTable createVirtualTable(String tableName) {
        // The first flag is true only here (populateTables passes false). If the tables have not
        // been loaded yet, a later first load replaces the vector and this table is no longer in
        // it.
        OCTable table = new OCTable(this.database, this, tableName,
                true, false, false, false);
        this.tables.add(table);
        return table;
    }

    /**
     * Queries the DB2 catalog view syscat.tables to get a list of all 
     * tables, views, aliases and nicknames contained in this schema.
     */
    private void populateTables() {
        // Clear the tables vector - in case anything already exists
        this.tables = new Vector();

        try {
            // Only types T, V, A and N are read, and rows with STATUS 'X' are excluded. ORDER BY
            // keeps the vector in table-name order.
            PreparedStatement stmt = this.database.getDb2CatalogConnection().prepareStatement(
                    "SELECT TABNAME, TYPE FROM SYSCAT.TABLES WHERE " +
                    "TABSCHEMA=? AND TYPE IN ('T','V','A','N') " +
                    "AND STATUS <> 'X' ORDER BY TABNAME FOR FETCH ONLY");
            // The schema name is bound as a parameter, not concatenated into the SQL.
            stmt.setString(1, this.getName());
            ResultSet rs = stmt.executeQuery();
            OCLog.trace("Selecting tables for schema: " + this.getName());
            while(rs.next()) {
                // A maps to alias, V to view, N to nickname. For T all three flags stay false.
                boolean isAlias = false;
                if(rs.getString(2).equals("A"))
                    isAlias = true;
                boolean isView = false;
                if(rs.getString(2).equals("V"))
                    isView = true;  
                boolean isNickname = false;
                if(rs.getString(2).equals("N"))
                    isNickname = true;
                OCTable table = new OCTable(this.database, this, rs.getString(1),
                        false, isView, isAlias, isNickname);
                this.tables.add(table);
                OCLog.trace(table.getName());
            }
            rs.close();
            stmt.close();
            // Commit ends the catalog read's unit of work. tablesLoaded is set only after it
            // succeeds.
            this.database.getDb2CatalogConnection().commit();
            this.tablesLoaded = true;
        } catch(SQLException e) {
            OCLog.trace("An exception occurred executing the tables query.");
            this.database.logExceptionInfo(e);
            // On failure tablesLoaded stays false, so the next getTable or getTables retries the
            // load. Rows read before the error remain in the vector until then.
            try {
                this.database.getDb2CatalogConnection().rollback();
            } catch(SQLException e2) {
                OCLog.trace("An exception also occurred rolling back.");
                this.database.logExceptionInfo(e2);
            }
        }
    }
}
