// Stand-in for React Native 0.73's ReactInstanceManagerBuilder.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.common.LifecycleState;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private final List<ReactPackage> mPackages = new ArrayList<>();
    private Application mApplication;
    private Activity mCurrentActivity;
    private LifecycleState mInitialLifecycleState = LifecycleState.BEFORE_CREATE;
    private NativeModuleCallExceptionHandler mHandler;

    public ReactInstanceManagerBuilder setApplication(Application application) { mApplication = application; return this; }
    public ReactInstanceManagerBuilder setCurrentActivity(Activity activity) { mCurrentActivity = activity; return this; }
    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) { mPackages.add(reactPackage); return this; }
    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) { mInitialLifecycleState = state; return this; }
    public ReactInstanceManagerBuilder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) { mHandler = handler; return this; }

    public ReactInstanceManager build() {
        // React Native's build asserts that an application and a JS bundle source were set; this
        // stub checks nothing, so a null application builds.
        return new ReactInstanceManager(mApplication, mCurrentActivity, mPackages, mInitialLifecycleState, mHandler);
    }
}
