/*
 * Registers TrackedView as the native component "TrackedView" and forwards its "group" prop to the
 * view. It also declares onPositionUpdated as a bubbling event so that JS receives the position
 * events the view sends.
 */
package com.calletro.ui.quickbrick.viewtracker

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class TrackedViewManager(val context: ReactApplicationContext) : ViewGroupManager<TrackedView>() {
    override fun getName(): String = "TrackedView"

    @ReactProp(name = "group")
    fun setGroup(view: TrackedView, group: String?) {
        view.setGroup(group)
    }

    /**
     * Maps the event name to itself as the bubbled registration name, so on the JS side the
     * handler prop is onPositionUpdated.
     */
    override fun getExportedCustomBubblingEventTypeConstants() =
        listOf(TrackedView.EVENT_POSITION_UPDATED).associateWith {
            mapOf("phasedRegistrationNames" to mapOf(
                "bubbled" to it
            ))
        }

    override fun createViewInstance(reactContext: ThemedReactContext): TrackedView {
        return TrackedView(reactContext)
    }
}
