/*
 * Runs AppDataLoader.initialize and then the IMainActivity steps as one Completable chain, with a
 * single subscription started by run().
 */
package com.calletro.ui.loaders

import android.content.Context
import com.calletro.util.APLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Completable

/**
 * The launch steps of MainActivity, one after another: configuration and layout download, consent
 * notices, pre hooks, UI layer, intro video, show UI, post hooks. A failed step stops the sequence
 * and is logged.
 */
class MainActivityPreloadSequence private constructor(
    private val context: Context,
    private val activity: IMainActivity
) {

    /**
     * Each method returns a Completable whose completion lets the next step start; it is only
     * called once the previous step has completed.
     */
    interface IMainActivity {
        fun executeConsentHooks(): Completable

        fun executeHooks(isColdStart: Boolean): Completable

        fun initializeUILayer(): Completable

        fun playVideoIntroIfPresent(): Completable

        fun showUI(): Completable
    }

    /**
     * Each call subscribes anew and reruns everything. observeOn moves every step after the data
     * load to the main thread. executeHooks is called with false before the UI layer and with true
     * after showUI.
     */
    fun run() {
        // Each step is built when the previous one completes, so it sees the plug-ins loaded so far.
        AppDataLoader.initialize(context)
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.defer { activity.executeConsentHooks() })
            .andThen(Completable.defer { activity.executeHooks(false) })
            .andThen(Completable.defer { activity.initializeUILayer() })
            .andThen(Completable.defer { activity.playVideoIntroIfPresent() })
            .andThen(Completable.defer { activity.showUI() })
            .andThen(Completable.defer { activity.executeHooks(true) })
            .subscribe(
                { APLogger.debug(TAG, "Preload sequence completed") },
                { APLogger.error(TAG, "Preload sequence stopped", it) }
            )
    }

    companion object {
        private const val TAG = "MainActivityPreloadSequence"

        /**
         * The activity serves as both the Context and the steps, so one object fills both
         * parameters.
         */
        fun <T> configure(activity: T): MainActivityPreloadSequence where T : Context, T : IMainActivity =
            MainActivityPreloadSequence(activity, activity)
    }
}
