/*
 * Builds one tab fragment for each ExoPlayer renderer that has tracks to show, seeding it with the
 * renderer's title, disabled flag and selection override from the starting parameters. Fragments
 * are kept in a SparseArray keyed by renderer index, and the pager reads them by position, so tabs
 * follow ascending renderer index. getCurrentParameterStatus walks the same fragments to turn the
 * user's choices back into track selector parameters, built on top of the initial ones.
 */
package com.melvaria.tbxplayer.view.adapter

import android.content.res.Resources
import android.util.SparseArray

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.util.TbxPlayerUtils
import com.melvaria.tbxplayer.view.ui.TbxTrackSelectionViewFragmentExoPlayer

class TbxDialogLangSelectorPagerAdapter(
    fragmentManager: FragmentManager,
    private val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo,
    private val initialParameters: DefaultTrackSelector.Parameters,
    resources: Resources
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    data class TrackSelectionViewFragmentParams(
        var title: String,
        val rendererIndex: Int,
        val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo,
        val initialIsDisabled: Boolean,
        val initialOverride: DefaultTrackSelector.SelectionOverride? = null
    )

    /**
     * Renderer types other than audio, video and text get an empty tab title.
     */
    fun getRendererTitle(resources: Resources, rendererType: Int): String {
        return when (rendererType) {
            C.TRACK_TYPE_AUDIO -> resources.getString(R.string.exo_track_selection_title_audio)
            C.TRACK_TYPE_VIDEO -> resources.getString(R.string.exo_track_selection_title_video)
            C.TRACK_TYPE_TEXT  -> resources.getString(R.string.cast_tracks_chooser_dialog_subtitles)
            else -> ""
        }
    }

    /**
     * Keyed by renderer index, not tab position; renderers without tracks are skipped, so
     * renderers 0 and 2 would become tabs 0 and 1, reached through keyAt and valueAt.
     */
    private val tabFragments = SparseArray<TbxTrackSelectionViewFragmentExoPlayer>()

    /**
     * Runs after tabFragments is created because Kotlin runs property initializers and init blocks
     * in source order.
     */
    init {

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if (TbxPlayerUtils.isTrackRenderHaveTracksToShow(mappedTrackInfo, rendererIndex)) {

                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                val fragment = TbxTrackSelectionViewFragmentExoPlayer(
                    getRendererTitle(resources, mappedTrackInfo.getRendererType(rendererIndex)),
                    rendererIndex,
                    mappedTrackInfo,
                    initialParameters.getRendererDisabled(rendererIndex),
                    initialParameters.getSelectionOverride(rendererIndex, trackGroups)

                )

                tabFragments.put(
                    rendererIndex,
                    fragment
                )
            }

        }
    }

    override fun getCount(): Int {
        return tabFragments.size()
    }

    fun getCurrentParameterStatus(): DefaultTrackSelector.Parameters {

        // Starting from the initial parameters keeps settings for renderers that have no tab.
        val params = initialParameters.buildUpon()

        (0 until tabFragments.size()).forEach { tabIndex ->

            val rendererIndex = tabFragments.keyAt(tabIndex)
            val trackSelectionFragment: TbxTrackSelectionViewFragmentExoPlayer = tabFragments.valueAt(tabIndex)
            // The disabled flag is written for every tab, overwriting the initial value.
            params.setRendererDisabled(rendererIndex, trackSelectionFragment.isDisabled())

            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            val overrides = trackSelectionFragment.getOverrides()

            // Each override replaces the previous one for this renderer and its track groups, so
            // the last one wins; an empty list leaves any override copied from the initial
            // parameters in place.
            overrides.forEach { override ->
                params.setSelectionOverride(
                    rendererIndex,
                    trackGroups,
                    override
                )
            }
        }

        return params.build()
    }

    override fun getItem(position: Int): Fragment {
        // Position indexes the sparse array, valid from 0 to getCount() - 1.
        return tabFragments.valueAt(position)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabFragments.valueAt(position).getTitle()
    }

}
