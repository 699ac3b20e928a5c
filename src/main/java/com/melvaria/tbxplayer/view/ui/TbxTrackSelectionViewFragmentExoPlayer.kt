/*
 * Holds the state of one renderer tab for the language dialog: its disabled flag and track
 * overrides start from the constructor and are read back through the getters. onCreateView builds
 * the view from the current state, so setters called before a rebuild decide what it shows next.
 */
package com.melvaria.tbxplayer.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.melvaria.tbxplayer.view.ui.widget.TbxTrackSelectionView

/**
 * One tab of the language dialog: the tracks of one renderer, and the selection made on them.
 */
class TbxTrackSelectionViewFragmentExoPlayer(
    private val tabTitle: String,
    private val rendererIndex: Int,
    private val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo,
    private var rendererDisabled: Boolean,
    initialOverride: DefaultTrackSelector.SelectionOverride?,
) : Fragment() {

    /**
     * Starts with at most one override; a null initial override gives an empty list, which the
     * view shows with no track checked.
     */
    private var selectionOverrides: MutableList<DefaultTrackSelector.SelectionOverride> =
        listOfNotNull(initialOverride).toMutableList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(inflater.context).apply {
            addView(TbxTrackSelectionView(inflater.context).apply {
                // The view only reads the first override of the list passed here.
                init(mappedTrackInfo, rendererIndex, rendererDisabled, selectionOverrides, TrackSelectionChangeListener(this@TbxTrackSelectionViewFragmentExoPlayer))
            })
        }

    fun getTitle(): String = tabTitle

    fun isDisabled(): Boolean = rendererDisabled

    fun setDisabled(isDisabled: Boolean) {
        rendererDisabled = isDisabled
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this tab's state.
     */
    fun getOverrides(): MutableList<DefaultTrackSelector.SelectionOverride> = selectionOverrides

    fun setOverrides(overrides: MutableList<DefaultTrackSelector.SelectionOverride>) {
        selectionOverrides = overrides
    }
}
