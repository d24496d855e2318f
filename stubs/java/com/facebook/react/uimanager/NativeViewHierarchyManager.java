// Stand-in for React Native 0.73's NativeViewHierarchyManager: native views by tag (= view id).
package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class NativeViewHierarchyManager {
    private final SparseArray<View> mTagsToViews = new SparseArray<>();
    private final SparseArray<ViewManager> mTagsToViewManagers = new SparseArray<>();
    private final Map<String, ViewManager> mViewManagers;

    public NativeViewHierarchyManager(Map<String, ViewManager> viewManagers) { mViewManagers = viewManagers; }

    public synchronized View resolveView(int tag) {
        View view = mTagsToViews.get(tag);
        if (view == null) {
            throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }

    public synchronized void addRootView(int tag, View view) {
        view.setId(tag);
        mTagsToViews.put(tag, view);
    }

    public synchronized void createView(ThemedReactContext themedContext, int tag, String className, ReadableMap props) {
        ViewManager manager = mViewManagers.get(className);
        if (manager == null) throw new IllegalViewOperationException("No ViewManager found for class " + className);
        mTagsToViews.put(tag, manager.createView(tag, themedContext, props));
        mTagsToViewManagers.put(tag, manager);
    }

    public synchronized void setChildren(int tag, ReadableArray childrenTags) {
        ViewGroup parent = (ViewGroup) resolveView(tag);
        // Children go straight into the ViewGroup here; React Native adds each through the
        // parent's ViewGroupManager.addView at index i.
        for (int i = 0; i < childrenTags.size(); i++) parent.addView(resolveView(childrenTags.getInt(i)));
    }

    /** Drops the view and the React views under it, telling their managers. */
    public synchronized void dropView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (mTagsToViews.get(child.getId()) == child) dropView(child);
            }
        }
        ViewManager manager = mTagsToViewManagers.get(view.getId());
        if (manager != null) manager.onDropViewInstance(view);
        mTagsToViews.remove(view.getId());
        mTagsToViewManagers.remove(view.getId());
    }

    public synchronized void removeRootView(int rootViewTag) {
        View root = resolveView(rootViewTag);
        dropView(root);
        ((ViewGroup) root).removeAllViews();
    }
}
