package com.ibm.zalnenex.olap.api;

import java.util.Vector;

/**
 * Referential constraint definition used to find out which tables will have rows restrained
 * if a selection or filter is set on a parent table.
 */
class OCRIConstraint {
	private OCTable childTable = null;
	private OCTable parentTable = null;
	private Vector fkColumns = new Vector();
	private Vector pkColumns = new Vector();
	
	/**
	 * Creates the referential constraint between two tables.
	 * @param childTbl the child table in the referential constraint
	 * @param parentTbl the parent table in the referential constraint
	 * @param fks the columns in the child table that are part of the referential constraint
	 * @param pks the columns in the parent table that map to the child columns.
	 */
	public OCRIConstraint(OCTable childTbl, OCTable parentTbl, Vector fks, Vector pks) {
		childTable = childTbl;
		parentTable = parentTbl;
		// The given vectors are copied, so later changes to them do not alter this constraint. fks
		// and pks are kept in the order given, the child column at each position mapping to the
		// parent column at the same position.
		fkColumns.addAll(fks);
		pkColumns.addAll(pks);
	}
	
	/**
	 * @param checkTbl the table to compare this constraint's child table to.
	 * @return true if the two tables are the same copy of the table (consider a base and view
	 * table that have the same name and schema).
	 */
	public boolean isChildTable(OCTable checkTbl) {
		// Matches a base table and a view table that share name and schema.
		return childTable.equalsBaseTableOf(checkTbl);
	}
	
	/**
	 * @param checkTbl the table to compare this constraint's parent table to.
	 * @return true if the two tables are the same copy of the table (consider a base and view
	 * table that have the same name and schema).
	 */
	public boolean isParentTable(OCTable checkTbl) {
		return parentTable.equalsBaseTableOf(checkTbl);
	}
	
	/**
	 * Adds this constraint's parent table to the given list if it is not already there.
	 * @param parentTables the parent tables collected so far.  
	 */
	public void addParentTableToVector(Vector parentTables) {
		// Duplicates are judged by OCTable.equals.
		if (!parentTables.contains(parentTable)) {
			parentTables.add(parentTable);
		}
	}
	
	/**
	 * @return a vector of OCColumns
	 */
	public Vector getFkColumns() {
		// Shallow copy: the vector is new, but the column objects are shared.
		return (Vector)fkColumns.clone();
	}
	
	/**
	 * @return a vector of OCColumns
	 */
	public Vector getPkColumns() {
		return (Vector)pkColumns.clone();
	}
}
