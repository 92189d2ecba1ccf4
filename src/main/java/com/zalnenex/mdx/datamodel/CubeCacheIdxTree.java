package com.zalnenex.mdx.datamodel;

/**
 * A tree index block (type 4) of int keys paired with block numbers. Used slots 0..numEntries-1
 * are kept in ascending key order, and equal keys sit next to each other.
 */
public class CubeCacheIdxTree extends CubeCacheIdxBlock 
{
private int[] keys;
private int[] blockNums;

protected CubeCacheIdxTree(CubeCacheIndex i, int dimId, int blockNum, CubeCacheIdxBlock dummy) throws CubeCacheIdxException 
{
	super(i, dimId, blockNum, 4, dummy);
}

/**
 * Builds an empty, dirty tree from an existing block and installs it as its frame's data,
 * replacing the previous block object there.
 */
protected CubeCacheIdxTree(CubeCacheIdxBlock block) 
{
	super(block, 4);

	allocateArrays();
	this.setNumEntries(0);
	this.setDirty();
	getFrame().setData(this);
}

// 8 header bytes, then a key and a block number (4 bytes each) per slot
private int getNumSlots()
{
	// For example, a 4096-byte block gives (4096-8)/8 = 511 slots.
	return (owner.getBlockSize() - 8) / 8;
}

protected int getLastKey()
{
	assert getNumEntries() >= 0 : "Invalid number of entries: " + getNumEntries();
	return getKey(getNumEntries()-1);
}

protected int getKey(int slot)
{
	return keys[slot];
}

protected void putLastKey(int key)
{
	assert getNumEntries() >= 0 : "Invalid number of entries: " + getNumEntries();
	putKey(getNumEntries()-1, key);
}

protected void putKey(int slot, int key)
{
	assert slot >= 0 : "Invalid slot number: " + slot;
	keys[slot] = key;
	setDirty();
}

protected int getLastBlockNum()
{
	assert getNumEntries() >= 0 : "Invalid number of entries: " + getNumEntries();
	return getBlkNum(getNumEntries()-1);
}

protected int getBlkNum(int slot)
{
	assert slot >= 0 : "Invalid slot number: " + slot;
	return blockNums[slot];
}

protected void putBlkNum(int slot, int blockNum)
{
	assert slot >= 0 : "Invalid slot number: " + slot;
	blockNums[slot] = blockNum;
	setDirty();
}

/**
 * Comparing instead of subtracting avoids int overflow for keys of opposite sign.
 */
protected int compareKey(int key1, int key2)
{
	if (key1 > key2)
		return +1;
	else
	if (key1 < key2)
		return -1;
	else
		return  0;
}

private boolean keyExists(int key, int slot)
{
	if (slot >= getNumEntries())
		return false;

	if (compareKey(key, getKey(slot)) == 0)
		return true;

	return false;
}

/**
 * True when the key at slot is also in the next slot. This relies on locateKey returning the first
 * of equal keys.
 */
private boolean dupKey(int key, int slot)
{
	return (keyExists(key, slot) && slot < getNumEntries()-1 && compareKey(getKey(slot), getKey(slot+1)) == 0);
}

// Implements binary search algoritm

private int locateKey(int key)
{
	int low = 0;
	int mid = 0;
	int high = 0;

	high = getNumEntries()-1;

	while (low <= high)
	{
		mid = (low+high)/2;

		int r = compareKey(key, getKey(mid));

		if (r > 0)
		{
			low = mid+1;
		}
		else
		if (r < 0)
		{
			high = mid-1;
		}
		else
		{
			while (mid > 0 && r == 0)
			{
				mid--;
				r = compareKey(key, getKey(mid));
			}

			if (r != 0)
				return mid+1;
			else
				return mid;
		}
	}

	return low;
}

/**
 * This works from the top down so that no key is overwritten before it is moved. It needs
 * numEntries < getNumSlots(), which step 2 checks first.
 */
private void shiftKeys(int slot)
{
	for (int i = getNumEntries() -1; i >= slot; i--)
	{
		putKey(i+1, getKey(i));
		putBlkNum(i+1, getBlkNum(i));
	}
}

// Split a block containing keys into two (this and tree): the first
// half of the keys moves to tree, the rest is shifted to the front of this.

private void splitKeys(CubeCacheIdxTree tree, int half)
{
	// Copy the half leafs to the second block
	// and set the correct parameters
	for (int i = 0; i < half; i++)
	{
		tree.putKey(i, getKey(i));
		tree.putBlkNum(i, getBlkNum(i));

		if (i+half < getNumEntries())
		{
			putKey(i, getKey(i+half));
			putBlkNum(i, getBlkNum(i+half));
			putKey(i+half, 0);
			putBlkNum(i+half, -1);
		}
		else
		{
			putKey(i,0);
			putBlkNum(i,-1);
		}
	}

	// Handle a special case when num od entries
	// is odd (2n + 1), move the last key into slot half

	if (2*half + 1 == getNumEntries())
	{
		putKey(half, getKey(getNumEntries()-1));
		putBlkNum(half, getBlkNum(getNumEntries()-1));
		putKey(getNumEntries()-1, 0);
		putBlkNum(getNumEntries()-1, -1);
	}

	setNumEntries(getNumEntries() - half);
	tree.setNumEntries(half);
}

protected int getPathStartIdx(CubeCacheIdxEntry context)
{
	// Tree levels are stored on the context path after the first owner.refPathLength()+1
	// positions. The context argument is not used.
	return owner.refPathLength()+1; 
}	

protected void allocateArrays()
{
	int numSlots = getNumSlots();

	keys = new int[numSlots];
	blockNums = new int[numSlots];

	for (int i = 0; i < numSlots; i++)
	{
		putKey(i, 0);
		putBlkNum(i, -1);
	}
}

/**
 * Works in steps. Step 1 finds the location and sets rc: 1 for a duplicate, 0 for an existing key,
 * -1 for absent, 2 for past the last entry. Step 2 inserts at that location. Step 4 splits the
 * block and then reruns step 2.
 */
protected void insert(CubeCacheIdxEntry context) throws CubeCacheIdxException
{
	int step = context.getStep();
	int key = context.getHashKey();
	int blknum = context.getBlockNo();
	int level = context.getTreeLevel() + getPathStartIdx(context);
	int loc = -1;

	switch(step)
	{
		case 1 : // Locate an empty position; don't do any block splitting

			if (getNumEntries() > 0) 
			{
				loc = locateKey(key);

				if (loc < getNumEntries() && keyExists(key, loc)) 
				{
					if (dupKey(key, loc))
						context.setRC(1);
					else
						context.setRC(0);
				}
				else
					context.setRC(-1);
			}
			else 
			{
				context.setRC(-1);
			}

			// The location is -1 when the block is empty.
			context.putLocationOnPath(level, loc);

			if (loc == getNumEntries())
			{
				assert context.getRC() == -1 : "Invalid return code received";
				context.setRC(2); // key goes past the last entry
			}

			break;

		case 2 : // Insert key and blknum into an empty space; don't expect keys duplication

			// If we've filled up the node, drop to step 4 to do a split

			if (getNumEntries() >= getNumSlots())
			{
				context.setStep(4);
				// A full block goes to step 4, which splits it and then calls step 2 on the half
				// that now has room.
				insert(context); // Does tail recursion without a need to request context again
				break;
			}

			// If location = number of keys, then we're going to append to the right
			// so no need to do any keys shifting. Else we have keys to the right

			loc = context.getLocationFromPath(level);

			if (loc < getNumEntries())
			{
				shiftKeys(loc);
				context.setRC(-1); // keys to the right were shifted
			}
			else
			{
				context.setRC(2); // appended at the end: no shifting is done
			}

			putKey(loc, key);
			putBlkNum(loc, blknum);
			setNumEntries(getNumEntries()+1);
			setDirty();

			break;
		case 4 : // Split a block to get an empty space
		{
			CubeCacheIdxBlock next;								// pointer to proper block to insert into
			CubeCacheIdxTree tree = (CubeCacheIdxTree)owner.getFreeBlock(this.dimId, blockFlags, context);	// acquire a free block
			CubeCacheIdxBlock toUnpin = tree;						// pointer to block to be unpinned	
			int i;								i = -1;
			int half;						half = this.getNumEntries() / 2;
			int rem;

			// The lower half of the keys moves to the newly acquired
			// block, so an insert position in that range goes there;
			// otherwise it stays in our block.

			i = context.getLocationFromPath(level);
			rem = this.getNumEntries() - 2*half; 

			// For example, with 5 entries (half 2, rem 1), positions 0 to 2 go to the new block,
			// which gets k0 and k1. Otherwise half becomes 3, and this keeps k3 and k4.
			if (i < half || (i == half && rem > 0))
			{
				next = tree;
				toUnpin = this;
			}
			else
			{
				next = this;
				toUnpin = tree;

				if (rem > 0)
					half++;
			}

			splitKeys(tree, half);

			// Update loc (position) for the current level
			// If loc is in the newly acquired block then BlockNo must
			// be updated instead of that.

			if (next == tree)
				context.putBlockOnPath(level, next);
			else
				context.putLocationOnPath(level, i-half);

			setDirty();
			tree.setDirty();

			context.setStep(2); // Redo insert()
			next.insert(context);
			// This is read after the insert, so the last key of the new block includes a key that
			// was just appended there. Every key in the new block is at or below it.
			context.setSplitBlockNo(level, tree.getBlockNum());
			context.setSplitKey(level, tree.getLastKey());
			// The block that received the key stays pinned.
			owner.unpinBlock(this.dimId, toUnpin.getBlockNum(), context); // Unpin the block not inserted into
		}
		break;
		default: assert false : "Invalid step operation";
	}
}

protected void extract(CubeCacheIdxEntry context)
{
	int loc = -1;
	int blkNum = -1;
	int key = context.getHashKey();
	int level = context.getTreeLevel() + getPathStartIdx(context);

	loc = -1;

	if (getNumEntries() > 0) 
	{
		// rc is 0 for any slot at or after the key, not only an exact match, so the covering
		// entry's block number is returned. Past the end, rc is -1 and the block number is -1.
		loc = locateKey(key);

		context.putLocationOnPath(level, loc);

		if (loc >= getNumEntries())
		{
			context.setBlockNo(blkNum);
			context.setRC(-1);
		}
		else
		{
			blkNum = getBlkNum(loc);
			context.setBlockNo(blkNum);
			context.setRC(0);
		}
	}
	else 
	{
		context.putLocationOnPath(level, loc);
		context.setBlockNo(blkNum);
		context.setRC(-1);
	}
}


protected void makeBlock()
{
	int offset = 0;

	// The layout is 4 bytes of flags, 4 bytes of entry count, then a key and block-number pair for
	// every slot, used or not.
	offset += makeBytes(blockFlags, offset);
	offset += makeBytes(getNumEntries(), offset);

	for (int i = 0; i < getNumSlots(); i++)
	{
		offset += makeBytes(keys[i], offset);
		offset += makeBytes(blockNums[i], offset);
	}
}

protected void makeRecord()
{
	int offset = 4;

	numEntries = makeInt(offset);
	offset += 4;
	// The arrays are created here because the constructor used for loading does not allocate them.
	allocateArrays();

	for (int i = 0; i < getNumSlots(); i++)
	{
		keys[i] = makeInt(offset);
		offset += 4;
		blockNums[i] = makeInt(offset);
		offset += 4;
	}
}
}
