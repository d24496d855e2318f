/*
 * Hosts the app's launch screen. It checks the device, handles any "url" extra or
 * push-notification data in the launching intent, and shows an intro layout. It then hands itself
 * to a preload sequence that calls the Completable-returning steps for consent hooks, startup
 * hooks, building the UI layer, an optional intro video and showing the UI. Once the UI layer
 * exists, lifecycle, key, back, activity-result and new-intent events are forwarded to it, with
 * input and URLs passed on only after it reports ready. Native and React Native permission
 * requests share one map of pending listeners keyed by request code.
 */
package com.calletro.ui.activities

import io.reactivex.Completable
import io.reactivex.CompletableEmitter

import android.content.ActivityNotFoundException
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import timing.LaunchTimer

import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.app.IPermissionAwareActivity
import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.plugin_manager.PluginManager
import com.calletro.ui.R
import com.calletro.ui.interfaces.IUILayerManager
import com.calletro.ui.loaders.MainActivityPreloadSequence
import com.calletro.ui.quickbrick.QuickBrickManager
import com.calletro.ui.utils.SessionTracker
import com.calletro.ui.utils.ThemePlugin
import com.calletro.ui.utils.getConsentPlugins
import com.calletro.ui.utils.getStartupHookPlugins
import com.calletro.ui.utils.intentDataToMap
import com.calletro.ui.utils.runAppHooks
import com.calletro.ui.utils.runConsent
import com.calletro.ui.views.ApplicationPreloaderView
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.UrlSchemeUtil
import com.calletro.util.ui.APUIUtils
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

