// Stand-in for React Native 0.73's ReactRootView: a JS app's view; its id is its root tag.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;
    private Bundle mAppProperties;

    public ReactRootView(Context context) { super(context); }

    /**
     * Unlike React Native, which asserts that this view was not started before, a second call here
     * simply replaces the manager.
     */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) reactInstanceManager.createReactContextInBackground();
        reactInstanceManager.attachRootView(this);
    }

    public void unmountReactApplication() { if (mReactInstanceManager != null) mReactInstanceManager.detachRootView(this); }
    public ReactInstanceManager getReactInstanceManager() { return mReactInstanceManager; }
    public String getJSModuleName() { return mJSModuleName; }
    public Bundle getAppProperties() { return mAppProperties; }
}
