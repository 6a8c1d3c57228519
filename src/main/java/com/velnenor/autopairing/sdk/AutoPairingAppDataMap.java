package com.velnenor.autopairing.sdk;

import java.util.Map;

/**
 * Hashmap for AutoPairingService.
 */
public class AutoPairingAppDataMap {

    /** key of AutoPairing timeToLive . */
    public static final String KEY_TIME_TO_LIVE = "key_time_to_live";

    /** timeToLive for infinity . */
    public static final int TIME_TO_LIVE_INFINITY = -1;

    /** key of AutoPairing timeStamp . */
    public static final String KEY_TIME_STAMP = "key_time_stamp";
    /** key of AutoPairing OperationType . */
    public static final String KEY_OPERATION_TYPE = "key_operation_type";
    /** key of AutoPairing AppData . */
    public static final String KEY_APP_DATA = "key_app_data";
    /** key of AutoPairing PackageName . */
    public static final String KEY_PACKAGE_NAME = "key_package_name";
    /** key of AutoPairing UniqueTag . */
    public static final String KEY_UNIQUE_TAG = "key_unique_tag";
    /** key of AutoPairing Signature . */
    public static final String KEY_SIGNATURE = "key_signature";
    /** key of AutoPairing notify flag. */
    public static final String KEY_NOTIFY_FLAG = "key_notify_flag";
    /**
     * Null means every getter returns its default and every put is silently dropped; the map is
     * held by reference, so puts write into the caller's map.
     */
    private Map<String, Object> mMap = null;

    /**
     * constructor
     * @param map map
     */
    public AutoPairingAppDataMap(Map<String, Object> map){
        mMap = map;
    }

    /**
     * get Map
     * @return map
     */
    public Map<String, Object> getMap(){
        return mMap;
    }

    /**
     * get boolean value
     * @param key key
     * @return result
     */
    public boolean getBoolean(String key){
        // An absent key and a null map both read as false; a value of another type under the key
        // throws ClassCastException.
        return mMap == null ? false : (mMap.get(key) != null ? ((Boolean)mMap.get(key)).booleanValue() : false );
    }
    /**
     * get integer value
     * @param key key
     * @return result
     */
    public int getInteger(String key){
        // -1 is returned both for a missing key and a stored -1, so TIME_TO_LIVE_INFINITY cannot
        // be told apart from absence here.
        return mMap == null ? -1 : (mMap.get(key) != null ? ((Integer)mMap.get(key)).intValue() : -1 );
    }
    /**
     * get long value
     * @param key key
     * @return result
     */
    public long getLong(String key){
        // The stored value must be a Long; an Integer under the key throws ClassCastException
        // rather than widening.
        return mMap == null ? (long) -1 : (mMap.get(key) != null ? ((Long)mMap.get(key)).longValue() : -1 );
    }
    /**
     * get String value
     * @param key key
     * @return result
     */
    public String getString(String key){
        // A non-String value under the key throws ClassCastException.
        return mMap == null ? null : (String)mMap.get(key);
    }
    /**
     * put boolean value
     * @param key key
     * @param value value
     */
    public void putBoolean(String key, boolean value){
        if(mMap != null){
            mMap.put(key, value);
        }
    }
    /**
     * put integer value
     * @param key key
     * @param value value
     */
    public void putInteger(String key, int value){
        if(mMap != null){
            mMap.put(key, value);
        }
    }
    /**
     * put long value
     * @param key key
     * @param value value
     */
    public void putLong(String key, long value){
        if(mMap != null){
            // The primitive is autoboxed to Long, which is what getLong expects.
            mMap.put(key, value);
        }
    }
    /**
     * put String value
     * @param key key
     * @param value value
     */
    public void putString(String key, String value){
        if(mMap != null){
            mMap.put(key, value);
        }
    }
}
