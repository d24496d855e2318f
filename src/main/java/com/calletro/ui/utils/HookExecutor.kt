package com.calletro.ui.utils

import android.app.Activity
import io.reactivex.CompletableEmitter
import java.util.ArrayDeque

/**
 * Class responsible for running a sequence of hooks one after another
 */
class HookExecutor(
    private val activity: Activity,
    private val hooks: ArrayDeque<(onComplete: () -> Unit, onError: (message: String, cause: Throwable?) -> Unit) -> Unit>,
    private val onComplete: CompletableEmitter
) {
    /**
     * Creating an executor immediately runs the first hook, or reports completion at once if the
     * queue is empty.
     */
    init {
        next()
    }

    private fun next() {
        val caller = hooks.poll() ?: run {
            // Queue is empty, we're done
            onComplete.onComplete()
            return
        }

        // Make sure we invoke hook from the UI thread
        activity.runOnUiThread {
            // Passing next as the completion callback chains the hooks, and onError never calls
            // next, so an error stops the remaining hooks.
            caller(::next, ::onError)
        }
    }

    private fun onError(message: String, cause: Throwable?) {
        // Wraps a null cause so the callback always receives a Throwable.
        onComplete.onError(cause ?: RuntimeException(message))
    }
}
