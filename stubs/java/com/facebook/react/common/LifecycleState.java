// Stand-in for React Native 0.73's LifecycleState of the host activity.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
