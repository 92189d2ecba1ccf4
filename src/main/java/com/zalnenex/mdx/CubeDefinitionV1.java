package com.zalnenex.mdx;

import java.util.Iterator;

/**
 * <code>CubeDefinitionV1</code> is a wrapper class for <code>CubePropertyMap</code>
 * implementing specific getter and setter for cube definitions.
 * The newer definition format is <code>CubeDefinition</code>.
 *
 * @see CubeDefinition
 */
public class CubeDefinitionV1 implements Cloneable {

  /**
   * isThisVersion requires the Version property to match this text exactly.
   */
  private final static String VERSION = "1.0.0 Build 0";
  
  // Constants
  final private static String PROP_DATASOURCE = "DataSource";
  /**
   * This prefix keeps user properties apart from built-in keys, so "Owner" is stored as
   * "ext.Owner".
   */
  final private static String EXTERNAL_PROPERTY_NAME_PREFIX = "ext.";
  final private static String PROP_CREATED = "Created";
  final private static String PROP_VERSION = "Version";
  final public  static String PROP_NAME = "Name";
  final private static String PROP_MDXQUERY = "MDXQuery";
  final private static String PROP_MDXQUERYENABLED = "MDXQueryEnabled";
  final private static String PROP_CUBEENABLED = "CubeEnabled";
  final private static String PROP_ACLENABLED = "AccessControlListEnabled";  
  final private static String PROP_ACLNAME = "AccessControlListName";  

  /**
   * These are the values of the ScheduleType property. getScheduleType returns HOURLY_TYPE when
   * none is stored.
   */
  final public static int HOURLY_TYPE = 0;
  final public static int DAILY_TYPE = 1;
  final public static int WEEKLY_TYPE = 2;
  final public static int MONTHLY_TYPE = 3;
  final private static String PROP_SCHEDULEENABLED = "ScheduleEnabled";
  final private static String PROP_SCHEDULETYPE = "ScheduleType";
  final private static String PROP_SCHEDULEHOURS = "ScheduleHours";
  final private static String PROP_SCHEDULEMINUTES = "ScheduleMinutes";
  final private static String PROP_SCHEDULEDAYS = "ScheduleDays";
  final private static String PROP_DAYHOURS = "DayHours";
  final private static String PROP_DAYMINUTES = "DayMinutes";
  final private static String PROP_DAYAMPM = "DayAMPM";
  final private static String PROP_SCHEDULEWEEKS = "ScheduleWeeks";
  final private static String PROP_WEEKDAYS = "WeekDays";
  final private static String PROP_WEEKHOURS = "WeekHours";
  final private static String PROP_WEEKMINUTES = "WeekMinutes";
  final private static String PROP_WEEKAMPM = "WeekAMPM";
  final private static String PROP_SCHEDULEMONTHS = "ScheduleMonths";
  final private static String PROP_MONTHDAYS = "MonthDays";
  final private static String PROP_MONTHHOURS = "MonthHours";
  final private static String PROP_MONTHMINUTES = "MonthMinutes";
  final private static String PROP_MONTHAMPM = "MonthAMPM";

  final private static String PROP_MAXCONNECTIONS = "MaxConnections";
  final private static String PROP_MAXCONNECTIONSENABLED = "MaxConnectionsEnabled";
  final private static String PROP_MAXDSCONNECTIONS = "MaxDSConnections";
  final private static String PROP_MAXDSCONNECTIONSENABLED = "MaxDSConnectionsEnabled";
  final private static String PROP_MAXCACHESIZE = "MaxCacheSize";
  final private static String PROP_MAXCACHESIZEENABLED = "MaxCacheSizeEnabled";
  /**
   * Nested items are stored under indexed prefixes, such as
   * "Dimension1.Level2.NormKey0.PrimaryKeyColumn", and each list keeps its count key beside them.
   */
  final private static String PROP_MEASURE_PREFIX = "Measure";
  final private static String PROP_FACTTABLENAME = "FactTableName";
  final private static String PROP_MEASURENAME = "MeasureName";
  final private static String PROP_AGGREGATEFUNCTION = "AggregateFunction";
  final private static String PROP_EXPRESSION = "Expression";
  final private static String PROP_NUMMEASURECOLUMNS = "NumMeasureColumns";
  final private static String PROP_DIMENSION_PREFIX = "Dimension";
  final private static String PROP_DIMENSIONNAME = "DimensionName";
  final private static String PROP_DIMENSIONDESC = "DimensionDesc";
  final private static String PROP_DIMENSIONSQL = "DimensionSQL";
  final private static String PROP_NUMDIMENSIONS = "NumDimensions";
  final private static String PROP_USEDEFAULTSQL = "UseDefaultSQL";
  final private static String PROP_LEVEL_PREFIX = "Level";
  final private static String PROP_LEVELNAME = "LevelName";
  final private static String PROP_LEVELTABLENAME = "LevelTableName";
  final private static String PROP_LEVELCOLUMNNAME = "LevelColumnName";
  final private static String PROP_GENERATIONNUM = "GenerationNumber";
  final private static String PROP_NUMLEVELS = "NumLevels";
  final private static String PROP_ISNORMALIZED = "IsNormalized";
  final private static String PROP_NORMKEY_PREFIX = "NormKey";
  final private static String PROP_PKEYCOLUMN = "PrimaryKeyColumn";
  final private static String PROP_FKEYCOLUMN = "ForeignKeyColumn";
  final private static String PROP_NUMNORMKEYCOLUMNS = "NumNormKeyColumns";
  final private static String PROP_DENORMCOLUMN_PREFIX = "DeNormColumn";
  final private static String PROP_DENORMCOLUMNNAME = "DeNormalizedColumnName";
  final private static String PROP_NUMDENORMCOLUMNS = "NumDeNormColumns";


  private CubePropertyMap mProperties;

  /**
   * The counts below are read once in the constructor and then kept in step by the add and remove
   * methods. A count changed directly in the map is not seen.
   */
  private String orgMeasureName = "";
  private int numMeasureColumns = 0;
  private int numDimensions = 0;
  /**
   * A new wrapper counts as unsaved. Only structural changes to measures, dimensions, levels and
   * keys set it again; the scalar setters do not.
   */
  private boolean isChanged = true;
  

  /**
   * Constructs a <code>CubeDefinitionV1</code> with a cube property map.
   *
   * @param cubePropertyMap
   */
   public CubeDefinitionV1(CubePropertyMap cubePropertyMap) {
    mProperties = cubePropertyMap;

    try {
      // If a read throws, the reads after it are skipped and keep their initial values: 0 columns,
      // 0 dimensions, and an empty original measure name.
      numMeasureColumns = mProperties.getPropertyAsInt(PROP_NUMMEASURECOLUMNS, 0);
      numDimensions = mProperties.getPropertyAsInt(PROP_NUMDIMENSIONS, 0);
      // The original measure name is the fact table name as loaded here. A later
      // setMeasureTableName does not change it.
      orgMeasureName = mProperties.getProperty(PROP_FACTTABLENAME);
    } catch (Exception e) {
      // ignore error
    }

   }

  /**
   * Verify whether or not the specified cube property map is of this version.
   *
   * @param cubePropertyMap
   * @return  boolean 
   */
 
    public static boolean isThisVersion(CubePropertyMap cubePropertyMap) {
        // A missing Version property gives null, so the result is false.
        String versionNumber = cubePropertyMap.getProperty(PROP_VERSION);
        return VERSION.equals(versionNumber);
    }

   /** 
   * <p>
   * Converts from the previous cube definition map format to the new one.
   * <p>
   * 
   * @param oldCubePropertyMap Previous version cube property map
   * @return  CubePropertyMap New version cube property map
   */

