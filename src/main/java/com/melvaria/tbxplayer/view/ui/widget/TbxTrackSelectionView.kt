/*
 * Lists the playable tracks of one renderer as radio buttons and keeps one choice: either the
 * renderer is disabled, or a single group and track is chosen. The none button and a divider are
 * added once at construction as children 0 and 1. init adds the track rows from index 2, and
 * updateViewStates sets every check mark from isDisabled and override. A click changes that state,
 * redraws the checks and reports it to the listener as a list of zero or one override.
 */
package com.melvaria.tbxplayer.view.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.melvaria.tbxcore.extension.containsSomeOf
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.util.TrackNameProvider

/**
 * Track selection view for one renderer of the player: a row per selectable track, plus a "none"
 * row that disables the renderer (offered for subtitles only).
 */
class TbxTrackSelectionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val inflater = LayoutInflater.from(context)
    /**
     * Taken from the theme's selectableItemBackground; 0 when the theme has none.
     */
    private val backgroundResId: Int
    /**
     * One listener shared by every row; onTrackClick tells rows apart by identity or by tag.
     */
    private val trackClickListener = OnClickListener { onTrackClick(it) }
    private val disableButton: RadioButton
    private val trackNameProvider = TrackNameProvider(resources)

    private var isDisabled = false
    /**
     * The only override kept; a longer list is reduced to its first entry.
     */
    private var override: SelectionOverride? = null
    private var listener: TbxTrackSelectionListener? = null

    init {
        orientation = VERTICAL
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
        backgroundResId = typedArray.getResourceId(0, 0)
        typedArray.recycle()

        disableButton = inflater.inflate(R.layout.tbx_track_selection_item, this, false) as RadioButton
        disableButton.setBackgroundResource(backgroundResId)
        disableButton.setText(R.string.exo_track_selection_none)
        disableButton.setOnClickListener(trackClickListener)
        addView(disableButton)
        addView(inflater.inflate(R.layout.exo_list_divider, this, false))
    }

    /**
     * Shows the tracks of the renderer at rendererIndex with the given state; the listener hears
     * every change made by the user.
     */
    fun init(
        mappedTrackInfo: MappedTrackInfo,
        rendererIndex: Int,
        isDisabled: Boolean,
        overrides: List<SelectionOverride>,
        listener: TbxTrackSelectionListener?,
    ) {
        this.isDisabled = isDisabled
        this.override = overrides.firstOrNull()
        this.listener = listener

        // Rows from an earlier call are removed; the none row and its divider stay.
        for (i in childCount - 1 downTo 2) {
            removeViewAt(i)
        }

        // The none row is shown only for text renderers, so other renderer types get no way to
        // switch themselves off here.
        val isText = mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT
        disableButton.visibility = if (isText) View.VISIBLE else View.GONE

        // Like the cast view: one row per language, and subtitles only in VTT or CEA form.
        val languageList = arrayListOf<String>()
        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
        for (groupIndex in 0 until trackGroups.length) {
            val group = trackGroups[groupIndex]
            for (trackIndex in 0 until group.length) {
                val format = group.getFormat(trackIndex)
                // Skips tracks the device cannot handle, tracks of a language already listed, and
                // text tracks whose MIME type contains neither vtt nor cea. With English tracks in
                // groups 0 and 1, only group 0's row appears. A track with no language is never
                // recorded, so each such track gets its own row.
                if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) != C.FORMAT_HANDLED ||
                    languageList.contains(format.language) ||
                    (isText && format.sampleMimeType?.containsSomeOf(arrayOf<CharSequence>("vtt", "cea"), true) != true)
                ) {
                    continue
                }
                format.language?.let { languageList.add(it) }

                val trackView = inflater.inflate(R.layout.tbx_track_selection_item, this, false) as RadioButton
                trackView.setBackgroundResource(backgroundResId)
                trackView.text = trackNameProvider.getTrackName(format)
                // The tag holds the position that a click turns into an override and that
                // updateViewStates compares against.
                trackView.tag = Pair(groupIndex, trackIndex)
                trackView.setOnClickListener(trackClickListener)
                addView(trackView)
            }
        }
        updateViewStates()
    }

    private fun updateViewStates() {
        disableButton.isChecked = isDisabled
        // Starts at 2 to skip the none row and its divider.
        for (i in 2 until childCount) {
            val trackView = getChildAt(i) as RadioButton
            val (groupIndex, trackIndex) = trackView.tag as Pair<*, *>
            // A disabled renderer leaves every track unchecked.
            trackView.isChecked = !isDisabled &&
                override?.let { it.groupIndex == groupIndex && it.containsTrack(trackIndex as Int) } == true
        }
    }

    private fun onTrackClick(view: View) {
        if (view === disableButton) {
            isDisabled = true
            override = null
        } else {
            val (groupIndex, trackIndex) = view.tag as Pair<*, *>
            isDisabled = false
            // A click picks exactly one track, replacing any override that held several.
            override = SelectionOverride(groupIndex as Int, trackIndex as Int)
        }
        updateViewStates()
        // A new list is sent each time, so the listener may keep it.
        listener?.onTrackSelectionChanged(isDisabled, listOfNotNull(override).toMutableList())
    }

    interface TbxTrackSelectionListener {

        /**
         * Called when the user changes the selection: whether the renderer is disabled, and the
         * overrides for its track groups.
         */
        fun onTrackSelectionChanged(isDisabled: Boolean, overrides: MutableList<SelectionOverride>)
    }
}
