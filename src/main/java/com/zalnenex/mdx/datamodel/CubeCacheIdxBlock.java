package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeRepositoryFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * Base of the index file blocks. Each holds one block-sized byte array stored at position blockNum
 * in the file of its dimension, where dimension -1 means the cube. Numbers are stored big-endian.
 */
public abstract class CubeCacheIdxBlock implements Cloneable {
    
  // Possible types of index file blocks
  protected static final int idxDummy       = 0;
  protected static final int idxEmpty       = 1;
  protected static final int idxHead        = 2;
  protected static final int idxRefs        = 3;
  protected static final int idxTree        = 4;
  protected static final int idxBucket      = 5;

  // maximum number of head blocks in an index file
  // this number must not be changed AFTER any index files have been created
  protected static final int maxHeadBlocks  = 256;

  // Offset of head block number
  protected static final int idxHeadBlkNo  = 0;

  // possible return codes
  protected static final int rcNF = -1;
  protected static final int rcOK = 0;
  protected static final int rcDUP = 1;
  protected static final int rcMAX = 2;
    
  // possible user functions
  protected static final int idxPut = 1;
  protected static final int idxGet = 2;
  protected static final int idPut = 3;
  protected static final int idGet = 4;
  protected static final int lvlPut = 5;
  protected static final int lvlGet = 6;
  protected static final int propPut = 7;
  protected static final int propGet = 8;

  // index file indexes for lookup, insert, and split
  protected static final int idxLookup    = 1;
  protected static final int idxInsert    = 1 << 1;
  protected static final int idxSplit     = 1 << 2;
  protected static final int idxLocation  = 1 << 3;
  protected static final int idxReference = 1 << 4; 

  // data type sizes in bytes
  protected static final int BYTE_DATA_LEN   = 1;
  protected static final int SHORT_DATA_LEN  = 2;
  protected static final int INT_DATA_LEN    = 4;
  protected static final int LONG_DATA_LEN   = 8;

  // block size and next block offsets
  protected static final int SIZE_OFFSET = INT_DATA_LEN;
  protected static final int NEXT_OFFSET = INT_DATA_LEN;
  protected static final int DATA_OFFSET = 2 * INT_DATA_LEN;

  // entry sizes for refs, tree, and bucket blocks
  protected static final int ENTRY_LEN_REFS    = 2 * DATA_OFFSET;                      
  protected static final int ENTRY_LEN_TREE    = DATA_OFFSET;                      
  protected static final int ENTRY_LEN_BUCKET  = 3 * INT_DATA_LEN;                      

  // size of various datatypes in bits. Convert to bits for speed purposes.
  protected static final int SIZEOF_BYTE        = 8 * BYTE_DATA_LEN;       
  protected static final int SIZEOF_SHORT       = 8 * SHORT_DATA_LEN;      
  protected static final int SIZEOF_INT         = 8 * INT_DATA_LEN;        
  protected static final int SIZEOF_LONG        = 8 * LONG_DATA_LEN;       

  // the index file object that owns this block
  protected CubeCacheIndex owner;

  // information about this block
  protected int dimId;
  protected int blockNum;
  protected int blockFlags;
  protected int expectedType;
  protected int numEntries;
  protected boolean dirty;
  
  // The shared cache framing object
  protected CubeCacheIdxFrame frame;
  
  // the physical block data array
  protected byte[] data;
  
  protected final String interpretType(){
    return interpretType(blockFlags);
  }
  /**
   * For an unknown type the assert fires when assertions are enabled; otherwise null is returned.
   */
  protected final String interpretType(int blockType){
    switch(blockType){
      case 0: return new String("Dummy"); 
      case 1: return new String("Empty");
      case 2: return new String("Head");
      case 3: return new String("Reference");
      case 4: return new String("Tree");
      case 5: return new String("Bucket");
      default: assert(false):"Invalid block type requested";
    }
    return null;
  }
  /* the 3 types of Blox specific constructors are presented here. Shared 
     constructor used by the 3 types of constructors are provided below them. */
  //Blox specific constructor type One
  protected CubeCacheIdxBlock( CubeCacheIndex owner ) {
    // create a generic block
    
    this.owner = owner;
    blockNum = -1;
    dimId = -1;
    expectedType =  0;
    blockFlags = CubeCacheIdxBlock.idxDummy;
    numEntries = 0;
    dirty = false;
    data = null; 
    
  }