    public static CubePropertyMap convertToNewDefinition(CubePropertyMap oldCubePropertyMap) {
        // The wrapper reads the measure and dimension counts once here, and the loops below use
        // those counts.
        CubeDefinitionV1 cubeCfg = new CubeDefinitionV1(oldCubePropertyMap);
        CubeDefinition cube = new CubeDefinition();

        cube.setACL(cubeCfg.getACL());
        cube.setACLEnabled(cubeCfg.getACLEnabled());
        cube.setCreated(cubeCfg.getCreated());
        cube.setCubeEnabled(cubeCfg.getCubeEnabled());
        cube.setCubeName(cubeCfg.getCubeName());
        cube.setDayAMPM(cubeCfg.getDayAMPM());
        cube.setDayHour(cubeCfg.getDayHour());
        cube.setDayIncrement(cubeCfg.getDayIncrement());
        cube.setDayMinute(cubeCfg.getDayMinute());
        // The data source moves into an external property of the new definition instead of a plain
        // key.
        cube.setExternalProperty("DataSource", cubeCfg.getDataSource());
        cube.setHour(cubeCfg.getHour());
        cube.setIsChanged(true);
        cube.setMaxCacheSize(cubeCfg.getMaxCacheSize());
        cube.setMaxCacheSizeEnabled(cubeCfg.getMaxCacheSizeEnabled());
        cube.setMaxConnections(cubeCfg.getMaxConnections());
        cube.setMaxConnectionsEnabled(cubeCfg.getMaxConnectionsEnabled());
        cube.setMaxDSConnections(cubeCfg.getMaxDSConnections());
        cube.setMaxDSConnectionsEnabled(cubeCfg.getMaxDSConnectionsEnabled()); 
        cube.setMDXQuery(cubeCfg.getMDXQuery());
        cube.setMDXQueryEnabled(cubeCfg.getMDXQueryEnabled());
        String measureTableName = cubeCfg.getMeasureTableName();
        cube.setMeasureTableName(measureTableName);
        cube.setMinute(cubeCfg.getMinute());
        cube.setMonthAMPM(cubeCfg.getMonthAMPM());
        cube.setMonthDay(cubeCfg.getMonthDay());
        cube.setMonthHour(cubeCfg.getMonthHour());
        cube.setMonthIncrement(cubeCfg.getMonthIncrement()); 
        cube.setMonthMinute(cubeCfg.getMonthMinute());
        cube.setOrgMeasureName(cubeCfg.getOrgMeasureName());
        cube.setScheduleEnabled(cubeCfg.getScheduleEnabled());
        cube.setScheduleType(cubeCfg.getScheduleType());
        cube.setWeekAMPM(cubeCfg.getWeekAMPM());
        cube.setWeekDay(cubeCfg.getWeekDay());
        cube.setWeekHour(cubeCfg.getWeekHour());
        cube.setWeekIncrement(cubeCfg.getWeekIncrement());
        cube.setWeekMinute(cubeCfg.getWeekMinute()); 

        int measureNumCols = cubeCfg.getMeasureNumCols();
        for (int i = 0; i < measureNumCols; i++) {
            MeasureColumn measureCol = cubeCfg.getMeasureColumn(i);
            CubeDefinition.Measure measure = new CubeDefinition.Measure();
            measure.setMeasureName(measureCol.getMeasureName());
            
            CubeDefinition.TableColumn tc[] = {new CubeDefinition.TableColumn(measureCol.getColumnName(), measureTableName)};
            
            // Each measure becomes its rollup function applied to placeholder $$1, bound to its
            // column in the fact table. Rollup SUM over column AMT gives "SUM({$$1})" with $$1 =
            // AMT of the fact table.
            measure.setExpression(measureCol.getRollupFunction() + "({$$1})", tc);
            try {
                // A measure or dimension that the new definition rejects is dropped, and
                // conversion goes on with the rest.
                cube.addMeasure(measure);
            } catch (CubeException ce) {} // do nothing
        }

        int numDims = cubeCfg.getNumDimensions();
        for (int i = 0; i < numDims; i++) {
            Dimension oldDim = cubeCfg.getDimension(i);
            try {
                cube.addDimension(CubeDefinitionV1.convertDimension(measureTableName, oldDim));
            } catch (CubeException ce) {} // do nothing
        }

        return cube.getProperties();
    }

    private static CubeDefinition.Dimension convertDimension(String factTableName, Dimension oldDim) {
        CubeDefinition.Dimension newDim = new CubeDefinition.Dimension();
        newDim.setDimensionDesc(oldDim.getDimensionDesc());
        newDim.setDimensionName(oldDim.getDimensionName());
        newDim.setGenQuery(oldDim.getGenQuery());
        newDim.setUseDefaultSQL(oldDim.getUseDefaultSQL());

        int numLevels = oldDim.getNumLevels();

        // Convert the levels, excluding the first one
        CubeDefinition.Level[] levels = new CubeDefinition.Level[Math.max(numLevels - 1, 0)];

        // Old level i goes to slot i-1 of the new array because old slot 0 is the basis level that
        // the old format creates by itself. With 4 old levels, old levels 1, 2 and 3 fill slots 0,
        // 1 and 2. The array size is clamped at 0, so a dimension with no levels gives an empty
        // array rather than a negative size.
        for (int i = numLevels - 1; i >= 1; i--) {
            CubeDefinition.Level newLevel = new CubeDefinition.Level();
            CubeDefinitionV1.Level oldLevel = oldDim.getLevel(i);

            CubeDefinition.TableColumn[] tc = {new CubeDefinition.TableColumn(oldLevel.getColumnName(),oldLevel.getTableName())};
            newLevel.setExpression("{$$1}", tc);
            newLevel.setGenerationNumber(oldLevel.getGenerationNumber());
            newLevel.setLevelName(oldLevel.getLevelName());

            levels[i - 1] = newLevel;
        }

        // Levels are added in ascending slot order, so old level 1 becomes the first level of the
        // new dimension.
        for (int i = 0; i < numLevels - 1; i++) {
            try {
                newDim.addLevel(levels[i]);
            } catch (CubeException ce) {} // do nothing
        }

        CubeDefinitionV1.Level srcLevel = null;

      // Construct the joins

      // Relationship between Level 0 of the old dimension and the measure table
      // cannot be preserved.

      String lastTable = factTableName;
      boolean firstJoinDone = false;

      // This loop walks from the top old level down to level 1. Each normalized level joins the
      // table reached so far to its own table, starting from factTableName. The first normalized
      // level found becomes the fact join, and each later one chains from the previous normalized
      // level's table. Non-normalized levels add no join.
      for (int i = numLevels - 1; i >= 1; i--) {
          CubeDefinitionV1.Level level = oldDim.getLevel(i);
          if (level.getIsNormalized()) {
              int numNormKeys = level.getNumNormKeyColumns();
              // There are two bound columns per key pair. Slot 2j is the foreign key on lastTable,
              // and slot 2j+1 is the primary key on this level's table.
              CubeDefinition.TableColumn[] tcs = new CubeDefinition.TableColumn[2*numNormKeys];
              StringBuffer sb = new StringBuffer();
              String levelTableName = level.getTableName();
              for (int j = 0; j < numNormKeys; j++) {
                  CubeDefinitionV1.NormKeyColumn normKey = level.getNormKeyColumn(j);
                  tcs[2*j] = new CubeDefinition.TableColumn(normKey.getFKeyColumn(), lastTable);
                  tcs[2*j+1] = new CubeDefinition.TableColumn(normKey.getPKeyColumn(), levelTableName);
                  if (j != 0) sb.append(" and ");
                  // Placeholders are 1-based, so pair j reads {$$2j+1} = {$$2j+2}. Two key pairs
                  // give "{$$1} = {$$2} and {$$3} = {$$4}" with tcs[0..3] = fk0, pk0, fk1, pk1. A
                  // level with no key columns gives an empty condition.
                  sb.append("{$$" + (2*j + 1) + "} = {$$" + (2*j+2) + "}");
              }
              if (firstJoinDone) {
                  newDim.addJoin(sb.toString(), lastTable, levelTableName, tcs);
              }
              else {
                  newDim.setFactJoin(sb.toString(), tcs);
                  firstJoinDone = true;
              }
              // Only a normalized level moves the chain on, so the next join starts from this
              // level's table.
              lastTable = levelTableName;
          }
      }

      return newDim;
    }

