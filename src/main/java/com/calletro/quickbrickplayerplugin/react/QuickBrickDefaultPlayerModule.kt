/*
 * Lets JavaScript drive native video players by React view tag. Each call queues a UI block that
 * finds the view on the UI thread and runs its action only if the view is a
 * QuickBrickDefaultPlayerView. Positions and offsets arrive in seconds and are converted to
 * milliseconds. Stopping background playback skips the view lookup and uses the shared view
 * model's player instead.
 */
package com.calletro.quickbrickplayerplugin.react

import com.calletro.quickbrickplayerplugin.playerexo.SharedPlayerViewModel
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.UIManagerModule

class QuickBrickDefaultPlayerModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object {
        private const val TAG = "QuickBrickDefaultPlayerModule"

        /**
         * Fractions of a millisecond are cut off, toward zero: 1.5 becomes 1500 and 0.0009 becomes
         * 0.
         */
        fun toMillis(value: Double) = (value * 1000).toLong()
    }

    /**
     * The action runs later, when the UI block runs, not during this call. Views of another type
     * are skipped without logging. If no UIManagerModule is available, nothing runs. A resolve
     * failure is logged and then rethrown.
     */
    private fun <T> withView(viewId: Int, clazz: Class<T>, action: T.() -> Unit) {
        context.getNativeModule(UIManagerModule::class.java)?.addUIBlock {
            try {
                val playerView = it.resolveView(viewId)

                if (clazz.isInstance(playerView)) {
                    @Suppress("UNCHECKED_CAST")
                    (playerView as T).action()
                }
            } catch (e: IllegalViewOperationException) {
                APLogger.error(TAG, "Error while trying to resolve view or apply action", e)
                throw e
            }
        }
    }

    /**
     * JavaScript finds this module under the TAG value.
     */
    override fun getName() = TAG

    @ReactMethod
    fun play(viewId: Int) {
        // Playback is only resumed while the app is in the foreground.
        if (QuickBrickDefaultPlayerManager.isInForeground(context)) {
            withView(viewId, QuickBrickDefaultPlayerView::class.java) {
                play()
            }
        } else {
            APLogger.info(TAG, "Ignoring request to resume playback in background mode")
        }
    }

    @ReactMethod
    fun pause(viewId: Int) {
        withView(viewId, QuickBrickDefaultPlayerView::class.java) {
            pause()
        }
    }

    @ReactMethod
    fun seekTo(viewId: Int, seconds: Double, toleranceSeconds: Double) {
        withView(viewId, QuickBrickDefaultPlayerView::class.java) {
            // If the view has no player yet, the call does nothing.
            player?.seekTo(toMillis(seconds))
        }
    }

    @ReactMethod
    fun forward(viewId: Int, seconds: Double) {
        withView(viewId, QuickBrickDefaultPlayerView::class.java) {
            // The offset goes to the player as milliseconds, so 10 seconds becomes 10000.
            player?.ff(toMillis(seconds))
        }
    }

    @ReactMethod
    fun rewind(viewId: Int, seconds: Double) {
        withView(viewId, QuickBrickDefaultPlayerView::class.java) {
            player?.rw(toMillis(seconds))
        }
    }

    @ReactMethod
    fun selectTextTrackById(viewId: Int, id: String?) {
        withView(viewId, QuickBrickDefaultPlayerView::class.java) {
            player?.selectTextTrackById(id)
        }
    }

    @ReactMethod
    fun selectAudioTrackById(viewId: Int, id: String) {
        withView(viewId, QuickBrickDefaultPlayerView::class.java) {
            player?.selectAudioTrackById(id)
        }
    }

    /**
     * Disables PiP mode for an instance of the `QuickBrickDefaultPlayerView` with the specified `viewId`.
     *
     * @param viewId The reactView id of the `QuickBrickDefaultPlayerView` to disable PiP for.
     */
    @ReactMethod
    fun disablePiP(viewId: Int) {
        withView(viewId, QuickBrickDefaultPlayerView::class.java) {
            setPiPAllowed(false)
        }
    }

    @ReactMethod
    fun togglePip(viewId: Int) {
        withView(viewId, QuickBrickDefaultPlayerView::class.java) {
            // This return leaves only the lambda, so below API 26 the call does nothing.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return@withView

            enterPiPIfNecessary()
        }
    }

    @ReactMethod
    fun closePiP(viewId: Int) {
        withView(viewId, QuickBrickDefaultPlayerView::class.java) {
            // The current activity is finished only on API 26 and above, and only while the player
            // is in PiP.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || !isPlayerInPipState()) return@withView

            this@QuickBrickDefaultPlayerModule.context.currentActivity?.finish()
        }
    }

    /**
     * The stop call is posted to the UI queue thread, so the player may be returned before it
     * stops. If the view model holds no player, the result is null and nothing is posted.
     */
    @ReactMethod
    fun stopBackgroundPlayback(): IPlayer? =
        (SharedPlayerViewModel.getOrCreate().playerLiveData.value)?.also {
            context.runOnUiQueueThread {
                it.stop()
            }
        }
}
