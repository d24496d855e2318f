/*
 * Hosts the JS app for MainActivity. The ReactInstanceManager is built at construction; start()
 * hooks readiness, resumes the host if the activity is already resumed, and mounts the root view.
 * Lifecycle, keys, back presses, results and URLs reach JS through the instance manager or as
 * device events. Readiness is reported only once, so setEventsListener must be called before
 * start() or onReady is lost.
 */
package com.calletro.ui.quickbrick

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.ui.interfaces.IUILayerManager
import com.calletro.util.APLogger
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * MainActivity's UI layer on React Native: builds the host with [QuickBrickPackage], runs the JS app
 * in its root view (the activity's deep link as the initial `url` prop), reports ready once and
 * every fatal host error, and forwards lifecycle, keys, back, activity results and URLs to JS.
 */
class QuickBrickManager(private val activity: AppCompatActivity) : IUILayerManager, DefaultHardwareBackBtnHandler {
    private var listener: IUILayerManager.StatusListener? = null
    private val rootView = ReactRootView(activity)
    private val instanceManager: ReactInstanceManager = ReactInstanceManager.builder()
        .setApplication(activity.application)
        .setCurrentActivity(activity)
        .addPackage(QuickBrickPackage())
        .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
        .setNativeModuleCallExceptionHandler { e ->
            APLogger.error(TAG, "React Native host error", e)
            // Reported on every host error, not just once; before setEventsListener is called it
            // is only logged.
            listener?.onError(e)
        }
        .build()

    override var isReady = false
        private set

    override fun setEventsListener(listener: IUILayerManager.StatusListener) {
        this.listener = listener
    }

    override fun start() {
        // The callback runs for every new React context, for example after a reload; the isReady
        // check limits onReady to the first one.
        instanceManager.addReactInstanceEventListener {
            if (!isReady) {
                isReady = true
                APLogger.info(TAG, "React Native host ready")
                listener?.onReady()
            }
        }
        // The host starts after the activity resumed, so it does not hear that resume
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            instanceManager.onHostResume(activity, this)
        }
        // url is set only when the launching intent carries data; otherwise JS gets empty initial
        // props.
        val initialProps = Bundle().apply { activity.intent?.dataString?.let { putString("url", it) } }
        rootView.startReactApplication(instanceManager, MODULE_NAME, initialProps)
    }

    override fun getRootView(): View = rootView

    override fun handleURL(url: String) {
        // Wrapped as an ACTION_VIEW intent so the React host delivers it to JS like a deep link
        // that arrived while the app was running.
        instanceManager.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // Keys go to JS as events; JS answers asynchronously, so the activity still handles them
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = sendKey("onKeyDown", keyCode)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = sendKey("onKeyUp", keyCode)

    private fun sendKey(eventName: String, keyCode: Int): Boolean {
        // Before a React context exists, the event is dropped silently.
        instanceManager.currentReactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(eventName, ContainersUtil.toRN(mapOf("keyCode" to keyCode)))
        return false
    }

    /**
     * JS gets the back press first; if it has no handler, the host calls
     * invokeDefaultOnBackPressed.
     */
    override fun onBackPressed() = instanceManager.onBackPressed()

    // JS left the back press to the app: the activity's own back handling
    override fun invokeDefaultOnBackPressed() = activity.onBackPressedDispatcher.onBackPressed()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        instanceManager.onActivityResult(activity, requestCode, resultCode, data)

    override fun onPause() = instanceManager.onHostPause(activity)

    /**
     * Passes itself as the back handler, as start does when the activity is already resumed.
     */
    override fun onResume() = instanceManager.onHostResume(activity, this)

    override fun onDestroy() {
        // Unmounts before destroying the host, so the JS app is torn down while its context still
        // exists.
        rootView.unmountReactApplication()
        instanceManager.onHostDestroy(activity)
    }

    companion object {
        private const val TAG = "QuickBrickManager"
        private const val MODULE_NAME = "QuickBrick"
    }
}
