// Stand-in for React Native 0.73's ReactApplicationContext (see ReactContext).
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) { super(context.getApplicationContext()); }
}
