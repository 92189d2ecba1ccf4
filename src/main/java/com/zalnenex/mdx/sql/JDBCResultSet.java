package com.zalnenex.mdx.sql;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.datamodel.StringValue;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * JDBCResultSet acts as a wrapper around a JDBC ResultSet.
 */
public class JDBCResultSet
{

	/**
	 * The wrapped JDBC ResultSet.
	 */
	private ResultSet mResultSet;
	private Statement mStatement;
	/**
	 * The number of columns selected in the cursor
	 */
	private int numberOfColumnsFromDb;

	/**
	 * Array of column types for the cursor
	 */
	private int [] columnTypesInDB;
	
	private static final int MAX_DIGITS_IN_AN_INT = 9;

	
	/**
	 * Flag indicating whether we've done our one-row look-ahead for this cursor
	 */
	private boolean mHasMoreFlagIsValid = false;

	
	/**
	 * Current value of "has more rows"
	 */
	private boolean mHasMoreFlag;
	/**
	 * ICU BigDecimal constructor. 
	 */
	private java.lang.reflect.Constructor icuBigDecimalConstructor = null;


	
	
	static Class icuBigDecimalClass; 

	static Class javaBigDecimalClass; 
	

	/**
	 * Constructor for JDBCResultSet.
	 * 
	 * @param conn Thin wrapper around a java.sql.connection. This method will create the statement and then fetch the result set
	 * @param sql Sql query to fetch the result set for
	 * @throws CubeException.UnexpectedException
	 */
	JDBCResultSet(IJDBCConnection conn, String sql)
		throws CubeException
	{
	    
	    try {
	        if (icuBigDecimalClass==null) {
	            icuBigDecimalClass = classForName("com.ibm.icu.math.BigDecimal");
	        }
	        java.lang.reflect.Constructor[] constructors = icuBigDecimalClass.getConstructors();
	        Class[] params;
	        for (int i=0; i<constructors.length; i++) {
	            java.lang.reflect.Constructor c = constructors[i];
	            params = c.getParameterTypes();
	            if (params == null || params.length==0) {
	                continue;
	            }
	            if (javaBigDecimalClass == null) {
	                javaBigDecimalClass = classForName("java.math.BigDecimal");
	            }
                if (javaBigDecimalClass.equals(params[0])) {
	                    /* This is the BigDecimal(java.math.BigDecimal) constructor */
	                    icuBigDecimalConstructor = c;
	                    break;
                }
	        }
	        
			mStatement = conn.getStatement();
			
			if (MDXConfig.getJdbcFetchSize() > 0)
			{
				mStatement.setFetchSize(MDXConfig.getJdbcFetchSize());
			}
	
			mResultSet = mStatement.executeQuery(sql);
			
			if (MDXConfig.debug && MDXConfig.debugOut != null)
		    {
		    	MDXConfig.debugOut.setFetchSize(mResultSet.getFetchSize());
		    }
			
			getMetaData();
		}
		catch (SQLException ex)
		{
			String dbProduct = null;
			try
			{
				dbProduct = mStatement.getConnection().getMetaData().getDatabaseProductName();
				
				if ((ex.getErrorCode() == -134) &&
					(ex.getSQLState().equals("42907")) &&
					(dbProduct.startsWith("DB2")))
				{
					throw new CubeException.DB2UDBStringDataTooLongException();
				}
			}
			catch (SQLException ex2)
			{
			}
			throw new CubeException.UnexpectedException(ex);
		}
	}

	private static int getMetadataColumnType(int jdbcColType, ResultSetMetaData metadata) throws SQLException {

		int columnType = metadata.getColumnType(jdbcColType);
		switch (columnType)
		{

		case Types.DECIMAL:
		case Types.NUMERIC:
			// Java doesn't internalize BigInt/BigDecimals well -- it turns
			// all of these values into Objects -- so deal with "BigInts"
			// (i.e. scale=0) here

			int scale = metadata.getScale(jdbcColType);
			int precision = metadata.getPrecision(jdbcColType);

			if(scale==0 && precision!=0) {
				if(precision>MAX_DIGITS_IN_AN_INT) {
					// Java bigint is eight bytes
					return Types.BIGINT;					
				}
				else {
					// Default to Java int
					return Types.INTEGER;
				}
			}
			// Otherwise, keep the reported type
			else {
				return columnType;
			}

		default:
			return columnType;
		}
	}
	
