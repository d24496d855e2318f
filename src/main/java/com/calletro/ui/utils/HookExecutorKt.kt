/*
 * Builds queues of plugin hook steps and hands them to HookExecutor, which runs them one at a time
 * in list order and signals the CompletableEmitter when the queue is empty or a hook reports an
 * error. callPlugin wraps each plugin with timing milestones: it logs "hook_started", passes the
 * plugin to a HookInvoker, and on completion logs "hook_ended" before moving on. runAppHooks casts
 * each plugin instance to ApplicationLoaderHookUpI. runConsent casts it to IUserConsent, so a
 * plugin that does not implement the interface throws ClassCastException when its step runs.
 */
@file:JvmName("HookExecutorKt")

package com.calletro.ui.utils

import android.app.Activity
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import io.reactivex.CompletableEmitter
import milestones.MilestoneTracker
import java.util.ArrayDeque

/**
 * Returns a step closure for HookExecutor to call. onResult wraps onComplete so the end milestone
 * is recorded before the next hook starts.
 */
private fun callPlugin(
    plugin: PluginManager.InitiatedPlugin,
    caller: HookInvoker,
    hookType: String
) = { onComplete: () -> Unit, onError: (message: String, cause: Throwable?) -> Unit ->
        val attributes = mapOf(
            ("plugin_id" to plugin.plugin.identifier),
            ("hook_type" to hookType)
        )
        val hookStarted = System.currentTimeMillis()

        fun onResult() {
            val hookCompleted = System.currentTimeMillis()
            // For example, a start at 1000 ms and a completion at 1350 ms give "350" as
            // hook_duration.
            val hookDuration = hookCompleted - hookStarted
            MilestoneTracker.onMilestone(
                "hook_ended",
                attributes + mapOf("hook_duration" to hookDuration.toString())
            )
            onComplete()
        }
        MilestoneTracker.logMilestone("hook_started", attributes, hookStarted)

        caller.call(plugin, ::onResult, onError)
    }

fun runAppHooks(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: CompletableEmitter,
    isPostHook: Boolean
) {

    // The error callback is ignored here, so these hooks can only advance the queue, and one that
    // never calls back leaves the emitter unsignalled.
    val caller = HookInvoker { plugin, _onComplete, _ ->
        // Pass in correct pre/post
        if (isPostHook) {
            (plugin.instance as ApplicationLoaderHookUpI).executeOnApplicationReady(activity) {
                _onComplete()
            }
        } else {
            (plugin.instance as ApplicationLoaderHookUpI).executeOnStartup(activity) {
                _onComplete()
            }
        }
    }

    val hookType = if (isPostHook) "post" else "pre"

    val hookList =
        ArrayDeque(hooks.map { plugin ->
            callPlugin(
                plugin,
                caller,
                hookType
            )
        })

    HookExecutor(
        activity,
        hookList,
        onComplete
    )
}

fun runConsent(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: CompletableEmitter
) {

    val caller = HookInvoker { plugin, _onComplete, onError ->
        (plugin.instance as IUserConsent).presentStartupNotice(activity, object: IUserConsent.IListener {
            override fun onComplete() {
                _onComplete()
            }

            override fun onError(error: String, e: Throwable?) {
                onError.invoke(error, e)
            }
        })
    }

    // Every consent step is tagged with hook type "post".
    val hookList = ArrayDeque<(onComplete: () -> Unit, onError: (message: String, cause: Throwable?) -> Unit) -> Unit>(
        hooks.map { plugin -> callPlugin(plugin, caller, "post") }
    )

    HookExecutor(
        activity,
        hookList,
        onComplete
    )
}
