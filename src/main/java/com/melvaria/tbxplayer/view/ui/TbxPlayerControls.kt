/*
 * Abstract base for player control UIs. It holds the shared mode flags, the zapping broadcast
 * state and a list of control listeners. Subclasses implement the view-specific updates. The base
 * methods record state and pass artwork events to every registered listener in insertion order
 * until onDestroy empties the list.
 */
package com.melvaria.tbxplayer.view.ui

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxcore.model.content.Content
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.util.ITbxPlayerControlsInterface
import com.melvaria.tbxplayer.view.ui.widget.TbxSeekBarExo

abstract class TbxPlayerControls {

    abstract fun updatePlayerControls(playerProfile: TbxPlayerParams.PlayerProfile)
    abstract fun updateNextEpisodeVisibility(visible: Boolean)
    abstract fun updateNextEpisodeRemainingSecs(secs: Int)
    abstract fun populateAndShowNextEpisode(nextContent: Content, secsRemain: Int)

    var currentBroadcastList: List<Broadcast>? = null
    var currentBroadcastSelected: String? = null

    /**
     * addListener appends without checking for duplicates, so a listener added twice is notified
     * twice.
     */
    var listenerList = arrayListOf<ITbxPlayerControlsInterface>()

    var tbxPlayerListener: ITbxPlayerOnlyListener? = null

    var isLiveMode = false
    var isCatchUpMode = false
    var isMuteModeOn = false
    var isPastEventMode = false

    abstract fun isAudioModeOn(): Boolean
    abstract fun isLive(live: Boolean)

    abstract fun setLangVisibility(visible: Boolean)
    abstract fun isLangVisible(): Boolean

    interface ITbxPlayerOnlyListener {
        val trackSelector: DefaultTrackSelector
    }

    fun addListener(listener: ITbxPlayerControlsInterface) {
        listenerList.add(listener)
    }

    /**
     * Stores the broadcast list, which may be null, with the network treated as currently
     * selected.
     */
    open fun setupZapping(broadcasts: List<Broadcast>?, currentNetwork: String) {
        currentBroadcastList = broadcasts
        currentBroadcastSelected = currentNetwork
    }

    open fun setupNewContentToPlaybackValues(
        content: Content?,
        onlyAudioBtnVisible: Boolean,
        artworkBgImage: Image?,

    ) {
        // Each listener first receives the artwork, then a flag that is true only for non-null
        // content whose audioOnly is true.
        listenerList.forEach{
            it.onArtworkChanged(artworkBgImage)
            it.onUseArtworkChanged(content?.audioOnly == true)
        }
    }

    /**
     * Season 2, episode 5, title Pilot gives "S2:E5 - Pilot"; a null season gives just the title,
     * and null content gives null.
     */
    fun getOneLineTitle(content: Content?) =
        content?.run {
            if (content.season == null) content.title else "S${content.season}:E${content.episode} - ${content.title}"
        }

    open fun setRadioMode(active: Boolean) {
        listenerList.forEach{
            it.onUseArtworkChanged(active)
        }
    }

    /**
     * The base implementation only records the three flags and ignores playerProfile.
     */
    open fun setLiveMode(
        isLive: Boolean,
        hasCatchup: Boolean = false,
        playerProfile: TbxPlayerParams.PlayerProfile = TbxPlayerParams.PlayerProfile.DEFAULT,
        isPastEvent: Boolean
    ) {
        isPastEventMode = isPastEvent
        isLiveMode = isLive
        isCatchUpMode = hasCatchup
    }

    open fun setMuteMode(active: Boolean) {
        isMuteModeOn = active
    }

    open fun setPlayer(player: ExoPlayer?) { }

    fun onDestroy() {
        listenerList.clear()
    }

    /**
     * Null unless a subclass supplies a seek bar.
     */
    open val seekBar: TbxSeekBarExo? get() = null
}
