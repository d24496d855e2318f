/*
 * Exposes view tracking to JavaScript as a native module: startViewTracking and stopViewTracking
 * resolve a React view tag on the UI thread, then add or remove that view under a named group in a
 * ViewTracker. The tracker polls view positions and calls back into notify. notify converts each
 * changed rect from pixels to dp and emits it as a device event named after the group. The
 * companion holds the pixel-to-dp and rect-to-map helpers, which TrackedView also imports.
 */
package com.calletro.ui.quickbrick.viewtracker

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.View
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.UIManagerModule

class ReactNativeViewTracker(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Routes the tracker's abstract notify callback to this module's notify, while the tracker
     * keeps all group and rect state.
     */
    private val tracker = object : ViewTracker() {
        override fun notify(group: String, updatedRects: Map<View, Rect?>) {
            this@ReactNativeViewTracker.notify(group, updatedRects)
        }
    }

    /**
     * Builds one event per call. Keys are view ids as strings and values are dp rects, or null for
     * a view that is no longer fully visible, because pxToDp and toRN both pass null through. For
     * a group "list", JS listeners subscribe to "viewport:list:update".
     */
    private fun notify(group: String, updatedRects: Map<View, Rect?>) {
        val data = WritableNativeMap()

        updatedRects.forEach { (view, rect) ->
            val id = view.id.toString()
            val dp = rect.pxToDp(view.context)

            data.putMap(id, dp.toRN())
        }

        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("viewport:$group:update", data)
    }

    /**
     * The tag is resolved in a UI block, so the action runs later on the UI thread; views not of
     * clazz are skipped, and resolve errors, such as the tag of an unmounted view, are logged.
     */
    private fun <T> withView(tag: Int, clazz: Class<T>, action: (T) -> Unit) {
        context.getNativeModule(UIManagerModule::class.java)
            ?.addUIBlock {
                try {
                    val view = it.resolveView(tag)
                    if (clazz.isInstance(view)) {
                        action(clazz.cast(view))
                    }
                } catch (e: IllegalViewOperationException) {
                    APLogger.error(TAG, "Error while trying to resolve view or apply action", e)
                }
            }
    }

    override fun getName() = REACT_CLASS

    @ReactMethod
    fun startViewTracking(viewTag: Int, group: String) {
        // Tag resolution is deferred to a UI block, so tracking starts only when the UI thread
        // runs it; a tag that no longer resolves adds nothing.
        withView(viewTag, View::class.java) {
            tracker.add(it, group)
        }
    }

    @ReactMethod
    fun stopViewTracking(viewTag: Int, group: String) {
        withView(viewTag, View::class.java) {
            tracker.remove(it, group)
        }
    }

    companion object {
        const val TAG = "ReactNativeViewTracker"

        const val REACT_CLASS = "ReactNativeViewTracker"

        /**
         * Writes integer edges with putInt. The RectF overload below writes doubles, and that is
         * the form notify sends after converting to dp.
         */
        fun Rect?.toRN(): WritableNativeMap? =
            this?.let { rect ->
                WritableNativeMap().apply {
                    putInt("top", rect.top)
                    putInt("left", rect.left)
                    putInt("right", rect.right)
                    putInt("bottom", rect.bottom)
                }
            }

        fun RectF?.toRN(): WritableNativeMap? =
            this?.let { rect ->
                WritableNativeMap().apply {
                    putDouble("top", rect.top.toDouble())
                    putDouble("left", rect.left.toDouble())
                    putDouble("right", rect.right.toDouble())
                    putDouble("bottom", rect.bottom.toDouble())
                }
            }

        /**
         * Divides by the density scale relative to the 160 dpi baseline: on a 480 dpi screen the
         * scale is 3, so 300 px becomes 100 dp. The result is a Float, so fractional dp values are
         * kept.
         */
        fun Int.pxToDp(context: Context): Float =
            this / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)

        /**
         * Converts each edge separately and passes them in the left, top, right, bottom order of
         * the RectF constructor; a null rect stays null.
         */
        fun Rect?.pxToDp(context: Context): RectF? =
            this?.let { rect ->
                RectF(
                    rect.left.pxToDp(context),
                    rect.top.pxToDp(context),
                    rect.right.pxToDp(context),
                    rect.bottom.pxToDp(context),
                )
            }
    }
}
