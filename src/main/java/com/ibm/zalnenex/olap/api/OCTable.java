package com.ibm.zalnenex.olap.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

/**
 * OCTable represents a table within a star schema definition. A star schema is
 * composed of 3 types of tables: dimension table, fact table, and dimension
 * hierarchy table. These tables are grouped into OCSchemas.
 * 
 * Information found in the OCTable class is limited to schema, name and
 * columns. The relationships between tables can be found in the OCJoinDiagram
 * class.
 * 
 * @see OCJoinDiagram
 * 
 * @see OCColumn
 */
public class OCTable extends OCObject {

	/**
	 * The different types of OCTable XML tags defined in the OC API Specification
	 */
	static final String XML_TABLE_TAG = "tableName";

	private OCDatabase database = null;
	private OCSchema schema = null;
	private OCTable baseTable = null;
	private Vector columns = new Vector();;

	private boolean isVirtual = false;
	private boolean isView = false;
	private boolean isAlias = false;
	private boolean isNickname = false;


	/**
	 * OCTable (package-private constructor)
	 * 
	 * @param database
	 *            The OCDatabase this table belongs to
	 * @param schema
	 *            The OCSchema object that will contain this OCTable object
	 * @param name
	 *            The unqualified name of this table
	 * @param isVirtual
	 *            True if this table is virtual, false otherwise.
	 * @param isView
	 *            True if this table is a view, false otherwise.
	 * @param isAlias
	 *            True if this table is an alias, false otherwise.
	 * @param isNickname
	 *            True if this table is a nickname, false otherwise.
	 */
	OCTable(OCDatabase database, OCSchema schema, String name, boolean isVirtual, boolean isView, boolean isAlias, boolean isNickname) {
		super(name);
		this.database = database;
		this.schema = schema;
		this.isVirtual = isVirtual;
		this.isView = isView;
		this.isAlias = isAlias;
		this.isNickname = isNickname;
	}


	/**
	 * getSchema - Retrieves the qualifying schema of this table or view.
	 * 
	 * @return The OCSchema object assigned to this table.
	 */
	public OCSchema getSchema() {
		return schema;
	}

	/**
	 * isView - Determines whether this table is a view. "isView" will let you know
	 * whether the table is a view or not.
	 * 
	 * @return true if this OCTable is a view, false otherwise.
	 */
	public boolean isView() {
		// An alias ignores its own view flag and reports its base table's flag. If the base table
		// cannot be resolved, it reports false.
		if (isAlias) {
			if (getBaseTable() != null) {
				return getBaseTable().isView();
			} else
				return false;
		} else
			return isView;
	}

	/**
	 * isNickname - Determines whether this table is a nickname. "isNickname" will
	 * let you know whether the table is a nickname or not.
	 * 
	 * @return true if this OCTable is a nickname, false otherwise.
	 */
	public boolean isNickname() {
		// As with isView, an alias reports its base table's nickname flag, or false when the base
		// table cannot be resolved.
		if (isAlias) {
			if (getBaseTable() != null) {
				return getBaseTable().isNickname();
			} else
				return false;
		} else
			return isNickname;
	}

	/**
	 * isAlias - Determines whether this table is an alias. "isAlias" will let you
	 * know whether the table is an alias or not.
	 * 
	 * @return true if this OCTable is an alias, false otherwise.
	 */
	public boolean isAlias() {
		return isAlias;
	}

	/**
	 * isVirtual - Determines whether this table is virtual. "isVirtual" will let
	 * you know whether the table is a virtual or not.
	 * 
	 * @return true if this OCTable is virtual, false otherwise.
	 */
	public boolean isVirtual() {
		return isVirtual;
	}

	/**
	 * getBaseTable - Returns the base table of an alias
	 * 
	 * @return The base table, or null if this table is not an alias
	 */
	public OCTable getBaseTable() {
		if (isAlias()) {
			// The resolved base table is cached. A failed or empty catalog lookup leaves it null,
			// so the next call queries the catalog again.
			if (baseTable == null) {
				try {
					baseTable = findBaseTable(getName(), getSchema().getName());
				} catch (SQLException e) {
					// The SQLException is traced and dropped here, so callers see only a null base
					// table.
					OCLog.trace("getBaseTable: Exception thrown finding the base table");
				}
			}
			return baseTable;
		} else {
			return null;
		}
	}

