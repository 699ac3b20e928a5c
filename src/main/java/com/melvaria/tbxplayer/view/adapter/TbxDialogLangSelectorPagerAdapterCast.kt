/*
 * Groups a Cast MediaInfo's audio and text tracks by type and creates one tab fragment per group,
 * passing the same initial selection of track ids to each. Fragments sit in a SparseArray keyed by
 * MediaTrack type, so pager positions follow ascending type values. getMediaTrackSelected reads
 * each fragment's chosen id and looks up that track's language, collecting both into a
 * SelectedLang.
 */
package com.melvaria.tbxplayer.view.adapter

import android.content.res.Resources
import android.util.SparseArray

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaTrack
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.view.ui.TbxTrackSelectionViewFragmentCast

import java.util.Locale

class TbxDialogLangSelectorPagerAdapterCast(
    fragmentManager: FragmentManager,
    mediaInfo: MediaInfo,
    initialSelection: LongArray?,
    resources: Resources
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    fun getRendererTitle(resources: Resources, rendererType: Int): String {
        return when (rendererType) {
            MediaTrack.TYPE_AUDIO -> resources.getString(R.string.exo_track_selection_title_audio)
            MediaTrack.TYPE_TEXT  -> resources.getString(R.string.cast_tracks_chooser_dialog_subtitles)
            else -> ""
        }
    }

    /**
     * Tracks of other types are dropped, and a null track list gives an empty map, which means no
     * tabs.
     */
    fun groupTracksByType(mediaInfo: MediaInfo): HashMap<Int, ArrayList<MediaTrack>> {

        val mediaTracksSet = HashMap<Int, ArrayList<MediaTrack>>()
        mediaInfo.mediaTracks?.forEach { track ->
            if (listOf(MediaTrack.TYPE_TEXT, MediaTrack.TYPE_AUDIO).contains(track.type)) {

                // The list for a type is created on its first track; tracks keep their original
                // order within each type.
                if (!mediaTracksSet.contains(track.type)) {
                    mediaTracksSet[track.type] = ArrayList()
                }
                mediaTracksSet[track.type]?.add(track)
            }
        }

        return mediaTracksSet
    }

    private val tabFragments = SparseArray<TbxTrackSelectionViewFragmentCast>()

    init {
        // HashMap iteration order does not matter because the SparseArray sorts by key.
        groupTracksByType(mediaInfo).forEach { group ->

            val fragment = TbxTrackSelectionViewFragmentCast(
                getRendererTitle(resources, group.key),
                group.value ,
                initialSelection
            )

            tabFragments.put(
                group.key,
                fragment
            )
        }
    }

    override fun getCount(): Int {
        return tabFragments.size()
    }

    override fun getItem(position: Int): Fragment {
        return tabFragments.valueAt(position)
    }

    /**
     * Holds one read of the selection: ids are Cast track ids, and codes are the primary language
     * subtags of those tracks.
     */
    class SelectedLang {
        var subtitleId: Long? = null
        var audioId: Long = 0
        var subtitleCode: String? = null
        var audioCode: String? = null
    }

    fun getMediaTrackSelected(): SelectedLang {
        val res = SelectedLang()

        (0 until tabFragments.size()).forEach { i ->
            val key = tabFragments.keyAt(i)
            val tabFragment = tabFragments.valueAt(i)

            // Keys are unique track types, so each branch runs at most once.
            when (key) {
                MediaTrack.TYPE_TEXT -> {
                    res.subtitleId = tabFragment.getSelectedMediaTrack()
                    // Get subtitle lang from media
                    res.subtitleCode = tabFragment.getMediaTrackList()
                        .find { track -> tabFragment.getSelectedMediaTrack().let { track.id == it } }?.language?.let {
                            // Keeps only the primary language, for example "en-US" becomes "en".
                            Locale.forLanguageTag(it).language
                        }
                }
                MediaTrack.TYPE_AUDIO -> {
                    // With no audio selected the id falls back to 0, while audioCode is still
                    // looked up with the null selection and stays null.
                    res.audioId = tabFragment.getSelectedMediaTrack() ?: 0

                    // Get audio lang from media
                    res.audioCode = tabFragment.getMediaTrackList()
                        .find { track -> tabFragment.getSelectedMediaTrack().let { track.id == it } }?.language?.let {
                            Locale.forLanguageTag(it).language
                        }
                }
                else -> {}
            }
        }

        return res
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabFragments.valueAt(position).getTitle()
    }

}
