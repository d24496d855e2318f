/*
 * This builds the system media notification for the player and fills in its text, artwork and tap
 * action from an entry map. createNotification wires a NotificationDescriptionAdapter into a
 * PlayerNotificationManager under a fixed id and channel, and links it to the media session.
 * cancelNotification later removes the notification by that same id. The adapter reads title and
 * summary from the provider on every query. It caches the cover bitmap in a Ref shared across that
 * manager's calls, and loads a new bitmap asynchronously through Glide when the cover URL changes.
 */
package com.calletro.quickbrickplayerplugin.playerexo.utility

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationManagerCompat
import com.calletro.quickbrickplayerplugin.R
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.util.AppContext
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import kotlin.jvm.internal.Ref

object NotificationMediaControlsHelper {
    /**
     * The JVM specifies String.hashCode, so the id is the same on every run and matches between
     * createNotification and cancelNotification.
     */
    val notificationId: Int = javaClass.simpleName.hashCode()
    const val notificationChannel = "default_player"

    /**
     * Pairs a bitmap with the URL it was loaded from, so a later query can tell whether the cached
     * artwork still fits the current entry.
     */
    class CoverImage(private val imageUrl: String, private val bitmap: Bitmap) {
        fun getUrl(): String = imageUrl

        fun getBitmap(): Bitmap = bitmap
    }

    interface IEntryProvider {
        fun getEntry(): Map<String, *>?
    }

    class NotificationDescriptionAdapter(
        private val context: Context,
        private val provider: IEntryProvider,
        private val ref: Ref.ObjectRef<CoverImage?>
    ) : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): String {
            // A missing entry, a missing title or a non-string title all produce an empty title.
            return provider.getEntry()?.get(("title")) as? String ?: ""
        }

        override fun getCurrentContentText(player: Player): String? {
            // Summary wins whenever it is non-null, even when it is not a string: summary 5 with
            // title "A" yields null, not "A".
            return (provider.getEntry()?.get("summary")
                ?: provider.getEntry()?.get("title"))
                    as? String
        }

        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            val entry: Map<String, *> = provider.getEntry() ?: return null
            val coverImageURL: String? = EntryHelpers.extractCoverImage(entry)
            if (coverImageURL != null) {
                // getBitmap is non-null, so the second test is true only when nothing is cached
                // yet. A matching URL skips loading and returns the cached bitmap synchronously.
                if (ref.element?.getUrl() != coverImageURL || ref.element?.getBitmap() == null) {
                    // load the image
                    Glide.with(context)
                        .asBitmap()
                        .load(coverImageURL)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onLoadCleared(placeholder: Drawable?) {
                                // nothing to do here
                            }

                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // The cache is updated before the callback, so the manager's next
                                // query for this URL gets the bitmap straight from the cache.
                                ref.element = CoverImage(coverImageURL, resource)
                                callback.onBitmap(resource)
                            }
                        })
                    // Returning null leaves the icon blank until onResourceReady delivers the
                    // loaded bitmap through the callback.
                    return null
                } else {
                    return ref.element?.getBitmap()
                }
            }
            // With no cover URL in the entry, no artwork is shown and the cache is left as it is.
            return null
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            return createLaunchPendingIntent(context)
        }
    }

    fun createNotification(
        qbPlayer: IEntryProvider,
        context: Context,
        mediaSession: MediaSessionCompat,
        notificationListener: PlayerNotificationManager.NotificationListener
    ): PlayerNotificationManager {
        // Each manager gets its own cover cache, which its adapter reads and writes across
        // queries.
        val ref = Ref.ObjectRef<CoverImage?>()
        val playerNotificationManager = PlayerNotificationManager.Builder(
            /* context = */ context,
            /* notificationId = */ notificationId,
            /* channelId = */ notificationChannel
        )
            .setNotificationListener(notificationListener)
            .setChannelNameResourceId(R.string.notifications_control_channel_title)
            .setChannelDescriptionResourceId(R.string.notifications_control_channel_description)
            .setMediaDescriptionAdapter(
                NotificationDescriptionAdapter(
                    context = context,
                    provider = qbPlayer,
                    ref = ref
                )
            )
            .build()

        // Links the notification to the session, so the system media controls act on the same
        // session as the player.
        playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken)
        return playerNotificationManager
    }

    fun cancelNotification() {
        // Cancelling through the application context works even after the context passed to
        // createNotification has gone away.
        NotificationManagerCompat.from(AppContext.get()).cancel(notificationId)
    }

    private fun createLaunchPendingIntent(context: Context): PendingIntent {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // Brings an existing activity in the task to the front instead of starting a new copy
            // of it.
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        // Android 12 and later require an explicit mutability flag on every PendingIntent.
        // FLAG_UPDATE_CURRENT with the fixed request code 1 reuses one slot and refreshes it on
        // each call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                context,
                1,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(
                context,
                1,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