  /**
   * Return a clone of this index block. <p>
   * The cloned object is only shallow from the data in it. Underlying data is
   * populated by cloned object
   * @return     a clone of this <code>CubeCacheIdxBlock</code> instance.
   */
  protected Object clone() {
    // Only dummy blocks may be cloned. The copy gets a fresh zeroed array of block size, so it
    // shares no bytes with this block.
    assert(blockFlags == CubeCacheIdxBlock.idxDummy) : 
            "Invalid block type while cloning";
    try {
      CubeCacheIdxBlock copy = (CubeCacheIdxBlock) super.clone();
      copy.setData();
      return copy;
    } catch (CloneNotSupportedException e) {
      // this should never happen
      throw new InternalError(e.toString());
    }
  }
  
  //Blox specific constructor type Three
  protected CubeCacheIdxBlock( CubeCacheIndex owner, 
                               int dimId, 
                               int blockNum,
                               int blockFlag) {
    // create a new in memory block -- not cached or written to disk!
    
    this.owner  = owner;
    assert((dimId >= -1)):"Invalid dimension id: "+dimId;
    assert((blockNum >= 0)):"Invalid block number: "+blockNum;
    this.owner.checkBlockFlag(blockFlag);
    this.dimId = dimId;
    this.blockNum = blockNum;
    blockFlags = blockFlag;
    numEntries = 0;

    // the block starts out clean
    dirty = false;
    frame = null;
    
    // set up the data arrays for an empty block
    data = new byte[owner.getBlockSize()];
    
    // clear the data array to avoid garbage data
    for (int idx = 0; idx < owner.getBlockSize(); idx++)
       data[idx] = 0; 

  } 

 //Blox specific constructor type Two
  protected CubeCacheIdxBlock( CubeCacheIndex owner, 
                               int dimId, 
                               int blockNum,
                               int blockFlag,
                               CubeCacheIdxBlock block) throws CubeCacheIdxException{
     // reads in an existing block from disk
    
    this.owner  = owner;
    // The new block shares the byte array of block rather than copying it; makeRecord() then
    // decodes that array.
    assert((dimId >= -1)):"Invalid dimension id: "+dimId;
    assert((blockNum >= 0)):"Invalid block number: "+blockNum;
    this.owner.checkBlockFlag(blockFlag);
    this.owner = owner;
    this.dimId = dimId;
    this.blockNum = blockNum;
    blockFlags = blockFlag;// required in cases such as CubeCacheIdxHead() 

    dirty = false;
    frame = null;
    // set up the data structures
    // obtain the reference to the byte[] of block itself
    data = block.getData();
    
    // initialize type specific data
    makeRecord();
    
  } 

  /**
   * Reuses the array, frame and entry count of inBlk under a new type. dirty is set directly,
   * bypassing the loading check in setDirty(), so the converted block is written by the next
   * putBlock().
   */
  protected CubeCacheIdxBlock( CubeCacheIdxBlock inBlk,
                                int conversionType ) {
    // create a new block from block data and type specified
    
    CubeCacheIdxFrame callerFrame = inBlk.getFrame();
    this.owner = inBlk.getOwner();
    this.dimId = inBlk.getDimId();
    this.blockNum = inBlk.getBlockNum();
    assert((this.dimId >= -1)):"Invalid dimension id: "+dimId;
    assert((this.blockNum >= 0)):"Invalid block number: "+blockNum;
    // check parameter validity
    
    this.owner.checkBlockFlag(conversionType);

    // set the blockType and frame
    blockFlags = conversionType;
    frame = callerFrame;

    // blocks should begin as dirty...
    dirty = true;

    // get the numEntries
    numEntries = inBlk.getNumEntries();
    
    // get the data array
    data = inBlk.getData();
  }