class MainActivity :
    AppCompatActivity(),
    MainActivityPreloadSequence.IMainActivity,
    PermissionAwareActivity,
    IPermissionAwareActivity {

    /**
     * A notification analytics event held in delayedEvents until showUI can publish it.
     */
    data class DelayedAnalyticsEvent(var eventName: String, var params: Map<String, Any>)

    /**
     * Null until initializeUILayer runs; every forwarding call uses a safe call, so lifecycle
     * events before that point are ignored.
     */
    private var uiLayer: IUILayerManager? = null
    /**
     * At most one pending listener per request code; an entry stays until its listener reports the
     * result as handled.
     */
    private val listeners = mutableMapOf<Int, IPermissionAwareActivity.IPermissionListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        APLogger.debug(TAG, "Activity onCreate called")

        super.onCreate(savedInstanceState)

        // On TV, checkDeviceCompatibility shows an error text and returns false, so none of the
        // startup below runs.
        if (checkDeviceCompatibility()) {
            // True means the url extra was opened by another app, so this activity closes without
            // building its UI.
            if (routeOrUpdateIntent(intent)) {
                finish()
                return
            }

            LaunchTimer.markLaunch()
            lifecycle.addObserver(SessionTracker())

            setAppOrientation()
            // Orientation and background are applied before the intro layout is set.
            updateBackgroundColor()
            setContentView(R.layout.intro)

            // The sequence receives this activity through IMainActivity and drives the Completable
            // steps defined below.
            MainActivityPreloadSequence
                .configure(this)
                .run()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        uiLayer?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        uiLayer?.onDestroy()
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // Keys reach the UI layer only once it is ready; if it is missing, not ready or returns
        // false, the default Activity handling runs.
        val eventHandled = uiLayer?.takeIf { it.isReady }?.onKeyDown(keyCode, event) ?: false

        return eventHandled || super.onKeyDown(keyCode, event)
    }

    /**
     * Same rule as onKeyDown: the elvis binds tighter than ||, so super.onKeyUp runs whenever the
     * UI layer does not consume the event.
     */
    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent
    ): Boolean =
        uiLayer?.takeIf { it.isReady }?.onKeyUp(keyCode, event) ?: false || super.onKeyUp(keyCode, event)

    override fun onLowMemory() {
        super.onLowMemory()

        APLogger.warn(TAG, "onLowMemory received")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        APLogger.info(TAG, "Received new Intent $intent")

        // Keeps getIntent current for the URL scheme lookup below; routeOrUpdateIntent may then
        // replace it with an ACTION_VIEW intent built from the url extra.
        setIntent(intent)

        // When the extra was handed to another app nothing more happens here, and this activity
        // stays open.
        if (routeOrUpdateIntent(intent)) {
            return
        }

        // URL data is acted on only when the UI layer is ready; otherwise the new intent is just
        // stored.
        uiLayer?.takeIf { it.isReady }?.also {
            val urlSchemeData = UrlSchemeUtil.getUrlSchemeData(getIntent())

            urlSchemeData?.also {
                // On TV the app is relaunched with the intent; if that start throws, the URL is
                // routed in-process below instead.
                if (OSUtil.isTv()) {
                    APLogger.info(TAG, "Restarting the application with uri $it")

                    if (restartWithIntent(intent)) {
                        return
                    }
                }

                APLogger.info(TAG, "Routing uri to application $it")

                it.toString().also { url ->
                    uiLayer?.handleURL(url)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        AppData.persistAppData(this)

        uiLayer?.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The also block returns the listener, so the error is logged only when no listener is
        // registered; a listener returning false stays registered.
        listeners[requestCode]?.also {
            if (it.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                listeners.remove(requestCode)
            }
        } ?: APLogger.error(TAG, "onRequestPermissionsResult called for unknown requestCode $requestCode")
    }

    override fun onResume() {
        super.onResume()

        uiLayer?.onResume()
    }

    override fun onBackPressed() {
        uiLayer?.takeIf { it.isReady }?.also {
            it.onBackPressed()
        } ?: super.onBackPressed()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // Only these two levels are logged; other levels just reach the superclass.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            APLogger.warn(TAG, "Memory running low")
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            APLogger.warn(TAG, "Memory running critical")
        }
    }

    /**
     * With no consent plugins this completes at once; otherwise runConsent starts only on
     * subscription and decides when the emitter completes or fails.
     */
    override fun executeConsentHooks(): Completable =
        PluginManager.getInstance().getConsentPlugins().takeIf { it.isNotEmpty() }?.let {
            Completable.create { emitter ->
                runConsent(
                    this,
                    it,
                    emitter
                )
            }
        } ?: Completable.complete()

    /**
     * Same pattern as consent: an empty hook list completes immediately, otherwise runAppHooks
     * gets the emitter and isColdStart at subscription time.
     */
    override fun executeHooks(isColdStart: Boolean): Completable =
        PluginManager.getInstance().getStartupHookPlugins().takeIf { it.isNotEmpty() }?.let {
            Completable.create { emitter ->
                runAppHooks(
                    this,
                    it,
                    emitter,
                    isColdStart
                )
            }
        } ?: Completable.complete()

    /**
     * A finishing activity skips setup. Otherwise the manager is created on the UI thread and
     * assigned to uiLayer before start, so lifecycle forwarding begins at once; the step completes
     * only when its listener reports onReady.
     */
    override fun initializeUILayer(): Completable =
        if (!isFinishing) {
            createUIThreadCompletable { completableEmitter ->
                APLogger.debug(TAG, "Initializing UI layer...")

                uiLayer = QuickBrickManager(this).apply {
                    setEventsListener(
                        object : IUILayerManager.StatusListener {
                            override fun onReady() {
                                completableEmitter.onComplete()
                            }

                            // An error does not signal the emitter; the toast is posted on the
                            // main looper and finish is posted 1000 ms later.
                            override fun onError(exception: Exception?) {
                                APLogger.error(TAG, "QuickBrickManager error: ${exception ?: " (no exception)"}", exception)

                                Handler(Looper.getMainLooper()).also {
                                    it.post {
                                        Toast.makeText(
                                            AppContext.get(),
                                            "QuickBrickManager critical error: $exception. The Application will now close.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }

                                    it.postDelayed(
                                        { finish() },
                                        1000L
                                    )
                                }
                            }
                        }
                    )
                }

                uiLayer?.start()
            }
        } else {
            Completable.complete()
        }

    /**
     * A result of 0 means no resource id, so the step completes at once; otherwise the preloader
     * view plays the video from an android.resource URI and completes when its listener fires.
     */
    override fun playVideoIntroIfPresent(): Completable =
        OSUtil.getRawResourceIdentifier(INTRO_VIDEO_RAW_RESOURCE_DEFAULT).takeIf { it != 0 }?.let { resourceId ->
            createUIThreadCompletable { completableEmitter ->
                findViewById<ApplicationPreloaderView>(R.id.preloader_view).also {
                    it.setListener { completableEmitter.onComplete() }
                    it.showIntro(
                        Uri.parse("android.resource://$packageName/$resourceId"),
                        this
                    )
                }
            }
        } ?: Completable.complete()

    /**
     * Needs initializeUILayer to have set uiLayer, read here with !!. Swapping the content view
     * replaces the intro layout, then queued analytics are flushed and launch timing is reported.
     */
    override fun showUI(): Completable =
        if (!isFinishing) {
            createUIThreadCompletable { completableEmitter ->
                APLogger.debug(TAG, "UI ready...")
                // Set ui into view
                setContentView(uiLayer!!.getRootView())

                fireDelayedAnalyticsEvents()
                reportUIPresented()

                completableEmitter.onComplete()
            }
        } else {
            Completable.complete()
        }

    override fun requestPermissions(
        permissions: Array<out String>,
        requestCode: Int,
        listener: IPermissionAwareActivity.IPermissionListener
    ) {
        // Before Android M permissions are granted at install time, so the listener is answered at
        // once with current states.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A request under a code that is still pending is not sent to the system; it falls
            // through and the new listener gets current states right away.
            if (!listeners.containsKey(requestCode)) {
                listeners[requestCode] = listener

                requestPermissions(permissions, requestCode)
                return
            }

            APLogger.error(TAG, "Permission request with requestCode $requestCode already pending, rejecting")
        }

        // Each entry is checkSelfPermission's result; for two permissions where only the first is
        // held, the array is [PERMISSION_GRANTED, PERMISSION_DENIED], i.e. [0, -1].
        listener.onRequestPermissionsResult(
            requestCode,
            permissions,
            IntArray(permissions.size) { index ->
                ContextCompat.checkSelfPermission(this, permissions[index])
            }
        )
    }

    /**
     * Adapts React Native's PermissionListener to the same map; the lambda returns that listener's
     * Boolean, which decides whether the pending entry is removed.
     */
    override fun requestPermissions(
        permissions: Array<out String>,
        requestCode: Int,
        listener: PermissionListener
    ) {
        requestPermissions(
            permissions,
            requestCode,
            IPermissionAwareActivity.IPermissionListener { resultCode, resultPermissions, grantResults ->
                listener.onRequestPermissionsResult(resultCode, resultPermissions, grantResults)
            }
        )
    }

    /**
     * Returns true on non-TV devices. On TV it shows a centered message in place of the content,
     * using the localized value when one exists for the key and the string resource otherwise, and
     * returns false so onCreate stops.
     */
    private fun checkDeviceCompatibility(): Boolean {
        val tv = OSUtil.isTv()

        if (!tv) {
            return true
        }

        val textView = TextView(this).apply {
            gravity = Gravity.CENTER

            setBackgroundColor(resources.getColor(android.R.color.black))
            setTextColor(resources.getColor(android.R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tv) 24f else 20f)
            OSUtil.convertDPToPixels(24).also {
                setPadding(it, it, it, it)
            }

            var message = getString(
                if (tv) R.string.msg_wrong_device_type_need_mobile
                else R.string.msg_wrong_device_type_need_tv
            )

            // Localize for preloader
            val key = if (tv) "msg_wrong_device_type_need_mobile" else "msg_wrong_device_type_need_tv"
            val values = AppData.getAppLocalization()

            if (values != null) {
                message = values.get(key, message) ?: message
            }

            text = message
        }

        if (!tv && !OSUtil.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(textView)

        return false
    }

    /**
     * Nothing runs until subscription; the action runs on the main thread and must complete or
     * fail the emitter itself, or the Completable never finishes.
     */
    private fun createUIThreadCompletable(action: (CompletableEmitter) -> Unit): Completable =
        Completable.create { emitter ->
            runOnUiThread {
                action(emitter)
            }
        }

    /**
     * Publishes each queued event on the default EventBus as a PushAnalyticsEvent, then clears the
     * queue so a later call cannot send them twice.
     */
    private fun fireDelayedAnalyticsEvents() {
        for (event in delayedEvents) {
            EventBus.getDefault().publish(
                Event(
                    hashMapOf(
                        "eventName" to event.eventName,
                        "eventData" to event.params
                    ),
                    "PushAnalyticsEvent",
                    "PushAnalyticsEvent"
                )
            )
        }

        delayedEvents.clear()
    }

    /**
     * Filled while the UI layer is missing or not ready, which is always the case during onCreate.
     */
    private val delayedEvents: MutableList<DelayedAnalyticsEvent> = mutableListOf()

    private fun reportCustomNotificationAnalytics(intent: Intent) {
        // Only intents with a non-empty message_id or google.message_id extra count as
        // notification opens; a missing extra reads as null, which TextUtils.isEmpty treats as
        // empty.
        if (TextUtils.isEmpty(intent.getStringExtra("message_id")) && TextUtils.isEmpty(intent.getStringExtra("google.message_id"))) {
            return
        }
        val map = intentDataToMap(intent)
        val delayedEvent = DelayedAnalyticsEvent("push_notification_opened", map)
        val manager = uiLayer
        // A ready UI layer gets the event immediately, with the same payload
        // fireDelayedAnalyticsEvents uses.
        if (manager != null && manager.isReady) {
            EventBus.getDefault().publish(
                Event(
                    hashMapOf(
                        "eventName" to delayedEvent.eventName,
                        "eventData" to delayedEvent.params
                    ),
                    "PushAnalyticsEvent",
                    "PushAnalyticsEvent"
                )
            )
        } else {
            delayedEvents.add(delayedEvent)
        }
    }

    private fun reportUIPresented() {
        // The duration is sent as a string of elapsed milliseconds; a start of 1000 and a current
        // time of 3500 give "2500".
        val startTime = LaunchTimer.startTime()
        val currentTimeMillis = System.currentTimeMillis()

        LaunchTimer.report(
            "app_presented",
            mapOf("loading_duration" to "${currentTimeMillis - startTime}"),
            currentTimeMillis
        )

        AnalyticsAgentUtil.logEvent("launch_app")
    }

    /**
     * Clears the task, starts the intent fresh, then exits the process; if the start throws, false
     * lets the caller route the URL in-process.
     */
    private fun restartWithIntent(intent: Intent): Boolean =
        try {
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )

            startActivity(intent)

            finish()
            Runtime.getRuntime().exit(0)

            true
        } catch (e: Exception) {
            APLogger.error(TAG, "Failed to restart the application", e)

            false
        }

    /**
     * Returns true only when the url extra was started in another app. Notification analytics run
     * first for every intent, and a missing, null or empty extra returns false with the intent
     * unchanged.
     */
    private fun routeOrUpdateIntent(intent: Intent): Boolean {
        reportCustomNotificationAnalytics(intent)

        APLogger.info(TAG, "Intent received with data: ${intent.data?.toString() ?: "null"}")

        if (!intent.hasExtra(INTENT_EXTRA_URL)) {
            return false
        }

        val intentExtraUrl = intent.getStringExtra(INTENT_EXTRA_URL) ?: return false

        if (TextUtils.isEmpty(intentExtraUrl)) {
            return false
        }

        APLogger.info(TAG, "Received Url extra: $intentExtraUrl")

        val intentExtraUri = Uri.parse(intentExtraUrl)

        when {
            // An app URL scheme stays here: the data is replaced and the current intent becomes an
            // ACTION_VIEW for that URI, then false lets startup continue.
            UrlSchemeUtil.isUrlScheme(intentExtraUrl) -> {
                intent.data = intentExtraUri
                setIntent(Intent(Intent.ACTION_VIEW, intentExtraUri))

                APLogger.info(TAG, "Intent data was replaced with url extra: $intentExtraUrl")
            }
            else -> {
                // Any other URL goes to an external app in a new task; if none can handle it, the
                // error is logged and the method returns false.
                val newIntent = Intent(Intent.ACTION_VIEW, intentExtraUri)

                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                try {
                    startActivity(newIntent)

                    APLogger.info(TAG, "Intent was routed to an external application")

                    return true
                } catch (e: ActivityNotFoundException) {
                    APLogger.error(TAG, "Could not route intent to an external application: ${e.message}")
                }
            }
        }

        return false
    }

    private fun setAppOrientation() {
        APUIUtils.setOrientation(this)

        APLogger.info(TAG, "Setting requested orientation: $requestedOrientation")
    }

    private fun updateBackgroundColor() {
        // Nothing changes when there is no theme plugin or it gives no color.
        ThemePlugin.instance()?.getBackgroundColor()?.also {
            window.decorView.setBackgroundColor(it)

            APLogger.verbose(TAG, "Updated background color to ${Integer.toHexString(it)}")
        }
    }

    companion object {
        private const val TAG = "MainActivity"

        /**
         * Extra key read by routeOrUpdateIntent.
         */
        private const val INTENT_EXTRA_URL = "url"
        /**
         * Raw resource name looked up for the intro video.
         */
        private const val INTRO_VIDEO_RAW_RESOURCE_DEFAULT = "intro"
    }
}
