package com.calletro.ui.loaders

import android.content.Context
import com.calletro.util.APLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import reactive.LoaderHandle

/**
 * The launch steps of MainActivity, one after another: configuration and layout download, consent
 * notices, pre hooks, UI layer, intro video, show UI, post hooks. A failed step stops the sequence
 * and is logged.
 */
class MainActivityPreloadSequence private constructor(
    private val context: Context,
    private val activity: IMainActivity
) {

    interface IMainActivity {
        fun executeConsentHooks(): LoaderHandle

        fun executeHooks(isColdStart: Boolean): LoaderHandle

        fun initializeUILayer(): LoaderHandle

        fun playVideoIntroIfPresent(): LoaderHandle

        fun showUI(): LoaderHandle
    }

    fun run() {
        // Each step is built when the previous one completes, so it sees the plug-ins loaded so far.
        AppDataLoader.initialize(context)
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(LoaderHandle.defer { activity.executeConsentHooks() })
            .andThen(LoaderHandle.defer { activity.executeHooks(false) })
            .andThen(LoaderHandle.defer { activity.initializeUILayer() })
            .andThen(LoaderHandle.defer { activity.playVideoIntroIfPresent() })
            .andThen(LoaderHandle.defer { activity.showUI() })
            .andThen(LoaderHandle.defer { activity.executeHooks(true) })
            .subscribe(
                { APLogger.debug(TAG, "Preload sequence completed") },
                { APLogger.error(TAG, "Preload sequence stopped", it) }
            )
    }

    companion object {
        private const val TAG = "MainActivityPreloadSequence"

        fun <T> configure(activity: T): MainActivityPreloadSequence where T : Context, T : IMainActivity =
            MainActivityPreloadSequence(activity, activity)
    }
}
