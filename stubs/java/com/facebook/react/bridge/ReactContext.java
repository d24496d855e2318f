// Stand-in for React Native 0.73's ReactContext (react-android's native code cannot load on the
// JVM): modules by name, listeners, activity, lifecycle state, exception handler. No JS engine:
// calls on JS modules reach the JSCallListeners (whoever plays JS) as (module, method, args).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.common.LifecycleState;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** Stand-in only: the JS side. */
    public interface JSCallListener {
        void onCall(String module, String method, Object[] args);
    }

    // A ThemedReactContext shares the state of its ReactApplicationContext
    private final ReactContext mHost;
    private final List<JSCallListener> mJSCallListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> mNativeModules = new ConcurrentHashMap<>();
    private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
    private volatile LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;
    private volatile WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    private volatile NativeModuleCallExceptionHandler mExceptionHandler;

    public ReactContext(Context base) { this(base, null); }

    protected ReactContext(Context base, ReactContext host) {
        super(base);
        mHost = host == null ? this : host;
    }

    /** Stand-in only. */
    public void addJSCallListener(JSCallListener listener) { mHost.mJSCallListeners.add(listener); }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        List<JSCallListener> listeners = mHost.mJSCallListeners;
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
            (proxy, method, args) -> {
                for (JSCallListener listener : listeners) listener.onCall(jsInterface.getSimpleName(), method.getName(), args);
                return null;
            }));
    }

    /** Stand-in only: what the real catalyst instance gets from the packages. */
    public void registerNativeModule(NativeModule module) { mHost.mNativeModules.put(module.getName(), module); }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mHost.mNativeModules.values()) {
            if (nativeModuleInterface.isInstance(module)) return nativeModuleInterface.cast(module);
        }
        return null;
    }

    public NativeModule getNativeModule(String moduleName) { return mHost.mNativeModules.get(moduleName); }
    public LifecycleState getLifecycleState() { return mHost.mLifecycleState; }
    public Activity getCurrentActivity() { return mHost.mCurrentActivity.get(); }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mHost.mLifecycleEventListeners.add(listener);
        if (getLifecycleState() == LifecycleState.RESUMED) {
            // The resume callback has no try here; React Native sends its RuntimeException to
            // handleException.
            runOnUiQueueThread(() -> {
                if (mHost.mLifecycleEventListeners.contains(listener)) listener.onHostResume();
            });
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) { mHost.mLifecycleEventListeners.remove(listener); }

    /**
     * Listener exceptions here and in onHostPause and onHostDestroy leave this stub at once; React
     * Native gives each RuntimeException to handleException and goes on to the next listener.
     */
    public void onHostResume(Activity activity) {
        mHost.mLifecycleState = LifecycleState.RESUMED;
        mHost.mCurrentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : mHost.mLifecycleEventListeners) listener.onHostResume();
    }

    public void onHostPause() {
        mHost.mLifecycleState = LifecycleState.BEFORE_RESUME;
        for (LifecycleEventListener listener : mHost.mLifecycleEventListeners) listener.onHostPause();
    }

    public void onHostDestroy() {
        mHost.mLifecycleState = LifecycleState.BEFORE_CREATE;
        for (LifecycleEventListener listener : mHost.mLifecycleEventListeners) listener.onHostDestroy();
        mHost.mCurrentActivity = new WeakReference<>(null);
    }

    public void runOnUiQueueThread(Runnable runnable) {
        // On the main thread this stub runs the runnable before returning; React Native's UI queue
        // thread always posts it, so it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) { mHost.mExceptionHandler = handler; }

    public void handleException(Exception e) {
        if (mHost.mExceptionHandler == null) throw new IllegalStateException(e);
        mHost.mExceptionHandler.handleException(e);
    }
}
