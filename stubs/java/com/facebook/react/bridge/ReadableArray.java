// Stand-in for React Native 0.73's ReadableArray.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();
    int getInt(int index);
    ArrayList<Object> toArrayList();
}