  protected String getTypeAsString(){
    return interpretType();
  }
   
  protected CubeCacheIndex getOwner() {
    return owner;
  }
  
  protected void setFrame( CubeCacheIdxFrame inFrame ) {
    this.frame = inFrame;
  }
  
  protected CubeCacheIdxFrame getFrame() {
    return frame;
  }
  
  protected byte[] getData() {
    return data;
  }

  protected void setData() {
    data = new byte[owner.getBlockSize()];
    return;
  }
  
  protected byte getData(int index) {
    return data[index];
  }
  
  protected void setData(int index, byte val) {
    data[index] = val;
    // set block as dirty since data is changing
    setDirty();
  }
  
  protected int getDimId() {
    return dimId;
  }
  
  // tells if the block is for the cube
  protected boolean isCubeId() {
    
    return owner.isCubeId(dimId);
    
  }
  
  // sets the block as for the cube 
  protected void setCubeId() {
    
    // -1 is the dimension id used for the cube.
    dimId = -1;
    setDirty();
    
  }

  protected int getBlockNum() {
    return blockNum;
  }
  
  protected void setBlockNum(int num) {
    assert((num >= 0)):"Invalid block number: "+num;
    blockNum = num;
    // set as dirty
    setDirty();
  }
  
  protected void setDimId(int dimId) {
    assert((dimId >= -1)):"Invalid dimension id: "+dimId;
    this.dimId = dimId;
    // set as dirty
    setDirty();
  }
  
  // --------------------------------
  // BLOCK TYPES
  // --------------------------------

  protected boolean isEmpty() {
    return (blockFlags == CubeCacheIdxBlock.idxEmpty);
  }
  

  /**
   * setNumEntries(0) marks the block dirty while loading, so setClean() has to come after it.
   */
  protected void setEmpty() {
    
    // change flag to empty
    blockFlags = CubeCacheIdxBlock.idxEmpty;
    
    // reset number of entries
    setNumEntries(0);
    
           

    // do not set dirty on this, since the disk block isn't changing
    // until putBlock is called
    setClean();
    
  }

  protected boolean isHead() {
    return (blockFlags == CubeCacheIdxBlock.idxHead);
  } 

  protected boolean isReference() {
    return (blockFlags == CubeCacheIdxBlock.idxRefs);
  }

  protected boolean isIdxTree() {
    return (blockFlags == CubeCacheIdxBlock.idxTree);
  }

  protected boolean isIdxBucket() {
    return (blockFlags == CubeCacheIdxBlock.idxBucket);
  }

  protected int getBlockType() {
    return blockFlags;
  }

  protected int getExpectedType() {
    return expectedType;
  }

  protected void setExpectedType(int newVal) {
    expectedType = newVal;
  }
  
  // --------------------------------
  // OTHER DATA
  // calculated and in memory
  // --------------------------------

  // maximum number of data bytes a bucket can hold
  protected int getMaxBucketDataSize() {
    // Room left after the 8-byte header and one bucket entry; a 4096-byte block gives 4096 - 8 -
    // 12 = 4076.
    return owner.getBlockSize() - DATA_OFFSET - ENTRY_LEN_BUCKET;
  }

  protected int getNumEntries() {
    return numEntries;
  }
  
  protected void setNumEntries(int num) {
    numEntries = num;
    // set as dirty because header data has changed
    setDirty();
  }
  
  // --------------------------------
  // DIRTY FLAG
  // --------------------------------

  protected boolean isDirty() {
    return dirty;
  }

  // this checks to see if the block is loading first before
  // setting as dirty
  protected void setDirty() {
    
    // Outside loading, changes are not flagged, so putBlock() will skip writing them.
    if (owner.isLoading())
        dirty = true;
    
  }
  
