/*
 * Turns media-session skip commands into seeks within the current entry, since the session queue
 * holds no items; the step comes from the player's seek step.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * The media session's queue for the single open entry: skip previous / next step back / forward by
 * the player's seek step.
 */
class PlayerQueueNavigator(private val playerExo: PlayerExo) : MediaSessionConnector.QueueNavigator {

  /**
   * Only these two actions are advertised, so controllers offer previous and next but no queue
   * selection.
   */
  override fun getSupportedQueueNavigatorActions(player: Player) =
    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT

  override fun onTimelineChanged(player: Player) {}

  /**
   * No queue item is ever active.
   */
  override fun getActiveQueueItemId(player: Player?) = MediaSessionCompat.QueueItem.UNKNOWN_ID.toLong()

  override fun onSkipToPrevious(player: Player) = playerExo.rw(playerExo.getSeekStep())

  override fun onSkipToQueueItem(player: Player, id: Long) {}

  override fun onSkipToNext(player: Player) = playerExo.ff(playerExo.getSeekStep())

  /**
   * Returning false leaves custom commands to other handlers.
   */
  override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?) = false
}