	/**
	 * getVirtualColumnsCount - Retrieves the number of virtual columns in this
	 * table.
	 * 
	 * @return The number of columns in this table that are virtual.
	 */
	public int getVirtualColumnsCount() {
		int count = 0;
		OCColumn col = null;

		for (int i = 0; i < columns.size(); i++) {
			col = (OCColumn) columns.elementAt(i);
			// Only columns already loaded are counted. This method does not read the catalog.
			if (col.isVirtual())
				count++;
		}
		return count;
	}

	/**
	 * getColumn - Retrieves the OCColumn corresponding to the name. The columns
	 * are read from the catalog if the column set is empty and the database is
	 * connected.
	 * 
	 * @see com.ibm.zalnenex.olap.api.OCColumn OCColumn
	 * @return OCColumn having the name 'colName', or null if there is none
	 */
	public OCColumn getColumn(String colName) {
		// Columns load lazily, only while connected and while the set is empty. A table with no
		// catalog rows is queried again on every call.
		if (database.isConnected() && columns.size() == 0)
			populateColumns();

		Object obj;

		for (Iterator iter = columns.iterator(); iter.hasNext();) {
			obj = iter.next();
			if (obj instanceof OCColumn && ((OCColumn) obj).getName().equals(colName))
				return (OCColumn) obj;
		}

		return null;
	}

	/**
	 * getColumns - Retrieves a copy of the Vector of OCColumns in this table. The
	 * columns are read from the catalog if the column set is empty and the
	 * database is connected.
	 * 
	 * @see com.ibm.zalnenex.olap.api.OCColumn OCColumn
	 * @return A copy of the Vector of OCColumn objects for this table.
	 */
	public Vector getColumns() {
		if (database.isConnected() && columns.size() == 0)
			populateColumns();

		// The clone is a shallow copy. Adding or removing elements does not change this table, but
		// the OCColumn objects are shared.
		return (Vector) columns.clone();
	}

	/**
	 * getColsAndMappedAttrs - Retrieves a Vector of the logical attributes mapped
	 * to the columns in this table, plus each column that has no non-calculated
	 * attribute mapped to it.
	 * 
	 * @see com.ibm.zalnenex.olap.api.OCColumn OCColumn
	 * @see com.ibm.zalnenex.olap.api.OCLogicalAttribute OCLogicalAttribute
	 * @return A Vector of column(s) for this table.
	 */
	public Vector getColsAndMappedAttrs() {
		return getMappedLogicalCols(OCMetaObject.Type.ATTRIBUTE, true);
	}

	/**
	 * getColsAndMappedMeasures - Retrieves a Vector of the logical measures mapped
	 * to the columns in this table, plus each column that has no non-calculated
	 * measure mapped to it.
	 * 
	 * @see com.ibm.zalnenex.olap.api.OCColumn OCColumn
	 * @see com.ibm.zalnenex.olap.api.OCLogicalMeasure OCLogicalMeasure
	 * @return A Vector of column(s) for this table.
	 */
	public Vector getColsAndMappedMeasures() {
		return getMappedLogicalCols(OCMetaObject.Type.MEASURE, true);
	}

	/**
	 * getMappedAttrs - Retrieves a Vector of the logical attributes mapped to this
	 * table's columns.
	 * 
	 * @see com.ibm.zalnenex.olap.api.OCColumn OCColumn
	 * @see com.ibm.zalnenex.olap.api.OCLogicalAttribute OCLogicalAttribute
	 * @return A Vector of logical column(s) for this table.
	 */
	public Vector getMappedAttrs() {
		return getMappedLogicalCols(OCMetaObject.Type.ATTRIBUTE, false);
	}

	/**
	 * getMappedMeasures - Returns a Vector of the logical measures mapped to this
	 * table's columns.
	 * 
	 * @see com.ibm.zalnenex.olap.api.OCColumn OCColumn
	 * @see com.ibm.zalnenex.olap.api.OCLogicalMeasure OCLogicalMeasure
	 * @return A Vector of logical column(s) for this table.
	 */
	public Vector getMappedMeasures() {
		return getMappedLogicalCols(OCMetaObject.Type.MEASURE, false);
	}

