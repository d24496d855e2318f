// Stand-in for React Native 0.73's Promise: a @ReactMethod's result for JS.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
    void reject(String code, String message);
    void reject(String code, String message, Throwable throwable);
}