	public int[] getColumnTypes()
		throws CubeException.UnexpectedException
	{
		return columnTypesInDB;
	}

	/**
	 * Retrieves the metadata information for the resultset and stores it in local 
	 * variables for information retrieval
	 */
	private void getMetaData()
		throws CubeException.UnexpectedException
	{
		ResultSetMetaData metaData = null;
					
		try
		{								
			metaData = mResultSet.getMetaData();

			numberOfColumnsFromDb =
				metaData.getColumnCount();
			columnTypesInDB = new int[numberOfColumnsFromDb];

			for (int i = 0; i < numberOfColumnsFromDb; i++)
			{
				columnTypesInDB[i] = getMetadataColumnType(i+1, metaData);			
			}

		}
		catch (SQLException sqle)
		{
			throw new CubeException.UnexpectedException(sqle);
		}
	}

	public boolean hasMoreRows()
		throws CubeException.UnexpectedException
	{
		if (mResultSet == null)
		{
			return false;
		}
		if (mHasMoreFlagIsValid)
		{
			return mHasMoreFlag;
		}
		try
		{
			mHasMoreFlag = mResultSet.next();
			mHasMoreFlagIsValid = true;
			if (mHasMoreFlag == false)
			{
				mStatement.close();
				mResultSet = null;
			}
			return mHasMoreFlag;
		}
		catch (SQLException ex)
		{
			throw new CubeException.UnexpectedException(ex);
		}
	}

	/**
	 * Closes the statement of a cursor that is not read to its end.
	 */
	public void close()
	{
		try
		{
			if (mResultSet != null)
				mStatement.close();
		}
		catch (SQLException ex)
		{
		}
		mResultSet = null;
	}

	public void getNextRow(Object[] dbObjects)
		throws CubeException.UnexpectedException
	{
		getNextRow(dbObjects, false);
	}
	