  protected void setClean() {
    dirty = false;
  }
   
  protected void frameBlock() {
    
    frame = owner.produceCacheFrame();
    frame.setData(this);
    // The new frame holds this block with no pins.
    frame.setPins(0);
    
  }
  
  protected void cacheBlock(boolean probe) throws CubeCacheIdxException {
    
    // set block as dirty -- need to call this because it won't be
    // dirty unless the data was modified by the caller also
    setDirty();
    
    // setDirty() runs first so that, while loading, the owner receives the block already marked
    // dirty.
    owner.cacheBlock(this,probe);
    
  }
    
  private CubeCacheIdxFrame pinBlock() throws CubeCacheIdxException {
    
    return owner.pinBlock( dimId, blockNum, null);
    
  }
     
  protected void unpinBlock() throws CubeCacheIdxException{
    
    owner.unpinBlock( dimId, blockNum, null);
    
  }

  // --------------------------------------------------------
  // HANDLE READING IN AND WRITING OUT OF VARIOUS DATATYPES
  // --------------------------------------------------------

  // data is stored in big-endian format
  
  protected short makeShort(int offset) {
  
    int sign;
    int value;
    int idx;
    
    owner.boundCheck(offset,0,owner.getBlockSize() - SHORT_DATA_LEN);    

    // For negative values each byte is inverted before assembly, then -(value + 1) restores the
    // sign; bytes FF FE invert to 00 01, value 1, result -2.
    sign = (( data[ offset ] & 0x80 ) == 0x80 ) ? 1 : 0; 
    value = 0;
    for( idx = offset ;  idx < offset + SHORT_DATA_LEN; idx++ )
      value = (value << SIZEOF_BYTE) 
              | ((( sign  == 1 ? ~(data[idx]) : (data[idx]) ) & 0x000000FF));

    if ( sign == 1)   
       return (short) ((value + 1) * -1);   
 
    return (short) value;
  }
  
  /**
   * Same decoding as makeShort(int), but on any array and without the bounds check.
   */
  protected short makeShort( byte[] inByteVec, int offset ) {

    int sign;
    int value;
    int idx;
   
    sign = (( inByteVec[ offset ] & 0x80 ) == 0x80 ) ? 1 : 0; 
    value = 0;
    for( idx = offset ;  idx < offset + SHORT_DATA_LEN; idx++ )
      value = (value << SIZEOF_BYTE) 
              | ((( sign  == 1 ? ~(inByteVec[idx]) : (inByteVec[idx]) ) & 0x000000FF));

    if ( sign == 1)   
       return (short) ((value + 1) * -1);   
    
    return (short) value;
  }

  protected int makeInt(int offset) {

    int sign;
    int value, idx;

    owner.boundCheck(offset, 0, owner.getBlockSize() - INT_DATA_LEN);        
    
    // Same sign scheme as makeShort, over four bytes.
    sign = (( data[ offset ] & 0x80 ) == 0x80 ) ? 1 : 0; 
    value = 0;
    for(idx = offset;  idx < offset + INT_DATA_LEN; idx++ )
      value = (value << SIZEOF_BYTE) 
              | ((( sign  == 1 ? ~(data[idx]) : (data[idx]) ) & 0x000000FF));

    if ( sign == 1)   
       return ((value + 1) * -1);   
    
    return value;
  }
  
  protected long makeLong(int offset) {

    long sign;
    long value;
    int idx;
    
    owner.boundCheck(offset, 0, owner.getBlockSize() - LONG_DATA_LEN);        
    
    sign = (( data[ offset ] & 0x80 ) == 0x80 ) ? 1 : 0; 
    value = 0;
    // The shift is LONG_DATA_LEN, which is 8, so each step moves one byte.
    for(idx = offset;  idx < offset + LONG_DATA_LEN; idx++ )
      value = (value << LONG_DATA_LEN) 
              | ((( sign  == 1 ? ~(data[idx]) : (data[idx]) ) & 0x00000000000000FF));

    if ( sign == 1)   
       return (value + 1) * -1;   
    
    return value;
  }
  
