// Stand-in for React Native 0.73's DeviceEventManagerModule: device events, back presses, URLs.
package com.facebook.react.modules.core;

import android.net.Uri;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class DeviceEventManagerModule extends ReactContextBaseJavaModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
    private final DefaultHardwareBackBtnHandler mBackBtnHandler;

    public DeviceEventManagerModule(ReactApplicationContext reactContext, DefaultHardwareBackBtnHandler backBtnHandler) {
        super(reactContext);
        mBackBtnHandler = backBtnHandler;
    }

    public void emitHardwareBackPressed() {
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
    }

    public void emitNewIntentReceived(Uri uri) {
        WritableMap map = new WritableNativeMap();
        map.putString("url", uri.toString());
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("url", map);
    }

    /** JS calls this when no JS handler took the back press. */
    @ReactMethod
    public void invokeDefaultBackPressHandler() {
        // Posts to the UI queue even when the context is no longer active, whereas React Native's
        // version then skips the call.
        getReactApplicationContext().runOnUiQueueThread(mBackBtnHandler::invokeDefaultOnBackPressed);
    }

    @Override
    public String getName() { return "DeviceEventManager"; }
}
