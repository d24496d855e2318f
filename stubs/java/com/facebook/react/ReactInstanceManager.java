// Stand-in for React Native 0.73's ReactInstanceManager (old architecture): creates the context
// with the packages' modules and view managers on the UI thread, runs the attached root views' JS
// app, tells its listeners; forwards lifecycle, back, URLs. No JS bundle here.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final NativeModuleCallExceptionHandler mExceptionHandler;
    private final List<ReactRootView> mAttachedRootViews = new ArrayList<>();
    private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
    private Activity mCurrentActivity;
    private LifecycleState mLifecycleState;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
    private ReactApplicationContext mCurrentReactContext;
    private boolean mHasStartedCreatingInitialContext;

    ReactInstanceManager(Application application, Activity currentActivity, List<ReactPackage> packages,
            LifecycleState initialLifecycleState, NativeModuleCallExceptionHandler exceptionHandler) {
        mApplication = application;
        mCurrentActivity = currentActivity;
        mPackages = packages;
        mLifecycleState = initialLifecycleState;
        mExceptionHandler = exceptionHandler;
    }

    public static ReactInstanceManagerBuilder builder() { return new ReactInstanceManagerBuilder(); }
    public void addReactInstanceEventListener(ReactInstanceEventListener listener) { mListeners.add(listener); }
    public boolean hasStartedCreatingInitialContext() { return mHasStartedCreatingInitialContext; }
    public ReactApplicationContext getCurrentReactContext() { return mCurrentReactContext; }

    public void createReactContextInBackground() {
        mHasStartedCreatingInitialContext = true;
        // Here the context is built on the main looper without any JS bundle, where React Native
        // builds it on a background thread. There is also no check against a second call, which
        // React Native asserts.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ReactApplicationContext context = new ReactApplicationContext(mApplication);
                context.setNativeModuleCallExceptionHandler(mExceptionHandler);
                List<ViewManager> viewManagers = new ArrayList<>();
                for (ReactPackage reactPackage : mPackages) {
                    for (NativeModule module : reactPackage.createNativeModules(context)) context.registerNativeModule(module);
                    viewManagers.addAll(reactPackage.createViewManagers(context));
                }
                context.registerNativeModule(new UIManagerModule(context, viewManagers));
                context.registerNativeModule(new DeviceEventManagerModule(context, this::invokeDefaultOnBackPressed));
                mCurrentReactContext = context;
                if (mLifecycleState == LifecycleState.RESUMED) context.onHostResume(mCurrentActivity);
                for (ReactRootView rootView : mAttachedRootViews) attachRootViewToInstance(rootView);
                for (ReactInstanceEventListener listener : mListeners) listener.onReactContextInitialized(context);
            } catch (RuntimeException e) {
                if (mExceptionHandler == null) throw e;
                mExceptionHandler.handleException(e);
            }
        });
    }

    public void attachRootView(ReactRootView rootView) {
        mAttachedRootViews.add(rootView);
        if (mCurrentReactContext != null) attachRootViewToInstance(rootView);
    }

    public void detachRootView(ReactRootView rootView) {
        if (mAttachedRootViews.remove(rootView) && mCurrentReactContext != null) {
            mCurrentReactContext.getNativeModule(UIManagerModule.class).removeRootView(rootView.getId());
        }
    }

    private void attachRootViewToInstance(ReactRootView rootView) {
        int rootTag = mCurrentReactContext.getNativeModule(UIManagerModule.class).addRootView(rootView);
        WritableMap appParams = Arguments.createMap();
        appParams.putDouble("rootTag", rootTag);
        if (rootView.getAppProperties() != null) appParams.putMap("initialProps", Arguments.fromBundle(rootView.getAppProperties()));
        mCurrentReactContext.getJSModule(AppRegistry.class).runApplication(rootView.getJSModuleName(), appParams);
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        mCurrentActivity = activity;
        mLifecycleState = LifecycleState.RESUMED;
        if (mCurrentReactContext != null) mCurrentReactContext.onHostResume(activity);
    }

    /**
     * Pause and destroy ignore the activity argument here, whereas React Native checks it against
     * the current activity.
     */
    public void onHostPause(Activity activity) {
        mLifecycleState = LifecycleState.BEFORE_RESUME;
        if (mCurrentReactContext != null) mCurrentReactContext.onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        mLifecycleState = LifecycleState.BEFORE_CREATE;
        if (mCurrentReactContext != null) mCurrentReactContext.onHostDestroy();
    }

    /** JS gets "hardwareBackPress"; if no JS handler takes it, JS calls invokeDefaultBackPressHandler. */
    public void onBackPressed() {
        if (mCurrentReactContext == null) invokeDefaultOnBackPressed();
        else mCurrentReactContext.getNativeModule(DeviceEventManagerModule.class).emitHardwareBackPressed();
    }

    private void invokeDefaultOnBackPressed() {
        if (mDefaultBackButtonImpl != null) mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
    }

    // No module of the app listens for activity results
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** A VIEW intent's URL goes to JS as the "url" event. */
    public void onNewIntent(Intent intent) {
        // Only the url event is sent. React Native also passes every new intent to the context's
        // activity event listeners, which this stub skips.
        if (mCurrentReactContext != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            mCurrentReactContext.getNativeModule(DeviceEventManagerModule.class).emitNewIntentReceived(intent.getData());
        }
    }
}