  /**
   * Returns the value of an external property.
   *
   * @param propertyName
   * @return  String
   */

  public String getExternalProperty(String propertyName) {
    return mProperties.getProperty(EXTERNAL_PROPERTY_NAME_PREFIX + propertyName);
  }

  /**
   * Sets an external name value pair. The constant EXTERNAL_PROPERTY_NAME_PREFIX will be
   * prepended to a user defined property name.
   *
   * @param propertyName
   * @param propertyValue
   */
  public void setExternalProperty(String propertyName, String propertyValue) {
    mProperties.put(EXTERNAL_PROPERTY_NAME_PREFIX + propertyName, propertyValue);
  }

  /**
   * Returns the data source name as defined inside the cube definition.
   *
   * @return  String
   */
  
   public String getDataSource() {
    // This reads the plain DataSource key, not one with the "ext." prefix.
    return mProperties.getProperty(PROP_DATASOURCE);
  }

  /**
   * Sets the dirty flag.
   *
   * @param isChanged
   */

  public void setIsChanged(boolean isChanged) { this.isChanged = isChanged; }

  /** 
   * Returns true if the cube definition is modified but not saved.
   *
   * @return  boolean
   */
   public boolean getIsChanged() { return isChanged; }

  /** 
   * Returns true if <code>AccessControlList</code> is enabled.
   *
   * @return  boolean
   */
   public boolean getACLEnabled() {
    return mProperties.getPropertyAsBoolean(PROP_ACLENABLED, false);
  }

  /**
   * Enables or disables the cube's <code>AccessControlList</code>.
   *
   * @param isEnabled
   */
  public void setACLEnabled(boolean isEnabled) { mProperties.put(PROP_ACLENABLED, isEnabled); }

  /** 
   * Returns cube's access control list name.
   *
   * @return  String
   */
   public String getACL() {
    // The result is an empty string when no list name is stored.
    return mProperties.getProperty(PROP_ACLNAME, "");
  }

   /** 
   * Sets the cube's access control list name.
   *
   * @param name Name of the <code>AccessControlList</code>.
   */
   public void setACL(String name) { mProperties.put(PROP_ACLNAME, name); }


  // Other entries in case they are added into the property map; i.e. Iterating over the entry set.

  /**
   * Returns an iterator of all property entries from the underlying property map.  This 
   * iterator can be used to retrieve new properties added after the cube definition is created.
   *
   * @return  Iterator
   */
   public Iterator getPropertyEntries() { return mProperties.entryIterator(); }


  /**
   * <code>MeasureColumn</code> represents the field definition for a fact table 
   * defined in the cube factory.
   */

   public static class MeasureColumn {
    /**
     * The column name is kept under the Expression key, one of the three keys dequeueMeasureColumn
     * removes.
     */
    CubePropertyMap mPm;
    String measureName = null;

    public MeasureColumn() {
      mPm = new CubePropertyMap();
    }

    public MeasureColumn(CubePropertyMap pm) {
      mPm = pm;
    }

    /** 
     * Sets the measure column name.
     *
     * @param columnName
     */
      public void setColumnName(String columnName) { mPm.put(PROP_EXPRESSION,columnName); }

    /**
     * Sets the name for the measure.
     * 
     * @param measureName
     */
      public void setMeasureName(String measureName) {
        mPm.put(PROP_MEASURENAME, measureName);
        // getMeasureName reads the map value, and this field only keeps a copy of it.
        this.measureName = new String(measureName);
      }

    /**
     * Sets the rollup function.
     * 
     * @param rollupFunction 
     */
      public void setRollupFunction(String rollupFunction) { mPm.put(PROP_AGGREGATEFUNCTION, rollupFunction); }

   /**
    * Returns the measure column name.
    *
    * @return  String
    */
      public String getColumnName() { return mPm.getProperty(PROP_EXPRESSION); }

    /** 
     * Returns the measure name.
     *
     * @return  String
     */
      public String getMeasureName() { return mPm.getProperty(PROP_MEASURENAME); }
    /**
     * Returns the rollup function used to aggregate the leaf level measure column.
     *
     * @return  String
     */
      public String getRollupFunction() { return mPm.getProperty(PROP_AGGREGATEFUNCTION); }

      public CubePropertyMap getPropertyMap() { return mPm; }
  }

  /**
   * Interface for dimension definition in cube factory.
   */

  public static class Dimension {
    CubePropertyMap mPm;
    int numLevels = 0;

    public Dimension() {
      mPm = new CubePropertyMap();
    }

    public Dimension(CubePropertyMap pm) {
      mPm = pm;
      try {
        numLevels = mPm.getPropertyAsInt(PROP_NUMLEVELS, 0);
      } catch (Exception e) {
        // ignore error
      }
    }

  /**
   * Sets the dimension basis name.
   *
   * @param dimName
   *
   * @see CubeDefinition.Dimension#setDimensionName(String)
   */
    public void setDimensionName(String dimName) { mPm.put(PROP_DIMENSIONNAME, dimName); }

  /**
   * Sets the generated SQL.
   *
   * @param sql
   *
   * @see CubeDefinition.Dimension#setGenQuery(String)
   */
  public void setGenQuery(String sql) { mPm.put(PROP_DIMENSIONSQL, sql); }

  /**
   * Sets the dimension description.
   *
   * @param dimDesc
   *
   * @see CubeDefinition.Dimension#setDimensionDesc(String)
   */
  public void setDimensionDesc(String dimDesc) { mPm.put(PROP_DIMENSIONDESC, dimDesc); }

  /** 
   * Sets flag to use default SQL, or to update SQL.
   *
   * @param ds true if default SQL is used to create dimension member selection query.
   *
   * @see CubeDefinition.Dimension#setUseDefaultSQL(boolean)
   */ 
    public void setUseDefaultSQL(boolean ds) { mPm.put(PROP_USEDEFAULTSQL, ds); }

  /**
   * Returns the dimension basis name.
   *
   * @return  String
   */
  public String getDimensionName() { return mPm.getProperty(PROP_DIMENSIONNAME); }

  /**
   * Retrieves the generated SQL.
   *
   * @return  String
   */
  public String getGenQuery() { return mPm.getProperty(PROP_DIMENSIONSQL); }

  /**
   * Retrieves the dimension description.
   *
   * @return  String
   */
  public String getDimensionDesc() { return mPm.getProperty(PROP_DIMENSIONDESC); }

  /** 
   * Returns true if default SQL is used to retrieve leaf level member for this
   * dimension, or false if new SQL is used.
   *
   * @return boolean
   */ 
    public boolean getUseDefaultSQL() { 
      try {
          // A missing flag means default SQL, and so does a failed read.
          return mPm.getPropertyAsBoolean(PROP_USEDEFAULTSQL, true); 
      }
      catch (Exception e) { return true; }
    }
    
    /**
     * The count is cached when this wrapper is built. A Dimension fetched before changes are made
     * through CubeDefinitionV1 keeps the old count.
     */
    public int getNumLevels() { return numLevels; }

