// Stand-in for React Native 0.73's NativeModule: a Java module JS reaches by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
