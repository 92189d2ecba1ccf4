package com.zalnenex.mdx.sql;

import com.zalnenex.mdx.CubeException;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Common interface to wrap a java.sql.Connection as well as protect
 * against returning a closed Connection to the pool.
 */
public interface IJDBCConnection
{
	/**
	 * Release the resources associated with this connection.
	 */
	public void disconnect();

	/**
	 * Execute a query as a cursor
	 * @param sql The query
	 * @return A JDBCResultSet that cursors through the results
	 */
	public JDBCResultSet executeCursorQuery(String sql)
		throws CubeException;

	/**
	 * Get a new java.sql.Statement
	 * @return The JDBC statement
	 * @throws CubeException.SQLException If an error occurs creating the Statement
	 */
	public Statement getStatement() throws CubeException;

	/**
	 * force closes the connection as part of an exception handler
	 */
	public void forceClose();

	/**
	 * determines whether the connection is still valid
	 * @return true if the connection is valid
	 */
	public boolean isValid();
	
	/**
	 * Exposes the wrapped java.sql.Connection itself; work done on it directly skips the
	 * CubeException translation that getStatement provides.
	 */
	public java.sql.Connection getConnection();
}