    public void addLevel(CubeDefinitionV1.Level level) {
      // The first added level also creates the basis level in slot 0. It is named after the
      // dimension and has no generation number, so it reads -1. Each added level then goes to slot
      // = count with generation count-1. In an empty dimension, A goes to slot 1 as generation 0
      // and B to slot 2 as generation 1.
      if (numLevels == 0) {
        // Always add the basis Level first.
        CubeDefinitionV1.Level basisLevel = new CubeDefinitionV1.Level();
        basisLevel.setLevelName(this.getDimensionName());
        mPm.putPropertyMapWithPrefix(PROP_LEVEL_PREFIX + numLevels + ".",
                           basisLevel.getPropertyMap());
        numLevels++;
      }

      // Now add the new Level.
      level.setGenerationNumber(numLevels-1);
      // The caller's Level object now carries the generation number set just above.
      mPm.putPropertyMapWithPrefix(PROP_LEVEL_PREFIX + numLevels + ".",
                         level.getPropertyMap());
      
      // Update the number of Levels.
      numLevels++;
      mPm.put(PROP_NUMLEVELS, numLevels);
    }
    
    /**
     * This only lowers the count. The last level's keys stay in the map, but getLevel no longer
     * returns that slot.
     */
    public void dequeueLevel() {
        // Update the number of Levels.
        numLevels--;
        mPm.put(PROP_NUMLEVELS, numLevels);    
    }
    
    public CubeDefinitionV1.Level getLevel(int index) {
      // Index -1 skips the range check and reads keys under "Level-1.". Any other index outside
      // 0..count-1 gives null.
      if (index == -1) {
        return new Level(mPm.getPropertyPrefixSet(PROP_LEVEL_PREFIX + index + "."));
      }
      if ( (index < 0) || (index >= numLevels) )
        return null;
      return new Level(mPm.getPropertyPrefixSet(PROP_LEVEL_PREFIX + index + "."));
    }

    public CubePropertyMap getPropertyMap() { return mPm; }
  }

  /** 
   * <code>Level</code> defines each dimension level.
   */

  public static class Level implements Cloneable {
    CubePropertyMap mPm;
    int numNormKeyColumns = 0;
    int numDenormColumns = 0;
    
    public Object clone() throws CloneNotSupportedException {
        // The copy is backed by a clone of the property map. upLevel and downLevel take these
        // copies before clearing slots.
        CubeDefinitionV1.Level clone = new Level((CubePropertyMap)mPm.clone());
        return clone;
    }

    public Level() {
      mPm = new CubePropertyMap();
    }

    public Level(CubePropertyMap pm) {
      mPm = pm;

      try {
        // If the first read throws, the second is skipped, and any count not read stays 0.
        numNormKeyColumns = mPm.getPropertyAsInt(PROP_NUMNORMKEYCOLUMNS, 0);
        numDenormColumns =mPm.getPropertyAsInt(PROP_NUMDENORMCOLUMNS, 0);
      } catch (Exception e) {
        // ignore error
      }
    }

    /**
     * Sets the level name.
     *
     * @param levelName
     */
      public void setLevelName(String levelName) { mPm.put(PROP_LEVELNAME, levelName); }

    /**
     * Sets the generation number.
     *
     * @param genNumber
     */
      protected void setGenerationNumber(int genNumber) { mPm.put(PROP_GENERATIONNUM, genNumber); }

    /** 
     * Sets the table name.
     *
     * @param tblName 
     */
      public void setTableName(String tblName) { mPm.put(PROP_LEVELTABLENAME, tblName); }

    /**
     * Sets the column name.
     *
     * @param colName
     */
      public void setColumnName(String colName) { mPm.put(PROP_LEVELCOLUMNNAME, colName); }

    /**
     * Sets flag to indicate whether the level tables are normalized.
     *
     * @param norm
     */
      public void setIsNormalized(boolean norm) { mPm.put(PROP_ISNORMALIZED, norm); }

    /** 
     * Returns the level name.
     *
     * @return String
     */ 
      public String getLevelName() { return mPm.getProperty(PROP_LEVELNAME); }

    /** 
     * Gets the table name of the level.
     *
     * @return  String
     */
      public String getTableName() { return mPm.getProperty(PROP_LEVELTABLENAME); }

    /** 
     * Returns the column name of the level.
     *
     * @return  String
     */
      public String getColumnName() { return mPm.getProperty(PROP_LEVELCOLUMNNAME); }

    /**
     * Returns the level's generation number in the dimension. The index starts 
     * with 0, which is the basis level.
     *
     * @return integer
     */
      public int getGenerationNumber() { return mPm.getPropertyAsInt(PROP_GENERATIONNUM, -1); }

    /**
     * Returns true if the level tables are normalized, or false if the level is 
     * de-normalized.
     *
     * @return  boolean
     */
    public boolean getIsNormalized() { return mPm.getPropertyAsBoolean(PROP_ISNORMALIZED, false); }
    
    public int getNumNormKeyColumns() { return numNormKeyColumns; }

    public void addNormKeyColumn(CubeDefinitionV1.NormKeyColumn nkCol) {
      // A new key pair takes slot = count, and then the count is raised and stored.
      mPm.putPropertyMapWithPrefix(PROP_NORMKEY_PREFIX + numNormKeyColumns + ".",
                         nkCol.getPropertyMap());
      
      // Update the number of normalization key columns.
      numNormKeyColumns++;
      mPm.put(PROP_NUMNORMKEYCOLUMNS, numNormKeyColumns);
    }

    /**
     * The result is null outside 0..count-1.
     */
    public CubeDefinitionV1.NormKeyColumn getNormKeyColumn(int index) {
      if ( (index < 0) || (index >= numNormKeyColumns) )
        return null;
      return new NormKeyColumn(mPm.getPropertyPrefixSet(PROP_NORMKEY_PREFIX + index + "."));
    }
    
    public int getNumDenormColumns() { return numDenormColumns; }

    public void addDenormColumn(CubeDefinitionV1.DenormColumn denormCol) {
      mPm.putPropertyMapWithPrefix(PROP_DENORMCOLUMN_PREFIX + numDenormColumns + ".",
                         denormCol.getPropertyMap());
      
      // Update the number of denormalized columns.
      numDenormColumns++;
      mPm.put(PROP_NUMDENORMCOLUMNS, numDenormColumns);
    }

    public CubeDefinitionV1.DenormColumn getDenormColumn(int index) {
      if ( (index < 0) || (index >= numDenormColumns) )
        return null;
      return new DenormColumn(mPm.getPropertyPrefixSet(PROP_DENORMCOLUMN_PREFIX + index + "."));
    }
    
    public CubePropertyMap getPropertyMap() { return mPm; }
  }
  
  /**
   * <code>NormKeyColumn</code> is used to define the normalized 
   * table's primary key and foreign to basis key.
   */
  
   public static class NormKeyColumn {
    CubePropertyMap mPm;

    public NormKeyColumn() {
      mPm = new CubePropertyMap();
    }
    
    public NormKeyColumn(CubePropertyMap pm) {
      mPm = pm;
    }

    /**
     * Sets the primary key column name in the normalized level table.
     *
     * @param colName
     */
      public void setPKeyColumn(String colName) { mPm.put(PROP_PKEYCOLUMN, colName); }

    /** 
     * Sets the column name of the primary key to its paired key in the basis table.
     *
     * @param colName
     */
      public void setFKeyColumn(String colName) { mPm.put(PROP_FKEYCOLUMN, colName); }

    /** 
     * Obtains the primary key column name of the normalized level.
     *
     * @return  String
     */
      public String getPKeyColumn() { return mPm.getProperty(PROP_PKEYCOLUMN); }

    /**
     * Obtains the column name of the primary key to its paired foreign key in the 
     * basis table.
     *
     * @return  String
     */
    public String getFKeyColumn() { return mPm.getProperty(PROP_FKEYCOLUMN); }
      
    public CubePropertyMap getPropertyMap() { return mPm; }
  }

  /** 
   * <code>DenormColumn</code> is the interface to denormalized columns found in
   * one normalized table.
   */
  
   public static class DenormColumn {
    CubePropertyMap mPm;

    public DenormColumn() {
      mPm = new CubePropertyMap();
    }
    
    public DenormColumn(CubePropertyMap pm) {
      mPm = pm;
    }

