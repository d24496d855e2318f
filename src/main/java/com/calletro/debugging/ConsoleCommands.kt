/*
 * Dispatches text console commands to handlers keyed by command name. One shared registry is
 * created with the companion; its init registers a built-in handler for cmdlist, open and
 * layout.set, plus a ConsoleHandler, and subscribes to the EventBus "console.command" topic so
 * posted string lines reach handleLine. handleLine splits a line into a command and an optional
 * argument, and handle looks the command up in the handlers map. register maps each of a handler's
 * names to it, so a later registration for the same name replaces the earlier one.
 */
package com.calletro.debugging

import android.content.Intent
import android.net.Uri
import android.os.Build
import consolecommands.ConsoleHandler
import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData

class ConsoleCommands {

    interface ICommandHandler {
        fun commands() : Set<String>
        fun handle(command: String, argument: String?)
    }

    /**
     * One entry per command name, so a handler serving three commands appears as the value of
     * three entries.
     */
    val handlers = mutableMapOf<String, ICommandHandler>()

    fun handleOpen(command: String, url: String?) {
        if (!url.isNullOrEmpty()) {
            openUrl(url)
        } else {
            APLogger.error(TAG, "Missing argument for $command url")
        }
    }

    private fun openUrl(url: String) {
        try {
            val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppContext.get().startActivity(openIntent)
        } catch (ex: Exception) {
            APLogger.error(TAG, "Failed to open url $url", ex)
        }
    }

    fun handleLayoutSet(command: String, argument: String?) {
        if (!argument.isNullOrEmpty()) {
            openUrl("${AppData.getProperty("url_scheme_prefix")}://present?rivers_configuration_id=$argument")
        } else {
            APLogger.error(TAG, "Missing argument for $command. Format is $command layout_id")
        }
    }

    fun handle(command: String, argument: String?) {
        // handle returns Unit, so the fallback runs only when no handler is registered for the
        // command.
        handlers[command]?.handle(command, argument) ?: run {
            APLogger.error(TAG, "Command handler is not registered for $command")
        }
    }

    fun handleLine(line: String) {
        // Splitting at most once keeps spaces inside the argument: "open   a b" gives command
        // "open" and argument "a b" after the second trim. An empty line gives command "", which
        // ends in the missing handler error.
        line.trim().split(" ", limit = 2).apply {
            val command = this[0]
            val argument = this.getOrNull(1)?.trim()
            handle(command, argument)
        }
    }

    fun register(handler: ICommandHandler) {
        handler.commands().forEach {
            handlers[it] = handler
        }
    }

    /**
     * Removes every entry whose value equals the handler, so all of its command names are
     * unregistered; both branches do the same, removeIf being the API 24 route.
     */
    fun unregister(handler: ICommandHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            handlers.values.removeIf { it == handler }
        } else {
            handlers.values.removeAll(listOf(handler))
        }
    }

    init {
        register(object : ICommandHandler {
            override fun commands(): Set<String> {
                return setOf("cmdlist", "open", "layout.set")
            }

            override fun handle(command: String, argument: String?) {
                when (command) {
                    "open" -> {
                        handleOpen(command, argument)
                    }
                    "layout.set" -> {
                        handleLayoutSet(command, argument)
                    }
                    "cmdlist" -> {
                        // Lists the command names registered at the time the command runs,
                        // including those of other handlers.
                        APLogger.info(
                            TAG,
                            "Registered commands:\n${this@ConsoleCommands.handlers.keys.toList()
                                .joinToString("\n")}"
                        )
                    }
                    else -> {}
                }
            }
        })
        register(ConsoleHandler())

        // The callback is typed for String data, which is what onConsoleEvent casts to.
        EventBus.instance.subscribeCallback(EventBusCmdMessage, { event -> this.onConsoleEvent(event) }, String::class.java)
    }

    private fun onConsoleEvent(event: Event) {
        (event.data as String?)?.apply {
            handleLine(this)
        }
    }

    companion object {
        private const val TAG = "ConsoleCommands"

        const val EventBusCmdMessage = "console.command"

        /**
         * Created eagerly with the companion, so the first access to getRegistry or getInstance
         * runs the init block above.
         */
        private val registry = ConsoleCommands()

        @JvmStatic
        fun getRegistry(): ConsoleCommands {
            return registry
        }

        @JvmStatic
        fun getInstance(): ConsoleCommands = registry
    }
}
