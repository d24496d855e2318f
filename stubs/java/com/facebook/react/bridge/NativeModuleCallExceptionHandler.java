// Stand-in for React Native 0.73's NativeModuleCallExceptionHandler: the host's fatal errors.
package com.facebook.react.bridge;

public interface NativeModuleCallExceptionHandler {
    void handleException(Exception e);
}
