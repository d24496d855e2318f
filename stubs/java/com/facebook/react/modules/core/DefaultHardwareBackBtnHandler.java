// Stand-in for React Native 0.73's DefaultHardwareBackBtnHandler: back when JS does not take it.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