    /**
     * Sets the column name of the de-normalized column.
     *
     * @param colName
     */
    public void setDenormColName(String colName) { mPm.put(PROP_DENORMCOLUMNNAME, colName); }

    /**
     * Returns the column name of the de-normalized column.
     *
     * @return  String
     */
      public String getDenormColName() { return mPm.getProperty(PROP_DENORMCOLUMNNAME); }

      public CubePropertyMap getPropertyMap() { return mPm; }
  }

  /** Sets the version value. */

   public void setVersion(String value) { mProperties.put(PROP_VERSION, value); }

  /** Sets the creation time */   

  public void setCreated(long created) { mProperties.put(PROP_CREATED, created); }

  /** Sets the cube name. */
   public void setCubeName(String name) { mProperties.put(PROP_NAME, name); }
  
  /** Sets the MDX query. */
   public void setMDXQuery(String mdxStatement) { mProperties.put(PROP_MDXQUERY, mdxStatement); }

  /** Enables or disables the MDX query function. */
   public void setMDXQueryEnabled(boolean flag) {mProperties.put(PROP_MDXQUERYENABLED, flag); }

  /** Sets the max number of connections allowed to retrieve data from data source. */
   public void setMaxConnections(int maxConn) {mProperties.put(PROP_MAXCONNECTIONS, maxConn); }
  
  /** Enables or disables the max connections setting. */
   public void setMaxConnectionsEnabled(boolean flag) {mProperties.put(PROP_MAXCONNECTIONSENABLED, flag);}

  /** Sets the max number of data source connections to retrieve data from data source. */
   public void setMaxDSConnections(int maxConn) {mProperties.put(PROP_MAXDSCONNECTIONS, maxConn); }
  
  /** Enables or disables the max data source connections setting. */
   public void setMaxDSConnectionsEnabled(boolean flag) {mProperties.put(PROP_MAXDSCONNECTIONSENABLED, flag);}

  /** Sets the max size of the cache. */
   public void setMaxCacheSize(int maxSize) {mProperties.put(PROP_MAXCACHESIZE, maxSize); }
  
  /** Enables or disables the cache. */
   public void setMaxCacheSizeEnabled(boolean flag) {mProperties.put(PROP_MAXCACHESIZEENABLED, flag);}

  /** Enables or disables the cube. */
   public void setCubeEnabled(boolean flag) { mProperties.put(PROP_CUBEENABLED, flag); }

  /** Enables or disables the scheduled load. */
   public void setScheduleEnabled(boolean flag) { mProperties.put(PROP_SCHEDULEENABLED, flag); }

  /** Sets the scheduling type. */
   public void setScheduleType(int type) { mProperties.put(PROP_SCHEDULETYPE, type); }

  /** Sets the time of the day for hourly type. */
   public void setHour(int hour) { mProperties.put(PROP_SCHEDULEHOURS, hour); }

  /** Sets the minute of the hour for hourly type  */
   public void setMinute(int min) { mProperties.put(PROP_SCHEDULEMINUTES, min); }

  /** Sets the day increment for daily type. */
   public void setDayIncrement(int increment) { mProperties.put(PROP_SCHEDULEDAYS, increment);}

  /** Sets the hour of the day for daily type */
   public void setDayHour(int hour) { mProperties.put(PROP_DAYHOURS, hour); }

  /** Sets the minute of the hour for daily type */
   public void setDayMinute(int minute) { mProperties.put(PROP_DAYMINUTES, minute); }

  /** Sets the AM/PM for daily type. */
   public void setDayAMPM(int ampm) { mProperties.put(PROP_DAYAMPM, ampm); }

  /** Sets the week increment for weekly type */
   public void setWeekIncrement(int increment) { mProperties.put(PROP_SCHEDULEWEEKS, increment); }

  /** Sets the week day for weekly type */
   public void setWeekDay(int wday) { mProperties.put(PROP_WEEKDAYS, wday); }

  /** Sets the hour for weekly type. */
   public void setWeekHour(int hour) { mProperties.put(PROP_WEEKHOURS, hour); }

  /** Sets the minute for weekly type. */
   public void setWeekMinute(int minute) { mProperties.put(PROP_WEEKMINUTES, minute); }

  /** Sets the AM/PM for weekly type. */
   public void setWeekAMPM(int ampm) { mProperties.put(PROP_WEEKAMPM, ampm); }

  /** Sets the month increment for monthly type. */
   public void setMonthIncrement(int increment) { mProperties.put(PROP_SCHEDULEMONTHS, increment); }

  /** Sets month day for monthly type */
   public void setMonthDay(int day) { mProperties.put(PROP_MONTHDAYS, day); }

  /** Sets hour for monthly type */
   public void setMonthHour(int hour) { mProperties.put(PROP_MONTHHOURS, hour); }

  /** Sets the minute for monthly type */
   public void setMonthMinute(int minute) { mProperties.put(PROP_MONTHMINUTES, minute); }

  /** Sets the AM/PM for monthly type. */
   public void setMonthAMPM(int ampm) { mProperties.put(PROP_MONTHAMPM, ampm); }

  
  /** Returns the version number. */
   public String getVersion() { return mProperties.getProperty(PROP_VERSION); }
  
  /** Returns the creation time */
  public long getCreated() { return mProperties.getPropertyAsLong(PROP_CREATED, 0); }

  /** Returns the cube name.  */
   public String getCubeName() { return mProperties.getProperty(PROP_NAME); }

  /** Returns the MDX statement. */
   public String getMDXQuery() { return mProperties.getProperty(PROP_MDXQUERY); }

  /** Returns whether the cube is enabled or not. */
   public boolean getCubeEnabled() {
    // If reading the flag throws, the cube counts as disabled. The other flag getters below also
    // fall back to false in the same way.
    try{
        return mProperties.getPropertyAsBoolean(PROP_CUBEENABLED, false);
    } catch (Exception e) {
        return false;
    }
  }

  /** Returns the flag to indicate if the MDX statement is enabled. */
   public boolean getMDXQueryEnabled() {
    try {
        return mProperties.getPropertyAsBoolean(PROP_MDXQUERYENABLED, false);
    } catch (Exception e) {
        return false;
    }
  }

  /** Returns the maximum number of connections. */
   public int getMaxConnections() { return mProperties.getPropertyAsInt(PROP_MAXCONNECTIONS, 10); }

  /** Returns whether the max connections setting is enabled.  */
   public boolean getMaxConnectionsEnabled() {
    try {
      return mProperties.getPropertyAsBoolean(PROP_MAXCONNECTIONSENABLED, false);
    } catch (Exception e) {
        return false;
    }
  }

  /** Returns the maximum number of data source connections. */
   public int getMaxDSConnections() { return mProperties.getPropertyAsInt(PROP_MAXDSCONNECTIONS, 10); }

  /** Returns whether the max data source connections setting is enabled.  */
   public boolean getMaxDSConnectionsEnabled() {
    try {
      return mProperties.getPropertyAsBoolean(PROP_MAXDSCONNECTIONSENABLED, false);
    } catch (Exception e) {
        return false;
    }
  }

  /** Returns the max size of the cube cache. */
   public int getMaxCacheSize() { return mProperties.getPropertyAsInt(PROP_MAXCACHESIZE, 10000); }

  /** Returns whether the cube cache is enabled. */
   public boolean getMaxCacheSizeEnabled() {
    try {
      return mProperties.getPropertyAsBoolean(PROP_MAXCACHESIZEENABLED, false);
    } catch (Exception e) {
        return false;
    }
  }

  /** Returns whether the current scheduled load is enabled. */
   public boolean getScheduleEnabled() {
    try {
      return mProperties.getPropertyAsBoolean(PROP_SCHEDULEENABLED, false);
    } catch (Exception e) {
        return false;
    }
  }

