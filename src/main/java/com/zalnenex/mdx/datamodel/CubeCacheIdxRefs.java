package com.zalnenex.mdx.datamodel;

/**
 * The offset array holds a series of offsets for all members at some level.
 * <p>
 * The fixed-length reference can be a hit pointer holding the offset (array
 * subscript) to next level multiple paths.
 * <p>
 *
 */
public class CubeCacheIdxRefs extends CubeCacheIdxBlock
{

    /**
     * The offset for the mapped block and the corresponding size.
     */
    private long[] offsets;
    private int[] sizes;

    /**
     * *int* member ids or reference IDs.
     */
    private int[] refs;
    
    /**
     * Constructor for a refs block.
     */
    protected CubeCacheIdxRefs (CubeCacheIndex owner, int dimId, int blockNum) {
	super (owner, dimId, blockNum, 3);

	initialize ();
    }
    
    protected CubeCacheIdxRefs (CubeCacheIndex owner, int dimId, int blockNum,
				CubeCacheIdxBlock prevBlock) throws CubeCacheIdxException
    {
	super (owner, dimId, blockNum, 3, prevBlock);
    }

    /**
     * Allocate arrays and initialize them to illegal value, which represents
     * the undefined state.
     * <p>
     * The array initialization always happens after setting the "#-of-slots" number,
     * at which moment, the array #-of-slots is already fixed established.
     *
     */
    protected void initialize () {
	// Entries always equal the slot count. Every slot starts at -1, which marks offset, size and
	// reference as undefined.
	numEntries = getNumSlots ();
	allocateArrays ();
	
	// initially to -1 which is undefined member id
	for (int i=0; i<numEntries; i++)
	{
	    offsets[i] = -1L;
	    sizes[i] = -1;
	    refs [i] = -1;
	}
	// trigger the dirty flag on
	setDirty ();
    }
    
    /**
     * Compute the total number of validated slots can be held in this block,
     * and the number of member entries here is the same as the number of slots.
     * <p>
     * The view of slot structure in this block is very simple:
     * <p>
     * <ul>
     *   <li>a. block flags: int;
     *   <li>b. #-of-members: the number of members;
     *   <li>c. per slot: the offset of the mapped block (long), its size (int)
     *          and the reference on next level (int);
     * </ul>
     * <p>
     */
    private int getNumSlots () {
	int numSlots = owner.getBlockSize ();
	
	//adjust to get minus the part of flags and #-of-members
	numSlots -= 8;
	
	// Each slot takes 16 bytes (long offset 8, int size 4, int ref 4) after an 8-byte header of
	// flags and count. For example, a block size of 4096 gives (4096-8)/16 = 255 slots, with the
	// remaining 8 bytes unused.
	return (numSlots/16);
    }
    
    /**
     * Get the file address for this block, with the given slot number in it.
     * <p>
     * When no mapped block yet, its file offset is in unknown status (-1);
     * otherwise, zero or a positive value.
     * <p>
     *
     * @param slotNum    the slot number
     * @return           the file offset of current block mapped
     */
    protected long getOffset (int slotNum) {
	// A value of -1 means no block is mapped to this slot yet.
	return offsets[slotNum];
    }
    
    /**
     * Set the file offset value for some slot in the array.
     */
    private void putOffset (int slotNum, long offsetValue) {
	assert (slotNum>=0) : "Invalid slot number: "+slotNum;
	// -1 is the only negative value accepted; it marks the slot as undefined.
	assert (offsetValue>=-1) : "Invalid offset number: "+offsetValue;
	
	offsets[slotNum] = offsetValue;
	
	setDirty ();
    }
    
    /**
     * Get the size for the block.
     *
     * @param slotNum    the specified index number
     * @return           the size of data in file mapping to some member
     */
    protected int getSize (int slotNum) {
	return sizes[slotNum];
    }
    
    /**
     * Set the size value for some slot.
     */
    private void putSize (int slotNum, int sizeValue) {
	assert (slotNum>=0) : "Invalid slot number: "+slotNum;
	assert (sizeValue>=-1) : "Invalid size: "+sizeValue;
	
	sizes[slotNum] = sizeValue;
	
	setDirty ();
    }
    
    /**
     * Get the reference for some level on current slot.
     *
     * @param slotNum    the specified index number
     * @return           the reference for next level block
     */
    private int getReference (int slotNum) {
	return refs[slotNum];
    }

    /**
     * Put the reference for some level slot.
     */
    private void putReference (int slotNum, int ref) {
	
	assert (slotNum>=0) : "Invalid slot number: "+slotNum;
	assert (ref >= -1) : "Invalid reference id: "+ref;
	    
	refs[slotNum] = ref;
	
	setDirty ();
    }
    
    /**
     * Get the start position inside the pathInfo field in the index entry.
     * <br>
     * The refs block has no dependence on level number, so it always
     * starts at the beginning.
     *
     * @return   the start position of special pathInfo part
     */
    protected int getPathStartIdx (CubeCacheIdxEntry clue) {
	return 0;
    }

