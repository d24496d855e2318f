/*
 * Answers two console commands: commands() names them, and handle dispatches on the exact name.
 * analytics.event with no event name logs an error instead of an event, session.new starts a new
 * milestone session, and any other command is ignored.
 */
package consolecommands

import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.debugging.ConsoleCommands
import com.calletro.util.APLogger
import milestones.MilestoneTracker

/** The app's general console commands: `analytics.event <name>` and `session.new`. */
class ConsoleHandler : ConsoleCommands.ICommandHandler {

    override fun commands(): Set<String> = setOf("analytics.event", "session.new")

    override fun handle(command: String, argument: String?) {
        when (command) {
            "analytics.event" ->
                if (argument.isNullOrEmpty()) APLogger.error(TAG, "Format is $command event_name")
                else AnalyticsAgentUtil.logEvent(argument)
            "session.new" -> MilestoneTracker.startNewSession()
        }
    }

    private companion object {
        const val TAG = "ConsoleHandler"
    }
}
