/*
 * Holds one cache slot: a CubeCacheIdxBlock reference, links to neighbour frames, and a pin count
 * whose negative values encode state. Each state check reads the single volatile pins field: -1 is
 * empty, -2 is error, 0 is free and above 0 is pinned. Callers set the block with setData before
 * cacheFrame, which sets the pins and then passes the same flag to the block.
 */
package com.zalnenex.mdx.datamodel;

public class CubeCacheIdxFrame
     implements Cloneable
{
    private CubeCacheIdxFrame()
    {
    }

    protected CubeCacheIdxFrame(CubeCacheIdxCommon cubecache)
    {
        // Every new frame starts empty, with no block and no links.
        reset();
    }

    protected void reset()
    {
        pins = -1;
        block = null;
        prev = null;
        next = null;
    }

    protected Object clone()
    {
        Object obj;
        try
        {
            // This is a shallow copy, so the clone shares its block and neighbour frames with the
            // original.
            obj = super.clone();
        }
        catch(CloneNotSupportedException _ex)
        {
            throw new InternalError(_ex.toString());
        }
        return obj;
    }

    protected boolean isOK()
    {
        return pins > -2;
    }

    protected boolean isInError()
    {
        return pins == -2;
    }

    protected void setError()
    {
        pins = -2;
    }

    protected boolean isEmpty()
    {
        return pins == -1;
    }

    protected void setEmpty()
    {
        pins = -1;
    }

    protected boolean isFree()
    {
        return pins == 0;
    }

    /**
     * Empty (-1) and free (0) frames both hold no pins, so either can take a new block; pinned and
     * error frames cannot.
     */
    protected boolean isRepleaceable()
    {
        return isEmpty() || isFree();
    }

    protected boolean isValid()
    {
        return pins >= 0;
    }

    protected boolean isPinned()
    {
        return pins > 0;
    }

    protected void addPin()
    {
        // Checked only when assertions are enabled for this class; otherwise an empty frame at -1
        // would silently become 0 and look free.
        if(pins < 0 && !$assertionsDisabled)
            throw new AssertionError((new StringBuffer()).append("Invalid number of pins during add pin: ").append(pins).toString());
        pins++;
    }

    protected void removePin()
    {
        // The count stops at zero, so extra removals leave a free frame free, while a negative
        // count is left unchanged.
        if(pins > 0)
            pins--;
        if(pins < 0 && !$assertionsDisabled)
            throw new AssertionError((new StringBuffer()).append("Invalid number of pins during remove pin: ").append(pins).toString());
        else
            return;
    }

    protected void setPins(int i)
    {
        pins = i;
    }

    protected void setPinned()
    {
        pins = 1;
    }

    protected int getPins()
    {
        return pins;
    }

    protected void setNext(CubeCacheIdxFrame cubecacheidxframe)
    {
        next = cubecacheidxframe;
    }

    protected CubeCacheIdxFrame getNext()
    {
        return next;
    }

    protected void setPrev(CubeCacheIdxFrame cubecacheidxframe)
    {
        prev = cubecacheidxframe;
    }

    protected CubeCacheIdxFrame getPrev()
    {
        return prev;
    }

    protected void setData(CubeCacheIdxBlock cubecacheidxblock)
    {
        block = cubecacheidxblock;
    }

    protected CubeCacheIdxBlock getData()
    {
        return block;
    }

    protected void cacheFrame(boolean flag) throws CubeCacheIdxException
    {
        // True leaves exactly one pin and false leaves the frame free, replacing any earlier
        // count; block must already be set.
        if(flag)
            setPinned();
        else
            setPins(0);
        block.cacheBlock(flag);
    }

    // Pin count when >= 0; -1 marks an empty frame, -2 a frame in error.
    private volatile int pins;
    private CubeCacheIdxFrame next;
    private CubeCacheIdxFrame prev;
    private CubeCacheIdxBlock block;
    private static final int IDX_CACHE_FRAME_EMPTY = -1;
    private static final int IDX_CACHE_FRAME_ERROR = -2;
    /**
     * Read when the class is initialised; when true, the pin checks above are skipped.
     */
    private static final boolean $assertionsDisabled = !(CubeCacheIdxFrame.frameClass != null ? CubeCacheIdxFrame.frameClass : (CubeCacheIdxFrame.frameClass = classForName("com.zalnenex.mdx.datamodel.CubeCacheIdxFrame"))).desiredAssertionStatus();
    static Class frameClass;

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
