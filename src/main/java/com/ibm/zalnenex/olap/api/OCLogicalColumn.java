/*
 * Base for attributes and measures whose value comes from an SQL expression: a template with {$$n}
 * placeholders plus an ordered list of variables, each a physical column or another logical
 * column. The column owns its expression, linking itself as owner and registering listeners on
 * attach, and undoing both on replacement or drop. getSqlString renders the template recursively
 * into SQL. expandTemplateToColumnRefs flattens nested logical columns into one template numbered
 * over a flat list of physical columns, renumbering with incrementVarsInTemplate and merging
 * repeats with removeDuplicateVarsInTemplate.
 */
package com.ibm.zalnenex.olap.api;

import java.sql.SQLException;
import java.util.Vector;

import org.xml.sax.Attributes;

abstract class OCLogicalColumn extends OCMetaObject implements
OCObjectActionListener {

	/**
	 * sqlDataType caches the result of getDataType; setSqlExpression clears it so it is derived
	 * again.
	 */
	protected OCSqlExpression sqlExpression = null;
	protected OCSqlDataType sqlDataType = null;
	protected OCSqlExpression oldSqlExpression = null;

	/**
	 * Takes ownership of the given expression, which must not be null because it is dereferenced
	 * at once.
	 */
	public OCLogicalColumn(String id, String connectionId, String ownerId, String description,
			OCSqlExpression sqlExpression, OCDatabase database)
	{
		super(id, connectionId, ownerId, description, database);
		this.sqlExpression = sqlExpression;
		this.sqlExpression.setOwningLogicalColumn(this);
		this.sqlExpression.addActionListeners();
	}

	public OCLogicalColumn(String id, String connectionId, String ownerId, String description,
			OCColumn column, OCDatabase database) {
		super(id, connectionId, ownerId, description, database);
		this.sqlExpression = new OCSqlExpression(column);
		this.sqlExpression.setOwningLogicalColumn(this);
		this.sqlExpression.addActionListeners();
	}

	/**
	 * Builds the column from parsed XML attributes; neither the expression nor the data type is
	 * set here.
	 */
	OCLogicalColumn(Attributes a, OCDatabase db) {
		super(a, db);
	}

	public OCSqlDataType getDataType() throws OCException {
		// The cached type is derived again when it is missing or its nullability is null or
		// "unknown", so a type lacking nullability information is refreshed from the database.
		if (sqlDataType == null || (sqlDataType != null && sqlDataType.getNullable() == null)
				|| (sqlDataType != null && sqlDataType.getNullable().equals("unknown"))) {
			try {
				sqlDataType = getSqlExpression().getDataType(database);
			} catch (SQLException ex) {
				// The cache is cleared before throwing so the next call retries the lookup.
				sqlDataType = null;
				// Could not get the source dataType
				Object args[] = {
						getName(),
						getSchema(),
						ex.getMessage() };
				OCLog.trace("Could not get the source dataType for ="+getQualifiedName());
				throw new OCException("OC_ERR_NO_OBJECT_DATATYPE",args);
			}
		}
		return sqlDataType;
	}
/*
 * Deep search for reference
 */
	public OCLogicalColumn doesReferTo(String name, String schema) {
		// Matches this column by name and schema, otherwise searches its variables recursively; a
		// match anywhere below still returns this column, not the one that matched.
		if (true == getName().equals(name) && true == getSchema().equals(schema))
			return this;
		Object ret = null;
		if (null != (ret = doesChildrenReferTo(name, schema)))
			return this;
		return null;
	}

	/*
	 * 
	 * Search for reference to self in immediate ancestors
	 */
	public OCLogicalColumn doesAnscestersReferTo(String name, String schema) {
		// Each listener that is itself a logical column is searched downward with doesReferTo, and
		// the first hit returns this column.
		if (actionListeners != null) {
			for (int i = 0; i < actionListeners.size(); i++) {
				Object obj = actionListeners.elementAt(i);
				if (obj instanceof OCLogicalColumn) {
					OCLogicalColumn col = (OCLogicalColumn) obj;
					if (col.doesReferTo(name, schema) != null)
						return this;
				}
			}
		}
		return null;
	}
	/*
	 * 
	 * Search for reference to col under self in immediate children
	 */
	public OCLogicalColumn doesChildrenReferTo(String name, String schema) {
		Vector vars = sqlExpression.getVariables();
		for (int i = 0; i < vars.size(); i++) {
			Object obj = vars.elementAt(i);
			// Only measure and attribute variables are followed; physical columns end the search.
			if (obj instanceof OCMeasure || obj instanceof OCAttribute) {
				OCLogicalColumn col = (OCLogicalColumn) obj;
				if (null != col.doesReferTo(name, schema))
					return this;
			}
		}
		return null;
	}

	public OCSqlExpression getSqlExpression() {
		return sqlExpression;
	}

	/**
	 * Also drops the cached data type so getDataType queries the new expression.
	 */
	public void setSqlExpression(OCSqlExpression sqlExpression) {
		storeSqlExpression(sqlExpression);
		sqlDataType = null;
		updated("Set SQL expression for Logical Column.");
	}

	/**
	 * Detaches the old expression before attaching the new one, so only the current expression
	 * names this column as owner; null is accepted and leaves the column with no expression.
	 */
	public void storeSqlExpression(OCSqlExpression oSqlExpr) {
		if (this.sqlExpression != null) {
			this.sqlExpression.removeActionListeners();
			this.sqlExpression.setOwningLogicalColumn(null);
		}

		this.sqlExpression = oSqlExpr;
		if (this.sqlExpression != null) {
			this.sqlExpression.setOwningLogicalColumn(this);
			this.sqlExpression.addActionListeners();
		}

		updated("Set SQL expression for Logical Column.");
	}

	public void getTablesInUse(Vector tables) {
		sqlExpression.getTablesInUse(tables);
	}

	public void getSchemas(Vector schemas) {
		sqlExpression.getSchemas(schemas);
	}
	/**
	 * Return a flat vector of mapped attributes|measures/properties
	 * @param result
	 *            receives the mapped logical columns
	 * @param type
	 *            of return object ATTRIBUTE, MEASURE
	 */
	public void getMappedLogicalCols(Vector result, OCMetaObject.Type type) {
		// The condition reads as (attribute and ATTRIBUTE) or (measure and MEASURE); each matching
		// listener is added and then searched in turn, giving a depth-first flat list.
		for (int i = 0; i < actionListeners.size(); i++) {
			if (actionListeners.elementAt(i) instanceof OCAttribute
					&& type == OCMetaObject.Type.ATTRIBUTE || 
					(actionListeners.elementAt(i) instanceof OCMeasure && type == OCMetaObject.Type.MEASURE)) {
				result.add(actionListeners.elementAt(i));
				((OCLogicalColumn) actionListeners.elementAt(i)).getMappedLogicalCols(result, type);
			}
		}
	}

	/**
	 * @return boolean true if the logical column is calculated.
	 */
	public boolean isCalculated() {
		return sqlExpression.isCalculated();
	}

	/**
	 * @return boolean true if the logical column is virtual.
	 */
	public boolean isVirtual() {
		return sqlExpression.isVirtual();
	}

	public boolean refersToTables(Vector tables) {
		return sqlExpression.refersToTables(tables);
	}
	public boolean refersToTable(OCTable table)
	{
		return sqlExpression.refersToTable(table);
	}
	/**
	 * @see OCObjectActionListener#objectDropped(OCObject)
	 */
	public void objectDropped(OCObject dropped) {

	}

	/**
	 * @see OCObjectActionListener#objectUpdated(OCObject)
	 */
	public void objectUpdated(OCObject updated) {

	}

	/**
	 * @see OCObjectActionListener#objectAdded(OCObject, OCObject)
	 */
	public void objectAdded(OCObject updated, OCObject added) {
	}

	/**
	 * @see OCObjectActionListener#objectRemoved(OCObject, OCObject)
	 */
	public void objectRemoved(OCObject updated, OCObject removed) {

	}

	/**
	 * write object details to the trace log
	 */
	public void print() {
		OCLog.trace("Logical Column:");
		if (sqlExpression != null) {
			sqlExpression.print();
		}
		if (sqlDataType != null) {
			sqlDataType.print();
		}
	}

	/**
	 * Get the SQL for this column.
	 */
	public String getSqlString() {
		// Example: template "{$$1} + {$$2}" with a column A and a logical column rendering "X * 2"
		// gives "A + (X * 2)".
		Vector variables = getSqlExpression().getVariables();
		String template = getSqlExpression().getTemplate();
		String currentSql = template;

		for (int i = 0; i < variables.size(); i++) {
			OCObject variable = (OCObject) variables.elementAt(i);
			String rep = "{$$" + (i + 1) + "}";
			String replaceString = new String(rep);
			String columnSQL = null;
			if (variables.elementAt(i) instanceof OCColumn) {
				columnSQL = ((OCColumn) variables.elementAt(i)).getSqlString();
			} else {
				// OCLogicalColumn case
				columnSQL = ((OCLogicalColumn) variables.elementAt(i))
				.getSqlString();
				// Parentheses keep the nested SQL's operator precedence. They are left off only
				// when the template is exactly "{$$1}" with a single variable, where the nested
				// SQL is the whole result.
				if (variables.size() > 1 || template.equals("{$$1}") == false) {
					columnSQL = "(" + columnSQL + ")";
				}
			}
			currentSql = replaceString(currentSql, replaceString, columnSQL);
		}

		return currentSql;
	}

	protected boolean compareSqlExpressions() {
		// True when both are null or both are equal, false when only one is null.
		if (sqlExpression == null && oldSqlExpression == null) {
			return true;
		}
		if (sqlExpression != null && oldSqlExpression != null) {
			return sqlExpression.equals(oldSqlExpression);
		}
		return false;
	}

	void setSqlDataType(Attributes a) {
		OCSqlDataType tempDataType = null;
		if (sqlDataType != null) {
			tempDataType = sqlDataType;
		}

		// The new type always replaces the current one; a difference is only traced, not rejected.
		sqlDataType = new OCSqlDataType(a);

		if (tempDataType != null) {
			if (tempDataType.equals(sqlDataType) == false) {
				OCLog.trace("SQL Data type being set is different to current type");
				OCLog.trace("Current type:");
				tempDataType.print();
				OCLog.trace("New type:");
				sqlDataType.print();
			}
		}
	}

	/**
	 * Detaches the expression before the base drop, leaving sqlExpression null afterward.
	 */
	void drop() throws OCException {
		sqlExpression.removeActionListeners();
		sqlExpression.setOwningLogicalColumn(null);
		sqlExpression = null;

		super.drop();
	}

	/**
	 * Writes the SQL expression as XML.
	 */
	void writeXMLElements(OCXMLWriter w) {
		sqlExpression.writeXML(w);
	}

	/**
	 * 
	 * Shifts the variables startDictIndex..endDictIndex in the template up by numAdd.
	 * 
	 */
	static public String incrementVarsInTemplate(String template, int startDictIndex,
			int endDictIndex, int numAdd) {
		// Works from the highest index down so renumbered placeholders never collide. With start
		// 1, end 2 and numAdd 1, "{$$1}+{$$2}" becomes "{$$1}+{$$3}" and then "{$$2}+{$$3}".
		// Counting up would turn both into {$$3}.
		if (numAdd > 0 && endDictIndex >= startDictIndex) {
			for (int i = endDictIndex; i >= startDictIndex; --i) {
				template = replaceString(template, new String("{$$" + (i) + "}"), new String("{$$" + (i + numAdd) + "}"));
			}
		}
		return template;
	}

	/**
	 * 
	 * Remove duplicate vars
	 */
	static public String removeDuplicateVarsInTemplate(String template, Vector columns) {
		String out = template;
		// Walks from the last column back. A column equal to an earlier one has its placeholder
		// pointed at the earlier index, every higher placeholder shifted down one, and its entry
		// removed. Example: columns [A, A, B] with "{$$1}+{$$2}+{$$3}" become [A, B] with
		// "{$$1}+{$$1}+{$$2}".
		for (int t = columns.size(); t > 0; --t) {
			OCColumn col = (OCColumn) columns.elementAt(t - 1);
			for (int u = t - 1; u > 0; --u) {
				OCColumn detCol = (OCColumn) columns.elementAt(u - 1);
				if (col.equals(detCol)) {
					out = replaceString(out, new String("{$$" + t + "}"), new String("{$$" + u + "}"));
					// Uses the size before removal so every placeholder above t is shifted.
					for (int v = t + 1; v <= columns.size(); ++v) {
						out = replaceString(out, new String("{$$" + v + "}"), new String("{$$" + (v - 1) + "}"));
					}
					columns.removeElementAt(t - 1);
					break;
				}
			}
		}
		return out;
	}

	private static String expandTemplateProcessVariables(String currentSql, Vector variables,
			Vector columns, boolean bAllow) {
		
		// Placeholder n of currentSql is taken to mean element n-1 of columns as that list grows,
		// which holds when columns arrives empty.
		for (int varIndex = 0; varIndex < variables.size(); ++varIndex) {
			OCObject variable = (OCObject) variables.elementAt(varIndex);
			if (variable instanceof OCColumn) {
				columns.add(variable);
			} else if (variable instanceof OCLogicalColumn) {
				Vector innerColumns = new Vector();
				String columnSQL = ((OCLogicalColumn) variable).expandTemplateToColumnRefs(
						innerColumns, bAllow);
				if (!columnSQL.equals("{$$1}"))
					columnSQL = "(" + columnSQL + ")";
				if (innerColumns.size() > 0) {
					// Inner placeholders are offset by the number of columns already collected so
					// they follow them.
					columnSQL = incrementVarsInTemplate(columnSQL, 1, innerColumns.size(),
							columns.size());
					// Outer placeholders after this variable's slot move up by one less than the
					// inner count, since the slot itself takes the first inner column.
					currentSql = incrementVarsInTemplate(currentSql, (columns.size() + 1) + 1,
							(columns.size() + variables.size()) - varIndex, innerColumns.size() - 1);
				}
				// This variable's slot is columns.size() + 1 because its inner columns are not yet
				// appended.
				currentSql = replaceString(currentSql, new String("{$$" + (columns.size() + 1)+ "}"), columnSQL);
				for (int z = 0; z < innerColumns.size(); ++z) {
					columns.add(innerColumns.elementAt(z));
				}
			}
		}
		return currentSql;
	}
	/**
	 * Get flat vector of OCColumn instances under the current node. 
	 * @param columns receives the columns referenced by the returned template
	 * @param bAllow Allow aggregate functions in SQL
	 */
	public String expandTemplateToColumnRefs(Vector columns, boolean bAllow) {
		Vector variables = getSqlExpression().getVariables();
		String currentSql = getSqlExpression().getTemplate();
		boolean bAgg = false;
		// With exactly one aggregation, the whole expansion is wrapped in that function. Nested
		// measures then expand with bAllow off, so no inner aggregation is added. The closing
		// parenthesis is appended at the very end.
		if (bAllow && this instanceof OCMeasure) {
			Vector agg = ((OCMeasure) this).getAggregations();
			if (null != agg && agg.size() == 1) {
				OCAggregation a = (OCAggregation) agg.get(0);
				currentSql = a.getFunction() + "(" + currentSql;
				bAllow = false;
				bAgg = true;
			}
		}
		currentSql = expandTemplateProcessVariables(currentSql, variables, columns, bAllow);
		if (this instanceof OCMeasure
				&& ((OCMeasure) this).getSecondSQLExpression() != null) {
			// The second expression is expanded into its own vector, renumbered to follow the
			// first expression's columns and appended after a comma. Example: "SUM({$$1}" over [A]
			// plus a second "{$$1}" over [B] becomes "SUM({$$1},{$$2}" over [A, B].
			OCSqlExpression e = ((OCMeasure) this).getSecondSQLExpression();
			String t = e.getTemplate();

			// Include the second sql expression of the measure in the generated query
			Vector secondColumns = new Vector();
			t=expandTemplateProcessVariables(t, e.getVariables(), secondColumns, bAllow);
			
			if ( secondColumns.size() > 0 ) {
				t = incrementVarsInTemplate(t, 1, secondColumns.size(), columns.size());
			}
			currentSql += "," + t;
			for (int z = 0; z < secondColumns.size(); ++z) {
				columns.add(secondColumns.elementAt(z));
			}			
		}
		if(bAgg) {
			currentSql+= ")";
		}
		// Merging runs last, across both expressions, so a column used in both ends up with a
		// single index.
		currentSql = removeDuplicateVarsInTemplate(currentSql, columns);		
		return currentSql;
	}

}
