// Stand-in for React Native 0.73's ViewManager: a JS component's views (by getName()) and @ReactProps.
// C (the real shadow node type) is unused: no Yoga layout here.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();
    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public void onDropViewInstance(T view) {
    }

    protected void onAfterUpdateTransaction(T view) {
    }

    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() { return null; }
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() { return null; }

    public T createView(int reactTag, ThemedReactContext reactContext, ReadableMap props) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        if (props != null) updateProperties(view, props);
        return view;
    }

    /** Calls the @ReactProp setter of each prop (props without one are layout props: ignored). */
    public void updateProperties(T view, ReadableMap props) {
        for (String key : props.toHashMap().keySet()) {
            for (Method method : getClass().getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop == null || !prop.name().equals(key)) continue;
                try {
                    method.invoke(this, view, propValue(props, key, method.getParameterTypes()[1], prop));
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    throw new RuntimeException("Error while updating property '" + key + "' of a view managed by: " + getName(), cause);
                }
            }
        }
        onAfterUpdateTransaction(view);
    }

    private static Object propValue(ReadableMap props, String key, Class<?> type, ReactProp prop) {
        boolean isNull = props.isNull(key);
        if (type == boolean.class) return isNull ? prop.defaultBoolean() : props.getBoolean(key);
        if (type == float.class) return isNull ? prop.defaultFloat() : (float) props.getDouble(key);
        if (type == double.class) return isNull ? prop.defaultDouble() : props.getDouble(key);
        // For an int or other unlisted primitive parameter, both the null here and the Double
        // below make invoke throw IllegalArgumentException, outside the catch; React Native
        // converts numbers for int setters and uses defaultInt for null.
        if (isNull) return null;
        if (type == ReadableMap.class) return props.getMap(key);
        if (type == ReadableArray.class) return props.getArray(key);
        return props.toHashMap().get(key);
    }
}
