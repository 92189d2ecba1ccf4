/*
 * Stores variable-length index keys in a fixed-size block: key bytes grow forward from byte 8
 * while a table of 12-byte slots (end offset, dim id, ref id, member id) grows backward from the
 * block end. The slot at index numEntries is a sentinel whose offset marks the start of free space
 * and whose ref id holds the next chained block number, -1 when there is none. insert appends a
 * key here or walks and extends the chain of overflow blocks, and extract scans keys in order and
 * follows the same chain. makeBlock writes the in-memory arrays into the block bytes and
 * makeRecord rebuilds them, so the arrays are the working copy between those calls.
 */
package com.zalnenex.mdx.datamodel;

public class CubeCacheIdxBucket extends CubeCacheIdxBlock
{
    /**
     * Slot i holds the end offset of key i, so key i spans from getOff(i) up to slots[i]; the four
     * arrays are parallel and indexed alike.
     */
    private short slots[]; // 2 bytes per slot
    private short dimIds[]; // 2 bytes per slot
    private int refIds[]; // 4 bytes per slot
    private int mbrIds[]; // 4 bytes per slot

    protected CubeCacheIdxBucket(CubeCacheIndex aIndex, int aDimId, int aBlockNum,
            CubeCacheIdxBlock aParent)
            throws CubeCacheIdxException
    {
        // This constructor leaves the slot arrays null; makeRecord or allocateArrays must run
        // before any slot accessor is used.
        super(aIndex, aDimId, aBlockNum, 5, aParent); // 5 = bucket block type
    }

    private int getNumSlots()
    {
        // each slot holds offset, dim, ref and member id
        return getMaxBucketDataSize() / (2 + 2 + 4 + 4);
    }

    protected CubeCacheIdxBucket(CubeCacheIdxBlock cloner)
    {
        super(cloner, 5); // 5 = bucket block type
        // allocateArrays sets the sentinel to offset 8 with next block -1, so with numEntries at 0
        // the clone starts as an empty, unchained bucket that must be written back.
        allocateArrays();
        numEntries = 0;
        setDirty();

        // the frame.data needs to be set to current object instance
        getFrame().setData(this);
    }

    private int getOff(int aIndex)
    {
        // Key 0 starts right after the 8-byte header that makeBlock writes (block flags and entry
        // count); every later key starts where the previous one ends.
        short off = (aIndex < 1) ? (short) 8 : slots[aIndex - 1];
        return off;
    }

    private int getRefDim(int aIndex)
    {
        // The bound allows aIndex equal to numEntries, which reaches the sentinel slot.
        assert ((getNumEntries() != 0) && (aIndex >= 0) && (aIndex <= getNumEntries()));
        return (int) dimIds[aIndex];
    }

    private int getRefId(int aIndex)
    {
        assert ((getNumEntries() != 0) && (aIndex >= 0) && (aIndex <= getNumEntries()));
        return refIds[aIndex];
    }

    private int getMbrId(int aIndex)
    {
        assert ((getNumEntries() != 0) && (aIndex >= 0) && (aIndex <= getNumEntries()));
        return mbrIds[aIndex];
    }

    private int getLen(int aIndex)
    {
        // Example: with keys of 10 and 6 bytes the slots hold 18 and 24, so getLen(1) = 24 - 18 =
        // 6.
        return getOff(aIndex + 1) - getOff(aIndex);
    }

    private int getNextBlock()
    {
        int nextBlock;
        int numEntries;

        numEntries = getNumEntries();
        // The sentinel's ref id doubles as the link to the next overflow block.
        nextBlock = refIds[numEntries];
        return nextBlock;
    }

    private boolean hasNextBlock()
    {
        if (getNextBlock() == -1)
            return false;
        else
            return true;
    }

    private void setNextBlock(int block)
    {
        putSentinelRefId(block);
    }

    private int getSentinelOffset()
    {
        int numEntries;

        numEntries = getNumEntries();
        return slots[numEntries];
    }

    private int getSentinelRefDim()
    {
        int numEntries;

        numEntries = getNumEntries();
        return dimIds[numEntries];
    }

    private int getSentinelRefId()
    {
        int numEntries;

        numEntries = getNumEntries();
        return refIds[numEntries];
    }

    private int getSentinelMbrId()
    {
        int numEntries;

        numEntries = getNumEntries();
        return mbrIds[numEntries];
    }

    private void putSentinelOffset(int aOffset)
    {
        int numEntries;

        numEntries = getNumEntries();
        slots[numEntries] = (short) aOffset;
    }

    private void putSentinelRefDim(int aDim)
    {
        int numEntries;

        numEntries = getNumEntries();
        dimIds[numEntries] = (short) aDim;
    }

    private void putSentinelRefId(int aRef)
    {
        int numEntries;

        numEntries = getNumEntries();
        refIds[numEntries] = aRef;
    }

    private void putSentinelMbrId(int aMbr)
    {
        int numEntries;

        numEntries = getNumEntries();
        mbrIds[numEntries] = aMbr;
    }

    private int getLastOffset()
    {
        int index = getNumEntries() - 1;
        return slots[index];
    }

