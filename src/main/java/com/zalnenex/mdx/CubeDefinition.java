/*
 * Holds a complete cube definition as flat string keys in one CubePropertyMap and offers typed
 * getters and setters over it: general settings, refresh schedule, resource limits, measures,
 * calculated members, dimensions, levels, joins and the column expressions they use. Nested parts
 * are encoded by key prefixes such as Measure<n>., Dimension<n>.Level<m>. and Join<n>., with a
 * count key such as NumMeasures beside each list. The nested Measure, Dimension and Level classes
 * each wrap the map for one prefix, and the add and update methods copy such a map back into its
 * slot. Removing an entry shifts every later slot down by one and then deletes the last slot, so
 * slot numbers stay dense from zero. Maps in older formats pass through migrateOlderVersions on
 * load, and checkIntegrity walks the whole tree and collects a formatted message for each problem
 * it finds.
 */
package com.zalnenex.mdx;

import com.zalnenex.mdx.compiler.QualIdentSpecification;
import com.zalnenex.mdx.compiler.parser.MDXParser;
import com.zalnenex.mdx.compiler.parser.ParseException;
import com.zalnenex.mdx.datamodel.StringValue;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CubeDefinition implements Cloneable {
    /**
     * Current format version, written by new definitions and by migrateOlderVersions after it
     * upgrades a first-format, 2.0 or 2.1 map.
     */
    private static final String VERSION = "3.0";
    private static final String VERSION_2_1 = "2.1";
    private static final String VERSION_2_0 = "2.0";

    /**
     * The static initializer at the end of the class collects the value of every static final
     * String field whose name starts with this text into PredefinedProperties, so a key constant
     * renamed without this prefix drops out of that set.
     */
    private static final String PROPERTY_FIELD_PREFIX = "PROP_";
    /**
     * External keys are stored as "ext." plus the caller's name, which keeps them apart from the
     * predefined keys because no PROP_ value in this class starts with "ext.".
     */
    private static final String EXTERNAL_PROPERTY_NAME_PREFIX = "ext.";

    private static final String PROP_CREATED = "Created";
    private static final String PROP_VERSION = "Version";
    public static final String PROP_NAME = "Name";
    private static final String PROP_MDXQUERY = "MDXQuery";
    private static final String PROP_MDXQUERYENABLED = "MDXQueryEnabled";
    private static final String PROP_CUBEENABLED = "CubeEnabled";

    private static final String PROP_ACLENABLED = "AccessControlListEnabled";
    private static final String PROP_ACLNAME = "AccessControlListName";

    public static final String PROP_DB2CUBEVIEWSCUBEMODELSCHEMA = "DB2CubeViewsCubeModelSchema";
    public static final String PROP_DB2CUBEVIEWSCUBEMODELNAME = "DB2CubeViewsCubeModelName";
    public static final String PROP_DB2CUBEVIEWSCUBESCHEMA = "DB2CubeViewsCubeSchema";
    public static final String PROP_DB2CUBEVIEWSCUBENAME = "DB2CubeViewsCubeName";
    public static final String PROP_DB2CUBEVIEWSISLINKED = "DB2CubeViewsIsLinked";
    public static final String PROP_DB2CUBEVIEWSUSEBUSNAMES = "DB2CubeViewsUseBusNames";

    /**
     * Schedule type codes stored under ScheduleType; getScheduleType falls back to 0, which is
     * HOURLY_TYPE.
     */
    public final static int HOURLY_TYPE  = 0;
    public final static int DAILY_TYPE   = 1;
    public final static int WEEKLY_TYPE  = 2;
    public final static int MONTHLY_TYPE = 3;
    private static final String PROP_SCHEDULEENABLED = "ScheduleEnabled";
    private static final String PROP_SCHEDULETYPE = "ScheduleType";
    private static final String PROP_SCHEDULEHOURS = "ScheduleHours";
    private static final String PROP_SCHEDULEMINUTES = "ScheduleMinutes";
    private static final String PROP_SCHEDULEDAYS = "ScheduleDays";
    private static final String PROP_DAYHOURS = "DayHours";
    private static final String PROP_DAYMINUTES = "DayMinutes";
    private static final String PROP_DAYAMPM = "DayAMPM";
    private static final String PROP_SCHEDULEWEEKS = "ScheduleWeeks";
    private static final String PROP_WEEKDAYS = "WeekDays";
    private static final String PROP_WEEKHOURS = "WeekHours";
    private static final String PROP_WEEKMINUTES = "WeekMinutes";
    private static final String PROP_WEEKAMPM = "WeekAMPM";
    private static final String PROP_SCHEDULEMONTHS = "ScheduleMonths";
    private static final String PROP_MONTHDAYS = "MonthDays";
    private static final String PROP_MONTHHOURS = "MonthHours";
    private static final String PROP_MONTHMINUTES = "MonthMinutes";
    private static final String PROP_MONTHAMPM = "MonthAMPM";

    private static final String PROP_MAXCONNECTIONS = "MaxConnections";
    private static final String PROP_MAXCONNECTIONSENABLED = "MaxConnectionsEnabled";
    private static final String PROP_MAXDSCONNECTIONS = "MaxDSConnections";
    private static final String PROP_MAXDSCONNECTIONSENABLED = "MaxDSConnectionsEnabled";
    private static final String PROP_MAXCACHESIZE = "MaxCacheSize";
    private static final String PROP_MAXCACHESIZEENABLED = "MaxCacheSizeEnabled";
    private static final String PROP_MAXMEMBERSCACHESIZE = "MaxMembersCacheSize";
    private static final String PROP_MAXMEMBERSCACHESIZEENABLED = "MaxMembersCacheSizeEnabled";
    private static final String PROP_REUSEMEMBERCACHEFILES = "ReuseMemberCacheFiles";

    /**
     * Key layout of any stored expression: the text sits under <prefix>Expression and its columns
     * under <prefix>Expression.NumExpressions, <prefix>Expression.exprtable<i> and
     * <prefix>Expression.exprcolumn<i>; addExpression writes these and buildExpression reads them.
     */
    private static final String PROP_EXPRESSION = "Expression";
    private static final String PROP_NUMTABLECOLS = "NumExpressions";
    private static final String PROP_EXPRTABLE = "exprtable";
    private static final String PROP_EXPRCOLUMN = "exprcolumn";

    /**
     * Each measure lives under "Measure<n>." with its name under MeasureName; the cube-wide count
     * is NumMeasures and the fact table name is FactTableName.
     */
    private static final String PROP_MEASURE_PREFIX = "Measure";
    private static final String PROP_FACTTABLENAME = "FactTableName";
    private static final String PROP_MEASURENAME = "MeasureName";
    private static final String PROP_MEASURE_AGGR_TYPE = "AggregationType";
    private static final String PROP_NUMMEASURES = "NumMeasures";
    public static final String AGGR_SUM = "SUM";
    public static final String AGGR_MIN = "MIN";
    public static final String AGGR_MAX = "MAX";
    public static final String AGGR_COUNT = "COUNT";
    public static final String AGGR_AVG = "AVG";

    /**
     * Each dimension lives under "Dimension<n>." with its levels under "Dimension<n>.Level<m>."
     * and its level count under "Dimension<n>.NumLevels".
     */
    private static final String PROP_DIMENSION_PREFIX = "Dimension";
    private static final String PROP_DIMENSIONNAME = "DimensionName";
    private static final String PROP_DIMENSIONTYPE = "DimensionType";
    private static final String PROP_DIMENSIONDESC = "DimensionDesc";
    private static final String PROP_NUMDIMENSIONS = "NumDimensions";
    private static final String PROP_HIERARCHYTYPE = "hierarchytype";
    private static final String PROP_HIERARCHYDEPLOYMENT = "hierarchydeployment";

    public static final String DIMTYPE_REGULAR = "regular";
    public static final String DIMTYPE_TIME = "time";

    public static final int DIMENSION_TYPE_REGULAR = 0;
    public static final int DIMENSION_TYPE_TIME = 1;

    public static final String HIERYTYPE_BALANCED = "balanced";
    public static final String HIERYTYPE_UNBALANCED = "unbalanced";
    public static final String HIERYTYPE_RAGGED = "ragged";

    public static final String HIERDEPLOYMENT_STANDARD = "standard";
    public static final String HIERDEPLOYMENT_RECURSIVE = "recursive";

    /**
     * Dimension.getDataMembersOption falls back to the hidden option when no value is stored.
     */
    public static final String DATAMEMBERSOPTION_HIDDEN = "datamembershidden";
    public static final String DATAMEMBERSOPTION_VISIBLE = "datamembersvisible";

    private static final String PROP_PARENTKEY = "ParentKey";
    private static final String PROP_MEMBERKEY = "MemberKey";
    private static final String PROP_MEMBER = "Member";
    private static final String PROP_MEMBERORDEREXPRESSION = "MemberOrderExpression";
    private static final String PROP_NUMMEMBERORDEREXPRESSIONS = "NumMemberOrderExpressions";

    private static final String PROP_MEMBERATTRIBUTE = "MemberAttribute";
    private static final String PROP_NUMMEMBERATTRIBUTES = "NumMemberAttributes";
    private static final String PROP_DATAMEMBERSOPTION = "DataMembersOption";

    private static final String PROP_DEFAULTMEMBER = "DefaultMember";

    /**
     * Calculated members are stored as CalculatedMember<n>.CalculatedMemberName, .Expression and
     * .SolveOrder; the count key NumCalculatedMembers does not start with "CalculatedMember", so
     * clearing that prefix leaves the count in place.
     */
    private static final String PROP_CALCMEMBER_PREFIX = "CalculatedMember";
    private static final String PROP_NUMCALCMEMBERS = "NumCalculatedMembers";
    private static final String PROP_CALCMEMBERNAME = "CalculatedMemberName";
    private static final String PROP_SOLVEORDER = "SolveOrder";

    private static final String PROP_LEVEL_PREFIX = "Level";
    private static final String PROP_LEVELNAME = "LevelName";
    private static final String PROP_LEVELTYPE = "LevelType";
    private static final String PROP_GENERATIONNUM = "GenerationNumber";
    private static final String PROP_NUMLEVELS = "NumLevels";
    private static final String PROP_NUMATTRIBUTES = "NumAttributes";
    private static final String PROP_LEVELATTRIBUTE = "attribute";
    private static final String PROP_NUMORDEREXPRESSIONS = "numorderexpressions";
    private static final String PROP_ORDEREXPRESSION = "orderexpr";
    private static final String PROP_ORDERDIRECTION = "order";
    private static final String PROP_NUMLEVELKEYS = "numlevelkeys";
    private static final String PROP_LEVELKEY = "levelkey";

    private static final String PROP_HAS_ALL_LEVEL = "hasAllLevel";
    private static final String PROP_ALL_MEMBER_NAME = "allMemberName";

    /**
     * The array index of each name equals the matching LEVEL_ code, which getLevelTypeName and
     * getLevelTypeInt rely on; the time units run from years (4) down to seconds (12), and
     * checkIntegrityLevels requires these codes to rise level by level in a time dimension, so the
     * order must not change.
     */
    public static final String[] LevelTypeNames =
	{
	    "UNKNOWN", "REGULAR", "TIME", "TIME_UNDEFINED","TIME_YEARS", 
	    "TIME_HALF_YEARS", "TIME_QUARTERS", "TIME_MONTHS", 
	    "TIME_WEEKS", "TIME_DAYS", "TIME_HOURS", 
	    "TIME_MINUTES", "TIME_SECONDS"
	};
    public static final int    LEVEL_UNKNOWN          = 0;
    public static final int    LEVEL_REGULAR          = 1;
    public static final int    LEVEL_TIME             = 2;
    public static final int    LEVEL_TIME_UNDEFINED   = 3;
    public static final int    LEVEL_TIME_YEARS       = 4;
    public static final int    LEVEL_TIME_HALF_YEARS  = 5;
    public static final int    LEVEL_TIME_QUARTERS    = 6;
    public static final int    LEVEL_TIME_MONTHS      = 7;
    public static final int    LEVEL_TIME_WEEKS       = 8;
    public static final int    LEVEL_TIME_DAYS        = 9;
    public static final int    LEVEL_TIME_HOURS       = 10;
    public static final int    LEVEL_TIME_MINUTES     = 11;
    public static final int    LEVEL_TIME_SECONDS     = 12;

    /**
     * Taken from LevelTypeNames so these constants always equal the strings that getLevelTypeInt
     * matches.
     */
    public static final String LEVELTYPE_UNKNOWN        = LevelTypeNames[0];
    public static final String LEVELTYPE_REGULAR        = LevelTypeNames[1];
    public static final String LEVELTYPE_TIME           = LevelTypeNames[2];
    public static final String LEVELTYPE_TIME_UNDEFINED = LevelTypeNames[3];
    public static final String LEVELTYPE_TIME_YEARS     = LevelTypeNames[4];
    public static final String LEVELTYPE_TIME_HALF_YEARS= LevelTypeNames[5];
    public static final String LEVELTYPE_TIME_QUARTERS  = LevelTypeNames[6];
    public static final String LEVELTYPE_TIME_MONTHS    = LevelTypeNames[7];
    public static final String LEVELTYPE_TIME_WEEKS     = LevelTypeNames[8];
    public static final String LEVELTYPE_TIME_DAYS      = LevelTypeNames[9];
    public static final String LEVELTYPE_TIME_HOURS     = LevelTypeNames[10];
    public static final String LEVELTYPE_TIME_MINUTES   = LevelTypeNames[11];
    public static final String LEVELTYPE_TIME_SECONDS   = LevelTypeNames[12];

    private static final String PROP_NUMJOINS = "NumJoins";
    private static final String PROP_JOIN = "Join";
    private static final String PROP_LEFTTABLE = "LeftTable";
    private static final String PROP_RIGHTTABLE = "RightTable";
    private static final String PROP_FACTJOIN = "factjoin";

    /**
     * The single backing store for the definition; every getter and setter of the outer class
     * reads or writes this map.
     */
    private CubePropertyMap mProperties;
    /**
     * Mirrors of the NumMeasures and NumDimensions keys, loaded in initialize and kept in step by
     * the add and remove methods; list, lookup and integrity code uses these fields rather than
     * rereading the map.
     */
    private int mNumMeasures;
    private int mNumDimensions;

    /**
     * Loaded from FactTableName during initialize; setOrgMeasureName changes only this field and
     * nothing writes it back into the map.
     */
    private String orgMeasureName = "";

    /**
     * Starts true and is set true again by the structural edits and by initialize with a name;
     * only setIsChanged clears it, and the simple property setters such as setMDXQuery leave it
     * alone.
     */
    private boolean isChanged = true;
    /**
     * Time in milliseconds taken by initialize with a name and stored as the Created property.
     */
    private long startDate;
    /**
     * This List contains Strings that should be displayed to the user during a call to checkIntegrity.
     */
    private List checkMessageStrings;


	public String getCubeDefinitionVersion()
	{
		// VERSION is returned only when no map is set; with a map the Version key is returned as
		// stored, which is null when that key is absent.
		String version = VERSION;   

		if (mProperties!= null)
	    {
			version = mProperties.getProperty(PROP_VERSION);
		}
		return version;
		}

    public CubeDefinition(String cubeName) {
	// The empty map goes through initialize without migration, so the version is stamped
	// separately on the next line.
	this(cubeName, new CubePropertyMap());
	setVersion(VERSION);
    }

    private CubeDefinition(String cubeName, CubePropertyMap properties) {
	initialize(cubeName, properties);
    }

    /**
     * Builds an unnamed definition with no Created time; only the version key is set.
     */
    public CubeDefinition() {
	mNumMeasures = 0;
	mNumDimensions = 0;
	mProperties = new CubePropertyMap();
	mProperties.put(PROP_VERSION, VERSION);
    }

    /**
     * The plain map is wrapped, migrated, then given the name and a new Created time, so any
     * creation time stored in the map is replaced.
     */
    public CubeDefinition(String cubeName, Map map) {
	initialize(cubeName, migrateOlderVersions(CubePropertyMap.fromMap(map)));
    }

    /**
     * Adopts the map after migration, keeping whatever name and Created time it already holds.
     */
    public CubeDefinition(CubePropertyMap properties) {
	this(properties, true);
    }

    /**
     * Create a CubeDefinition using the specified CubePropertyMap
     *
     * @param properties
     * @param needsVersionCheck true if required definition conversions should be made
     */
    private CubeDefinition(CubePropertyMap properties, boolean needsVersionCheck) {
	// migrateOlderVersions passes false when it builds its temporary definition, so that
	// construction does not start another migration of the same map.
	if (needsVersionCheck) {
	    properties = migrateOlderVersions(properties);
	}
	initialize(properties);
    }

    /**
     * Returns the map upgraded to the current layout: first-format maps are converted and then get
     * level keys, 2.0 and 2.1 maps only get level keys, and maps at any other version, including a
     * map with no Version key, come back unchanged.
     */
    private CubePropertyMap migrateOlderVersions(CubePropertyMap map) {
	boolean olderVersion = false;
	boolean needsLevelKeys = false;
	// CubeDefinitionV1 decides whether the map is in the first format; such maps also lack level
	// keys after conversion.
	if (CubeDefinitionV1.isThisVersion(map)) {
	    needsLevelKeys = true;
	    olderVersion = true;
	}
	else if (VERSION_2_0.equals(map.getProperty(PROP_VERSION))
		||  VERSION_2_1.equals(map.getProperty(PROP_VERSION)))
	    {
		// These versions already use the current key layout but may hold levels without level
		// keys.
		needsLevelKeys = true;
	    }

	if (olderVersion)
	    {
		map = CubeDefinitionV1.convertToNewDefinition(map);
	    }
	if (needsLevelKeys)
	    {
		// The temporary definition is built without a version check, lets checkForLevelKeys add
		// derived keys, and hands back a clone of its map through getProperties.
		CubeDefinition tempDef = new CubeDefinition(map, false);
		tempDef.checkForLevelKeys();
		map = tempDef.getProperties();
		// The version is raised only after level keys were derived, so a map marked "3.0" has been
		// through that step.
		map.put(PROP_VERSION, VERSION);
	    }
	return map;
    }

    /**
     * Used by the constructors that take a name and by clone; besides loading the map it sets the
     * name, a new Created time and the changed flag.
     */
    private void initialize(String cubeName, CubePropertyMap properties) {
	initialize(properties);
	setCubeName(cubeName);
	// Taken from the current clock, so CubeDefinition(name, Map) and clone both record a new
	// creation time.
	startDate = System.currentTimeMillis();
	setCreated(startDate);
	isChanged = true;
    }

    private void initialize(CubePropertyMap properties) {
	mProperties = properties;
	try {
	    // Missing counts default to 0; any exception is printed to standard output and leaves the
	    // counts at their previous values, which are 0 in a new object.
	    mNumMeasures = mProperties.getPropertyAsInt(PROP_NUMMEASURES, 0);
	    mNumDimensions = mProperties.getPropertyAsInt(PROP_NUMDIMENSIONS, 0);
	    // orgMeasureName starts as the stored fact table name, or null when none is stored.
	    orgMeasureName = mProperties.getProperty(PROP_FACTTABLENAME);
	} catch (Exception e) {
	    e.printStackTrace(System.out);
	}
    }

    /**
     * The map is cloned and passed through the private named constructor, so the copy skips
     * migration but gets a new Created time and isChanged set to true.
     */
    public Object clone() throws CloneNotSupportedException {
	return new CubeDefinition(getCubeName(), (CubePropertyMap) mProperties.clone());
    }

    /**
     * Gets an external property by name
     * External properties are for use by designers to add
     * arbitrary properties to the cube definition.
     * 
     * Returns null if the property doesn't exist.
     * To differentiate between properties that don't exist
     * and ones with null values, client designers should
     * put sentinel values in these properties.
     * 
     * @param externalPropName
     * @return value of property or null if nonexistent
     */
    public String getExternalProperty(String externalPropName)
    {
	// Returns whatever is stored under "ext." plus the given name, or null when nothing is stored.
	return mProperties.getProperty(EXTERNAL_PROPERTY_NAME_PREFIX + externalPropName);
    }

    public void setExternalProperty(final String externalPropName, final String value)
    {
	mProperties.put(EXTERNAL_PROPERTY_NAME_PREFIX + externalPropName, value);
    }

    public void setIsChanged(boolean change) {
	isChanged = change;
    }

    public boolean getIsChanged() {
	return isChanged;
    }

    /**
     * The access-control flag defaults to false, and the access-control list name defaults to the
     * empty string.
     */
    public boolean getACLEnabled() {
	return mProperties.getPropertyAsBoolean(PROP_ACLENABLED, false);
    }

    public void setACLEnabled(boolean ACLEnabled) {
	mProperties.put(PROP_ACLENABLED, ACLEnabled);
    }

    public String getACL() {
	return mProperties.getProperty(PROP_ACLNAME, "");
    }

    public void setACL(String acl) {
	mProperties.put(PROP_ACLNAME, acl);
    }

    /**
     * The linked-cube names return null when unset; the integrity check requires cube name and
     * schema whenever the linked flag is on.
     */
    public String getCubeViewsCubeModelSchema() {
	return mProperties.getProperty(PROP_DB2CUBEVIEWSCUBEMODELSCHEMA, null);
    }

    public void setCubeViewsCubeModelSchema(String s) {
	mProperties.put(PROP_DB2CUBEVIEWSCUBEMODELSCHEMA, s);
    }

    public String getCubeViewsCubeModelName() {
	return mProperties.getProperty(PROP_DB2CUBEVIEWSCUBEMODELNAME, null);
    }

    public void setCubeViewsCubeModelName(String s) {
	mProperties.put(PROP_DB2CUBEVIEWSCUBEMODELNAME, s);
    }

    public String getCubeViewsCubeSchema() {
	return mProperties.getProperty(PROP_DB2CUBEVIEWSCUBESCHEMA, null);
    }

    public void setCubeViewsCubeSchema(String s) {
	mProperties.put(PROP_DB2CUBEVIEWSCUBESCHEMA, s);
    }

    public String getCubeViewsCubeName() {
	return mProperties.getProperty(PROP_DB2CUBEVIEWSCUBENAME, null);
    }

    public void setCubeViewsCubeName(String s) {
	mProperties.put(PROP_DB2CUBEVIEWSCUBENAME, s);
    }

    public boolean getCubeViewsIsLinked() {
	return mProperties.getPropertyAsBoolean(PROP_DB2CUBEVIEWSISLINKED, false);
    }

    public void setCubeViewsIsLinked(boolean b) {
	mProperties.put(PROP_DB2CUBEVIEWSISLINKED, b);
    }

    /**
     * Unlike the other linked-cube flag, this one defaults to true when no value is stored.
     */
    public boolean getCubeViewsUseBusinessNames() {
	return mProperties.getPropertyAsBoolean(PROP_DB2CUBEVIEWSUSEBUSNAMES, true);
    }

    public void setCubeViewsUseBusinessNames(boolean b) {
	mProperties.put(PROP_DB2CUBEVIEWSUSEBUSNAMES, b);
    }

    /**
     * The iterator comes straight from mProperties, whereas getProperties hands out a clone.
     */
    public Iterator getPropertyEntries() {
        return mProperties.entryIterator();
    }

    /**
     * Returns a clone of the backing map, or null if cloning throws, in which case the stack trace
     * is printed.
     */
    public CubePropertyMap getProperties() {
	CubePropertyMap map = null;
        try {
            map = (CubePropertyMap) mProperties.clone();
        }
        catch (CloneNotSupportedException cne) {
            cne.printStackTrace();
        }
	return map;
    }

    /**
     * Rebuilds an expression from the keys under prefix, or returns null when <prefix>Expression
     * is missing; for prefix "Join0." it reads Join0.Expression, then
     * Join0.Expression.NumExpressions (default 0) column pairs from Join0.Expression.exprcolumn<i>
     * and Join0.Expression.exprtable<i>.
     */
    private static Expression buildExpression(CubePropertyMap pm, String prefix) {
	String expr = pm.getProperty(prefix + PROP_EXPRESSION);
	if(expr == null)
	    return null;

	String exprPrefix = prefix + PROP_EXPRESSION + '.';

	// A column entry missing from the map gives a TableColumn whose table or column is null, which
	// checkIntegrityExpression reports.
	TableColumn[] columns =
	    new TableColumn[pm.getPropertyAsInt(exprPrefix + PROP_NUMTABLECOLS, 0)];

	String exprcolprefix = exprPrefix + PROP_EXPRCOLUMN;
	String exprtableprefix = exprPrefix + PROP_EXPRTABLE;
	for(int i = 0; i < columns.length; i++)
	    columns[i] = new TableColumn(pm.getProperty(exprcolprefix + i),
					 pm.getProperty(exprtableprefix + i));

	return new Expression(expr, columns);
    }

    /**
     * Writes an expression in the layout buildExpression reads; higher-numbered column keys from
     * an earlier, longer column list are not removed here, which is why the update methods clear
     * the prefix first, though NumExpressions still limits what is read back.
     */
    private static void addExpression(CubePropertyMap pm, String prefix, String expr, TableColumn[] columns) {
	pm.put(prefix + PROP_EXPRESSION, expr);
	String exprPrefix = prefix + PROP_EXPRESSION + '.';
	pm.put(exprPrefix + PROP_NUMTABLECOLS, columns.length);

 	for(int i = 0; i < columns.length; i++)
	    {
		pm.put(exprPrefix + PROP_EXPRTABLE + i, columns[i].getTable());
		pm.put(exprPrefix + PROP_EXPRCOLUMN + i, columns[i].getColumn());
	    }
    }

    /**
     * Returns null when the prefix holds no expression; the direction comes from <prefix>order and
     * is null when not stored.
     */
    private static OrderExpression buildOrderExpression(CubePropertyMap pm, String prefix) {
	Expression e = buildExpression(pm, prefix);
	if (e == null)
	    return null;

	return new OrderExpression(e,
				   pm.getProperty(prefix + PROP_ORDERDIRECTION));
    }

    /**
     * Same layout as addExpression plus the direction key, for example "orderexpr0.order" for a
     * level's first order expression.
     */
    private static void addOrderExpression(CubePropertyMap pm, String prefix, String expr, TableColumn[] columns, String order) {
	addExpression(pm, prefix, expr, columns);
	pm.put(prefix + PROP_ORDERDIRECTION, order);
    }

    private void setVersion(String version) {
	mProperties.put(PROP_VERSION, version);
    }

    /**
     * Stored as the long millisecond value; getCreated returns 0 when no value is present.
     */
    public void setCreated(long created) {
	mProperties.put(PROP_CREATED, created);
    }

    public void setCubeName(String name) {
	mProperties.put(PROP_NAME, name);
    }

    public void setMDXQuery(String query) {
	mProperties.put(PROP_MDXQUERY, query);
    }

    public void setMDXQueryEnabled(boolean enable) {
	mProperties.put(PROP_MDXQUERYENABLED, enable);
    }

    /**
     * Limits are stored without range checks; the getters fall back to 10 connections, 10 data
     * source connections, a cache size of 10000 and a member cache size of 100000, with every
     * enable flag defaulting to false.
     */
    public void setMaxConnections(int max) {
	mProperties.put(PROP_MAXCONNECTIONS, max);
    }

    public void setMaxConnectionsEnabled(boolean enable) {
	mProperties.put(PROP_MAXCONNECTIONSENABLED, enable);
    }

    public void setMaxDSConnections(int max) {
	mProperties.put(PROP_MAXDSCONNECTIONS, max);
    }

    public void setMaxDSConnectionsEnabled(boolean enable) {
	mProperties.put(PROP_MAXDSCONNECTIONSENABLED, enable);
    }

    public void setMaxCacheSize(int max) {
	mProperties.put(PROP_MAXCACHESIZE, max);
    }

    public void setMaxCacheSizeEnabled(boolean enable) {
	mProperties.put(PROP_MAXCACHESIZEENABLED, enable);
    }

    public void setMaxMembersCacheSize(int max) {
	mProperties.put(PROP_MAXMEMBERSCACHESIZE, max);
    }

    public void setMaxMembersCacheSizeEnabled(boolean enable) {
	mProperties.put(PROP_MAXMEMBERSCACHESIZEENABLED, enable);
    }

    public void setReuseMemberCacheFiles(boolean reuse) {
	mProperties.put(PROP_REUSEMEMBERCACHEFILES, reuse);
    }

    public void setCubeEnabled(boolean enable) {
	mProperties.put(PROP_CUBEENABLED, enable);
    }

    /**
     * Schedule values are stored as given without range checks; the getters supply defaults when a
     * value is missing.
     */
    public void setScheduleEnabled(boolean enable) {
	mProperties.put(PROP_SCHEDULEENABLED, enable);
    }

    public void setScheduleType(int type) {
	mProperties.put(PROP_SCHEDULETYPE, type);
    }

    public void setHour(int hours) {
	mProperties.put(PROP_SCHEDULEHOURS, hours);
    }

    public void setMinute(int minute) {
	mProperties.put(PROP_SCHEDULEMINUTES, minute);
    }

    public void setDayIncrement(int day) {
	mProperties.put(PROP_SCHEDULEDAYS, day);
    }

    public void setDayHour(int hour) {
	mProperties.put(PROP_DAYHOURS, hour);
    }

    public void setDayMinute(int minute) {
	mProperties.put(PROP_DAYMINUTES, minute);
    }

    public void setDayAMPM(int ampm) {
	mProperties.put(PROP_DAYAMPM, ampm);
    }

    public void setWeekIncrement(int week) {
	mProperties.put(PROP_SCHEDULEWEEKS, week);
    }

    public void setWeekDay(int day) {
	mProperties.put(PROP_WEEKDAYS, day);
    }

    public void setWeekHour(int hours) {
	mProperties.put(PROP_WEEKHOURS, hours);
    }

    public void setWeekMinute(int minute) {
	mProperties.put(PROP_WEEKMINUTES, minute);
    }

    public void setWeekAMPM(int ampm) {
	mProperties.put(PROP_WEEKAMPM, ampm);
    }

    public void setMonthIncrement(int month) {
	mProperties.put(PROP_SCHEDULEMONTHS, month);
    }

    public void setMonthDay(int day) {
	mProperties.put(PROP_MONTHDAYS, day);
    }

    public void setMonthHour(int hour) {
	mProperties.put(PROP_MONTHHOURS, hour);
    }

    public void setMonthMinute(int minute) {
	mProperties.put(PROP_MONTHMINUTES, minute);
    }

    public void setMonthAMPM(int ampm) {
	mProperties.put(PROP_MONTHAMPM, ampm);
    }

    /**
     * Returns the Version key directly, null when absent, even though the constructors shown
     * always set it.
     */
    public String getVersion() {
	return mProperties.getProperty(PROP_VERSION);
    }

    public long getCreated() {
	return mProperties.getPropertyAsLong(PROP_CREATED, 0L);
    }

    public String getCubeName() {
	return mProperties.getProperty(PROP_NAME);
    }

    public String getMDXQuery() {
	return mProperties.getProperty(PROP_MDXQUERY);
    }

    /**
     * Any exception while reading the flag is swallowed and the flag reads as false, as in the
     * other enable getters below.
     */
    public boolean getCubeEnabled() {
	boolean enable = false;
	try {
	    enable = mProperties.getPropertyAsBoolean(PROP_CUBEENABLED, false);
	} catch (Exception e) {
	}
	return enable;
    }

    public boolean getMDXQueryEnabled() {
	boolean enable = false;
	try {
	    enable = mProperties.getPropertyAsBoolean(PROP_MDXQUERYENABLED, false);
	} catch (Exception e) {
	}
	return enable;
    }

    public int getMaxConnections() {
	return mProperties.getPropertyAsInt(PROP_MAXCONNECTIONS, 10);
    }

    public boolean getMaxConnectionsEnabled() {
	boolean enable = false;
	try {
	    enable = mProperties.getPropertyAsBoolean(PROP_MAXCONNECTIONSENABLED, false);
	} catch (Exception e) {			
	}
	return enable;
    }

    public int getMaxDSConnections() {
	return mProperties.getPropertyAsInt(PROP_MAXDSCONNECTIONS, 10);
    }

    public boolean getMaxDSConnectionsEnabled() {
	boolean enable = false;
	try {
	    enable = mProperties.getPropertyAsBoolean(PROP_MAXDSCONNECTIONSENABLED, false);
	} catch (Exception e) {			
	}
	return enable;
    }

    public int getMaxCacheSize() {
	return mProperties.getPropertyAsInt(PROP_MAXCACHESIZE, 10000);
    }

    public boolean getMaxCacheSizeEnabled() {
	boolean enable = false;
	try {
	    enable = mProperties.getPropertyAsBoolean(PROP_MAXCACHESIZEENABLED, false);
	} catch (Exception e) {			
	}
	return enable;
    }

    public int getMaxMembersCacheSize() {
	return mProperties.getPropertyAsInt(PROP_MAXMEMBERSCACHESIZE, 100000);
    }

    public boolean getMaxMembersCacheSizeEnabled() {
	boolean enable = false;
	try {
	    enable = mProperties.getPropertyAsBoolean(PROP_MAXMEMBERSCACHESIZEENABLED, false);
	} catch (Exception e) {			
	}
	return enable;
    }

    public boolean getReuseMemberCacheFiles() {
	return mProperties.getPropertyAsBoolean(PROP_REUSEMEMBERCACHEFILES, false);
    }

    public boolean getScheduleEnabled() {
	boolean enable = false;
	try {
	    enable = mProperties.getPropertyAsBoolean(PROP_SCHEDULEENABLED, false);
	} catch (Exception e) {			
	}
	return enable;
    }

    /**
     * Defaults to 0, which is HOURLY_TYPE.
     */
    public int getScheduleType() {
	return mProperties.getPropertyAsInt(PROP_SCHEDULETYPE, 0);
    }

    /**
     * Hour fields default to 12, minute and AM/PM fields to 0, and every increment and day field
     * to 1.
     */
    public int getHour() {
	return mProperties.getPropertyAsInt(PROP_SCHEDULEHOURS, 12);
    }

    public int getMinute() {
	return mProperties.getPropertyAsInt(PROP_SCHEDULEMINUTES, 0);
    }

    public int getDayIncrement() {
	return mProperties.getPropertyAsInt(PROP_SCHEDULEDAYS, 1);
    }

    public int getDayHour() {
	return mProperties.getPropertyAsInt(PROP_DAYHOURS, 12);
    }

    public int getDayMinute() {
	return mProperties.getPropertyAsInt(PROP_DAYMINUTES, 0);
    }

    public int getDayAMPM() {
	return mProperties.getPropertyAsInt(PROP_DAYAMPM, 0);
    }

    public int getWeekIncrement() {
	return mProperties.getPropertyAsInt(PROP_SCHEDULEWEEKS, 1);
    }

    public int getWeekDay() {
	return mProperties.getPropertyAsInt(PROP_WEEKDAYS, 1);
    }

    public int getWeekHour() {
	return mProperties.getPropertyAsInt(PROP_WEEKHOURS, 12);
    }

    public int getWeekMinute() {
	return mProperties.getPropertyAsInt(PROP_WEEKMINUTES, 0);
    }

    public int getWeekAMPM() {
	return mProperties.getPropertyAsInt(PROP_WEEKAMPM, 0);
    }

    public int getMonthIncrement() {
	return mProperties.getPropertyAsInt(PROP_SCHEDULEMONTHS, 1);
    }

    public int getMonthDay() {
	return mProperties.getPropertyAsInt(PROP_MONTHDAYS, 1);
    }

    public int getMonthHour() {
	return mProperties.getPropertyAsInt(PROP_MONTHHOURS, 12);
    }

    public int getMonthMinute() {
	return mProperties.getPropertyAsInt(PROP_MONTHMINUTES, 0);
    }

    public int getMonthAMPM() {
	return mProperties.getPropertyAsInt(PROP_MONTHAMPM, 0);
    }

    //#######Measure################################################################
    public void setMeasureTableName(String tName) {
        // Stored under FactTableName, which the integrity checks compare every measure and level
        // table against; orgMeasureName is not updated.
        mProperties.put(PROP_FACTTABLENAME, tName);
    }
    
    public void setOrgMeasureName(String measureName){
        orgMeasureName = measureName;
    }

    /**
     * Falls back to the empty string, so callers never receive null from this getter.
     */
    public String getMeasureTableName() {
	return mProperties.getProperty(PROP_FACTTABLENAME, "");
    }
    
    public String getOrgMeasureName(){
        return orgMeasureName;
    }

    public int getNumMeasures() {
	return mNumMeasures;
    }

    public void addMeasure(Measure measure) throws CubeException {
	// Adds a measure at the end: its name is checked against every existing measure name, then its
	// map is copied under the next free slot and the count is raised.
	String mMeasureName = measure.getMeasureName();
	String mMeasureList[] = getMeasureList();
	for(int i=0; i<mMeasureList.length; i++) {
	    // Names are compared through StringValue.equalsIgnoreCase, and the exception is thrown
	    // before anything is written, so a rejected measure leaves the definition untouched.
	    if (StringValue.equalsIgnoreCase(mMeasureName, mMeasureList[i])) {
		throw new CubeException.DuplicateMeasureNameException(mMeasureName);
	    }
	}

	// With two measures the new one is written under "Measure2." and NumMeasures becomes 3; the
	// trailing dot keeps "Measure1." from also matching keys of "Measure10.".
	mProperties.putPropertyMapWithPrefix(PROP_MEASURE_PREFIX + mNumMeasures+".", measure.getPropertyMap());
	mNumMeasures++;
	mProperties.put(PROP_NUMMEASURES, mNumMeasures);
	isChanged = true;
    }

    public void updateMeasureColumn(Measure measure, int num) throws CubeException {
	updateMeasureColumn(measure, num, true);
    }

    /**
     * The duplicate check is skipped when check is false, which removeMeasure uses while shifting
     * slots.
     */
    private void updateMeasureColumn(Measure measure, int num, boolean check) throws CubeException {
	if(check) {
	    String mMeasureName = measure.getMeasureName();
	    String mMeasureList[] = getMeasureList();
	    for(int i=0; i<mMeasureList.length; i++) {
		// The measure's own slot is excluded so a measure can be rewritten under its current name.
		if (i != num && StringValue.equalsIgnoreCase(mMeasureName, mMeasureList[i]))
		    throw new CubeException.DuplicateMeasureNameException(mMeasureName);
	    }
	}

	String prefix = PROP_MEASURE_PREFIX + num + '.';
	// Clearing the slot first drops any keys the new measure map no longer holds.
	mProperties.removeWithPrefix(prefix);
	mProperties.putPropertyMapWithPrefix(prefix, measure.getPropertyMap());
	isChanged = true;
    }        


    /**
     * Deletes the measure at num by shifting each later measure down one slot and then dropping
     * the last slot; a negative num does nothing.
     */
    public void removeMeasure(int num) {
	if(num < 0)
	    return;

	// With measures A, B, C and num 0, B moves to slot 0, C moves to slot 1, and slot 2 is then
	// removed, leaving NumMeasures at 2.
	for(int i = num + 1; i < mNumMeasures; i++) {
	    Measure measure = getMeasure(i);
	    if(measure != null) {
		try {
		    // Shifting runs without the duplicate check and ignores CubeException, because names
		    // already in the list are only being moved.
		    updateMeasureColumn(measure, i - 1, false);
		} catch(CubeException exception) {
		}
	    }
	}
	// When num is at or past the end the shifting loop does not run, but the last measure is still
	// removed.
	removeLastMeasure();

	this.isChanged = true;
    }

    private void removeLastMeasure() {
	// Lowers the count first so that it names the slot to clear, then stores the new count.
	if(mNumMeasures > 0) {
	    mNumMeasures--;
	    String prefix = PROP_MEASURE_PREFIX + mNumMeasures + '.';
	    mProperties.removeWithPrefix(prefix);
	    mProperties.put(PROP_NUMMEASURES, mNumMeasures);
	}
    }

    public Measure getMeasure(int num) {
	// Out-of-range numbers give null; otherwise a new Measure is built over the keys of that slot.
	if (num < 0 || num >= mNumMeasures)
	    return null;
	return  new Measure(mProperties.getPropertyPrefixSet(PROP_MEASURE_PREFIX+num+"."));
    }

    public Measure getMeasure(String name) {
	Measure measure = null;
	int i = 0;
	// Linear scan with case-sensitive String.equals; after the loop, i below the count means the
	// break was taken, because measure still holds the last slot when nothing matched.
	for (; i < mNumMeasures; i++) {
	    measure = getMeasure(i);
	    if (measure != null)
		if (measure.getMeasureName().equals(name))
		    break;
	}

	if (i < mNumMeasures)
	    return measure;
	else
	    return null;
    }

    public String[] getMeasureList() {
	// One entry per slot in slot order; a slot without a stored name gives null.
	String names[] = new String[mNumMeasures];
	for (int i = 0 ; i < mNumMeasures; i++)
	    names[i] = mProperties.getProperty(
					       PROP_MEASURE_PREFIX + i + "." + PROP_MEASURENAME);
	return names;
    }

    public void setDefaultMeasure(String dm) throws CubeException, IOException {
	// Stored under "Measure.DefaultMember", which carries no slot digit, so removing or rewriting
	// any "Measure<n>." slot leaves it untouched; null is stored as the empty string.
	if (dm == null) dm = "";

	mProperties.put(PROP_MEASURE_PREFIX + "." + PROP_DEFAULTMEMBER, dm);
	isChanged = true;
    }

    public String getDefaultMeasure() {
	return mProperties.getProperty(PROP_MEASURE_PREFIX + "." + PROP_DEFAULTMEMBER, "");
    }

    //#######Calculated Measure#############################################################
    private void setNumCalcMembers(int num) throws CubeException, IOException {
	mProperties.put(PROP_NUMCALCMEMBERS, num);
    }

    /**
     * The count is read from the map each time; there is no cached field for calculated members.
     */
    public int getNumCalcMembers() {
	return mProperties.getPropertyAsInt(PROP_NUMCALCMEMBERS, 0);
    }

    /**
     * Appends a calculated member after checking that its name parses as a qualified identifier
     * and that no existing member has the same parsed identifier.
     */
    public void addCalculatedMember(String mName, String mExp, int mOrder) throws CubeException, IOException {
	int mNum = getNumCalcMembers();
	// A name that does not parse raises InvalidCalculatedMemberIdentifier before anything is
	// stored.
	MDXParser parser = new MDXParser(mName);
	QualIdentSpecification id;
	try
	    {
		id = parser.QualIdentSpecification();
	    }
	catch (ParseException exception)
	    {
		throw new 	CubeException.InvalidCalculatedMemberIdentifier(mName);
	    }

	int index;
	// Stored names are reparsed on every call and compared as parsed identifiers rather than raw
	// strings; a stored name that no longer parses raises InvalidCalculatedMemberIdentifier with
	// that stored name.
	for(index = 0; index < mNum; index++)
	    {
		String name = mProperties.getProperty(PROP_CALCMEMBER_PREFIX + index + "." +
						      PROP_CALCMEMBERNAME);
		MDXParser prsr = new MDXParser(name);
		QualIdentSpecification qi;
		try
		    {
			qi = prsr.QualIdentSpecification();
		    }
		catch (ParseException exception)
		    {
			throw new CubeException.InvalidCalculatedMemberIdentifier(name);
		    }

		if (id.equals(qi))
		    {
			throw new CubeException.DuplicateMemberIdentifier(
									  new String[] { mName });
		    }
	    }
 
	// The loop above either throws or runs to the end, so index equals mNum here: the member goes
	// into slot mNum and the count rises by one, for example slot 2 and a count of 3 when two
	// members exist.
	if (index < mNum)
	    mNum = index;
	else
	    setNumCalcMembers(mNum + 1);
 
	mProperties.put(PROP_CALCMEMBER_PREFIX + mNum + "." + 
			PROP_CALCMEMBERNAME, mName);
	mProperties.put(PROP_CALCMEMBER_PREFIX + mNum + "." + 
			PROP_EXPRESSION, mExp);
	mProperties.put(PROP_CALCMEMBER_PREFIX + mNum + "." + 
			PROP_SOLVEORDER, mOrder);
	isChanged = true;
    }

    /**
     * Rewrites slot mNum after the same parse and duplicate checks as addCalculatedMember; mNum is
     * not range-checked and the count is not changed.
     */
    public void updateCalculatedMember(String mName, String mExp, int mOrder, int mNum) throws CubeException, IOException {
	int num = getNumCalcMembers();
	MDXParser parser = new MDXParser(mName);
	QualIdentSpecification id;
	try
	    {
		id = parser.QualIdentSpecification();
	    }
	catch (ParseException exception)
	    {
		throw new CubeException.InvalidCalculatedMemberIdentifier(mName);
	    }
	int index;
	for(index = 0; index < num; index++)
	    {
		String name = mProperties.getProperty(PROP_CALCMEMBER_PREFIX + index + "." +
						      PROP_CALCMEMBERNAME);
		MDXParser prsr = new MDXParser(name);
		QualIdentSpecification qi;
		try
		    {
			qi = prsr.QualIdentSpecification();
		    }
		catch (ParseException exception)
		    {
			throw new CubeException.InvalidCalculatedMemberIdentifier(name);
		    }

		// The slot being rewritten is excluded, so a member may keep its own identifier.
		if ((index != mNum) && id.equals(qi))
		    {
			throw new CubeException.DuplicateMemberIdentifier(
									  new String[] { mName });
		    }
	    }
	String calcMemberNamePrefix = PROP_CALCMEMBER_PREFIX + mNum + "." + 
	    PROP_CALCMEMBERNAME;
	String expressionPrefix = PROP_CALCMEMBER_PREFIX + mNum + "." + 
	    PROP_EXPRESSION;
	String solveOrderPrefix = PROP_CALCMEMBER_PREFIX + mNum + "." + 
	    PROP_SOLVEORDER;
	// Each field key is cleared and then written again, replacing the name, expression and solve
	// order of that slot.
	mProperties.removeWithPrefix(calcMemberNamePrefix);
	mProperties.removeWithPrefix(expressionPrefix);
	mProperties.removeWithPrefix(solveOrderPrefix);
	mProperties.put(calcMemberNamePrefix, mName);
	mProperties.put(expressionPrefix, mExp);
	mProperties.put(solveOrderPrefix, mOrder);
	isChanged = true;
    }

    /**
     * Finds the member by exact, case-sensitive name, renumbers the rest and lowers the count;
     * CalculatedMemberNameException is thrown when no member has that name.
     */
    public void removeCalculatedMember(String calcMemberName) throws CubeException, IOException {
	int index;
	for(index = 0; index < getNumCalcMembers(); index++)
	    {
		if (calcMemberName.equals(mProperties.getProperty(PROP_CALCMEMBER_PREFIX + index + "." + 
								  PROP_CALCMEMBERNAME)))
		    break;
	    }
	if (index < getNumCalcMembers())
	    {
		// Renumbering must come before the count is lowered, because the private overload loops
		// over the old count; removing B from A, B, C leaves A in slot 0, C in slot 1 and a count
		// of 2.
		removeCalculatedMember(index);
		setNumCalcMembers(getNumCalcMembers() - 1);
		isChanged = true;
		return;
	    }

	throw new CubeException.CalculatedMemberNameException(calcMemberName);
    }

    /**
     * Copies every member except index into a fresh map numbered 0, 1, 2 in order, then swaps that
     * map in for all CalculatedMember keys; a missing solve order is copied as 0.
     */
    private void removeCalculatedMember(int index) {
	int i = 0;
	int j = 0;
	CubePropertyMap pm = new CubePropertyMap();
	for(; i < getNumCalcMembers(); i++)
	    if(i != index)
		{
		    pm.put("" + j + "." + PROP_CALCMEMBERNAME,
			   mProperties.getProperty(PROP_CALCMEMBER_PREFIX + i + "." + 
						   PROP_CALCMEMBERNAME));
		    pm.put("" + j + "." + PROP_EXPRESSION,
			   mProperties.getProperty(PROP_CALCMEMBER_PREFIX + i + "." + 
						   PROP_EXPRESSION));
		    pm.put("" + j + "." + PROP_SOLVEORDER,
			   mProperties.getPropertyAsInt(PROP_CALCMEMBER_PREFIX + i + "." +
							PROP_SOLVEORDER, 0));
		    j++;
		}
        // The count key starts with "Num", so it survives this removal and the caller sets its new
        // value afterwards.
        mProperties.removeWithPrefix(PROP_CALCMEMBER_PREFIX);
        mProperties.putPropertyMapWithPrefix(PROP_CALCMEMBER_PREFIX, pm);
    }

    /**
     * Each row holds name, expression and solve order in that order, the solve order as text with
     * 0 for a missing value.
     */
    public String[][] getCalculatedMembers() {
	String calculatedMeasures[][] = new String[getNumCalcMembers()][3];
	for(int i = 0; i < getNumCalcMembers(); i++)
	    {
		calculatedMeasures[i][0] =
		    mProperties.getProperty(PROP_CALCMEMBER_PREFIX + i + "." +
					    PROP_CALCMEMBERNAME);
		calculatedMeasures[i][1] =
		    mProperties.getProperty(PROP_CALCMEMBER_PREFIX + i + "." + 
					    PROP_EXPRESSION);
		calculatedMeasures[i][2]  = "" + mProperties.getPropertyAsInt(
									      PROP_CALCMEMBER_PREFIX + i + "." + PROP_SOLVEORDER, 0);
	    }
	return calculatedMeasures;
    }

    //######Dimension################################################################
    public int getNumDimensions() {
	return mNumDimensions;
    }

    /**
     * Same scheme as addMeasure: the name is checked against every dimension name, then the map is
     * copied under "Dimension<count>." and NumDimensions is raised.
     */
    public void addDimension(Dimension dimension) throws CubeException {
	String dimName = dimension.getDimensionName();
	String dimList[] = getDimensionList();
	for(int i = 0; i < dimList.length; i++)
	    {
		if (StringValue.equalsIgnoreCase(dimName, dimList[i]))
		    {
			throw new CubeException.DuplicateDimensionNameException(dimName);
		    }
	    }

	mProperties.putPropertyMapWithPrefix(PROP_DIMENSION_PREFIX + mNumDimensions + ".",
					     dimension.getPropertyMap());
	mNumDimensions++;
	mProperties.put(PROP_NUMDIMENSIONS, mNumDimensions);
	isChanged = true;
    }
 
    public void updateDimension(Dimension dimension, int num) throws CubeException.DuplicateDimensionNameException {
	updateDimension(dimension, num, true);
    }

    /**
     * check is false only while removeDimension shifts slots; the dimension's own slot is excluded
     * from the duplicate test so it can keep its name.
     */
    private void updateDimension(Dimension dimension, int num, boolean check) throws CubeException.DuplicateDimensionNameException {
	if (check) {
	    String dimName = dimension.getDimensionName();
	    String dimList[] = getDimensionList();
	    for (int i = 0; i < dimList.length; i++) {
		if (i != num && StringValue.equalsIgnoreCase(dimName, dimList[i])) {
		    throw new CubeException.DuplicateDimensionNameException(dimName);
		}
	    }
	}

	String prefix = PROP_DIMENSION_PREFIX + num + '.';
	mProperties.removeWithPrefix(prefix);
	mProperties.putPropertyMapWithPrefix(prefix, dimension.getPropertyMap());
	isChanged = true;
    }

    public void updateSQLForDimension(int dimNum, String sql, boolean isdef) {
	//intentionally does nothing
    }

    /**
     * Shifts each later dimension down one slot, then drops the last; with dimensions D0, D1, D2
     * and num 1, D2 moves to slot 1 and slot 2 is cleared, and a num past the end still drops the
     * last dimension.
     */
    public void removeDimension(int num) {
	if(num < 0)
	    return;

	for(int i = num + 1; i < mNumDimensions; i++) {
	    Dimension dimension = getDimension(i);
	    if(dimension != null) {
		// The target slot is cleared before the copy, and updateDimension clears it again, so no
		// keys of the removed dimension survive.
		clearDimension(i - 1);
		try {
		    updateDimension(dimension, i - 1, false);
		} catch(CubeException exception) {
		}
	    }
	}
	dequeueDimension();
	isChanged = true;
    }

    private void clearDimension(int dimension) {
	mProperties.removeWithPrefix(PROP_DIMENSION_PREFIX + dimension + '.');
    }

    private void dequeueDimension() {
	// Lowers the count first so that it names the slot to clear.
	if(mNumDimensions > 0) {
	    mNumDimensions--;
	    clearDimension(mNumDimensions);
	    mProperties.put(PROP_NUMDIMENSIONS, mNumDimensions);
	}
    }

    /**
     * Looks up the dimension by exact name, throwing UnknownDimensionNameException when absent,
     * and stores the member under Dimension<n>.DefaultMember, inside that dimension's own prefix,
     * where Dimension.getDefaultMember reads it; null becomes the empty string.
     */
    public void setDimensionDefaultMember(String dimName, String dm) throws CubeException, IOException {
	int dimension = getDimensionNum(dimName);
	if (dm == null) dm = "";

	mProperties.put(PROP_DIMENSION_PREFIX + dimension + "." + PROP_DEFAULTMEMBER, dm);
	isChanged = true;
    }

    public Dimension getDimension(int num) {
	if (num < 0 || num >= mNumDimensions)
	    return null;
	// A new Dimension over the keys of the slot, which reads its own level, join and attribute
	// counts from them.
	return  new Dimension(
			      mProperties.getPropertyPrefixSet(PROP_DIMENSION_PREFIX + num + "."));
    }

    /**
     * Returns the slot of the first dimension whose name equals name with case-sensitive
     * String.equals.
     */
    public int getDimensionNum(String name) throws CubeException {
	String dimList[] = getDimensionList();
	int i;
	for(i = 0; i < dimList.length; i++)
	    {
		if (name.equals(dimList[i]))
		    {
			break;
		    }
	    }
 
	if (i == dimList.length)
	    throw new CubeException.UnknownDimensionNameException(name);

	return i;
    }


    /**
     * One entry per slot in slot order; null where a slot has no stored name.
     */
    public String[] getDimensionList() {
	String names[] = new String[mNumDimensions];
	for(int i = 0; i < mNumDimensions; i++) {
	    names[i] = mProperties.getProperty(PROP_DIMENSION_PREFIX + i + "." + PROP_DIMENSIONNAME);
	}
	return names;
    }

    /**
     * Always returns null.
     */
    public String generateSQL(int dimNum) {
	return null;
    }
    //#############Level#########################################################
    public void updateLevel(int dimNum, Level level, int levelNum) throws CubeException.DuplicateLevelNameException {
	updateLevel(dimNum, level, levelNum, true);
    }

    /**
     * levelNum is the slot number in which user levels start at 1, so list index i from
     * getLevelList stands for slot i+1 and the level's own slot is skipped in the duplicate test.
     */
    private void updateLevel(int dimNum, Level level, int levelNum, boolean check) throws CubeException.DuplicateLevelNameException {
	if (check) {
	    String levelName1 = level.getLevelName();
	    String lvlList[] = getDimension(dimNum).getLevelList();
	    for(int i = 0; i < lvlList.length; i++) {
		if (i+1 != levelNum && StringValue.equalsIgnoreCase(levelName1, lvlList[i])) {
		    throw new CubeException.DuplicateLevelNameException(levelName1);
		}
	    }
	}

	// The level's generation number is set to levelNum - 1 before its map is copied, so slot 1 is
	// stored with generation 0.
	String prefix = PROP_DIMENSION_PREFIX + dimNum + '.' +
	    PROP_LEVEL_PREFIX + levelNum + '.';
	mProperties.removeWithPrefix(prefix);
	level.setGenerationNumber(levelNum - 1);
	mProperties.putPropertyMapWithPrefix(prefix, level.getPropertyMap());
	isChanged = true;
    }

    /**
     * Deletes the user level at levelNum in dimension dimNum by moving each later level up one
     * slot and dropping the last slot; negative numbers and unknown dimensions are ignored.
     */
    public void removeLevel(int dimNum, Level level, int levelNum) {
	if (levelNum < 0 || dimNum < 0)
	    return;

	Dimension dimension = getDimension(dimNum);
	if (dimension == null)
	    return;

	int n = dimension.getNumLevels();
	// With slots 0 to 3 and levelNum 1, slot 2 moves to 1 and slot 3 moves to 2, then dequeueLevel
	// removes slot 3 and sets NumLevels to 3.
	for (int i = levelNum + 1; i < n; i++) {
	    Level mLevel = dimension.getLevel(i);

	    if (mLevel != null) {
		clearTempLevel(dimNum, i - 1);
		mLevel.setGenerationNumber(i - 2);
		try {
		    // Moves use the unchecked update and swallow exceptions, since the names are only
		    // being shifted.
		    updateLevel(dimNum, mLevel, i - 1, false);
		} catch (Exception e) { }
	    }
	}
	dequeueLevel(dimNum);
	isChanged = true;
    }

    private void dequeueLevel(int dimNum) {
	if (dimNum < 0)
	    return;

	// getDimension rereads NumLevels from the map, which the shifting left unchanged, so levelNum
	// is the old last slot.
	int levelNum = getDimension(dimNum).getNumLevels()-1;

	String prefix = PROP_DIMENSION_PREFIX + dimNum + '.' +
	    PROP_LEVEL_PREFIX + levelNum;
	mProperties.removeWithPrefix(prefix);
	// When only the synthetic level 0 remains, the name stored for that level is removed as well.
	if (levelNum == 1)
	    mProperties.remove(PROP_DIMENSION_PREFIX + dimNum + '.' +
			       PROP_LEVEL_PREFIX + "0" + "." + PROP_LEVELNAME);
	mProperties.put(PROP_DIMENSION_PREFIX + dimNum + '.' +
			PROP_NUMLEVELS, levelNum);
    }

    /**
     * Clears every key of one level slot, doing nothing when the dimension or the level is not
     * found.
     */
    public void clearTempLevel(int dimNum, int levelNum) {
	if (dimNum < 0)
	    return;

	Dimension dimension = getDimension(dimNum);
	if (dimension == null)
	    return;

	Level level = dimension.getLevel(levelNum);
	if (level == null)
	    return;

	String prefix = PROP_DIMENSION_PREFIX + dimNum + '.' +
	    PROP_LEVEL_PREFIX + levelNum + '.';
	mProperties.removeWithPrefix(prefix);
    }

    /**
     * Swaps the level at levelNum with the one above it; slots 0 and 1 are ignored because slot 0
     * is the synthetic level and slot 1 is already the top user level.
     */
    public void upLevel(int dimNum, int levelNum) {
	if (levelNum < 0 || dimNum < 0)
	    return;

	if (levelNum <= 1)
	    return;

	Dimension dimension = getDimension(dimNum);
	if (dimension == null)
	    return;
	try {
	    Level upLevel = dimension.getLevel(levelNum);
	    // Both levels are fetched before either slot is cleared.
	    Level downLevel = dimension.getLevel(levelNum - 1);

	    if (upLevel != null && downLevel != null) {
		// With levelNum 3 the level from slot 3 is written into slot 2 with generation 1 and the
		// level from slot 2 into slot 3 with generation 2.
		clearTempLevel(dimNum, levelNum - 1);
		upLevel.setGenerationNumber(levelNum - 2);
		updateLevel(dimNum, upLevel, levelNum - 1, false);
		clearTempLevel(dimNum, levelNum);
		downLevel.setGenerationNumber(levelNum - 1);
		updateLevel(dimNum, downLevel, levelNum);
	    }
	    // Exceptions, such as a duplicate name from the checked second update, are swallowed and
	    // then isChanged is not set.
	    isChanged = true;
	} catch (Exception e) { }
    }

    /**
     * Swaps the level at levelNum with the one below it; slot 0 and the last slot are ignored
     * because there is nothing to swap with.
     */
    public void downLevel(int dimNum, int levelNum) {
	if (levelNum < 0 || dimNum < 0)
	    return;

	if (levelNum == 0)
	    return;

	Dimension dimension = getDimension(dimNum);
	if (dimension == null)
	    return;

	if (levelNum == dimension.getNumLevels() - 1)
	    return;

	try {
	    Level downLevel = dimension.getLevel(levelNum);
	    Level upLevel = dimension.getLevel(levelNum + 1);

	    if (downLevel != null && upLevel != null) {
		// With levelNum 1 the level from slot 1 goes to slot 2 with generation 1 and the level
		// from slot 2 goes to slot 1 with generation 0.
		clearTempLevel(dimNum, levelNum + 1);
		downLevel.setGenerationNumber(levelNum);
		updateLevel(dimNum, downLevel, levelNum + 1, false);
		clearTempLevel(dimNum, levelNum);
		upLevel.setGenerationNumber(levelNum - 1);
		updateLevel(dimNum, upLevel, levelNum);
	    }
	    isChanged = true;
	} catch (Exception e) { }

    }

    /**
     * Returns the names of user levels only, slots 1 to n-1: four stored levels give three names;
     * negative or unknown dimensions give null.
     */
    public String[] getLevelList(int dimNum) {
	if (dimNum < 0)
	    return null;
	Dimension dimension = getDimension(dimNum);
	if (dimension == null)
	    return null;

	int n = dimension.getNumLevels();
	int start = 1;

	String names[];
	if(n == 0)
            names = new String[n];
        else
            names = new String[n-1];

	for(int i = start; i < n; i++)
	    names[i-start] = mProperties.getProperty(
						     PROP_DIMENSION_PREFIX + dimNum + '.' +
						     PROP_LEVEL_PREFIX + i + '.' +
						     PROP_LEVELNAME);
	return names;
    }

    /**
     * An empty or missing query counts as valid and yields 0; otherwise the result comes from
     * MDXQueryValidator for this cube name and query.
     */
    public int validateMDXQuery() {
	String query = getMDXQuery();
	if (query == null || query.length() == 0)
	    return 0;
	MDXQueryValidator validator = new MDXQueryValidator(getCubeName(), getMDXQuery());
	return validator.validate();
    }

    /**
     * Checks the cube definition for general integrity.  Its purpose is to find problems with
     * the definition that would prevent the cube from deploying.
     * @param msgStrings if not null, then the messages are localized and returned as Strings within the List.
     * @return false if there are any problems, true otherwise.
     */
    public boolean checkIntegrity(List msgStrings) {
	// Kept in a field so every nested check can append through logCheckIntegrityMessage; the list
	// stays referenced after the call returns.
	this.checkMessageStrings = msgStrings;
	boolean result = true;

	String name = getCubeName();
	// A name that is empty once trailing characters are removed by StringValue.trimTrailing counts
	// as not set.
	if (name == null || name.length() == 0 || StringValue.trimTrailing(name).length() == 0)
	    {
		result = false;
		logCheckIntegrityMessage("CDC_CUBE_NAME_NOT_SET", null);
	    }

	// A linked cube without its cube name or schema gets a message, but the overall result is not
	// changed by this check.
	if (getCubeViewsIsLinked())
	    {
		String cubeViewsName = getCubeViewsCubeName();
		String schemaName = getCubeViewsCubeSchema();
		if (cubeViewsName == null || cubeViewsName.length() == 0
		    || schemaName == null || schemaName.length() == 0)
		    logCheckIntegrityMessage("CDC_CUBE_VIEWS_CUBENAME_NOT_SET", null);
	    }

	// Both the measure and the dimension checks always run, so one call collects every message
	// rather than stopping at the first failure.
	if (checkIntegrityMeasures() == false)
	    result = false;

	if (checkIntegrityDimensions() == false)
	    result = false;

	return result;
    }


    private boolean checkIntegrityMeasures()
    {
	boolean result = true;

	boolean isCubeViewsLinked = getCubeViewsIsLinked();
	// A linked cube may have no measures and no fact table; otherwise both are required.
	if (mNumMeasures == 0 && !isCubeViewsLinked)
	    {
		result = false;
		logCheckIntegrityMessage("CDC_NO_MEASURES", null);
	    }
	String factTableName = getMeasureTableName();
	// getMeasureTableName already returns the empty string for a missing value.
	if (factTableName == null)
	    factTableName = "";
	if (factTableName.length() == 0 && !isCubeViewsLinked)
	    {
		result = false;
		logCheckIntegrityMessage("CDC_FACT_TABLE_NOT_SET", null);
	    }
	for (int i=0; i<mNumMeasures; i++)
	    {
		Measure measure = getMeasure(i);
		if (measure == null)
		    {
			result = false;
			logCheckIntegrityMessage("CDC_MISSING_MEASURE", new Object[] {new Integer(i)});
		    }
		else
		    {
			String measureName = measure.getMeasureName();
			if (measureName == null || measureName.length() == 0
			    || StringValue.trimTrailing(measureName).length() == 0)
			    {
				// An unnamed measure is reported by its slot number, which then names it in the
				// later messages.
				measureName = Integer.toString(i);
				result = false;
				logCheckIntegrityMessage("CDC_MEASURE_NAME_NOT_SET",
							 new Object[]{measureName});
			    }

			Expression expressions = measure.getExpression();
			if (expressions == null)
			    {
				result = false;
				logCheckIntegrityMessage("CDC_MEASURE_MISSING_EXPRESSION",
							 new Object[]{measureName});
			    }
			else
			    {
				ArrayList tableList = new ArrayList();
				if (false == checkIntegrityExpression(expressions , measureName , tableList))
				    {
					result = false;
				    }
				//if the fact table is specified, then all measure expressions must reference it.
				if (factTableName.length() > 0)
				    {
					// Every table referenced by the measure must equal the fact table; with fact
					// table SALES and columns from SALES and STORE, one message is logged for
					// STORE.
					for (int j=0; j<tableList.size(); j++)
					    {
						if (false == StringValue.equalsIgnoreCase((String)tableList.get(j),
											  factTableName))
						    {
							result = false;
							logCheckIntegrityMessage("CDC_MEASURE_TABLE_NOT_FACT_TABLE",
										 new Object[] { measureName});
						    }
					    }
				    }
			    }
		    }
	    }
	return result;
    }

    /**
     * Checks each dimension's fact join, its joins, its recursive keys or levels, and how the
     * tables referenced by its levels relate to the joins and the fact table.
     */
    private boolean checkIntegrityDimensions()
    {
	boolean result = true;

	boolean isCubeViewsLinked = getCubeViewsIsLinked();

	if (mNumDimensions == 0 && !isCubeViewsLinked)
	    {
		result = false;
		logCheckIntegrityMessage("CDC_NO_DIMENSIONS", null);
	    }

	for (int iDimension=0; iDimension<mNumDimensions; iDimension++)
	    {
		Dimension dimension = getDimension(iDimension);
		if (dimension == null)
		    {
			result = false;
			logCheckIntegrityMessage("CDC_MISSING_DIMENSION",
					     new Object[]{Integer.toString(iDimension)});
		    }
		else
		    {
			String dimensionName = dimension.getDimensionName();
			if (dimensionName == null || dimensionName.length() == 0
			    || StringValue.trimTrailing(dimensionName).length() == 0)
			    {
				dimensionName = Integer.toString(iDimension);
				result = false;
				logCheckIntegrityMessage("CDC_DIMENSION_NAME_NOT_SET",
					new Object[]{dimensionName});
			    }

			//check all expressions used in "fact join"
			Expression factJoin = dimension.getFactJoin();
			// A fact join is checked only when it holds an expression or at least one column.
			if (factJoin != null
			    && (factJoin.getExpression() != null
				|| factJoin.getColumns().length > 0))
			    {
				ArrayList table1List = new ArrayList();
				if (false == checkIntegrityExpression(factJoin, dimensionName , table1List))
				    {
					result = false;
				    }

				String factTableName = getMeasureTableName();

				//if the fact table is specified,
				//then "fact join" expression must reference fact table.
				if (factTableName != null && factTableName.length() > 0)
				    {
					// The fact join passes once any of its columns names the fact table.
					boolean hasFactTable = false;
					for (int j=0; j<table1List.size(); j++)
					    {
						if (StringValue.equalsIgnoreCase((String)table1List.get(j),
										 factTableName))
						    {
							hasFactTable = true;
							break;
						    }
					    }
					if (!hasFactTable)
					    {
						result = false;
						logCheckIntegrityMessage("CDC_FACTJOIN_NO_FACT_TABLE_REF",
							     new Object[]{dimensionName});
					    }
				    }
			    }

			//check all expressions used in "joins"
			ArrayList tableListForJoins = new ArrayList();
			DimensionJoin[] joins = dimension.getJoins();
			if (joins != null)
			    {
				// Every join needs an expression, and the tables referenced by all joins are
				// pooled for the level table checks below.
				for (int iJoin=0; iJoin<joins.length; iJoin++)
				    {
					DimensionJoin join = joins[iJoin];
					if (null == join)
					    {
						result = false;
						logCheckIntegrityMessage("CDC_MISSING_DIM_JOIN",
							 new Object[]{ Integer.toString(iJoin) , dimensionName  });
						continue;
					    }

					Expression expr = join.getExpression();
					if (null == expr)
					    {
						result = false;
						logCheckIntegrityMessage("CDC_DIMJOIN_MISSING_EXPRESSION",
							 new Object[]{Integer.toString(iJoin), dimensionName});
						continue;
					    }
					ArrayList tableList = new ArrayList();
					if (false == checkIntegrityExpression(expr, dimensionName, tableList))
					    {
						result = false;
					    }

					// Counts table references, not distinct tables, so two columns from the same
					// table satisfy the minimum of two.
					if (tableList.size() < 2)
					    {
						result = false;
						logCheckIntegrityMessage("CDC_JOIN_MINIMUM_TABLES_REFERENCED",
							 new Object[]{new Integer(iJoin), dimensionName });
					    }

					for (int k=0; k<tableList.size(); k++)
					    tableListForJoins.add(tableList.get(k));
				    }
			    }

			// if it's a recursive dimension, then check recursive specific parameters.
			ArrayList tableListForLevels = new ArrayList();
			String deployment = dimension.getHierarchyDeployment();
			// Recursive dimensions need member, member key and parent key expressions; their
			// levels are not checked, so tableListForLevels stays empty and the table checks below
			// find nothing to report.
			if (deployment.equalsIgnoreCase(HIERDEPLOYMENT_RECURSIVE))
			    {
				// must have member expression, memberKey, parentKey.
				// no need to check members
				if (dimension.getMemberExpression() == null)
				    {
					result = false;
					logCheckIntegrityMessage("CDC_RECURSIVEDIM_MISSING_MEMBEREXPRESSION",
							 new Object[]{ dimensionName });
				    }

				if (dimension.getMemberKey() == null)
				    {
					result = false;
					logCheckIntegrityMessage("CDC_RECURSIVEDIM_MISSING_MEMBERKEYEXPR",
							 new Object[]{ dimensionName });
				    }

				if (dimension.getParentKey() == null)
				    {
					result = false;
					logCheckIntegrityMessage("CDC_RECURSIVEDIM_MISSING_PARENTKEYEXPR",
							 new Object[]{ dimensionName });
				    }

			    }
			else
			    {
				// check all expressions used in "levels"
				if (false == checkIntegrityLevels(dimension, dimensionName, tableListForLevels))
				    {
					result = false;
				    }
			    }

			// verify that all referenced tables are joined in.
			// if no joins, verify that all levels reference the same table
			if (tableListForJoins.size() == 0)
			    {
				// Without joins every level table must match the first one seen; with levels on
				// STORE, STORE and REGION, one message is logged for REGION.
				String tableName = null;
				for (int k=0; k<tableListForLevels.size(); k++)
				    {
					String tableName2 = (String)tableListForLevels.get(k);
					if (tableName == null)
					    {
						tableName = tableName2;
					    }
					else if (! StringValue.equalsIgnoreCase(tableName2, tableName))
					    {
						result = false;
						logCheckIntegrityMessage("CDC_LEVEL_TABLE_NOT_JOINED",
							       new Object[]{ dimensionName, tableName2 });
					    }
				    }
			    }

			// if joins exist, verify that all tables are joined in.
			if (tableListForJoins.size() > 0)
			    {
				// With joins, each level table must appear among the tables referenced by the
				// joins, compared through StringValue.equalsIgnoreCase.
				for (int k=0; k<tableListForLevels.size(); k++)
				    {
					String tableName = (String)tableListForLevels.get(k);
					boolean tableFound = false;
					for (int j=0; j<tableListForJoins.size(); j++)
					    {
						if (StringValue.equalsIgnoreCase(tableName,
										 (String)tableListForJoins.get(j)))
						    {
							tableFound = true;
							break;
						    }
					    }
					if (!tableFound)
					    {
						result = false;
						logCheckIntegrityMessage("CDC_LEVEL_TABLE_NOT_JOINED",
						   new Object[] { dimensionName, tableName });
					    }
				    }
			    }

			// if no fact join exists, verify that level tables
			// reference the fact table only.
			if ((factJoin == null
			     || factJoin.getExpression() == null))
			    {
				// A fact join with columns but no expression text counts as absent here, and each
				// level table that differs from the fact table name then gets a message, for
				// example STORE against SALES.
				String factTableName = getMeasureTableName();
				if (factTableName != null)
				    {
					for (int k=0; k<tableListForLevels.size(); k++)
					    {
						String tableName = (String)tableListForLevels.get(k);
						if (tableName != null && !StringValue.equalsIgnoreCase(tableName, factTableName))
						    {
							result = false;
							logCheckIntegrityMessage("CDC_DIMENSION_NO_FACT_JOIN",
								new Object[]{ dimensionName });
						    }
					    }
				    }
			    }
		    }
	    }
	return result;
    }

    /**
     * Checks every level of a non-recursive dimension and appends the tables its expressions, keys
     * and attributes reference to tableList.
     */
    private boolean checkIntegrityLevels(Dimension dimension, String dimensionName, List tableList)
    {
	boolean result = true;
	// check levels
	int numLevels = dimension.getNumLevels();
	// One level means only the synthetic level 0 exists, so no user levels are defined.
	if (numLevels <= 1)
	    {
		result = false;

		logCheckIntegrityMessage("CDC_NO_LEVELS", new Object[] { dimensionName });
	    }
	// Starts at TIME_UNDEFINED so the first concrete time unit never fails the order check.
	int prev_levelType = LEVEL_TIME_UNDEFINED;
	boolean isTimeDimension = false;
	for (int levelIndex=0; levelIndex<numLevels; levelIndex++)
	    {
		Level level = dimension.getLevel(levelIndex);
		if (level == null)
		    {
			result = false;
			logCheckIntegrityMessage("CDC_MISSING_LEVEL",
					 new Object[]{ Integer.toString(levelIndex) , dimensionName  });
		    }
		else
		    {
			String levelName = level.getLevelName();
			if (levelName == null || levelName.length() == 0
			    || StringValue.trimTrailing(levelName).length() == 0)
			    {
				levelName = Integer.toString(levelIndex);
				result = false;
				logCheckIntegrityMessage("CDC_LEVEL_NAME_NOT_SET", 
						 new Object[] {levelName , dimensionName } );
			    }

			// Level 0 is checked only for presence and name; types, expressions, keys and
			// attributes apply from slot 1 on.
			if (levelIndex > 0) // don't check for dimension's "all" level
			    {
				int levelType = level.getLevelTypeInt(dimension);
				// Level 1 decides the kind of dimension: a code above LEVEL_TIME, meaning
				// TIME_UNDEFINED or a unit such as TIME_YEARS, makes it a time dimension.
				if (levelIndex == 1)
				    {
					if (levelType > LEVEL_TIME)
					    {
						isTimeDimension = true;
					    }
					else
					    {
						isTimeDimension = false;
					    }
				    }

				if (! isTimeDimension)
				    {
					// In a non-time dimension any time-specific code, TIME_UNDEFINED and above, is
					// a violation; UNKNOWN, REGULAR and TIME are allowed.
					if (level.getLevelTypeInt(dimension) >= LEVEL_TIME_UNDEFINED)
					    {
						result = false;
						logCheckIntegrityMessage("CDC_LEVELTYPE_CONSTRAINT_VIOLATION",
									 new Object[]{ levelName });
					    }
				    }
				else
				    {
					// In a time dimension every user level must carry a code of TIME_UNDEFINED or
					// higher.
					if (level.getLevelTypeInt(dimension) < LEVEL_TIME_UNDEFINED)
					    {
						result = false;
						logCheckIntegrityMessage("CDC_LEVELTYPE_CONSTRAINT_VIOLATION",
									 new Object[]{ levelName});
					    }

					// Concrete units must get strictly finer level by level: YEARS (4), MONTHS
					// (7), QUARTERS (6) fails at QUARTERS because 7 >= 6; TIME_UNDEFINED levels
					// are skipped and do not reset the previous unit.
					if (levelType > LEVEL_TIME_UNDEFINED)
					    {
						if (prev_levelType > LEVEL_TIME_UNDEFINED)
						    {
							if (prev_levelType >= levelType)
							    {
								result = false;
								logCheckIntegrityMessage("CDC_LEVELTYPE_CONSTRAINT_VIOLATION",
									 new Object[] {levelName});
							    }
						    }
						prev_levelType = levelType;
					    }
				    }

				// check all expressions used in the level
				Expression levelExpr = level.getExpression();
				if (levelExpr == null)
				    {
					result = false;
					logCheckIntegrityMessage("CDC_DIMLEVEL_MISSING_EXPRESSION",
						 new Object[] {levelName, dimensionName });
				    }
				else
				    {
					if (false == checkIntegrityExpression(levelExpr, levelName, tableList))
					    {
						result = false;
					    }
				    }

				// a level must have level keys defined
				int numLevelKeys = level.getNumLevelKeys();
				// A user level needs at least one level key, and each key is then checked like any
				// other expression.
				if (numLevelKeys < 1)
				    {
					logCheckIntegrityMessage("CDC_LEVEL_NO_LEVEL_KEYS", new Object[] { levelName  , dimensionName });
					result = false;
				    }
				// verify each level key
				for (int keyIndex=0; keyIndex<numLevelKeys; keyIndex++)
				    {
					Expression expression = level.getLevelKey(keyIndex);
					if (expression == null)
					    {
						result = false;
						logCheckIntegrityMessage("CDC_LEVEL_MISSING_LEVEL_KEY",
							 new Object[] {Integer.toString(keyIndex), levelName, dimensionName});
					    }
					else 
					    {
						if (false == checkIntegrityExpression(expression, levelName, tableList))
						    {
							result = false;
						    }
					    }
				    }

				// check all expressions used in level attributes
				LevelAttribute[] levelAttributes = level.getAttributes();
				// Attributes need a non-blank name and an expression; an unnamed attribute is
				// reported by its index.
				if (levelAttributes != null)
				    {
					for (int iAttribute=0; iAttribute<levelAttributes.length; iAttribute++)
					    {
						LevelAttribute levelAttribute = levelAttributes[iAttribute];
						if (levelAttribute == null)
						    {
							result = false;
							logCheckIntegrityMessage("CDC_MISSING_LEVEL_ATTR",
								new Object[] { Integer.toString(iAttribute), levelName , dimensionName  });
						    }
						else
						    {
							String attrName = levelAttribute.getName();
							if (attrName == null || attrName.length() == 0
							    || StringValue.trimTrailing(attrName).length() == 0)
							    {
								attrName = Integer.toString(iAttribute);
								result = false;
								logCheckIntegrityMessage("CDC_DIMLEVELATTR_NAME_NOT_SET",
								   new Object[] { attrName, levelName , dimensionName });
							    }

							Expression expression = levelAttribute.getExpression();
							if (expression == null)
							    {
								result = false;
								logCheckIntegrityMessage("CDC_DIMLEVELATTR_MISSING_EXPRESSION",
								     new Object[] { attrName , levelName , dimensionName  });
							    }
							else
							    {
								if (false == checkIntegrityExpression(expression, attrName, tableList))
								    {
									result = false;
								    }
							    }
						    }
					    }
				    }
			    }
		    }

	    }
	return result;
    }

    /**
     * Reports a missing expression text and any column without table or column name, and appends
     * each non-empty table name to tableList; msgArg1 names the owner in the messages.
     */
    private boolean checkIntegrityExpression(Expression expression, String msgArg1, List tableList)
    {
	boolean result = true;
	String expr = expression.getExpression();
	if (expr == null || expr.length() == 0)
	    {
		result = false;
		logCheckIntegrityMessage("CDC_EXPRESSION_EXPR_NOT_SET",
					 new Object[] { msgArg1 });
	    }

	TableColumn[] tableColumns = expression.getColumns();
	// A null column array is treated as an empty one.
	if (tableColumns == null)
	    tableColumns = new TableColumn[0];

	for (int i=0; i<tableColumns.length; i++)
	    {
		TableColumn tableColumn = tableColumns[i];
		String tableName = tableColumn.getTable();
		if (tableName == null || tableName.length() == 0)
		    {
			result = false;
			logCheckIntegrityMessage("CDC_EXPRESSION_TABLE_NOT_SET",
						 new Object[] { new Integer(i) , msgArg1 } );
		    }
		else
		    {
			// Duplicates are kept, which the join check relies on when it counts references.
			tableList.add(tableName);
		    }

		String columnName = tableColumn.getColumn();
		if (columnName == null || columnName.length() == 0)
		    {
			result = false;
			logCheckIntegrityMessage("CDC_EXPRESSION_COLUMN_NOT_SET",
					 new Object[] { new Integer(i) , msgArg1 } );
		    }
	    }
	return result;
    }

    /**
     * Formats the message through CubeMessage, adds it to the caller's list when one was given,
     * and also logs it with code 2 when a repository instance is available.
     */
    private void logCheckIntegrityMessage(String msgCat, Object[] msgArgs)
    {
	//specify default arguments to be an empty but instantiated array so
	//we don't have to check for null anywhere else.
	if (null == msgArgs)
	    msgArgs = new Object[] { };

	String msg = CubeMessage.getFormattedString(msgCat, msgArgs);
	if (checkMessageStrings != null)
	    {
		checkMessageStrings.add(msg);
	    }
	ICubeRepository icr = CubeRepositoryFactory.instance();
	if (icr != null)
	    icr.logMessage(2, msg);
    }

    /**
     * Saves the properties to the given properties file.
     */
    public synchronized void saveCubeDefinitionInPropertiesFile(File propertiesFile) throws IOException
    {
        // A null file is ignored without error.
        if (null == propertiesFile)
            return;

        // The stream opens the file before any entry is copied and is closed in the finally block
        // even when storing fails.
        FileOutputStream fos = new FileOutputStream(propertiesFile);
        try {
            Properties props = new Properties();
            // Properties is a Hashtable, so a null key or value in the map would throw
            // NullPointerException while copying.
            Map pmap = mProperties.getImmutableMap();
            Iterator it = pmap.entrySet().iterator();
            while (it.hasNext())
	        {
		    Map.Entry entry = (Map.Entry)it.next();
		    props.put(entry.getKey(), entry.getValue());
	        }
            // Properties.store writes the text as a comment line at the top of the file before the
            // entries.
            props.store(fos, "/* add default member information */");
        } finally {
            fos.close();
        }
    }

    // For dimensions whose levels have no level keys, derive the keys from the
    // expressions of the levels up to and including that level.
    private void checkForLevelKeys() {
	// Runs during migration on a definition built without a version check; each dimension whose
	// levels gained keys is written back into the cube map.
	for (int dimNum = 0; dimNum < getNumDimensions(); dimNum++) {
	    boolean dimensionChanged = false;
	    Dimension dimension = getDimension(dimNum);
	    int numLevels = dimension.getNumLevels();
	    // Every dimension has at least the synthetic level 0, so the array size is never negative;
	    // levels[k] holds slot k+1.
	    Level[] levels = new Level[numLevels - 1];
	    for (int levelNum = 1; levelNum < numLevels; levelNum++) {
		levels[levelNum - 1] = dimension.getLevel(levelNum);
		int numLevelKeys = levels[levelNum - 1].getNumLevelKeys();
		assert numLevelKeys >= 0;
		if (numLevelKeys == 0) {
		    boolean allExpressionsFound = true;
		    // A level in slot 3 without keys gets the expressions of slots 1, 2 and 3 as its keys,
		    // in that order; if one is missing, the loop stops and the level is not written back,
		    // though keys already added stay on the in-memory object.
		    for (int k = 0; k < levelNum; k++) {
			Expression expression = levels[k].getExpression();
			if (expression == null) {
			    allExpressionsFound = false;
			    break;
			}
			levels[levelNum - 1].addLevelKey(expression);
		    }
		    if (allExpressionsFound) {
			try {
			    // The dimension's own update runs its duplicate-name check, and a CubeException
			    // leaves that level unchanged without stopping the loop.
			    dimension.updateLevel(levels[levelNum - 1], levelNum);
			    dimensionChanged = true;
			} catch (CubeException exception) {
			}
		    }
		}
	    }
	    // The dimension is copied back only when at least one level changed; the cube's duplicate
	    // check skips its own slot, so its unchanged name passes.
	    if (dimensionChanged) {
		try {
		    updateDimension(dimension, dimNum);
		} catch (CubeException exception) {
		}
	    }
	}
    }

    //######################################################################
    public static class Measure {
	/**
	 * Holds the measure's keys without the "Measure<n>." prefix; addMeasure and
	 * updateMeasureColumn copy this map into the cube.
	 */
	CubePropertyMap mPm;
	int mNumTableColumns;

	public Measure() {
	    mPm = new CubePropertyMap();
	    mNumTableColumns = 0;
	}

	public Measure(CubePropertyMap pm) {
	    this.mPm = pm;
	    mNumTableColumns = mPm.getPropertyAsInt(PROP_NUMTABLECOLS, 0);
	}

	/**
	 * Uses an empty prefix, so the keys are "Expression", "Expression.NumExpressions" and the
	 * numbered column pairs.
	 */
	public void setExpression(String exp, TableColumn[] tableColumns) {
	    addExpression(mPm, "", exp, tableColumns);
	}

	public void updateExpression(Expression exp) {
	    // Clears every key starting with "Expression", column pairs included, so a shorter column
	    // list leaves no old entries behind.
	    mPm.removeWithPrefix(PROP_EXPRESSION);
	    setExpression(exp.getExpression(), exp.getColumns());
	}

	public void setMeasureName(String mName) {
	    mPm.put(PROP_MEASURENAME, mName);
	}

	public String getMeasureName() {
	    return mPm.getProperty(PROP_MEASURENAME);
	}

	/**
	 * Derives the aggregation from the start of the expression text: "avg(sales)" becomes
	 * "AVG(SALES)" and yields AVG, while "sales * 2" matches no prefix and yields SUM.
	 */
	public String getAggrType() {
	    // A fixed US locale keeps the uppercase conversion independent of the default locale.
	    String com = UCharacter.toUpperCase(ULocale.US, getExpression().getExpression());
	    String type = "SUM";
	    if(com.startsWith("MIN")) {
		type = "MIN";
	    } else if(com.startsWith("MAX")) {
		type = "MAX";
	    } else if(com.startsWith("COUNT")) {
		type = "COUNT";
	    } else if(com.startsWith("AVG")) {
		type = "AVG";
	    } else if(com.startsWith("SUM")){
		type = "SUM";
	    } 
	    return type;
	}

	public Expression getExpression() {
	    return buildExpression(mPm, "");
	}

	//methods to be used by CubeDefinition
	public CubePropertyMap getPropertyMap() {
	    return mPm;
	}

    }	

    //########Dimension Class#########################################################
    public static class Dimension {
	/**
	 * Holds the dimension's keys without the "Dimension<n>." prefix; the cube copies it back with
	 * addDimension or updateDimension.
	 */
	CubePropertyMap mPm;
	/**
	 * Cached counts read from the map; numLevels includes the synthetic level 0.
	 */
	int numLevels = 0;
	int numJoins = 0;
	int mNumMemberAttributes = 0;
	int mNumMemberOrderExpressions = 0;

	/**
	 * A new dimension gets level 0 at once, named with the still missing dimension name until
	 * setDimensionName renames it.
	 */
	public Dimension() {
	    mPm = new CubePropertyMap();
	    initLevelZero();
	}

	/**
	 * Adds the synthetic level 0 only when no level exists, without writing NumLevels, so that key
	 * first appears when addLevel runs.
	 */
	private void initLevelZero() {
	    if(numLevels == 0)
		{		
		    Level level = new Level();
		    level.setLevelName(getDimensionName());
		    mPm.putPropertyMapWithPrefix(PROP_LEVEL_PREFIX + numLevels + ".", level.getPropertyMap());
		    numLevels++;
		}
	}

	/**
	 * Replaces level 0 with a fresh level named after the dimension, dropping any other keys it
	 * held.
	 */
	private void updateLevelZero(){
	    String prefix = PROP_LEVEL_PREFIX + 0 + ".";
	    mPm.removeWithPrefix(prefix);
	    Level level = new Level();
	    level.setLevelName(getDimensionName());
	    mPm.putPropertyMapWithPrefix(prefix, level.getPropertyMap());
	}

	/**
	 * Reads the counts from the map and adds level 0 when NumLevels is missing or 0; any exception
	 * is swallowed and leaves the counts read so far.
	 */
	public Dimension(CubePropertyMap pm) {
	    this.mPm = pm;
	    try 
		{
		    numLevels = this.mPm.getPropertyAsInt(PROP_NUMLEVELS, 0);
		    initLevelZero();

		    numJoins = this.mPm.getPropertyAsInt(PROP_NUMJOINS, 0);
		    mNumMemberOrderExpressions = this.mPm.getPropertyAsInt(
									   PROP_NUMMEMBERORDEREXPRESSIONS, 0);
		    mNumMemberAttributes = this.mPm.getPropertyAsInt(PROP_NUMMEMBERATTRIBUTES, 0);
		} catch (Exception e) {
		}		
	}

	public void setDimensionName(String dimName) {
	    mPm.put(PROP_DIMENSIONNAME, dimName);
	    // Level 0 carries the dimension's name, so renaming the dimension rewrites it.
	    updateLevelZero();
	}

	public void setHasAllLevel(boolean hasAllLevel)
	{
	    mPm.put(PROP_HAS_ALL_LEVEL, hasAllLevel);
	}

	public void setAllMemberName(String allMemberName)
	{
	    mPm.put(PROP_ALL_MEMBER_NAME, allMemberName);			
	}

	public void setDimensionDesc(String dimDesc) {
	    mPm.put(PROP_DIMENSIONDESC, dimDesc);
	}

	public void setGenQuery(String genQuery) {
	    //intentionally does nothing
	}

	public void setUseDefaultSQL(boolean b) {
	    //intentionally does nothing
	}

	public String getDimensionName() {
	    return mPm.getProperty(PROP_DIMENSIONNAME);
	}

	public boolean getHasAllLevel()
	{
	    // Defaults to true when no value is stored.
	    return mPm.getPropertyAsBoolean(PROP_HAS_ALL_LEVEL, true);
	}

	public String getAllMemberName()
	{
	    return mPm.getProperty(PROP_ALL_MEMBER_NAME);			
	}

	public String getDimensionDesc() {
	    return mPm.getProperty(PROP_DIMENSIONDESC);
	}

	/**
	 * Always returns null, and getUseDefaultSQL always returns false.
	 */
	public String getGenQuery() {
	    return null;
	}

	public boolean getUseDefaultSQL() {
	    return false;
	}

	public int getNumLevels() {
	    return numLevels;
	}

	/**
	 * Appends a user level: its name is checked against every user level but not level 0, and the
	 * first level added goes to slot 1 with generation 0.
	 */
	public void addLevel(Level level) throws CubeException {
	    String lvlName1 = level.getLevelName();
	    String lvlList[] = getLevelList();
	    for(int i = 0; i < lvlList.length; i++) {
		if (StringValue.equalsIgnoreCase(level.getLevelName(),lvlList[i])) {
		    throw new CubeException.DuplicateLevelNameException(lvlName1);
		}
	    }
	    level.setGenerationNumber(numLevels - 1);   
	    mPm.putPropertyMapWithPrefix(PROP_LEVEL_PREFIX + numLevels + ".", level.getPropertyMap());
	    numLevels++;
	    mPm.put(PROP_NUMLEVELS, numLevels);
	}

	public Level getLevel(int levelNum) {
	    if (levelNum == -1)
                return new Level(mPm.getPropertyPrefixSet(PROP_LEVEL_PREFIX+levelNum+"."));
            else if (levelNum < 0 || levelNum >= numLevels)
		return null;
	    // Slots outside 0 to numLevels-1 give null, except -1, which still reads the keys under
	    // "Level-1.".
	    return new Level(mPm.getPropertyPrefixSet(PROP_LEVEL_PREFIX+levelNum+"."));
	}

	public String[] getLevelList() {
	    return getLevelList(false);
	}

	/**
	 * With includeAll false, slot 0 is skipped: four levels give the three names from slots 1 to
	 * 3.
	 */
	private String[] getLevelList(boolean includeAll) {
	    String names[];
	    int start = 0;
	    if(numLevels == 0) {
		names = new String[0];
	    }
	    else {
		if (includeAll)
		    names = new String[numLevels];
		else {
		    names = new String[numLevels - 1];
		    start = 1;
		}
	    }
	    for(int i = start; i < numLevels; i++) {
		names[i - start] = 
		    mPm.getProperty(PROP_LEVEL_PREFIX + i + '.' + PROP_LEVELNAME);
	    }
	    return names;
	}

	public int getNumJoins() {
	    return numJoins;
	}

	/**
	 * Writes the join under "Join<n>." as LeftTable, RightTable and the expression keys, then
	 * raises NumJoins.
	 */
	public void addJoin(String expression, String leftTable, String rightTable,
			    TableColumn tableColumns[]) {
	    String prefix = PROP_JOIN + numJoins + '.';
	    mPm.put(prefix + PROP_LEFTTABLE, leftTable);

	    mPm.put(prefix + PROP_RIGHTTABLE, rightTable);

	    addExpression(mPm, prefix, expression, tableColumns);
	    numJoins++;
	    mPm.put(PROP_NUMJOINS, numJoins);
	}

	/**
	 * Builds a new array on every call; a slot without expression text gets a null expression.
	 */
	public DimensionJoin[] getJoins() {
	    DimensionJoin[] joins = new DimensionJoin[numJoins];
	    for (int i = 0; i < numJoins; i++) {
		String prefix = PROP_JOIN + i + '.';
		Expression expr = buildExpression(mPm, prefix);
		String leftTable = mPm.getProperty(prefix + PROP_LEFTTABLE);
		String rightTable = mPm.getProperty(prefix + PROP_RIGHTTABLE);
		joins[i] = new DimensionJoin(leftTable, rightTable, expr);				
	    }
	    return joins;
	}

	public CubePropertyMap getPropertyMap() {
	    return mPm;
	}

	/**
	 * Stored under "factjoin.", kept separate from the numbered joins.
	 */
	public void setFactJoin(String expression, TableColumn[] columns) {
	    addExpression(mPm, PROP_FACTJOIN + '.', expression, columns);
	}

	public Expression getFactJoin() {
	    return buildExpression(mPm, PROP_FACTJOIN + '.');
	}

	public void removeFactJoin() {
	    mPm.removeWithPrefix(PROP_FACTJOIN + '.');
	}

	/**
	 * Same shifting scheme as the outer removeLevel but on this dimension's own map: later levels
	 * move up one slot without the duplicate check, then the last slot is dropped.
	 */
	public void removeLevel(int n) {
	    if(n < 0)
		return;

	    for(int i = n + 1; i < numLevels; i++) {
		Level level = getLevel(i);
		if(level != null) {
		    try {
			updateLevel(level, i - 1, false);
		    } catch(CubeException exception) {
		    }
		}
	    }
	    removeLastLevel();
	}

	private void removeLastLevel() {
	    if(numLevels > 0) {
		numLevels--;
		String prefix = PROP_LEVEL_PREFIX + numLevels + '.';
		mPm.removeWithPrefix(prefix);
		mPm.put(PROP_NUMLEVELS, numLevels);
	    }
	}

	public void updateLevel(Level level, int levelNum) throws CubeException {
	    updateLevel(level, levelNum, true);
	}

	/**
	 * The duplicate check skips slot levelNum because list index i stands for slot i+1; the
	 * generation is reset to levelNum - 1 before the copy.
	 */
	private void updateLevel(Level level, int levelNum, boolean check) throws CubeException {
	    String levelName1 = level.getLevelName();
	    if (check)
		{
		    String lvlList[] = getLevelList();
		    for(int i = 0; i < lvlList.length; i++)
			{
			    if (i+1 != levelNum && StringValue.equalsIgnoreCase(levelName1,lvlList[i]))
				throw new CubeException.DuplicateLevelNameException(levelName1);
			}
		}

	    String prefix = PROP_LEVEL_PREFIX + levelNum + '.';
	    mPm.removeWithPrefix(prefix);
	    level.setGenerationNumber(levelNum - 1);
	    mPm.putPropertyMapWithPrefix(prefix, level.getPropertyMap());
	}

	/**
	 * Moves each later join down one slot and drops the last; getJoins is rebuilt each pass and
	 * slot i is read before anything writes to it.
	 */
	public void removeJoin(int n) {
	    if(n < 0)
		return;

	    for(int i = n + 1; i < numJoins; i++) {
		DimensionJoin join = getJoins()[i];
		if(join != null) {
		    updateJoin(join, i - 1);
		}
	    }
	    removeLastJoin();
	}

	private void removeLastJoin() {
	    if(numJoins > 0) {
		numJoins--;
		String prefix = PROP_JOIN + numJoins + '.';
		mPm.removeWithPrefix(prefix);
		mPm.put(PROP_NUMJOINS, numJoins);
	    }
	}

	public void updateJoin(final String expression, String leftTable, String rightTable,
			       TableColumn[] tableColumns, int n) {
	    DimensionJoin dimensionJoinInfo = new DimensionJoin(leftTable, rightTable,
								new Expression(expression, tableColumns));
	    updateJoin(dimensionJoinInfo, n);
	}

	/**
	 * Clears the slot, then writes both tables and the expression; the join must carry a non-null
	 * expression.
	 */
	void updateJoin(DimensionJoin dimensionJoinInfo, int n) {
	    String expressionPrefix = PROP_JOIN + n + '.';
	    mPm.removeWithPrefix(expressionPrefix);
	    mPm.put(expressionPrefix + PROP_LEFTTABLE, dimensionJoinInfo
		    .getLeftTable());
	    mPm.put(expressionPrefix + PROP_RIGHTTABLE, dimensionJoinInfo
		    .getRightTable());
	    Expression groupExpression = dimensionJoinInfo.getExpression();
	    addExpression(mPm, expressionPrefix, groupExpression.getExpression(),
			  groupExpression.getColumns());
	}

	public void setHierarchyType(String hierarchyType) {
	    mPm.put(PROP_HIERARCHYTYPE, hierarchyType);
	}

	public String getHierarchyType() {
	    // Hierarchy type defaults to balanced, dimension type to regular and deployment to
	    // standard.
	    return mPm.getProperty(PROP_HIERARCHYTYPE,HIERYTYPE_BALANCED);
	}

	public void setDimensionType(String dimensionType) {
	    mPm.put(PROP_DIMENSIONTYPE, dimensionType);
	}

	public String getDimensionType() {
	    return mPm.getProperty(PROP_DIMENSIONTYPE,DIMTYPE_REGULAR);
	}

	public void setHierarchyDeployment(String hierarchyDeployment) {
	    mPm.put(PROP_HIERARCHYDEPLOYMENT, hierarchyDeployment);
	}

	public String getHierarchyDeployment() {
	    return mPm.getProperty(PROP_HIERARCHYDEPLOYMENT, HIERDEPLOYMENT_STANDARD);
	}	

	/**
	 * Reads the value setDimensionDefaultMember stores inside this dimension's prefix, the empty
	 * string when none.
	 */
	public String getDefaultMember() {
	    return mPm.getProperty(PROP_DEFAULTMEMBER, "");
	}

	public Expression getMemberKey() {
	    // The trailing dots keep "Member." from matching "MemberKey." or "MemberAttribute0.", so
	    // removing the member expression leaves the keys, order expressions and attributes alone.
	    return buildExpression(mPm, PROP_MEMBERKEY + '.');
	}

	public void setMemberKey(String expression, TableColumn[] columns) {
	    addExpression(mPm, PROP_MEMBERKEY + '.', expression, columns);
	}

	public void removeMemberKey() {
	    mPm.removeWithPrefix(PROP_MEMBERKEY + '.');
	}

	public Expression getParentKey() {
	    return buildExpression(mPm, PROP_PARENTKEY + '.');
	}

	public void setParentKey(String expression, TableColumn[] columns) {
	    addExpression(mPm, PROP_PARENTKEY + '.', expression, columns);
	}

	public void removeParentKey() {
	    mPm.removeWithPrefix(PROP_PARENTKEY + '.');
	}

	public Expression getMemberExpression() {
	    return buildExpression(mPm, PROP_MEMBER + '.');
	}

	public void setMemberExpression(String expression, TableColumn[] columns) {
	    addExpression(mPm, PROP_MEMBER + '.', expression, columns);
	}

	public void removeMemberExpression() {
	    mPm.removeWithPrefix(PROP_MEMBER + '.');
	}

	public int getNumMemberOrderExpressions() {
	    return mNumMemberOrderExpressions;
	}

	public OrderExpression getMemberOrderExpression(int index) {
	    return buildOrderExpression(mPm, PROP_MEMBERORDEREXPRESSION + index + '.');
	}

	/**
	 * Appended under "MemberOrderExpression<n>." together with its direction, then the count is
	 * raised.
	 */
	public void addMemberOrderExpression(String expression, TableColumn[] columns, String order) {
	    addOrderExpression(mPm, PROP_MEMBERORDEREXPRESSION + mNumMemberOrderExpressions + '.',
			       expression, columns, order);

	    mNumMemberOrderExpressions++;
	    mPm.put(PROP_NUMMEMBERORDEREXPRESSIONS, mNumMemberOrderExpressions);
	}

	/**
	 * Writes the slot without changing the count; removeMemberOrderExpression uses it to shift
	 * entries down.
	 */
	public void updateMemberOrderExpression(String expression, TableColumn[] columns,
						int index, String order) {
	    addOrderExpression(mPm, PROP_MEMBERORDEREXPRESSION + index + '.',
			       expression, columns, order);
	}

	public void updateMemberOrderExpression(OrderExpression expression, int index) {
	    updateMemberOrderExpression(expression.getExpression(), expression.getColumns(),
					index, expression.getOrder());
	}

	public void removeMemberOrderExpression(int index) {
	    // Out-of-range indexes are ignored; later entries move down one slot before the last slot
	    // is dropped.
	    if(index >= 0 && index < mNumMemberOrderExpressions) {
		for(int i = index + 1; i < mNumMemberOrderExpressions; i++)
		    updateMemberOrderExpression(getMemberOrderExpression(i), i - 1);
		removeLastMemberOrderExpression();
	    }
	}

	public void removeLastMemberOrderExpression() {
	    if (mNumMemberOrderExpressions > 0) {
		mNumMemberOrderExpressions--;
		String prefix = PROP_MEMBERORDEREXPRESSION + mNumMemberOrderExpressions + '.';
		mPm.removeWithPrefix(prefix);
		mPm.put(PROP_NUMMEMBERORDEREXPRESSIONS,
			mNumMemberOrderExpressions);
	    }
	}

	public int getNumMemberAttributes() {
	    return mNumMemberAttributes;
	}

	/**
	 * Each attribute is rebuilt from "MemberAttribute<i>.Name" and the expression stored under the
	 * same prefix.
	 */
	public LevelAttribute[] getMemberAttributes() {
	    LevelAttribute[] levelAttributes = new LevelAttribute[getNumMemberAttributes()];
	    for (int i = 0; i < levelAttributes.length; i++) {
		String name = mPm.getProperty(PROP_MEMBERATTRIBUTE + i + '.'
					      + PROP_NAME);
		Expression expression = buildExpression(mPm,
							PROP_MEMBERATTRIBUTE + i + '.');
		levelAttributes[i] = new LevelAttribute(name, expression);
	    }
	    return levelAttributes;
	}

	public String[] getMemberAttributeList() {
	    int n = getNumMemberAttributes();
	    String[] memberAttributeNames = new String[n];
	    for (int i = 0; i < n; i++) {
		memberAttributeNames[i] = mPm
		    .getProperty(PROP_MEMBERATTRIBUTE + i + '.' + PROP_NAME);
	    }
	    return memberAttributeNames;
	}

	/**
	 * Names are compared through StringValue.equalsIgnoreCase against every member attribute, and
	 * DuplicateLevelAttrNameException is thrown before anything is written.
	 */
	public void addMemberAttribute(String name, String expression, TableColumn[] columns)
	    throws CubeException {
	    String memberAttributeList[] = getMemberAttributeList();
	    for(int i = 0; i < memberAttributeList.length; i++)
		if(StringValue.equalsIgnoreCase(name, memberAttributeList[i]))
		    throw new CubeException.DuplicateLevelAttrNameException(name);

	    mPm.put(PROP_MEMBERATTRIBUTE + mNumMemberAttributes + '.' + PROP_NAME, name);
	    addExpression(mPm, PROP_MEMBERATTRIBUTE + mNumMemberAttributes +'.'
			  + "", expression, columns);
	    mNumMemberAttributes++;
	    mPm.put(PROP_NUMMEMBERATTRIBUTES, mNumMemberAttributes);
	}

	/**
	 * Same shifting scheme as the other lists; a negative index is ignored and one past the end
	 * still drops the last attribute.
	 */
	public void removeMemberAttribute(int n) {
	    if(n < 0)
		return;
	    for(int i = n + 1; i < mNumMemberAttributes; i++) {
		LevelAttribute levelAttributeInfo = getMemberAttributes()[i];
		if(levelAttributeInfo != null) {
		    try {
			updateMemberAttribute(levelAttributeInfo, i - 1, false);
		    } catch(CubeException exception) {
		    }
		}
	    }
	    removeLastMemberAttribute();
	}

	private void removeLastMemberAttribute() {
	    if(mNumMemberAttributes > 0) {
		mNumMemberAttributes--;
		String prefix = PROP_MEMBERATTRIBUTE + mNumMemberAttributes + '.';
		mPm.removeWithPrefix(prefix);
		mPm.put(PROP_NUMMEMBERATTRIBUTES, mNumMemberAttributes);
	    }
	}

	public void updateMemberAttribute(String name, String expression,
					  TableColumn tableColumns[], int mNum) throws CubeException {
	    updateMemberAttribute(new LevelAttribute(name, new Expression(expression,
									  tableColumns)), mNum, true);
	}

	/**
	 * mBoolean turns the duplicate-name check on; the slot's own index is skipped, then the slot
	 * is cleared and rewritten.
	 */
	private void updateMemberAttribute(LevelAttribute levelAttributeInfo, int mNum,
					   boolean mBoolean) throws CubeException {
	    String levelName1 = levelAttributeInfo.getName();
	    if(mBoolean) {
		LevelAttribute levelAttributeInfos[] = getMemberAttributes();
		for(int i = 0; i < levelAttributeInfos.length; i++)
		    if(i != mNum && StringValue.equalsIgnoreCase(levelName1,
								 levelAttributeInfos[i].getName()))
			throw new CubeException.DuplicateLevelAttrNameException(levelName1);
	    }
	    String attributePrefix = PROP_MEMBERATTRIBUTE + mNum + '.';
	    mPm.removeWithPrefix(attributePrefix);
	    mPm.put(attributePrefix + PROP_NAME, levelName1);
	    addExpression(mPm, attributePrefix, levelAttributeInfo.getExpression().getExpression(),
			  levelAttributeInfo.getExpression().getColumns());
	}

	public void setDataMembersOption(String dataMembersOption) {
	    mPm.put(PROP_DATAMEMBERSOPTION, dataMembersOption);
	}

	public String getDataMembersOption() {
	    return mPm.getProperty(PROP_DATAMEMBERSOPTION, DATAMEMBERSOPTION_HIDDEN);
	}
    }

    //########Level Class#########################################################
    public static class Level implements Cloneable {
	/**
	 * Holds the level's keys without its "Dimension<n>.Level<m>." prefix; the cached counts drive
	 * add and remove, while the public count getters reread the map.
	 */
	CubePropertyMap mPm;
	int mNumAttributes;
	int mNumOrderExpressions;
	int mNumLevelKeys;

	/**
	 * Copies through a clone of the map, so counts are read again from the copied keys.
	 */
	public Object clone() throws CloneNotSupportedException {
	    return new Level((CubePropertyMap) mPm.clone());
	}

	public Level() {
	    mNumAttributes = 0;
	    mNumOrderExpressions = 0;
	    mNumLevelKeys = 0;
	    mPm = new CubePropertyMap();
	}

	/**
	 * The counts are read from the map; mNumLevelKeys comes from getNumLevelKeys, which reads the
	 * same key.
	 */
	public Level(CubePropertyMap pm) {
	    mNumAttributes = 0;
	    mNumOrderExpressions = 0;
	    mNumLevelKeys = 0;
	    this.mPm = pm;
	    mNumAttributes = this.mPm.getPropertyAsInt(PROP_NUMATTRIBUTES, 0);
	    mNumOrderExpressions = this.mPm.getPropertyAsInt(PROP_NUMORDEREXPRESSIONS, 0);
	    mNumLevelKeys = getNumLevelKeys();
	}

	public void setLevelName(String levelName) {
	    mPm.put(PROP_LEVELNAME, levelName);
	}

	/**
	 * Set by the add and update methods to slot minus one, so generation 0 is the first user
	 * level.
	 */
	protected void setGenerationNumber(int genNum) {
	    mPm.put(PROP_GENERATIONNUM, genNum);
	}

	public void setExpression(String exp, TableColumn[] tableColumns) {
	    addExpression(mPm, "", exp, tableColumns);
	}

	public Expression getExpression() {
	    return buildExpression(mPm, "");
	}

	public int getNumOrderExpressions() {
	    return mPm.getPropertyAsInt(PROP_NUMORDEREXPRESSIONS, 0);
	}

	public OrderExpression getOrderExpression(int mNum) {
	    return buildOrderExpression(mPm, PROP_ORDEREXPRESSION + mNum + '.');			
	}

	/**
	 * Appended under "orderexpr<n>." with its direction; the cached count decides the slot.
	 */
	public void addOrderExpression(String expr, TableColumn[] tableColumns, String order) {
	    CubeDefinition.addOrderExpression(mPm, PROP_ORDEREXPRESSION + mNumOrderExpressions + '.', 
			       expr, tableColumns, order);
	    mNumOrderExpressions++;
	    mPm.put(PROP_NUMORDEREXPRESSIONS, mNumOrderExpressions);
	}

	/**
	 * Clears the slot before writing, so no keys from a longer column list remain.
	 */
	public void updateOrderExpression(String expr, TableColumn[] tableColumns, 
					  int mNum, String order) {
	    String prefix = PROP_ORDEREXPRESSION + mNum + '.';
	    mPm.removeWithPrefix(prefix);
	    CubeDefinition.addOrderExpression(mPm, prefix, expr, tableColumns, order);
	}

	public void updateOrderExpression(OrderExpression orderExpression, int mNum) {
	    updateOrderExpression(orderExpression.getExpression(),
				  orderExpression.getColumns(), mNum, orderExpression.getOrder());
	}

	/**
	 * Out-of-range indexes are ignored; later entries move down one slot, then the last is
	 * dropped.
	 */
	public void removeOrderExpression(int mNum) {
	    if (mNum < 0 || mNum >= mNumOrderExpressions) return;
	    for (int i=mNum+1; i < mNumOrderExpressions; i++) {
		OrderExpression mSortInfo = getOrderExpression(i);
		updateOrderExpression(mSortInfo, i-1);
	    }
	    removeLastOrderExpression();
	}

	public void removeLastOrderExpression() {
	    if (mNumOrderExpressions > 0) {
		mNumOrderExpressions--;
		String prefix = PROP_ORDEREXPRESSION + mNumOrderExpressions + '.';
		mPm.removeWithPrefix(prefix);
		mPm.put(PROP_NUMORDEREXPRESSIONS, mNumOrderExpressions);
	    }
	}

	public int getNumLevelKeys() {
	    return mPm.getPropertyAsInt(PROP_NUMLEVELKEYS, 0);
	}

	public Expression getLevelKey(int mNum) {
	    return buildExpression(mPm, PROP_LEVELKEY + mNum + '.');			
	}

	/**
	 * Appended under "levelkey<n>."; checkForLevelKeys uses the Expression overload to copy level
	 * expressions in as keys.
	 */
	public void addLevelKey(String expr, TableColumn[] tableColumns) {
	    addExpression(mPm, PROP_LEVELKEY + mNumLevelKeys + '.', 
			  expr, tableColumns);
	    mNumLevelKeys++;
	    mPm.put(PROP_NUMLEVELKEYS, mNumLevelKeys);
	}

	public void addLevelKey(Expression expr){
	    addLevelKey(expr.getExpression(), expr.getColumns());
	}

	public void updateLevelKey(String expr, TableColumn[] tableColumns, 
				   int mNum) {
	    String prefix = PROP_LEVELKEY + mNum + '.';
	    mPm.removeWithPrefix(prefix);
	    addExpression(mPm, prefix, expr, tableColumns);
	}

	public void updateLevelKey(Expression levelKeyExpression, int mNum) {
	    updateLevelKey(levelKeyExpression.getExpression(),
			   levelKeyExpression.getColumns(), mNum);
	}

	/**
	 * Same shifting scheme as the order expressions, with an out-of-range index ignored.
	 */
	public void removeLevelKey(int mNum) {
	    if (mNum < 0 || mNum >= mNumLevelKeys) 
		return;
	    for (int i=mNum+1; i < mNumLevelKeys; i++) {
		Expression levelKeyExpression = getLevelKey(i);
		updateLevelKey(levelKeyExpression, i-1);
	    }
	    removeLastLevelKey();
	}

	public void removeLastLevelKey() {
	    if (mNumLevelKeys > 0) {
		mNumLevelKeys--;
		String prefix = PROP_LEVELKEY + mNumLevelKeys + '.';
		mPm.removeWithPrefix(prefix);
		mPm.put(PROP_NUMLEVELKEYS, mNumLevelKeys);
	    }
	}

	public String getLevelType() {
	    return getLevelType(null);
	}

	/**
	 * With no type stored, a level reads as REGULAR, or as TIME_UNDEFINED when the given dimension
	 * is a time dimension; a null dimension gives REGULAR.
	 */
	public String getLevelType(Dimension dim) {
	    String defaultLevelType = LevelTypeNames[1]; // REGULAR
	    if (dim != null) {
		if(dim.getDimensionType().equals(DIMTYPE_TIME))
		    defaultLevelType = LevelTypeNames[3]; // TIME_UNDEFINED
	    }

	    return mPm.getProperty(PROP_LEVELTYPE, defaultLevelType);
	}

	/**
	 * The code indexes LevelTypeNames directly, so values outside 0 to 12 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getLevelTypeName(int levelType) {
	    return LevelTypeNames[levelType];
	}

	/**
	 * The dimension must not be null; a missing type reads as UNKNOWN in a non-time dimension, and
	 * matching ignores case, so a stored "time_months" gives LEVEL_TIME_MONTHS (7) while an
	 * unknown string gives LEVEL_UNKNOWN.
	 */
	public int getLevelTypeInt(Dimension dim) {
	    String defaultLevelType = LevelTypeNames[0];
	    int levelType = LEVEL_UNKNOWN;

	    if (dim.getDimensionType().equals(DIMTYPE_TIME))
		defaultLevelType = LevelTypeNames[3]; // TIME_UNDEFINED

	    String strLevelType = mPm.getProperty(PROP_LEVELTYPE, defaultLevelType);
	    if (strLevelType.equalsIgnoreCase(LevelTypeNames[0]))
		levelType = LEVEL_UNKNOWN;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[1]))
		levelType = LEVEL_REGULAR;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[2]))
		levelType = LEVEL_TIME;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[3]))
		levelType = LEVEL_TIME_UNDEFINED;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[4]))
		levelType = LEVEL_TIME_YEARS;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[5]))
		levelType = LEVEL_TIME_HALF_YEARS;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[6]))
		levelType = LEVEL_TIME_QUARTERS;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[7]))
		levelType = LEVEL_TIME_MONTHS;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[8]))
		levelType = LEVEL_TIME_WEEKS;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[9]))
		levelType = LEVEL_TIME_DAYS;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[10]))
		levelType = LEVEL_TIME_HOURS;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[11]))
		levelType = LEVEL_TIME_MINUTES;
	    else if (strLevelType.equalsIgnoreCase(LevelTypeNames[12]))
		levelType = LEVEL_TIME_SECONDS;

	    return levelType;
	}

	public void setLevelType(String levelType) {
	    mPm.put(PROP_LEVELTYPE, levelType);
	}

	public int getGenerationNumber() {
	    // Returns -1 when no generation number is stored.
	    return mPm.getPropertyAsInt(PROP_GENERATIONNUM, -1);
	}

	public String getLevelName() {
	    return mPm.getProperty(PROP_LEVELNAME);
	}

	/**
	 * Names are compared through StringValue.equalsIgnoreCase; the attribute is written under
	 * "attribute<n>." with its name and expression.
	 */
	public void addAttribute(String attrName, String expr, TableColumn[] tableColumns)
	    throws CubeException {
	    String attrList[] = getAttributeList();
	    for(int i = 0; i < attrList.length; i++)
		if(StringValue.equalsIgnoreCase(attrName, attrList[i]))
		    throw new CubeException.DuplicateLevelAttrNameException(attrName);
	    mPm.put(PROP_LEVELATTRIBUTE  + mNumAttributes + '.' + PROP_NAME, attrName);
	    addExpression(mPm, PROP_LEVELATTRIBUTE + mNumAttributes + '.',
			  expr, tableColumns);
	    mNumAttributes++;
	    mPm.put(PROP_NUMATTRIBUTES, mNumAttributes);
	}

	public int getNumAttributes() {
	    return mPm.getPropertyAsInt(PROP_NUMATTRIBUTES, 0);
	}

	/**
	 * Rebuilds each attribute from "attribute<i>.Name" and the expression under the same prefix,
	 * using the count stored in the map.
	 */
	public LevelAttribute[] getAttributes() {
	    LevelAttribute[] levelAttrInfos = new LevelAttribute[getNumAttributes()];

	    for(int i = 0; i < levelAttrInfos.length; i++)
		{
		    String attrName = mPm.getProperty(PROP_LEVELATTRIBUTE + i + '.' + PROP_NAME);
		    Expression expr = buildExpression(mPm, PROP_LEVELATTRIBUTE + i + '.');
		    levelAttrInfos[i] = new LevelAttribute(attrName, expr);
		}

	    return levelAttrInfos;
	}	

	public String[] getAttributeList() {
	    int nAttrs = getNumAttributes();
	    String attrList[] = new String[nAttrs];
	    for(int i = 0; i < nAttrs; i++)
		attrList[i] = mPm.getProperty(PROP_LEVELATTRIBUTE + i + '.' +
					      PROP_NAME);

	    return attrList;
	}

	//methods to be used by CubeDefintion
	public CubePropertyMap getPropertyMap() {
	    return mPm;
	}	

	/**
	 * Same shifting scheme as the other lists, using the cached count; a negative index is
	 * ignored.
	 */
	public void removeAttribute(int mNum) {
	    if(mNum < 0)
		return;
	    for(int i = mNum + 1; i < mNumAttributes; i++) {
		LevelAttribute levelAttributeInfo = getAttributes()[i];
		if(levelAttributeInfo != null) {
		    try {
			updateAttribute(levelAttributeInfo, i - 1, false);
		    } catch(CubeException exception) {
		    }
		}
	    }
	    removeLastAttribute();
	}

	private void removeLastAttribute() {
	    if(mNumAttributes > 0) {
		mNumAttributes--;
		String prefix = PROP_LEVELATTRIBUTE + mNumAttributes + '.';
		mPm.removeWithPrefix(prefix);
		mPm.put(PROP_NUMATTRIBUTES, mNumAttributes);
	    }
	}

	public void updateAttribute(String name, String expression, TableColumn[]columns,int mNum)
	    throws CubeException {
	    LevelAttribute levelAttributeInfo = new LevelAttribute(name, new Expression(expression, columns));
	    updateAttribute(levelAttributeInfo, mNum, true);
	}

	/**
	 * check turns the duplicate-name test on and skips the attribute's own slot; the slot is then
	 * cleared and rewritten.
	 */
	private void updateAttribute(LevelAttribute levelAttributeInfo, int mNum, boolean check) 
	    throws CubeException {
	    String name = levelAttributeInfo.getName();
	    if(check) {
		LevelAttribute[] levelAttributeInfos = getAttributes();
		for(int i = 0; i < levelAttributeInfos.length; i++)
		    if(i != mNum && StringValue.equalsIgnoreCase(name, levelAttributeInfos[i].getName()))
			throw new CubeException.DuplicateLevelAttrNameException(name);
	    }

	    String attrPrefix = PROP_LEVELATTRIBUTE + mNum + '.';
	    mPm.removeWithPrefix(attrPrefix);
	    mPm.put(attrPrefix + PROP_NAME, name);
	    addExpression(mPm, attrPrefix, levelAttributeInfo.getExpression().getExpression(),
			  levelAttributeInfo.getExpression().getColumns());
	}		
    }


    /**
     * Expression text whose "{$$n}" placeholders refer to the 1-based entries of its column list.
     */
    public static class Expression 
    {
	private String mExpression;
	private TableColumn[] mColumns;

	/**
	 * Package-private, so outside code gets instances only through the getters of this class and
	 * OrderExpression.
	 */
	Expression(String expression, TableColumn[] columns) 
	{
	    mExpression = expression;
	    mColumns = columns;
	}

	public String getExpression() {
	    return mExpression;
	}

	public TableColumn[] getColumns() {
	    return mColumns;
	}

	//Replaces "{$$n}" references in the expression with appropriate 
	//values from mColumns and the given aliasMap. 
	//Valid references start with n=1,..
	public void substitute(StringBuffer buffer, Map aliasMap) {
	    Pattern pattern = Pattern.compile("\\{\\$\\$(\\d+)\\}");  //matches "{$$n}" for n = 1,..
	    Matcher matcher = pattern.matcher(mExpression);
	    while (matcher.find()) {
		// For "{$$1} = {$$2}" with columns (ID, SALES) and (ID, STORE) and aliases SALES to s and
		// STORE to t, the buffer receives "s.ID = t.ID".
		int columnIndex = Integer.parseInt(matcher.group(1)) - 1;
		// A reference outside the column list, such as {$$9} with two columns, is not replaced and
		// stays in the output as written, copied by the next appendReplacement or by appendTail.
		if (columnIndex >= 0 && columnIndex < mColumns.length) {
		    matcher.appendReplacement(buffer, (String) aliasMap.get(mColumns[columnIndex].getTable())
					      + '.' + mColumns[columnIndex].getColumn());
		}
	    }
	    matcher.appendTail(buffer);
	}

	/**
	 * Equal when the text matches and the column arrays match element by element in the same
	 * order.
	 */
	public boolean equals(Object obj)
	{
	    if (this == obj) return true;
	    if (!(obj instanceof Expression)) return false;
	    Expression otherExpr = (Expression)obj;
	    return mExpression.equals(otherExpr.mExpression)
		&& Arrays.equals(mColumns, otherExpr.mColumns);
	}

	public int hashCode()
	{
	    // Summing the column hashes keeps equal expressions at equal hash codes.
	    int result = mExpression.hashCode();
	    for (int i=0; i<mColumns.length; i++)
		result += mColumns[i].hashCode();
	    return result;
	}
    }

    /**
     * An expression with a sort direction, ORDER_ASC or ORDER_DESC.
     */
    public static class OrderExpression extends Expression 
    {
	public static final String ORDER_ASC = "asc";
	public static final String ORDER_DESC = "desc";          
	private String mOrder;

	public OrderExpression(String expression, TableColumn[] columns, String order) {
	    super(expression, columns);
	    mOrder = order;
	}

	public OrderExpression(Expression expr, String order) {
	    this(expr.getExpression(), expr.getColumns(), order);
	}

	public String getOrder() {
	    return mOrder;
	}

	//Uses substitute in Expression and appends " DESC" to buffer for descending order.
	public void substitute(StringBuffer buffer, Map aliasMap, boolean includeOrder) {
	    substitute(buffer, aliasMap);
	    // Only "desc", in any case, appends DESC; every other direction adds nothing.
	    if (includeOrder && mOrder.equalsIgnoreCase(ORDER_DESC)) 
		buffer.append(" " + "DESC");
	}
    }

    /**
     * Note the constructor order: column first, then table.
     */
    public static class TableColumn 
    {
	String mColumn;
	String mTable;

	public TableColumn(String column, String table) {
	    mColumn = column;
	    mTable = table;
	}

	public String getColumn() {
	    return mColumn;
	}

	public String getTable() {
	    return mTable;
	}

	/**
	 * Equal only when both column and table names match exactly.
	 */
	public boolean equals(Object obj)
	{
	    if (this == obj) return true;
	    if (!(obj instanceof TableColumn)) return false;
	    TableColumn other = (TableColumn)obj;
	    return mColumn.equals(other.mColumn)
		&& mTable.equals(other.mTable);
	}

	public int hashCode()
	{
	    return mColumn.hashCode() + mTable.hashCode();
	}
    }

    /**
     * A join between two tables plus the expression that joins them.
     */
    public static class DimensionJoin {
	String mLeftTable;
	String mRightTable;
	Expression mExpression;

	public DimensionJoin(String leftTable, String rightTable, Expression expression) {
	    this.mLeftTable = leftTable;
	    this.mRightTable = rightTable;
	    this.mExpression = expression;
	}

	public Expression getExpression() {
	    return mExpression;
	}

	public String getLeftTable() {
	    return mLeftTable;
	}

	public String getRightTable() {
	    return mRightTable;
	}
    }

    /**
     * A named expression, used for both level attributes and member attributes.
     */
    public static class LevelAttribute {
	private String mName;
	private Expression mExpression;

	LevelAttribute(String attrName, Expression mExpression) {
	    this.mName = attrName;
	    this.mExpression = mExpression;
	}

	public Expression getExpression() {
	    return mExpression;
	}

	public String getName() {
	    return mName;
	}
    }

    //########Predefined Properties##################################################
    //collect the values of all PROP_ string constants
    private static HashSet PredefinedProperties = new HashSet();
    static {
	// getDeclaredFields includes private fields, and this code runs inside the class itself, so
	// reading them needs no extra access.
	Field[] fields = CubeDefinition.class.getDeclaredFields();
	for (int i = 0; i < fields.length; ++i) {
	    Field f= fields[i];
	    int modifier= f.getModifiers();
	    // Only static final String fields named with the PROP_ prefix qualify;
	    // PROPERTY_FIELD_PREFIX itself does not, since its fifth character is 'E'; the key values,
	    // not the field names, go into the set.
	    if (Modifier.isStatic(modifier) && Modifier.isFinal(modifier)
		&& f.getType() == String.class && f.getName().startsWith(PROPERTY_FIELD_PREFIX)) {
		try {
		    String p = (String)f.get(null);
		    PredefinedProperties.add(p);
		} catch (IllegalAccessException ex) {
		}
	    }
	}
    }
}
