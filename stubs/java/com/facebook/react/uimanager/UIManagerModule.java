// Stand-in for React Native 0.73's UIManagerModule (old architecture): JS view operations and UI
// blocks run in order on the UI thread; an exception there goes to handleException (fatal).
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class UIManagerModule extends ReactContextBaseJavaModule {
    private final NativeViewHierarchyManager mNativeViewHierarchyManager;
    private final SparseArray<ThemedReactContext> mRootContexts = new SparseArray<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private int mNextRootTag = 1;

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        Map<String, ViewManager> byName = new HashMap<>();
        for (ViewManager manager : viewManagers) byName.put(manager.getName(), manager);
        mNativeViewHierarchyManager = new NativeViewHierarchyManager(byName);
    }

    @Override
    public String getName() { return "UIManager"; }

    /** Registers a root view (on the UI thread); its views get a ThemedReactContext on its context. */
    public int addRootView(View rootView) {
        int tag = mNextRootTag;
        mNextRootTag += 10;
        mRootContexts.put(tag, new ThemedReactContext(getReactApplicationContext(), rootView.getContext()));
        mNativeViewHierarchyManager.addRootView(tag, rootView);
        return tag;
    }

    public void removeRootView(int rootViewTag) {
        mRootContexts.remove(rootViewTag);
        addUIBlock(manager -> manager.removeRootView(rootViewTag));
    }

    @ReactMethod
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        ThemedReactContext themedContext = mRootContexts.get(rootViewTag);
        addUIBlock(manager -> manager.createView(themedContext, tag, className, props));
    }

    @ReactMethod
    public void setChildren(int viewTag, ReadableArray childrenTags) {
        addUIBlock(manager -> manager.setChildren(viewTag, childrenTags));
    }

    public void addUIBlock(UIBlock block) {
        // Each block is posted to the main looper at once; React Native queues UI blocks and runs
        // them on the UI thread after the current JS batch completes.
        mUiHandler.post(() -> {
            try {
                block.execute(mNativeViewHierarchyManager);
            } catch (RuntimeException e) {
                getReactApplicationContext().handleException(e);
            }
        });
    }
}
