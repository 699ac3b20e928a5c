/*
 * Keeps one media session for the service that owns it and routes an ExoPlayer into it through a
 * MediaSessionConnector, which turns session commands into player calls and reads metadata from
 * the provider set at construction. setMetaData stores the latest metadata and asks the connector
 * to publish it again. The same stored value feeds the notification's description adapter, so
 * title, texts and icon follow the last call. showPlayerNotification builds the
 * PlayerNotificationManager on its first radio-mode call and reuses it. Detaching unbinds the
 * player from both connector and notification, and destroy ends by releasing the session, so it is
 * the last call.
 */
package com.melvaria.tbxplayer.util

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager

/**
 * Owns the media session of the player service: connects it to the current ExoPlayer, publishes
 * the content metadata and shows the media notification while radio mode is on.
 */
class TbxPlayerMediaSessionManager(private val context: Context) {

    /**
     * Active from construction, so controllers can find the session before any player is attached.
     */
    val mediaSession = MediaSessionCompat(context, TAG).apply { isActive = true }
    private val mediaSessionConnector = MediaSessionConnector(mediaSession)
    /**
     * Latest metadata from setMetaData; null until the first call, when the provider hands out an
     * empty object and the adapter's helpers get null.
     */
    private var metaData: MediaMetadataCompat? = null
    private var appMainActivityClassName: String? = null
    /**
     * Null until radio mode first asks for a notification; destroy clears it again.
     */
    private var notificationManager: PlayerNotificationManager? = null

    init {
        mediaSessionConnector.setPlaybackPreparer(TbxMediaSessionHelper.getMediaSessionPlaybackPreparer())
        // The connector only sees what setMetaData stored; before that it gets an empty metadata
        // object rather than null.
        mediaSessionConnector.setMediaMetadataProvider { metaData ?: MediaMetadataCompat.Builder().build() }
        (context as? MediaBrowserServiceCompat)?.sessionToken = mediaSession.sessionToken
    }

    fun setAppMainActivityClassName(className: String?) {
        appMainActivityClassName = className
    }

    fun setMetaData(mediaMetadata: MediaMetadataCompat) {
        metaData = mediaMetadata
        // Makes the connector read the provider again now, instead of waiting for the next player
        // event.
        mediaSessionConnector.invalidateMediaSessionMetadata()
    }

    fun attachExoPlayerInstance(exoPlayer: ExoPlayer) {
        // Session commands such as play, pause and seek go to this player from now on; attaching
        // another replaces it.
        mediaSessionConnector.setPlayer(exoPlayer)
    }

    fun detachExoplayerInstance() {
        mediaSessionConnector.setPlayer(null)
        // Unbinding the notification's player makes PlayerNotificationManager cancel its
        // notification, which through the listener below takes the service out of the foreground.
        notificationManager?.setPlayer(null)
    }

    /**
     * In radio mode the player is shown in the media notification, which keeps the service in the
     * foreground; otherwise the notification is removed.
     */
    fun showPlayerNotification(radioMode: Boolean, exoPlayer: ExoPlayer) {
        // The first radio-mode call builds the manager and keeps it; later calls only switch its
        // player.
        if (radioMode) {
            (notificationManager ?: buildNotificationManager().also { notificationManager = it }).setPlayer(exoPlayer)
        } else {
            // If the notification was never built there is nothing to clear.
            notificationManager?.setPlayer(null)
        }
    }

    /**
     * Unbinds the player first, which also cancels any notification, then deactivates and releases
     * the session.
     */
    fun destroy() {
        detachExoplayerInstance()
        notificationManager = null
        mediaSession.isActive = false
        mediaSession.release()
    }

    private fun buildNotificationManager(): PlayerNotificationManager {
        // The channel must exist before a notification is posted on CHANNEL_ID. It is named after
        // the app's label, and low importance means it makes no sound.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.applicationInfo.loadLabel(context.packageManager)).build(),
        )
        // The session token links the notification's media style to this session, so system media
        // controls act on it.
        return PlayerNotificationManager.Builder(context, NOTIFICATION_ID, CHANNEL_ID)
            .setMediaDescriptionAdapter(descriptionAdapter)
            .setNotificationListener(notificationListener)
            .build().apply { setMediaSessionToken(mediaSession.sessionToken) }
    }

    /**
     * Reads the metadata field each time the notification is drawn, so it shows whatever
     * setMetaData last stored. A missing title becomes an empty string because this title may not
     * be null.
     */
    private val descriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): CharSequence =
            TbxMediaSessionHelper.getTitleFromMediaMetaData(metaData) ?: ""

        override fun getCurrentContentText(player: Player): CharSequence? =
            TbxMediaSessionHelper.getSubtitleFromMediaMetaData(metaData)

        override fun getCurrentSubText(player: Player): CharSequence? =
            TbxMediaSessionHelper.getDescriptionFromMediaMetaData(metaData)

        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? =
            TbxMediaSessionHelper.getLargeIconFromMediaMetaData(metaData)

        // A tap on the notification opens the app's main activity, when the app named one.
        override fun createCurrentContentIntent(player: Player): PendingIntent? =
            appMainActivityClassName?.let {
                // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and refresh one
                // PendingIntent, and FLAG_IMMUTABLE keeps its intent from being changed by the
                // sender's receivers.
                PendingIntent.getActivity(
                    context, 0, Intent().setClassName(context, it),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
    }

    private val notificationListener = object : PlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
            // Only an ongoing notification, one for a playing player, puts the service in the
            // foreground; a paused one leaves the state as it was.
            if (ongoing) (context as? Service)?.startForeground(notificationId, notification)
        }

        // Drops the foreground state and removes the notification, whether the user dismissed it
        // or setPlayer(null) cancelled it.
        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            (context as? Service)?.stopForeground(true)
        }
    }

    companion object {
        private const val TAG = "TbxPlayerMediaSession"
        private const val CHANNEL_ID = "tbx_player_playback"
        /**
         * One fixed id, so each post replaces the same notification, and startForeground uses that
         * same id.
         */
        private const val NOTIFICATION_ID = 1001
    }
}
