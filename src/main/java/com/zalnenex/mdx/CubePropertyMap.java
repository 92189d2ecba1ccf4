/*
 * Case-insensitive property store: put, lookup, contains and remove lowercase the key first, so
 * "Port" and "PORT" name one entry. Typed put overloads store booleans and numbers as their
 * toString text, and typed getters parse that text back, returning the caller's default when the
 * key is absent or cannot be parsed. The prefix helpers nest one map inside another by key prefix
 * and pull it back out.
 */
package com.zalnenex.mdx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CubePropertyMap {

    private HashMap mProperties;
    
    /**
     * Keys are turned into strings with toString and then lowercased, so non-string keys become
     * strings; if two source keys differ only in case, the one iterated later wins.
     */
    public static CubePropertyMap fromMap(Map properties) {
        CubePropertyMap ret = new CubePropertyMap();
        for(Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            ret.mProperties.put(key.toString().toLowerCase(), value);
        }
        return ret;
    }
    
    public CubePropertyMap() {
        mProperties = new HashMap();
    }
    private CubePropertyMap(HashMap props) {
        mProperties = props;
    }
    
    /**
     * Copies the entries as they are, without lowercasing keys, so callers must pass lowercase
     * keys for getProperty and contains to find them.
     */
    CubePropertyMap(Map propMap) {
        mProperties = new HashMap(propMap);
    }
    
    /**
     * For example, a stored 4294967297 parses as a long and casts to 1.
     */
    public int getPropertyAsInt(String key, int defaultVal) {
        // convert to long and truncate to allow values out of range both ways
        return (int)getPropertyAsLong(key,defaultVal);
    }
    
    public long getPropertyAsLong(String key, long defaultVal) {
        String val = getProperty(key);
        if ( val == null ) return defaultVal;
        
        // Text such as "12a", or a number outside the long range, yields defaultVal instead of an
        // exception.
        try { return Long.parseLong(val); } catch (NumberFormatException e) { return defaultVal;}
        
    }
    
    public String getProperty(String key, String defaultVal) {
        String ret = getProperty(key);
        return (ret == null)?defaultVal:ret;
    }
    
    public String getProperty(String key) {
        return (String)mProperties.get(key.toLowerCase());
    }
    
    public void put(String key, String value) {
        mProperties.put(key.toLowerCase(), value);
    }
    

    /**
     * HashMap.clone copies the table but shares the keys and values; the strings stored by put are
     * immutable.
     */
    protected Object clone() throws CloneNotSupportedException {
        return new CubePropertyMap((HashMap)mProperties.clone());
    }
    
    public void put(String key, boolean value) {
        put(key, value ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
    }

    public void put(String key, int i_value) {
        put(key, (long) i_value);
    }

    public void put(String key, long value) {
        key = key.toLowerCase();
        put(key, Long.toString(value));
    }

    /**
     * Matches only the exact lowercase text "true" or "false", as written by put(String, boolean);
     * "TRUE", "yes" or a missing key give defVal.
     */
    public boolean getPropertyAsBoolean(String key, boolean defVal) {
        String val = getProperty(key);
        if (Boolean.TRUE.toString().equals(val)) return true;
        if (Boolean.FALSE.toString().equals(val)) return false;
        return defVal;
    }

    public Iterator keyIterator() {
        return mProperties.keySet().iterator();
    }

    /**
     * Iterates over an unmodifiable view, so calling remove on this iterator throws
     * UnsupportedOperationException.
     */
    public Iterator entryIterator() {
        return getImmutableMap().entrySet().iterator();
    }
    
    /**
     * Copy the properties in 'propertyMap', prefixing each key
     * with 'prefix', into this map. 
     */
    public void putPropertyMapWithPrefix(String prefix, CubePropertyMap propertyMap) {
        Iterator i = propertyMap.entryIterator();
        prefix = prefix.toLowerCase();
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            put(prefix + entry.getKey(), (String)entry.getValue());
        }
    }
    
    /**
     * Extracts other CubePropertyMap containing all the keys in 
     * which 'prefix' is a leading sub-string.
     *
     * The sub-string is removed from the returning CubePropertyMap's 
     * keys.
     *
     */
    public CubePropertyMap getPropertyPrefixSet(String prefix) {
        Iterator i = entryIterator();
        CubePropertyMap prefixMap = new CubePropertyMap();
        prefix = prefix.toLowerCase();
        int prefixLen = prefix.length();
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            if ( key.startsWith(prefix)) {
                // For example, prefix "Db." applied to key "db.url" stores the entry under "url".
                prefixMap.put(key.substring(prefixLen), (String)entry.getValue());
            }
        }
        return prefixMap;
    }

    public void remove(String key) {
        mProperties.remove(key.toLowerCase());
    }

    public Map getImmutableMap() {
        return Collections.unmodifiableMap(mProperties);
    }

    public void removeWithPrefix(String prefix) {
        // Removes through the iterator, because removing from mProperties directly while iterating
        // would throw ConcurrentModificationException.
        for(Iterator i = mProperties.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            if ( key.startsWith(prefix.toLowerCase())) {
                i.remove();
            }
        }
    }

    public boolean contains(String key) {
        key = key.toLowerCase();
        return mProperties.containsKey(key);
    }

}
