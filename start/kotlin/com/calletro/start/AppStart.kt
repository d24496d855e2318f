/*
 * Runs the start as one test method in a fixed order, and each step waits on the one before it
 * through waitFor. waitFor advances the main looper in 10 ms steps and also sleeps, so work on
 * other threads can progress. The root view is awaited only after the consent button is clicked.
 * The bridge calls then go through the React context that this root view's manager holds. Nothing
 * is asserted, so a start that stalls shows up only as waitFor's AssertionError.
 */
package com.calletro.start

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import com.calletro.ui.activities.MainActivity
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's start under Robolectric, its host here (README: `mvn -B -Pstart test`). It does the phone's
 * part: the loopback stand-ins, the process start (androidx.startup), then the launcher intent. It answers
 * the consent notice as a user would, lets the preload sequence reach the UI layer, plays the JS side once
 * through the running host, prints the screen and saves it as target/start/main.png. It is no test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        StubServer.start()
        // Running the startup provider first does the process-start initialization that the
        // activity expects to have happened.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calletro.ui.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        // If the package manager gives no launch intent, an explicit MAIN/LAUNCHER intent for
        // MainActivity is used instead.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)
        // setup() takes the activity through create, start, resume and visible before the test
        // waits on anything.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

        // Only a dialog that is still showing counts, so an earlier dismissed dialog is not
        // answered again.
        val notice = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        println("consent notice: ${notice.findViewById<TextView>(android.R.id.message)?.text} -> accepted")
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val root = waitFor { activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? ReactRootView }
        println("UI layer shown: ${root.javaClass.simpleName} in ${activity.javaClass.name}")

        // The JS side's part, once: the calls the app's JS makes on start
        val bridge = root.reactInstanceManager!!.currentReactContext!!.getNativeModule("AppLoaderBridge")!!
        // The bridge method is found by reflection as the single public method with that name and
        // @ReactMethod; a missing or overloaded name throws. The Promise is passed as the last
        // argument, after the given ones, and waitFor returns the text it set.
        val call = { method: String, args: List<Any?> ->
            var result: Any? = null
            bridge.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
                .invoke(bridge, *(args + object : Promise {
                    override fun resolve(value: Any?) { result = "resolved: $value" }
                    override fun reject(code: String, message: String) { result = "rejected: $message" }
                    override fun reject(code: String, message: String, throwable: Throwable?) = reject(code, message)
                }).toTypedArray())
            waitFor { result }
        }
        println("JS AppLoaderBridge.getCurrentLayoutId() -> ${call("getCurrentLayoutId", emptyList())}")
        println("JS AppLoaderBridge.getFile(\"layout\") -> ${call("getFile", listOf("layout", null))}")

        println("screen:")
        print(activity.window.decorView, "  ")
        val view = activity.window.decorView
        // The bitmap takes the decor view's size; a view still 0 wide or high would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start/main.png").apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality value 100 has no effect.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${png.path} (${bitmap.width}x${bitmap.height})")
    }

    private fun print(view: View, indent: String) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName} ${view.width}x${view.height}$text")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }

    /** Runs the main looper, letting the download threads work, until [value] gives non-null. */
    private fun <T : Any> waitFor(value: () -> T?): T {
        // At most 2000 rounds of 10 ms looper time plus 10 ms sleep, about 20 seconds, before the
        // start counts as stuck.
        repeat(2000) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        throw AssertionError("the app did not reach its UI")
    }
}
