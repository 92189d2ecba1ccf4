package com.zalnenex.mdx.datamodel;

/**
 * This is the head block of the index, and is also
 * a wrapper class. Since there are situations where all this 
 * information won't fit into one block, CubeCacheIdxHead also 
 * contains an array of head blocks, holding the necessary information 
 * extending over more than one block. Thus each of these head 
 * blocks may just be another CubeCacheIdxHead. 
 */
public class CubeCacheIdxHead extends CubeCacheIdxBlock
{

	/**
	 * This is the blocksize of the index
	 */
	private int blockSize;
	
	/**
	 * This is the number of entries to be initially made in
	 * the entry vector 
	 */
	private int initSize;

	/**
	 * The number of entries to extend the entry vector 
	 * by whenever necessary
	 */
	private int extendSize;

	/**
	 * Index of the first free row in the index
	 */
	private int firstFree;
	private volatile int freeSize;
	private int numOfDims;
	private int maxLevels;
	private int currentSize;
	private int currentSymbSize;
	private int currentSyBkSize;
	private int idxRoot;
	private int idxHeight;
	private int idxKeys;
	private int maxLvlHeight;
	private int maxPropHeight;
	private int symbolKeyScalingFactor;
	private CubeCacheIdxHead[] headBlocks;
	private int[] currentSizes;
	private int[] memberCounts;
	private int[][] lvlRoots;
	private int[][] lvlHeights;
	private int[][] lvlKeys;
	private int[][] propRoots;
	private int[][] propHeights;
	private int[][] propKeys;
	private int[][] lvlTreeBlks;
	private int[][] lvlBcktBlks;
	private int[][] propTreeBlks;
	private int[][] propBcktBlks;
	private int[][] lvlKeyScalingFactor;

	protected CubeCacheIdxHead(CubeCacheIndex owneridx)
		throws CubeCacheIdxException
	{
		//Block number -1 refers to the head
		super(owneridx, -1, 0, 2);
		
		initSize = owner.getInitSize();
		// An owner initial size of zero takes the getBlock path. Any other value lays out a fresh
		// header.
		if (initSize==0)
		{
			getBlock();
		}
		else
			initHeadBlocks();
	}

	protected CubeCacheIdxHead(CubeCacheIndex owneridx, int blkno, int ent, CubeCacheIdxBlock idxblk)
		throws CubeCacheIdxException
	{
		super(owneridx, blkno, ent, 2, idxblk);
	}

	private CubeCacheIdxHead(CubeCacheIndex owneridx, int blkno)
	{
		//Continuation head block: empty data, filled by block zero
		super(owneridx, -1, blkno, 2);
	}

/*
 * Keep a record of the index of the first free entry. This is where 
 * the newly re-used memory is added on thus far and is an invariant.
 */
	/**
	 * Get the first free entry
	 * @return
	 */
	protected int getFirstFree(){
		return firstFree;
	}

	/**
	 * Set the first free entry 
	 * @param free
	 */
	protected void setFirstFree(int free){
		firstFree=free;
		setDirty();
	}

	/**
	 * Get the size of the free area i.e., the number of free 
	 * entries  in the free list. Thus if the current capacity is 
	 * curSize and the free size is freeSize, then the number of 
	 * entries currently occupied is given by 
	 * curSize - freeSize
	 * @return
	 */
	protected int getFreeSize(){
		return freeSize;
	}

/**
 * Set the size of the free area 
 */
	protected void setFreeSize(int size){
		freeSize=size;
		setDirty();
	}
	
	/**
	 * Get the current Size of the index
	 * @return
	 */
	protected int getCurrentSize()
	{
		return currentSize;
	}

	protected void setCurrentSize(int size)
	{
		currentSize=size;
		setDirty();
	}
	
/**
 * Get the current Size of the ref array of the given dimension
 * @return
 */
	protected int getCurrentSize(int dim)
	{
		return currentSizes[dim];
	}

	protected void setCurrentSize(int dim, int size)
	{
		currentSizes[dim]=size;
		setDirty();
	}
	
	/**
	 * Get the current Size of the Symbol Tree
	 * @return
	 */
	protected int getCurrentSymbolTreeSize()
	{
		return currentSymbSize;
	}

	protected void setCurrentSymbolTreeSize(int size)
	{
		currentSymbSize=size;
		setDirty();
	}
	
