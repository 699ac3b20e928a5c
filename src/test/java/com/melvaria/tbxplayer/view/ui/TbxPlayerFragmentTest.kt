/*
 * Brings up TbxPlayerFragment for "movie" against the stub ContentBackend, with a TbxPlayerService
 * that the test creates and binds by hand, then checks the player, the controls and the listener
 * registration. A loop pumps the main looper and hands each started intent to the service until
 * the service has a player or 20 s have passed. With mute mode available the player is expected to
 * start at volume 0, and removing the fragment must take it off both of the service's listener
 * sets.
 */
package com.melvaria.tbxplayer.view.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.service.TbxPlayerService
import com.melvaria.tbxplayer.view.ui.widget.TbxSeekBarExo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TbxPlayerFragmentTest {

    /**
     * The same unsigned token for profile "profile-1" as in the repository test, built from two
     * base64url parts and a fixed signature part.
     */
    private val jwt = "JWT " + listOf("""{"alg":"none"}""", """{"profile":"profile-1"}""")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"

    @Before
    fun setUp() {
        ContentBackend.start()
    }

    @After
    fun tearDown() {
        ContentBackend.stop()
    }

    @Test
    fun fragmentBindsThePlayerServiceAndShowsItsControls() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric neither creates a bound service nor delivers started intents: the test does both.
        val service = Robolectric.buildService(TbxPlayerService::class.java).create().get()
        val serviceIntent = Intent(app, TbxPlayerService::class.java)
        // Makes bindService to this component return the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TbxPlayerService::class.java), service.onBind(serviceIntent))

        val params = TbxPlayerParams.Builder("movie").jwt(jwt).projectId("project-1").playerId("player-1")
            .isAutoPlay(true).isMuteModeAvailable(true).build()
        val fragment = TbxPlayerFragment.newInstance(params, null)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val deadline = System.currentTimeMillis() + 20_000
        // The test polls instead of waiting once because the player appears only after the posted
        // work and the started intent have both been handled.
        while (service.mTbxPlayer?.player == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
            // The sleep gives the stub backend and other threads real time to answer between
            // pumps.
            Thread.sleep(20)
        }

        val playerView = fragment.binding.playerView
        assertNotNull(service.mTbxPlayer?.player)
        // The fragment's player view must show the service's own player.
        assertSame(service.mTbxPlayer?.player, playerView.player)
        assertEquals(0f, service.mTbxPlayer?.player?.volume)
        fragment.showControls()
        assertTrue(playerView.isControllerVisible)
        val root = fragment.requireView()
        listOf(R.id.controls_player, R.id.exo_play, R.id.exo_position, R.id.exo_duration, R.id.language, R.id.back)
            .forEach { assertNotNull(root.findViewById<View>(it)) }
        // The controls' seekBar must be the exo_progress view from the fragment's layout.
        assertSame(root.findViewById<TbxSeekBarExo>(R.id.exo_progress), fragment.tbxPlayerControls?.seekBar)

        // Leaving the screen takes the fragment off the service's listeners.
        assertTrue(fragment in service.listeners)
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // commitNow runs the removal at once, so the check right after it sees the fragment gone
        // from both sets.
        assertFalse(fragment in service.listeners || fragment in service.trackingListeners)
    }
}
