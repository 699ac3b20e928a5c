package com.melvaria.tbxplayer.service

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.util.TbxPlayerLib
import com.melvaria.tbxplayer.view.ui.TbxPlayerFragment
import com.squareup.picasso.PicassoProvider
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.ContentBackend
import stubs.device.DeviceDecoders
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TbxPlayerBackgroundTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: TbxPlayerService
    private lateinit var fragment: TbxPlayerFragment
    private val player get() = service.mTbxPlayer?.player

    @Before
    fun setUp() {
        ContentBackend.start()
        DeviceDecoders.register()
        // The host app's merged manifest installs this provider; Robolectric installs none.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun tearDown() {
        ContentBackend.stop()
    }

    private fun pump(until: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
            Thread.sleep(20)
        } while (!until() && System.currentTimeMillis() < deadline)
    }

    private fun playMovie() {
        service = Robolectric.buildService(TbxPlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TbxPlayerService::class.java), service.onBind(Intent(app, TbxPlayerService::class.java)))
        val jwt = "JWT " + listOf("""{"alg":"none"}""", """{"profile":"profile-1"}""")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"
        val params = TbxPlayerParams.Builder("movie").jwt(jwt).projectId("project-1").playerId("player-1")
            .isAutoPlay(true).isRadioModeAvailable(true).build()
        fragment = TbxPlayerFragment.newInstance(params, null)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        pump { player?.isPlaying == true }
        assertTrue("state ${player?.playbackState} ${player?.playWhenReady} ${player?.playerError} ${ContentBackend.requests.map { it.uri }}", player?.isPlaying == true)
    }

    @Test
    fun mediaButtonsReachThePlayerThroughTheReceiverAndTheService() {
        TbxPlayerLib(app).initialize(app)
        playMovie()
        val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is TbxPlayerRemoteControlReceiver }
        fun press(keyCode: Int) {
            // Only the registered receiver gets it: a device delivers no implicit broadcast to manifest receivers.
            receiver.broadcastReceiver.onReceive(app, Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
            pump()
        }
        assertTrue(receiver.intentFilter.hasAction(Intent.ACTION_MEDIA_BUTTON))
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(player!!.playWhenReady)
        press(KeyEvent.KEYCODE_HEADSETHOOK)
        assertTrue(player!!.playWhenReady)
        press(KeyEvent.KEYCODE_MEDIA_STOP)
        assertNull(player)
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(player!!.playWhenReady)
    }

    @Test
    fun losingAudioFocusPausesAndRegainingItResumes() {
        playMovie()
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(player!!.playWhenReady)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(player!!.playWhenReady)
        // After a permanent loss, regaining focus leaves the player paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(player!!.playWhenReady)
    }

    @Test
    fun radioModePostsTheNotificationWithTheContentsTitleAndArt() {
        playMovie()
        fragment.requireView().findViewById<View>(R.id.onlyAudioBtn)!!.performClick()
        pump()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Test Movie", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertSame(notification, shadowOf(service).lastForegroundNotification)
        val metadata = MediaControllerCompat(app, service.sessionToken!!).metadata
        assertEquals("Test Movie", metadata.getText("title").toString())
        assertNotNull(metadata.getBitmap("largeIcon"))

        val pause = app.getString(R.string.exo_controls_pause_description)
        notification.actions.single { it.title == pause }.actionIntent.send()
        pump()
        assertFalse(player!!.playWhenReady)
    }
}
