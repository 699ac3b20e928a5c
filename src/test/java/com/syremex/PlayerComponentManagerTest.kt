/*
 * Tests the TBXPlayerManager view through HostHarness. createPlayerView makes the view with tag 11
 * and sends "create", and each test then pumps until playback starts or JS events arrive. The
 * tests cover the playback commands, picture-in-picture events, lifecycle receiver counts after
 * pause and resume, a view that is dropped, and the error and screen-size events sent to JS. The
 * harness is lazy, so it is built on first use inside a test, after setUp has started the stub
 * backend.
 */
package com.syremex

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.melvaria.tbxplayer.R
import com.syremex.view.ui.PlayerFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.ContentBackend
import stubs.reactnative.ShadowArguments

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class PlayerComponentManagerTest {

    private val host by lazy { HostHarness() }

    @Before
    fun setUp() {
        ContentBackend.start()
    }

    @After
    fun tearDown() {
        ContentBackend.stop()
    }

    /**
     * 11 is both the React tag and the create command's argument; the first test then finds the
     * fragment under id 11 in the host's fragment manager.
     */
    private fun createPlayerView(contentId: String, pictureInPicture: Boolean = false) = host.createView(11, JavaOnlyMap.of(
        "jwtToken", HostHarness.jwt("profile-1"), "contentId", contentId, "playerId", "player-1", "envType", "DEV",
        "isAutoPlay", true, "isCastable", false, "pictureInPicture", pictureInPicture, "colorPlayer", "#E91E63",
        "width", 320.0, "height", 180.0)).also { host.command(it, "create", 11.0) }

    @Test
    fun createShowsThePlayerInTheViewAndCommandsDriveIt() {
        val view = createPlayerView("episode-1")
        host.pump(15_000) { host.player?.isPlaying == true }
        val fragment = host.hostActivity.supportFragmentManager.findFragmentById(11) as PlayerFragment
        // The fragment's root view sits directly inside the React view.
        assertSame(view, fragment.requireView().parent)
        val player = host.player!!
        // pictureInPicture defaults to false here, so the picture-in-picture button must stay
        // hidden.
        assertFalse(view.findViewById<View>(R.id.goToPiP).isShown)

        host.command(view, "pause")
        // pump returns as soon as done holds, so the assertion checks that the state was reached
        // within 1 s.
        host.pump(1000) { !player.playWhenReady }
        assertFalse(player.playWhenReady)
        host.command(view, "play")
        host.pump(1000) { player.playWhenReady }
        assertTrue(player.playWhenReady)
        host.command(view, "change", "movie", "", "")
        // The wait also ends on any JS event, so an error sent to JS fails the next checks
        // quickly, with the event names as the message.
        host.pump(15_000) { host.service?.mViewModel?.contentUrl?.content?.id == "movie" && host.player?.isPlaying == true || host.jsEvents.isNotEmpty() }
        assertEquals("movie", host.service?.mViewModel?.contentUrl?.content?.id)
        assertTrue(host.jsEvents.map { it.name }.toString(), host.jsEvents.isEmpty())
        // A content without a season shows its title alone, not under the series title of the content before.
        assertEquals(listOf("", "Test Movie"), listOf(R.id.content_title, R.id.content_season).map { view.findViewById<TextView>(it).text.toString() })
        val changed = host.player
        host.command(view, "stop")
        // assertNotSame also passes when stop leaves no player at all.
        host.pump(1000) { host.player !== changed }
        assertNotSame(changed, host.player)
    }

    @Test
    fun pictureInPictureOfTheViewReachesJs() {
        createPlayerView("movie", pictureInPicture = true)
        host.pump(15_000) { host.player?.isPlaying == true }
        host.tap("goToPiP")
        // Entering picture-in-picture must send isPIP true; leaving it must send false, and the
        // count wait below requires both.
        host.pump(2000) { host.jsEvents.any { it.name == "onHandlePictureInPicture" } }
        host.pictureInPictureExit()
        host.pump(2000) { host.jsEvents.count { it.name == "onHandlePictureInPicture" } == 2 }
        assertEquals(listOf(true, false),
            host.jsEvents.filter { it.name == "onHandlePictureInPicture" }.map { (it.data as ReadableMap).getBoolean("isPIP") })
    }

    @Test
    fun theViewLetsGoOfTheHostsActivityAndTheDisplayWhenPausedAndDropped() {
        val view = createPlayerView("movie")
        host.pump(200)
        // Counts the receivers for the action that HostHarness.configurationChanged broadcasts.
        fun configurationReceivers() = shadowOf(host.app).registeredReceivers.count { it.intentFilter.hasAction("onConfigurationChanged") }
        val registered = configurationReceivers()
        // Two pause and resume cycles must leave the count unchanged, so each resume must not add
        // a receiver.
        repeat(2) {
            host.reactContext.onHostPause()
            host.reactContext.onHostResume(host.hostActivity)
        }
        assertEquals(registered, configurationReceivers())

        // React Native unmounts the view and drops it: a later size is no longer laid out on it.
        (view.parent as ViewGroup).removeView(view)
        host.viewManager.onDropViewInstance(view)
        val width = view.width
        // Asks for a size 100 larger than the current width; once the view is dropped, its width
        // must stay the same.
        host.viewManager.setStyle(view, 0, width + 100)
        host.pump(200)
        assertEquals(width, view.width)
    }

    @Test
    fun playerErrorsAndScreenSizesReachJs() {
        val view = createPlayerView("movie-refused")
        // The wait ends at the first JS event sent for this content.
        host.pump(15_000) { host.jsEvents.isNotEmpty() }
        val error = host.jsEvents.first { it.name == "onHandleErrorPlayer" }.data as ReadableMap
        // The event's "error" value is itself a JSON string, which is parsed for its own "error"
        // key.
        assertEquals("DEVICE_CONCURRENCE_MAX_REACHED", JSONObject(error.getString("error")!!).getString("error"))

        // A copy of the current configuration set to 640x360 dp; the event sent to JS must carry
        // the same two numbers.
        host.configurationChanged(Configuration(view.resources.configuration).apply { screenWidthDp = 640; screenHeightDp = 360 })
        host.pump(500) { host.jsEvents.any { it.name == "onHandleChangeScreenSize" } }
        val size = host.jsEvents.first { it.name == "onHandleChangeScreenSize" }.data as ReadableMap
        assertEquals(listOf(640, 360), listOf(size.getInt("width"), size.getInt("height")))
    }
}