	/**
	 * Get the current Size of the Symbol Bucket
	 * @return
	 */
	protected int getCurrentSymbolBucketSize()
	{
		return currentSyBkSize;
	}

	protected void setCurrentSymbolBucketSize(int size)
	{
		currentSyBkSize=size;
		setDirty();
	}
	
		/**
	 * Get the current Size of the level key tree
	 * @return
	 */
	protected int getCurrentLvlKeySize(int dim, int lvl)
	{
		return lvlTreeBlks[dim][lvl];
	}

	protected void setCurrentLvlKeySize(int dim, int lvl, int size)
	{
		lvlTreeBlks[dim][lvl]=size;
		setDirty();
	}
	
		/**
	 * Get the current Size of the prop key tree
	 * @return
	 */
	protected int getCurrentPropKeySize(int dim, int lvl)
	{
		return propTreeBlks[dim][lvl];
	}

	protected void setCurrentPropKeySize(int dim, int lvl, int size)
	{
		propTreeBlks[dim][lvl]=size;
		setDirty();
	}
	
		/**
	 * Get the current Size of the level key Bucket
	 * @return
	 */
	protected int getCurrentLvlBucketSize(int dim, int lvl)
	{
		return lvlBcktBlks[dim][lvl];
	}

	protected void setCurrentLvlBucketSize(int dim, int lvl, int size)
	{
		lvlBcktBlks[dim][lvl]=size;
		setDirty();
	}
	
		/**
	 * Get the current Size of the prop key Bucket
	 * @return
	 */
	protected int getCurrentPropBucketSize(int dim, int lvl)
	{
		return propBcktBlks[dim][lvl];
	}

	protected void setCurrentPropBucketSize(int dim, int lvl, int size)
	{
		propBcktBlks[dim][lvl]=size;
		setDirty();
	}
	
	protected CubeCacheIdxHead getHeadBlock(int blkno) {
		return headBlocks[blkno];
	}
	
	protected int getHeaderSize()
	{
		// This is the number of head blocks, not a byte count.
		return numEntries;
	}
	
	/**
	 * Below are the getX setX methods for the root block, the tree height and the number of keys
	 */

	protected int getRootBlock(int dim, int lvl, boolean prop)
	{
		// dim -1 selects the main index tree. lvl and prop are then ignored.
		if(dim==-1) return idxRoot;
		if (prop) return propRoots[dim][lvl];
		else return lvlRoots[dim][lvl];
	}
	
	protected void setRootBlock(int dim, int lvl, int root, boolean prop)
	{
		if(dim==-1) idxRoot=root;
		else
		{
			if (prop) propRoots[dim][lvl]=root;
			else lvlRoots[dim][lvl]=root;
		}
		setDirty();
	}

	protected int getTreeHeight(int dim, int lvl, boolean prop)
	{
		if(dim==-1) return idxHeight;
		if (prop) return propHeights[dim][lvl];
		else return lvlHeights[dim][lvl];
	}
	
	protected void setTreeHeight(int dim, int lvl, int height, boolean prop)
	{
		if(dim==-1) idxHeight=height;
		else
		{
			if (prop) setPropHeight(dim, lvl, height);
			else setLvlHeight(dim, lvl, height);
		}
		setDirty();
	}
	
	protected int getNumOfKeys(int dim, int lvl, boolean prop)
	{
		if(dim==-1) return idxKeys;
		if (prop) return propKeys[dim][lvl];
		else return lvlKeys[dim][lvl];
	}
	
	protected void setNumOfKeys(int dim, int lvl, int keys, boolean prop)
	{
		if(dim==-1) idxKeys=keys;
		else
		{
			if (prop) propKeys[dim][lvl]=keys;
			else lvlKeys[dim][lvl]=keys;
		}
		setDirty();
	}

/*
 * Initialize the maximum hierarchy levels if height is more than 
 * stored values.
 */

	private void setLvlHeight(int dim, int lvl, int height)
	{
		lvlHeights[dim][lvl]=height;
		setMaxLvlHeight(height);
		setDirty();
	}

	protected int getMaxLvlHeight()
	{
		return maxLvlHeight;
	}

	private void setMaxLvlHeight(int height)
	{
		// The maximum only ever rises. A tree that shrinks leaves maxLvlHeight at its old peak.
		if (height>maxLvlHeight)
		{
			maxLvlHeight=height;
			setDirty();
		}
	}

	private void setPropHeight(int dim, int lvl, int height)
	{
		propHeights[dim][lvl]=height;
		setMaxPropHeight(height);
		setDirty();
	}

