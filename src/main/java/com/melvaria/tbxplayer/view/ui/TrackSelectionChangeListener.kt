package com.melvaria.tbxplayer.view.ui

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.melvaria.tbxplayer.view.ui.widget.TbxTrackSelectionView

/**
 * Forwards selection changes from the track selection view to the player fragment.
 */
internal class TrackSelectionChangeListener (
        private val player: TbxTrackSelectionViewFragmentExoPlayer)
    : TbxTrackSelectionView.TbxTrackSelectionListener {

    override fun onTrackSelectionChanged(
            isDisabled: Boolean,
            overrides: MutableList<DefaultTrackSelector.SelectionOverride>) {

        // The disabled state is set before the overrides, so both come from the same change event.
        this.player.run {
            setDisabled(isDisabled)
            setOverrides(overrides)
        }

    }
}
