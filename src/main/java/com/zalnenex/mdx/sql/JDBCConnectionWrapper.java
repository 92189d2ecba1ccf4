package com.zalnenex.mdx.sql;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.CubeRepositoryFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This is the trivial implementation of IJDBCConnection which simply wraps
 * the java.sql.Connection.
 */
public class JDBCConnectionWrapper implements IJDBCConnection
{
	/**
	 * The underlying JDBC connection in which we're wrapping.
	 */
	private Connection mConnection;

	
	/**
	 * Constructor
	 * @param conn The java.sql.Connection which is wrapped by this object
	 */
	public JDBCConnectionWrapper(Connection conn)
	{
		mConnection = conn;
	}


	/**
	 * Close the JDBC connection (all resources are freed)
	 */
	public void disconnect()
	{
		try
		{
			// The reference is cleared only after close succeeds; on SQLException it stays set and
			// the error is logged, not thrown.
			mConnection.close();
			mConnection = null;
		}
		catch (SQLException ex)
		{
			CubeRepositoryFactory.instance().logMessage(6,
					"Unexpected", ex);
		}
	}


	/**
	 * Get a JDBCResultSet for this query
	 * @param sql The query
	 * @return A JDBCResultSet that cursors through the results
	 */
	public JDBCResultSet executeCursorQuery(String sql)
		throws CubeException
	{
		return new JDBCResultSet(this, sql);
	}


	/**
	 * Gets a java.sql.Statement
	 * @return The java.sql.Statement
	 * @exception CubeException.SQLException if there is a problem creating the Statement
	 * @see java.sql.Connection#createStatement()
	 */
	public Statement getStatement()
		throws CubeException
	{
		try
		{
			return mConnection.createStatement();
		}
		catch (SQLException ex)
		{
			throw new CubeException.SQLException(ex);
		}
	}


	/**
	 * force closes the connection as part of an exception handler
	 */
	public void forceClose()
	{
		try
		{
			// Every Throwable is swallowed so that, inside a handler, the original exception is
			// not replaced. The reference is left set.
			mConnection.close();
		}
		catch (Throwable e)
		{
		}
	}


	/**
	 * determines whether the connection is still valid
	 * @return true if the connection is valid
	 */
	public boolean isValid()
	{
		try
		{
			// An SQLException from isClosed is logged and treated as an invalid connection, so
			// callers get false rather than an exception.
			return !mConnection.isClosed();
		}
		catch (SQLException e)
		{
			CubeRepositoryFactory.instance().logMessage(6,
					CubeMessage.getFormattedString("CMG_INTERNAL_ERROR", "isClosed() threw SQL exception " + e.getLocalizedMessage()), e);
			return false;
		}
	}

	
	/**
	 * Get the wrapped java.sql.Connection.
	 */
	public Connection getConnection()
	{
		return mConnection;
	}
}
