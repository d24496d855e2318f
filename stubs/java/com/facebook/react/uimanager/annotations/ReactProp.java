// Stand-in for React Native 0.73's @ReactProp: a prop setter; the default applies to null.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReactProp {
    String name();
    boolean defaultBoolean() default false;
    float defaultFloat() default 0.0f;
    /**
     * React Native's annotation also has defaultInt and customType, absent here.
     */
    double defaultDouble() default 0.0;
}