  private String makeString( int offset, int len ) throws CubeCacheIdxException{
 
    String value = null ;
    
    try {
        value  = new String(data,offset,len,"UTF-8");
    } catch (UnsupportedEncodingException e) {
        throwBlkException( this, 18);
    } catch ( IndexOutOfBoundsException e){
        throwBlkException( this, 23);
    }
    return value;
  }  
  
  protected int makeBytes( short value, int offset)  {

    int posValue, intermediate;

    owner.boundCheck(offset, 0, owner.getBlockSize() - SHORT_DATA_LEN);    
    
    // High byte first: -2 (0xFFFE) writes FF then FE. Returns the 2 bytes written.
    posValue = value & 0xFF00;
    intermediate = value & 255;
    data[offset] = (byte) (posValue >>> 8);
    data[offset+1] = (byte) intermediate;

    return 2;
  }

  protected int makeBytes( int value,  int offset)  {

    int posValue, intermediate, totalSize = 0;
    short val1, val2;

    owner.boundCheck(offset, 0, owner.getBlockSize() - INT_DATA_LEN);        
    
    // Upper 16 bits go first, then the lower, so 0x01020304 becomes 01 02 03 04; returns 4.
    posValue = value & -65536;
    intermediate = value & 65535;
    val1 = (short) (posValue >>> 16);
    val2 = (short) intermediate;
    totalSize += makeBytes( val1, offset);
    totalSize += makeBytes( val2, offset + totalSize);
    
    return totalSize;
  }

  protected int makeBytes( long value, int offset)  {

    long posValue, intermediate;
    int totalSize, val1, val2;
    
    totalSize = 0;

    owner.boundCheck(offset, 0, owner.getBlockSize() - LONG_DATA_LEN);        
    
    // Upper 32 bits first, then the lower; returns 8.
    posValue = value & -4294967296L;
    intermediate = value & 4294967295L;
    val1 = (int) (posValue >>> 32);
    val2 = (int) intermediate;
    totalSize += makeBytes( val1, offset);
    totalSize += makeBytes( val2, offset + totalSize);
    
    return totalSize;
  }  
  
  private int makeBytes( String value, int offset) throws CubeCacheIdxException{
 
    byte[] inpStr = null; 
    int x = 0, stringLen = 0;
    
    // converts a String to bytes
    try {
        inpStr = value.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
        throwBlkException( this, 17);
    }
    // The limit uses the UTF-8 byte count, which can exceed value.length() for non-ASCII text;
    // that byte count is also the return value.
    if( ((offset + inpStr.length) > owner.getBlockSize()) ) {
      throwBlkException( this, 19); // too big for block
    }
    else
        for (x = 0, stringLen = inpStr.length; x < stringLen; x++) {
           data[offset + x] = inpStr[x] ;
        }
    
    return stringLen;
  }  
  // --------------------------------------------------------
  // HANDLE DATA FILE IO
  // --------------------------------------------------------

