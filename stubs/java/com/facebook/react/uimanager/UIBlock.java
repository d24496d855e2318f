// Stand-in for React Native 0.73's UIBlock: work on the UI thread with the view hierarchy.
package com.facebook.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
