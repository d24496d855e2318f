/*
 * Runs as a foreground service that keeps the shared PlayerExo alive for background playback.
 * onCreate first goes foreground with a placeholder notification, then takes the player from
 * SharedPlayerViewModel, acquires a reference and observes it so the service stops once the player
 * is cleared. While running, the player's notification listener moves the service in and out of
 * the foreground as its notification becomes ongoing or not. onDestroy releases the reference only
 * when one was acquired, which the player field marks.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.app.Notification
import android.app.NotificationManager
import android.app.ServiceStartNotAllowedException
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import com.calletro.quickbrickplayerplugin.R
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.playerexo.utility.NotificationMediaControlsHelper
import com.calletro.util.APLogger
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil

internal class PlayerService : LifecycleService(), Observer<IPlayer?> {

  private lateinit var sharedPlayer: SharedPlayerViewModel
  private lateinit var binder: LocalBinder
  override fun onBind(intent: Intent): IBinder {
    super.onBind(intent)
    return binder
  }

  override fun onCreate() {
    super.onCreate()
    binder = LocalBinder(this)

    // Going foreground comes before any other work; on failure the service stops before touching
    // sharedPlayer, and player stays null so onDestroy skips the release.
    if (!startForegroundSafely(NotificationMediaControlsHelper.notificationId, createForegroundNotification())) {
      APLogger.error(LOG_TAG, "Failed to start foreground service")
      stopSelf()
      return
    }

    sharedPlayer = SharedPlayerViewModel.getOrCreate()
    // A value that is not a PlayerExo throws ClassCastException here; null means no player was set
    // up.
    player = sharedPlayer.playerLiveData.value as PlayerExo?
    if (player == null) {
      APLogger.error(LOG_TAG, "No player in PlayerViewModel state")
      stopSelf()
      return
    }
    // Every successful onCreate takes one reference, balanced by the release in onDestroy.
    sharedPlayer.acquire()
    sharedPlayer.playerLiveData.observe(this, this) // Stop the service if the player is released

    player?.setNotificationListener(
      object : PlayerNotificationManager.NotificationListener {
        /**
         * Keeps the service in the foreground while the notification is ongoing
         */
        override fun onNotificationPosted(
          notificationId: Int,
          notification: Notification,
          ongoing: Boolean,
        ) {
          if (ongoing) {
            if (!startForegroundSafely(notificationId, notification)) {
              APLogger.error(LOG_TAG, "Failed to start foreground service")
              stopSelf()
            }
          } else {
            // Passing false leaves the notification shown but lets the system stop the service
            // while playback is paused.
            stopForeground(false)
          }
        }
      },
    )

    player?.enableNowPlaying(true)

    APLogger.info(LOG_TAG, "Service was created")
  }

  override fun onDestroy() {
    super.onDestroy()

    if (player != null) {
      sharedPlayer.release()
    }

    APLogger.info(LOG_TAG, "Service was stopped")
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)
    // The system may recreate the service after killing it; onCreate then looks the player up
    // again and stops itself if there is none.
    return START_STICKY
  }

  private var player: PlayerExo? = null

  /**
   * Stops playback when the app task is removed, if the player asks for it.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    // Stops only when the player asks for it and the removed task was opened through ACTION_MAIN.
    if (player?.shouldStopPlaybackOnTaskRemoval() == true && Intent.ACTION_MAIN == rootIntent?.action) {
      APLogger.info(LOG_TAG, "Stopping background playback since app task was removed")
      stopSelf()
    }
  }

  private fun startForegroundSafely(
    notificationId: Int,
    notification: Notification,
  ): Boolean {
    // ServiceStartNotAllowedException exists from Android 12; on older versions any exception from
    // startForeground propagates.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        startForeground(notificationId, notification)
        return true
      } catch (e: ServiceStartNotAllowedException) {
        return false
      }
    } else {
      startForeground(notificationId, notification)
      return true
    }
  }

  private fun createForegroundNotification(): Notification {
    NotificationUtil.createNotificationChannel(
      this,
      NotificationMediaControlsHelper.notificationChannel,
      R.string.notifications_control_channel_title,
      R.string.notifications_control_channel_description,
      NotificationManager.IMPORTANCE_LOW,
    )
    return NotificationCompat.Builder(this, NotificationMediaControlsHelper.notificationChannel)
      .setSmallIcon(R.drawable.exo_notification_small_icon)
      .setContentTitle(getString(R.string.notifications_control_channel_title))
      .setContentText(null)
      .setOngoing(true)
      .build()
  }

  /**
   * Hands bound clients in the same process the service instance directly.
   */
  class LocalBinder(val service: PlayerService) : Binder()

  /**
   * Handles only case of the player being released
   */
  override fun onChanged(player: IPlayer?) {
    /**
     * A non-null value is ignored; only null, set when the shared model is cleared, stops the
     * service.
     */
    player ?: stopSelf()
  }

  companion object {
    private const val LOG_TAG = "LifecycleService"
  }
}
