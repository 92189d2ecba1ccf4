/*
 * Turns cube-cache key and property values into byte arrays. Keys are written field by field with
 * DataOutputStream, in either a bare layout or a length-prefixed one. Property arrays go through
 * Java object serialization and can be read back. The class also has a helper that steps an
 * integer until it is not divisible by 2, 3 or 5.
 */
package com.zalnenex.mdx.datamodel;

import com.ibm.icu.math.BigDecimal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class CubeUtils {

	/**
	 * Byte widths that DataOutputStream writes for each primitive, used as the per-item length
	 * prefix in convertKeyToBytes_2.
	 */
	protected static final short BYTE_DATA_LEN = 1;
	protected static final short SHORT_DATA_LEN = 2;
	protected static final short INT_DATA_LEN = 4; // 32 bits
	protected static final short LONG_DATA_LEN = 8;
	protected static final short DOUBLE_DATA_LEN = 8;

	/**
	 * Converts set of elements into a byte[] for storage in cubecache index
	 */
    public static byte[] convertKeyToBytes(Object[] keyItems) throws Exception {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
        // Items are concatenated with no count and no per-item lengths, so the bytes can only be
        // compared whole, not parsed back item by item.
        for (int k=0; k < keyItems.length; k++) {
            Object keyItem = keyItems[k];
            if (keyItem instanceof Integer) {
                dataStream.writeInt(((Integer)keyItem).intValue());
            } else
            if (keyItem instanceof Double) {
                dataStream.writeDouble(((Double)keyItem).doubleValue());
            } else
            if (keyItem instanceof Long) {
                dataStream.writeLong(((Long)keyItem).longValue());
            } else
            if (keyItem instanceof String) {
    			dataStream.writeUTF((String)keyItem);
            } else
            if (keyItem instanceof Date) {
                // Date text uses the platform default charset and has no length prefix, unlike the
                // UTF-8 form in convertKeyToBytes_2.
                byte[] b = keyItem.toString().getBytes();
                dataStream.write(b, 0, b.length);
            } else
            if (keyItem instanceof Boolean) {
                dataStream.writeBoolean(((Boolean)keyItem).booleanValue());
            } else
            if (keyItem instanceof BigDecimal) {
                // Stored as the long value followed by the scale
                dataStream.writeLong(((BigDecimal)keyItem).longValue());
                dataStream.writeInt(((BigDecimal)keyItem).scale());
            } else {
    			// With assertions disabled, an item of any other type, including null, adds no
    			// bytes to the key.
    			assert(false)
                    : "Unsupported type encountered during conversion!";
             }
		}
		return byteStream.toByteArray();
	}

    /**
     * Converts a set of elements into a byte[] for storage in cubecache index
     * The new version uses a UTF-8 Character Set for Unicode Strings.
     * The new version also encodes the length of the object into its
     * Representation!
     */
    public static byte[] convertKeyToBytes_2(Object[] keyItems) throws Exception{
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        // The count is narrowed to a short, and the loop runs over that narrowed value, so the
        // array must hold at most 32767 items.
        final short size = (short)keyItems.length;
        dataStream.writeShort(size);

        // Each item is written as a two-byte length followed by its payload. For example, {Integer
        // 7, Boolean true} gives count 2, then 4 and the int, then 1 and the boolean byte.
        for (int k=0; k < size; k++) {
            final Object keyItem = keyItems[k];

            if (keyItem instanceof Integer) {
                final short itemSize = INT_DATA_LEN;
                dataStream.writeShort(itemSize);
                dataStream.writeInt(((Integer)keyItem).intValue());
            } else
            if (keyItem instanceof Double) {
                final short itemSize = DOUBLE_DATA_LEN;
                dataStream.writeShort(itemSize);
                dataStream.writeDouble(((Double)keyItem).doubleValue());
            } else
            if (keyItem instanceof Long) {
                final short itemSize = LONG_DATA_LEN;
                dataStream.writeShort(itemSize);
                dataStream.writeLong(((Long)keyItem).longValue());
            } else
            if (keyItem instanceof String) {
                // writeUTF already prefixes the string with its two byte length
                final byte[] stringBytes = ((String)keyItem).getBytes("UTF-8");
                // writeUTF writes its own two-byte length followed by modified UTF-8, so it needs
                // no separate size prefix.
                dataStream.writeUTF((String)keyItem);
            } else
            if (keyItem instanceof Date) {
                final byte[] dateBytes = keyItem.toString().getBytes("UTF-8");
                // The length is the UTF-8 byte count of the date's toString text.
                dataStream.writeShort((short)dateBytes.length);
                dataStream.write(dateBytes, 0, dateBytes.length);
            } else
            if (keyItem instanceof Boolean) {
                final short itemSize = BYTE_DATA_LEN;
                dataStream.writeShort(itemSize);
                dataStream.writeBoolean(((Boolean)keyItem).booleanValue());
            } else
            if (keyItem instanceof BigDecimal) {
                // Long + Int scale data
                final short itemSize = (short)(LONG_DATA_LEN + INT_DATA_LEN);
                dataStream.writeShort(itemSize);
                dataStream.writeLong(((BigDecimal)keyItem).longValue());
                dataStream.writeInt(((BigDecimal)keyItem).scale());
            } else
             if (keyItem == null) {
                // Set all Null elements as strings
                // to prevent any conflicts
                "null9ijnu7tf0mw5".getBytes("UTF-8");
                // A null item is encoded exactly as the string "null" would be.
                dataStream.writeUTF("null");
             } else {
                assert(false)
                    : "Unsupported type encountered during conversion!";
             }
        }

        return byteStream.toByteArray();
    }

    public static byte[] convertPropertiesToBytes(Object[] keyItems) throws Exception {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream p = new ObjectOutputStream(byteStream);
        // The whole array is written as one serialized object, so every element must be
        // Serializable or writeObject throws.
        p.writeObject(keyItems);

        p.flush();
        p.close();
        return byteStream.toByteArray();
    }

    public static Object[] readPropertiesFromBytes(byte[] propertiesBytes) throws Exception {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(propertiesBytes);
        ObjectInputStream p = new ObjectInputStream(byteStream);
        // The cast assumes the stream holds a single serialized Object[], as written by
        // convertPropertiesToBytes.
        Object[] objArray = (Object[])p.readObject();

        p.close();
        return objArray;
    }

	/**
	 * Moves one step at a time, up or down, until it reaches a value not divisible by 2, 3 or 5,
	 * and returns the input unchanged if it already qualifies. For example, 10 moving up returns
	 * 11, and 10 moving down goes through 9 and 8 to return 7. A composite such as 49 is also
	 * accepted.
	 */
	public static int findPseudoPrime(int number,boolean shouldIncrement) {		
		int temp = number;
		while(true) {
			// if number is not divisible by 2, 3 or 5, it is a pseudo-prime number
			if (((temp % 2) == 0) || ((temp % 3) == 0) || ((temp % 5) == 0))
 				if (shouldIncrement) { temp++; } else {temp--;} 
			else 
				return temp;
		}
	} 

}