	protected int getMaxPropHeight()
	{
		return maxPropHeight;
	}

	private void setMaxPropHeight(int height)
	{
		// As with maxLvlHeight, this never decreases.
		if (height>maxPropHeight)
		{
			maxPropHeight=height;
			setDirty();
		}
	}

	protected int getPathStartIdx(CubeCacheIdxEntry myent)
	{
		//Do Nothing. The path starts from the header only
		return -1;
	}

	protected void insert(CubeCacheIdxEntry myent)
	{
		// With assertions disabled these calls return without doing anything.
		assert false: "Invalid insert method call";
		return;
	}
	
	protected void extract(CubeCacheIdxEntry myent)
	{
		assert false: "Invalid extract method call";
		return;
	}
	
	/**
	 * Initialise the record and make the header blocks.
	 * Does nothing unless this is block zero.
	 */
	protected void makeRecord()
		throws CubeCacheIdxException
	{
		// Only block zero holds the layout. Continuation blocks are filled through block zero's
		// headBlocks array.
		if (getBlockNum()!=0)
			return;
		
	//Get the number of head blocks that were used to hold the data
		numEntries = makeInt(4);
		headBlocks=new CubeCacheIdxHead[numEntries];
		// Continuation blocks must each be read in before interpretHeadBlocks, since array values
		// spill into them.
		headBlocks[0]=this;
		for(int t=1;t<numEntries;t++) {
			headBlocks[t]=new CubeCacheIdxHead(owner, t);
			headBlocks[t].setBlockNum(t);
			headBlocks[t].readIdxFile();
		}

	//Get all the information from the head block
		interpretHeadBlocks();
	}

	/**
	 * The helper carries the block number and offset from one array to the next, so the arrays
	 * must be read in the order makeBlock wrote them.
	 */
	private Helper interpret1Array(int[] vecs, Helper hp) 
	{
		int headno=hp.getHeadNo();
		int entno=hp.getOffset();
		CubeCacheIdxHead[] headBlocks = hp.getHeaders();
		for(int i=0;i < owner.getNumOfDims();i++) {
			vecs[i]=headBlocks[headno].makeInt(entno);
			entno+=4;
			// A value goes to the next head block once the offset passes blockSize - 4, and
			// reading resumes at offset 8 there. With a 512-byte block, block zero holds 110 array
			// ints (72 to 508) and every further block holds 126 (8 to 508).
			if(entno> (owner.getBlockSize() - 4)) {
				entno=8;
				headno++;
			}
		}
		hp.setIt(headno, entno, headBlocks);
		return hp;
	}

	private Helper interpret2Array(int[][] vecs, Helper hp)
	{
		int headno=hp.getHeadNo();
		int entno=hp.getOffset();
		CubeCacheIdxHead[] headBlocks = hp.getHeaders();
		for(int i=0;i < owner.getNumOfDims(); i++) {
			for(int j=0;j< owner.getMaxLevels(); j++) {
				vecs[i][j]=headBlocks[headno].makeInt(entno);
				entno+=4;
				if(entno> (owner.getBlockSize() - 4)) {
					entno=8;
					headno++;
				}
			}
		}
		hp.setIt(headno, entno, headBlocks);
		return hp;
	}


