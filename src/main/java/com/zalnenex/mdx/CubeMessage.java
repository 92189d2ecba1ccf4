/*
 * Turns message ids into localized text from one resource bundle family and fills in their
 * arguments with ICU MessageFormat, returning placeholder text instead of throwing when a lookup
 * or format fails. The locale comes from static state shared by every caller. A locale set through
 * forceServerLocale wins; otherwise the server locale is fetched once from CubeRepositoryFactory
 * and cached. Lookups without an explicit locale use one default bundle built on first use, and
 * explicit-locale lookups go through a synchronized map keyed by ULocale. Every getFormattedString
 * overload funnels into the four-argument form, which calls getString and then
 * MessageFormat.format; getElapsedTimeString adds an h:mm:ss.nnn string as the last argument
 * first. Bracket-quoting helpers for identifiers and a date formatter sit alongside.
 */
package com.zalnenex.mdx;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.text.UTF16;
import com.ibm.icu.util.ULocale;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CubeMessage
{

   /**
    * Severity levels are plain ints that rise from 1 (debug) to 6 (error), so a caller can compare
    * them numerically to filter by importance.
    */
   public static final int SEV_DEBUG = 1;
   public static final int SEV_VERBOSE = 2;
   public static final int SEV_PERFORMANCE = 3;
   public static final int SEV_INFO = 4;
   public static final int SEV_WARNING = 5;
   public static final int SEV_ERROR = 6;

   /**
    * Base name passed to ResourceBundle.getBundle; the standard lookup appends locale suffixes to
    * it and falls back to less specific bundles when a locale-specific one is absent.
    */
   public static final String BUNDLE = "com.zalnenex.mdx.CubeMessageBundle";

   // Locale management (for message translation support):
   // By default, messages are looked up in the resource bundle for
   // the server locale, which is obtained from the repository.
   // A caller may instead pass a specific locale; the resource
   // bundle for that locale is then looked up and cached in a
   // map of resource bundles.

   private static HashMap mResourceBundles = null;
   /**
    * Filled on the first getString call that has no locale, using whatever server locale is in
    * effect at that moment; later forceServerLocale or unforceServerLocale calls do not replace
    * it.
    */
   private static ResourceBundle mDefaultResourceBundle = null; 
   
   // cached server locale, read once from the repository
   private static Locale mServerLocale = null;
   /**
    * Always assigned in the same step as mServerLocale and built from its toString form, for
    * example "en_US", so the two describe the same locale.
    */
   private static ULocale mServerULocale = null;
   // allow for forcing the locale -- useful when 
   // running in a non-server environment, like junit
   private static ULocale mForceServerULocale = null;
   /**
    * A non-null value here means forcing is on; both force fields are set together in
    * forceServerLocale and cleared together in unforceServerLocale.
    */
   private static Locale mForceServerLocale = null;

   /**
    * Each constant below is a key into the BUNDLE resource bundle; callers pass it to getString or
    * getFormattedString rather than writing the literal.
    */
   public static final String CDM_ADDMEMBER_TWO_ROOTS = "CDM_ADDMEMBER_TWO_ROOTS";
   public static final String CDM_ADDMEMBER_DUP_SYMBOL = "CDM_ADDMEMBER_DUP_SYMBOL";
   public static final String CDM_ADDMEMBER_DUP_SIBLINGNAME = "CDM_ADDMEMBER_DUP_SIBLINGNAME";
   public static final String CDM_ADDMEMBER_DUP_KEYS = "CDM_ADDMEMBER_DUP_KEYS";
   public static final String CDM_ADDSYMBOL_AMBIG_SYMBOL = "CDM_ADDSYMBOL_AMBIG_SYMBOL";
   public static final String CDM_NO_SUCH_MEMBER = "CDM_NO_SUCH_MEMBER";
   public static final String CDM_NULL_MEMBER = "CDM_NULL_MEMBER";
   public static final String CDM_DEFAULT_OR_CALC_MEMBER = "CDM_DEFAULT_OR_CALC_MEMBER";
   public static final String CDM_DEFAULT_ALL_LEVEL_NAME = "CDM_DEFAULT_ALL_LEVEL_NAME";
   public static final String CDM_DEFAULT_ALL_MEMBER_PREFIX = "CDM_DEFAULT_ALL_MEMBER_PREFIX";
   public static final String CDM_DEFAULT_RECURSIVE_LEVEL_PREFIX = "CDM_DEFAULT_RECURSIVE_LEVEL_PREFIX";
   public static final String CDM_DATAMEMBER_SUFFIX = "CDM_DATAMEMBER_SUFFIX";

   /**
    * For most constants the string value equals the constant name, so the name is also the key
    * found in the bundle.
    */
   public static final String CDM_DB2UDB_STRING_DATA_TOO_LONG = "CDM_DB2UDB_STRING_DATA_TOO_LONG";
   public static final String CDM_CREATE_FILE_DIMENSION = "CDM_CREATE_FILE_DIMENSION";
   public static final String CDM_IOERROR_FLUSHING_DIMENSION = "CDM_IOERROR_FLUSHING_DIMENSION";
   public static final String CDM_FILENOTFOUND_DIMENSION = "CDM_FILENOTFOUND_DIMENSION";
   public static final String CDM_IOERROR_READING_DIMENSION = "CDM_IOERROR_READING_DIMENSION";
   public static final String CDM_MEMBERCACHE_INTERNAL_ERROR = "CDM_MEMBERCACHE_INTERNAL_ERROR";
   public static final String CDM_MEMBERCACHE_INDEX_INTERNAL_ERROR = "CDM_MEMBERCACHE_INDEX_INTERNAL_ERROR";
   public static final String CDM_CREATE_INDEX_FILE = "CDM_CREATE_INDEX_FILE";
   public static final String CDM_DELETE_INDEX_FILE = "CDM_DELETE_INDEX_FILE";
   public static final String CDM_INDEX_FILE_NOTFOUND = "CDM_INDEX_FILE_NOTFOUND";
   public static final String CDM_DELETE_DIM_FILE = "CDM_DELETE_DIM_FILE";

   public static final String CMP_NOSUCHCUBE = "CMP_NOSUCHCUBE";
   public static final String CMP_ID_MUST_BE_LEVEL = "CMP_ID_MUST_BE_LEVEL";
   public static final String CMP_ID_MUST_BE_MEMBER = "CMP_ID_MUST_BE_MEMBER";
   public static final String CMP_ID_DUPLICATE_SET = "CMP_ID_DUPLICATE_SET";
   public static final String CMP_BAD_RANGE_SPEC = "CMP_BAD_RANGE_SPEC";
   public static final String CMP_BAD_RANGE_LEVELS = "CMP_BAD_RANGE_LEVELS";
   public static final String CMP_BAD_MEMBERS_ARGUMENT = "CMP_BAD_MEMBERS_ARGUMENT";
   public static final String CMP_HIERARCHY_MISMATCH = "CMP_HIERARCHY_MISMATCH";
   public static final String CMP_SYMBOLTYPEMISMATCH = "CMP_SYMBOLTYPEMISMATCH";
   public static final String CMP_FUNCTIONTYPEMISMATCH = "CMP_FUNCTIONTYPEMISMATCH";
   public static final String CMP_BAD_RANGE_HIERS = "CMP_BAD_RANGE_HIERS";
   public static final String CMP_SAME_DIM_IN_TUPLE = "CMP_SAME_DIM_IN_TUPLE";
   public static final String CMP_INVALID_CURRENT_MBR_ARG = "CMP_INVALID_CURRENT_MBR_ARG";
   public static final String CMP_INVALID_CALCULATED_MEMBER_IDENTIFIER = "CMP_INVALID_CALCULATED_MEMBER_IDENTIFIER";
   public static final String CMP_AXIS_IS_EMPTY = "CMP_AXIS_IS_EMPTY";   
   public static final String CMP_DUPLICATE_DIM_ON_AXIS = "CMP_DUPLICATE_DIM_ON_AXIS";
   public static final String CMP_DUPLICATE_DIM_IN_TUPLE = "CMP_DUPLICATE_DIM_IN_TUPLE";
   public static final String CMP_TUPLE_SIZE_MISMATCH = "CMP_TUPLE_SIZE_MISMATCH";
   public static final String CMP_TUPLE_DIMENSIONALITY_MISMATCH = "CMP_TUPLE_DIMENSIONALITY_MISMATCH";
   public static final String CMP_TUPLE_HIER_MISMATCH = "CMP_TUPLE_HIER_MISMATCH";
   public static final String CMP_BAD_SLICER = "CMP_BAD_SLICER";
   public static final String CMP_NULL_SLICER = "CMP_NULL_SLICER";
   public static final String CMP_DIM_ON_TOO_MANY_AXES = "CMP_DIM_ON_TOO_MANY_AXES";
   public static final String CMP_SYNTAX_ERROR = "CMP_SYNTAX_ERROR";
   public static final String CMP_TOO_MANY_CUBES = "CMP_TOO_MANY_CUBES";
   public static final String CRT_TOO_MANY_ROWS = "CRT_TOO_MANY_ROWS";
   public static final String CRT_TOO_MANY_COLUMNS = "CRT_TOO_MANY_COLUMNS";
   public static final String CMP_MISSING_AXIS = "CMP_MISSING_AXIS";
   public static final String CMP_DRILL_DIM_NOT_IN_SET = "CMP_DRILL_DIM_NOT_IN_SET";
   public static final String CMP_NO_SUCH_DIMENSION_PROPERTY = "CMP_NO_SUCH_DIMENSION_PROPERTY";
   public static final String CMP_PROPERTY_DIM_NOT_ON_AXIS = "CMP_PROPERTY_DIM_NOT_ON_AXIS";
   public static final String CMP_NULL_INPUT_TO_HIERARCHY_OR_LEVEL = "CMP_NULL_INPUT_TO_HIERARCHY_OR_LEVEL";
   public static final String CMP_NULL_INPUT_TO_NAME = "CMP_NULL_INPUT_TO_NAME";

   public static final String DDL_FUNC_UNSUPPORTED_CUBE_VIEWS_CUBES = "DDL_FUNC_UNSUPPORTED_CUBE_VIEWS_CUBES";
   public static final String CMP_FUNC_UNSUPPORTED_RAGGED_UNBALANCED_HIER = "CMP_FUNC_UNSUPPORTED_RAGGED_UNBALANCED_HIER";

   public static final String ERR_NULL_FUNCTION_ARGUMENT = "ERR_NULL_FUNCTION_ARGUMENT";
   public static final String ERR_INVALID_FUNCTION_ARGUMENT = "ERR_INVALID_FUNCTION_ARGUMENT";
   public static final String ERR_PROPERTY_DOES_NOT_EXIST = "ERR_PROPERTY_DOES_NOT_EXIST";
   public static final String ERR_INFINITE_RECURSION = "ERR_INFINITE_RECURSION";
   public static final String ERR_EXPRESSION_COMPOSITION = "ERR_EXPRESSION_COMPOSITION";
   public static final String ERR_NUMBER = "ERR_NUMBER";
   public static final String ERR_STRING = "ERR_STRING";
   public static final String ERR_NUMERIC_ARGUMENT = "ERR_NUMERIC_ARGUMENT";
   public static final String ERR_STRING_ARGUMENT = "ERR_STRING_ARGUMENT";
   public static final String ERR_BOOLEAN_ARGUMENT = "ERR_BOOLEAN_ARGUMENT";
   public static final String ERR_UNKNOWN_INTERNAL = "ERR_UNKNOWN_INTERNAL";
   public static final String ERR_AXIS_IS_ERROR = "ERR_AXIS_IS_ERROR";
   public static final String ERR_SLICER_IS_ERROR = "ERR_SLICER_IS_ERROR";
   public static final String ERR_LEVEL_TYPE_NOT_FOUND = "ERR_LEVEL_TYPE_NOT_FOUND";
   public static final String ERR_CELL_EXPRESSION_EVALUATION = "ERR_CELL_EXPRESSION_EVALUATION";
   public static final String ERR_AGGREGATE_FUNCTION_HAS_CALCULATED_MEASURE
      = "ERR_AGGREGATE_FUNCTION_HAS_CALCULATED_MEASURE";
   public static final String CRT_UNEXPECTED_EXCEPTION = "CRT_UNEXPECTED_EXCEPTION";

   public static final String CDM_MEMBER_GEN_QUERY = "CDM_MEMBER_GEN_QUERY";
   public static final String CDM_DS_NOT_RELATIONAL = "CDM_DS_NOT_RELATIONAL";
   public static final String CDM_DATA_MISSING_USERPWD = "CDM_DATA_MISSING_USERPWD";
   public static final String CDM_NO_GENERATION = "CDM_NO_GENERATION";
   public static final String CDM_NO_DIMENSIONS = "CDM_NO_DIMENSIONS";
   public static final String CDM_NO_TIME_DIMENSION = "CDM_NO_TIME_DIMENSION";
   public static final String CDM_CUBE_IS_NOT_LOADED = "CDM_CUBE_IS_NOT_LOADED";
   public static final String CDM_HIERARCHY_DOES_NOT_EX = "CDM_HIERARCHY_DOES_NOT_EX";
   public static final String CDM_DEFAULT_MEMBER = "CDM_DEFAULT_MEMBER";
   public static final String CDM_CALCULATED_MEMBER = "CDM_CALCULATED_MEMBER";
   public static final String CDM_NUM_CUBEMEMBERS = "CDM_NUM_CUBEMEMBERS";
   public static final String CDM_NUM_DIMMEMBERS = "CDM_NUM_DIMMEMBERS";

   public static final String CMG_NO_READ_PERMISSION = "CMG_NO_READ_PERMISSION";
   public static final String CMG_INVALID_REBUILD_STATE = "CMG_INVALID_REBUILD_STATE";
   public static final String CMG_INIT_QUERY_FAILURE = "CMG_INIT_QUERY_FAILURE";
   public static final String CMG_REPO_EXCEPTION = "CMG_REPO_EXCEPTION";
   public static final String CMP_GENERATED_SQL = "CMP_GENERATED_SQL";
   public static final String CMP_INVALID_TYPE_CONVERSION = "CMP_INVALID_TYPE_CONVERSION";
   public static final String CMP_CALC_CELL_INFINITE_RECURSION = "CMP_CALC_CELL_INFINITE_RECURSION";

   public static final String CMP_DIMMEMBERCOUNT_SQL = "CMP_DIMMEMBERCOUNT_SQL";
   public static final String CMP_ESTIMATED_MEMBERCOUNT = "CMP_ESTIMATED_MEMBERCOUNT";
   public static final String CMP_ESTIMATED_AVG_FANOUT = "CMP_ESTIMATED_AVG_FANOUT";

   public static final String CUBE_DISABLED = "CUBE_DISABLED";
   public static final String CUBE_STOPPED = "CUBE_STOPPED";
   public static final String CUBE_STARTING = "CUBE_STARTING";
   public static final String CUBE_RUNNING = "CUBE_RUNNING";

   public static final String CMP_TYPECUBE = "CMP_TYPECUBE";
   public static final String CMP_TYPEDIMENSION = "CMP_TYPEDIMENSION";
   public static final String CMP_TYPEHIERARCHY = "CMP_TYPEHIERARCHY";
   public static final String CMP_TYPELEVEL = "CMP_TYPELEVEL";
   public static final String CMP_TYPEMEMBER = "CMP_TYPEMEMBER";
   public static final String CMP_TYPESET = "CMP_TYPESET";
   public static final String CMP_TYPETUPLE = "CMP_TYPETUPLE";
   public static final String CMP_TYPEINT = "CMP_TYPEINT";
   public static final String CMP_TYPEDOUBLE = "CMP_TYPEDOUBLE";
   public static final String CMP_TYPENUMERIC = "CMP_TYPENUMERIC";
   public static final String CMP_TYPEBOOLEAN = "CMP_TYPEBOOLEAN";
   public static final String CMP_TYPESTRING = "CMP_TYPESTRING";
   public static final String CMP_TYPEDATE = "CMP_TYPEDATE";
   public static final String CMP_TYPECELL = "CMP_TYPECELL";
   public static final String CMP_TYPECALCMEMBER = "CMP_TYPECALCMEMBER";
   public static final String CMP_TYPENAMEDSET = "CMP_TYPENAMEDSET";
   public static final String CMP_EXPRESSION_TRANSFORMATION = "CMP_EXPRESSION_TRANSFORMATION";

   public static final String EXE_OBJECT_TYPE_MISMATCH = "EXE_OBJECT_TYPE_MISMATCH";

   /**
    * In this group the key values drop the underscores and add a CUBE infix, so the bundle key
    * cannot be inferred from the Java name.
    */
   public static final String MSG_UNABLE_TO_STOP_CUBE = "MSGCUBEUNABLETOSTOPCUBE";
   public static final String MSG_UNABLE_TO_START_CUBE = "MSGCUBEUNABLETOSTARTCUBE";
   public static final String MSG_UNABLE_TO_START_CUBE_INTEGRITY = "MSGCUBEUNABLETOSTARTCUBEINTEGRITY";
   public static final String MSG_COULD_NOT_CLEAR_CACHE = "MSGCUBECOULDNOTCLEARCACHE";
   public static final String MSG_MAX_NUMBER_OF_CUBES = "MSGCUBEMAXNUMBEROFCUBES";
   public static final String MSG_UNABLE_TOSAVE_CUBE_DEF = "MSGCUBEUNABLETOSAVECUBDEF";
   public static final String MSG_MAXNUM_CUBES_ALLOWED = "MSGCUBEMAXNUMCUBEALLOWED";

   public static final String MSG_CUBE_STARTING = "MSG_CUBE_STARTING";
   public static final String MSG_CUBE_STARTED = "MSG_CUBE_STARTED";
   /**
    * This key is the same string as CMG_INIT_QUERY_FAILURE, so both constants resolve to one
    * bundle entry.
    */
   public static final String MSG_INIT_QUERY_FAILURE = "CMG_INIT_QUERY_FAILURE";
   /**
    * The key value carries the CMG_ prefix even though the constant is named MSG_.
    */
   public static final String MSG_CANNOT_START_CUBE = "CMG_CANNOT_START_CUBE";
   public static final String MSG_CUBE_ALREADY_LOADED = "MSG_CUBE_ALREADY_LOADED";
   public static final String MSG_CUBE_ONLY_LOADED = "MSG_CUBE_ONLY_LOADED";
   public static final String MSG_CUBE_STOPPED = "MSG_CUBE_STOPPED";
   public static final String MSG_CUBE_IS_REBUILT = "MSG_CUBE_IS_REBUILT";
   public static final String MSG_REFRESHING_CUBE = "MSG_REFRESHING_CUBE";
   public static final String MSG_CUBE_REFRESHED = "MSG_CUBE_REFRESHED";

   public static final String CRT_QUERY_COMPILATION_TIME = "CRT_QUERY_COMPILATION_TIME";
   public static final String CRT_QUERY_EXECUTION_TIME = "CRT_QUERY_EXECUTION_TIME";

   public static final String CMG_SQLEXCEPTION = "CMG_SQLEXCEPTION";
   public static final String CMG_INTERNAL_ERROR = "CMG_INTERNAL_ERROR";

   // Cube Views messages
   public static final String CVB_CONNECTION_NOT_DEFINED = "CVB_CONNECTION_NOT_DEFINED";
   public static final String CVB_DATABASE_NOT_SUPPORTED = "CVB_DATABASE_NOT_SUPPORTED";
   public static final String CVB_DATABASE_NOT_CV_ENABLED = "CVB_DATABASE_NOT_CV_ENABLED";
   public static final String CVB_CV_API_ERROR = "CVB_CV_API_ERROR";
   public static final String CVB_XML_VERSION_NOT_SUPPORTED = "CVB_XML_VERSION_NOT_SUPPORTED";
   public static final String CVB_CV_CUBE_NOT_EXIST = "CVB_CV_CUBE_NOT_EXIST";
   public static final String CVB_CUBE_NOT_SUPPORTED_FACT_TABLE = "CVB_CUBE_NOT_SUPPORTED_FACT_TABLE";
   public static final String CVB_CUBE_NOT_SUPPORTED_NO_MEAS = "CVB_CUBE_NOT_SUPPORTED_NO_MEAS";
   public static final String CVB_CUBE_NOT_SUPPORTED_NO_DIM = "CVB_CUBE_NOT_SUPPORTED_NO_DIM";
   public static final String CVB_CUBE_NOT_SUPPORTED_NO_FACTTABLE = "CVB_CUBE_NOT_SUPPORTED_NO_FACTTABLE";
   public static final String CVB_CUBE_NOT_SUPPORTED = "CVB_CUBE_NOT_SUPPORTED";
   public static final String CVB_MEASURE_NOT_SUPPORTED_COMPLEX = "CVB_MEASURE_NOT_SUPPORTED_COMPLEX";
   public static final String CVB_MEASURE_NOT_SUPPORTED_OTHER = "CVB_MEASURE_NOT_SUPPORTED_OTHER";
   public static final String CVB_CANNOT_REMOVE_MEASURE = "CVB_CANNOT_REMOVE_MEASURE";
   public static final String CVB_DIMENSION_NOT_SUPPORTED_OTHER = "CVB_DIMENSION_NOT_SUPPORTED_OTHER";
   public static final String CVB_CANNOT_REMOVE_DIMENSION = "CVB_CANNOT_REMOVE_DIMENSION";
   public static final String CVB_JOIN_NOT_SUPPORTED_OTHER = "CVB_JOIN_NOT_SUPPORTED_OTHER";
   public static final String CVB_CANNOT_CONVERT = "CVB_CANNOT_CONVERT";
   public static final String CVB_MISC_EXCEPTION = "CVB_MISC_EXCEPTION";
   public static final String CVB_OTHER_ERROR = "CVB_OTHER_ERROR";
   public static final String CVB_INFO_USE_BUS_NAME = "CVB_INFO_USE_BUS_NAME";
   public static final String CVB_INFO_MAPPED_CUBE_SUMMARY = "CVB_INFO_MAPPED_CUBE_SUMMARY";
   public static final String CVB_INFO_MISC_MAPPED= "CVB_INFO_MISC_MAPPED";
   public static final String CVB_INFO_EXPRESSION = "CVB_INFO_EXPRESSION";
   public static final String CVB_INFO_EXPR_VAR = "CVB_INFO_EXPR_VAR";
   public static final String CVB_INFO_OBJ_RENAME = "CVB_INFO_OBJ_RENAME";
   public static final String CVB_INFO_OTHER_MSG = "CVB_INFO_OTHER_MSG";
   public static final String CVB_CANNOT_REFRESH_LINKED_CUBE = "CVB_CANNOT_REFRESH_LINKED_CUBE";
   public static final String CVB_MAPPED_HIERARCHY_TYPE = "CVB_MAPPED_HIERARCHY_TYPE";
   public static final String CVB_CUBE_VIEWS_XML_VERSION = "CVB_CUBE_VIEWS_XML_VERSION";
   public static final String CVB_CUBE_NAME_NOT_DEFINED = "CVB_CUBE_NAME_NOT_DEFINED";
   public static final String CVB_CUBEDEFINITION_NOT_DEFINED = "CVB_CUBEDEFINITION_NOT_DEFINED";
   public static final String CVB_METADATA_XML_NOT_DEFINED = "CVB_METADATA_XML_NOT_DEFINED";
   public static final String CVB_HIER_LEVEL_ATTR_NOT_DEFINED = "CVB_HIER_LEVEL_ATTR_NOT_DEFINED";
   public static final String CVB_RECURSIVE_HIER_NOT_2LEVELS = "CVB_RECURSIVE_HIER_NOT_2LEVELS";
   public static final String CVB_RECURSIVE_HIER_MULTIPLE_LEVEL_KEYS = "CVB_RECURSIVE_HIER_MULTIPLE_LEVEL_KEYS";

   // Cube Model validation messages

   public static final String CDC_CUBE_NAME_NOT_SET = "CDC_CUBE_NAME_NOT_SET";
   public static final String CDC_FACT_TABLE_NOT_SET = "CDC_FACT_TABLE_NOT_SET";
   public static final String CDC_NO_MEASURES = "CDC_NO_MEASURES";
   public static final String CDC_NO_DIMENSIONS = "CDC_NO_DIMENSIONS";
   public static final String CDC_NO_LEVELS = "CDC_NO_LEVELS";
   public static final String CDC_MISSING_MEASURE = "CDC_MISSING_MEASURE";
   public static final String CDC_MISSING_DIMENSION = "CDC_MISSING_DIMENSION";
   public static final String CDC_DUPLICATE_DIMENSION = "CDC_DUPLICATE_DIMENSION";
   public static final String CDC_DUPLICATE_MEMBER = "CDC_DUPLICATE_MEMBER";
   public static final String CDC_DUPLICATE_MEASURE = "CDC_DUPLICATE_MEASURE";
   public static final String CDC_DUPLICATE_LEVEL = "CDC_DUPLICATE_LEVEL";
   public static final String CDC_DUPLICATE_LEVEL_ATTRIBUTE = "CDC_DUPLICATE_LEVEL_ATTRIBUTE";
   public static final String CDC_MISSING_DIM_JOIN = "CDC_MISSING_DIM_JOIN";
   public static final String CDC_MISSING_LEVEL = "CDC_MISSING_LEVEL";
   public static final String CDC_MISSING_LEVEL_ATTR = "CDC_MISSING_LEVEL_ATTR";
   public static final String CDC_LEVELTYPE_CONSTRAINT_VIOLATION = "CDC_LEVELTYPE_CONSTRAINT_VIOLATION";
   public static final String CDC_EXPRESSION_EXPR_NOT_SET = "CDC_EXPRESSION_EXPR_NOT_SET";
   public static final String CDC_EXPRESSION_TABLE_NOT_SET = "CDC_EXPRESSION_TABLE_NOT_SET";
   public static final String CDC_EXPRESSION_COLUMN_NOT_SET = "CDC_EXPRESSION_COLUMN_NOT_SET";
   public static final String CDC_MEASURE_MISSING_EXPRESSION = "CDC_MEASURE_MISSING_EXPRESSION";
   public static final String CDC_DIMJOIN_MISSING_EXPRESSION = "CDC_DIMJOIN_MISSING_EXPRESSION";
   public static final String CDC_DIMLEVEL_MISSING_EXPRESSION = "CDC_DIMLEVEL_MISSING_EXPRESSION";
   public static final String CDC_DIMLEVELATTR_MISSING_EXPRESSION = "CDC_DIMLEVELATTR_MISSING_EXPRESSION";
   public static final String CDC_RECURSIVEDIM_MISSING_MEMBEREXPRESSION = "CDC_RECURSIVEDIM_MISSING_MEMBEREXPRESSION";
   public static final String CDC_RECURSIVEDIM_MISSING_MEMBERKEYEXPR = "CDC_RECURSIVEDIM_MISSING_MEMBERKEYEXPR";
   public static final String CDC_RECURSIVEDIM_MISSING_PARENTKEYEXPR = "CDC_RECURSIVEDIM_MISSING_PARENTKEYEXPR";

   public static final String CDC_MEASURE_NAME_NOT_SET = "CDC_MEASURE_NAME_NOT_SET";
   public static final String CDC_MEASURE_TABLE_NOT_FACT_TABLE = "CDC_MEASURE_TABLE_NOT_FACT_TABLE";
   public static final String CDC_DIMENSION_NAME_NOT_SET = "CDC_DIMENSION_NAME_NOT_SET";
   public static final String CDC_DIMENSION_SQL_NOT_SET = "CDC_DIMENSION_SQL_NOT_SET";
   public static final String CDC_FACTJOIN_NO_FACT_TABLE_REF = "CDC_FACTJOIN_NO_FACT_TABLE_REF";
   public static final String CDC_LEVEL_NAME_NOT_SET = "CDC_LEVEL_NAME_NOT_SET";
   public static final String CDC_LEVEL_NO_LEVEL_KEYS = "CDC_LEVEL_NO_LEVEL_KEYS";
   public static final String CDC_LEVEL_MISSING_LEVEL_KEY = "CDC_LEVEL_MISSING_LEVEL_KEY";
   public static final String CDC_DIMLEVELATTR_NAME_NOT_SET = "CDC_DIMLEVELATTR_NAME_NOT_SET";
   public static final String CDC_JOIN_MINIMUM_TABLES_REFERENCED = "CDC_JOIN_MINIMUM_TABLES_REFERENCED";
   public static final String CDC_LEVEL_TABLE_NOT_JOINED = "CDC_LEVEL_TABLE_NOT_JOINED";
   public static final String CDC_CUBE_VIEWS_CUBENAME_NOT_SET = "CDC_CUBE_VIEWS_CUBENAME_NOT_SET";
   public static final String CDC_DIMENSION_NO_FACT_JOIN = "CDC_DIMENSION_NO_FACT_JOIN";

   /**
    *   Quotes each identifier in brackets and joins them with '.',
    *   for example:
    *               [Fact].[TIME_ID]
    */
   public static String
   QuoteIdentifier(String identifiers[]) {
      // The initial capacity of 100 is only a sizing hint; the buffer grows if the quoted path is
      // longer.
      StringBuffer sb = new StringBuffer(100);
      QuoteIdentifier(identifiers, sb);
      return sb.toString();
   }

   /**
    *   Appends each identifier, quoted in brackets and joined with '.',
    *   to the buffer, for example:
    *               [Fact].[TIME_ID]
    */
   public static void
   QuoteIdentifier(String identifiers[], 
		   StringBuffer buf) {
      // An empty array appends nothing, so the String overload then returns "" rather than "[]".
      for (int i= 0; i < identifiers.length; i++) {
         // Add the new identifier
         QuoteIdentifier(identifiers[i], buf);
         // The separator goes only between elements, so {"a","b","c"} gives "[a].[b].[c]" with no
         // trailing dot.
         if (i < identifiers.length-1)
            buf.append('.');
      }
   }

   /**
    * Quotes the identifier in brackets, doubling any ']'.
    */
   public static String
   QuoteIdentifier(String identifier) {
      // A null identifier throws NullPointerException here, before any buffer is created.
      int len = identifier.length();
      // Two extra chars cover the opening and closing brackets, which is exact when the identifier
      // has no ']'; each ']' makes the buffer grow by one char.
      StringBuffer sb = new StringBuffer(len+2);
      QuoteIdentifier(identifier, sb);
      return sb.toString();
   }

   /**
    * Appends the identifier quoted in brackets, doubling any ']'.
    */
   public static void
   QuoteIdentifier(String identifier, 
		   StringBuffer buf) {
      // The empty identifier yields "[]", since only the two brackets are appended.
      buf.append('[');
      for (int j = 0;j < identifier.length(); ++j) {
         char c = identifier.charAt(j);
         // A closing bracket is escaped by doubling it, so "a]b" becomes "[a]]b]"; an opening '['
         // is copied unchanged.
         if (c == ']') {
            buf.append(']');
         }
         buf.append(c);
      }
      buf.append(']');
   }

   /**
    * Cause the server locale to be forced, instead of being read
    * from the repository. Use unforceServerLocale to undo this.
    *
    * Intended for junit tests or standalone applications.
    */
   public static void forceServerLocale(Locale forcedLocale) {
      // forcedLocale must be non-null, since toString is called on it in the next line; the
      // ULocale is derived from the same text so both forced fields agree.
      mForceServerLocale = forcedLocale;
      mForceServerULocale = new ULocale(forcedLocale.toString());
   }

   public static void unforceServerLocale() {
      // Clearing the forced locale lets the getters fall back to the cached repository locale, and
      // that cache is still filled only once.
      mForceServerLocale = null;
      mForceServerULocale = null;
   }
   
      
   /**
    * Returns the forced locale if set, otherwise the server locale
    * read once from the repository and cached.
    */
   public static ULocale 
   getServerLocale() {
      // The forced check comes first, so a forced locale wins even after the repository locale has
      // been cached.
      if (mForceServerLocale != null) {
         return mForceServerULocale;
      }
      // The repository is queried only on the first call with no forced locale; both cached fields
      // are then filled together and reused for the life of the class.
      if (mServerLocale == null) {
         mServerLocale = CubeRepositoryFactory.instance().getServerLocale();
         mServerULocale = new ULocale(mServerLocale.toString());
      }
      return mServerULocale;
   }
   /**
    * Same resolution order as getServerLocale, but it returns the java.util.Locale, which
    * ResourceBundle.getBundle needs for the default bundle.
    */
   public static Locale 
   getServerUtilLocale() {
      if (mForceServerLocale != null) {
         return mForceServerLocale;
      }
      if (mServerLocale == null) {
         mServerLocale = CubeRepositoryFactory.instance().getServerLocale();
         mServerULocale = new ULocale(mServerLocale.toString());
      }
      return mServerLocale;
   }


   /**
    *  Get the string corresponding to the current default locale.
    */
   public static String
   getString(String messageId) {
      // A null locale sends the lookup to the default bundle resolved from the server locale.
      return getString(messageId, null);
   }

   /**
    *  Get the string corresponding to a particular locale
    */
   public static String
   getString(String messageId, ULocale messageResourcesLocale) {
      // Prefix of the placeholder text returned for a failed lookup, for example Unknown string id
      // "CMP_NOSUCHCUBE".
      final String IllegalMessageResourcesString = "Unknown string id \"";
      try {
	 ResourceBundle bundle;
         // The no-locale path reads and writes mDefaultResourceBundle without taking the class
         // lock; only the explicit-locale path below is synchronized.
         if (messageResourcesLocale == null) {
            if (mDefaultResourceBundle == null) {
               // getServerUtilLocale can reach the repository here on the very first lookup, so
               // the repository or a forced locale must be available by then.
               mDefaultResourceBundle= ResourceBundle.getBundle(BUNDLE, getServerUtilLocale());
         	   
               if (mDefaultResourceBundle == null) {
                  mDefaultResourceBundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());
               }
            }
            bundle = mDefaultResourceBundle;
         }
         else {
            // The lock covers both the lazy creation of the map and its check-then-put, so two
            // threads asking for the same new locale cannot interleave inside it.
            synchronized (CubeMessage.class) {
               if (mResourceBundles == null) {
                  mResourceBundles = new HashMap();
               }
               // The key is the ULocale object itself, so lookups rely on ULocale equality; each
               // distinct locale loads its bundle once and keeps it cached.
               bundle = (ResourceBundle)mResourceBundles.get(messageResourcesLocale);
               if (bundle == null) {
                  bundle = ResourceBundle.getBundle(BUNDLE, messageResourcesLocale.toLocale());
                  mResourceBundles.put(messageResourcesLocale,bundle);
               }
            }
         }

         // getString throws MissingResourceException when the id is absent, and the catch below
         // turns that into placeholder text.
         return bundle.getString(messageId);
      }
      // we don't want to throw exceptions when trying to find the message
      // for an exception.  Just return a placeholder naming the message id.
      catch(MissingResourceException mre) {
         // Catching here also covers getBundle failing to find any bundle, so a missing bundle and
         // a missing key both give the same placeholder instead of an exception.
         return IllegalMessageResourcesString + messageId + "\"";
      }
   }

   /**
    *  Get the default string, without arguments.
    */
   public static String
   getFormattedString(String messageId) {
      // A null args array is passed straight through to MessageFormat.format along with the
      // pattern.
      return getFormattedString(null,messageId,null,null);
   }

   /**
    *  Get the default string, filled in with the specified arguments.
    */
   public static String
   getFormattedString(String messageId, Object args[]) {
      return getFormattedString(null,messageId,args,null);
   }
   /**
    *  Get the default string, filled in with the specified argument.
    */
   public static String
   getFormattedString(String messageId, Object arg) {
      // Wrapping a single value into a one-element array lets it fill {0}; a null arg becomes an
      // array holding one null, not a null array.
      Object[] args = {arg};

      return getFormattedString(null,messageId,args,null);
   }

   /**
    *  Get the default string, filled in with the specified arguments.
    */
   public static String
   getFormattedString(String messageId, Object arg, Object arg2) {
      // arg fills {0} and arg2 fills {1} in the pattern.
      Object[] args = {arg, arg2};

      return getFormattedString(null,messageId,args,null);
   }

   /**
    *  Get the locale-specific formatted string based on locale specified,
    *  filled in with the specified arguments.
    */
   public static String
   getFormattedString(ULocale messageResourcesLocale, String messageId, Object args[], Object locale) {
      try {
	 // A missing id does not throw here; the placeholder text comes back and is then used as the
	 // pattern itself.
	 String pattern = getString(messageId, messageResourcesLocale);
	 // Any exception from formatting, such as a malformed pattern, is caught below and turned into
	 // diagnostic text rather than reaching the caller.
	 return MessageFormat.format(pattern, args);
      }
      catch(Exception ex) {
	 // Callers always get a String back, even when formatting fails.
	 return formatUnknownMessage(ex, messageId, args);
      }
   }

   private static String formatUnknownMessage(Exception ex,
                                              String messageId, 
                                              Object args[]) {
      // The text records the exception message, the id and every argument, so the failure can be
      // diagnosed from the returned string alone.
      StringBuffer sb = new StringBuffer("Unexpected internal error occurred: ");
      // A null exception message is appended as the text "null" by StringBuffer.append.
      sb.append(ex.getMessage()).append('\n');
      sb.append("messageId") .append(" \"").append(messageId).append("\". ");
      sb.append("Arguments were ") .append('{');
      // With null args the output ends in "Arguments were {}"; otherwise each argument is quoted
      // and comma-separated, for example {"x", "5"}.
      if (args != null) {
	 for (int i = 0; i < args.length; i++) {
	    if (i != 0)
	       sb.append(", ");
	    sb.append('\"').append(args[i]).append('\"');
	 }
      }
      // This is ICU's UTF16 helper, which for '}' appends a single char just as
      // StringBuffer.append would.
      UTF16.append(sb, '}');

      return sb.toString();

   }

   /**
    * Hours use a plain minimum of one digit, while minutes and seconds are zero-padded to two and
    * milliseconds to three, so 5 ms alone reads "0:00:00.005".
    */
   private static final String NumberPattern = "{0,number,0}:{1,number,00}:{2,number,00}.{3,number,000}";
   /**
    * This single formatter is shared by all threads, so every use of it is wrapped in a
    * synchronized block on the instance.
    */
   private static final MessageFormat mMessageFormat = new MessageFormat(NumberPattern);

   /**
    * Get a string with the elapsed time appended in h:mm:ss.nnn format
    */
   public static String
   getElapsedTimeString(String messageId, long elapsedTime, Object messageArgs[]) {

      // break elapsed time into hours, minutes, seconds and milliseconds
      long hrs;
      int mins,secs,msecs;

      // elapsedTime is in milliseconds; each step keeps the remainder as one field and divides to
      // carry the rest upward. Java's % keeps the sign of the dividend, so all fields are
      // non-negative only for a non-negative input.
      msecs= (int)(elapsedTime%1000L);
      elapsedTime/= 1000L;

      secs= (int)(elapsedTime%60L);
      elapsedTime/= 60L;

      mins= (int)(elapsedTime%60L);
      elapsedTime/= 60L;

      // Hours are not reduced modulo 24, so 90000000 ms gives "25:00:00.000".
      hrs= elapsedTime;

      String hhmmss;

      // A MessageFormat instance is not meant for concurrent use, so calls on the shared one are
      // serialized here.
      synchronized (mMessageFormat) {
         // Worked example: 3723456 ms splits into 456 ms, 3 s, 2 min and 1 h, which formats as
         // "1:02:03.456".
         hhmmss= mMessageFormat.format(new Object[] {new Long(hrs), 
                                                  new Integer(mins), 
                                                  new Integer(secs), 
                                                  new Integer(msecs)});
      }

      Object newArgs[];
      // A null or empty argument list produces just the time, so the message pattern reads it as
      // {0}.
      if (messageArgs == null || messageArgs.length == 0)
         newArgs= new Object[] {hhmmss};
      else {
         // The time is appended after the caller's arguments, so with messageArgs {"Q1"} the
         // pattern sees "Q1" as {0} and the time as {1}.
         newArgs= new Object[messageArgs.length+1];
         System.arraycopy(messageArgs,0,newArgs,0,messageArgs.length);
         newArgs[messageArgs.length]= hhmmss;
      }

      // The formatting path is the same as getFormattedString, so a bad id or pattern gives
      // diagnostic text rather than an exception.
      return getFormattedString(messageId, newArgs);
   }

	/**
	 * Formats a date using the default date format.
	 */
	public static String dateToString(Date date) {
		// A new ICU SimpleDateFormat is created on each call, so this method shares no formatter
		// state between threads; the no-argument constructor uses the default pattern for the
		// default locale.
		SimpleDateFormat formatter = new SimpleDateFormat();
		return formatter.format(date);
	}

}
