/*
 * Builds and reads the MediaMetadataCompat used by the media session, and provides a
 * PlaybackPreparer that does nothing. Title, subtitle and description are stored under the plain
 * keys "title", "subtitle" and "description", and the getters read them back by the same keys.
 * Each getter returns null when the metadata is null. The large icon is read from "largeIcon", a
 * key this object never writes itself.
 */
package com.melvaria.tbxplayer.util

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import app.media.AlbumArtSetter
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.orhanobut.logger.Logger
import com.melvaria.tbxcore.model.contenturl.ContentUrl
import kotlinx.coroutines.runBlocking

object TbxMediaSessionHelper
{
    fun generateMediaMetaData(contentUrl: ContentUrl, url: String?): MediaMetadataCompat {
        // Build the media metadata
        val builder = MediaMetadataCompat.Builder()
        builder.putText("title", contentUrl.content.title)
        builder.putText("subtitle", contentUrl.content.alternativeTitle)
        builder.putText("description", contentUrl.content.description)

        // runBlocking holds the calling thread until setAlbumArt finishes, so whatever art it adds
        // is part of the built metadata.
        runBlocking {
            AlbumArtSetter(url, builder).setAlbumArt()
        }

        return  builder.build()
    }

    fun getTitleFromMediaMetaData(mediaData: MediaMetadataCompat?): CharSequence?
    {
        return mediaData?.getText("title")
    }

    fun getSubtitleFromMediaMetaData(mediaData: MediaMetadataCompat?): CharSequence?
    {
        return mediaData?.getText("subtitle")
    }

    fun getDescriptionFromMediaMetaData(mediaData: MediaMetadataCompat?): CharSequence?
    {
        return mediaData?.getText("description")
    }

    // Returns null if nothing stored a bitmap under "largeIcon".
    fun getLargeIconFromMediaMetaData(mediaData: MediaMetadataCompat?): Bitmap?
    {
        return mediaData?.getBitmap("largeIcon")
    }

    // Playback preparer that only logs the calls it receives
    fun getMediaSessionPlaybackPreparer(): MediaSessionConnector.PlaybackPreparer {
        // Every callback only logs, so prepare requests coming from the media session never change
        // the player.
        return object : MediaSessionConnector.PlaybackPreparer {
            override fun getSupportedPrepareActions(): Long {
                Logger.d("getSupportedPrepareActions")
                // An empty action mask advertises no prepare actions to media controllers.
                return 0L
            }

            override fun onPrepare(playWhenReady: Boolean) {
                Logger.d("onPrepare")
            }

            override fun onPrepareFromMediaId(
                mediaId: String, playWhenReady: Boolean,
                extras: Bundle?
            ) {
                Logger.d("onPrepareFromMediaId")
            }

            override fun onPrepareFromSearch(
                query: String, playWhenReady: Boolean,
                extras: Bundle?
            ) {
                Logger.d("onPrepareFromSearch")
            }

            override fun onPrepareFromUri(
                uri: Uri, playWhenReady: Boolean,
                extras: Bundle?
            ) {
                Logger.d("onPrepareFromUri")
            }

            override fun onCommand(
                player: Player, command: String,
                extras: Bundle?, cb: ResultReceiver?
            ): Boolean {
                Logger.d("onCommand")
                // Returning true reports every custom command as handled, whatever the command
                // was.
                return true
            }
        }
    }

}