	private void interpretHeadBlocks()
	{
		Helper hp;
		int headno=0;
		int entno=8;
		int blocksize = owner.getBlockSize();
	
		blockSize = makeInt(entno);
		checkBlockSize(blocksize);
		entno+=4;
		initSize = makeInt(entno);
		entno+=4;
		extendSize = makeInt(entno);
		entno+=4;
		firstFree = makeInt(entno);
		entno+=4;
		freeSize = makeInt(entno);
		entno+=4;
		numOfDims = makeInt(entno);
		checkNumOfDims(owner.getNumOfDims());
		entno+=4;
		maxLevels = makeInt(entno);
		checkMaxLevels(owner.getMaxLevels());
		entno+=4;
		currentSize = makeInt(entno);
		entno+=4;
		currentSymbSize = makeInt(entno);
		entno+=4;
		currentSyBkSize = makeInt(entno);
		entno+=4;
		idxRoot = makeInt(entno);
		entno+=4;
		idxHeight = makeInt(entno);
		entno+=4;
		idxKeys = makeInt(entno);
		entno+=4;
		maxLvlHeight = makeInt(entno);
		entno+=4;
		maxPropHeight = makeInt(entno);
		entno+=4;
		symbolKeyScalingFactor = makeInt(entno);
		entno+=4;

		// The arrays are sized from the stored counts, but the interpret loops run to the owner's
		// counts. The two only agree when the checks above pass, and those checks are assertions,
		// so they are skipped when assertions are disabled.
		currentSizes = new int[numOfDims];
		memberCounts = new int[numOfDims];
 		lvlRoots = new int[numOfDims][maxLevels];
 		lvlHeights = new int[numOfDims][maxLevels];
 		lvlKeys = new int[numOfDims][maxLevels];
 		propRoots = new int[numOfDims][maxLevels];
 		propHeights = new int[numOfDims][maxLevels];
 		propKeys = new int[numOfDims][maxLevels];
 		lvlTreeBlks = new int[numOfDims][maxLevels];
 		lvlBcktBlks = new int[numOfDims][maxLevels];
 		propTreeBlks = new int[numOfDims][maxLevels];
 		propTreeBlks = new int[numOfDims][maxLevels];
 		propBcktBlks = new int[numOfDims][maxLevels];
		lvlKeyScalingFactor = new int[numOfDims][maxLevels];
		
		hp=new Helper(headno, entno, headBlocks);
		hp=interpret1Array(currentSizes, hp);
		hp=interpret1Array(memberCounts, hp);
		hp=interpret2Array(lvlRoots, hp);
		hp=interpret2Array(lvlHeights, hp);
		hp=interpret2Array(lvlKeys, hp);
		hp=interpret2Array(propRoots, hp);
		hp=interpret2Array(propHeights, hp);
		hp=interpret2Array(propKeys, hp);
		hp=interpret2Array(lvlTreeBlks, hp);
		hp=interpret2Array(lvlBcktBlks, hp);
		hp=interpret2Array(propTreeBlks, hp);
		hp=interpret2Array(propBcktBlks, hp);
		hp=interpret2Array(lvlKeyScalingFactor, hp);
	}


	private void initHeadBlocks() 
		throws CubeCacheIdxException
	{
		blockSize=owner.getBlockSize();
		initSize=owner.getInitSize();
		extendSize=owner.getExtendSize();
		// -1 marks an empty free list.
		firstFree=-1;
		freeSize=0;
		numOfDims=owner.getNumOfDims();
		maxLevels=owner.getMaxLevels();	
		currentSyBkSize=0;
		currentSymbSize=0;
		currentSize=0;
	//A tree is not allocated till some data is put in the tree/bucket. 
	//Initialise roots to the value 0 i.e., no block has been allocate as yet
		idxRoot=0;
		idxHeight=0;
		idxKeys=0;
		maxLvlHeight=0;
		maxPropHeight=0;
		symbolKeyScalingFactor=1;
		//Initialize the number of entries in the first block
		setNumEntries(256);
		allocateArrays();
		// allocateArrays replaced headBlocks, so block zero has to be put back before makeBlock
		// walks the array.
		headBlocks[0] = this;
		for(int k=0; k< numOfDims; k++) {
			currentSizes[k]=0;
			// -1 means no member id has been recorded for the dimension. checkMaxId raises it on
			// the first call with a non-negative id.
			memberCounts[k]=-1;
			for (int j=0; j<maxLevels; j++)
			{
				lvlRoots[k][j]=0;
				lvlHeights[k][j]=0;
				lvlKeys[k][j]=0;
				propRoots[k][j]=0;
				propHeights[k][j]=0;
				propKeys[k][j]=0;
				lvlTreeBlks[k][j]=0;
				lvlBcktBlks[k][j]=0;
				propTreeBlks[k][j]=0;
				propBcktBlks[k][j]=0;
				lvlKeyScalingFactor[k][j] = 1;
			}
		}
		
		makeBlock();
		//Create array of headblocks and reset length
		CubeCacheIdxHead[] tmp = headBlocks;
		headBlocks = new CubeCacheIdxHead[numEntries];
		for(int i=0; i< numEntries; i++) {
			headBlocks[i] = tmp[i];
		}
		for(int i=0; i< numEntries; i++) 
		{
			headBlocks[i].setDirty();
		}
	}

