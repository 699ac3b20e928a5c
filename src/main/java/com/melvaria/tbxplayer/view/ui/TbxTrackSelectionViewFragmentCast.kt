package com.melvaria.tbxplayer.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.google.android.gms.cast.MediaTrack
import com.melvaria.tbxplayer.view.widget.TbxTrackSelectionCastView

/**
 * One tab of the cast language dialog: the media tracks of one type, and the one selected.
 */
class TbxTrackSelectionViewFragmentCast(
    private val tabTitle: String,
    private val mediaTracks: ArrayList<MediaTrack>,
    initialSelection: LongArray?,
) : Fragment(), TbxTrackSelectionCastView.TbxTrackSelectionListener {

    // Same rule as the view: the first track of the list whose id is among the active ones.
    private var selectedMediaTrack: Long? = mediaTracks.find { initialSelection?.contains(it.id) == true }?.id

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(inflater.context).apply {
            addView(TbxTrackSelectionCastView(inflater.context).apply {
                // The list must hold at least one track: first() throws on an empty list, and the
                // first track's type stands for the whole tab.
                init(mediaTracks, mediaTracks.first().type, selectedMediaTrack?.let { longArrayOf(it) }, this@TbxTrackSelectionViewFragmentCast)
            })
        }

    override fun onTrackSelectionChanged(selectedMediaTrackId: Long?) {
        // Null means no track of this tab is selected.
        selectedMediaTrack = selectedMediaTrackId
    }

    fun getTitle(): String = tabTitle

    fun getSelectedMediaTrack(): Long? = selectedMediaTrack

    fun getMediaTrackList(): List<MediaTrack> = mediaTracks
}
