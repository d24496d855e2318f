// Stand-in for React Native 0.73's JavaScriptModule (calls reach ReactContext's JSCallListeners).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