	protected void allocateArrays()
	{
		numOfDims = owner.getNumOfDims();
		maxLevels = owner.getMaxLevels();
		headBlocks=new CubeCacheIdxHead[numEntries];
		currentSizes = new int[numOfDims];
		memberCounts = new int[numOfDims];
 		lvlRoots = new int[numOfDims][maxLevels];
 		lvlHeights = new int[numOfDims][maxLevels];
 		lvlKeys = new int[numOfDims][maxLevels];
 		propRoots = new int[numOfDims][maxLevels];
 		propHeights = new int[numOfDims][maxLevels];
 		propKeys = new int[numOfDims][maxLevels];
		lvlTreeBlks = new int[numOfDims][maxLevels];
		lvlBcktBlks = new int[numOfDims][maxLevels];
		propTreeBlks = new int[numOfDims][maxLevels];
		propBcktBlks = new int[numOfDims][maxLevels];
		lvlKeyScalingFactor = new int[numOfDims][maxLevels];
	}

	private Helper make1Array(int[] vecs, Helper hp) 
		throws CubeCacheIdxException
	{
		int headno=hp.getHeadNo();
		int entno=hp.getOffset();
		CubeCacheIdxHead[] headBlocks = hp.getHeaders();
		for(int i=0; i< owner.getNumOfDims();i++) {
			// The offset advances by what makeBytes returns, while the reader always advances by
			// 4. The layout only round-trips if makeBytes writes exactly 4 bytes per int.
			entno+=headBlocks[headno].makeBytes(vecs[i], entno);
			if(entno> (owner.getBlockSize() - 4)) {
				headno=nextHeadNum(headno);
				if (headBlocks[headno]==null)
					headBlocks[headno]=new CubeCacheIdxHead(owner, headno);
				headBlocks[headno].setBlockNum(headno);
				entno=8;
			}
		}
		hp.setIt(headno, entno, headBlocks);
		return hp;
	}


	private Helper make2Array(int[][] vecs, Helper hp)
		throws CubeCacheIdxException
	{
		int headno=hp.getHeadNo();
		int entno=hp.getOffset();
		CubeCacheIdxHead[] headBlocks = hp.getHeaders();
		for(int i=0; i< owner.getNumOfDims(); i++) {
			for(int j=0; j< owner.getMaxLevels(); j++) {
				entno+=headBlocks[headno].makeBytes(vecs[i][j], entno);
				if(entno> (owner.getBlockSize() - 4)) {
					headno=nextHeadNum(headno);
					if (headBlocks[headno]==null)
						headBlocks[headno]=new CubeCacheIdxHead(owner, headno);
					headBlocks[headno].setBlockNum(headno);
					entno=8;
				}
			}
		}
		hp.setIt(headno, entno, headBlocks);
		return hp;
	}


	/**
	 * Writes the various head items to the appropriate blocks.
	 * Data that does not fit into one block spills over into
	 * further head blocks.
	 */
	protected void makeBlock()
		throws CubeCacheIdxException
	{
		Helper hp;
		int headno=0;
		int entno=0;
		
		// Continuation blocks return here. Their bytes are written by block zero's make1Array and
		// make2Array.
		if (getBlockNum()!=0)
			return;
		checkBlockSize(owner.getBlockSize());	
		// On-disk layout: flags at offset 0, the head block count at 4, then one int per field
		// from 8 through symbolKeyScalingFactor at 68, so the arrays start at 72.
		// interpretHeadBlocks reads the same fields in the same order, so any field added, removed
		// or moved here must be mirrored there.
		entno+=makeBytes(blockFlags, entno);
		entno+=makeBytes(numEntries, entno);
		entno+=makeBytes(blockSize, entno);
		entno+=makeBytes(initSize, entno);
		entno+=makeBytes(extendSize, entno);
		entno+=makeBytes(firstFree, entno);
		entno+=makeBytes(freeSize, entno);
		entno+=makeBytes(numOfDims, entno);
		checkNumOfDims(owner.getNumOfDims());
		entno+=makeBytes(maxLevels, entno);
		checkMaxLevels(owner.getMaxLevels());
		entno+=makeBytes(currentSize, entno);
		entno+=makeBytes(currentSymbSize, entno);
		entno+=makeBytes(currentSyBkSize, entno);
		entno+=makeBytes(idxRoot, entno);
		entno+=makeBytes(idxHeight, entno);
		entno+=makeBytes(idxKeys, entno);
		entno+=makeBytes(maxLvlHeight, entno);
		entno+=makeBytes(maxPropHeight, entno);
		entno+=makeBytes(symbolKeyScalingFactor, entno);
		hp=new Helper(headno, entno, headBlocks);
		hp=make1Array(currentSizes, hp);
		hp=make1Array(memberCounts, hp);
		hp=make2Array(lvlRoots, hp);
		hp=make2Array(lvlHeights, hp);
		hp=make2Array(lvlKeys, hp);
		hp=make2Array(propRoots, hp);
		hp=make2Array(propHeights, hp);
		hp=make2Array(propKeys, hp);
		hp=make2Array(lvlTreeBlks, hp);
		hp=make2Array(lvlBcktBlks, hp);
		hp=make2Array(propTreeBlks, hp);
		hp=make2Array(propBcktBlks, hp);
		hp=make2Array(lvlKeyScalingFactor, hp);
	
		//Clear the rest of the entry
		clearTheRest(hp);
		// numEntries shrinks to the count of blocks actually used. Because nextHeadNum refuses to
		// go past numEntries, a later makeBlock cannot spill into more blocks than this. The count
		// written at offset 4 is the value numEntries held when this call began.
		setNumEntries(hp.getHeadNo()+1);
	}
	