	/**
	 * Collects the logical columns of the given type mapped to this table's
	 * columns. Calculated logical columns are added only once; when incNonMapped
	 * is set, a physical column without any non-calculated mapping is added
	 * itself.
	 */
	public Vector getMappedLogicalCols(OCMetaObject.Type tp, boolean incNonMapped) {
		OCColumn col;
		OCLogicalColumn logicalCol;
		Vector vMapped = new Vector();
		Vector v = getColumns();
		Vector vLogicalCols;
		boolean hasMapped;

		for (int i = 0; i < v.size(); i++) {
			col = (OCColumn) v.elementAt(i);
			vLogicalCols = col.getMappedLogicalCols(tp);
			hasMapped = false;
			for (int j = 0; j < vLogicalCols.size(); j++) {
				logicalCol = (OCLogicalColumn) vLogicalCols.elementAt(j);
				// A calculated logical column is added only once, even if several columns map to
				// it. Non-calculated ones are added once per mapping. For example, if column A
				// maps to [C calculated, X], and column B maps to [C] with incNonMapped set, the
				// result is [C, X, B].
				if (logicalCol.isCalculated()) {
					if (!vMapped.contains(logicalCol)) {
						vMapped.add(logicalCol);
					}
				} else {
					vMapped.add(logicalCol);
					hasMapped = true;
				}
			}
			// A column mapped only to calculated logical columns still counts as unmapped.
			if (!hasMapped && incNonMapped)
				vMapped.add((OCColumn) v.elementAt(i));
		}
		return vMapped;
	}

	/**
	 * equals - Executes the equals operator logic for tables.
	 * 
	 * @param o
	 *            Another OCTable object
	 * @return true if the object is an OCTable with the same name and schema.
	 */
	public boolean equals(Object o) {

		if (o == null)
			return false;

		if (o instanceof OCTable) {
			// Equality uses only the name and the schema, so an alias and its base table are not
			// equal.
			if (name.equals(((OCTable) o).getName()) && schema.equals(((OCTable) o).getSchema()))
				return true;
			else
				return false;
		} else
			return false;
	}

	public boolean equalsBaseTableOf(Object o) {

		if (o == null)
			return false;

		if (o instanceof OCTable) {
			OCTable oTable = (OCTable) o;
			// This table is compared with the argument's base table. An alias whose base table
			// cannot be resolved compares as equals(null), which is false.
			if (oTable.isAlias() == false)
				return equals(oTable);
			else
				return equals(oTable.getBaseTable());
		} else
			return false;
	}

	/**
	 * getNonKeyColumns - Retrieves a Vector of OCColumns that are not
	 * participating in any key
	 * 
	 * @return A Vector of non-key column(s) for this table. Empty if all columns
	 *         belong to a key. If table is an alias but can't find the base table,
	 *         return null
	 * 
	 */
	public Vector getNonKeyColumns() {
		OCColumn col;

		Vector allColumns = getColumns();
		Vector nonPrimary = new Vector();
		Vector testColumns = null;
		OCColumn scratch = null;
		if (isAlias()) {

			if (getBaseTable() == null) {
				return null;
			}
			// For an alias, key membership comes from the base table. Each base non-key column is
			// then matched by name to this alias's own column, and names with no match here are
			// dropped.
			testColumns = getBaseTable().getNonKeyColumns();
			for (int i = 0; i < testColumns.size(); i++) {
				scratch = getColumn(((OCColumn) testColumns.elementAt(i)).getName());
				if (scratch != null)
					nonPrimary.add(scratch);
			}
		} else {
			for (int i = 0; i < allColumns.size(); i++) {
				col = (OCColumn) allColumns.elementAt(i);
				// Key membership is decided per column against the database.
				if (!col.isKeyColumn(database)) {
					nonPrimary.add(col);
				}
			}

		}
		return nonPrimary;
	}

	/**
	 * toString - returns a string consisting of the schema, table name and import
	 * value of the object.
	 * 
	 * @return A string containing the qualified table name
	 */
	public String toString() {
		return schema + "." + name + getImportText();
	}

	public String toString2() {
		// The database setting decides whether the name is schema-qualified. toString always
		// qualifies it.
		if (this.database.getShowFullNames())
			return schema + "." + name + getImportText();
		else
			return name + getImportText();
	}

	// WriteXML: Writes the table name of this OCTable to XML, followed by its
	// schema
	void writeXML(OCXMLWriter writer) {
		// The table name is written before the schema.
		writer.writeAttr(XML_TABLE_TAG, name);
		schema.writeXML(writer);
	}

	/**
	 * Creates a virtual column 'colName' declared on this table
	 * 
	 * @param colName
	 *            new virtual column
	 * 
	 * @return returns OCColumn object 'createVirtualColumn'
	 * 
	 * @after virtual column 'colName' exists (appended to OCColumn collection)
	 */
	OCColumn createVirtualColumn(String colName) {
		OCColumn createVirtualColumn = new OCColumn(this, colName, true);
		// After a virtual column is added the set is no longer empty, so getColumn and getColumns
		// stop reading the catalog for this table.
		columns.add(createVirtualColumn);
		return createVirtualColumn;
	}

