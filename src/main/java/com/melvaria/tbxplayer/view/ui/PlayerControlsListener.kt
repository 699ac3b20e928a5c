/*
 * Routes player-control callbacks into this fragment's UI and behaviour. Artwork and artwork
 * visibility go straight into data-binding variables. Exit goes to the host activity's back press.
 * The language button opens the fragment's dialog. Go-to-live drops the time window and reloads
 * the content. initPlayerControls registers one instance on the controls.
 */
package com.melvaria.tbxplayer.view.ui

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxplayer.databinding.FragmentTbxplayerBinding
import com.melvaria.tbxplayer.util.ITbxPlayerControlsInterface

class PlayerControlsListener(
    private val binding: FragmentTbxplayerBinding,
    private val fragment: TbxBasePlayerFragment<*>
) : ITbxPlayerControlsInterface {
    
    override fun onArtworkChanged(artwork: Image?) {
        binding.artworkImage = artwork
    }

    override fun onExitPlayer() {
        fragment.activity?.onBackPressed()
    }

    override fun onGoToLive() {
        fragment.playerParams?.let { params ->
            val startTime = params.startTime
            val endTime = params.endTime

            // This only acts when both bounds are set. It nulls them on the same params object the
            // fragment holds, then reloads that object; a blank or missing bound leaves playback
            // untouched.
            if (!startTime.isNullOrBlank() && !endTime.isNullOrBlank()) {
                params.endTime = null
                params.startTime = null
                fragment.changeToNewContent(params)
            }
        }
    }

    override fun onLanguageButtonTap(trackSelector: DefaultTrackSelector) {
        fragment.openDialogLangSelector(trackSelector)
    }

    /**
     * This and onUseArtworkChanged write the same flag, so whichever fires last decides whether
     * artwork shows.
     */
    override fun onRadioModeBtnStateChanged(active: Boolean) {
        binding.showArtwork = active
    }

    override fun onUseArtworkChanged(active: Boolean) {
        binding.showArtwork = active
    }
}