	public class Helper  {
		int headNo;
		int offset;
		CubeCacheIdxHead[] headers;
		
		protected Helper(int headNo, int offset, CubeCacheIdxHead[] headers)
		{
			setIt(headNo, offset, headers);
		}
		
		protected void setIt(int headNo, int offset, CubeCacheIdxHead[] headers)
		{
			this.headNo = headNo;
			this.offset = offset;
			this.headers = headers;
		}
		
		protected int getHeadNo()
		{
			return headNo;
		}
		
		protected int getOffset()
		{
			return offset;
		}
		
		protected CubeCacheIdxHead[] getHeaders()
		{
			return headers;
		}
	}//end of hp class

	private void clearTheRest(Helper hp)
	{
		int headno=hp.getHeadNo();
		int entno=hp.getOffset();
		CubeCacheIdxHead[] headers = hp.getHeaders();
		
		// Only the tail of the last head block in use is zeroed. Earlier blocks were filled up to
		// the spill point.
		for(int starte=entno; starte < owner.getBlockSize(); starte++) {
			headers[headno].setData(starte, (byte)0);
		}						
	}
	
	private int nextHeadNum(int headno)
		throws CubeCacheIdxException
	{
		int tempheadno = headno;
		tempheadno++;
			//This will never happen!
			//something wrong thats a lot of data!
			if(tempheadno >= numEntries) {
				throw new CubeCacheIdxException(25);
			}
			return tempheadno;
	}

	private void checkBlockSize(int size)
	{
		//this should never happen, something is wrong!
		assert (size==blockSize): "Invalid blocksize value";
	}
	
	private void checkNumOfDims(int dims)
	{
		//this should never happen, something is wrong!
		assert (dims==numOfDims): "Invalid numofdims value";
	}
	
	private void checkMaxLevels(int levels)
	{
		//this should never happen, something is wrong!
		assert (levels==maxLevels): "Invalid maxlevels value";
	}
	

	protected void setSymbolKeyScalingFactor(int factor)
	{
		symbolKeyScalingFactor = factor;
		return;
	}

	protected void setLvlKeyScalingFactor(int[][] factor)
	{
		int i;
		int d1, d2;
		d1 = factor.length;
		for (i=0; i< d1; i++)
		{
			d2 = factor[i].length;
			// Each row of factor is copied over the matching row. A shorter factor leaves the
			// remaining entries as they were, and more rows than numOfDims or a row longer than
			// maxLevels throws ArrayIndexOutOfBoundsException.
			System.arraycopy(factor[i], 0, lvlKeyScalingFactor[i], 0, d2);
		}
		return;
	}
	
	
	protected int getLevelKeyScalingFactor(int dim, int lvl)	
	{
		return lvlKeyScalingFactor[dim][lvl];
	}
	protected int getSymbolKeyScalingFactor()
	{
		return symbolKeyScalingFactor;
	}

	protected void checkMaxId(int dim, int id1, int id2)
	{
		int maxid = Math.max(id1, id2);
		// memberCounts holds the largest id seen per dimension, not a count. Ids at or below the
		// stored value change nothing.
		if (maxid > memberCounts[dim])
			memberCounts[dim] = maxid;
		return;
	}

	protected int getMaxId(int dim)
	{
		return memberCounts[dim];
	}

}