	/**
	 * Retrieves all the columns for the table from the DB2 catalog and creates
	 * column objects for each, with their SQL data types, adding them to the
	 * collection of columns of the table. If table is an alias, populates columns
	 * of base table.
	 */

	private void populateColumns() {
		// A fresh Vector is assigned before the query. If the query fails, the set stays empty and
		// a later connected call tries again.
		columns = new Vector();
		try {
			String theTableName = getName();
			String theSchemaName = schema.getName();
			// An alias reads its base table's catalog rows, but the new OCColumn objects belong to
			// this table.
			if (isAlias() && getBaseTable() != null) {
				theTableName = getBaseTable().getName();
				theSchemaName = getBaseTable().getSchema().getName();
			}
			Connection conn = database.getDb2CatalogConnection();
			PreparedStatement statement = conn.prepareStatement(
					"SELECT COLNAME , RTRIM(TYPENAME), RTRIM(TYPESCHEMA), LENGTH, SCALE,  NULLS FROM SYSCAT.COLUMNS WHERE TABSCHEMA=? AND TABNAME = ? ORDER BY COLNAME FOR FETCH ONLY");
			statement.setString(1, theSchemaName);
			statement.setString(2, theTableName);
			ResultSet results = statement.executeQuery();
			String colName;
			OCColumn col;

			while (results.next()) {
				colName = results.getString(1);
				col = new OCColumn(this, colName, false);
				col.setOCSqlDataType(results.getString(2), results.getString(3),results.getInt(4), results.getInt(5), results.getString(6));
				columns.add(col);
			}

			results.close();
			statement.close();

			// The read-only query is committed so the catalog connection does not hold an open
			// unit of work.
			database.getDb2CatalogConnection().commit();

		} catch (SQLException e) {
			OCLog.trace("An exception occurred executing the columns query.");
			database.logExceptionInfo(e);
			Connection conn2 = null;
			try {
				conn2 = database.getDb2CatalogConnection();
				// A failed query is rolled back, and any rollback failure is only logged.
				// populateColumns never throws.
				conn2.rollback();
			} catch (SQLException e2) {
				OCLog.trace("An exception also occurred rolling back.");
				database.logExceptionInfo(e2);
			}
		}
	}

	/**
	 * Retrieves the base table for an alias, following chained aliases
	 * 
	 * @param theTableName
	 *            Name of the alias
	 * 
	 * @param theSchemaName
	 *            Name of the schema containing the alias
	 * 
	 * @returns OCTable representing the base table, or null if it can't be found
	 */

	private OCTable findBaseTable(String theTableName, String theSchemaName) throws SQLException {
		OCSchema baseSchema = null;
		String baseName = null;
		String baseSchemaName = null;
		try {
			Connection conn = database.getDb2CatalogConnection();
			PreparedStatement statement = conn.prepareStatement(
					"SELECT BASE_TABNAME, RTRIM(BASE_TABSCHEMA) FROM SYSCAT.TABLES WHERE TABNAME =? AND TABSCHEMA = ?  FOR FETCH ONLY");
			statement.setString(1, theTableName);
			statement.setString(2, theSchemaName);
			ResultSet results = statement.executeQuery();

			// No catalog row for this name means the base table cannot be found.
			if (results != null && results.next()) {
				baseName = results.getString(1);
				// A null BASE_TABNAME means this name is not an alias, so the chain ends here. The
				// table is looked up through the database's schema objects and may still be null.
				if (baseName == null) {// reached base table
					results.close();
					statement.close();
					database.getDb2CatalogConnection().commit();
					baseSchema = database.getSchema(theSchemaName);
					if (baseSchema == null)
						return null;
					else
						return baseSchema.getTable(theTableName);
				} else {
					baseSchemaName = results.getString(2);
				}
			} else {
				return null;
			}

			results.close();
			statement.close();
			database.getDb2CatalogConnection().commit();

			// Chained aliases are followed one level per call until a row with a null base name is
			// reached.
			return findBaseTable(baseName, baseSchemaName);

		} catch (SQLException e) {
			OCLog.trace("An exception occurred executing the tables query finding aliases.");
			database.logExceptionInfo(e);
			Connection conn2 = null;
			try {
				conn2 = database.getDb2CatalogConnection();
				conn2.rollback();
			} catch (SQLException e2) {
				OCLog.trace("An exception also occurred rolling back the aliases query.");
				database.logExceptionInfo(e2);
				// If the rollback also fails, its exception is thrown in place of the original
				// one.
				throw e2;
			}

			// The original exception is rethrown after the rollback. getBaseTable catches it.
			throw e;
		}
	}
}
