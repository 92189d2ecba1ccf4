package com.zalnenex.mdx.datamodel;

/**
 * Various exceptions thrown from the index
 */
public class CubeCacheIdxException extends Exception 
{

    /**
     * Exception code constants
     */
    protected static final int NOT_DEFINED          = 0;
    /**
     * Codes run from 0 to 40 and toString matches them by value, so renumbering a code changes the
     * message it prints.
     */
    protected static final int BAD_FREE_SIZE        = 1;
    protected static final int BAD_FIRST_FREE       = 2;
    protected static final int BAD_DIM_NUM          = 3;
    protected static final int BAD_NUM_DIM          = 4;
    protected static final int BAD_NUM_LEVS         = 5;
    protected static final int BAD_BLOCK_NUM        = 6;
    protected static final int BAD_BLK_ENTRIES      = 7;
    protected static final int BAD_BLK_ENTRIES1     = 8;
    protected static final int BAD_BLK_SLOT         = 9;
    protected static final int BAD_REF_OFF          = 10;
    protected static final int BAD_REF_SIZE         = 11;
    protected static final int BAD_REF_ID           = 12;
    protected static final int BAD_BUCKET_OFF       = 13;
    protected static final int BAD_BUCKET_ID        = 14;
    protected static final int BAD_BUCKET_DIM       = 15;
    protected static final int FRAME_NOT_PINNED     = 16;
    protected static final int DATA_ENCODING        = 17;
    protected static final int DATA_DECODING        = 18;
    protected static final int BAD_DATA_LENGTH      = 19;
    protected static final int KEY_ENCODING         = 20;
    protected static final int KEY_DECODING         = 21;
    protected static final int BAD_KEY_LENGTH       = 22;
    protected static final int INTERNAL_ERROR       = 23;
    protected static final int LOGIC_ERROR          = 24;
    protected static final int OUT_OF_BOUND         = 25;
    protected static final int READ_IO_ERROR        = 26;
    protected static final int READ_IO_BAD_LENGTH   = 27;
    protected static final int READ_IO_BAD_TYPE     = 28;
    protected static final int WRITE_IO_ERROR       = 29;
    protected static final int WRITE_IO_BAD_TYPE    = 30;
    protected static final int LOCK_TREE_TIMEOUT    = 31;
    protected static final int LOCK_FILE_TIMEOUT    = 32;
    protected static final int FILE_READ_TIMEOUT    = 33;
    protected static final int CACHE_UNPIN_FRAME_NF = 34;
    protected static final int CACHE_ADD_FRAME_DUP  = 35;
    protected static final int TREE_DUPLICATE_KEY   = 36;
    protected static final int TREE_CORRUPTED       = 37;
    protected static final int TREE_NAVIGATION_ERROR= 38;
    protected static final int BUCKET_NOT_FOUND     = 39;
    protected static final int BAD_BUCKET_LEN       = 40;    

    /**
     * Data members
     */
    private int errorCode;
    /**
     * These context fields are only carried for callers to read. toString uses none of them and
     * prints only the code's message and the location.
     */
    private int dimId;
    private int levId;

    private int blockNum;

    private String blockType;
    private String expectedType;

    private boolean property;
    
    private String data;

    private String key;
    

    /**
     * Constructor 1
     *
     * @param cache     Cache index object
     */
    protected CubeCacheIdxException(CubeCacheIndex cache)
    {
        // Only this constructor sets the -1 markers and the default block types. The other
        // constructors leave dimId, levId and blockNum at 0 and both type strings null unless
        // setters are called.
        this.errorCode = NOT_DEFINED;
        blockNum = levId = dimId = -1;

        // Block type 0 as text, the same value resetExpectedBlockType stores on a request. cache
        // must not be null.
        blockType = expectedType = cache.blockTypeAsString(0);

        property = false;

        // key and data stay null unless constructor 4, setKey or setData supplies them.
        key = null;
        data = null;
    }