	public void getNextRow(Object[] dbObjects, boolean trimCharData)
		throws CubeException.UnexpectedException
	{
		Object localCopy;
		mHasMoreFlagIsValid = false;

		try
		{
			for (int i = 1; i <= numberOfColumnsFromDb; i++)
			{
				/*
				 * Could reduce the amount of branching here by doing type checks
				 * outside the loop somehow
				 */
	
				int type = columnTypesInDB[i-1];
				
				switch (type)
				{
					case Types.CHAR:
					case Types.VARCHAR:
						localCopy = mResultSet.getString(i);
						if(trimCharData && localCopy!=null) {
							localCopy = StringValue.trimTrailing(localCopy.toString());
						}						
						
						// Now (perf improvement): mark this cell as not changed if value is unchanged
						if (dbObjects[i-1]!=null && dbObjects[i-1].equals(localCopy)) {
							continue; // back to for loop					
						}
						break;
						
					case Types.LONGVARCHAR:
						localCopy = null;

						StringBuffer buffer = new StringBuffer();
						char[] bytes = new char[1024];
						Reader reader = mResultSet.getCharacterStream(i);
						
						int count = 0;

						if (reader != null)
						{
							while ((count = reader.read(bytes)) != -1)
							{
								buffer.append(bytes, 0, count);
							}
							localCopy = buffer.toString();
						}

						if(trimCharData && localCopy!=null) {
							localCopy = StringValue.trimTrailing(localCopy.toString());
						}						
						
						// Now (perf improvement): mark this cell as not changed if value is unchanged
						if (dbObjects[i-1]!=null && dbObjects[i-1].equals(localCopy)) {
							continue; // back to for loop					
						}
						break;
						
					case Types.BIGINT:
						localCopy = mResultSet.getBigDecimal(i);
						if (localCopy != null)
						{
							if (icuBigDecimalConstructor!=null) {
								try {
									localCopy = icuBigDecimalConstructor.newInstance((java.math.BigDecimal) localCopy);
								} catch (InstantiationException e) {
									localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
								} catch (IllegalAccessException e) {
									localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
								} catch (IllegalArgumentException e) {
									localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
								} catch (InvocationTargetException e) {
									localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
								}
							} else {
								localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
							}
							if (((com.ibm.icu.math.BigDecimal)localCopy).scale() > 0) {
								/* 
								 * Because we've found a numeric value that has a scale greater than 0, we know that 
								 * columnTypes[i-1]==Types.DECIMAL
								 */
								columnTypesInDB[i-1]=Types.DECIMAL;
							}
						}
						// perf improvement: only create a new BigDecimal object if the current value is different
						if (dbObjects[i-1]!=null && dbObjects[i-1].equals(localCopy)) {
			    			continue; // back to for loop
			    		}
			    		break;
						
					case Types.BIT:
						// perf improvement: only create a new Boolean object if the current value is different
						boolean newBool = mResultSet.getBoolean(i);
						if (dbObjects[i-1]!=null && !mResultSet.wasNull() && ((Boolean)dbObjects[i-1]).booleanValue() == newBool) {
							continue; // back to for loop
						}
						localCopy = new Boolean(newBool);
						break;
						
					case Types.DATE:
						localCopy = mResultSet.getDate(i);

						// perf improvement: mark this cell as not changed if value is unchanged
						if (dbObjects[i-1]!=null && dbObjects[i-1].equals(localCopy)) {
							continue; // back to for loop
						}						
						break;

					case Types.FLOAT:
					case Types.DOUBLE:
						// perf improvement: only create a new Double object if the current value is different
						double newDbl = mResultSet.getDouble(i);
						if (dbObjects[i-1]!=null && !mResultSet.wasNull() && ((Double)dbObjects[i-1]).doubleValue() == newDbl) {
							continue; // back to for loop
						}
						localCopy = new Double(newDbl);
						break;
						
					case Types.REAL:
						// perf improvement: only create a new Float object if the current value is different
						float newFlt = mResultSet.getFloat(i);
						if (dbObjects[i-1]!=null && !mResultSet.wasNull() && ((Float)dbObjects[i-1]).floatValue() == newFlt) {
							continue; // back to for loop
						}
						localCopy = new Float(newFlt);
						break;

					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
						// perf improvement: only create a new Integer object if the current value is different
						int newVal = mResultSet.getInt(i);
						if (dbObjects[i-1]!=null && !mResultSet.wasNull() && ((Integer)dbObjects[i-1]).intValue() == newVal) {
							continue; // back to for loop
						}
						localCopy = new Integer(newVal);
						break;
						
					case Types.DECIMAL:
					case Types.NUMERIC:
						localCopy = mResultSet.getBigDecimal(i);
						if (localCopy != null)
						{
							if (icuBigDecimalConstructor!=null) {
								try {
									localCopy = icuBigDecimalConstructor.newInstance((java.math.BigDecimal) localCopy);
								} catch (InstantiationException e) {
									localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
								} catch (IllegalAccessException e) {
									localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
								} catch (IllegalArgumentException e) {
									localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
								} catch (InvocationTargetException e) {
									localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
								}
							} else {
								localCopy = new com.ibm.icu.math.BigDecimal(((java.math.BigDecimal)localCopy).toString());
							}
						}
						// perf improvement: only create a new BigDecimal object if the current value is different
						if (dbObjects[i-1]!=null && dbObjects[i-1].equals(localCopy)) {
			    			continue; // back to for loop
			    		}
			    		break;
						
					default:
						localCopy = mResultSet.getObject(i);
					    
						// Now (perf improvement): mark this cell as not changed if value is unchanged
						if (dbObjects[i-1]!=null && dbObjects[i - 1].equals(localCopy)) {
							continue; // back to for loop					
						}
						break;

					case Types.OTHER:
						localCopy = null;
						break;
				}// end switch
				
				if(mResultSet.wasNull())
				{
						localCopy = null;
				}
				dbObjects[i - 1] = localCopy;
			} // end for
		}
		catch (SQLException ex)
		{
			throw new CubeException.UnexpectedException(ex);
		}
		catch (IOException ex2)
		{
			throw new CubeException.UnexpectedException(ex2);
		}
	}
	
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException ex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }

}
