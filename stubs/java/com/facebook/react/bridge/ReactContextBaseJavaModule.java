// Stand-in for React Native 0.73's ReactContextBaseJavaModule.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) { mReactApplicationContext = reactContext; }
    /**
     * Gives null when built with null, where React Native asserts instead.
     */
    protected final ReactApplicationContext getReactApplicationContext() { return mReactApplicationContext; }
}