    protected void allocateArrays () {
	int numSlots = getNumSlots ();
	
	offsets = new long [numSlots];
	sizes = new int [numSlots];
	refs = new int [numSlots];
    }
    
    /**
     * Insert the value into the block for this reference level.
     * <p>
     * The location will be calculated based on the decisive field of the
     * given clue.
     *
     * @param clue    the index clue data structure for some fact exception
     */
    protected void insert (CubeCacheIdxEntry clue) throws CubeCacheIdxException
    {
	int step = clue.getStep ();
	int slotNum = clue.getSlotNum ();
	
	// Bit 8 of step stores the cache unit's file location. Otherwise bit 0x10 must be set, and the
	// slot's next-level reference is stored.
	if ((step & 8) != 0)
	{
	    // store the location of the cache unit
	    CubeCacheUnit unit = clue.getCacheUnit ();
	    long offset = unit.getOffset ();
	    int size = unit.getSize ();
	    
	    // Inserting the same location again is allowed. A different offset for a defined slot
	    // raises block error 10, and a different positive size raises error 11.
	    assert (offset >= -1) : "Invalid offset number: "+offset;
	    assert (size >= -1) : "Invalid size: "+size;
	    
	    // a defined value must not be changed to a different one
	    if (getOffset (slotNum) >= 0 && getOffset (slotNum) != offset)
		throwBlkException (this, 10);
	    if (getSize (slotNum) > 0 && getSize (slotNum) != size)
		throwBlkException (this, 11);
	    
	    // put the value only when still undefined
	    if (getOffset (slotNum) < 0) putOffset (slotNum, offset);
	    if (getSize (slotNum) < 0) putSize (slotNum, size);
	} else {
	    assert ((step & 0x10) != 0);
	    
	    // up to the reference
	    putReference (slotNum, clue.getReference ());
	}
    }

    /**
     * Extract the value from some level field with the given clue as the indicator.
     *
     * @param clue    the clue for this level member
     */
    protected void extract (CubeCacheIdxEntry clue) {
	int step = clue.getStep ();
	
	if ((step & 8) != 0)
	{
	    // the cache unit is updated with the location information
	    CubeCacheUnit unit = clue.getCacheUnit ();
	    int memId = unit.getMemId ();
	    
	    // the relative member id converting
	    int ownerIdx = memId / getNumEntries ();
	    // memId counts across all blocks of the dimension: the block number is memId / entries and
	    // the slot is the remainder. For example, with 255 entries, memId 600 gives block 2, slot
	    // 90.
	    int relNum = memId - (ownerIdx * getNumEntries ());
	    
	    // double check the assumption for parameters
	    assert (isReference () && unit.getDimId () == getDimId () &&
		    ownerIdx == getBlockNum () && ownerIdx == clue.getBlockNo () &&
		    relNum == clue.getSlotNum ()) : "Invalid block type or dim/blk/slot number";

	    // add the offset and size of the slot as location
	    unit.addLocation (getOffset (relNum), getSize (relNum));
	}
	else
	{
	    assert ((step & 0x10) != 0);
	    
	    // up to the reference
	    int ownerIdx = clue.getBlockNo ();
	    int relNum = clue.getSlotNum ();
	    
	    assert (isReference () && ownerIdx == getBlockNum ())
		: "Invalid block type or number";
	    
	    // The stored reference is copied back into the clue for the caller.
	    clue.setReference (getReference (relNum));	// store the reserved reference
	}
    }
    
    /**
     * Fill in block buffer for reference level block.
     */
    protected void makeBlock () {
        // The byte order must match makeRecord: flags 4, count 4, then per slot offset 8, size 4,
        // ref 4.
        int idx = 0;

	idx += makeBytes (blockFlags, idx);
	idx += makeBytes (numEntries, idx);

	for (int i=0; i<numEntries; i++)
	{
	    // for memory position
	    idx += makeBytes (offsets[i], idx);
	    idx += makeBytes (sizes[i], idx);
	    
	    // for others
	    idx += makeBytes (refs[i], idx);
	}
    }	
    
    /**
     * Fill in record from its block buffer.
     */
    protected void makeRecord () {
	// This reads the layout written by makeBlock. The stored count must equal the slot count for
	// the current block size, so data written with another block size fails the assertion.
	int idx = 4;	// skip the block flags field
	
	numEntries = makeInt (idx);
	// this is to check the correctness: one semi-validation
	assert (numEntries == getNumSlots ());
	// The arrays are replaced here, so any earlier slot contents are discarded before the buffer
	// is read.
	allocateArrays ();
	idx += 4;	// #-of-members field
	
	for (int i=0; i<numEntries; i++)
	{
	    // for memory position
	    putOffset (i, makeLong (idx));
	    idx += 8; // long length
	    putSize (i, makeInt (idx));
	    idx += 4; // int length

	    // for others
	    putReference (i, makeInt (idx));
	    idx += 4; // int length
	}
    }
}
