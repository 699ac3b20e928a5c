package com.melvaria.tbxplayer.util

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxcore.model.Image

/**
 * ITbxBasePlayerControlsInterface
 *
 * Base Player Controls events listener Interface
 */
interface ITbxBasePlayerControlsInterface {

    /**
     * On play/pause state changed event listener
     *
     * @param play
     */
    fun playPause(play: Boolean) {}

    /**
     * On mute btn tap event listener
     *
     * @param toMute
     */
    fun onMuteButtonTap(toMute: Boolean) {}

    /**
     * On language btn tap event listener
     *
     */
    fun onLanguageButtonTap(trackSelector: DefaultTrackSelector) {}

    /**
     * On counter video finished event listener
     *
     */
    fun onGoToNextEpisodeNow() {}

    /**
     * On exit player event listener
     */
    fun onExitPlayer() {}

    /**
     * Is seekable event
     */
    fun isSeekable(seekable: Boolean) {}

    /**
     * On next video canceled event listener
     */
    fun onNextEpisodeOverlayCanceled(stopPlayback: Boolean) {}

    /**
     * On artwork changed event listener
     *
     * * @param artwork Optional image: null when there is video content
     */
    fun onArtworkChanged(artwork: Image?) {}

    /**
     * On use artwork changed event listener
     *
     * * @param active Boolean value that says should use or not artwork in audio mode
     */
    fun onUseArtworkChanged(active: Boolean) {}

    /**
     * On Radio mode button state changed
     *
     * * @param active Radio mode button state
     */
    fun onRadioModeBtnStateChanged(active: Boolean) {}

    /**
     * On Go To Live broadcast button pressed
     *
     */
    fun onGoToLive() {}

    /**
     * On Selected Broadcast
     *
     * @param broadcast Own Selected Broadcast
     */
    fun onSelectedBroadCast(broadcast: Broadcast?) {}
}