    private int getLastRefDim()
    {
        int index = getNumEntries() - 1;
        return dimIds[index];
    }

    private int getLastRefId()
    {
        int index = getNumEntries() - 1;
        return refIds[index];
    }

    private int getLastMbrId()
    {
        int index = getNumEntries() - 1;
        return mbrIds[index];
    }

    private void putLastOffset(int aOffset)
    {
        int index = getNumEntries() - 1;
        slots[index] = (short) aOffset;
    }

    private void putLastRefDim(int aDim)
    {
        int index = getNumEntries() - 1;
        dimIds[index] = (short) aDim;
    }

    private void putLastRefId(int aRef)
    {
        int index = getNumEntries() - 1;
        refIds[index] = aRef;
    }

    private void putLastMbrId(int aMbr)
    {
        int index = getNumEntries() - 1;
        mbrIds[index] = aMbr;
    }

    /*
     * Bucket Free Space. 
     */
    private int freeSpace()
    {
        // end of key data plus the slot table at the end of the block
        int off = getSentinelOffset();
        // Example: with a 4096-byte block an empty bucket has 4096 - (8 + 12) = 4076 free bytes,
        // because the sentinel slot is counted too.
        int indexSize = 12;
        off += indexSize * (getNumEntries() + 1);
        return owner.getBlockSize() - off;
    }

    /*
     * This function assumes that the key does not exist.
     */
    private void addKey(byte keybytes[], int dim, int ref, int member)
    {
        int off;
        int dim1;
        int ref1;
        int member1;

        // The sentinel is read before numEntries changes, because incrementing the count moves the
        // sentinel one slot up.
        off = getSentinelOffset();

        dim1 = getSentinelRefDim();
        ref1 = getSentinelRefId();
        member1 = getSentinelMbrId();

        int sttoff = off;
        int endoff = off + keybytes.length;

        // slots
        setNumEntries(getNumEntries() + 1); // increment entries
        // The new sentinel keeps the old dim, ref and member values, so the next-block link
        // survives the shift.
        putSentinelOffset(endoff);
        putSentinelRefDim(dim1);
        putSentinelRefId(ref1);
        putSentinelMbrId(member1);

        // Add new slot and update for entry1.
        putLastOffset(endoff);
        putLastRefDim(dim);
        putLastRefId(ref);
        putLastMbrId(member);

        for (int i = sttoff, j = 0; i < sttoff + keybytes.length; i++, j++)
            setData(i, keybytes[j]);

    }

    /**
     * Returns the last position in the entry's path, so a chained block replaces this one there
     * instead of lengthening the path.
     */
    protected int getPathStartIdx(CubeCacheIdxEntry aEntry)
    {
        return aEntry.getPathLength() - 1;
    }

    protected void allocateArrays()
    {
        int n = getNumSlots();
        slots = new short[n];
        dimIds = new short[n];
        refIds = new int[n];
        mbrIds = new int[n];

        slots[0] = (short) 8;
        dimIds[0] = 0;
        refIds[0] = -1;
        mbrIds[0] = -1;

    }

    protected void insert(CubeCacheIdxEntry entry)
            throws CubeCacheIdxException
    {
        byte keybytes[] = entry.getKeyBytes();
        int dim = entry.getDimId();
        int ref = entry.getMemId();
        int mbr = entry.getChildId();

        // The extra 12 bytes pay for the slot that the new key adds to the table.
        if (freeSpace() >= keybytes.length + 12) { // add key if block has free
            // space.
            addKey(keybytes, dim, ref, mbr);
            setDirty();
        }
        else if (hasNextBlock()) { // otherwise pass the key on to the next
                                   // block in the chain.
            CubeCacheIdxBlock d = owner.pinBlock(
                    getDimId(), getNextBlock(), entry).getData();

            // This block is unpinned only after the next one is pinned, and nothing in it changes
            // on this branch, so it is not marked dirty.
            owner.unpinBlock(getDimId(), getBlockNum(), entry);
            entry.putBlockOnPath(getPathStartIdx(entry), d);

            d.insert(entry);
        }
        else {
            // No next Block! This block has no free space and also no next
            // block, so a new block is chained after this one.
            CubeCacheIdxBlock newBlock = owner.getFreeBlock(getDimId(), getBlockType(), entry);

            // The new block has the same dimension and block type, so the recursive insert lands
            // in an empty bucket.
            int newBlockNumber = newBlock.getBlockNum();
            // The link is set and the block marked dirty before unpinning, so the updated next
            // pointer is part of the block that gets written.
            setNextBlock(newBlockNumber);
            setDirty();
            owner.unpinBlock(getDimId(), getBlockNum(), entry);
            entry.putBlockOnPath(getPathStartIdx(entry), newBlock);
            newBlock.insert(entry);

        }
    }

