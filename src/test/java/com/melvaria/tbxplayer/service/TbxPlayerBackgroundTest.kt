/*
 * Drives the whole player through HostHarness, against the stub ContentBackend with stub device
 * decoders, to test background behaviour: media buttons, the media browser binder, audio focus and
 * the radio-mode notification. Each test that needs playback first calls playMovie, which adds a
 * TbxPlayerFragment for "movie" with autoplay and radio mode on and pumps until the player is
 * playing. Setup order is fixed: the backend is started, the decoders are registered, then a new
 * harness is built for each test.
 */
package com.melvaria.tbxplayer.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.view.View
import androidx.media.MediaBrowserServiceCompat
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.util.TbxPlayerLib
import com.melvaria.tbxplayer.view.ui.TbxPlayerFragment
import com.syremex.HostHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.ContentBackend
import stubs.device.DeviceDecoders
import stubs.reactnative.ShadowArguments

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class TbxPlayerBackgroundTest {

    private lateinit var host: HostHarness
    private lateinit var fragment: TbxPlayerFragment
    /**
     * A getter, so each read sees the harness's current player; it throws if there is no player.
     */
    private val playing get() = host.player!!.playWhenReady

    @Before
    fun setUp() {
        ContentBackend.start()
        DeviceDecoders.register()
        host = HostHarness()
    }

    @After
    fun tearDown() {
        ContentBackend.stop()
    }

    private fun playMovie() {
        val params = TbxPlayerParams.Builder("movie").jwt(HostHarness.jwt("profile-1")).projectId("project-1").playerId("player-1")
            .isAutoPlay(true).isRadioModeAvailable(true).build()
        fragment = TbxPlayerFragment.newInstance(params, null)
        host.hostActivity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Pumps for up to 20 s until playback starts; the assertion after it fails the test if
        // that never happened.
        host.pump(20_000) { host.player?.isPlaying == true }
        assertTrue(host.player?.isPlaying == true)
    }

    @Test
    fun mediaButtonsReachThePlayerThroughTheReceiverAndTheService() {
        // Only this test initialises TbxPlayerLib with the application before playing.
        TbxPlayerLib(host.app).initialize(host.app)
        playMovie()
        host.mediaButton("MEDIA_PAUSE")
        host.pump(0)
        assertFalse(playing)
        // HEADSETHOOK while paused resumes playback.
        host.mediaButton("HEADSETHOOK")
        host.pump(0)
        assertTrue(playing)
        host.mediaButton("MEDIA_STOP")
        host.pump(0)
        // After STOP the harness has no player left, and the PLAY that follows must bring one back
        // and start playing.
        assertNull(host.player)
        host.mediaButton("MEDIA_PLAY")
        host.pump(0)
        assertTrue(playing)
    }

    @Test
    fun aMediaBrowserClientGetsTheBrowserServiceBinder() {
        val binder = host.service!!.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        assertNotNull(binder)
        // A bind with the media browser interface action gets a binder, but not the
        // VideoServiceBinder.
        assertFalse(binder is TbxBasePlayerService.VideoServiceBinder)
    }

    @Test
    fun losingAudioFocusPausesAndRegainingItResumes() {
        playMovie()
        // The listener from the last focus request recorded by the shadow AudioManager is called
        // directly.
        val focus = shadowOf(host.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(playing)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(playing)
        // After a permanent loss, regaining focus leaves the player paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(playing)
    }

    @Test
    fun radioModePostsTheNotificationWithTheContentsTitleAndArt() {
        playMovie()
        // Clicking onlyAudioBtn turns on radio mode before the app goes to the background, and the
        // player must still be playing afterwards.
        fragment.requireView().findViewById<View>(R.id.onlyAudioBtn)!!.performClick()
        host.background()
        host.pump(200)
        assertTrue(playing)
        // single() requires exactly one posted notification.
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Test Movie", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The same notification object must be the one the service placed in the foreground.
        assertSame(notification, shadowOf(host.service).lastForegroundNotification)
        // The large icon is the content's image, read from the session metadata.
        assertNotNull(notification.getLargeIcon())

        val pause = host.app.getString(R.string.exo_controls_pause_description)
        // Finds the action whose title is the pause description and sends its PendingIntent; after
        // pumping, playback must have stopped.
        notification.actions.single { it.title == pause }.actionIntent.send()
        host.pump(0)
        assertFalse(playing)
    }
}
