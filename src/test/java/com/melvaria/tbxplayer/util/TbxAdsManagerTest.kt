/*
 * Checks how TbxAdsManager reacts to IMA ad events on a real ExoPlayer and an ad container: a
 * content pause request shows the container and pauses the player, and an ad error during that
 * break hides the container and resumes the content. The events are minimal anonymous
 * implementations with a null ad and null data, so the manager has to handle a break that has no
 * Ad object.
 */
package com.melvaria.tbxplayer.util

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ExoPlayer
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.view.ui.widget.TbxSeekBarExo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TbxAdsManagerTest {

    @Test
    fun anAdErrorDuringABreakHidesTheAdAndResumesTheContent() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_NoActionBar)
        val player = ExoPlayer.Builder(context).build()
        val adContainer = FrameLayout(context)
        // The seek bar is built from an empty attribute set and handed to the manager with the
        // player and the container.
        val ads = TbxAdsManager(player, adContainer, TbxSeekBarExo(context, Robolectric.buildAttributeSet().build()))

        // CONTENT_PAUSE_REQUESTED puts the manager into the break that the error that follows has
        // to undo.
        ads.onAdEvent(object : AdEvent {
            override fun getType() = AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED
            override fun getAd(): Ad? = null
            override fun getAdData(): Map<String, String>? = null
        })
        assertEquals(View.VISIBLE, adContainer.visibility)
        assertFalse(player.playWhenReady)

        ads.onAdError(object : AdErrorEvent {
            // A PLAY-type error with the VIDEO_PLAY_ERROR code; the message is only text.
            override fun getError() = AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, "no media")
            override fun getUserRequestContext(): Any? = null
        })
        assertEquals(View.GONE, adContainer.visibility)
        assertTrue(player.playWhenReady)
    }
}