    /*
     * When get, compare everything, no matter SYMBOL_ENTRY, LEVELKEY_ENTRY, or
     * PROPERTY_ENTRY. Returns the offset just past the stored key, or 0 if
     * it does not match.
     */
    private int keyMatch(CubeCacheIdxEntry entry, int idx, byte kbytes[],
            int off)
    {

        // Keys are encoded as a 2-byte part count, then for each part a 2-byte length and its
        // bytes; the stored copy is compared field by field and any difference returns 0 at once.
        int len1 = (int) makeShort(off);
        off += 2;
        int len = (int) makeShort(kbytes, 0);
        int idx1 = 2;

        if (len != len1)
            return 0;

        for (int i = 0; i < len; i++) {

            int partLen1 = (int) makeShort(off);
            int partLen = (int) makeShort(kbytes, idx1);

            if (partLen1 != partLen)
                return 0;

            off += 2;
            idx1 += 2;

            for (int j = 0; j < partLen; j++) {
                if (getData(off) != kbytes[idx1])
                    return 0;
                off++;
                idx1++;
            }
        }

        // Keys start at byte 8 or later, so a match returns at least 10 and 0 can only mean a
        // miss.
        return off;
    }

    protected void extract(CubeCacheIdxEntry entry)
            throws CubeCacheIdxException
    {
        int idx;
        int match;
        byte kbytes[];
        int refidx;
        int member;
        int dim1;
        int len;
        CubeCacheUnit cu;

        int entries = getNumEntries();

        if (entries <= 0)
            return;

        kbytes = entry.getKeyBytes();

        // Keys are compared in insertion order; a symbol entry keeps scanning and collects every
        // match here and in chained blocks, while the other entry kinds return on the first match.
        for (idx = 0; idx < entries; idx++) {
            match = keyMatch(entry, idx, kbytes, getOff(idx));

            if (match > 0) { // match
                entry.setRC(0);

                // The entry query type can either be read refId or read units.
                if (entry.isSymbolEntry()) { // No values required.
                    refidx = getRefDim(idx);
                    member = getRefId(idx);
                    cu = new CubeCacheUnit(refidx, member);
                    (entry.getResultSet()).add(cu); // Add the refId to the
                    // result set.
                }
                else if (entry.isLevelKeyEntry()) {

                    dim1 = getRefDim(idx); // refDim is actually orig dim ID
                    member = getRefId(idx);
                    entry.setDimId(dim1);
                    entry.setMemId(member);
                    return;
                }
                else if (entry.isLevelKeyWithIdEntry()) {

                    dim1 = getRefDim(idx); // refDim is actually orig dim ID
                    refidx = getRefId(idx);
                    member = getMbrId(idx);

                    entry.setDimId(dim1);
                    entry.setMemId(refidx);
                    entry.setChildId(member);
                    return;
                }
                else { // Property value
                    assert (entry.isPropertyEntry());

                    // For property entries the stored bytes continue after the key with a 2-byte
                    // value length and then the value, which is decoded straight from the block
                    // data.
                    len = (int) makeShort(match);
                    match += 2;

                    entry.getKeyValue().reconstructGeneric(getOwner(),
                            getData(), match, len);
                    return; // found it!
                }
            }
        }

        // Reached when nothing returned early, meaning no match or a symbol entry still
        // collecting; the chain is followed in the same pin-then-unpin order as insert.
        if (hasNextBlock()) {

            CubeCacheIdxBlock d = owner.pinBlock(
                    getDimId(), getNextBlock(), entry).getData();

            owner.unpinBlock(getDimId(), getBlockNum(), entry);
            entry.putBlockOnPath(getPathStartIdx(entry), d);

            d.extract(entry);

        }
    }

    protected void makeBlock()
    {
        int off = 0;

        // The header is the block flags then the entry count; makeRecord reads the count back from
        // byte 4.
        off += makeBytes(blockFlags, off);
        off += makeBytes(numEntries, off);

        int szblock = owner.getBlockSize();

        // numEntries + 1 slots are written so that the sentinel, with its free-space offset and
        // next-block link, is saved too.
        int max = numEntries + 1;
        for (int i = 0; i < max; i++) {
            // slot table is written backwards from the end of the block
            int off1 = szblock - (i + 1) * 12;
            off1 += makeBytes(slots[i], off1);
            off1 += makeBytes(dimIds[i], off1);
            off1 += makeBytes(refIds[i], off1);
            off1 += makeBytes(mbrIds[i], off1);
        }
    }

    protected void makeRecord()
            throws CubeCacheIdxException
    {
        int off = 4;

        numEntries = makeInt(off);
        int szblock = owner.getBlockSize();

        int max = numEntries + 1;
        // allocateArrays runs first so the arrays are sized by getNumSlots; its sentinel defaults
        // are then overwritten by the stored sentinel.
        allocateArrays();
        for (int i = 0; i < max; i++) {
            // Field order and widths mirror makeBlock: a 2-byte offset, a 2-byte dim, a 4-byte ref
            // and a 4-byte member.
            int off1 = szblock - (i + 1) * 12;
            slots[i] = makeShort(off1);
            off1 += 2;
            dimIds[i] = makeShort(off1);
            off1 += 2;
            refIds[i] = makeInt(off1);
            off1 += 4;
            mbrIds[i] = makeInt(off1);
        }
    }
}
