/*
 * Receives the track selection view's callback and passes the disabled flag and then the selection
 * overrides to the given tab fragment.
 */
package com.melvaria.tbxplayer.view.ui

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.melvaria.tbxplayer.view.ui.widget.TbxTrackSelectionView

/**
 * Forwards selection changes from the track selection view to its tab fragment.
 */
internal class TrackSelectionChangeListener (
        private val fragment: TbxTrackSelectionViewFragmentExoPlayer)
    : TbxTrackSelectionView.TbxTrackSelectionListener {

    /**
     * Both values are forwarded on every change, so the fragment's state always follows the latest
     * selection.
     */
    override fun onTrackSelectionChanged(
            isDisabled: Boolean,
            overrides: MutableList<DefaultTrackSelector.SelectionOverride>) {

        this.fragment.run {
            setDisabled(isDisabled)
            setOverrides(overrides)
        }

    }
}