  /** Returns the scheduled load type. */
   public int getScheduleType() { 
    // The default 0 is HOURLY_TYPE.
    return mProperties.getPropertyAsInt(PROP_SCHEDULETYPE, 0); 
  }

  /** Returns the hour to run for hourly schedule. */
   public int getHour() { return mProperties.getPropertyAsInt (PROP_SCHEDULEHOURS, 12); }

  /** Returns the minute to run for hourly schedule. */
   public int getMinute() { return mProperties.getPropertyAsInt(PROP_SCHEDULEMINUTES, 0); }

  /** Returns the day increment for days type.  */
   public int getDayIncrement() {return mProperties.getPropertyAsInt(PROP_SCHEDULEDAYS, 1); }

  /** Returns the hour of the day to run for days type. */
   public int getDayHour() { return mProperties.getPropertyAsInt(PROP_DAYHOURS, 12); }

  /** Returns the minute of the hour to run for days type. */
   public int getDayMinute() { return mProperties.getPropertyAsInt(PROP_DAYMINUTES, 0); }

  /** Returns the AM/PM of the day to run for days type. */
   public int getDayAMPM() { return mProperties.getPropertyAsInt(PROP_DAYAMPM, 0); }

  /** Returns the week increment for weekly type. */
   public int getWeekIncrement() {return mProperties.getPropertyAsInt(PROP_SCHEDULEWEEKS, 1);}

  /** Returns the week day for weekly type. */
   public int getWeekDay() {return mProperties.getPropertyAsInt(PROP_WEEKDAYS, 1);}

  /** Returns the hour for weekly type. */
   public int getWeekHour() { return mProperties.getPropertyAsInt(PROP_WEEKHOURS, 12); }

  /** Returns the minute to run for weekly type. */
   public int getWeekMinute() { return mProperties.getPropertyAsInt(PROP_WEEKMINUTES, 0); }

  /** Returns the AM/PM for weekly type. */
   public int getWeekAMPM() { return mProperties.getPropertyAsInt(PROP_WEEKAMPM, 0); }

  /** Returns the month increment for monthly type. */
   public int getMonthIncrement() {return mProperties.getPropertyAsInt(PROP_SCHEDULEMONTHS, 1);}

  /** Returns the month day for monthly type. */
   public int getMonthDay() {return mProperties.getPropertyAsInt(PROP_MONTHDAYS, 1);}

  /** Returns the hour for monthly type. */
   public int getMonthHour() { return mProperties.getPropertyAsInt(PROP_MONTHHOURS, 12); }

  /** Returns the minute to run for monthly type. */
   public int getMonthMinute() { return mProperties.getPropertyAsInt(PROP_MONTHMINUTES, 0); }

  /** Returns the AM/PM for monthly type. */
   public int getMonthAMPM() { return mProperties.getPropertyAsInt(PROP_MONTHAMPM, 0); }
   


// ------------- measure column functions -------------------------//

  public void setMeasureTableName(String measureTableName) { mProperties.put(PROP_FACTTABLENAME, measureTableName); }

  /**
   * This value is held only in this wrapper and is never written to the property map.
   */
  public void setOrgMeasureName(String orgMeasureName) { this.orgMeasureName = orgMeasureName; }

  public String getMeasureTableName() { 
    // The result is an empty string when unset. convertToNewDefinition then binds measures and the
    // first join to an empty table name.
    return mProperties.getProperty(PROP_FACTTABLENAME,""); 
  }

  public String getOrgMeasureName() { return orgMeasureName; }

  
  public int getMeasureNumCols() { return numMeasureColumns; }
  
  /**
   * A new column takes slot = count, and then the count is raised and stored.
   */
  public void addMeasureColumn(MeasureColumn measureCol) {
      mProperties.putPropertyMapWithPrefix(PROP_MEASURE_PREFIX + numMeasureColumns + ".",
                              measureCol.getPropertyMap());
      
      // Update the number of measure columns.
      numMeasureColumns++;
      mProperties.put(PROP_NUMMEASURECOLUMNS, numMeasureColumns);

      isChanged = true;
    }

  public void updateMeasureColumn(MeasureColumn measureCol, int index) {
      // This overwrites slot index without clearing it or checking it against the count, and the
      // count stays the same.
      mProperties.putPropertyMapWithPrefix(PROP_MEASURE_PREFIX + index + ".",
                                 measureCol.getPropertyMap());
      
      isChanged = true;
    }

  public void removeMeasureColumn(MeasureColumn measureCol, int index) {
    if (index < 0) return;
    // Later columns move down one slot. With 4 columns and index 1, column 2 goes to slot 1 and
    // column 3 to slot 2, then slot 3 is dropped and the count becomes 3.
    for (int i = index+1; i < numMeasureColumns; i++) {
      MeasureColumn movedMeasureCol = this.getMeasureColumn(i);
      if (movedMeasureCol != null)
   updateMeasureColumn(movedMeasureCol, i-1);
    }
    dequeueMeasureColumn();

    isChanged = true;
  }

  /**
   * This removes only the three keys a MeasureColumn writes. Any new MeasureColumn key must be
   * removed here too, or it stays behind in the old last slot.
   */
  private void dequeueMeasureColumn() {
      numMeasureColumns--;
      
      mProperties.remove(PROP_MEASURE_PREFIX + numMeasureColumns + "."
                  + PROP_MEASURENAME);
      mProperties.remove(PROP_MEASURE_PREFIX + numMeasureColumns + "."
                  + PROP_EXPRESSION);
      mProperties.remove(PROP_MEASURE_PREFIX + numMeasureColumns + "."
                  + PROP_AGGREGATEFUNCTION);

      mProperties.put(PROP_NUMMEASURECOLUMNS, numMeasureColumns);
    }

  /**
   * An index out of range gives null.
   */
  public MeasureColumn getMeasureColumn(int index) {
      if ( (index < 0) || (index >= numMeasureColumns) )
        return null;
      return new MeasureColumn(mProperties.getPropertyPrefixSet(PROP_MEASURE_PREFIX + index + "."));
    }

  public String[] getMeasureList() {
    // Names come in slot order, and a slot with no name gives a null entry.
    String[] measureList = new String[numMeasureColumns];
    for (int i = 0; i < numMeasureColumns; i++) {
      measureList[i] = mProperties.getProperty(PROP_MEASURE_PREFIX
                                                                                       + i + "."
                                                                                       + PROP_MEASURENAME);
    }

    return measureList;
  }


  // -------------------------------- Dimension functions --------------------------------

  public int getNumDimensions() { return numDimensions; }
  
  public void addDimension(Dimension dim) {
      mProperties.putPropertyMapWithPrefix(PROP_DIMENSION_PREFIX + numDimensions + ".",
                              dim.getPropertyMap());
      
      // Update the number of dimensions.
      numDimensions++;
      mProperties.put(PROP_NUMDIMENSIONS, numDimensions);

      isChanged = true;
  }

  public void updateDimension(Dimension dim, int index) {
      // This writes over the slot without clearing it, so keys of the old dimension that the new
      // one lacks stay. removeDimension clears the slot first for this reason.
      mProperties.putPropertyMapWithPrefix(PROP_DIMENSION_PREFIX + index + ".",
                                 dim.getPropertyMap());
      isChanged = true;
  }

   public void updateSQLForDimension(int dimIndex, String sql, boolean isDefaultSQL) {
    Dimension dim = getDimension(dimIndex);
    // With an unknown dimension index, nothing changes.
    if (dim == null) return;
    // When isDefaultSQL is false, the stored flag is left as it is, so the flag and not the
    // argument decides below whether the SQL is written.
    if (isDefaultSQL) {
        // set property value only when user choose to use default sql
        mProperties.put(PROP_DIMENSION_PREFIX + dimIndex + "."
                        + PROP_USEDEFAULTSQL, true);
      // This is also set on the wrapper, so the check below reads true without relying on dim
      // seeing the write just made to mProperties.
      dim.setUseDefaultSQL(true);
    }
    // A missing or unreadable flag counts as true. A null SQL is stored as an empty string. When
    // the flag is false, nothing is written and isChanged is left alone.
    if (dim.getUseDefaultSQL())
    {
        if(sql == null) {
           mProperties.put(PROP_DIMENSION_PREFIX + dimIndex + "."
                        + PROP_DIMENSIONSQL,"");
        }
        else {
       mProperties.put(PROP_DIMENSION_PREFIX + dimIndex + "."
                        + PROP_DIMENSIONSQL, sql);
        }

        isChanged = true;
    } 
  }