  // supports references that return 0 bytes if the file doesn't exist
  // due to latency in file creation on i5/OS
  // if the retrieved bytes < blocksize and expected type is references then return
  // true to indicate that a block with block flags set to references should be constructed
  // this is a hack that should be removed when the latency on i5/OS for file creation is 0
  protected boolean readIdxFile() throws CubeCacheIdxException{
    
    int totalRead;
    RandomAccessFile file;
    int blockSize;
    long seekTo;
    
    file = owner.getFile( dimId );
    blockSize = owner.getBlockSize();
    // Cast before multiplying so large block numbers don't overflow int: 4096 * 600000 is above
    // Integer.MAX_VALUE.
    seekTo = (long) ( blockSize) * ( blockNum) ;
    
    //lock the dimension
    owner.lockFile(dimId);
    
    totalRead = -1; 
    try {
        
      file.seek( seekTo );
      totalRead = file.read(data, 0, blockSize);
    
    } catch (IOException ex) {
      // Unlock here, because throwBlkException() always throws and the unlock after the try is
      // then skipped.
      owner.unlockFile(dimId);
      throwBlkException( this, 26);      
    
    }
    owner.unlockFile(dimId);
    // and verify that the correct amount was read
    if ( totalRead != blockSize) {
        // Only a refs read that got 0 bytes or end of file (-1) counts as a block not yet created;
        // any other short read throws.
        if ((getExpectedType() == CubeCacheIdxBlock.idxRefs) && (totalRead <= 0)){
           return true;
        } else {
           throwBlkException( this, 27);}
    }
    return false;
  }

  private void writeIdxFile() throws CubeCacheIdxException{
    
    RandomAccessFile file;
    int         blockSize;
    long        seekTo;
    
    file = owner.getFile(dimId);
    blockSize = owner.getBlockSize();
    seekTo = (long) ( blockSize) * ( blockNum) ;
    
    //lock the dimension
    owner.lockFile(dimId);
    
    try {
    
      file.seek(seekTo);
      file.write(data,0,blockSize);
    
    } catch (IOException ex) {
    // Unlock before throwing, since the unlock after the try is skipped once the exception is
    // raised.
    owner.unlockFile(dimId);
    System.out.println(ex + " Block Num :" + getBlockNum() + " Block Type :" + this.interpretType());
    System.out.print("seek : " + seekTo);
    ex.printStackTrace();
        throwBlkException( this, 29);    
    }

    // and notify the dimension that it is all done
    owner.unlockFile(dimId);

  }
  
  protected boolean isIdxFileEmpty() throws CubeCacheIdxException{
    RandomAccessFile file;
    long len;
    boolean result;
    
    file = owner.getFile(dimId);
    len = 0;

    try {
      len = file.length();
    } catch(IOException ex) {
        throwBlkException( this, 26);
    }

    // True only for a zero-length file.
    result = len == 0;
   
    return result;
  }
  
  // --------------------------------------------------------
  // READ AND WRITE AN INDEX BLOCK
  // --------------------------------------------------------
  protected CubeCacheIdxBlock getBlock() throws CubeCacheIdxException{
    CubeCacheIdxBlock newBlk =  null;
    int readBlkType = 0;
    // A missing refs block comes back as a fresh empty in-memory refs block instead of being read.
    if (readIdxFile() && getExpectedType() == CubeCacheIdxBlock.idxRefs){
        // Removeable Hack - check comments for readIdxFile()
        return new CubeCacheIdxRefs(owner, dimId,blockNum);
    }
    // The type is the int at offset 0 of the block; idxDummy (0) serves here as that offset.
    blockFlags  = makeInt(CubeCacheIdxBlock.idxDummy);
    // Head blocks skip the expected-type check, and an expectedType of 0 accepts any type.
    if((!isHead()) && (expectedType != CubeCacheIdxBlock.idxDummy) &&
        (expectedType != blockFlags)){
      throwBlkException( this, 28);
      return newBlk;
    }
    
    switch (blockFlags){
      case idxDummy:
        assert(false): "Invalid block type requested";
        newBlk = null;
        break;
      case idxEmpty:
        newBlk = new CubeCacheIdxEmpty(owner, dimId, blockNum,this);
        break;
      case idxHead:
        // When this block is itself a head it is reparsed in place and null is returned.
        if(isHead()){ // Self Block
          assert(blockFlags == idxHead);
          dirty = false;
          frame = null;
          makeRecord();
        } else
          newBlk = new CubeCacheIdxHead(owner, dimId, blockNum,this);
        break;
      case idxRefs:
        newBlk = new CubeCacheIdxRefs(owner, dimId, blockNum,this);
        break;
      case idxTree:
        newBlk = new CubeCacheIdxTree(owner, dimId, blockNum,this);
        break;
      case idxBucket:
        newBlk = new CubeCacheIdxBucket(owner, dimId, blockNum,this);
        break;
      default:
        assert(false):"Invalid block type = " + blockFlags + " Expected type = " + expectedType;
        break;         
    }
    return newBlk;
  }

  
  // A positive blkType must match the block's own type; on mismatch it is
  // recorded as the expected type and an error is raised.
  protected void putBlock( int blkType ) throws CubeCacheIdxException{

    // A zero or negative blkType skips the type check.
    if( (!(blkType <= idxDummy)) && (blkType != blockFlags) ) {
      expectedType = blkType;
      throwBlkException( this, 29);
      return;
    }
    
    // If the block is not dirty, there is no need for it to be written
    if( !isDirty()) {
      return;
    }else
    // Only a dirty block is rebuilt by makeBlock() and then written by writeIdxFile().
      makeBlock();
    
    // and write the block to disk
    writeIdxFile();
    
    // make sure it is clean for the next update
    setClean();
    
  }

