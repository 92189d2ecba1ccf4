package com.zalnenex.mdx.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * This is a key value of the cache index.
 *
 * The key bytes are [short parts]([short length][bytes])* as written by
 * CubeUtils.convertKeyToBytes_2; a property entry adds the properties as
 * [short length][serialized properties] behind the key.
 */
public class CubeCacheIdxVal implements Cloneable {

    private CubeCacheIndex owner;

    /**
     * Hash of the key part, persisted in the index tree
     */
    private int hashKey;

    /**
     * Key (and property) bytes stored in the bucket blocks
     */
    private byte keyBytes[];

    /**
     * Key array, or the properties read back from a bucket
     */
    private Object keyValue[];

    /**
     * Constructor
     *
     * @param owner Object that holds this class (owner of this class)
     */
    protected CubeCacheIdxVal(CubeCacheIndex owner) {
        this.owner = owner;
    }

    /**
     * Clone this class
     */
    protected Object clone() {

        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Prepare a symbol key
     */
    protected void constructWithString(CubeCacheIndex owner, String stringVal,
                                       int factor)
            throws CubeCacheIdxException {

        Object keyArray[] = { stringVal };
        this.owner = owner;
        keyValue = keyArray;

        try {
            keyBytes = CubeUtils.convertKeyToBytes_2(keyArray);
        } catch (Exception e) {
            throw new CubeCacheIdxException(CubeCacheIdxException.KEY_ENCODING,
                                            stringVal);
        }

        hashKey = makeHash(keyBytes, factor);
    }

    /**
     * Prepare a level key ({MemberKeys}) or a property key
     * ({MemberKeys, Object[] properties}); a null properties array
     * gives the key used for a lookup
     */
    protected void constructGeneric(CubeCacheIndex owner, Object keyArray[],
                                    int factor)
            throws CubeCacheIdxException {

        this.owner = owner;
        keyValue = keyArray;

        DimMember.MemberKeys keys = (DimMember.MemberKeys) keyArray[0];
        byte kbytes[];

        try {
            kbytes = CubeUtils.convertKeyToBytes_2(keys.getKeyValues());
        } catch (Exception e) {
            throw new CubeCacheIdxException(CubeCacheIdxException.KEY_ENCODING,
                                            keys.toString());
        }

        keyBytes = kbytes;

        if (keyArray.length > 1 && keyArray[1] != null) {

            try {
                byte pbytes[] = CubeUtils.convertPropertiesToBytes(
                        (Object[]) keyArray[1]);

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.write(kbytes);
                dataStream.writeShort((short) pbytes.length);
                dataStream.write(pbytes);
                keyBytes = byteStream.toByteArray();
            } catch (Exception e) {
                throw new CubeCacheIdxException(CubeCacheIdxException.DATA_ENCODING,
                                                keys.toString());
            }
        }

        // only the key part is hashed, so that a lookup finds the property
        hashKey = makeHash(kbytes, factor);
    }

    /**
     * Read the properties stored in a bucket block
     */
    protected void reconstructGeneric(CubeCacheIndex owner, byte buf[],
                                      int offset, int size)
            throws CubeCacheIdxException {

        this.owner = owner;

        byte pbytes[] = new byte[size];
        System.arraycopy(buf, offset, pbytes, 0, size);

        try {
            keyValue = CubeUtils.readPropertiesFromBytes(pbytes);
        } catch (Exception e) {
            throw new CubeCacheIdxException(CubeCacheIdxException.DATA_DECODING);
        }
    }

    /**
     * Non-negative hash of the key bytes, modulo the factor if positive
     */
    private static int makeHash(byte bytes[], int factor) {

        int h = 0;
        for (int i = 0; i < bytes.length; i++)
            h = 31 * h + bytes[i];

        h &= 0x7fffffff;

        if (factor > 0)
            h %= factor;

        return h;
    }

    protected int getHashKey() {
        return hashKey;
    }

    protected void setHashKey(int hashKey) {
        this.hashKey = hashKey;
    }

    protected byte[] getKeyBytes() {
        return keyBytes;
    }

    protected Object[] getKeyValue() {
        return keyValue;
    }
}
