package com.melvaria.tbxplayer.view.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.exoplayer2.Player
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvaria.tbxcore.http.ApiRequestUnityTbxPlayer
import com.melvaria.tbxcore.model.unity.api.UnityConcurrenceRequest
import com.melvaria.tbxplayer.R
import com.syremex.HostHarness
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.ContentBackend
import stubs.device.DeviceDecoders
import stubs.reactnative.ShadowArguments

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class TbxBasePlayerReportsTest {

    // Players left running by earlier tests keep reporting: this test's own profile and player tell its requests apart.
    private val id = "reports-${System.nanoTime()}"
    private val jwt = HostHarness.jwt(id)
    private lateinit var host: HostHarness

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

    private fun play(contentId: String) {
        // Errors reach the host's onError callback, which collects them in host.callbacks.
        host.module.openSDKPlayerScreen(JavaOnlyMap.of("jwt", jwt, "contentId", contentId, "playerId", id,
            "envType", "DEV", "isCastable", false, "isAutoPlay", true), "1.0.0", "en", "#E91E63", host.callback("onError"))
        host.pump(30_000) { host.player?.isPlaying == true }
    }

    /**
     * Concurrence requests are those under /concurrence/ plus can-play calls, kept only when their
     * body names this test's player.
     */
    private fun concurrence() = ContentBackend.requests.filter { it.uri.contains("/concurrence/") || it.uri.endsWith("/canplay") }
        .filter { JsonParser.parseString(it.body).asJsonObject["player"].asString == id }

    /**
     * Sorted by event number, so order checks follow the numbering rather than arrival order.
     */
    private fun events(): List<JsonObject> =
        ContentBackend.events.map { JsonParser.parseString(it).asJsonObject }.filter { it["playerID"].asString == id }
            .sortedBy { it["events"].asJsonObject["number"].asInt }

    private fun JsonObject.event() = this["events"].asJsonObject["name"].asString

    @Test
    fun playedContentReportsConcurrenceAndTrackingEvents() {
        play("movie")
        var handedOut: String? = null
        host.pump(30_000) {
            // The session id is caught while playing, because the check below needs the token
            // handed out, whatever the view model holds once closed.
            host.service?.mViewModel?.concurrenceSessionId?.takeIf { it.isNotBlank() }?.let { handedOut = it }
            events().lastOrNull()?.event() == "close"
        }

        // A slow run may send a second heartbeat before the end.
        assertEquals(listOf("canplay", "nowplaying", "stop"), concurrence().map { it.uri.substringAfterLast('/') }.distinct())
        // The last concurrence request, the stop, must carry that same token.
        assertEquals(handedOut!!, JsonParser.parseString(concurrence().last().body).asJsonObject["token"].asString)
        val events = events()
        val numbers = events.map { it["events"].asJsonObject["number"].asInt }
        // No event number may be sent twice.
        assertEquals(numbers.distinct(), numbers)
        assertEquals("start-buffering", events.first().event())
        assertTrue(events.any { it.event() == "start" })
    }

    @Test
    fun refusedNowPlayingStopsPlaybackWithTheConcurrenceError() {
        play("movie")
        val viewModel = host.service!!.mViewModel
        host.pump(10_000) { viewModel.concurrenceSessionId != null }
        // The player's session is taken by another content, so its token no longer counts.
        runBlocking { ApiRequestUnityTbxPlayer.postCanPlay(viewModel.tbxPlayerParams!!.netParams, "episode-1", UnityConcurrenceRequest(id)) }
        // Reporting now playing with the stale token is what gets refused.
        viewModel.concurrenceReportNowPlaying(host.player!!.currentPosition)
        host.pump(10_000) { host.callbacks.isNotEmpty() }

        // A released player counts as idle.
        assertEquals(Player.STATE_IDLE, host.player?.playbackState ?: Player.STATE_IDLE)
        // Exactly one error callback, with a single map argument naming the concurrence error.
        assertEquals("DEVICE_CONCURRENCE_MAX_REACHED", (host.callbacks.single().single() as JavaOnlyMap).getString("error"))
    }

    @Test
    fun nextEpisodeIsOfferedNearTheEndThenPlaysWithItsOwnSession() {
        play("episode-1")
        val overlay = host.playerActivity!!.findViewById<View>(R.id.tbx_next_episode_view)
        host.pump(5_000) { overlay.isShown }
        assertTrue(overlay.isShown)
        // Can-play for the next episode comes first, then the stop of the episode left, with its own token.
        host.pump(30_000) { host.service?.mViewModel?.contentUrl?.content?.id == "episode-2" && host.player?.isPlaying == true || host.callbacks.isNotEmpty() }
        assertTrue(host.callbacks.toString(), host.callbacks.isEmpty())
        // The last two path segments give "content/action"; the first two distinct ones for
        // episode 2 give the order.
        assertEquals(listOf("episode-2/canplay", "episode-2/stop"),
            concurrence().map { it.uri.split("/").takeLast(2).joinToString("/") }.filter { it.startsWith("episode-2/") }.distinct().take(2))
        // Each content's load time is its own, in seconds: episode 2's leaves out the 4 s episode 1 played.
        host.pump(5_000) { events().count { it.event() == "start-buffering" } == 2 }
        val loads = events().filter { it.event() == "start-buffering" }
            .map { it["bufferStats"].asJsonObject["secondsToLoad"].asDouble }
        // Both loads must stay under the 4 s episode 1 played.
        assertTrue(loads.toString(), loads.size == 2 && loads.all { it < 4 })
    }

    @Test
    fun progressMarkIsReportedOnceWhilePausedAtItsSecond() {
        play("movie-bilingual")
        // The mark at 10 % of 4 s is due at second 0, where the player stays paused for a few timer ticks.
        host.service!!.mTbxPlayer!!.playPause(false)
        // Three seconds paused spans several 1 s ticks at the same second.
        host.pump(3_000)
        host.service!!.mTbxPlayer!!.playPause(true)
        host.pump(30_000) { events().lastOrNull()?.event() == "close" }

        val marks = events().filter { it["events"].asJsonObject.has("value") }.map { it.event() }
        // Each mark is reported once, however many ticks saw its second.
        assertEquals(marks.distinct(), marks)
        assertTrue(marks.toString(), "ProgressMark" in marks)
    }

    @Test
    fun progressMarkAfterASeekAlsoReportsTheSkippedMarks() {
        play("movie")
        val now = SystemClock.uptimeMillis()
        host.playerActivity!!.findViewById<View>(R.id.exo_progress)
            .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        host.player!!.seekTo(2_000)
        host.pump(30_000) { events().lastOrNull()?.event() == "close" }

        // Before the seek the 1 s timer saw 0 or 1 s at most, and a tick reports only the mark of its own
        // second: the marks it skipped go out with the first mark due after the seek (at 2 s or 3 s).
        val marks = events().filter { it["events"].asJsonObject.has("value") }.map { it.event() }
        assertTrue(marks.toString(), marks.containsAll(listOf("ProgressMark", "FirstQuartile", "MidPoint")))
    }
}