  // --------------------------------------------------------
  // MISCELLANEOUS, NEEDED BY BOTH REF AND BUCKET BLOCKS
  // --------------------------------------------------------
  protected void throwBlkException( CubeCacheIdxBlock blkvar, int sqlCode )
        throws CubeCacheIdxException {
      // the block class will determine the exception class to be used
      throw new CubeCacheIdxException(blkvar, sqlCode);
  }
  
  protected abstract int getPathStartIdx(CubeCacheIdxEntry entryvar);
  protected abstract void makeRecord() throws CubeCacheIdxException;
  protected abstract void allocateArrays();
  protected abstract void makeBlock() throws CubeCacheIdxException;
  protected abstract void insert(CubeCacheIdxEntry entryvar) throws CubeCacheIdxException;
  protected abstract void extract(CubeCacheIdxEntry entryvar) throws CubeCacheIdxException;

  protected void dumpItOut() {
    File blockFile;
    RandomAccessFile  aBlock = null;
    File cacheRoot;
    int dimIdVal;
    int blockNumVal;
    String fileName;
    
    cacheRoot = CubeRepositoryFactory.instance().getMemberCacheRootDir();
    // dimId + 1 so that the cube (-1) gets a file named B_0_ followed by the block number.
    dimIdVal = getDimId() + 1;
    blockNumVal = getBlockNum();
    fileName = new StringBuffer().append("B_").append(dimIdVal).append("_").append(blockNumVal).toString();
    
    if (cacheRoot == null)
      blockFile = new File(".",fileName);
    else
      blockFile = new File(cacheRoot,fileName);
    
    System.out.println(new StringBuffer().append("ID: ").append(getDimId()).append(", No:").append(getBlockNum()).append(", Type: ").append(interpretType()).append(".").toString());
    if (getFrame() != null) {
      System.out.println(new StringBuffer().append("Framed, pin count: ").append(getFrame().getPins()).append(".").toString());
    }
    else
      System.out.println("Not framed.");
    
    try {
      aBlock = new RandomAccessFile(blockFile, "rw");
    }
    catch (FileNotFoundException fileNF) {
      System.out.println(new StringBuffer().append("Error creating block file: ").append(fileName).append(".").toString());
    }
    try {
      aBlock.write(data,0,owner.getBlockSize());
    }
    catch (IOException ioE) {
      System.out.println(new StringBuffer().append("Error writing block file: ").append(fileName).append(".").toString());
    }
    try {
      aBlock.close();
    }
    catch (IOException ioE) {
      System.out.println(new StringBuffer().append("Error closing block file: ").append(fileName).append(".").toString());
    }
    
  }
    
  public void finalize() throws CubeCacheIdxException {
	  
	  // This only checks state when assertions are enabled; it throws nothing itself.
	  assert(owner.isProbing() || owner.isLoading());
  } 

    
}