  public void removeDimension(Dimension dim, int index) {
    if (index < 0) return;
    // Later dimensions move down one slot. With 3 dimensions and index 0, dimension 1 goes to slot
    // 0 and dimension 2 to slot 1, then slot 2 is removed.
    for (int i = index+1; i < numDimensions; i++) {
      Dimension movedDim = this.getDimension(i);
      if (movedDim != null) {
          // The clear dimension is called because we
          // need to remove the old level columns 
          // which are being shifted up 
          clearDimension(i-1);
          updateDimension(movedDim, i-1);
      }
    }
    dequeueDimension();

    isChanged = true;
  }

    /**
     * dimIndex must name a stored dimension. This removes every key of that slot, so a dimension
     * shifted into it carries no stale levels.
     */
    private void clearDimension(int dimIndex) {
      Dimension dim = this.getDimension(dimIndex);
      // Each pass removes whatever level is last at that moment. The index is never below the
      // current count, so removeLevel shifts nothing. The loop runs once per stored level, basis
      // level included, so with 3 levels slots 2, 1 and 0 go in that order.
      for (int i = dim.getNumLevels(); i > 0; i--) {
          Level level = dim.getLevel(i);
          removeLevel(dimIndex, level, i);
      }
      // The count key, which the last level removal left at 0, is dropped along with the
      // dimension's other keys.
      mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex + "."
              + PROP_NUMLEVELS);
      mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex + "."
              + PROP_DIMENSIONNAME);
      mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex + "."
              + PROP_DIMENSIONDESC);
      mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex + "."
              + PROP_DIMENSIONSQL);
      mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex + "."
              + PROP_USEDEFAULTSQL);
    }

      /**
       * This needs at least one dimension. The last slot's levels are removed first, while
       * numDimensions still points at that slot, and then its own keys.
       */
      private void dequeueDimension() {
      Dimension dim = this.getDimension(numDimensions - 1);
      for (int i = dim.getNumLevels(); i > 0; i--) {
          Level level = dim.getLevel(i);
          removeLevel(numDimensions - 1, level, i);
      }
      
      numDimensions--;

      mProperties.remove(PROP_DIMENSION_PREFIX + numDimensions + "."
              + PROP_NUMLEVELS);
      mProperties.remove(PROP_DIMENSION_PREFIX + numDimensions + "."
              + PROP_DIMENSIONNAME);
      mProperties.remove(PROP_DIMENSION_PREFIX + numDimensions + "."
              + PROP_DIMENSIONDESC);
      mProperties.remove(PROP_DIMENSION_PREFIX + numDimensions + "."
              + PROP_DIMENSIONSQL);
      mProperties.remove(PROP_DIMENSION_PREFIX + numDimensions + "."
              + PROP_USEDEFAULTSQL);
      mProperties.put(PROP_NUMDIMENSIONS, numDimensions);
    }

  public Dimension getDimension(int index) {
      if ( (index < 0) || (index >= numDimensions) )
        return null;
      return new Dimension(mProperties.getPropertyPrefixSet(PROP_DIMENSION_PREFIX + index + "."));
    }

  public String[] getDimensionList() {
    String[] dimList = new String[numDimensions];
    for (int i = 0; i < numDimensions; i++) {
      dimList[i] = mProperties.getProperty(PROP_DIMENSION_PREFIX
                                                                                 + i + "."
                                                                                 + PROP_DIMENSIONNAME);
    }

    return dimList;
  }


    // ---------------------------- level functions --------------------------//
  /**
    * update the existing level in levels
    */
  public void updateLevel(int dimIndex, Level level, int index) {
      // This writes over the slot without clearing it. Callers that move levels call
      // clearTempLevel first.
      mProperties.putPropertyMapWithPrefix(PROP_DIMENSION_PREFIX + dimIndex + "." +
                    PROP_LEVEL_PREFIX + index + ".",
                                 level.getPropertyMap());

      isChanged = true;
  }

  /**
    * remove level from dimension
    * also fix the generation number of below levels once the level is removed
    */
  public void removeLevel(int dimIndex, Level level, int index) {
    // With a negative index or an unknown dimension, nothing changes.
    if (index < 0 || dimIndex < 0) return;
    Dimension dim = this.getDimension(dimIndex);
    if (dim == null) return;
    int levelsNum = dim.getNumLevels();

    // Each later level moves up one slot. The target slot is cleared first so that no key of its
    // previous occupant, such as an extra key pair, survives the overwrite. The generation is then
    // reset to the new slot minus one. With 4 stored levels and index 1, level 2 goes to slot 1
    // (generation 0) and level 3 to slot 2 (generation 1). Then slot 3 is dropped and the count
    // becomes 3.
    for (int i = index + 1; i < levelsNum; i++) {
      Level movedLevel = dim.getLevel(i);
      if (movedLevel != null) {
          clearTempLevel(dimIndex, i - 1);
          movedLevel.setGenerationNumber(i - 2);
          updateLevel(dimIndex, movedLevel, i - 1);
      }
    }
    // This drops the now duplicated last slot and lowers the stored level count.
    dequeueLevel(dimIndex);
    
    isChanged = true;
  }
  
  private void dequeueLevel(int dimIndex) {
      if(dimIndex < 0) return;
     com.zalnenex.mdx.CubeDefinitionV1.Dimension dim = getDimension(dimIndex);
     // numLevels is both the slot of the last stored level and the count written back at the end.
     // This method expects at least one stored level.
     int numLevels = dim.getNumLevels()-1;
     
      CubeDefinitionV1.Level lastLevel = dim.getLevel(numLevels);
      int numKeys = lastLevel.getNumNormKeyColumns();
      for(int i = 0; i < numKeys; i++) {
            mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + numLevels + "."
                        + PROP_NORMKEY_PREFIX + i + "."
                        + PROP_PKEYCOLUMN);
            mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + numLevels + "."
                        + PROP_NORMKEY_PREFIX + i + "."
                        + PROP_FKEYCOLUMN);
                                                
        }

     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + numLevels + "."
                        + PROP_NUMNORMKEYCOLUMNS);            
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + numLevels + "."
                        + PROP_LEVELNAME);
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + numLevels + "."
                        + PROP_LEVELTABLENAME);
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + numLevels + "."
                        + PROP_LEVELCOLUMNNAME);
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + numLevels + "."
                        + PROP_GENERATIONNUM);
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + numLevels + "."
                        + PROP_ISNORMALIZED);
     // The basis level's name was set from the dimension name when the first level was added, so
     // it is dropped together with the last real level.
     if(numLevels == 1) {    // only the basis level is left
        mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex + "."
                 + PROP_LEVEL_PREFIX + 0 + "."
                        + PROP_LEVELNAME);                
     }
     mProperties.put(PROP_DIMENSION_PREFIX + dimIndex + "."
                         + PROP_NUMLEVELS, numLevels);              
  }

  /**
   * This removes every stored key of one level slot but leaves the dimension's level count. It
   * returns quietly when the dimension or level is absent.
   */
  public void clearTempLevel(int dimIndex, int index) {
    if (dimIndex < 0) return;
    com.zalnenex.mdx.CubeDefinitionV1.Dimension dim = getDimension(dimIndex);
    if (dim == null) return;
    Level level = dim.getLevel(index);
    if (level == null) return;

            int numKeys = level.getNumNormKeyColumns();
        for(int i = 0; i < numKeys; i++) {
            mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + index + "."
                        + PROP_NORMKEY_PREFIX + i + "."
                        + PROP_PKEYCOLUMN);
            mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + index + "."
                        + PROP_NORMKEY_PREFIX + i + "."
                        + PROP_FKEYCOLUMN);
        }

    mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + index + "."
                        + PROP_NUMNORMKEYCOLUMNS);            
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + index + "."
                        + PROP_LEVELNAME);
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + index + "."
                        + PROP_LEVELTABLENAME);
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + index + "."
                        + PROP_LEVELCOLUMNNAME);
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + index + "."
                        + PROP_GENERATIONNUM);
     mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + index + "."
                        + PROP_ISNORMALIZED);
  }
  
  /**
    * move level up in the levels
    */
  public void upLevel(int dimIndex, Level level, int index) {
    if (index < 0 || dimIndex < 0) return;
    // Slot 0 is the basis level and does not move up.
    if (index == 0) return;
    Dimension dim = getDimension(dimIndex);
    if (dim == null) return;
    // Any exception, such as a level that is not there, ends the swap silently. Slots already
    // rewritten stay rewritten, and isChanged keeps its value.
    try {
        // Both levels are read and cloned before either slot is cleared, so the swap only writes
        // values taken before any overwrite.
        Level changed = (Level)dim.getLevel(index).clone();
        Level disp = (Level)dim.getLevel(index - 1).clone();
        if (changed != null) {
      clearTempLevel(dimIndex, index - 1);
      // Slot k holds generation k-1, and slot 0 is the basis level. So the level moving to index-1
      // gets index-2, and the one moving to index gets index-1.
      changed.setGenerationNumber(index - 2);
      updateLevel(dimIndex, changed, index - 1);
        }
        if (disp != null) {
      clearTempLevel(dimIndex, index);
      disp.setGenerationNumber(index - 1);
      updateLevel(dimIndex, disp, index);
        }

        isChanged = true;
    }
    catch(Exception e) { }
    
  }

  /**
    * move level down in the levels
    */
  public void downLevel(int dimIndex, Level level, int index) {
      if (index < 0 || dimIndex < 0) return;
      Dimension dim = getDimension(dimIndex);
      if (dim == null) return;
      int numLevels = dim.getNumLevels();
      // The last slot cannot move down.
      if (index == numLevels - 1) return;
      
      try {
        Level changed = (Level)dim.getLevel(index).clone();
        Level disp = (Level)dim.getLevel(index + 1).clone();
        if (changed != null) {
      clearTempLevel(dimIndex, index + 1);
      // Generation is slot minus one: the level moving to index+1 gets index, and the one moving
      // to index gets index-1.
      changed.setGenerationNumber(index);
      updateLevel(dimIndex, changed, index + 1);
        }
        if (disp != null) {
      clearTempLevel(dimIndex, index);
      disp.setGenerationNumber(index - 1);
      updateLevel(dimIndex, disp, index);
        }
        isChanged = true;
    }
    catch(Exception e) { }
    
  }

  public String[] getLevelList(int dimIndex) {
    if (dimIndex < 0 ) return null;
    Dimension dim = getDimension(dimIndex);
    if (dim == null) return null;
    int numLevels = dim.getNumLevels();
    
    // Slot 0 is the basis level and is left out. So 3 stored levels give the names of slots 1 and
    // 2, and no levels give an empty array.
    String[] levelList = numLevels == 0 ? 
                            new String[numLevels] : new String[numLevels - 1];
    for (int i = 1; i < numLevels; i++) {
      levelList[i - 1] = mProperties.getProperty(PROP_DIMENSION_PREFIX + dimIndex + "." +
                           PROP_LEVEL_PREFIX + i
                                                                                 + "."
                                                                                 + PROP_LEVELNAME);
    }

    return levelList;
  }


  // --------------------------- normalization key functions ---------------------------//

  public void updateKey(int dimIndex, int levelIndex, NormKeyColumn normKey, int index) {
      // This writes over key slot index without clearing it or changing the level's key count.
      mProperties.putPropertyMapWithPrefix(PROP_DIMENSION_PREFIX + dimIndex + "." +
                           PROP_LEVEL_PREFIX + levelIndex + "." + 
                           PROP_NORMKEY_PREFIX + index + ".",
                                 normKey.getPropertyMap());
      isChanged = true;
  }

  public void removeKey(int dimIndex, int levelIndex, NormKeyColumn normKey, int index) {
    if (index < 0 || dimIndex < 0) return;
    Dimension dim = getDimension(dimIndex);
    if (dim == null) return;
    Level level = dim.getLevel(levelIndex);
    if (level == null) return;
    int keysNum = level.getNumNormKeyColumns();
    // Later key pairs move down one slot. Unlike levels, the slots are not cleared first, because
    // a key slot holds only the primary and foreign key names.
    for (int i = index + 1; i < keysNum; i++) {
      NormKeyColumn movedKey = level.getNormKeyColumn(i);
      if (movedKey != null) {
          updateKey(dimIndex, levelIndex, movedKey, i - 1);
      }
    }
    dequeueKey(dimIndex, levelIndex);
    isChanged = true;
  }
   
  private void dequeueKey(int dimIndex, int levelIndex) {
    if (dimIndex < 0) return;
    Dimension dim = getDimension(dimIndex);
    if (dim == null) return;
            Level lastLevel = dim.getLevel(levelIndex);
        // This is the slot of the last key pair and also the new count. It expects the level to
        // exist with at least one key pair.
        int keyNum = lastLevel.getNumNormKeyColumns() - 1;
        mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + levelIndex + "."
                        + PROP_NORMKEY_PREFIX  + keyNum + "."
                        + PROP_PKEYCOLUMN );
        mProperties.remove(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + levelIndex + "."
                        + PROP_NORMKEY_PREFIX  + keyNum + "."
                        + PROP_FKEYCOLUMN );
        mProperties.put(PROP_DIMENSION_PREFIX + dimIndex
                        + "." + PROP_LEVEL_PREFIX + levelIndex + "."
                        + PROP_NUMNORMKEYCOLUMNS, keyNum);
     
  }

  public String[] getKeyList(int dimIndex, int levelIndex) {
    if (dimIndex < 0) return null;
    Dimension dim = getDimension(dimIndex);
    if (dim == null) return null;
    Level level = dim.getLevel(levelIndex);
    if (level == null) return null;
    int numKeys = level.getNumNormKeyColumns();
    
    String[] keyList = new String[numKeys];
    for (int i = 0; i < numKeys; i++) {
      // Each entry reads "PK:FK". A missing column shows as "null" through string concatenation.
      keyList[i] = mProperties.getProperty(PROP_DIMENSION_PREFIX + dimIndex + "." +
                           PROP_LEVEL_PREFIX + levelIndex + "." +
                           PROP_NORMKEY_PREFIX + i + "." + PROP_PKEYCOLUMN)
                                                                + ":"
                                                                + mProperties.getProperty(PROP_DIMENSION_PREFIX + dimIndex + "." +
                           PROP_LEVEL_PREFIX + levelIndex + "." +
                           PROP_NORMKEY_PREFIX + i + "." + PROP_FKEYCOLUMN);
    }

    return keyList;
  }
    
    public int validateMDXQuery() {
        // A query that is null or empty counts as 0 without running the validator.
        if (getMDXQuery() == null) {
            return 0;
        }
        if (getMDXQuery().equalsIgnoreCase("")) {
            return 0;
        }
        // Otherwise the validator's result is returned as is.
        MDXQueryValidator validator = new MDXQueryValidator(getCubeName(), getMDXQuery());
        return validator.validate();
                
    }
    

}
