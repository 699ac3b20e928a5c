/*
 * Checks through Robolectric that the module's openSDKPlayerScreen call starts the player screen,
 * hands its parameters to the activity and fragment, and reports failures to the JavaScript
 * callback. Each test starts a fresh ContentBackend, then drives a HostHarness that pumps the main
 * looper. The tests assert on what the harness records: the player activity, the logged intents
 * and the callback arguments. ShadowArguments is applied and the React bridge package is
 * instrumented so that the maps passed to callbacks work on the JVM.
 */
package com.syremex

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.melvaria.tbxcore.model.UnityEnv
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.view.ui.TbxPlayerFragment
import org.junit.After
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.ContentBackend
import stubs.reactnative.ShadowArguments

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class TbxPlayerModuleTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own harness, and it
     * is only created on first use, after setUp has started the backend.
     */
    private val host by lazy { HostHarness() }

    @Before
    fun setUp() {
        // start() stops any earlier server and clears sessions, bookmarks, requests and events, so
        // no test sees another's backend state.
        ContentBackend.start()
    }

    @After
    fun tearDown() {
        ContentBackend.stop()
    }

    /**
     * Opens content for profile-1 and player-1. The version, language and colour passed here come
     * back as intent extras in the first test.
     */
    private fun open(contentId: String, envType: String = "DEV") = host.module.openSDKPlayerScreen(
        JavaOnlyMap.of("jwt", HostHarness.jwt("profile-1"), "contentId", contentId, "playerId", "player-1",
            "envType", envType, "isCastable", false, "isAutoPlay", true, "pictureInPicture", true),
        "2.0.1", "es", "#FF0000", host.callback("handleOnError"))

    @Test
    fun openSDKPlayerScreenShowsThePlayerScreenForTheParams() {
        // With the host destroyed, opening must not bring up a player activity, even after
        // pumping.
        host.reactContext.onHostDestroy()
        open("movie")
        host.pump(200)
        assertNull(host.playerActivity)

        host.reactContext.onHostResume(host.hostActivity)
        open("movie", envType = "QA")
        host.pump(2000) { host.playerActivity != null }
        val intent = host.playerActivity!!.intent
        val params = intent.getSerializableExtra("params") as TbxPlayerParams
        assertEquals("movie", params.contentId)
        // The screen is opened with envType "QA", yet the test expects the DEV environment's URL
        // as the base URL.
        assertEquals(UnityEnv(UnityEnv.Type.DEV).url, params.netParams.baseUrl)
        assertTrue(intent.getBooleanExtra("pictureInPicture", false))
        assertEquals(listOf("2.0.1", "es", "#FF0000"), listOf("versionName", "language", "colorPlayer").map { intent.getStringExtra(it) })
        val player = host.playerActivity!!.supportFragmentManager.findFragmentById(R.id.player_container) as TbxPlayerFragment
        assertEquals("movie", player.playerParams?.contentId)
        // A successful open leaves the error callback uncalled.
        assertTrue(host.callbacks.isEmpty())
    }

    @Test
    fun aRedirectEntitlementOpensTheBrowserAndNoEntitlementIsAnError() {
        open("promo-redirect")
        // The backend's base URL ends in "/", so the expected VIEW intent targets the backend's
        // /promo path. The whole log is the failure message.
        host.pump(15_000) { host.log.any { it.startsWith("screen closed") } }
        assertTrue(host.log.toString(), host.log.any { it.contains("act=android.intent.action.VIEW dat=${ContentBackend.baseUrl}promo") })
        assertTrue(host.callbacks.isEmpty())

        open("movie-locked")
        host.pump(15_000) { host.callbacks.isNotEmpty() }
        // single().single() requires exactly one callback call carrying exactly one argument.
        assertEquals("ENTITLEMENT_ERROR", (host.callbacks.single().single() as ReadableMap).getString("error"))
    }

    @Test
    fun theScreenGoesToPictureInPictureWithoutControlsAndKeepsPlaying() {
        open("movie")
        host.pump(15_000) { host.player?.isPlaying == true }
        host.tap("goToPiP")
        host.pump(2000) { host.playerActivity?.isInPictureInPictureMode == true }
        val activity = host.playerActivity!!
        assertTrue(activity.isInPictureInPictureMode)
        // In picture-in-picture the controller is turned off, but playback keeps going.
        assertFalse(activity.findViewById<PlayerView>(R.id.player_view).useController)
        assertTrue(host.player!!.playWhenReady)
    }

    @Test
    fun aProviderErrorClosesTheScreenAndReachesTheJsCallback() {
        open("no-such-content")
        host.pump(15_000) { host.callbacks.isNotEmpty() }
        // The backend answers an unknown content id with 404 and the code NOT_FOUND. The callback
        // reports it as UNKNOWN, with that body under jsonError.
        assertNull(host.playerActivity)
        val message = host.callbacks.single().single() as ReadableMap
        assertEquals("UNKNOWN", message.getString("error"))
        assertEquals("NOT_FOUND", message.getMap("jsonError")!!.getString("code"))
    }

    @Test
    fun aPlayerErrorClosesTheScreenWithItsCategory() {
        open("movie-missing")
        host.pump(20_000) { host.callbacks.isNotEmpty() }
        // This test allows 20 seconds rather than 15 before a callback must arrive.
        assertEquals("SOURCE", (host.callbacks.single().single() as ReadableMap).getString("error"))
    }
}
