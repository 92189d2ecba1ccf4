/*
 * Represents an index block on the owner's free list: it holds no entries, and its numEntries
 * field stores the number of the next free block. The main constructor pushes the new block onto
 * the head of that list and getIt pops it for reuse, both keeping the owner's firstFree and
 * freeSize in step. makeBlock and makeRecord convert the flags and link to and from bytes.
 */
package com.zalnenex.mdx.datamodel;

//***************************************************************************
public class CubeCacheIdxEmpty extends CubeCacheIdxBlock
{
     // constructor for an empty block; links it into the owner's free list
     protected CubeCacheIdxEmpty(CubeCacheIndex parentIndex, int type,int dimId)
                    throws CubeCacheIdxException
     {
          super(parentIndex,type,dimId,1);

          // Pushes this block onto the list: with the owner's firstFree 7 and freeSize 2, this
          // block stores 7, freeSize becomes 3 and, further on, firstFree becomes this block's
          // number.
          int freeSize     = owner.getFreeSize();
          int firstFree    = owner.getFirstFree();

          assert firstFree >= -1 : "Empty block constructor: " + "firstFree = " + firstFree;

          this.setFirstFree(firstFree);
          owner.setFreeSize(++freeSize);
          this.setDirty();

          super.frameBlock();
          frame.cacheFrame(false);

          // reassign the owner's actual firstFree number and currentSize
          owner.setFirstFree(super.getBlockNum());
          owner.setCurrentSize(++dimId);
     }

     protected CubeCacheIdxEmpty(CubeCacheIndex parentIndex, int type,int dimId,CubeCacheIdxBlock dataBlock)
                    throws CubeCacheIdxException
     {
          super(parentIndex,type,dimId,1,dataBlock);
     }

     /**
      * Empty blocks hold no entries, so no entry arrays are allocated.
      */
     protected void allocateArrays() {}


     /**
      * Prototype constructor; CubeCacheIdxCommon clones this instance in produceDummyBlock.
      */
     protected CubeCacheIdxEmpty(final CubeCacheIndex parentIndex) { super(parentIndex); }

     /**
      * The free-list link lives in numEntries; assertions reject values below -1.
      */
     private int getFirstFree()
     {
          assert numEntries >= -1 : "numEntries = " + numEntries;
          return(this.numEntries);
     }



     private void setFirstFree(int p_firstFree)
     {
          if (p_firstFree < -1)
               assert false : "setFirstFree p_firstFree = " + p_firstFree;

          assert p_firstFree >= -1;

          this.numEntries = p_firstFree;
          this.setDirty();
     }

     /**
      * Pops this block, as the list head, off the owner's free list: firstFree takes its stored
      * link, freeSize drops by one, and the link resets to 0 so the block starts with no entries.
      */
     protected void getIt()
     {
          int firstFree    = this.getFirstFree();

          assert firstFree >= -1 : "firstFree is : " + firstFree;
          owner.setFirstFree(firstFree);
          owner.setFreeSize(owner.getFreeSize() - 1);

          this.setFirstFree(0);
          this.setDirty();
     }

     protected int getPathStartIdx(CubeCacheIdxEntry p_entry)
     {
          return -1;
     }


     /**
      * Empty blocks never store entries, so insert and extract only assert.
      */
     protected void insert(CubeCacheIdxEntry p_entry)
     {
          assert false : "Invalid insert method call";
     }


     protected void extract(CubeCacheIdxEntry p_entry)
     {
          assert false : "Invalid extract method call";
     }


     /**
      * Writes the flags and then the link, each makeBytes call returning the bytes it used so the
      * offset can advance.
      */
     protected void makeBlock()
     {
          int long_idx = 0, idx;

          idx = makeBytes(blockFlags,long_idx);

               long_idx+=idx;

          assert numEntries >= -1 : "In makeBlock: numEntries = " + numEntries;
          idx = makeBytes(numEntries,long_idx);

               long_idx+=idx;
     }


     protected void makeRecord()
     {
          // Restores the free-list link from the block bytes.
          numEntries = makeInt(4);

          assert numEntries >= -1 : "In makeRecord: numEntries = " + numEntries;
     }
}
