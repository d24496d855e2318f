// Stand-in for React Native 0.73's ReadableMap.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean isNull(String name);
    boolean getBoolean(String name);
    double getDouble(String name);
    String getString(String name);
    ReadableArray getArray(String name);
    ReadableMap getMap(String name);
    HashMap<String, Object> toHashMap();
}
