// Stand-in for React Native 0.73's ReactViewGroup (<View>); no Yoga here: children fill it.
package com.facebook.react.views.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A FrameLayout lays out children itself; React Native's ReactViewGroup extends ViewGroup and
 * leaves positioning to Yoga.
 */
public class ReactViewGroup extends FrameLayout {
    public ReactViewGroup(Context context) { super(context); }
}
