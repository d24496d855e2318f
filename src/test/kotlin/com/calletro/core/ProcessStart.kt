/*
 * Helpers that take a Robolectric test through the app's real start. The process is reset and
 * started through androidx.startup, MainActivity is launched, and the main looper is driven until
 * asynchronous work gives a result. launchApp runs startServerAndProcess before it builds the
 * activity, so the initializers have finished before MainActivity's setup begins. idle and waitFor
 * both advance the main looper's clock, and every round of waitFor moves it 10 ms. reactRootOf and
 * js use the React host that the launched activity created, so they work only after launchApp has
 * returned.
 */
package com.calletro.core

import android.app.Activity
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.calletro.plugin_manager.PluginManager
import com.calletro.ui.activities.MainActivity
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactMethod
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.time.Duration

/**
 * Starts the app's process as the system does: androidx.startup's provider runs SDKInitializer.
 * AppInitializer keeps its instance (and the initializers it ran) in a static, which outlives a
 * Robolectric test, so it is dropped first: every test then gets a full process start. The plug-ins
 * that PluginManager (a singleton of the JVM) created are dropped too: a new process has none yet.
 */
fun startAppProcess() {
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calletro.ui.androidx-startup")
    (PluginManager::class.java.getDeclaredField("initiated").apply { isAccessible = true }.get(PluginManager.getInstance()) as MutableMap<*, *>).clear()
}

/** The stand-in server up, then the app's process started. */
fun startServerAndProcess() {
    // The server is started before the process, so anything the startup initializers request
    // already has a server to answer it.
    StubServer.start()
    startAppProcess()
}

/** The intent the home screen's launcher sends to MainActivity. */
fun launcher(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)

/**
 * The app launched as the program does it: the stand-in server and the process started, MainActivity
 * opened with [intent] and its consent notice answered with the positive button. [startProcess] false:
 * the test started them itself; [answerNotice] false: the notice is left to the test.
 */
fun launchApp(intent: Intent = launcher(), startProcess: Boolean = true, answerNotice: Boolean = true): ActivityController<MainActivity> {
    // With startProcess false, the activity is built on whatever server and process state the
    // caller set up earlier.
    if (startProcess) startServerAndProcess()
    // setup() takes the activity through create, start, postCreate, resume and visible, so it can
    // show its consent notice.
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // The notice can appear only after asynchronous startup work, so waitFor polls consentDialogOf
    // until it returns a dialog; if no notice appears, waitFor's AssertionError ends the test
    // after its 2000 rounds.
    if (answerNotice) waitFor { consentDialogOf(controller.get()) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    return controller
}

/** The consent notice showing over [activity], if any. */
fun consentDialogOf(activity: Activity) = ShadowDialog.getShownDialogs()
    .filterIsInstance<AlertDialog>()
    .firstOrNull { dialog -> dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity } }

/** The UI layer's root view once it is on [activity]'s screen; every call its host makes to JS is added to [jsCalls]. */
fun reactRootOf(activity: MainActivity, jsCalls: MutableList<List<Any?>>): ReactRootView =
    waitFor { activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? ReactRootView }.also { root ->
        root.reactInstanceManager!!.currentReactContext!!.addJSCallListener { module, method, args -> jsCalls += listOf(module, method) + args }
    }

/** Calls a native module's method on this root view's React host as JS does, then runs the main looper for 10 ms. */
fun ReactRootView.js(module: String, method: String, vararg args: Any?) {
    // Each !! throws NullPointerException if the React context does not exist yet or the module
    // name is unknown, so call this only on a root that reactRootOf has returned.
    val target = reactInstanceManager!!.currentReactContext!!.getNativeModule(module)!!
    // single() needs exactly one @ReactMethod with this name, so an overload or a missing method
    // throws; the args go through reflection unchanged and must match the Java parameter types.
    target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }.invoke(target, *args)
    // The 10 ms on the looper's clock lets tasks that the method posted to the main thread run
    // before the caller checks their effects.
    idle(10)
}

/** Runs the main looper: its tasks due now, or with [millis], its clock that much ahead. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (millis == 0L) idle() else idleFor(Duration.ofMillis(millis)) }

/** Runs the main looper, letting the download threads work, until [value] gives non-null (for a condition: true). */
fun <T : Any> waitFor(value: () -> T?): T {
    // Each round advances the looper clock 10 ms and sleeps 10 ms of real time so background
    // threads can progress; 2000 rounds cap a wait at about 20 s on each clock.
    repeat(2000) {
        // A Boolean false is filtered out so a condition keeps waiting, and any other non-null
        // value is returned at once; for example, waitFor { x == 3 } returns true on the first
        // round in which x is 3.
        value()?.takeIf { it != false }?.let { return it }
        idle(10)
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
