package com.ibm.zalnenex.olap.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.Vector;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The OCDatabase is the parent/container for all meta data objects.  In order to work with the OLAP
 * Catalogue (create, drop, delete) objects you must first have an OCDatabase object constructed with
 * a valid database connection.<br><br>
 *<br>
 * The OCDatabase object connects to the DB2 Aurora Catalogue either through an existing connection or
 * using a database name, a user name and a password passed to the constructor.  At this point data is
 * not retrieved/preloaded from the Catalogue.<br><br>
 *<br>
 * Data is loaded from the catalogue using refresh().  This completely clears objects from memory and
 * reloads data from the catalogue, which will overwrite any changes made locally to in memory
 * objects.<br><br>
 *<br>
 * Meta data objects are created, dropped and edited within the application and remain in memory.  Data
 * is not committed to the database until the saveToDB2() method is called.  This causes the methods to
 * create, drop and/or edit previously accumulated objects to be committed to the database.  Again
 * after saving to the catalogue the objects remain in memory for future use.<br><br>
 *<br>
 * clear() simply removes all data from memory.<br><br>
 *<br>
 * Once access to the database is no longer necessary you may disconnect (disconnect() and
 * final_cleanup() are functionally equivalent).
 */
public class OCDatabase extends OCObject
{
   /**
    * Used both to count name bytes against the size limits below and to read and write XML files.
    */
   public static final String         charEncoding = "UTF-8";
   public static final int            schemaMaxSize = 30; // DB2 cubing engine
   public static final int            nameMaxSize = 128; // DB2 cubing engine
   public static final int            bNameMaxSize = 128; // DB2 cubing engine
   public static final int            commentsMaxSize = 254; // DB2 cubing engine
   public static final String[]       acceptedDB2Versions = {"08.01", "08.02"};

   /**
    * auroraObjects holds every meta object in insertion order; cubeModels is its subset of cube
    * models, kept in step by create and drop. schemas and keyCols are filled lazily from SYSCAT on
    * a connected database; clear empties all five lists.
    */
   private Vector                     auroraObjects = new Vector();
   private Vector                     cubeModels = new Vector();
   private Vector                     schemas = new Vector();
   private Vector                     ris = new Vector();
   private Vector                     keyCols = new Vector();

   private String user = null;
   private String password = null;
   private Connection auroraCatalogConnection = null;
   private Connection db2CatalogConnection = null;

   private boolean                    bShowFullNames = false;

   /**
    * 0, 1 or 2, set from the DB2 version by verifyDatabaseVersion and passed to describe requests.
    */
   private int     xmlVersionIndex               = 0;


   /**
    * Construct an OCDatabase using an already established database connection. No metadata
    * objects are loaded from the Aurora Catalog until the objects are loaded from
    * the Aurora Catalog.  The auroraCatalogConnection and the database connection
    * (returned via getDb2CatalogConnection()) are the same.
    * @param auroraCatalogConnection  The JDBC connection object to use for interacting
    * with the database
    * @throws OCApiException if the version of the database is not supported.
    * @throws SQLException if unable to get the DB2 version for some reason.
    */
    public OCDatabase(Connection auroraCatalogConnection) throws OCApiException, SQLException
   {
      super("");
      this.auroraCatalogConnection = auroraCatalogConnection;
      // Both fields name one Connection here. Every commit or rollback that the SYSCAT queries
      // issue on the DB2 catalog connection therefore also ends the unit of work of pending
      // stored-procedure calls.
      this.db2CatalogConnection = auroraCatalogConnection;
      // The version check runs before request recording starts. An unsupported version throws
      // OCApiException out of the constructor.
      verifyDatabaseVersion(getDatabaseVersion(auroraCatalogConnection));
      OCXMLWriter.getXMLWriter().startXMLRequests(true);
   }


   /**
    * Constructor for OCDatabase object that takes a String dbName, a String user and a
    * String password as parameters. No metadata objects are loaded from the Aurora Catalog until the
    * objects are loaded from the Aurora Catalog.
    * @param dbName The name of the database
    * @param user The user to use when connecting to the database
    * @param password The password for the user connecting to the DB2
    * @throws OCException if the connection is not able to be established
    */
   public OCDatabase(String dbName, String user, String password) throws OCException
   {
      this(dbName, user, password, true);
   }


   /**
    * Constructor for OCDatabase object that takes a String dbName, a String user, a
    * String password and a boolean keepConnectionOpen as parameters. No metadata objects are
    * loaded from the Aurora Catalog.  Two connections are opened, one for the Aurora Catalog
    * and one for the DB2 catalog.  When keepConnectionOpen is false the XML request recording
    * started after connecting is ended again.
    * @param dbName The name of the database
    * @param user The user to use when connecting to the database
    * @param password The password for the user connecting to the DB2
    * @param keepConnectionOpen false to end the XML request recording after connecting
    * @throws OCException if the connection is not able to be established
    */
   public OCDatabase(String dbName, String user, String password, boolean keepConnectionOpen) throws OCException
   {
      super(dbName);
      this.user = user;
      this.password = password;

      try
      {
         // Loading the class registers the DB2 app driver with DriverManager so the jdbc:db2: URL
         // below can be resolved. Any failure becomes OC_ERR_API_DB2_DRIVER.
         Class.forName("COM.ibm.db2.jdbc.app.DB2Driver"); // Try to load DB2 driver
      }
      catch (Exception e)
      {
         OCLog.trace(OCMessages.getMessage("OC_ERR_API_DB2_DRIVER"));
         OCLog.trace(e.getMessage());
         Object[] args = {e.getLocalizedMessage()};
         throw new OCException("OC_ERR_API_DB2_DRIVER", args);
      }

      // Now try to connect to the database using the name, user and password
      String sURL = new StringBuffer().append("jdbc:db2:").append(dbName).toString();
      try
      {
         this.auroraCatalogConnection = DriverManager.getConnection(sURL, user, password);
         // set autocommit off so that each connection can be committed (same unit of work)
         this.auroraCatalogConnection.setAutoCommit(false);
         // A second connection keeps the SYSCAT queries, which commit and roll back on their own,
         // from ending the unit of work of the stored-procedure calls on the Aurora connection.
         // Autocommit is off on both.
         this.db2CatalogConnection = DriverManager.getConnection(sURL, user, password);
         this.db2CatalogConnection.setAutoCommit(false);
         // Any failure in this block, including an unsupported version, is reported as
         // OC_ERR_API_DATABASE_COULDNT_OPEN. Only the original message text is kept.
         verifyDatabaseVersion(getDatabaseVersion(this.db2CatalogConnection));
         OCXMLWriter.getXMLWriter().startXMLRequests(true);
      }
      catch (Exception e)
      {
         Object[] args = {e.getMessage()};
         throw new OCException("OC_ERR_API_DATABASE_COULDNT_OPEN", args);
      }

      // Only the request recording started above is ended; both connections stay open either way.
      if (!keepConnectionOpen)
         OCXMLWriter.getXMLWriter().endXMLRequests(true);
   }


   /**
    * Construct OCDatabase object with no parameters. Not connected to an Aurora Catalog and no objects
    * are loaded.
    */
   public OCDatabase()
   {
      super("");
      // No connection is set, so isConnected is false and getSchema, getSchemas and getKeyCols
      // never query the catalog.
      OCXMLWriter.getXMLWriter().startXMLRequests(true);
   }


   /**
    * @return a String containing the user name if one was set
    */
   public String getUser()
   {
      return user;
   }


   /**
    * @return a String containing the password if one was set
    */
   public String getPassword()
   {
      return password;
   }


   /**
    * @param bShowFullNames indicates whether object names should be shown fully qualified (name
    * and schema) or not
    */
   public void setShowFullNames(boolean bShowFullNames)
   {
      this.bShowFullNames = bShowFullNames;
   }

   /**
    * @return boolean bShowFullNames
    */
   public boolean getShowFullNames()
   {
      return bShowFullNames;
   }


   /**
    * Stores (Create, Update & Drop) all previously defined objects to the DB2 Aurora Catalogue.
    * @return Info Objects from Stored Procedure call
    */
   public Vector saveToDB2() throws OCException, OCApiException
   {
      Vector vInfoMessages = null;

      // With a null name nothing is sent and null is returned.
      if (name != null)
      {
         OCXMLWriter xmlWriter = OCXMLWriter.getXMLWriter();
         // Recording must be ended before the writer holds a complete request that can be tested
         // and sent.
         xmlWriter.endXMLRequests(true);
         if (!xmlWriter.hasRequestsToExecute())
         {
            // With nothing pending, recording restarts and null, not an empty vector, is returned.
            xmlWriter.startXMLRequests(true);
            OCLog.traceWithBlankLine("No changes to be saved to DB2.");
            return vInfoMessages;
         }
         String strXmlRequest = xmlWriter.toString();
         OCLog.trace("Issuing saveToDb2 request  ... ");

         try
         {
            StoredProcReturn procReturn = callDB2StoredProc(strXmlRequest, null);
            // The post-save describe runs in the same open unit of work. The commit below is
            // reached only if both the save and the describe succeed.
            boolean bNeedToDescribeObjects = xmlWriter.hasPostSaveDescribeRequestsToExecute();
            if (bNeedToDescribeObjects)
            {
               describeObjects();
            }
            else
            {
               OCLog.traceWithBlankLine("No describe requests to be executed.");
            }
            commitAuroraCatalogConnection();
            vInfoMessages = procReturn.vInfoMessages;
         }
         finally
         {
            // Recording restarts on every exit, including a failed call, so later edits are
            // recorded again.
            xmlWriter.startXMLRequests(true);
         }
      }

      return vInfoMessages;
   }


   /**
    * Issues a single request that drops all objects in the Aurora Catalogue and then creates
    * all objects currently defined in memory, and commits it.<br><br>
    *
    * WARNING:<br>
    * It may not be possible to drop an object based on meta data objects in memory (ie. they
    * may have been removed from the catalogue via other applications running against the same
    * database)
    */
   public void saveAllToDB2() throws OCException, OCApiException
   {
      if (name != null)
      {
         OCXMLWriter xmlWriter = OCXMLWriter.getXMLWriter();
         xmlWriter.endXMLRequests(true);
         // Restarting right after ending means the request holds only the drop-all written next
         // and the create-all for every object in memory, sent as one call. Drop-all comes first
         // so the objects are recreated after the old definitions are removed.
         xmlWriter.startXMLRequests(true);
         xmlWriter.writeDropAllRequest();
         xmlWriter.writeCreateAllRequest(this);
         xmlWriter.endXMLRequests(true);
         String strXmlRequest = xmlWriter.toString();
         OCLog.trace("Issuing drop all and create all request  ... ");

         try
         {
            this.callDB2StoredProc(strXmlRequest, null);
            // Committed only when the call returns without an exception.
            commitAuroraCatalogConnection();
         }
         finally
         {
            xmlWriter.startXMLRequests(true);
         }
      }
   }


   /**
    * Clears out all objects and reloads from the Catalogue. Any objects not saved will be lost
    * with this method.  This method calls clear() and loadObjectsFromDB2().
    */
   public void refresh() throws OCException, OCApiException
   {
      clear();
      // Loading ends request recording so the loaded objects are not recorded as creates.
      // Recording restarts only after a successful load.
      loadObjectsFromDB2();
      OCXMLWriter.getXMLWriter().startXMLRequests(true);
   }


   /**
    * Removes all objects from memory without saving them.
    */
   public void clear()
   {
      // Only the in-memory lists are emptied; requests already recorded in the shared XML writer
      // stay pending.
      auroraObjects.clear();
      cubeModels.clear();
      schemas.clear();
      ris.clear();
      keyCols.clear();
   }


