// Stand-in for React Native 0.73's WritableNativeMap: an ordered Java map; numbers as Double (JS).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    final Map<String, Object> mValues = new LinkedHashMap<>();
    /**
     * A missing key reads as null in this stub; React Native's map throws NoSuchKeyException for
     * it.
     */
    @Override public boolean isNull(String name) { return mValues.get(name) == null; }
    @Override public boolean getBoolean(String name) { return (Boolean) mValues.get(name); }
    @Override public double getDouble(String name) { return ((Number) mValues.get(name)).doubleValue(); }
    @Override public String getString(String name) { return (String) mValues.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) mValues.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) mValues.get(name); }
    @Override public void putDouble(String key, double value) { mValues.put(key, value); }
    @Override public void putInt(String key, int value) { mValues.put(key, (double) value); }
    @Override public void putString(String key, String value) { mValues.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { mValues.put(key, value); }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new LinkedHashMap<>();
        mValues.forEach((key, value) -> result.put(key, toJava(value)));
        return result;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        return value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
    }

    @Override
    public String toString() { return mValues.toString(); }
}
