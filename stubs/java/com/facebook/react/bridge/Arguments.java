// Stand-in for React Native 0.73's Arguments: JS containers from Java values.
package com.facebook.react.bridge;

import android.os.Bundle;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() { return new WritableNativeMap(); }

    /** Maps, collections and arrays become JS containers, numbers become doubles (JS numbers). */
    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        if (objects != null) {
            for (Map.Entry<String, Object> entry : objects.entrySet()) {
                map.mValues.put(entry.getKey(), makeNativeObject(entry.getValue()));
            }
        }
        return map;
    }

    /**
     * A null collection throws NullPointerException in this stub, unlike React Native, which
     * returns an empty array.
     */
    public static WritableNativeArray makeNativeArray(Collection<?> objects) {
        WritableNativeArray array = new WritableNativeArray();
        for (Object element : objects) array.mValues.add(makeNativeObject(element));
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Object makeNativeObject(Object value) {
        if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
        if (value instanceof Collection) return makeNativeArray((Collection<?>) value);
        if (value instanceof Object[]) return makeNativeArray(Arrays.asList((Object[]) value));
        if (value instanceof Bundle) return fromBundle((Bundle) value);
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null || value instanceof Boolean || value instanceof String) return value;
        throw new IllegalArgumentException("Could not convert " + value.getClass());
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) map.mValues.put(key, makeNativeObject(bundle.get(key)));
        return map;
    }
}
