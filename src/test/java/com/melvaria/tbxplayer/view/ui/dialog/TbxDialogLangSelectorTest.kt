/*
 * Checks the language dialog against real playback: each test opens the player screen through the
 * module with a content id and pumps until the ExoPlayer plays. One test drives the dialog by taps
 * and waits for a text track to be selected. The other calls the dialog's track adapter directly
 * and inspects the Parameters it hands to its callback. setUp starts the stub backend and
 * registers the decoders before each harness is built, and tearDown stops the backend.
 */
package com.melvaria.tbxplayer.view.ui.dialog

import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.melvaria.tbxplayer.view.adapter.TbxDialogSelectorAdapterMappedTrackInfo
import com.syremex.HostHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class TbxDialogLangSelectorTest {

    @Before
    fun setUp() {
        ContentBackend.start()
        DeviceDecoders.register()
    }

    @After
    fun tearDown() {
        ContentBackend.stop()
    }

    private fun play(contentId: String) = HostHarness().apply {
        module.openSDKPlayerScreen(JavaOnlyMap.of("jwt", HostHarness.jwt("profile-1"), "contentId", contentId,
            "playerId", "player-1", "envType", "DEV", "isCastable", false, "isAutoPlay", true), "1.0.0", "en", "#E91E63", callback("onError"))
        // Waits up to 30 s of real time but returns the harness either way, so a failure to start
        // shows in the later assertions rather than here.
        pump(30_000) { player?.isPlaying == true }
    }

    @Test
    fun subtitledContentPlaysAndTheUserChoosesItsSubtitle() {
        val host = play("movie-bilingual")
        val player = host.player!!
        assertFalse(player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT))

        host.tap("exo_pause")
        host.tap("language")
        // Rows: the audio tab's English and Spanish (its "none" row is hidden), then the subtitle tab's "none" and English.
        // The pager lays its pages out a frame or more after the dialog shows.
        host.pump(1000) { host.shown("tbx_track_selection_item").size == 4 }
        // tap counts from 1, so 4 picks the last of the four rows counted above.
        host.tap("tbx_track_selection_item", 4)
        host.tap("dialog_lang_selector_ok_button")
        host.pump(5000) { player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
        // single throws unless exactly one selected text group exists, so this also checks that
        // only one subtitle is on.
        assertEquals("en", player.currentTracks.groups.single { it.type == C.TRACK_TYPE_TEXT && it.isSelected }.getTrackFormat(0).language)
    }

    @Test
    fun choosingTheAudioOfAContentWithoutSubtitlesKeepsItsVideo() {
        val host = play("movie-dubbed")
        val selector = (host.player as ExoPlayer).trackSelector as DefaultTrackSelector
        val tracks = selector.currentMappedTrackInfo!!
        var chosen: DefaultTrackSelector.Parameters? = null
        // The callback only records the Parameters the adapter produces, and the test checks those
        // instead of the player.
        TbxDialogSelectorAdapterMappedTrackInfo(host.app, tracks, selector.parameters) { chosen = it }
            .run { selectAudioTrack(getAudioTracksList().last()) }
        // single fails unless exactly one renderer handles video.
        val video = (0 until tracks.rendererCount).single { tracks.getRendererType(it) == C.TRACK_TYPE_VIDEO }
        assertFalse(chosen!!.getRendererDisabled(video))
    }
}
