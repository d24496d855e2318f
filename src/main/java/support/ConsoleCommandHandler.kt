/*
 * Maps a fixed set of debug command names onto PlayerExo calls, parsing an optional numeric
 * argument and logging the player's state on request.
 */
package support

import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.util.APLogger

/**
 * Debug console commands for the player: `player.play`, `player.pause`, `player.stop`,
 * `player.seek <ms>`, `player.ff [ms]`, `player.rw [ms]` (seek step by default), `player.info`.
 */
class ConsoleCommandHandler(private val player: PlayerExo) : ConsoleCommands.ICommandHandler {

    /**
     * This set must match the when branches below; a name in the set with no branch does nothing.
     */
    override fun commands() = setOf("player.play", "player.pause", "player.stop", "player.seek", "player.ff", "player.rw", "player.info")

    override fun handle(command: String, argument: String?) {
        // A missing or non-numeric argument gives null. For example, "player.ff abc" seeks by the
        // seek step, while "player.seek abc" logs the expected format.
        val amount = argument?.toLongOrNull()
        // Commands not listed fall through without any effect or message.
        when (command) {
            "player.play" -> player.play()
            "player.pause" -> player.pause()
            "player.stop" -> player.stop()
            "player.seek" -> amount?.let { player.seekTo(it) } ?: APLogger.error(TAG, "Format is $command position_ms")
            "player.ff" -> player.ff(amount ?: player.getSeekStep())
            "player.rw" -> player.rw(amount ?: player.getSeekStep())
            "player.info" -> APLogger.info(
                TAG,
                "entry: ${player.getEntry()?.get("id")}, position: ${player.currentPosition}/${player.duration}, " +
                    "playing: ${player.isPlaying}, live: ${player.isCurrentWindowLive}, tracks: ${player.getTracksState()}"
            )
        }
    }

    companion object {
        private const val TAG = "PlayerConsole"
    }
}
