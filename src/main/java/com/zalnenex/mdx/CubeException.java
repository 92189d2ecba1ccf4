/*
 * Defines a family of checked exceptions in which each concrete nested subclass fixes one message
 * code and packs its constructor arguments into an Object array. Every constructor ends up in the
 * three-argument base constructor. That constructor formats the text once through
 * CubeMessage.getFormattedString, stores it in mMessage, and attaches a cause only when one is
 * non-null. getMessage and getLocalizedMessage return that stored text instead of Throwable's own
 * detail message. A few subclasses also keep raw values in fields for handlers, and
 * UnexpectedException replaces the text with a dump of its cause's stack trace.
 */
package com.zalnenex.mdx;

/**
 * The class is abstract and its constructors are package-private, so code throws one of the nested
 * subclasses and can catch this base type to handle all of them at once. It extends Exception
 * rather than RuntimeException, so every subclass is checked and must be caught or declared.
 */
public abstract class
CubeException
    extends Exception
{
    //{{{ Constructor ... variants
    //------------------------------------------------------------------------------

    private static final Object [] mEmptyArgs = new Object [0];

    /**
     * Delegates with a null cause, so the base constructor skips initCause and leaves the cause
     * slot unset. A subclass can still attach a cause afterwards, as UnexpectedException does.
     */
    CubeException(final String msgCode, final Object[] args) {
	this(msgCode, args, null);
    }

    /**
     * Used for codes that take no arguments. It passes the shared mEmptyArgs array, so no new
     * array is allocated for each exception.
     */
    CubeException(final String msgCode) {
	this(msgCode, mEmptyArgs);
    }

    /**
     * Pairs a code that takes no arguments with a cause. Nothing from the cause goes into the
     * formatted text; a handler reaches the cause only through getCause.
     */
    CubeException(final String msgCode, final Throwable cause) {
	this(msgCode, mEmptyArgs, cause);
    }

    CubeException(final String msgCode, final Object[] args, 
                  final Throwable cause) {
	// The text is formatted here, once, and cached. Later changes to the caller's args array do
	// not alter it. The implicit super() is the no-argument Exception constructor, so Throwable's
	// own detail message stays null, which is why both message getters are overridden below.
	mMessage = CubeMessage.getFormattedString(msgCode, args);
	// Throwable.initCause accepts only one call and throws IllegalStateException on a second, even
	// when the first call recorded null. Skipping it for null keeps the slot open.
	// UnexpectedException relies on this: it chains through the two-argument form and then calls
	// initCause itself.
	if (cause != null) {
	    initCause(cause);
	}
    }

    /**
     * Leaves mMessage null, so an instance built this way would return null from getMessage. Every
     * nested subclass shown here calls one of the package-private constructors instead, each with
     * a message code.
     */
    private CubeException() {
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ set/get message
    //------------------------------------------------------------------------------

    private void setMessage(final String msg) {
	// Overwrites the cached text directly, with no message-code lookup or formatting. Both getters
	// would then return the new string.
	mMessage = msg;
    } 

    public String getMessage()
    {
        // Routes through getLocalizedMessage, so a subclass that overrides only that method, like
        // UnexpectedException, changes the result of both.
        return getLocalizedMessage();
    }
    
    public String getLocalizedMessage()
    {
        // Returns the text cached at construction. It is not reformatted on each call, so it
        // reflects whatever CubeMessage produced when the exception was built.
        return mMessage;
    }

    //------------------------------------------------------------------------------
    //}}}

    //{{{ String mMessage;
    //------------------------------------------------------------------------------

    String mMessage;
    //------------------------------------------------------------------------------
    //}}}

    //{{{ Compiler Exceptions
    //------------------------------------------------------------------------------

    //{{{ CubeSymbolTable_AmbigiousNameException
    //------------------------------------------------------------------------------

    public static class
    CubeSymbolTable_AmbigiousNameException
        extends CubeException
    {
        /**
         * The caller's array becomes the format arguments unchanged, so its length and order must
         * match what the message for this code expects.
         */
        public CubeSymbolTable_AmbigiousNameException(Object [] args){
            super("CDM_ADDSYMBOL_AMBIG_SYMBOL", args);
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ DimHier_AddMember_TwoRootsException
    //------------------------------------------------------------------------------

    public static class
    DimHier_AddMember_TwoRootsException
        extends CubeException
    {
        public DimHier_AddMember_TwoRootsException() {
            // Takes no detail arguments, so the message text is identical for every occurrence,
            // whichever hierarchy raised it.
            super("CDM_ADDMEMBER_TWO_ROOTS");
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ DimHier_AddMember_DuplicateMemberException
    //------------------------------------------------------------------------------

    public static class
    DimHier_AddMember_DuplicateMemberException
        extends CubeException
    {
        public DimHier_AddMember_DuplicateMemberException(Object [] args){
            // Arguments pass through as given. Unlike the String-based subclasses below, nothing
            // here wraps or quotes them.
            super("CDM_ADDMEMBER_DUP_SYMBOL", args);
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ DimHier_AddMember_DuplicateSiblingNameException
    //------------------------------------------------------------------------------

    public static class
    DimHier_AddMember_DuplicateSiblingNameException
        extends CubeException
    {
        public DimHier_AddMember_DuplicateSiblingNameException(Object [] args){
            // Same pass-through as the duplicate-member case above, but under a separate code and
            // type, so a handler can tell a sibling-name clash from a member clash.
            super("CDM_ADDMEMBER_DUP_SIBLINGNAME", args);
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ DimLevel_AddMember_DuplicateMemberKeysException
    //------------------------------------------------------------------------------

    public static class
    DimLevel_AddMember_DuplicateMemberKeysException
        extends CubeException
    {
        public DimLevel_AddMember_DuplicateMemberKeysException(Object [] args){
            // The key values supplied by the caller become the format arguments directly, in the
            // order given.
            super("CDM_ADDMEMBER_DUP_KEYS", args);
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ DataSource_MissingUnamePasswordException
    //------------------------------------------------------------------------------

    public static class
    DataSource_MissingUnamePasswordException
        extends CubeException
    {
        public DataSource_MissingUnamePasswordException(Object [] args){
            // Callers choose what goes into args; the base constructor hands the array to
            // CubeMessage unchanged.
            super("CDM_DATA_MISSING_USERPWD", args);
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ DataSource_Not_RelationalException
    //------------------------------------------------------------------------------

    public static class
    DataSource_Not_RelationalException
        extends CubeException
    {
        public DataSource_Not_RelationalException(Object [] args){
            // Another pass-through form: the caller's array is used as the format arguments with
            // no copying or checks here.
            super("CDM_DS_NOT_RELATIONAL", args);
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ Member_Build_SQLException
    //------------------------------------------------------------------------------

    public static class
    Member_Build_SQLException
        extends CubeException
    {
        public Member_Build_SQLException(Exception e){
            // Any Exception is accepted as the cause, and the code takes no format arguments, so
            // the cause's message is not part of this exception's text.
            super("CDM_MEMBER_GEN_QUERY", e);
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ SyntaxError
    //------------------------------------------------------------------------------

    public static class
    SyntaxError
        extends CubeException
    {
        public SyntaxError(String msg){
            // The parser's message becomes the only format argument. A null msg is still placed in
            // the array as a null element.
            super("CMP_SYNTAX_ERROR", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoSuchCubeException
    //------------------------------------------------------------------------------

    public static class
    NoSuchCubeException
        extends CubeException
    {
        public NoSuchCubeException(String msg){
            // Each of the single-String subclasses from here on wraps its one argument in a new
            // one-element array before formatting.
            super("CMP_NOSUCHCUBE", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoTimeDimensionException
    //------------------------------------------------------------------------------

    public static class
    NoTimeDimensionException
        extends CubeException
    {
        public NoTimeDimensionException(String msg){
            // Single argument, wrapped the same way as the other one-String subclasses.
            super("CDM_NO_TIME_DIMENSION", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoDimensionsException
    //------------------------------------------------------------------------------

    public static class
    NoDimensionsException
        extends CubeException
    {
        public NoDimensionsException(String msg){
            // One-element argument array holding msg.
            super("CDM_NO_DIMENSIONS", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ CubeIsNotLoadedException
    //------------------------------------------------------------------------------

    public static class
    CubeIsNotLoadedException
        extends CubeException
    {
        public CubeIsNotLoadedException(String msg){
            // The String argument is the only format value for this code.
            super("CDM_CUBE_IS_NOT_LOADED", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoHierarchyException
    //------------------------------------------------------------------------------

    public static class
    NoHierarchyException
        extends CubeException
    {
        public NoHierarchyException(String msg){
            // One-element argument array holding msg.
            super("CDM_HIERARCHY_DOES_NOT_EX", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoGenerationException
    //------------------------------------------------------------------------------

    public static class
    NoGenerationException
        extends CubeException
    {
        public NoGenerationException(String msg){
            // One-element argument array holding msg.
            super("CDM_NO_GENERATION", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoSuchMemberException
    //------------------------------------------------------------------------------

    public static class
    NoSuchMemberException
        extends CubeException
    {
        public NoSuchMemberException(String msg){
            // One-element argument array holding msg. A handler that needs the member name must
            // read it from the message text, because no field keeps it.
            super("CDM_NO_SUCH_MEMBER", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoSuchDimensionPropertyException
    //------------------------------------------------------------------------------

    public static class
    NoSuchDimensionPropertyException
        extends CubeException
    {
        public NoSuchDimensionPropertyException(String msg){
            // One-element argument array holding msg.
            super("CMP_NO_SUCH_DIMENSION_PROPERTY", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ PropertyDimNotOnAxis
    //------------------------------------------------------------------------------

    public static class
    PropertyDimNotOnAxis
        extends CubeException
    {
        public PropertyDimNotOnAxis(String msg){
            // One-element argument array holding msg.
            super("CMP_PROPERTY_DIM_NOT_ON_AXIS", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ UnableToStopCube
    //------------------------------------------------------------------------------

    public static class
    UnableToStopCubeException
        extends CubeException
    {
        public UnableToStopCubeException(String msg){
            // One-element argument array holding msg.
            super("MSGCUBEUNABLETOSTOPCUBE", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ UnableToStartCube
    //------------------------------------------------------------------------------

    public static class
    UnableToStartCubeException
        extends CubeException
    {
        public UnableToStartCubeException(String msg){
            // This code is also used by CubeDisabledException, so the two produce the same text
            // pattern and differ only by type.
            super("MSGCUBEUNABLETOSTARTCUBE", new Object[] { msg });
        }
    }

    //------------------------------------------------------------------------------
    //}}}

    //{{{ UnableToStartCubeIntegrity
    //------------------------------------------------------------------------------

    public static class
	UnableToStartCubeIntegrityException
        extends CubeException
    {
        public UnableToStartCubeIntegrityException(String msg){
            // One-element argument array holding msg.
            super("MSGCUBEUNABLETOSTARTCUBEINTEGRITY", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ UnableToClearCache
    //------------------------------------------------------------------------------

    public static class
    UnableToClearCache
	extends CubeException
    {
        public UnableToClearCache(String msg){
            // One-element argument array holding msg.
            super("MSGCUBECOULDNOTCLEARCACHE", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ MaxNumOfCubeReached
    //------------------------------------------------------------------------------

    public static class
    MaxNumOfCubeReached
        extends CubeException
    {
        public MaxNumOfCubeReached(String msg){
            // One-element argument array holding msg.
            super("MSGCUBEMAXNUMBEROFCUBES", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ MaxNumOfCubeLoaded
    //------------------------------------------------------------------------------

    public static class
    MaxNumOfCubeLoaded
        extends CubeException
    {
        public MaxNumOfCubeLoaded(String msg, int n){
            // The count is boxed with new Integer so it can sit in the Object array next to msg.
            // For example, msg "sales" with n of 5 gives the arguments {"sales", 5}.
            super("MSGCUBEMAXNUMCUBEALLOWED", new Object[] { msg, new Integer(n)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ UnableToSaveCubeDef
    //------------------------------------------------------------------------------

    public static class
    UnableToSaveCubeDef
	extends CubeException
    {
	public UnableToSaveCubeDef(String msg){
            // One-element argument array holding msg.
            super("MSGCUBEUNABLETOSAVECUBDEF", new Object[] { msg });
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ InvalidLevelIdentifier
    //------------------------------------------------------------------------------

    public static class
    InvalidLevelIdentifier
        extends CubeException
    {
        public InvalidLevelIdentifier(String [] args){
            // QuoteIdentifier collapses all parts of the identifier into one value. The message
            // therefore always gets exactly one argument, however many parts args holds.
            super("CMP_ID_MUST_BE_LEVEL", new Object [] {CubeMessage.QuoteIdentifier(args)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ LevelTypeNotFound
    //------------------------------------------------------------------------------

    public static class
    LevelTypeNotFound
        extends CubeException
    {
        public LevelTypeNotFound(String lev, String level){
            // Two arguments, kept in the order they were passed: lev first, then level.
            super("ERR_LEVEL_TYPE_NOT_FOUND", new Object [] {lev,level});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ InvalidMemberIdentifier
    //------------------------------------------------------------------------------

    public static class
    InvalidMemberIdentifier
        extends CubeException
    {
        public InvalidMemberIdentifier(String[] args) {
            // Same pattern as InvalidLevelIdentifier: the identifier parts are collapsed into one
            // quoted argument.
            super("CMP_ID_MUST_BE_MEMBER", new Object [] {CubeMessage.QuoteIdentifier(args)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ InvalidCalculatedMemberIdentifier
    //------------------------------------------------------------------------------

    public static class
    InvalidCalculatedMemberIdentifier
        extends CubeException
    {
        public InvalidCalculatedMemberIdentifier(String args) {
            // Takes the identifier as a single plain String with no quoting. The same code is also
            // used by CalculatedMemberNameException further down.
            super("CMP_INVALID_CALCULATED_MEMBER_IDENTIFIER", new Object [] {args});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ DuplicateMemberIdentifier 
    //------------------------------------------------------------------------------

    public static class
    DuplicateMemberIdentifier 
        extends CubeException
    {
        public DuplicateMemberIdentifier (String [] args){
            // The identifier parts are quoted into a single argument before formatting.
            super("CDC_DUPLICATE_MEMBER", new Object [] {CubeMessage.QuoteIdentifier(args)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ DuplicateSetIdentifier 
    //------------------------------------------------------------------------------

    public static class
    DuplicateSetIdentifier 
        extends CubeException
    {
        public DuplicateSetIdentifier (String [] args){
            // This code is shared with DuplicateSetNameException. Here the argument is a quoted
            // array; there it is a raw String.
            super("CMP_ID_DUPLICATE_SET", new Object [] {CubeMessage.QuoteIdentifier(args)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ InvalidRangeSpecification 
    //------------------------------------------------------------------------------

    public static class
    InvalidRangeSpecification
        extends CubeException
    {
        public InvalidRangeSpecification(String [] args1, String [] args2){
            // Each endpoint of the range is quoted separately, so the message gets exactly two
            // arguments: the first endpoint, then the second.
            super("CMP_BAD_RANGE_SPEC", new Object [] {CubeMessage.QuoteIdentifier(args1), CubeMessage.QuoteIdentifier(args2)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ InvalidRangeLevels 
    //------------------------------------------------------------------------------

    public static class
    InvalidRangeLevels
        extends CubeException
    {
        public InvalidRangeLevels(String [] args1, String [] args2){
            // Two quoted identifiers, in the same order as in InvalidRangeSpecification.
            super("CMP_BAD_RANGE_LEVELS", new Object [] {CubeMessage.QuoteIdentifier(args1), CubeMessage.QuoteIdentifier(args2)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ InvalidRangeHierarchies 
    //------------------------------------------------------------------------------

    public static class
    InvalidRangeHierarchies
        extends CubeException
    {
        public InvalidRangeHierarchies(String [] args1, String [] args2){
            // Two quoted identifiers, in the same order as in InvalidRangeSpecification, under a
            // code of its own.
            super("CMP_BAD_RANGE_HIERS", new Object [] {CubeMessage.QuoteIdentifier(args1), CubeMessage.QuoteIdentifier(args2)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ BadArgumentForMembers
    //------------------------------------------------------------------------------

    public static class
    BadArgumentForMembers
        extends CubeException
    {
        public BadArgumentForMembers(String [] args){
            // The parts of the offending argument are quoted into one value.
            super("CMP_BAD_MEMBERS_ARGUMENT", new Object []{ CubeMessage.QuoteIdentifier(args)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ HierarchyMismatch
    //------------------------------------------------------------------------------

    public static class
    HierarchyMismatch
        extends CubeException
    {
        public HierarchyMismatch(String HierarchyName, String ActualName){
            // Two arguments: the expected hierarchy name first, then the actual one.
            super("CMP_HIERARCHY_MISMATCH", new Object[]{HierarchyName,ActualName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ InvalidIdentifier
    //------------------------------------------------------------------------------

    public static class
    InvalidIdentifier
        extends CubeException
    {
        public InvalidIdentifier(String idName, String idToken){
            // Two arguments: idName, then idToken.
            super("CMP_SYMBOLTYPEMISMATCH", new Object []{idName, idToken});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ InvalidFunction
    //------------------------------------------------------------------------------

    public static class
    InvalidFunction
        extends CubeException
    {
        public InvalidFunction(String funcName, String funcToken){
            // Two arguments: funcName, then funcToken.
            super("CMP_FUNCTIONTYPEMISMATCH", new Object []{funcName, funcToken});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ SameDimInTuple
    //------------------------------------------------------------------------------

    public static class
    SameDimInTuple
        extends CubeException
    {
        public SameDimInTuple(int argNum, String member){
            // The position is boxed so it can go in the Object array. For example, argNum 2 with
            // member "Q1" gives {2, "Q1"}.
            super("CMP_SAME_DIM_IN_TUPLE", new Object []{new Integer(argNum), member});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ InvalidCurrentMemberArg
    //------------------------------------------------------------------------------

    public static class
    InvalidCurrentMemberArg
        extends CubeException
    {
        public InvalidCurrentMemberArg(String dimName){
            // One argument: the dimension name.
            super("CMP_INVALID_CURRENT_MBR_ARG", new Object []{dimName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ AxisIsEmpty
    //------------------------------------------------------------------------------

    public static class
    AxisIsEmpty
        extends CubeException
    {
        public AxisIsEmpty(int axisCount){
            // The axis count is boxed as the only argument.
            super("CMP_AXIS_IS_EMPTY", new Object []{new Integer(axisCount)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ AxisEvaluationError
    //------------------------------------------------------------------------------

    public static class
    AxisEvaluationError
        extends CubeException
    {
        public AxisEvaluationError(int axisNum, String mdx){
            // The axis number is boxed and placed before the MDX text.
            super("ERR_AXIS_IS_ERROR" , new Object []{new Integer(axisNum), mdx});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ SlicerEvaluationError
    //------------------------------------------------------------------------------

    public static class
    SlicerEvaluationError
        extends CubeException
    {
        public SlicerEvaluationError(String mdx){
            // The slicer's MDX text is the only argument.
            super("ERR_SLICER_IS_ERROR", new Object []{mdx});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ DimensionAppearsTooManyTimesOnAxis
    //------------------------------------------------------------------------------

    public static class
    DimensionAppearsTooManyTimesOnAxis
        extends CubeException
    {
        /**
         * Package-private and assigned only by the constructor. It holds the same name that is
         * passed as the second format argument.
         */
        String mDimName;

        public DimensionAppearsTooManyTimesOnAxis(int axisNum, String dimName){
            super("CMP_DUPLICATE_DIM_ON_AXIS", new Object []{new Integer(axisNum), dimName});
            // The name is kept so a handler can read it through getDimName instead of parsing the
            // formatted text. The axis number is not kept.
            mDimName = dimName;
        }

        public String
        getDimName() {
            // Returns the name as given to the constructor, which may be null.
            return mDimName;
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ DimensionAppearsTooManyTimesInTuple
    //------------------------------------------------------------------------------

    public static class
    DimensionAppearsTooManyTimesInTuple
        extends CubeException
    {
        /**
         * Holds the dimension name that is also the only format argument.
         */
        String mDimName;
        public DimensionAppearsTooManyTimesInTuple(String dimName){
            super("CMP_DUPLICATE_DIM_IN_TUPLE", new Object []{dimName});
            // The name is kept so a handler can read it through getDimName instead of parsing the
            // text.
            mDimName = dimName;
        }

        public String
        getDimName() {
            // Returns the stored name unchanged.
            return mDimName;
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ AxisTupleSizeMismatch
    //------------------------------------------------------------------------------

    public static class
    AxisTupleSizeMismatch
        extends CubeException
    {
        public AxisTupleSizeMismatch(int axisNum){
            // The axis number is boxed as the only argument.
            super("CMP_TUPLE_SIZE_MISMATCH", new Object []{new Integer(axisNum)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ AxisTupleDimensionalityMismatch
    //------------------------------------------------------------------------------

    public static class
    AxisTupleDimensionalityMismatch
        extends CubeException
    {
        public AxisTupleDimensionalityMismatch(){
            // Passes a fresh empty array. The text comes out the same as with the single-argument
            // constructor, which would reuse mEmptyArgs.
            super("CMP_TUPLE_DIMENSIONALITY_MISMATCH", new Object[0]);
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ AxisTupleHierarchyMismatch
    //------------------------------------------------------------------------------

    public static class
    AxisTupleHierarchyMismatch extends CubeException
    {
        /**
         * Only the member number and the two hierarchy names are kept in fields. The axis number
         * goes into the message text but has no getter.
         */
        int mMbrNum;
        String mHier1;
        String mHier2;

        public AxisTupleHierarchyMismatch(int axisNum, int mbrNum, String hier1, String hier2){
            // Four arguments in fixed order: axis number, member number, first hierarchy, second
            // hierarchy. Both numbers are boxed.
            super("CMP_TUPLE_HIER_MISMATCH",
                  new Object[] {new Integer(axisNum), new Integer(mbrNum), hier1, hier2});
            mMbrNum = mbrNum;
            mHier1 = hier1;
            mHier2 = hier2;
        }

        public int getMbrNum() {
            // Returns the member position passed to the constructor.
            return mMbrNum;
        }

        public String getDimHierarchy1() {
            // Returns the first hierarchy name, the third format argument.
            return mHier1;
        }

        public String getDimHierarchy2() {
            // Returns the second hierarchy name, the fourth format argument.
            return mHier2;
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ DimAppearsTooManyTimesInSlicer
    //------------------------------------------------------------------------------

    public static class
    DimAppearsTooManyTimesInSlicer
        extends CubeException
    {
        public DimAppearsTooManyTimesInSlicer(String dimName){
            // One argument: the dimension name.
            super("CMP_BAD_SLICER", new Object []{dimName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ DimAppearsTooManyTimesOnAxes
    //------------------------------------------------------------------------------

    public static class
    DimAppearsTooManyTimesOnAxes
        extends CubeException
    {
        public DimAppearsTooManyTimesOnAxes(int axisNum, String dimName){
            // The axis number is boxed and placed before the dimension name.
            super("CMP_DIM_ON_TOO_MANY_AXES", new Object []{new Integer(axisNum), dimName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    //------------------------------------------------------------------------------
    //}}}

    //{{{ Cell Reader Exceptions
    //------------------------------------------------------------------------------

    //{{{ TooManyCubes
    //------------------------------------------------------------------------------

    public static class
    TooManyCubes
        extends CubeException
    {
        public TooManyCubes(){
            // No format arguments; the message does not name the cubes involved.
            super("CMP_TOO_MANY_CUBES");
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ UnexpectedException
    //------------------------------------------------------------------------------

    public static class
    UnexpectedException
        extends CubeException
    {
        public UnexpectedException(Throwable e){
            // e.toString() runs before anything else, so a null e throws NullPointerException
            // here. The text cached in mMessage is never returned, because getLocalizedMessage is
            // overridden below.
            super("CRT_UNEXPECTED_EXCEPTION", new Object [] { e.toString() });
            // The base constructor got no cause and skipped initCause, so this first call
            // succeeds. Calling initCause again on this object would throw IllegalStateException.
            initCause(e);
        }
        
        public Throwable
        getException() {
            // Returns the same object as getCause, under a name specific to this type.
            return getCause();
        }

        public String
        getLocalizedMessage() {
            // Returns the full cause dump built by toString. The base getMessage calls this
            // method, so getMessage returns the dump as well.
            return toString();
        }

        public String
        toString() {
            // Throwable.printStackTrace prints a throwable's toString as its first line. Printing
            // this exception's trace therefore puts the cause's whole trace in that header, before
            // the usual Caused by section.
            Throwable cause= getCause();
            // Returns a fixed string when there is no cause, so toString does not fail on a null
            // cause.
            if (cause == null) {
                return "CubeMessages.UnexpectedException: <null>";
            }
            // The output is collected in memory. Flushing and closing the PrintWriter leaves all
            // of it in sw before sw.toString() reads it.
            final java.io.StringWriter sw= new java.io.StringWriter();
            final java.io.PrintWriter pw= new java.io.PrintWriter(sw);
            // Prints the cause's toString on one line and then its stack trace, whose first line
            // is that same toString again.
            pw.println(cause);
            cause.printStackTrace(pw);
            pw.flush();
            pw.close();
            return sw.toString();
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ TooManyColumns
    //------------------------------------------------------------------------------

    public static class
    TooManyColumns
        extends CubeException
    {
        public TooManyColumns(int columnCount, int columnLimit) {
            // Both values are boxed. The count comes first and the limit second, so 1200 and 1000
            // give {1200, 1000}.
            super("CRT_TOO_MANY_COLUMNS", new Object [] { new Integer(columnCount), new Integer(columnLimit) });
        }
        
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ TooManyRows
    //------------------------------------------------------------------------------

    public static class
    TooManyRows
        extends CubeException
    {
        public TooManyRows(int rowCount, int rowLimit) {
            // Same layout as TooManyColumns: the count first, then the limit, both boxed.
            super("CRT_TOO_MANY_ROWS", new Object [] { new Integer(rowCount), new Integer(rowLimit) });
        }
        
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoReadPermission
    //------------------------------------------------------------------------------

    public static class
    NoReadPermission
        extends CubeException
    {
        public NoReadPermission(String role){
            // The role name is the only argument.
            super("CMG_NO_READ_PERMISSION", new Object[] {role});
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //}}}

    //{{{ Cube Management Exceptions
    //------------------------------------------------------------------------------

    //{{{ NullValueMember
    //------------------------------------------------------------------------------

    public static class
    NullValueMember
        extends CubeException
    {
        public NullValueMember(String dimName, String mbrName) {
            // Two arguments: the dimension name first, then the member name.
            super("CDM_NULL_MEMBER", new Object [] {dimName, mbrName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ MissingAxisSpecification
    //------------------------------------------------------------------------------

    public static class
    MissingAxisSpecification
        extends CubeException
    {
        public MissingAxisSpecification(int axisNum){
            // The axis number is boxed as the only argument.
            super("CMP_MISSING_AXIS", new Object[] {new Integer(axisNum)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ CubeDisabled
    //------------------------------------------------------------------------------

    public static class
    CubeDisabledException
        extends CubeException
    {
        public CubeDisabledException(String baseName){
            // Reuses the start-failure code of UnableToStartCubeException, so the text matches.
            // Only the exception type tells a disabled cube apart from other start failures.
            super("MSGCUBEUNABLETOSTARTCUBE", new Object [] {baseName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ InvalidCubeStateForRebuildException
    //------------------------------------------------------------------------------

    public static class
    InvalidCubeStateForRebuildException
        extends CubeException
    {
        public InvalidCubeStateForRebuildException(String cubeName, String sourceCube, String cubeState){
            // Three arguments in order: the cube name, the source cube, and the state string.
            super("CMG_INVALID_REBUILD_STATE", new Object[] {cubeName, sourceCube, cubeState});
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ RepositoryException
    //------------------------------------------------------------------------------

    public static class
    RepositoryException
        extends CubeException
    {
        public RepositoryException(String baseName, final Throwable cause)
        {
            // The cause is passed through as given. If it is null, the base constructor skips
            // initCause and getCause returns null.
            super("CMG_REPO_EXCEPTION", new Object [] {baseName}, cause);
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ SQLException
    //------------------------------------------------------------------------------

    public static class
    SQLException
        extends CubeException
    {
        public SQLException(java.sql.SQLException e)
        {
            // The nested class name hides java.sql.SQLException inside this file, so the parameter
            // must use the fully qualified name. e.getLocalizedMessage() is evaluated first, so a
            // null e throws here. e serves both as the only format argument and as the cause.
            super("CMG_SQLEXCEPTION", new Object [] {e.getLocalizedMessage()}, e);
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    //------------------------------------------------------------------------------
    //}}} 

    //{{{ Cubeviews Bridge Exceptions
    //------------------------------------------------------------------------------

    //{{{ DatabaseConnectionIsNull
    //------------------------------------------------------------------------------

    public static class
    DatabaseConnectionIsNull
        extends CubeException
    {
        public DatabaseConnectionIsNull(){
            // No format arguments. Each of the no-argument subclasses in this group passes only
            // its code.
            super("CVB_CONNECTION_NOT_DEFINED");
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ DatabaseNotSupported
    //------------------------------------------------------------------------------

    public static class
    DatabaseNotSupported
    extends CubeException
    {
        public DatabaseNotSupported(){
            // Message code only, with no arguments.
            super("CVB_DATABASE_NOT_SUPPORTED");
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ DatabaseNotCubeViewsEnabled
    //------------------------------------------------------------------------------

    public static class
    DatabaseNotCubeViewsEnabled
    extends CubeException
    {
        public DatabaseNotCubeViewsEnabled(){
            // Message code only, with no arguments.
            super("CVB_DATABASE_NOT_CV_ENABLED");
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ CubeViewsAPIErrorException
    //------------------------------------------------------------------------------

    public static class
    CubeViewsAPIErrorException
        extends CubeException
    {
        public CubeViewsAPIErrorException(String methName, String msg){
            // Two arguments: the method name first, then the message text.
            super("CVB_CV_API_ERROR", new Object [] {methName,msg});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ CubeViewsMetadataXMLVersionException
    //------------------------------------------------------------------------------

    public static class
    CubeViewsMetadataXMLVersionException
        extends CubeException
    {
        public CubeViewsMetadataXMLVersionException(String version){
            // The rejected version string is the only argument.
            super("CVB_XML_VERSION_NOT_SUPPORTED", new Object [] {version});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ CubeViewsCubeNotExistException
    //------------------------------------------------------------------------------

    public static class
    CubeViewsCubeNotExistException
        extends CubeException
    {
        public CubeViewsCubeNotExistException(String cubeName){
            // The cube name is the only argument.
            super("CVB_CV_CUBE_NOT_EXIST", new Object [] {cubeName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ MultipleFactTablesNotSupportedException
    //------------------------------------------------------------------------------

    public static class
    MultipleFactTablesNotSupportedException
    extends CubeException
    {
        public MultipleFactTablesNotSupportedException(String cubeName){
            // The cube name is the only argument.
            super("CVB_CUBE_NOT_SUPPORTED_FACT_TABLE", new Object [] {cubeName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoMeasuresMappedException
    //------------------------------------------------------------------------------

    public static class
    NoMeasuresMappedException
        extends CubeException
    {
        public NoMeasuresMappedException(String cubeName){
            // The cube name is the only argument.
            super("CVB_CUBE_NOT_SUPPORTED_NO_MEAS", new Object [] {cubeName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoDimensionsMappedException
    //------------------------------------------------------------------------------

    public static class
    NoDimensionsMappedException
    extends CubeException
    {
        public NoDimensionsMappedException(String cubeName){
            // The cube name is the only argument.
            super("CVB_CUBE_NOT_SUPPORTED_NO_DIM", new Object [] {cubeName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NoMeasuresReferenceFactTableException
    //------------------------------------------------------------------------------

    public static class
    NoMeasuresReferenceFactTableException
    extends CubeException
    {
        public NoMeasuresReferenceFactTableException(String cubeName){
            // The cube name is the only argument.
            super("CVB_CUBE_NOT_SUPPORTED_NO_FACTTABLE", new Object [] {cubeName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ CubeNotMappedException
    //------------------------------------------------------------------------------

    public static class
    CubeNotMappedException
    extends CubeException
    {
        public CubeNotMappedException(String cubeName){
            // The cube name is the only argument.
            super("CVB_CUBE_NOT_SUPPORTED", new Object [] {cubeName});
        }
    }
    //------------------------------------------------------------------------------
    //}}} 

    //{{{ CannotRemoveMeasureException
    //------------------------------------------------------------------------------

    public static class
    CannotRemoveMeasureException
    extends CubeException
    {
        public CannotRemoveMeasureException(){
            // Message code only, with no arguments.
            super("CVB_CANNOT_REMOVE_MEASURE");
        }
    }
    //------------------------------------------------------------------------------
    //}}} 

    //{{{ CannotRemoveDimensionException
    //------------------------------------------------------------------------------

    public static class
    CannotRemoveDimensionException
    extends CubeException
    {
        public CannotRemoveDimensionException(){
            // Message code only, with no arguments.
            super("CVB_CANNOT_REMOVE_DIMENSION");
        }
    }
    //------------------------------------------------------------------------------
    //}}} 

    //{{{ CubeViewsBridgeCannotConvertException
    //------------------------------------------------------------------------------

    public static class
    CubeViewsBridgeCannotConvertException
        extends CubeException
    {
        public CubeViewsBridgeCannotConvertException(String cubeVName, String anbName){
            // Two names in order: cubeVName, then anbName.
            super("CVB_CANNOT_CONVERT", new Object [] {cubeVName, anbName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ CubeViewsBridgeMiscException
    //------------------------------------------------------------------------------

    public static class
    CubeViewsBridgeMiscException
        extends CubeException
    {
        public CubeViewsBridgeMiscException(String method, String cubeName, String catch_message){
            // Three arguments in order: the method, the cube name, and the caught message text.
            super("CVB_MISC_EXCEPTION", new Object [] {method, cubeName, catch_message});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ CubeViewsBridgeOtherErrorException
    //------------------------------------------------------------------------------

    public static class
    CubeViewsBridgeOtherErrorException
        extends CubeException
    {
        public CubeViewsBridgeOtherErrorException(String catch_message){
            // Only the caught message text is passed; no cause is attached, so the original stack
            // trace is not kept.
            super("CVB_OTHER_ERROR", new Object [] {catch_message});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ CubeViewsCannotRefreshLinkedCubeException
    //------------------------------------------------------------------------------

    public static class
    CubeViewsCannotRefreshLinkedCubeException
        extends CubeException
    {
        public CubeViewsCannotRefreshLinkedCubeException(String catch_message){
            // Takes the caught message as a String only, so no cause is attached.
            super("CVB_CANNOT_REFRESH_LINKED_CUBE", new Object [] {catch_message});
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ CubeNameNotDefinedException
    //------------------------------------------------------------------------------

    public static class
    CubeNameNotDefinedException
        extends CubeException
    {
        public CubeNameNotDefinedException(){
            // An explicit empty array; the text comes out the same as with the single-argument
            // constructor.
            super("CVB_CUBE_NAME_NOT_DEFINED", new Object [] {});
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ CubeDefinitionIsNullException
    //------------------------------------------------------------------------------

    public static class
    CubeDefinitionIsNullException
        extends CubeException
    {
        public CubeDefinitionIsNullException(){
            // An explicit empty array; the text comes out the same as with the single-argument
            // constructor.
            super("CVB_CUBEDEFINITION_NOT_DEFINED", new Object [] {});
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ MetadataXMLStringIsNullException
    //------------------------------------------------------------------------------

    public static class
    MetadataXMLStringIsNullException
        extends CubeException
    {
        public MetadataXMLStringIsNullException(){
            // An explicit empty array; the text comes out the same as with the single-argument
            // constructor.
            super("CVB_METADATA_XML_NOT_DEFINED", new Object [] {});
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ CubeViewsLevelAttrIsNullException
    //------------------------------------------------------------------------------

    public static class
    CubeViewsLevelAttrIsNullException
        extends CubeException
    {
        public CubeViewsLevelAttrIsNullException(String level, int attrIndex){
            // The level name comes first, then the boxed attribute index. For example, "Month" and
            // 3 give {"Month", 3}.
            super("CVB_HIER_LEVEL_ATTR_NOT_DEFINED", new Object [] {level, new Integer(attrIndex)});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ MeasureTableNotFactTableException
    //------------------------------------------------------------------------------

    public static class
    MeasureTableNotFactTableException
    extends CubeException
    {
        public MeasureTableNotFactTableException(String tableName){
            // The table name is the only argument.
            super("CDC_MEASURE_TABLE_NOT_FACT_TABLE", new Object [] {tableName});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ DrillingDimensionNotInSetException
    //------------------------------------------------------------------------------

    public static class
    DrillingDimensionNotInSetException 
    extends CubeException
    {
        public DrillingDimensionNotInSetException(String name){
            // The name is the only argument.
            super("CMP_DRILL_DIM_NOT_IN_SET", new Object [] {name});
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NullInputToHierarchyOrLevelException
    //------------------------------------------------------------------------------

    public static class
    NullInputToHierarchyOrLevelException 
    extends CubeException
    {
        public NullInputToHierarchyOrLevelException(){
            // Message code only, with no arguments.
            super("CMP_NULL_INPUT_TO_HIERARCHY_OR_LEVEL");
        }
    }
    //------------------------------------------------------------------------------
    //}}}

    //{{{ NullInputToNameException
    //------------------------------------------------------------------------------

    public static class
    NullInputToNameException 
    extends CubeException
    {
        public NullInputToNameException(){
            // Message code only, with no arguments.
            super("CMP_NULL_INPUT_TO_NAME");
        }
    }
    //------------------------------------------------------------------------------
    //}}}
    
    //{{{ DefaultMemberException

    public static class DefaultMemberException extends CubeException{

        public DefaultMemberException(String name){
            // The member name is the only argument.
            super("CDM_DEFAULT_MEMBER", new Object[]{name});
        }

    }

    //{{{DefaultOrCalcMemberException

    public static class DefaultOrCalcMemberException extends CubeException{
	public DefaultOrCalcMemberException(String name){
	    // The member name is the only argument.
	    super("CDM_DEFAULT_OR_CALC_MEMBER",new Object[]{name});
	}
    }

    /**
     * Raised with the unmatched dimension name as the only format argument.
     */
    public static class UnknownDimensionNameException extends CubeException {

        public UnknownDimensionNameException(String dimensionName){
            super("CDC_MISSING_DIMENSION", new Object[] { dimensionName });
        }
    }
    
    public static class DuplicateDimensionNameException extends CubeException{
        
        public DuplicateDimensionNameException(String msgArg1){
            // The duplicate dimension name is the only argument.
            super("CDC_DUPLICATE_DIMENSION", new Object[] {msgArg1});
        }
    }

    public static class DuplicateSetNameException extends CubeException{
        
        public DuplicateSetNameException(String msgArg1){
            // This code is shared with DuplicateSetIdentifier, but the name here is passed raw
            // rather than quoted.
            super("CMP_ID_DUPLICATE_SET", new Object[] {msgArg1});
        }
    }

    public static class DuplicateMeasureNameException extends CubeException{
        
        public DuplicateMeasureNameException(String msgArg1){
            // The duplicate measure name is the only argument.
            super("CDC_DUPLICATE_MEASURE", new Object[] {msgArg1});
        }
    }

    public static class DuplicateLevelNameException extends CubeException{
        
        public DuplicateLevelNameException(String msgArg1){
            // The duplicate level name is the only argument.
            super("CDC_DUPLICATE_LEVEL", new Object[] {msgArg1});
	    
        }
    }
    
    public static class LevelTypeConstraintsViolationException extends CubeException{
        
        public LevelTypeConstraintsViolationException(String msgArg1){
            // The single String is the only argument for the constraint message.
            super("CDC_LEVELTYPE_CONSTRAINT_VIOLATION", new Object[] {msgArg1});
        }
    }

    public static class DuplicateLevelAttrNameException extends CubeException{
        
        public DuplicateLevelAttrNameException(String msgArg1){
            // The duplicate attribute name is the only argument.
            super("CDC_DUPLICATE_LEVEL_ATTRIBUTE", new Object[] {msgArg1});
        }
    }
    
    public static class CalculatedMemberNameException extends CubeException{
        
        public CalculatedMemberNameException(String msgArg1){
            // This code is shared with InvalidCalculatedMemberIdentifier, and both pass one plain
            // String, so the two differ only by type.
            super("CMP_INVALID_CALCULATED_MEMBER_IDENTIFIER" , new Object[] {msgArg1});
        }
    }

    public static class FunctionNotSupportedForRaggedUnbalancedException extends CubeException{
        
        public FunctionNotSupportedForRaggedUnbalancedException(Object [] args){
            // Arguments pass through as given, so their count and order must suit this code's
            // message.
            super("CMP_FUNC_UNSUPPORTED_RAGGED_UNBALANCED_HIER" , args);
        }
    }

    public static class InvalidTypeConversionException extends CubeException{
        
        public InvalidTypeConversionException(Object[] args){
            // Arguments pass through as given, so their count and order must suit this code's
            // message.
            super("CMP_INVALID_TYPE_CONVERSION" , args);
        }
    }

    public static class ExpressionTransformationException extends CubeException{
        
        public ExpressionTransformationException(){
            // Message code only, with no arguments.
            super("CMP_EXPRESSION_TRANSFORMATION");
        }
    }

    public static class RunTimeObjectTypeException extends CubeException{
        
        public RunTimeObjectTypeException(){
            super("EXE_OBJECT_TYPE_MISMATCH");
	    // Writes this exception's stack trace to standard error each time one is constructed,
	    // whether or not it is later caught. The trace shows where it was created, because it runs
	    // inside the constructor.
	    printStackTrace();
        }
    }

    public static class CalcCellHasInfiniteRecursion extends CubeException{
        
        public CalcCellHasInfiniteRecursion(){
            // Message code only, with no arguments.
            super("CMP_CALC_CELL_INFINITE_RECURSION");
        }
    }

    public static class NullSlicerException extends CubeException{
        
        public NullSlicerException(){
            // Message code only, with no arguments.
            super("CMP_NULL_SLICER");
        }
    }

    public static class DB2UDBStringDataTooLongException extends CubeException{
        
        public DB2UDBStringDataTooLongException(){
            // Message code only, with no arguments.
            super("CDM_DB2UDB_STRING_DATA_TOO_LONG");
        }
    }

    public static class DimensionFileCreateException extends CubeException{
        
        public DimensionFileCreateException(String msgArg1, String msgArg2, String msgArg3){
            // Three String arguments, kept in the order given.
            super("CDM_CREATE_FILE_DIMENSION", new Object [] {msgArg1, msgArg2, msgArg3 });
        }
    }

    public static class DimensionFlushIOException extends CubeException{
        
        public DimensionFlushIOException(String msgArg1, String msgArg2, String msgArg3){
            // Three String arguments, kept in the order given.
            super("CDM_IOERROR_FLUSHING_DIMENSION", new Object [] {msgArg1, msgArg2, msgArg3 });
        }
    }

    public static class FileNotFoundForDimException extends CubeException{
        
        public FileNotFoundForDimException(String msgArg1, String msgArg2, String msgArg3, String msgArg4){
            // Four String arguments, kept in the order given.
            super("CDM_FILENOTFOUND_DIMENSION", new Object [] {msgArg1, msgArg2, msgArg3, msgArg4});
        }
    }

    public static class DimensionReadIOException extends CubeException{
        
        public DimensionReadIOException(String msgArg1, String msgArg2, String msgArg3, String msgArg4){
            // Four String arguments, kept in the order given.
            super("CDM_IOERROR_READING_DIMENSION", new Object [] {msgArg1, msgArg2, msgArg3, msgArg4});
        }
    }

    public static class MemberCacheInternalError extends CubeException{
        
        public MemberCacheInternalError(String msgArg1, String msgArg2, String msgArg3, String msgArg4){
            // Four String arguments, kept in the order given.
            super("CDM_MEMBERCACHE_INTERNAL_ERROR", new Object [] {msgArg1, msgArg2, msgArg3, msgArg4});
        }
    }

    public static class MemberCacheIndexInternalError extends CubeException{
        
        public MemberCacheIndexInternalError(String msgArg1, String msgArg2, String msgArg3){
            // Three String arguments, kept in the order given.
            super("CDM_MEMBERCACHE_INDEX_INTERNAL_ERROR", new Object [] {msgArg1, msgArg2, msgArg3 });
        }
    }

    public static class IndexFileCreateException extends CubeException{
        
        public IndexFileCreateException(String msgArg1, String msgArg2){
            // The two arguments are swapped before formatting. new IndexFileCreateException("x",
            // "y") formats with {"y", "x"}, so the message's first argument is msgArg2.
            super("CDM_CREATE_INDEX_FILE", new Object [] {msgArg2, msgArg1 });
        }
    }

    public static class IndexFileDeleteException extends CubeException{
        
        public IndexFileDeleteException(String msgArg1, String msgArg2){
            // Swapped like IndexFileCreateException: msgArg2 becomes the first format argument and
            // msgArg1 the second.
            super("CDM_DELETE_INDEX_FILE", new Object [] {msgArg2, msgArg1 });
        }
    }

    public static class IndexFileNotFoundException extends CubeException{
        
        public IndexFileNotFoundException(String msgArg1, String msgArg2){
            // Swapped like IndexFileCreateException: msgArg2 becomes the first format argument and
            // msgArg1 the second.
            super("CDM_INDEX_FILE_NOTFOUND", new Object [] {msgArg2, msgArg1 });
        }
    }

    public static class DimFileDeleteException extends CubeException{
        
        public DimFileDeleteException(String msgArg1, String msgArg2){
            // Swapped like IndexFileCreateException: ("a", "b") formats with {"b", "a"}.
            super("CDM_DELETE_DIM_FILE", new Object [] {msgArg2, msgArg1 });
        }
    }

    //}}}

}
