/*
 * Lists cube models with their cubes, and converts one named cube into a CubeDefinition,
 * collecting formatted messages along the way. In the stored-procedure path, a request is built in
 * the XML writer and sent by callCVStoredProc. The returned metadata XML is loaded into cvDb,
 * whose cubes are then read. In the other path, metadata XML supplied by the caller is
 * version-checked and loaded straight into cvDb. Each public operation starts by clearing the
 * message list, and each failure is logged at severity 6 through logMessage, then thrown as a
 * CubeException subtype.
 */
package com.zalnenex.mdx.cvbridge;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.ICubeRepository;
import com.ibm.zalnenex.olap.api.OCApiException;
import com.ibm.zalnenex.olap.api.OCCube;
import com.ibm.zalnenex.olap.api.OCCubeModel;
import com.ibm.zalnenex.olap.api.OCDatabase;
import com.ibm.zalnenex.olap.api.OCException;
import com.ibm.zalnenex.olap.api.OCLog;
import com.ibm.zalnenex.olap.api.OCXMLWriter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class CubeViewsBridge implements IBridgeMessageManager
{
	//DB2 OLAP Object
	private OCDatabase cvDb;
	/**
	 * Holds the request XML written by getCubes and the stored-procedure convert; callCVStoredProc
	 * sends its text. Only the connection constructor creates it, so it stays null after the
	 * no-argument constructor.
	 */
	private OCXMLWriter xmlBuffer;
	/**
	 * Index into OCXMLWriter.XML_VERSIONS, read from the database by the connection constructor or
	 * reset by loadObjectsFromXMLString to match supplied XML; a value of 0 makes
	 * convertInMemoryCube pass true to CubeConverter.
	 */
	private int	xmlVersionIndex = 0;
	/**
	 * Checked by getCubes and the stored-procedure convert before any request is written; when
	 * false they log and throw DatabaseNotCubeViewsEnabled.
	 */
	private boolean isCubeViewsEnabled = false;

	//Message Handling
	private ArrayList messages = null;
	

	/**
	 * Binds the OLAP API to the JDBC connection and reads the XML version index and whether the
	 * stored procedure is registered. A null connection is logged and rejected before any field is
	 * set.
	 */
	public CubeViewsBridge(Connection conn) throws CubeException
	{	
		// Database Connection is null.  Throw an exception back to the caller
		if (null == conn)
		{
			String id = "CVB_CONNECTION_NOT_DEFINED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);
				
			throw new CubeException.DatabaseConnectionIsNull();
		}

		try	
		{
			messages = new java.util.ArrayList();
			
			OCLog.redirectStdOutputToBridgeMsgMgr(this);
			xmlBuffer = new OCXMLWriter();

			cvDb = new OCDatabase(conn);
			xmlVersionIndex = cvDb.getXmlVersionIndex();
			isCubeViewsEnabled = cvDb.isCVStoredProcRegistered();
		} 
		catch (java.sql.SQLException e)
		{
			cvDb = null;
			isCubeViewsEnabled = false;
			throw new CubeException.SQLException(e);
		}
		catch (OCApiException e) 
		{	
			// API errors are sorted in order: one specific message id becomes
			// DatabaseNotSupported, any other error carrying both id and text becomes
			// CubeViewsAPIErrorException, and the rest become a misc exception naming this
			// constructor.
			String cvApiErrorId = e.getAPIMessageId();
			String cvApiErrorMessage = e.getAPIMessageText();

			// Not a Valid Cube Views database!
			if (	( cvApiErrorId != null && cvApiErrorId.equals("4037"))
				)
			{
				String id = "CVB_DATABASE_NOT_SUPPORTED";
				Object[] params = new Object[] {};
				logMessage(id, params, 6, null);
				
				throw new CubeException.DatabaseNotSupported();
			}
			
			//Caught a CubeViewsAPIErrorException
			if (cvApiErrorId != null && cvApiErrorMessage != null)
			{
				String id = "CVB_CV_API_ERROR";
				Object[] params = new Object[] {cvApiErrorId, cvApiErrorMessage};
				logMessage(id, params, 6, null);
				
				throw new CubeException.CubeViewsAPIErrorException(cvApiErrorId, cvApiErrorMessage);
			}

			// A Miscellaneous API Exception
			String id = "CVB_MISC_EXCEPTION";
			Object[] params = new Object[] {"OCApiException", "CubeViewsBridge.CubeViewsBridge(Connection)", 
															e.getMessage()};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeViewsBridgeMiscException("OCApiException", 
											"CubeViewsBridge.CubeViewsBridge(Connection)", e.getMessage());
		}
		catch (Exception e)
		{	
			// A Miscellaneous Exception
			String id = "CVB_MISC_EXCEPTION";
			Object[] params = new Object[] {"Exception", "CubeViewsBridge.CubeViewsBridge(Connection)", e.getMessage()};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeViewsBridgeMiscException("Exception", 
											"CubeViewsBridge.CubeViewsBridge(Connection)", e.getMessage());
		}
	}

	/**
	 * Creates a database object with no connection and marks it enabled without checking; no XML
	 * writer is made and the version index stays 0, so this instance suits the metadata-XML
	 * overload of convert.
	 */
	public CubeViewsBridge() throws CubeException
	{	
		try	
		{
			messages = new java.util.ArrayList();
			
			OCLog.redirectStdOutputToBridgeMsgMgr(this);
			cvDb = new OCDatabase();
			isCubeViewsEnabled = true;
		} 
		catch (Exception e)
		{
			String id = "CVB_MISC_EXCEPTION";
			Object[] params = new Object[] {"Exception", "CubeViewsBridge.CubeViewsBridge()", e.getMessage()};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeViewsBridgeMiscException("Exception", 
											"CubeViewsBridge.CubeViewsBridge()", e.getMessage());
		}
	}

	public boolean isCubeViewsEnabled()
	{
		return isCubeViewsEnabled;
	}

	/**
	 * Sends a describe request for every cube, loads the reply with merge off, then groups each
	 * cube under its cube model. Entries that are not OCCube, and cubes without a model, are
	 * skipped.
	 */
	public DB2CubeViewsCubeModel[] getCubes() throws CubeException
	{
		clearMessages();

		// TreeSet ordered by DB2CubeViewsObject.compareTo, so two models with the same schema and
		// name count as one entry.
		TreeSet cubeModelMap = new TreeSet();
		// With no writer (no-argument constructor) there is nothing to send, so an empty array is
		// returned without error or message.
		if (xmlBuffer == null)
		{
			return new DB2CubeViewsCubeModel[0];
		}
		if (isCubeViewsEnabled && cvDb != null)
		{
			try
			{
				xmlBuffer.writeSingleDescribeTypeRequest("cube", false, xmlVersionIndex);
			} 
			catch (Exception e)
			{
				String id = "CVB_MISC_EXCEPTION";
				Object[] params = new Object[] {"Exception", "CubeViewsBridge.getCubes()", e.getMessage()};
				logMessage(id, params, 6, null);
				
				throw new CubeException.CubeViewsBridgeMiscException("Exception", 
												"CubeViewsBridge.getCubes()", e.getMessage());
			}

			callCVStoredProc(false);

			Vector cvCubeVect = cvDb.getCubes();
			Iterator it = cvCubeVect.iterator();
			while (it.hasNext())
			{
				Object obj = it.next();

				if (obj instanceof OCCube) 
				{
					OCCube cvCube = (OCCube)obj;
					OCCubeModel cvCubeModel = cvCube.getCubeModel();

					if (null != cvCubeModel)
					{
						DB2CubeViewsCubeModel cubeModel = new DB2CubeViewsCubeModel(cvCubeModel.getSchema(), cvCubeModel.getName());
						cubeModel.setBusinessName(cvCubeModel.getBusinessName());
						cubeModel.setComments(cvCubeModel.getComments());
						DB2CubeViewsCube cube = new DB2CubeViewsCube(cvCube.getSchema(), cvCube.getName());
						cube.setBusinessName(cvCube.getBusinessName());
						cube.setComments(cvCube.getComments());

						// If this cube model is already in the set of cube models then get the first instance from the set
						// and use it.  Otherwise put this cube model into the set of cube models and use it.
						if (cubeModelMap.contains(cubeModel))
						{
							Object tmpObj;
							// TreeSet has no lookup that returns the stored element, so a linear
							// scan finds the equal instance and the cube attaches to it. Example:
							// cubes S.A and S.B both in model S.M; the second builds a fresh S.M,
							// finds the first one here, and both cubes end up in that single
							// model.
							Iterator tmpIt = cubeModelMap.iterator();
							while (tmpIt.hasNext())
							{
								tmpObj = tmpIt.next();

								if (null != tmpObj && tmpObj instanceof DB2CubeViewsCubeModel)
								{
									if (0 == cubeModel.compareTo(tmpObj))
									{
										cubeModel = (DB2CubeViewsCubeModel)tmpObj;
										break;
									}
								}
							}
						}
						else
						{
							cubeModelMap.add(cubeModel);
						}
						// The model keeps cubes in a TreeSet, so a cube with the same schema and
						// name as one already added is dropped.
						cubeModel.addCube(cube);
						cube.setCubeModel(cubeModel);
					}
				}
			}

			// Length equals the number of distinct models; no usable cubes gives a zero-length
			// array.
			DB2CubeViewsCubeModel[] retVal = new DB2CubeViewsCubeModel[cubeModelMap.size()];
			cubeModelMap.toArray(retVal);
			return retVal;
		}		
		else
		{
			String id = "CVB_DATABASE_NOT_CV_ENABLED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);

			throw new CubeException.DatabaseNotCubeViewsEnabled();
		}
	}

	/**
	 * Builds a new CubeDefinition and converts into it with cube linking and extended cube support
	 * both on.
	 */
	public CubeDefinition convert(String cubeSchema, String cubeName, boolean useBusinessName) throws CubeException
	{
		CubeDefinition cubeDef = new CubeDefinition();
		convert(cubeSchema, cubeName, cubeDef, useBusinessName, true, true);
		return cubeDef;
	}

	/**
	 * Checks the schema, then the name (both report the same name-not-defined error), then
	 * cubeDef. It then writes a describe request for the one cube, runs the stored procedure and
	 * converts the result.
	 */
	public void convert(String cubeSchema, String cubeName, CubeDefinition cubeDef, boolean useBusinessName, boolean enableCubeLinking, boolean enableExtendedCubeSupport)
		throws CubeException
	{
		clearMessages();
		
		if ((null == cubeSchema) || (cubeSchema.length() == 0))
		{
			String id = "CVB_CUBE_NAME_NOT_DEFINED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeNameNotDefinedException();
		}
		else if ((null == cubeName) || (cubeName.length() == 0))
		{
			String id = "CVB_CUBE_NAME_NOT_DEFINED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeNameNotDefinedException();
		}
		else if (null == cubeDef)
		{
			String id = "CVB_CUBEDEFINITION_NOT_DEFINED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeDefinitionIsNullException();
		}

		if (isCubeViewsEnabled && cvDb != null)
		{
			try
			{				
				xmlBuffer.writeSingleDescribeRequest("cube", cubeName, cubeSchema, true, xmlVersionIndex);
			} 
			catch (Exception e)
			{
				String id = "CVB_MISC_EXCEPTION";
				Object[] params = new Object[] {"Exception", "CubeViewsBridge.convert()", e.getMessage()};
				logMessage(id, params, 6, null);
				
				throw new CubeException.CubeViewsBridgeMiscException("Exception", 
												"CubeViewsBridge.convert()", e.getMessage());
			}
		}		
		else
		{
			String id = "CVB_DATABASE_NOT_CV_ENABLED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);

			throw new CubeException.DatabaseNotCubeViewsEnabled();
		}

		// Loads the described cube into cvDb, which convertInMemoryCube then searches by schema
		// and name.
		callCVStoredProc(true);

		// The useCubeLinking argument is false here, so with extended support the definition
		// records the cube as not linked; enableCubeLinking only steers CubeConverter.convert.
		convertInMemoryCube(cvDb.getCubes(), xmlVersionIndex, cubeSchema, cubeName, cubeDef, useBusinessName, false, enableCubeLinking, enableExtendedCubeSupport, this);
	}

	/**
	 * Makes no database call: the caller's metadata XML is checked first, then version-validated
	 * and loaded, which can change xmlVersionIndex before the shared conversion runs.
	 */
	public void convert(String metadataXml, String cubeSchema, String cubeName, CubeDefinition cubeDef, boolean useBusinessName, boolean enableCubeLinking, boolean enableExtendedCubeSupport)
		throws CubeException
	{
		clearMessages();
		
		if ((null == metadataXml) || (metadataXml.length() == 0))
		{
			String id = "CVB_METADATA_XML_NOT_DEFINED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);
			
			throw new CubeException.MetadataXMLStringIsNullException();
		}
		else if ((null == cubeSchema) || (cubeSchema.length() == 0))
		{
			String id = "CVB_CUBE_NAME_NOT_DEFINED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeNameNotDefinedException();
		}
		else if ((null == cubeName) || (cubeName.length() == 0))
		{
			String id = "CVB_CUBE_NAME_NOT_DEFINED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeNameNotDefinedException();
		}
		else if (null == cubeDef)
		{
			String id = "CVB_CUBEDEFINITION_NOT_DEFINED";
			Object[] params = new Object[] {};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeDefinitionIsNullException();
		}
		
		loadObjectsFromXMLString(metadataXml, true);
		
		convertInMemoryCube(cvDb.getCubes(), xmlVersionIndex, cubeSchema, cubeName, cubeDef, useBusinessName, false, enableCubeLinking, enableExtendedCubeSupport, this);
	}

	/**
	 * Matches cubes by exact String.equals on schema and name, not by the collator ordering used
	 * elsewhere. It throws CubeViewsCubeNotExistException when the vector is empty or nothing
	 * matches, and CubeNotMappedException when a matched cube cannot be mapped.
	 */
	private static void convertInMemoryCube(Vector cvCubeVect, int xmlVersionIndex, String cubeSchema, String cubeName, CubeDefinition cubeDef,
		boolean useBusinessName, boolean useCubeLinking, boolean enableCubeLinking, boolean enableExtendedCubeSupport, IBridgeMessageManager bridgeMsgMgr) 
		throws CubeException
	{		
		boolean isCubeInCubeViews = false;

		if(cvCubeVect == null || cvCubeVect.size() == 0)
		{
			String tmpFullyQualifiedCubeName = CubeConverter.getSchemaQualifiedName(cubeSchema, cubeName);
			Object[] params = new Object[] {tmpFullyQualifiedCubeName};
			String id = "CVB_CV_CUBE_NOT_EXIST";
			bridgeMsgMgr.logMessage(id, params, 6, null);
			
			throw new CubeException.CubeViewsCubeNotExistException(tmpFullyQualifiedCubeName);
		}
		else 
		{
			Object tmpObj;
			Iterator tmpIt = cvCubeVect.iterator();
			
			// Logged at severity 2 before the scan, so the version message appears even when the
			// cube is then reported missing.
			bridgeMsgMgr.logMessage("CVB_CUBE_VIEWS_XML_VERSION", new Object[] {OCXMLWriter.XML_VERSIONS[xmlVersionIndex]}, 2, null);
			if (true == useBusinessName)
			{
				bridgeMsgMgr.logMessage("CVB_INFO_USE_BUS_NAME", new Object[0], 2, null);
			}

			while (tmpIt.hasNext())
			{
				tmpObj = tmpIt.next();

				if (tmpObj instanceof OCCube)
				{
					OCCube tmpCube = (OCCube)tmpObj;
					String tmpSchema = tmpCube.getSchema();
					String tmpName = tmpCube.getName();
					if (tmpSchema.equals(cubeSchema) &&
						tmpName.equals(cubeName))
					{
						isCubeInCubeViews = true;

						CubeConverter conv = new CubeConverter(tmpCube, (xmlVersionIndex == 0), bridgeMsgMgr);
						conv.init();
							
						// If the cube can be mapped then convert it and, if requested, record the
						// Cube Views cube and cube model names in the cube definition.
						if (conv.cvCubeCanBeMapped())
						{
							conv.convert(cubeDef, useBusinessName, enableCubeLinking);
							// Records the source cube and cube model names in the definition so it
							// can be traced back to its Cube Views objects.
							if (true == enableExtendedCubeSupport)
							{
								cubeDef.setCubeViewsCubeSchema(tmpSchema);
								cubeDef.setCubeViewsCubeName(tmpName);
								OCCubeModel tmpCubeModel = tmpCube.getCubeModel();
								cubeDef.setCubeViewsCubeModelSchema(tmpCubeModel.getSchema());
								cubeDef.setCubeViewsCubeModelName(tmpCubeModel.getName());
								cubeDef.setCubeViewsUseBusinessNames(useBusinessName);
								cubeDef.setCubeViewsIsLinked(useCubeLinking);
							}
						}
						else
						{
							String tmpFullyQualifiedCubeName = CubeConverter.getSchemaQualifiedName(tmpCube.getSchema(), tmpCube.getName());
							Object[] params = new Object[] {tmpFullyQualifiedCubeName};
							String id = "CVB_CUBE_NOT_SUPPORTED";
							bridgeMsgMgr.logMessage(id, params, 6, null);
							
							throw new CubeException.CubeNotMappedException(tmpFullyQualifiedCubeName);
						}
					}
				}
			}

			if(false == isCubeInCubeViews)
			{
				String tmpFullyQualifiedCubeName = CubeConverter.getSchemaQualifiedName(cubeSchema, cubeName);
				Object[] params = new Object[] {tmpFullyQualifiedCubeName};
				String id = "CVB_CV_CUBE_NOT_EXIST";
				bridgeMsgMgr.logMessage(id, params, 6, null);
				
				throw new CubeException.CubeViewsCubeNotExistException(tmpFullyQualifiedCubeName);
			}
		}
	}
	
	/**
	 * Sends the writer's text to the stored procedure, then clears cvDb and loads the returned
	 * XML. Clearing comes only after the call returns, so a failed call leaves the earlier objects
	 * in place. API errors become an API error if they carry an id and text, else the wrapped
	 * SQLException if any, else a misc exception with empty detail.
	 */
	private void callCVStoredProc(boolean mergeOntoCurrentDatabase) throws CubeException
	{
		try
		{
			// This will call the DB2 stored Procedure
			OCDatabase.StoredProcReturn results = cvDb.callDB2StoredProc(xmlBuffer.toString(), null);

			// Clear the Database and cube Model objects!!
			cvDb.clear();

			// Load the cube model into the cube model object
			cvDb.loadObjectsFromXMLString(results.strXmlMetadataOut, mergeOntoCurrentDatabase);
		}
		catch (OCException e)
		{	
			// Caught OCException
			String id = "CVB_MISC_EXCEPTION";
			Object[] params = new Object[] {"OCException", "CubeViewsBridge.callCVStoredProc", e.getReturnInfo()};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeViewsBridgeMiscException("OCException", 
											"CubeViewsBridge.callCVStoredProc", e.getReturnInfo());
		}
		catch (OCApiException e) 
		{	
			// Caught a CubeViewsAPIErrorException
			String cvApiErrorId = e.getAPIMessageId();
			String cvApiErrorMessage = e.getAPIMessageText();

			if (cvApiErrorId != null && cvApiErrorMessage != null)
			{
				String id = "CVB_CV_API_ERROR";
				Object[] params = new Object[] {cvApiErrorId, cvApiErrorMessage};
				logMessage(id, params, 6, null);
				
				throw new CubeException.CubeViewsAPIErrorException(cvApiErrorId, cvApiErrorMessage);
			}
			
			SQLException sqle = e.getSQLException();
			if (sqle != null)
			{
				String msg = "OCAPIException due to SQLException caught in method CubeViewsBridge.callCVStoredProc().";
				logMessage("CMG_SQLEXCEPTION", new Object[] {msg}, 6,  null);
				throw new CubeException.SQLException(sqle);
			}
			// A Miscellaneous API Exception
			String id = "CVB_MISC_EXCEPTION";
			Object[] params = new Object[] {"OCApiException", "CubeViewsBridge.callCVStoredProc", ""};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeViewsBridgeMiscException("OCApiException", 
											"CubeViewsBridge.callCVStoredProc", "");
		}		
	}

	/**
	 * Reads the version from the XML and compares it with the first three entries of XML_VERSIONS;
	 * the last matching index becomes xmlVersionIndex. Example: a version equal to XML_VERSIONS[1]
	 * sets the index to 1, so CubeConverter later gets false. An unsupported version throws before
	 * clear, so cvDb keeps its previous contents.
	 */
	private void loadObjectsFromXMLString(String xmlString, boolean mergeOntoCurrentDatabase) throws CubeException
	{
		try
		{
			String versionNumberFromFile = cvDb.getVersionNumberAndValidateString(xmlString);
			boolean isValidCVXMLVersion = false;
			for (int i=0; i <= 2; i++)
			{
				if(versionNumberFromFile.equals(OCXMLWriter.XML_VERSIONS[i]))
				{
					xmlVersionIndex = i;
					isValidCVXMLVersion = true;
				}
			}
			if(!isValidCVXMLVersion)
			{
				String id = "CVB_XML_VERSION_NOT_SUPPORTED";
				Object[] params = new Object[] {versionNumberFromFile};
				logMessage(id, params, 6, null);
				
				throw new CubeException.CubeViewsMetadataXMLVersionException(versionNumberFromFile);
			}

			// Clear the Database and cube Model objects!!
			cvDb.clear();

			// Load the cube model into the cube model object
			cvDb.loadObjectsFromXMLString(xmlString, mergeOntoCurrentDatabase);
		}
		catch (OCException e)
		{	
			// Caught OCException
			String id = "CVB_MISC_EXCEPTION";
			Object[] params = new Object[] {"OCException", "CubeViewsBridge.loadObjectsFromXMLString", e.getReturnInfo()};
			logMessage(id, params, 6, null);
			
			throw new CubeException.CubeViewsBridgeMiscException("OCException", 
											"CubeViewsBridge.loadObjectsFromXMLString", e.getReturnInfo());
		}
	}

	/**
	 * Returns the live list, which the next public operation clears.
	 */
	public ArrayList getMessages()
	{
		return messages;
	}
	
	/**
	 * Prefixes the formatted text with a letter for its severity: 6 E, 5 W, 4 I, 3 P, 2 V, 1 D,
	 * anything else O. Example: severity 5 gives "W:" plus the text. Severity 1 goes only to the
	 * repository, not to the list. A throwable is forwarded when given, and any exception while
	 * logging is swallowed so the caller's flow continues.
	 */
	public void logMessage(String id, Object[] args, int severity, Throwable t)
	{
		try
		{
			String formattedMsg = CubeMessage.getFormattedString(id, args);

			// Add the formatted message to the message list, prefixed by its severity letter.
			if (null != messages)
			{
				String s = "O";
				if ( severity == 6 )
					s = "E";
				else if (severity == 5)
					s = "W";
				else if (severity == 4)
					s = "I";
				else if (severity == 3)
					s = "P";
				else if (severity == 2)
					s = "V";
				else if (severity == 1)
					s = "D";
				
				String concatString = s + ":" + formattedMsg;
				if (severity != 1)
				{
					messages.add(concatString);			
				}
			}

			// Send the message to the repository
			ICubeRepository repository = CubeRepositoryFactory.instance();
			if (null != repository)
			{
				if (null != t)
				{	
					repository.logMessage(severity, formattedMsg, t);
				}
				else 
				{
					repository.logMessage(severity, formattedMsg);
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Relies on a constructor having created the list first.
	 */
	public void clearMessages()
	{
		messages.clear();
	}
}
