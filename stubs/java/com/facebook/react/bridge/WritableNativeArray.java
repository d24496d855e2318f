// Stand-in for React Native 0.73's WritableNativeArray: a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements ReadableArray {
    /**
     * Backed by this plain Java list with no push methods, unlike React Native's natively backed
     * array.
     */
    final List<Object> mValues = new ArrayList<>();
    @Override public int size() { return mValues.size(); }
    @Override public int getInt(int index) { return ((Number) mValues.get(index)).intValue(); }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        mValues.forEach(value -> result.add(WritableNativeMap.toJava(value)));
        return result;
    }

    @Override
    public String toString() { return mValues.toString(); }
}