    /**
     * Constructor 2
     *
     * @param block     Block in question
     * @param errorCode Error or exception code
     */
    protected CubeCacheIdxException(CubeCacheIdxBlock block, int errorCode)
    {
        // Only the error code is recorded here. Every other field keeps its Java default.
        this.errorCode = errorCode;
    }

    /**
     * Constructor 3
     *
     * @param errorCode Error or exception code
     */
    protected CubeCacheIdxException(int errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * Constructor 4
     *
     * @param errorCode Error or exception code
     * @param key       Offending key
     */
    protected CubeCacheIdxException(int errorCode, String key)
    {
        this.errorCode = errorCode;
        this.key = key;
    }

    /**
     * Get the error code of the exception
     *
     * @return Exception code
     */
    protected int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Set the error code
     *
     * @param code Exception code
     */
    protected void setErrorCode(int code)
    {
        // Changing the code changes the message toString produces.
        errorCode = code;
    }

    /**
     * Retrieve the dimension id which caused exception
     *
     * @return Dimension id
     */
    protected int getDimId()
    {
        return dimId;
    }

    /**
     * Set the dimension id which caused exception
     *
     * @param aDimId Dimension id
     */
    protected void setDimId(int aDimId)
    {
        dimId = aDimId;
    }

    /**
     * Retrieve the level id which caused exception
     *
     * @return Level id
     */
    protected int getLevId()
    {
        return levId;
    }

    /**
     * Set the level id which caused exception
     *
     * @param aLevId Level id
     */
    protected void setLevId(int aLevId)
    {
        levId = aLevId;
    }

    /**
     * Retrieve block number involved in exception
     *
     * @return Block number
     */
    protected int getBlockNumber()
    {
        return blockNum;
    }

    /**
     * Set block number involved in exception
     *
     * @param number Block number
     */
    protected void setBlockNumber(int number)
    {
        blockNum = number;
    }

    /**
     * Retrieve block type involved in exception
     *
     * @return Block type
     */
    protected String getBlockType()
    {
        return blockType;
    }

    /**
     * Set block type involved in exception
     *
     * @param aBlockType Block type
     */
    protected void setBlockType(String aBlockType)
    {
        blockType = aBlockType;
    }

    /**
     * Retrieve expected block type of the exception
     *
     * @return Block type
     */
    protected String getExpectedType()
    {
        return expectedType;
    }

    /**
     * Set expected block type of the exception
     *
     * @param aBlockType Block type
     */
    protected void setExpectedType(String aBlockType)
    {
        expectedType = aBlockType;
    }

    /**
     * Retrieve property flag of the exception
     *
     * @return Property flag
     */
    protected boolean isProperty()
    {
        return property;
    }

    /**
     * Set property flag of the exception
     *
     * @param prop Property flag
     */
    protected void setProperty(boolean prop)
    {
        property = prop;
    }

    /**
     * Retrieve the data id which caused exception
     *
     * @return Data id
     */
    protected String getData()
    {
        return data;
    }

    /**
     * Set the data id which caused exception
     *
     * @param aData Data id
     */
    protected void setData(String aData)
    {
        data = aData;
    }

    /**
     * Retrieve the key which caused exception
     *
     * @return Key
     */
    protected String getKey()
    {
        return key;
    }

    /**
     * Set the key which caused exception
     *
     * @param aKey Key
     */
    protected void setKey(String aKey)
    {
        key = aKey;
    }

    /**
     * Return message explaining the exception
     *
     * @return Exception message
     */
    public String toString()
    {
        // Overrides Throwable.toString. No message is passed to the superclass, so getMessage
        // returns null and this text exists only here.
        StringBuffer sbRes = new StringBuffer();

        switch (getErrorCode())
        {
            case BAD_FREE_SIZE: sbRes.append ("Bad number of free blocks");
                                break;

            case BAD_FIRST_FREE:sbRes.append ("Bad block number on top of free list");
                                break;

            case BAD_DIM_NUM:   sbRes.append ("Bad dimension id detected");
                                break;

            case BAD_NUM_DIM:   sbRes.append ("Wrong number of dimensions detected");
                                break;

            case BAD_NUM_LEVS:  sbRes.append ("Wrong number of levels detected");
                                break;

            case BAD_BLOCK_NUM: sbRes.append ("Bad block number");
                                break;

            // Both entry-count codes share one message. Only getErrorCode tells them apart.
            case BAD_BLK_ENTRIES:
            case BAD_BLK_ENTRIES1:
                                sbRes.append ("Wrong number of entries in the block");
                                break;

            case BAD_BLK_SLOT:  sbRes.append ("Bad slot number");
                                break;

            case BAD_REF_OFF:   sbRes.append ("Bad offset in reference block");
                                break;

            case BAD_REF_SIZE:  sbRes.append ("Bad size in reference block");
                                break;

            case BAD_REF_ID:    sbRes.append ("Bad reference in reference block");
                                break;

            case BAD_BUCKET_OFF:sbRes.append ("Bad offset in bucket block");
                                break;

            case BAD_BUCKET_ID: sbRes.append ("Bad id in bucket block");
                                break;

            case BAD_BUCKET_DIM:sbRes.append ("Bad dimension id in bucket block");
                                break;

            case FRAME_NOT_PINNED:
                                sbRes.append ("Index frame was not pinned");
                                break;

            case DATA_ENCODING: sbRes.append ("Error during data encoding");
                                break;

            case DATA_DECODING: sbRes.append ("Error during data decoding");
                                break;

            case BAD_DATA_LENGTH:
                                sbRes.append ("Wrong length of data item encountered");
                                break;

            case KEY_ENCODING:  sbRes.append ("Error during key encoding");
                                break;

            case KEY_DECODING:  sbRes.append ("Error during key decoding");
                                break;

            case BAD_KEY_LENGTH:sbRes.append ("Wrong length of key encountered");
                                break;

            // Three codes collapse into one generic message, and getErrorCode still distinguishes
            // them.
            case INTERNAL_ERROR:
            case LOGIC_ERROR:
            case OUT_OF_BOUND:  sbRes.append ("Internal index error");
                                break;

            case READ_IO_ERROR: sbRes.append ("Read I/O error");
                                break;

            case READ_IO_BAD_LENGTH:
                                sbRes.append ("Wrong length for read I/O");
                                break;

            case READ_IO_BAD_TYPE:
                                sbRes.append ("Wrong block type for read I/O");
                                break;

            case WRITE_IO_ERROR:sbRes.append ("Write I/O error");
                                break;

            case WRITE_IO_BAD_TYPE:
                                sbRes.append ("Wrong block type for write I/O");
                                break;

            case LOCK_TREE_TIMEOUT:
                                sbRes.append ("Timeout while acquiring lock on index tree");
                                break;

            case LOCK_FILE_TIMEOUT:
                                sbRes.append ("Timeout while acquiring file lock");
                                break;

            case FILE_READ_TIMEOUT:
                                sbRes.append ("Timeout during file read");
                                break;

            case CACHE_UNPIN_FRAME_NF:
                                sbRes.append ("Frame not found during unpinning");
                                break;

            case CACHE_ADD_FRAME_DUP:
                                sbRes.append ("Duplicate frame address");
                                break;

            case TREE_DUPLICATE_KEY:
                                sbRes.append ("Duplicate key in the index");
                                break;

            case TREE_CORRUPTED:
                                sbRes.append ("Index tree corrupted");
                                break;

            case TREE_NAVIGATION_ERROR:
                                sbRes.append ("Error encountered during index navigation");
                                break;

            case BUCKET_NOT_FOUND:
                                sbRes.append ("Index hash bucket block not found");
                                break;

            // NOT_DEFINED and any code without a case of its own print this text.
            default:            sbRes.append ("Unknown error");
                                break;
        }

        // Element 0 is the frame where this exception was created, because the stack trace is
        // filled in at construction, not where toString is called.
        StackTraceElement where = getStackTrace() [0];

        sbRes.append ("; Location: " + where.toString());

        return sbRes.toString();
    }
}