   /**
    * Returns the OCMetaObject found (limited by arguments) in this OCDatabase.
    * @param name The name of the object to find.
    * @param schema The schema of the object to find can be empty ("").
    * @param type The type of object we are searching for.
    * @return OCMetaObject which the arguments limit and match.
    */
   public OCMetaObject find(String name, String schema, OCMetaObject.Type type)
   {
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         OCMetaObject  data;
         data = (OCMetaObject) iterator.next();
         if (data.hasIdInfo(name, schema, type))
         {
            return data;
         }
      }
      return null;
   }


   /**
    * Checks if the name and schema is in use (attribute and measure names are checked against
    * each other as well).
    */
   public boolean isNameUnique(String name, String schema, OCMetaObject.Type type)
   {
      // Each object is compared for the requested type. Attributes and measures are also compared
      // against each other because they share one name space.
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         OCMetaObject  data;
         data = (OCMetaObject) iterator.next();
         if (data.hasIdInfo(name, schema, type))
         {
            return false;
         }
         // attributes and measures share a name space - therefore we need to "cross check" as well
         if (type == OCMetaObject.Type.ATTRIBUTE && data.hasIdInfo(name, schema, OCMetaObject.Type.MEASURE))
            return false;
         if (type == OCMetaObject.Type.MEASURE && data.hasIdInfo(name, schema, OCMetaObject.Type.ATTRIBUTE))
            return false;
      }
      return true;
   }


   /**
    * Calls getUniqueName for the proposed root name and then checks if it is unique in the given
    * database.  If not it adds "_1, _2, _3, ... etc to try and guarentee uniqueness.  Unlike other
    * get/create methods in the API this one can return null (if unable to find a unique name).
    */
   public String getUniqueName(String rootName, String schema, String descr, OCMetaObject.Type type, OCDatabase cleanDatabase)
   {
      String          name = null;
      int             count;

      // Candidate 0 uses the plain root. Candidate n uses "root_n" as the root, so the 4-argument
      // overload puts the description after the number: root "Sales", description "Total" and
      // count 2 give "Sales_2 (Total)", which that overload may postfix again if taken here. A
      // name is returned only when it is also unique in cleanDatabase; after 999,999 attempts null
      // is returned.
      for (count = 0; count < 1000000; ++count)
      {
         if (count == 0)
         {
            name = getUniqueName(rootName, schema, descr, type);
         }
         else
         {
            String postFix = new StringBuffer().append(rootName).append("_").append(count).toString();
            name = getUniqueName(postFix, schema, descr, type);
         }
         // check if the name is unique within the given database - otherwise generate a new unique name
         if (cleanDatabase.isNameUnique(name, schema, type))
            return name;
      }
      // unable to generate a unique name
      return null;
   }


   /**
    * Takes a root name, a schema, a description and a type (either OCMetaObject.Type.ATTRIBUTE,
    * OCMetaObject.Type.MEASURE or OCMetaObject.Type.JOIN).
    * Tries to determine a unique name for the object to be created by first appending the description
    * to the root name and then checking if it is unique.  If not it adds "_1, _2, _3, ... etc
    * to try and guarentee uniqueness.  Unlike other get/create methods in the API this one can return
    * null (if unable to find a unique name).
    * @param name The Name String used to create the unique name
    * @param schema The String schema used to create the unique name
    * @param description The string description used to create the unique name
    * @param type {@link OCMetaObject.Type} used to create the unique name
    * @return a String containing the unique name
    */
    public String getUniqueName(String name, String schema, String description, OCMetaObject.Type type)
   {
      String          rootName = name;

      // A description is added in parentheses: "Sales" with "Total" becomes "Sales (Total)".
      if (description != null)
      {
         rootName = new StringBuffer().append(name).append(" (").append(description).append(")").toString();
      }

      // check if the name is unique within schema - otherwise generate a new unique name
      rootName = truncateNameIfNecessary(rootName, OCDatabase.nameMaxSize);

      // The limit is counted in UTF-8 bytes, not characters.
      if (isNameUnique(rootName, schema, type))
      {
         return rootName;
      }

      // leave room for the numeric postfix
      String truncatedRoot = truncateNameIfNecessary(rootName, OCDatabase.nameMaxSize - 10);

      // The root is first cut to nameMaxSize - 10 = 118 bytes, so "_" plus at most six digits
      // (count stays below 1,000,000) fits within 128 bytes. If "Sales (Total)" is taken, "Sales
      // (Total)_1" is tried, then "_2", and so on.
      for (int count = 1; count < 1000000; ++count)
      {
         String postFixedRoot = new StringBuffer().append(truncatedRoot).append("_").append(count).toString();
         if (isNameUnique(postFixedRoot, schema, type))
            return postFixedRoot;
      }
      return null;
   }


   /**
    * Takes an OCMetaObject as a parameter.  Drops the object and removes it from the in memory list of objects
    * calling any appropriate listeners in the process.  Returns void.
    * @param object The OCMetaObect to be dropped
    * @throws OCException if the object cannot be dropped
    */
   public void drop(OCMetaObject object) throws OCException
   {
      // first remove it in the database
      try
      {
         // canBeDropped throws OCException when the object may not be dropped. That exception
         // reaches the caller unchanged and no list is touched.
         object.canBeDropped();
      }
      catch (OCException e)
      {
         throw e;
      }
      // object.drop runs before the object leaves the in-memory lists.
      object.drop();

      // now remove it locally
      notifyActionListenersOfRemove(object);
      // Remove listeners are told before the object leaves auroraObjects, so they can still find
      // it there. Cube models also leave cubeModels, and the update notification follows both
      // removals.
      auroraObjects.remove(object);
      if (object instanceof OCCubeModel)
      {
         cubeModels.remove(object);
      }

      // now notify listeners
      notifyActionListenersOfUpdate();
   }


   /**
    * Identical in behaviour to the method drop(OCMetaObject object) but does nothing if the object
    * cannot be dropped.
    * @param object The OCMetaObject to be dropped
    * @throws OCException
    */
   public void dropIfCanBeDropped(OCMetaObject object) throws OCException
   {
      // Null is ignored. canBeDropped is checked here and again inside drop; an OCException raised
      // by the drop itself still reaches the caller.
      if (object == null)
      {
         return;
      }
      boolean bCanDrop = true;
      try
      {
         object.canBeDropped();
      }
      catch (OCException e)
      {
         bCanDrop = false;
      }
      if (bCanDrop)
      {
         drop(object);
      }
   }


   /**
    * Takes a Vector of OCMetaObjects to drop (if the object causes no errors)
    * A vector of OCExceptions, each describing one error, is returned if objects cannot be dropped.
    * Dropped objects are removed from the given vector.
    * @param toDrop vector of objects to try to drop
    * @return a vector of OCExceptions.
    */
   public Vector dropObjects(Vector toDrop)
   {
      Vector objectsOutstandingErrors = new Vector();

      // A null vector yields an empty error vector.
      if (toDrop == null) return objectsOutstandingErrors;

      // Try to drop objects in a order that will succeed
      // do a check of everything going every time the list changes to:
      // - improve drop speed
      // - prevent a potentially infinite loop being formed
      boolean bObjectsChanged = true;
      // Repeats whole passes while the previous pass dropped something, because an object blocked
      // by another entry may become droppable once that entry is gone. Every pass but the last
      // drops at least one object, so there are at most one more passes than drops. Example: if B
      // can only go after A and the vector is [B, A], pass 1 skips B and drops A, pass 2 drops B,
      // and pass 3 drops nothing and stops.
      while (bObjectsChanged == true)
      {
         bObjectsChanged = false;
         for (Iterator iterObjects = toDrop.iterator(); iterObjects.hasNext(); /* empty */)
         {
            Object oObj = iterObjects.next();
            // Entries that are not OCMetaObjects are skipped and left in the vector.
            if (oObj instanceof OCMetaObject == false) continue;
            OCMetaObject toBeDropped = (OCMetaObject) oObj;
            try
            {
               // if the object can be dropped then remove it from the toDrop vector
               toBeDropped.canBeDropped();
               // - drop object
               drop(toBeDropped);
               // - remove from objects to drop
               iterObjects.remove();
               // - objects changed
               bObjectsChanged = true;
            }
            catch (OCException e)
            {
               // we don't really care what the error is (we are doing this deliberately)
            }
         }
      }

      // populate a vector with the errors of all of the objects that are outstanding
      for (Iterator iterObjects = toDrop.iterator(); iterObjects.hasNext(); /* empty */)
      {
         // Each object still in the vector contributes the exception from a fresh canBeDropped
         // call. An entry that now passes the check, such as one whose drop call failed, adds
         // nothing.
         Object oObj = iterObjects.next();
         if (oObj instanceof OCMetaObject == false) continue;
         OCMetaObject toBeDropped = (OCMetaObject) oObj;
         try
         {
            toBeDropped.canBeDropped();
         }
         catch (OCException e)
         {
            // If we can't drop something - save the exception to a vector
            objectsOutstandingErrors.add(e);
         }
      }

      return objectsOutstandingErrors; // the objects that we cannot drop (yet)
   }

   /**
    * Traces the database and its cube models.
    */
   public void printCubeModels()
   {
      int index;

      OCLog.trace(new StringBuffer().append("Database = ").append(name).toString());

      for (index = 0; index < cubeModels.size(); ++index)
      {
         ((OCCubeModel) cubeModels.elementAt(index)).print();
      }
   }


   /**
    * Traces *ALL* objects in the database.
    */
   public void printAllObjects()
   {
      OCLog.trace(new StringBuffer().append("\nAll objects in database ").append(name).toString());

      Iterator iterCubeModels = auroraObjects.iterator();
      while (iterCubeModels.hasNext())
      {
         OCMetaObject object = (OCMetaObject) iterCubeModels.next();
         object.print();
      }
   }


   /**
    * Returns true if a cube engine has been constructed and connected to a DB2 catalog and false
    * otherwise.
    * @return boolean to indicate whether the engine is connected to the catalog or not
    */
   public boolean isConnected()
   {
      // Only the DB2 catalog connection is checked; final_cleanup sets it to null.
      if (db2CatalogConnection == null)
      {
         return false;
      }
      return true;
   }


   /**
    * Check to see if a specific stored procedure is already registered in DB2.
    */
   public boolean isCVStoredProcRegistered() throws SQLException
   {
      boolean bReturnVal = false;

      try
      {
         Statement  stmt;
         String     strQuery;

         // List proc name in the sys catalog for MD_MESSAGE
         stmt = db2CatalogConnection.createStatement();
         // Registered means a procedure DB2INFO.MD_MESSAGE exists in the catalog; this is the
         // procedure callDB2StoredProc calls.
         strQuery = new StringBuffer().append("SELECT PROCNAME FROM SYSCAT.PROCEDURES")
                               .append(" WHERE PROCSCHEMA='DB2INFO'")
                               .append(" AND PROCNAME='MD_MESSAGE' FOR FETCH ONLY")
                               .toString();
         ResultSet rs = stmt.executeQuery(strQuery);
         if (rs.next()) // only if some data does exist are we registered correctly
         {
            bReturnVal = true;
         }
         stmt.close();
      }
      catch (SQLException e)
      {
         OCLog.trace("An exception occurred executing the the LIST TABLES query.");
         logExceptionInfo(e);
         throw e;
      }
      return bReturnVal;
   }


   public Connection getAuroraCatalogConnection()
   {
      return auroraCatalogConnection;
   }


   public Connection getDb2CatalogConnection()
   {
      return db2CatalogConnection;
   }


   /**
    * Returns a vector of all joins that have tables that match the tables supplied in the tables vector.
    * @param tables The tables to find joins for
    * @return Vector all joins in the database whose table count and names match those provided
    */
   public Vector getJoinsForTables(Vector tables)
   {
      Vector v = new Vector();
      Iterator iter = auroraObjects.iterator();
      while (iter.hasNext())
      {
         OCMetaObject data = (OCMetaObject)iter.next();
         if ((data instanceof OCJoin) && ((OCJoin)data).isForTables(tables))
         {
            v.add(data);
         }
      }
      return v;
   }


   public Vector getNonSelfJoinsForTables(Vector tables)
   {
      // Same as getJoinsForTables, except that self joins are left out.
      Vector v = new Vector();
      Iterator iter = auroraObjects.iterator();
      while (iter.hasNext())
      {
         OCMetaObject  data = (OCMetaObject)iter.next();
         if ((data instanceof OCJoin) && (!((OCJoin)data).isSelfJoin()))
         {
            if (((OCJoin)data).isForTables(tables))
               v.add(data);
         }
      }
      return v;
   }


   public Vector getJoinsForTables(Vector payLoad, Vector currentPath)
   {
      Vector v = new Vector();
      Iterator iter = auroraObjects.iterator();
      while (iter.hasNext())
      {
         OCMetaObject data = (OCMetaObject)iter.next();
         if ((data instanceof OCJoin) && ((OCJoin)data).isForTables(payLoad, currentPath))
         {
            v.add(data);
         }
      }
      return v;
   }


   /**
    * Returns a vector of all columns and mapped attributes in the given tables.
    * @param tables a Vector of OCTables to search for columns
    * @return a Vector of OCColumns
    */
   public Vector getColsAndMappedAttrsForTables(Vector tables)
   {
      return getColsAndMappedLogicalColsForTables(tables, OCMetaObject.Type.ATTRIBUTE);
   }


   /**
    * Returns a vector of all Measure Columns and mapped measures in the given tables.
    * @param tables a Vector of OCTables to search for columns
    * @return a Vector of OCColumns
    */
   public Vector getColsAndMappedMeasuresForTables(Vector tables)
   {
      return getColsAndMappedLogicalColsForTables(tables, OCMetaObject.Type.MEASURE);
   }


   public Vector getColsAndMappedLogicalColsForTables(Vector tables, OCMetaObject.Type logicalType)
   {
      // Null tables give null rather than an empty vector; entries that are not OCTables are
      // skipped.
      if (tables == null)
         return null;
      Vector colVec = new Vector();

      int vecSize = tables.size();
      for (int i=0; i<vecSize; i++)
      {
         if (tables.elementAt(i) instanceof OCTable)
         {
            OCTable tab = (OCTable) tables.elementAt(i);
            colVec.addAll(tab.getMappedLogicalCols(logicalType, true));
         }
      }

      return colVec;
   }


   /**
    * Returns the first OCAttributeRelationship object (if one exists) between the two OCAttributes given as
    * parameters.
    * @param left The OCAttribute at the "from" part of the relationship.
    * @param right The OCAttribute at the "to" part of the relationship.
    * @return OCAttributeRelationship the OCAttributeRelationship between left and right or null if none exists.
    */
   public OCAttributeRelationship getAttrRelFor(OCAttribute left, OCAttribute right)
   {
      // Returns the first relationship whose left and right attributes equal the arguments. Order
      // matters: (a, b) does not find a relationship stored as (b, a).
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         OCMetaObject  data;
         data = (OCMetaObject) iterator.next();
         if (data instanceof OCAttributeRelationship
         && ((OCAttributeRelationship) data).getLeftAttribute().equals(left)
         && ((OCAttributeRelationship) data).getRightAttribute().equals(right))
            return (OCAttributeRelationship) data;
      }
      return null;
   }


   /**
    * Returns the OCSchema which is passed by name. Returns null if no such OCSchema exists.
    * The schemas are read from the catalog on first use when connected.
    *
    * @param schemaName Name of OCSchema required
    * @returns OCSchema or null
    */
   public OCSchema getSchema(String schemaName)
   {
      Iterator      iter;

      // Schemas are loaded only while the list is empty. A catalog with no schemas besides
      // DB2INFO, or a failed load, is therefore queried again on the next call.
      if (isConnected() && schemas.size() == 0)
      {
         populateSchemas();
      }
      iter = schemas.iterator();
      while (iter.hasNext())
      {
         Object  data;

         data = iter.next();
         if ((data instanceof OCSchema)
         && ((OCSchema) data).getName().equals(schemaName))
         {
            return (OCSchema) data;
         }
      }
      return null;
   }


   /**
    * Returns a Vector containing all OCSchemas created from meta data stored in the attached
    * Catalogue or empty.
    * @return Vector of OCSchemas.
    */
   public Vector getSchemas()
   {
      if (isConnected() && schemas.size() == 0)
      {
         populateSchemas();
      }
      // A copy of the vector is returned; adding or removing entries in it does not change this
      // database.
      return (Vector) schemas.clone();
   }


   /**
    * @return Vector of Key Columns from the Catalog
    */
   public Vector getKeyCols()
   {
      // Loaded on first use like the schemas. A copy is returned, so callers cannot change the
      // cached list.
      if (isConnected() && keyCols.size() == 0)
      {
         populateKeyCols();
      }
      return (Vector) keyCols.clone();
   }


   /**
    * Returns a Vector containing all OCTables created from meta data stored in this database.
    * @return Vector of OCTables
    */
   public Vector getDataTables()
   {
      Vector      results = new Vector();
      // May trigger the schema load. The tables of every schema are concatenated in schema order.
      Vector    schemas = getSchemas();

      if (schemas != null)
      {
         for (int index = 0; index < schemas.size(); ++index)
         {
            Vector      tables = ((OCSchema) schemas.elementAt(index)).getTables();
            results.addAll(tables);
         }
      }

      return results;
   }


   /**
    * Returns the number of objects whose import status is 2 (existing objects).
    * @return integer number of existing objects.
    */
   public int getNumberExistingObjects()
   {
      Iterator      objects = auroraObjects.iterator();
      int counter = 0;

      while (objects.hasNext())
      {
         // Status values are compared directly. Objects with any other status, such as the 3 set
         // after importObjectsFromString, are counted by neither method.
         if (2 == ((OCMetaObject) objects.next()).getImportStatus())
            counter += 1;
      }

      return counter;
   }


   /**
    * Returns the number of objects whose import status is 1 (new objects).
    * @return integer number of new objects.
    */
   public int getNumberNewObjects()
   {
      Iterator      objects = auroraObjects.iterator();
      int counter = 0;

      while (objects.hasNext())
      {
         if (1 == ((OCMetaObject) objects.next()).getImportStatus())
            counter += 1;
      }

      return counter;
   }


   /**
    * Returns all OCCubeModels in the database
    * @return a Vector of OCCubeModels
    */
   public Vector getCubeModels()
   {
      return (Vector) cubeModels.clone();
   }


   /**
    * Returns all OCAttributes in the database
    * @return a Vector of OCAttributes
    */
   public Vector getAttributes()
   {
      Vector results = new Vector();
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         Object object = iterator.next();
         if (object instanceof OCAttribute)
         {
            results.add(object);
         }
      }
      return results;
   }


   /**
    * Returns all OCMeasures in the database.
    * @return a Vector of OCMeasures
    */
   public Vector getMeasures()
   {
      Vector results = new Vector();
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         Object object = iterator.next();
         if (object instanceof OCMeasure)
         {
            results.add(object);
         }
      }
      return results;
   }


   /**
    * Returns all OCAttributeRelationships in the database.
    * @return a Vector of OCAttributeRelationships
    */
   public Vector getAttributeRelationships()
   {
      Vector results = new Vector();
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         Object object = iterator.next();
         if (object instanceof OCAttributeRelationship)
         {
            results.add(object);
         }
      }
      return results;
   }


   public Vector getJoins()
   {
      Vector results = new Vector();
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         Object object = iterator.next();
         if (object instanceof OCJoin)
         {
            results.add(object);
         }
      }
      return results;
   }


   public Vector getCubes()
   {
      Vector results = new Vector();
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         Object object = iterator.next();
         if (object instanceof OCCube)
         {
            results.add(object);
         }
      }
      return results;
   }


   public Vector getDimensions()
   {
      Vector results = new Vector();
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         Object object = iterator.next();
         if (object instanceof OCDimension)
         {
            results.add(object);
         }
      }
      return results;
   }


   public Vector getFacts()
   {
      Vector results = new Vector();
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         Object object = iterator.next();
         if (object instanceof OCFacts)
         {
            results.add(object);
         }
      }
      return results;
   }


   /**
    * Returns a vector of ALL objects (other than CubeModels) which are no longer attached or used in a cubemodel.
    * @return a Vector of OCMetaObject ALL objects (other than CubeModels) which are no longer attached or used in a cubemodel
    */
   public Vector getUnattached()
   {
      Vector results = new Vector();
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         Object object = iterator.next();
         // Cube models are excluded before isAttached is called.
         if (!(object instanceof OCCubeModel) && (!((OCMetaObject) object).isAttached()))
         {
            results.add(object);
         }
      }
      return results;
   }


   /**
    * Writes out the metadata XML of all of the objects in memory to the specified file,
    * without accessing the DB2 Catalog.
    * @param fileName File name of the XML file to write
    * @exception IOException If the file can't be created for some reason.
    */
   public void getMetadataXML(String fileName) throws IOException
   {
      // A separate writer is used, so the shared writer's pending requests are neither included
      // nor disturbed.
      OCXMLWriter         xmlWriter = new OCXMLWriter();

      xmlWriter.startMetadataXMLBuffer();
      writeXML(xmlWriter);
      xmlWriter.endMetadataXMLBuffer();
      writeXMLToFile(fileName, xmlWriter.toString());
   }


   /**
    * Writes out a file containing all of the xml metadata for the database.  Specifically all of the
    * outstanding requests so far issued within the current unit of execution are written to the
    * fileName specified.
    * @param fileName File name of the XML file to write
    * @exception IOException If the file can't be created for some reason.
    */
   public void getCurrentXML(String fileName) throws IOException
   {
      if (name != null)
      {
         String strRequestXML;
         // The shared writer is ended so the complete pending request can be read, then started
         // again.
         OCXMLWriter.getXMLWriter().endXMLRequests(true);
         strRequestXML = OCXMLWriter.getXMLWriter().toString();
         writeXMLToFile(fileName, strRequestXML);
         OCXMLWriter.getXMLWriter().startXMLRequests(true);
      }
   }


   /**
    * Disconnects from the DB2 Catalog.  Calls the final_cleanup() method.
    */
   public void disconnect()
   {
      final_cleanup();
   }


   /**
    * Rolls back and closes the database connections.  Same as calling disconnect().
    */
   public void final_cleanup()
   {
      OCLog.trace("OCDatabase.finalise: Entering finalize");

      try
      {
         if (auroraCatalogConnection != null)
         {
            OCLog.trace("OCDatabase.finalize: For safety try to rollback Aurora Catalog Connection.");
            try
            {
               // Pending changes are rolled back before close, so nothing uncommitted is kept. A
               // rollback failure is logged and close still runs.
               rollbackAuroraCatalogConnection();
            }
            catch (OCException e)
            {
               OCLog.trace("OCDatabase.finalize: Error rolling back Aurora connection.");
            }
            OCLog.trace("OCDatabase.finalize: Closing database connection for Aurora catalog");
            auroraCatalogConnection.close();
            auroraCatalogConnection = null;
            OCLog.trace("OCDatabase.finalize: Database connection for Aurora closed");
         }

         if (db2CatalogConnection != null)
         {
            OCLog.trace("OCDatabase.finalize: For safety try to rollback DB2 Catalog Connection.");
            try
            {
               this.getDb2CatalogConnection().rollback();
            }
            catch (SQLException e)
            {
               OCLog.trace("OCDatabase.finalize: Error rolling back DB2 connection.");
               logExceptionInfo(e);
            }
            OCLog.trace("OCDatabase.finalize: Closing database connection for DB2 catalog");
            db2CatalogConnection.close();
            // Setting this field to null makes isConnected report false.
            db2CatalogConnection = null;
            OCLog.trace("OCDatabase.finalize: Database connection for DB2 catalog closed");
         }
      }
      catch (SQLException e)
      {
         // Errors are only printed; the method never throws.
         e.printStackTrace();
      }
   }


   public void export(Vector objectsToExport, String fileName, int flags) throws OCException, OCApiException
   {
      // An empty vector does nothing, before the file name is checked; a null or empty file name
      // also does nothing.
      if (objectsToExport.size() == 0)
         return;

      if ((fileName != null) && (!fileName.equals("")))
      {
         OCXMLWriter      xml = new OCXMLWriter();

         // Several objects go into one describe request with a combined predicate; a single object
         // uses a single describe request. Both use the xmlVersionIndex derived from the database
         // version.
         if (objectsToExport.size() > 1)
            xml.writeComplexPredicateDescribeRequest(objectsToExport, true, xmlVersionIndex);
         else
            xml.writeSingleDescribeRequest((OCMetaObject)objectsToExport.elementAt(0), true, xmlVersionIndex);

         StoredProcReturn procReturn = callDB2StoredProc(xml.toString(), null);
         // The describe is committed before the file is written. A write failure therefore does
         // not undo it and is reported as OC_ERR_API_I0_ERROR_WRITING.
         commitAuroraCatalogConnection();

         try
         {
            writeXMLToFile(fileName, procReturn.strXmlMetadataOut);
         }
         catch (IOException e)
         {
            Object[]      args = {fileName, e.toString()};
            OCException e1 = new OCException("OC_ERR_API_I0_ERROR_WRITING", args);
            OCLog.trace(e1.getMessage());
            throw e1;
         }
      }
   }


   /**
    * Describes all objects in the catalog and writes them out to an XML file.
    *
    * @param flags Bitmask representing how much information to include on each object
    */
   public void exportAll(String fileName, int flags) throws OCException, OCApiException
   {
      if ((fileName != null) && (!fileName.equals("")))
      {
         // The describe-all request is built with xmlVersionIndex as its flags value.
         StoredProcReturn procReturn = callDB2StoredProc(createDescribeString(xmlVersionIndex), null);
         commitAuroraCatalogConnection();

         try
         {
            writeXMLToFile(fileName, procReturn.strXmlMetadataOut);
         }
         catch (IOException e)
         {
            Object[]      args = {fileName, e.toString()};
            OCException e1 = new OCException("OC_ERR_API_I0_ERROR_WRITING", args);
            OCLog.trace(e1.getMessage());
            throw e1;
         }
      }
   }


   /**
    * Imports all objects in the current in-memory model into Aurora Catalog using the database name specified.
    */
   public void importInMemObjects(String databaseName) throws OCException, OCApiException
   {
      // The metadata XML comes from a private writer, so the shared writer's pending requests are
      // not mixed in.
      OCXMLWriter xmlWriter = new OCXMLWriter();
      xmlWriter.startMetadataXMLBuffer();
      writeXML(xmlWriter);
      xmlWriter.endMetadataXMLBuffer();

      OCXMLWriter      xmlImport = new OCXMLWriter();

      xmlImport.writeSingleImportRequest("create new");

      // The request travels as parameter 1 and the objects as parameter 2.
      StoredProcReturn procReturn = callDB2StoredProc(xmlImport.toString(), xmlWriter.toString());

      OCSAXHandlerImportResponse  handler;
      try
      {
         // The response is parsed into this database. No commit is issued here, so the import
         // stays in the Aurora connection's open unit of work.
         handler = new OCSAXHandlerImportResponse(this);
         StringReader      reader = new StringReader(procReturn.strXmlResponse);
         InputSource         inputSource = new InputSource(reader);
         SAXParser         parser = new SAXParser();

         parser.setContentHandler(handler);
         parser.parse(inputSource);
      }
      catch (SAXException e)
      {
         Object[]      args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }
      catch (IOException e)
      {
         Object[]      args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }
   }


   public void loadObjectsFromXMLFile(String fileName, boolean bLoadVIs) throws OCException
   {
      // Two readers are opened because each SAX pass consumes its input; both pass through
      // checkAndStripUTF8Bytes so a byte order mark is dropped the same way. Validation is off,
      // and request recording is left ended by the load.
      loadObjectsFromXMLInputSource(checkAndStripUTF8Bytes(fileName), checkAndStripUTF8Bytes(fileName), fileName, false, bLoadVIs);
   }


   /**
    * Loads database objects from the XML string given.  No checks are made against objects in the
    * DB2 Catalogue when loading and no validation against the schema is done.
    */
   public void loadObjectsFromXMLString(String xmlString, boolean bLoadVIs) throws OCException
   {
      // Two StringReaders are needed for the two passes. As with files, validation is off and
      // recording is left ended.
      loadObjectsFromXMLInputSource(new InputSource(new StringReader(xmlString)), new InputSource(new StringReader(xmlString)), "XML String", false, bLoadVIs);
   }


   /**
    * Parses the given XML file (validating it against the schema if available) and returns its
    * version.
    */
   public String getVersionNumberAndValidate(String fileName) throws OCException
   {
      String      version = null;

      try
      {
         OCSAXHandlerVersionIdentifier      firstPass;
         InputSource                inputSource;
         SAXParser                parser;

         firstPass = new OCSAXHandlerVersionIdentifier();
         // - we need to check whether it is UTF8 or not
         // - if UTF8, we need to strip it off...
         inputSource = checkAndStripUTF8Bytes(fileName);

         parser = new SAXParser();
         // External entities are switched off, so the document cannot pull in other files.
         parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
         parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         // Validation is switched on only if the schema file exists at its fixed path. Otherwise
         // the parse still runs and only the version is read.
         this.prepareParserToValidate(parser);
         parser.setContentHandler(firstPass);
         parser.setErrorHandler(new OCSAXErrorHandler());

         parser.parse(inputSource);

         version = firstPass.getVersion();
      }
      catch (SAXException e)
      {
         OCLog.trace("SAXException occurred on parsing XML...");
         OCLog.trace(e.toString());
         if (e instanceof SAXParseException)
         {
            SAXParseException      saxEx = (SAXParseException)e;
            Object[]            args = {fileName, String.valueOf(saxEx.getLineNumber()), String.valueOf(saxEx.getColumnNumber()), saxEx.getMessage()};

            throw new OCException("OC_ERR_API_SAX_SPECIFIC_PARSE_ERROR", args);
         }
         else
         {
            Object[] args = {fileName, e.toString()};
            throw new OCException("OC_ERR_API_SAX_GENERIC_PARSE_ERROR", args);
         }
      }
      catch (IOException e)
      {
         OCLog.trace("IO exception occurred during version number check.");
         OCLog.trace(e.toString());
         Object[]   args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }

      return version;
   }


   /**
    * Parses the given XML string and returns its version.
    */
   public String getVersionNumberAndValidateString(String xmlString) throws OCException
   {
      String         version = null;

      try
      {
         OCSAXHandlerVersionIdentifier      firstPass;
         InputSource                inputSource;
         SAXParser                parser;

         firstPass = new OCSAXHandlerVersionIdentifier();
         inputSource = new InputSource(new StringReader(xmlString));

         // Unlike the file variant, no schema validation is prepared and the external entity
         // features keep the parser's defaults.
         parser = new SAXParser();
         parser.setContentHandler(firstPass);
         parser.setErrorHandler(new OCSAXErrorHandler());

            parser.parse(inputSource);

         version = firstPass.getVersion();
      }
      catch (SAXException e)
      {
         OCLog.trace("SAXException occurred on parsing XML...");
         OCLog.trace(e.toString());
         if (e instanceof SAXParseException)
         {
            SAXParseException      saxEx = (SAXParseException)e;
            Object[]            args = {"xmlString", String.valueOf(saxEx.getLineNumber()), String.valueOf(saxEx.getColumnNumber()), saxEx.getMessage()};
            throw new OCException("OC_ERR_API_SAX_SPECIFIC_PARSE_ERROR", args);
         }
         else
         {
            Object[]   args = {"xmlString", e.toString()};
            throw new OCException("OC_ERR_API_SAX_GENERIC_PARSE_ERROR", args);
         }
      }
      catch (IOException e)
      {
         OCLog.trace("IO exception occurred during version number check.");
         OCLog.trace(e.toString());
         Object[] args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }

      return version;
   }


   /**
    * This takes a metadata file as input and returns the XML result from a Call MD Message stored
    * procedure.  It is up to the caller to write out the result to a specified file.
    */
   public String translate(String fileName) throws OCException, OCApiException
   {
      try
      {
         // Load contents of specified XML file
         String         strContentRead = readStringFromFile(fileName);
         // readStringFromFile joins lines without separators, so a file with lines "<a>" and
         // "b</a>" is sent as "<a>b</a>".
         OCXMLWriter      translateXML = new OCXMLWriter();

         translateXML.writeSingleTranslateRequest();
         StoredProcReturn procReturn = callDB2StoredProc(translateXML.toString(), strContentRead);
         // Committed even though the request only translates, so the call's unit of work does not
         // stay open.
         commitAuroraCatalogConnection();
         return procReturn.strXmlMetadataOut;
      }
      catch (OCApiException e)
      {
         OCLog.trace("API exception occurred during metadata translation.");
         OCLog.trace(e.getMessage());
         throw e;
      }
      catch (OCException e)
      {
         OCLog.trace("OCException occured in OCDatabasewhile translating metadata.");
         OCLog.trace(e.getMessage());
         throw e;
      }
   }


   /**
    * Imports objects from xmlText String to the DB2 Catalogue and loads the
    * local objects with status if the load parameter is true.  Currently does not call the
    * post save describe logic.
    */
   public void importObjectsFromString(String xmlText, String databaseName, boolean bLoadObjects)
                  throws OCException, OCApiException
   {
      // Recording is ended first so that loading the objects below records no create requests for
      // them; finally starts it again.
      OCXMLWriter.getXMLWriter().endXMLRequests(true);
      try
      {
         OCXMLWriter      xmlImport;

         xmlImport = new OCXMLWriter();
         xmlImport.writeSingleImportRequest("create new");
         
         // The objects are loaded first, so they already exist in this database when the response
         // handler, which is given this database, reads the response.
         if (bLoadObjects) // Load objects using SAX XML parser
            this.loadObjectsFromXMLString(xmlText, true);
         // No commit follows. The import stays in the Aurora connection's unit of work until the
         // caller commits or rolls back.
         StoredProcReturn procReturn = callDB2StoredProc(xmlImport.toString(), xmlText);

         if (bLoadObjects)
         {
            OCSAXHandlerImportResponse  handler = new OCSAXHandlerImportResponse(this);
            StringReader      reader = new StringReader(procReturn.strXmlResponse);
            InputSource         inputSource = new InputSource(reader);
            SAXParser         parser = new SAXParser();

            parser.setContentHandler(handler);
            parser.setErrorHandler(new OCSAXErrorHandler());
            parser.parse(inputSource);

            // now run around setting the import status of all tables and their columns to 3
            Vector      myTables = getDataTables();
            for (int i = 0; i < myTables.size(); ++i)
            {
              OCTable      myTable = (OCTable) myTables.elementAt(i);

               // Every table and column in this database is set to status 3, not only those named
               // in xmlText.
               myTable.setImportStatus(3);
               Vector vColumnsForTable = myTable.getColumns();
               for (int j=0; j < vColumnsForTable.size(); ++j)
                 ((OCColumn) vColumnsForTable.elementAt(j)).setImportStatus(3);
            }
         }
      }
      catch (SAXException e)
      {
         Object[]   args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }
      catch (IOException e)
      {
         OCLog.trace("IO exception occurred during import, load and set status.");
         OCLog.trace(e.toString());
         Object[]      args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }
      catch (OCException e)
      {
         OCLog.trace("OCException occured in OCDatabaseloadObjectsFromString() during import, load and set status.");
         OCLog.trace(e.getMessage());
         throw e;
      }
      catch (OCApiException e)
      {
         OCLog.trace("API exception occurred during import from string");
         OCLog.trace(e.getMessage());
         throw e;
      }
      finally
      {
         OCXMLWriter.getXMLWriter().startXMLRequests(true);
      }
   }

   /**
    * Commits the database connection.
    */
   public void commitAuroraCatalogConnection() throws OCException
   {
      OCLog.trace("Commiting connection... ");
      try
      {
         auroraCatalogConnection.commit();
      }
      catch (SQLException e)
      {
         Object[]   args = {e.getLocalizedMessage()};
         OCException e1 = new OCException("OC_ERR_API_DB2_COMMIT_FAILED", args);
         OCLog.trace(e1.getMessage());

         logExceptionInfo(e);

         // The connection is invalid, let's try to roll it back.
         OCLog.trace("Attempt to rollback after commit error.");
         // A failed commit is rolled back before the commit error is thrown. If the rollback also
         // fails, its OC_ERR_API_DB2_ROLLBACK_FAILED replaces the commit error.
         rollbackAuroraCatalogConnection();

         throw e1;
      }
      OCLog.traceWithBlankLine("Connection commited successfully. ");
   }

   /**
    * Rolls back the database connection.
    */
   public void rollbackAuroraCatalogConnection() throws OCException
   {
      OCLog.trace("Rolling back connection... ");
      try
      {
         this.auroraCatalogConnection.rollback();
      }
      catch (SQLException e)
      {
         Object[]   args = {e.getLocalizedMessage()};
         OCException e1 = new OCException("OC_ERR_API_DB2_ROLLBACK_FAILED", args);
         OCLog.trace(e1.getMessage());
         throw e1;
      }
      OCLog.traceWithBlankLine("Connection rolled back successfully. ");
   }

   public int getVirtualColumnsCount()
   {
      int nVirtualColumns = 0;
      // Counts only schemas already loaded; unlike getSchemas, it never queries the catalog.
      for (int i = 0; i < this.schemas.size(); i++)
         nVirtualColumns += ((OCSchema) schemas.elementAt(i)).getVirtualColumnsCount();
      return nVirtualColumns;
   }

   /**
    * @return Vector of strings of tablespace names
    */
   public Vector getTableSpacesForIndexes()
   {
      try
      {
         Vector      spaces = new Vector();
         String      sql;

         // 'A' and 'L' are the two meta data types we want to pull out.
         Statement st = db2CatalogConnection.createStatement();
         sql = new StringBuffer().append("SELECT RTRIM(TBSPACE) FROM SYSCAT.TABLESPACES")
                              .append(" WHERE DATATYPE IN ('A', 'L')")
                              .append(" AND TBSPACE NOT LIKE 'SYS%' FOR FETCH ONLY")
                              .toString();
         ResultSet rs = st.executeQuery(sql);
         while (rs.next())
            spaces.add(rs.getString(1));

         rs.close();
         st.close();
         // The catalog connection is committed so this read does not keep its unit of work open.
         // When the two connections differ, the Aurora connection is not affected.
         db2CatalogConnection.commit();

         return spaces;
      }
      catch (SQLException e)
      {
         OCLog.trace("An exception occurred executing the tablespaces query.");
         logExceptionInfo(e);

         try
         {
            db2CatalogConnection.rollback();
         }
         catch (SQLException e1)
         {
            OCLog.trace("An exception also occurred rolling back.");
            logExceptionInfo(e1);
         }
      }

      // Null, not an empty vector, signals a failed query.
      return null;
   }

   public Vector getTableSpacesForAST()
   {
      try
      {
         Vector      spaces = new Vector();
         String      sql;

         // only data type 'A'
         Statement st = db2CatalogConnection.createStatement();
         // The same query as getTableSpacesForIndexes but limited to data type 'A'. Both queries
         // exclude table spaces whose names start with SYS.
         sql = new StringBuffer().append("SELECT RTRIM(TBSPACE) FROM SYSCAT.TABLESPACES")
                              .append(" WHERE DATATYPE='A'")
                              .append(" AND TBSPACE NOT LIKE 'SYS%' FOR FETCH ONLY")
                              .toString();
         ResultSet rs = st.executeQuery(sql);
         while (rs.next())
            spaces.add(rs.getString(1));

         rs.close();
         st.close();
         db2CatalogConnection.commit();

         return spaces;
      }
      catch (SQLException e)
      {
         OCLog.trace("An exception occurred executing the tablespaces query.");
         logExceptionInfo(e);

         try
         {
            db2CatalogConnection.rollback();
         }
         catch (SQLException e1)
         {
            OCLog.trace("An exception also occurred rolling back.");
            logExceptionInfo(e1);
         }
      }

      return null;
   }

   /**
    * @return Vector of strings of datatypes
    */
   public Vector getDb2DataTypes()
   {
      try
      {
         Vector      types = new Vector();
         String      sql;

         Statement st = db2CatalogConnection.createStatement();
         // Only built-in types of schema SYSIBM, right-trimmed and without duplicates. Returns
         // null on failure.
         sql = new StringBuffer().append("SELECT DISTINCT RTRIM(TYPENAME) FROM SYSCAT.DATATYPES")
                              .append(" WHERE TYPESCHEMA ='SYSIBM' FOR FETCH ONLY").toString();
         ResultSet rs = st.executeQuery(sql);
         while (rs.next())
            types.add(rs.getString(1));

         rs.close();
         st.close();
         db2CatalogConnection.commit();

         return types;
      }
      catch (SQLException e)
      {
         OCLog.trace("An exception occurred executing the data types query.");
         logExceptionInfo(e);

         try
         {
            db2CatalogConnection.rollback();
         } catch (SQLException e1)
         {
            OCLog.trace("An exception also occurred rolling back.");
            logExceptionInfo(e1);
         }
      }

      return null;
   }

   public OCSqlDataType getAggregatedDataType(OCSqlExpression expression, String aggFunc) throws SQLException, OCException
   {
      // Without an aggregation, the expression is typed on its own with bOperand true. With one,
      // the aggregation is applied and bOperand is false.
      if (aggFunc==null || aggFunc.equals(""))
         return getDataTypeForExpression(expression, aggFunc, null, true);
      else
         return getDataTypeForExpression(expression, aggFunc, null, false);
   }

   public OCSqlDataType getAggregatedDataType(OCSqlExpression expression, String aggFunc, OCSqlExpression expression2) throws SQLException, OCException
   {
      if ((expression == null))
         return null;
      return getDataTypeForExpression(expression, aggFunc, expression2, false);
   }

   public OCSqlDataType getSourceDataType(OCSqlExpression expression) throws SQLException, OCException
   {
      if ((expression == null))
         return null;
      return getDataTypeForExpression(expression, null, null, false);
   }

   public OCSqlDataType getDataTypeForExpression(OCSqlExpression expression, String operator, OCSqlExpression expression2, boolean bOperand) throws SQLException, OCException
   {
      String      sql;

      if (null == expression || expression.equals(""))
         return null;

      ResultSetMetaData   metaData;
      Statement st;
      ResultSet rs;

      // Builds a query whose single result column has the wanted type. Operator "SUM" with
      // expression e gives "SELECT SUM ( e ) FROM SYSCAT.SCHEMATA"; adding a second expression f
      // gives "SUM ( e,f )"; with no operator the select list is " e ". Only the result set
      // metadata is read, never a row.
      String value = "";
      String expr1 = expression.getBogusExpression(bOperand);

      if (operator != null && !operator.equals(""))
      {
         if (expression2 != null && !expression2.equals(""))
         {
            // validates binary operations or functions
            String expr2 = expression2.getBogusExpression(false);
            value = new StringBuffer().append(operator).append(" ( ").append(expr1)
                                      .append(",").append(expr2).append(" )").toString();
         }
         else
         {
            value = new StringBuffer().append(operator).append(" ( ").append(expr1)
                                      .append(" )").toString();
         }
      }
      else
      {
         value = new StringBuffer().append(" ").append(expr1).append(" ").toString();
      }

      // use schemata because it has data
      sql = new StringBuffer().append("SELECT ").append(value).append(" FROM SYSCAT.SCHEMATA").toString();
      OCLog.trace("Executing SQL to determine datatype ");
      OCLog.trace(sql);

      try
      {
         st = db2CatalogConnection.createStatement();
         rs = st.executeQuery(sql);

         metaData = rs.getMetaData();

         db2CatalogConnection.commit();

         if (metaData == null)
         {
            return null;
         }
         else
         {
            // The type name, precision, scale and nullability of result column 1 become an
            // OCSqlDataType in schema SYSIBM.
            return new OCSqlDataType(metaData.getColumnTypeName(1), "SYSIBM",
                                   metaData.getPrecision(1), metaData.getScale(1),
                                   getOCNullableString(metaData.isNullable(1)));
         }
      }
      catch (SQLException e)
      {
         // The connection is invalid, let's try to roll it back
         db2CatalogConnection.rollback();
         // The SQLException is rethrown after the rollback. If the rollback itself fails, its
         // exception is thrown instead.
         throw e;
      }
   }


   public static String getOCNullableString(int md)
   {
      // Maps the JDBC nullability constants to "no", "yes" and "unknown"; any other value gives
      // null.
      if (md == ResultSetMetaData.columnNoNulls)
         return "no";
      else if (md == ResultSetMetaData.columnNullable)
         return "yes";
      else if (md == ResultSetMetaData.columnNullableUnknown)
         return "unknown";
      else
         return null;
   }

   public Vector validateMetaObjectForOpt(OCMetaObject object) throws OCException, OCApiException
   {
      // A null object yields an empty vector without any call.
      if (null == object)
         return new Vector();

      OCXMLWriter       xmlWriterForValidate = new OCXMLWriter();
      StoredProcReturn  procReturn = null;

      xmlWriterForValidate.writeValidateMetaObjectRequest(object, "optimization");

      try
      {
         procReturn = callDB2StoredProc(xmlWriterForValidate.toString(), null);
         commitAuroraCatalogConnection();
      }
      catch (OCApiException e)
      {
         OCLog.trace("API exception occurred during validation of the cubeModel");
         OCLog.trace(e.getMessage());
         throw e;
      }

      return procReturn.vInfoMessages;
   }

   public void validateJoinCompatibility(OCSqlDataType sqt1, OCSqlDataType sqt2, String operator, String fragment) throws OCApiException, SQLException
   {
      String      sql;
      // comparison operators are the only allowed evaluation operators
      sql = new StringBuffer().append("SELECT 1 FROM SYSCAT.SCHEMATA WHERE ")
                           .append(sqt1.getBogusCastSql()).append(" ").append(operator).append(" ")
                           .append(sqt2.getBogusCastSql()).toString();
      OCLog.trace("Executing SQL to validate join compatibility ");
      OCLog.trace(sql);

      ResultSet rs = null;
      try
      {
         // The query only has to be accepted and run. If DB2 rejects comparing the two casts with
         // the operator, the SQLException becomes OCApiException 6364 with the fragment as its
         // token.
         PreparedStatement pstmt = db2CatalogConnection.prepareStatement(sql);
         rs = pstmt.executeQuery();
         rs.close();
         pstmt.close();
         db2CatalogConnection.commit(); // need to commit even though read-only
      }
      catch (SQLException e)
      {
         if (rs != null)
            rs.close();

         // The connection is invalid, let's try to roll it back
         db2CatalogConnection.rollback(); // need to rollback even though read-only

         logExceptionInfo(e);

         OCApiException err = new OCApiException("", "6364");
         err.addAPIMessageToken(fragment);
         err.setSqlException(e);
         throw err;
      }
   }

   public boolean isDatabase390()
   {
      // This class always answers false.
      return false;
   }

   // returns OCColumn relevant for the current OCDatabase
   public OCColumn createVirtualColumn(String colName, String tabName, String schemaName)
   {
      // Each level is looked up first and created only if missing, so repeated calls with the same
      // names return the same column. A new schema joins the schema list.
      OCSchema schema = getSchema(schemaName);
      if (schema == null) // new schema
      {
         schema = new OCSchema(this, schemaName);
         schemas.add(schema);
      }
      OCTable table = schema.getTable(tabName);
      if (table == null) // new table
         table = schema.createVirtualTable(tabName);
      OCColumn column = table.getColumn(colName);
      if (column == null) // new column
         column = table.createVirtualColumn(colName);

      return column;
   }


   public OCSqlExpression createSqlExpression(String exprText, Vector unresolvedCols) throws OCException
   {
      return new OCSqlExpression(exprText, unresolvedCols);
   }

   public OCSqlExpression createSqlExpression(OCColumn column) throws OCException
   {
      return new OCSqlExpression(column);
   }


   public OCAttribute createAttribute(String name, String schema, String descr, String comment, OCSqlExpression colsNamesRefs) throws OCException
   {
      OCAttribute      attribute = new OCAttribute(name, schema, descr, comment, colsNamesRefs, this);

      // Passing true registers the object and records a create request for the next saveToDB2. An
      // object already present throws OC_ERR_API_OBJECT_EXISTS_CREATE_FAILED; the other create
      // methods follow the same rule.
      create(attribute, true);

      return attribute;
   }

   public OCAttribute createAttribute(String name, String schema, String descr, String comment, OCColumn col) throws OCException
   {
      OCAttribute      attribute = new OCAttribute(name, schema, descr, comment, col, this);

      create(attribute, true);

      return attribute;
   }


   public OCAggregation createAggregation(String aggFunc) throws OCException
   {
      // A null or empty function name means no aggregation and returns null.
      if (aggFunc == null || aggFunc.equals(""))
         return null;

      return new OCAggregation(aggFunc);
   }
   public OCMeasure createMeasure(String name, String schema, String descr, String comment,
                          OCSqlExpression measureExpr, OCAggregation aggFunc) throws OCException
   {
      OCMeasure      measure = new OCMeasure(name, schema, descr, comment, measureExpr, aggFunc, this);

      create(measure, true);

      return measure;
   }

   public OCMeasure createMeasure(String name, String schema, String descr, String comment, OCSqlExpression countFunctionExpr) throws OCException
   {
      OCMeasure      measure = new OCMeasure(name, schema, descr, comment, countFunctionExpr, this);

      create(measure, true);

      return measure;
   }

   public OCMeasure createMeasure(String name, String schema, String descr, String comment, OCColumn col, String aggType) throws OCException
   {
      OCMeasure      measure = new OCMeasure(name, schema, descr, comment, col, aggType, this);

      create(measure, true);

      return measure;
   }

   public OCJoin createJoin(String name, String schema, String descr, String comment,
                     OCJoin.Type joinType, OCJoin.Cardinality cardinality, OCAttributeJoin.Operator compareType,
                     OCAttribute attrLeft, OCAttribute attrRight) throws OCException
   {
      OCJoin      join = new OCJoin(name, schema, descr, comment, joinType, cardinality, compareType, attrLeft, attrRight, this);

      create(join, true);

      return join;
   }


   public OCJoin createJoin(String name, String schema, String descr, String comment,
                     OCJoin.Type joinType, OCJoin.Cardinality cardinality, Vector attributeJoins) throws OCException
   {
      OCJoin      join = new OCJoin(name, schema, descr, comment, joinType, cardinality, attributeJoins, this);

      create(join, true);

      return join;
   }


   public OCAttributeJoin createAttributeJoin(OCAttribute attrLeft, OCAttribute attrRight, OCAttributeJoin.Operator compareType) throws OCException
   {
      return new OCAttributeJoin(attrLeft, attrRight, compareType);
   }


   public OCAttributeRelationship createAttributeRelationship(String name, String schema, String descr, String comment,
                                                   OCAttribute leftAttr, OCAttribute rightAttr, OCAttributeRelationship.Type type,
                                                   OCAttributeRelationship.Cardinality cardinality, boolean funcDep) throws OCException
   {
      OCAttributeRelationship      ar = new OCAttributeRelationship(name, schema, descr, comment,
                                                         leftAttr, rightAttr, type, cardinality, funcDep, this);
      create (ar, true);

      return ar;
   }

   public OCCubeModel createCubeModel(String name, String schema, String descr, String comment) throws OCException
   {
      OCCubeModel      cm = new OCCubeModel(name, schema, descr, comment, this);

      create(cm, true);

      return cm;
   }


   public OCFacts createFacts(String name, String schema, String descr, String comment,
                              Vector measures, Vector attributes, Vector joins, OCMeasure defaultMeasure) throws OCException
   {
      OCFacts      facts = new OCFacts(name, schema, descr, comment, measures, attributes, joins, defaultMeasure, this);

      create(facts, true);

      return facts;
   }


   public OCDimension createDimension(String name, String schema, String descr, String comment,
                              OCDimension.Type type, Vector attributes, Vector joins,
                              Vector hierarchies, Vector levels) throws OCException
   {
      OCDimension      dim = new OCDimension(name, schema, descr, comment, type, attributes,
                                    joins, hierarchies, levels, this);
      create(dim, true);

      return dim;
   }


   public OCDimensionInfo createDimensionInfo(OCDimension dim, OCJoin join) throws OCException
   {
      return new OCDimensionInfo(dim, join);
   }


   public OCHierarchy createHierarchy(String name, String schema, String descr, String comment,
                              OCHierarchy.Type type, OCHierarchy.Deployment deploy, Vector levels,
                              boolean hasAllLevel, String allMemberName) throws OCException
   {
      OCHierarchy      hier = new OCHierarchy(name, schema, descr, comment, type, deploy, levels, hasAllLevel, allMemberName, this);
      create(hier, true);

      return hier;
   }


   public OCLevel createLevel(String name, String schema, String descr, String comment,
                              Vector levelKeyAttributes, OCAttribute defaultAttribute, Vector relatedAttributes,
                              Vector levelOrderAttributes, String levelType, boolean funcDep) throws OCException
   {
      OCLevel        level = new OCLevel(name, schema, descr, comment, levelKeyAttributes, defaultAttribute, relatedAttributes,
                                   levelOrderAttributes, levelType, funcDep, this);

      create(level, true);

      return level;
   }


   public OCCube createCube(String name, String schema, String descr, String comment,
                            OCCubeFacts cubeFacts, Vector cubeDimensions, Vector optSlices,
                            OCCube.QueryType queryType, OCCubeModel cubeModel) throws OCException
   {
      OCCube cube = new OCCube(name, schema, descr, comment, cubeFacts, cubeDimensions, optSlices, queryType, cubeModel, this);

      create(cube, true);

      return cube;
   }


   public OCCubeFacts createCubeFacts(String name, String schema, String descr, String comment,
                                      Vector measures, OCFacts facts, OCMeasure defaultMeasure)  throws OCException
   {
      OCCubeFacts      cubeFacts = new OCCubeFacts(name, schema, descr, comment,
                                                   measures, facts, defaultMeasure, this);

      create(cubeFacts, true);

      return cubeFacts;
   }


   public OCCubeDimension createCubeDimension(String name, String schema, String descr, String comment,
                                              OCCubeHierarchy cubeDefaultHierarchy, OCDimension dimension)  throws OCException
   {
      OCCubeDimension   cubeDim = new OCCubeDimension(name, schema, descr, comment, cubeDefaultHierarchy, dimension, this);

      create(cubeDim, true);

      return cubeDim;
   }


   public OCCubeHierarchy createCubeHierarchy(String name, String schema, String descr, String comment,
                                              Vector cubeLevels, OCHierarchy hier)  throws OCException
   {
      OCCubeHierarchy      cubeHier = new OCCubeHierarchy(name, schema, descr, comment, cubeLevels, hier, this);

      create(cubeHier, true);

      return cubeHier;
   }


   public OCCubeLevel createCubeLevel(String name, String schema, String descr, String comment,
                                      Vector cubeAttributes, OCLevel level)  throws OCException
   {
      OCCubeLevel      cubeLevel = new OCCubeLevel(name, schema, descr, comment, cubeAttributes, level, this);

      create(cubeLevel, true);

      return cubeLevel;
   }

   /**
    * Reads in a file and returns the string representation of it (line breaks are dropped).
    * @param fileName The name of the File to read
    * @return String containing file content
    * @exception OCException If an error occurs while reading or opening the file
    */
   public static String readStringFromFile(String fileName) throws OCException
   {
      // Decodes as UTF-8 and appends lines with their line breaks removed. A missing file gives
      // OC_ERR_API_FILE_NOT_FOUND; other read errors give OC_ERR_API_I0_ERROR_READING.
      StringBuffer strContent = new StringBuffer();
      BufferedReader fileIn = null;
      try
      {
         // normal open
         fileIn = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
         String sLine;
         while ((sLine = fileIn.readLine()) != null)
            strContent.append(sLine);
      }
      catch (FileNotFoundException e)
      {
         Object[] args = {fileName};
         OCException e1 = new OCException("OC_ERR_API_FILE_NOT_FOUND", args);
         OCLog.trace(e1.getMessage());
         throw e1;
      }
      catch (IOException e)
      {
         Object[] args = {fileName, e.toString()};
         OCException e1 = new OCException("OC_ERR_API_I0_ERROR_READING", args);
         OCLog.trace(e1.getMessage());
         throw e1;
      }
      return strContent.toString();
   }


   /**
    * Adds the created OCMetaObject to this databases list.  If
    * it is a OCCubeModel the cube model vector is also inserted to.
    * Finally, if requested, a create request for it is written to the XMLWriter.
    * @param mdObj The OCMetaObject which we want to register
    * @param bWriteRequest true if we want to write an XML request for the object
    * @throws OCException if the meta data object is already in the auroraObjects collection
    */
   void create(OCMetaObject  mdObj, boolean bWriteRequest) throws OCException
   {
      // Duplicate detection uses contains and so follows the objects' equals. Adding an equal
      // object a second time throws rather than being ignored.
      if (!auroraObjects.contains(mdObj))
      {
         // add the object to the current list of objects
         auroraObjects.add(mdObj);

         // if this is a cubemodel insert it into a special collection as well
         if (mdObj instanceof OCCubeModel)
         {
            cubeModels.add(mdObj);
         }
         // if save all is used we don't want to write a set of modifications to be saved
         // to the DB2 Catalog - we just loop around and get everything with a create_request
         if (bWriteRequest)
         {
            // Listeners hear of every added object; the branches differ only in the create
            // request.
            notifyActionListenersOfAdd(mdObj);
            notifyActionListenersOfUpdate();

            OCXMLWriter.getXMLWriter().writeCreateRequest(mdObj);
         }
         else
         {
            // Without a request, the object is only registered and announced.
            notifyActionListenersOfAdd(mdObj);
            notifyActionListenersOfUpdate();
         }
      }
      else
      {
         Object[]   args = {mdObj.getName(), mdObj.getSchema()};
         throw new OCException("OC_ERR_API_OBJECT_EXISTS_CREATE_FAILED", args);
      }
   }


   /**
    * Returns the first object whose XML reference attributes match the given ones.
    * @param attributes the XML attributes to match
    * @param type the type of object searched for
    * @return the matching object or null
    */
   OCMetaObject findRef(Attributes attributes, OCMetaObject.Type type)
   {
      // The first match wins. auroraObjects keeps insertion order, so the earliest added object is
      // returned.
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         OCMetaObject  data = (OCMetaObject) iterator.next();
         if (data.hasXMLRefAttributes(attributes, type))
            return data;
      }
      return null;
   }


   /**
    * Returns the first object whose XML attributes match the given ones.
    * @param attributes the XML attributes to match
    * @param type the type of object searched for
    * @return the matching object or null
    */
   OCObject find(Attributes attributes, OCMetaObject.Type type)
   {
      Iterator iterator = auroraObjects.iterator();
      while (iterator.hasNext())
      {
         OCMetaObject  data = (OCMetaObject) iterator.next();
         if (data.hasXMLAttributes(attributes, type))
            return data;
      }
      return null;
   }


   /**
    * Writes out ALL metadata object xml here in hierarchy order
    * child elements first
    */
   public void writeXML(OCXMLWriter xmlWriter)
   {
      // - do attributes first (no direct dependencies)
      writeObjectXML(xmlWriter, OCMetaObject.Type.ATTRIBUTE);

      // - do joins (still no direct dependencies)
      writeObjectXML(xmlWriter, OCMetaObject.Type.JOIN);

      // - do attribute rels
      writeObjectXML(xmlWriter, OCMetaObject.Type.ATTR_REL);

      // - do levels
      writeObjectXML(xmlWriter, OCMetaObject.Type.LEVEL);
      // - do cubelevels
      writeObjectXML(xmlWriter, OCMetaObject.Type.CUBE_LEVEL);

      // - do hierarchies
      writeObjectXML(xmlWriter, OCMetaObject.Type.HIERARCHY);
      // - do cube hierarchies
      writeObjectXML(xmlWriter, OCMetaObject.Type.CUBE_HIERARCHY);

      // - do Dimensions
      writeObjectXML(xmlWriter, OCMetaObject.Type.DIMENSION);
      // - do cubeDims
      writeObjectXML(xmlWriter, OCMetaObject.Type.CUBE_DIMENSION);

      // - do measures
      writeObjectXML(xmlWriter, OCMetaObject.Type.MEASURE);

      // - do facts
      writeObjectXML(xmlWriter, OCMetaObject.Type.FACTS);
      // - do cube facts
      writeObjectXML(xmlWriter, OCMetaObject.Type.CUBE_FACTS);

      // - do cubemodels
      writeObjectXML(xmlWriter, OCMetaObject.Type.CUBE_MODEL);

      // - do cubes
      writeObjectXML(xmlWriter, OCMetaObject.Type.CUBE);
   }


   /**
    * Logs an SQLException using the OCTrace logging system.
    * @param e The exception which occured.
    */
   void logExceptionInfo(SQLException e)
   {
      OCLog.trace(new StringBuffer().append("Error code:     ").append(e.getErrorCode()).toString());
      OCLog.trace(new StringBuffer().append("SQL state:      ").append(e.getSQLState()).toString());
      // Only the text of the next chained exception is logged, not the rest of the chain.
      OCLog.trace(new StringBuffer().append("Next exception: ").append(e.getNextException()).toString());
      OCLog.trace(new StringBuffer().append("Localised msg:  ").append(e.getLocalizedMessage()).toString());
   }


   /**
    * Writes the XML String given to a file
    * @throws IOException
    */
   private void writeXMLToFile(String fileName, String strXML) throws IOException
   {
      File               targetFile;
      FileOutputStream      targetStream;
      OutputStreamWriter   targetWriter;

      targetFile = new File(fileName);
      // An existing file is overwritten.
      targetStream = new FileOutputStream(targetFile);
      targetWriter = new OutputStreamWriter(targetStream, "UTF-8");

      // The declaration names UTF-8 to match the writer's encoding; strXML follows after a single
      // space.
      targetWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?> ");
      targetWriter.write(strXML);
      targetWriter.flush();
      targetWriter.close();
   }


   private String createDescribeString(int flags)
   {
      // Create request XML
      OCXMLWriter      xmlWriter = new OCXMLWriter();
      // A private writer with recording flag false. The flags value is passed into the
      // describe-all request.
      xmlWriter.startXMLRequests(false, flags);
      xmlWriter.writeDescribeAllRequest();
      xmlWriter.endXMLRequests(false);
      return xmlWriter.toString();
   }

   /**
    * Calls the Call MD Message stored procedure.  Handles setting up the parameters required for
    * the call, retrieves the results from the stored procedure and detects any errors. If an error
    * is detected an OCApiException is thrown describing the SQLMessages raised and SQLException
    * passed back otherwise.
    * @param strRequestIn The request XML to pass for execution.
    * @param strMetadataIn The metadata XML to pass to the stored procedure (e.g. for importing)
    * @return StoredProcReturn object containing the parameters returned from the stored procedure
    * @exception OCException if there was trouble parsing the XML generated from the database
    * @exception OCApiException If the stored procedure was unable to execute or an SQL exception was detected.
    */
   public StoredProcReturn callDB2StoredProc(String strRequestIn, String strMetadataIn) throws OCException, OCApiException
   {
      StoredProcReturn procReturn = new StoredProcReturn();

      // Parameter 2 is bound with setString and also read back, so a null metadata argument is
      // sent as an empty string. An empty string also skips the prefix stripping below.
      if (strMetadataIn == null)
         strMetadataIn = "";

      OCLog.trace("XML request being executed...");
      OCLog.trace(strRequestIn);
      // Cuts off every leading character for which Character.isUnicodeIdentifierPart is true. A
      // byte order mark (U+FEFF) counts as such a character, so "U+FEFF<md/>" gives i = 1 and
      // "<md/>" is sent. Text starting with '<' gives i = 0 and is sent unchanged.
      if ((null != strMetadataIn) && (strMetadataIn.length() > 0))
      {
         // find the index of the first character that is not a unicode identifier part
         // and chop off everything in front of it
         int i = -1;
         boolean bWord = true;
         while (bWord)
         {
            i++;
            bWord = Character.isUnicodeIdentifierPart(strMetadataIn.charAt(i));
         }
         if (i > 0)
         {
            strMetadataIn = strMetadataIn.substring(i);
         }
      }
      if ((null != strMetadataIn) && (!(strMetadataIn.equals(""))))
      {
         OCLog.trace("XML metadata being executed...");
         OCLog.trace(strMetadataIn);
      }

      CallableStatement callStmt;
      // Parameter 1 is the request, parameter 2 carries metadata in and metadata out, and
      // parameter 3 returns the response XML. This method never commits: callers that want the
      // work kept call commitAuroraCatalogConnection afterwards, and the failure paths below roll
      // back.
      String sCallStr = "CALL db2info.MD_MESSAGE (?, ?, ?)";

      try
      {
         callStmt = auroraCatalogConnection.prepareCall(sCallStr);
         callStmt.setString(1, strRequestIn);
         callStmt.setString(2, strMetadataIn);
         // Registering parameter 2 as an output after setting it makes it an in/out parameter.
         // That is why it must never be null.
         callStmt.registerOutParameter(2, Types.VARCHAR);
         callStmt.registerOutParameter(3, Types.VARCHAR);

         OCLog.resetTimer();
         callStmt.execute();
         OCLog.trace(new StringBuffer().append("Stored Procedure execution time (milliseconds): ").append(OCLog.getElapsed()).toString());
         procReturn.strXmlMetadataOut = callStmt.getString(2);
         procReturn.strXmlResponse = callStmt.getString(3);

         OCLog.trace("Response from Stored Proc call was ... ");
         OCLog.trace(procReturn.strXmlResponse);
         if ((procReturn.strXmlMetadataOut != null) && (!procReturn.strXmlMetadataOut.equals("")))
         {
            OCLog.trace("Metadata output from Stored Proc call was ... ");
            OCLog.trace(procReturn.strXmlMetadataOut);
         }

         // Check for possible SQLWarning exception
         SQLWarning warning = callStmt.getWarnings();
         if (warning != null)
         {
            OCLog.trace("Stored procedure execute returned a warning.");
            OCLog.trace(new StringBuffer().append("SQL state: ").append(warning.getSQLState()).toString());
            OCLog.trace(new StringBuffer().append("SQL code: ").append(warning.getErrorCode()).toString());

            // Only SQL state 0100E together with error code 464 is tolerated. Any other warning is
            // still checked against the response first, so a specific API error takes priority
            // over the generic OC_ERR_API_DB2_STORED_PROC_FAIL_NO_INFO thrown below.
            boolean bSuppressed = "0100E".equals(warning.getSQLState()) && (warning.getErrorCode() == 464);
            boolean bResponseRead = false;
            try
            {
               // result can contain regular request errors as well
               readResponseFromXML(procReturn);
               bResponseRead = true;
            }
            catch (OCApiException e)
            {
               // The warning is attached as the SQL exception, so callers see both the API error
               // and the DB2 state and code.
               e.setSqlException(warning);
               throw e;
            }
            finally
            {
               // Rolls back on every warning path except a tolerated warning with an error-free
               // response; in that one case the unit of work stays open for the caller to commit.
               // A parse failure in readResponseFromXML also rolls back and then propagates as
               // OCException.
               if (!bResponseRead || !bSuppressed)
                  this.auroraCatalogConnection.rollback();
            }

            // the warning with SQL state 0100E and code 464 is suppressed
            if (bSuppressed)
            {
               // - do nothing
            }
            else
            {
               throw new OCException("OC_ERR_API_DB2_STORED_PROC_FAIL_NO_INFO");
            }
         }
      }
      // any execution errors related to API level will raise an API level exception
      // so that the parent application can still handle it and rollback if wished
      catch (SQLException e)
      {
         // Every SQLException, including a failing execute, is rethrown as OCApiException after a
         // rollback attempt. A failing rollback is only logged, so the caller receives the
         // original error.
         OCApiException err = new OCApiException(e);
         OCLog.trace(err.getMessage());

         logExceptionInfo(e);

         // The connection is invalid, let's try to roll it back
         try
         {
            this.auroraCatalogConnection.rollback();
         }
         catch (SQLException e1)
         {
            OCLog.trace("An exception also occurred rolling back.");
            logExceptionInfo(e1);
         }

         throw err;
      }

      // Info messages are parsed only on paths that did not throw. With a null response,
      // vInfoMessages stays null.
      getReturnInfoMsgs(procReturn);

      return procReturn;
   }


   /**
    * Parses the XML response returned from the stored procedure and extracts any Info objects.
    * @param procReturn A StoredProcReturn object containing the XML returned from the stored procedure.
    * @throws OCException - if it is unable to parse the XML (returned from the Catalogue)
    */
   private void getReturnInfoMsgs(StoredProcReturn procReturn) throws OCException
   {
      // With no response text nothing is parsed and vInfoMessages keeps its current value.
      if (procReturn != null && procReturn.strXmlResponse != null)
      {
         OCSAXHandlerInfo firstPass;
         firstPass = new OCSAXHandlerInfo();

         StringReader sr;
         InputSource inputSource;

         sr = new StringReader(procReturn.strXmlResponse);
         inputSource = new InputSource(sr);

         SAXParser parser = new SAXParser();

         parser.setContentHandler(firstPass);
         try
         {
            parser.parse(inputSource);
            procReturn.vInfoMessages = firstPass.getvInfoObjects();
         }
         catch (SAXException e)
         {
            // Unable to parse the XML for return objects from the stored procedure.
            Object[] args = {e.toString()};
            throw new OCException("OC_ERR_API_PARSING_ERROR", args);
         }
         catch (IOException e)
         {
            // Unable to parse the XML for return objects from the stored procedure.
            Object[] args = {e.toString()};
            throw new OCException("OC_ERR_API_PARSING_ERROR", args);
         }
      }
   }


   /**
    * Loads the current objects in the DB2 catalog via the DB2 Extender call
    * to MD_Message and the local parsing of the XML by the SAXParser.
    * @throws OCException - if it is unable to parse the XML (returned from the Catalogue)
    * @exception OCApiException if it is unable to connect to the database or an SQLException occurs.
    */
   private void loadObjectsFromDB2() throws OCException, OCApiException
   {
      // Describe-all with flags value 2. It is committed before parsing, so a parse error does not
      // undo the read.
      StoredProcReturn procReturn = callDB2StoredProc(createDescribeString(2), null);
      commitAuroraCatalogConnection();
      loadObjectsFromXMLString(procReturn.strXmlMetadataOut, true);
   }


   /**
    * Parses two input sources in the SAXParser.  The describeHandler handles the first pass,
    * the secondHandler handles the second pass which loads the remaining objects from the XML.
    * If validating, the parser validates the first pass against the schema and is switched back
    * to not validating for the second pass.
    *
    * @param isFirstPass The input source used for the first pass
    * @param isSecondPass The input source used for the second pass (with the same content as
    * isFirstPass)
    * @param sourceName name of the source used in error messages
    * @param validate indicates whether the document should be validated against a schema or not
    * @throws OCException if error(s) occur(s) within the parser
    */
   private void loadObjectsFromXMLInputSource(InputSource isFirstPass, InputSource isSecondPass,
                                              String sourceName, boolean validate, boolean bLoadVIs)
                  throws OCException
   {
      SAXParser            parser;
      OCSAXHandlerDescribe      describeHandler;
      OCSAXHandlerSecondPass      secondHandler;

      // initialise all variables
      parser = new SAXParser();
      // The describe handler reads the first pass and the second handler the second, over two
      // input sources with the same content. The second pass loads the remaining objects once the
      // first is complete.
      describeHandler = new OCSAXHandlerDescribe(this, bLoadVIs);
      secondHandler = new OCSAXHandlerSecondPass(this);

      parser.setErrorHandler(new OCSAXErrorHandler());

      // we don't want to log/generate XML when loading objects
      OCXMLWriter.getXMLWriter().endXMLRequests(true);

        // Recording was ended just above, so loaded objects are not recorded as new create
        // requests. It is not restarted here; refresh and importObjectsFromString start it again
        // themselves.
        try
      {
         // External entities are switched off for both passes.
         parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
         parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

         if (validate)
            this.prepareParserToValidate(parser);

         // first pass
         OCLog.trace("Starting first pass of XML document.");
         parser.setContentHandler(describeHandler);
         parser.parse(isFirstPass);
         // The handlers keep errors instead of throwing them during the parse. A first-pass error
         // is thrown here, so the second pass never runs after it.
         if (describeHandler.getException() != null)
         {
            OCLog.trace("Exception occurred on first pass of XML...");
            OCLog.trace(describeHandler.getException().getMessage());
            throw describeHandler.getException();
         }

         // Validation applies to the first pass only. The second pass also runs with namespaces
         // switched off.
         if (validate)
            this.prepareParserToNotValidate(parser);

        // second pass
         OCLog.trace("Starting second pass of XML document.");
         parser.setContentHandler(secondHandler);
         parser.parse(isSecondPass);
         if (secondHandler.getException() != null)
         {
            OCLog.trace("Exception occurred on second pass of XML...");
            OCLog.trace(secondHandler.getException().getMessage());
            throw secondHandler.getException();
         }
      }
      catch (SAXException e)
      {
         OCLog.trace("SAXException occurred on parsing XML...");
         OCLog.trace(e.toString());
         if (e instanceof SAXParseException)
         {
            SAXParseException      saxEx = (SAXParseException)e;
            Object[]            args = {sourceName, String.valueOf(saxEx.getLineNumber()), String.valueOf(saxEx.getColumnNumber()), saxEx.getMessage()};

            throw new OCException("OC_ERR_API_SAX_SPECIFIC_PARSE_ERROR", args);
         }
         else
         {
            Object[] args = {sourceName, e.toString()};
            throw new OCException("OC_ERR_API_SAX_GENERIC_PARSE_ERROR", args);
         }
      }
      catch (IOException e)
      {
         OCLog.trace("IOException occurred on parsing XML...");
         OCLog.trace(e.toString());
         Object[]   args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }
      finally
      {
         OCLog.traceWithBlankLine("Finished parsing XML document.");
      }
   }


   /**
    * Called from saveToDb2() to parse the results from the MD_MESSAGE request for the Post-save
    * Describe objects.
    *
    * @throws OCException
    */
   private void describeObjects() throws OCException, OCApiException
   {
      String      strRequestPostSaveDescribeXML = null;
      // The post-save describe request was accumulated by the shared writer during the save. Its
      // output metadata, not the response, is parsed below.
      strRequestPostSaveDescribeXML = OCXMLWriter.getXMLWriter().getPostSaveDescribeXML();

      OCLog.trace("OCDatabase.describeObjects(): Issuing describe request to DB2 ... ");
      StoredProcReturn procReturn = callDB2StoredProc(strRequestPostSaveDescribeXML, null);

      // now parse the XML returned using the SAX handler
      StringReader sr;
      InputSource inputSource;
      sr = new StringReader(procReturn.strXmlMetadataOut);
      inputSource = new InputSource(sr);

      SAXParser parser = new SAXParser();
      OCSAXHandlerPostSaveDescribe handler = new OCSAXHandlerPostSaveDescribe(this);
      parser.setErrorHandler(new OCSAXErrorHandler());

      try
      {
         OCLog.trace("OCDatabase.describeObjects(): Starting parsing post-save describe XML.");
         parser.setContentHandler(handler);
         parser.parse(inputSource);
         if (handler.getException() != null)
         {
            OCLog.trace("OCDatabase.describeObjects(): Exception occurred parsing Post-save Describe XML...");
            OCLog.trace(handler.getException().getMessage());
            throw handler.getException();
         }
      }
      catch (SAXException e)
      {
         OCLog.trace("OCDatabase.describeObjects(): SAXException occurred on parsing Post-save Describe XML...");
         OCLog.trace(e.toString());
         if (e instanceof SAXParseException)
         {
            SAXParseException      saxEx = (SAXParseException)e;
            Object[]            args = {"Post-save describe XML", String.valueOf(saxEx.getLineNumber()), String.valueOf(saxEx.getColumnNumber()), saxEx.getMessage()};

            throw new OCException("OC_ERR_API_SAX_SPECIFIC_PARSE_ERROR", args);
         }
         else
         {
            Object[] args = {"Post-save describe XML", e.toString()};
            throw new OCException("OC_ERR_API_SAX_GENERIC_PARSE_ERROR", args);
         }
      }
      catch (IOException e)
      {
         OCLog.trace("OCDatabase.describeObjects(): IOException occurred on parsing post-save describe XML...");
         OCLog.trace(e.toString());
         Object[]   args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }
      finally
      {
         OCLog.traceWithBlankLine("OCDatabase.describeObjects(): Finished parsing post-save describe XML.");
      }
   }


   /**
    * Tries to locate the schema file from which to do a lookup on the schema information.
    * If it exists, sets the entity resolver for the parser and switches schema validation on.
    *
    * @return always true
    */
   private boolean prepareParserToValidate(SAXParser parser) throws SAXException
   {
      boolean bValidatePass = true;
      // The schema is looked up only at this fixed path. When the file is missing, the parser is
      // left unchanged and documents are parsed without validation. The return value is always
      // true.
      String      fileName = "C:\\Program Files\\SQLLIB\\cfg\\db2md_metadata.xsd";
      File f = new File(fileName);

      if (f.exists())
      {
         // Any entity whose system id ends with the schema file name is read from the fixed path;
         // all others fall back to the parser's default resolution.
         parser.setEntityResolver(new EntityResolver()
         {
            public InputSource resolveEntity(String publicId, String systemId)  throws IOException, SAXException
            {
               if (systemId.endsWith("db2md_metadata.xsd") == true)
               {
                  return new InputSource("C:\\Program Files\\SQLLIB\\cfg\\db2md_metadata.xsd");
               }
               else
               {
                  return null;
               }
            }
         });

         // The namespace is bound to the bare file name, which the resolver above redirects to the
         // local copy.
         parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation","http://www.ibm.com/olap db2md_metadata.xsd");
         parser.setFeature("http://xml.org/sax/features/validation",true);
         parser.setFeature("http://apache.org/xml/features/validation/schema",true);
      }
      return bValidatePass;
   }


   private boolean prepareParserToNotValidate(SAXParser parser) throws SAXException
   {
      // Clears the schema location and turns off every validation, grammar loading and namespace
      // feature, so the second pass reads plain elements.
      parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation","");
      parser.setFeature("http://xml.org/sax/features/namespaces",false);
      parser.setFeature("http://apache.org/xml/features/validation/schema/normalized-value",false);
      parser.setFeature("http://apache.org/xml/features/validation/schema/element-default",false);
      parser.setFeature("http://xml.org/sax/features/external-general-entities",false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
      parser.setFeature("http://xml.org/sax/features/validation",false);
      parser.setFeature("http://apache.org/xml/features/validation/schema",false);
      return true;
   }


   /**
    * Opens the file as UTF-8 and reads its first character.  If it is a unicode identifier part
    * (such as a byte order mark) it is dropped; otherwise the file is reopened from the start.
    *
    * @param fileName The input file to check for UTF-8 bytes
    * @throws OCException if the file cannot be read
    */
   private InputSource checkAndStripUTF8Bytes(String fileName) throws OCException
   {
       InputStreamReader isr = null;
      try
      {
         isr = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
         char firstChar;

         // One character is read to test it. If Character.isUnicodeIdentifierPart is true, as for
         // a byte order mark, the reader is kept with that character consumed; otherwise the file
         // is opened again so parsing starts at its first character. An empty file reads -1, which
         // casts to U+FFFF; that is not an identifier part, so the file is reopened.
         firstChar = (char) isr.read();
         if (Character.isUnicodeIdentifierPart(firstChar))
         {
            // keep the reader with the first character consumed
         }
         else
         {
            // remake the InputStreamReader to keep the first character
            isr = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
         }
      }
      catch (IOException e)
      {
         OCLog.trace("IOException occurred on striping UTF-8 characters from XML.");
         OCLog.trace(e.toString());
         Object[]   args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }
      InputSource inputSource = new InputSource(isr);
      return inputSource;
   }


   /**
    * Takes the StoredProcReturn and tries to parse the results as APIResponse XML.
    * Uses a SAXHandler to parse the input XML.
    * @returns true if there were no errors
    * @throws OCException if we fail to parse the XML and other unexpected exceptions occur
    * @throws OCApiException if we parse a valid API response but there was an error reported in the API response XML
    */
   private boolean readResponseFromXML(StoredProcReturn procReturn) throws OCException, OCApiException
   {
      // Read the XML response from the stored procedure
      String      strXmlResponse = procReturn.strXmlResponse;

      OCSAXHandlerResponse      xmlHandler = new OCSAXHandlerResponse();
      InputSource            isResponse;

      StringReader sr = new StringReader(strXmlResponse);
      isResponse = new InputSource(sr);

      try
      {
         SAXParser parser = new SAXParser();
         parser.setContentHandler(xmlHandler);
         parser.parse(isResponse);
         // An API error found in the response is thrown with that response's info messages
         // attached; otherwise true is returned.
         if (xmlHandler.getApiException() != null)
         {
            OCApiException err = xmlHandler.getApiException();
            getReturnInfoMsgs(procReturn); // populate procReturn.vInfoMessages
            err.setInfoObjects(procReturn.vInfoMessages);
            throw err;
         }
      }
      catch (SAXException e)
      {
         Object[] args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }
      catch (IOException e)
      {
         Object[] args = {e.toString()};
         throw new OCException("OC_ERR_API_PARSING_ERROR", args);
      }
      return true;
   }


   /**
    * Returns a String containing all create XML for the local objects in the database by
    * creating an OCXMLWriter and calling writeCreateAllRequest() and endXMLRequests().
    * @return The full XML describing all creates necessary to create all objects in the
    * current local database.
    */
   private String getXMLCreateString()
   {
      // Create request XML
      OCXMLWriter      xmlWriter = new OCXMLWriter();
      // Uses its own writer, so the shared writer's pending requests are untouched.
      xmlWriter.startXMLRequests(true);
      xmlWriter.writeCreateAllRequest(this);
      xmlWriter.endXMLRequests(true);
      return xmlWriter.toString();
   }


   /**
    * Drops all objects currently in the connected Catalogue database and commits.
    * @exception OCApiException if the user lacks authority to delete or drop
    * the database connection fails or an SQLException occurs.
    */
   private void dropAllObjects() throws OCException, OCApiException
   {
      if (name != null)
      {
         // Pending recording is ended but not started again here. The drop-all request comes from
         // a separate writer and is committed right after the call.
         OCXMLWriter.getXMLWriter().endXMLRequests(true);

         String strRequest = getXMLDeleteString();
         OCLog.trace("Issuing delete all request  ... ");
         callDB2StoredProc(strRequest, null);
         commitAuroraCatalogConnection();
      }
   }


   /**
    * Returns a String containing all drop XML for the local objects in the database by
    * creating an OCXMLWriter and calling writeDropAllRequest() and endXMLRequests().
    * @return The full XML describing all drops necessary to drop all objects in the
    * current local database.
    */
   private String getXMLDeleteString()
   {
      // Create request XML
      OCXMLWriter xmlWriter = new OCXMLWriter();
      xmlWriter.startXMLRequests(true);
      xmlWriter.writeDropAllRequest();
      xmlWriter.endXMLRequests(true);
      return xmlWriter.toString();
   }


   /**
    * Takes an xmlWriter and an OCMetaObject type as an OCMetaObject.Type.  Writes all objects whose
    * class name equals the type's string form to the xmlWriter object.  It does NOT clear the local
    * XMLWriter cache.
    * @param xmlWriter the writer to write to
    * @param metaType the type of objects to write
    */
   private void writeObjectXML(OCXMLWriter xmlWriter, OCMetaObject.Type metaType)
   {
      String            classType = metaType.toString();
      Iterator          iterator = auroraObjects.iterator();

      while (iterator.hasNext())
      {
         OCMetaObject  data;

         data = (OCMetaObject) iterator.next();
         // Compares the exact runtime class name, fully qualified as getName returns it, with the
         // type's toString. So each Type's string form must be the full class name, and subclasses
         // of a type are never written by this loop.
         if ((data.getClass().getName()).equals(classType))
         {
            data.writeXML(xmlWriter);
         }
      }
   }


   /**
    * Return a the number of bytes in the string.  To do this we need to detect multi-byte UTF-8.
    */
   private int getByteLength(String name)
   {
      int nByteCount = 0;

      try
      {
         // Counts UTF-8 bytes: "abc" is 3 and "é" is 2. An unsupported encoding would give 0, but
         // every Java platform supports UTF-8.
         nByteCount = name.getBytes(OCDatabase.charEncoding).length;
      }
      catch (UnsupportedEncodingException e)
      {
         OCLog.trace("Unsupported encoding exception occurred.");
      }

      return nByteCount;
   }

   /**
    * Compares the name length (using UTF-8) with the given maximum byte size.
    * If it exceeds the max allowed size it truncates the name and returns the
    * truncated string.
    */
   private String truncateNameIfNecessary(String name, int nBytesMaxSize)
   {
      // Check max size of string and truncate if necessary
      int nByteCount = getByteLength(name) - nBytesMaxSize;
      // nByteCount first holds the excess over the limit. A 130-byte name against 128 gives 2 and
      // enters the loop, which then reuses nByteCount as a running byte total per character.
      if (nByteCount > 0)
      {
         nByteCount = 0;
         String sSubStr = null;
         for (int i=0; i<name.length(); i++)
         {
            sSubStr = name.substring(i, i+1); // current single UTF-8 character
            nByteCount += getByteLength(sSubStr);
            if (nByteCount > nBytesMaxSize)
               return (name.substring(0, i-1));
         }
      }
      return name;
   }

   private void populateSchemas()
   {
      try
      {
         Statement st = db2CatalogConnection.createStatement();
         // SCHEMAAUTH can list a schema several times, hence DISTINCT; names are right-trimmed.
         String sql = "SELECT DISTINCT RTRIM(SCHEMANAME) FROM SYSCAT.SCHEMAAUTH FOR FETCH ONLY";
         ResultSet rs = st.executeQuery(sql);
         while (rs.next())
         {
            // we don't want to add our own DB2INFO schema
            if (rs.getString(1).equals("DB2INFO") == false)
            {
               OCSchema newSchema = new OCSchema(this, rs.getString(1));
               schemas.add(newSchema);
            }
         }

         rs.close();
         st.close();
         // Errors are logged, not thrown. Schemas added before a failure stay in the list.
         db2CatalogConnection.commit(); // need to commit even though read-only

      }
      catch (SQLException e)
      {
         OCLog.trace("An exception occurred executing the schemas query.");
         logExceptionInfo(e);

         try
         {
            db2CatalogConnection.rollback(); // need to rollback even though read-only
         }
         catch (SQLException e1)
         {
            OCLog.trace("An exception also occurred rolling back.");
            logExceptionInfo(e1);
         }
      }
   }

   private Vector populateKeyCols()
   {
      try
      {
         Statement st = db2CatalogConnection.createStatement();
         // Each key column is resolved through getSchema, getTable and getColumn, so it refers to
         // the same OCColumn objects as the schema tree.
         String sql = "SELECT DISTINCT TABSCHEMA, TABNAME, COLNAME FROM SYSCAT.KEYCOLUSE WHERE TABSCHEMA != 'DB2INFO' FOR FETCH ONLY";
         ResultSet rs = st.executeQuery(sql);
         while (rs.next())
         {
            OCSchema schema = this.getSchema(rs.getString(1).trim()); // trim() just to be safe...
            OCTable table = schema.getTable(rs.getString(2).trim());
            OCColumn col = table.getColumn(rs.getString(3).trim());
            keyCols.add(col);
         }

         rs.close();
         st.close();
         db2CatalogConnection.commit(); // need to commit even though read-only
         // Returns the shared list itself; getKeyCols hands callers a copy instead.
         return keyCols;
      }
      catch (SQLException e)
      {
         OCLog.trace("An exception occurred executing the Key Columns query.");
         logExceptionInfo(e);

         try
         {
            db2CatalogConnection.rollback(); // need to rollback even though read-only
         }
         catch (SQLException e1)
         {
            OCLog.trace("An exception also occurred rolling back.");
            logExceptionInfo(e1);
         }
      }
      return null; // only if something goes wrong
   }


   /**
    * Verifies that the level of the DB2 database (major.minor.fixpak) is supported and
    * determines the xmlVersionIndex.
    * @throws OCApiException if a version is unsupported.
    */
   private void verifyDatabaseVersion(String version) throws OCApiException
   {
      // Resets to 0 before parsing, so a null or unusable version never keeps an earlier index.
      // The string is major.minor.fixpak, split at the last two dots. Examples: "08.01.6" gives 0;
      // "08.01.7" and "08.02.2" give 1; "08.01.10", "08.02.3" and "09.01.0" give 2.
      xmlVersionIndex = 0;
      if (version != null)
      {
         // Determine version, fixpak level of the database.
         int dotIndex = version.lastIndexOf(".");
         // A version with no dot, or with its only dot first, raises no error and leaves the index
         // at 0.
         if (dotIndex > 0)
         {
            String majorMinor = version.substring(0, dotIndex);
            String fixPakLevel = version.substring(dotIndex +1);
            int fixPak = 0;
            // Convert to an int.
            try
            {
               // A non-numeric FixPak, such as the "?" produced by getDatabaseVersion's fallback,
               // counts as FixPak 0. So "8.2.?" yields index 1 and "8.1.?" yields 0.
               fixPak = Integer.parseInt(fixPakLevel);
            }
            catch (Exception e)
            {
               // We do nothing here...
            }
            // Continue separating out the major and minor numbers.
            dotIndex = majorMinor.lastIndexOf(".");
            // With only one dot, as in "8.2", majorMinor is "8" and this block is skipped. No
            // version error is raised and the index stays 0.
            if (dotIndex > 0)
            {
               String major = majorMinor.substring(0, dotIndex);
               String minor = majorMinor.substring(dotIndex +1);
               int major_i = 0;
               int minor_i = 0;
               // Convert to an int.
               try
               {
                  // A major part that does not parse stays 0 and is then rejected below as older
                  // than version 8. The minor part is parsed after the major part; if either
                  // fails, minor stays 0.
                  major_i = Integer.parseInt(major);
                  minor_i = Integer.parseInt(minor);
               }
               catch (Exception e)
               {
                  // We do nothing here...
               }
               // Versions before DB2 8 are unsupported...
               if (major_i < 8)
               {
                  // Error 4037 carries majorMinor and the FixPak text as its message tokens, e.g.
                  // "07.02" and "5".
                  OCApiException err = new OCApiException("", "4037");
                  err.addAPIMessageToken(majorMinor);
                  err.addAPIMessageToken(fixPakLevel);
                  throw err;
               }
               // DB2 8.1 fixpak 7 and later
               if ((major_i == 8 && minor_i > 1) ||
                  (major_i == 8 && minor_i == 1 && fixPak >= 7))
                  xmlVersionIndex = 1;
               // DB2 8.1 fixpak 10, 8.2 fixpak 3 and later
               if ((major_i > 8) ||
                  (major_i == 8 && minor_i > 2) ||
                  (major_i == 8 && minor_i == 1 && fixPak >= 10) ||
                  (major_i == 8 && minor_i == 2 && fixPak >= 3))
                  xmlVersionIndex = 2;
            }
         }
      }
   }

   /**
    * Returns the "xmlVersionIndex" determined from the DB2 version:
    *
    * index = 2 for DB2 versions after 8.2, 8.2 fixpak 3 and later, or 8.1 fixpak 10 and later;
    * otherwise index = 1 for DB2 8.2 or 8.1 fixpak 7 and later;
    * otherwise index = 0.
    */
   public int getXmlVersionIndex()
   {
      return xmlVersionIndex;
   }


   /**
    * Retrieves the DB2 version String from the DBMD.
    * @returns String containing the version and fixpak level.
    */
   private String getDatabaseVersion(Connection con) throws SQLException
   {
      String          dbProdVersion = null;
      DatabaseMetaData dbMetaData = null;
      String         dbVersion = null, dbFixPak = null, fixPakDesc = null;
      int            major = 0, minor = 0;

      dbMetaData = con.getMetaData();
      if (dbMetaData != null)
      {
         // A product version of exactly eight characters starting with "SQL" is read as two major
         // digits, two minor digits and one FixPak digit. "SQL08017" becomes "08.01" and then
         // "08.01.7"; only a single FixPak digit fits this format.
         dbProdVersion = dbMetaData.getDatabaseProductVersion();
         // Reported version within the DBMD.
         if (dbProdVersion != null && dbProdVersion.length() == 8 &&
            dbProdVersion.substring(0, 3).equals("SQL"))
         {
            dbVersion = dbProdVersion.substring(3, 5);
            dbVersion = new StringBuffer().append(dbVersion).append(".")
                          .append(dbProdVersion.substring(5, 7)).toString();
            dbFixPak = dbProdVersion.substring(7, 8);
            dbFixPak = new StringBuffer().append(dbVersion).append(".").append(dbFixPak).toString();
         }
         else // Determine at application level.
         {
            // Otherwise the driver's numeric version is used and the FixPak is written as "?",
            // e.g. "8.2.?". verifyDatabaseVersion treats that as FixPak 0.
            major = dbMetaData.getDatabaseMajorVersion();
            minor = dbMetaData.getDatabaseMinorVersion();
            dbFixPak = new StringBuffer().append(Integer.toString(major)).append(".")
                                   .append(Integer.toString(minor)).append(".?").toString();
            fixPakDesc = "The cubing engine cannot determine the IBM DB2 FixPak level of the data source.";
            OCLog.trace(fixPakDesc, 2);
         }
      }
      String versionMsg = "The cubing engine has detected that the IBM DB2 version of the data source is: ";
      OCLog.trace(new StringBuffer().append(versionMsg).append((dbFixPak == null) ? "null" : dbFixPak).toString());
      // Returns null when the driver supplies no metadata. verifyDatabaseVersion accepts null and
      // leaves the index at 0.
      return dbFixPak;
   }


   /**
    * Filled by callDB2StoredProc: strXmlMetadataOut from parameter 2, strXmlResponse from
    * parameter 3, and vInfoMessages from the info objects in the response. As a non-static inner
    * class, each instance belongs to an OCDatabase.
    */
   public class StoredProcReturn
   {
      // All objects created to contain data returned from calling the MD_MESSAGE extender
      public String strXmlMetadataOut;
      public String strXmlResponse;
      public Vector vInfoMessages;
   }
}
