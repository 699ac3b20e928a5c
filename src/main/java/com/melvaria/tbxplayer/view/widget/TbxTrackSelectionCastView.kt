/*
 * Shows a vertical list of radio buttons for the Cast media tracks of one type, with at most one
 * button per language and an extra "none" choice for text tracks. The constructor adds two fixed
 * children, a hidden "none" button and a divider. Each init call removes what the previous call
 * added, rebuilds the track buttons and sets the starting selection. The shared click listener
 * keeps a single button checked: it unchecks the old choice through the id-to-button map, stores
 * the new id and reports it to the optional listener.
 */
package com.melvaria.tbxplayer.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.collection.LongSparseArray
import com.google.android.gms.cast.MediaTrack
import com.melvaria.tbxcore.extension.containsSomeOf
import com.melvaria.tbxplayer.R
import java.util.Locale

/**
 * Track selection CastView that supports track selection for Cast sessions.
 */
class TbxTrackSelectionCastView : LinearLayout {

    private val inflater: LayoutInflater
    private val noneButton: RadioButton
    private val backgroundResId: Int

    private val trackClickListener: TrackClickListener

    /**
     * Maps track id to its button so the current choice can be unchecked by id; entries are added
     * by init and never removed.
     */
    private var buttonsById: LongSparseArray<RadioButton>
    private lateinit var _mediaTrackList: ArrayList<MediaTrack>
    private var mediaTrackType: Int = 0
    /**
     * Null means nothing is chosen, or the "none" button is checked.
     */
    private var selectedTrackId: Long? = null
    private var trackListener: TbxTrackSelectionListener? = null

    val mediaTrackSelected: Long?
        get() = selectedTrackId

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {

        orientation = VERTICAL
        // The parent's state save and restore skips these children, so the checked states come
        // only from init.
        isSaveFromParentEnabled = false

        buttonsById = LongSparseArray()

        // Reads the theme's selectableItemBackground drawable id, or 0 if the theme has none; the
        // TypedArray must be recycled once it has been read.
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
        backgroundResId = typedArray.getResourceId(0, 0)
        typedArray.recycle()

        inflater = LayoutInflater.from(context)
        trackClickListener = TrackClickListener()

        // The button stays hidden and disabled until init shows it for a non-empty text track
        // list.
        noneButton = inflater.inflate(R.layout.tbx_track_selection_item, this, false) as RadioButton
        noneButton.setBackgroundResource(backgroundResId)
        noneButton.setText(R.string.exo_track_selection_none)
        noneButton.isEnabled = false
        noneButton.isFocusable = true
        noneButton.setOnClickListener(trackClickListener)
        noneButton.visibility = View.GONE

        addView(noneButton)
        addView(inflater.inflate(R.layout.exo_list_divider, this, false))
    }

    /**
     * Initializes the view with the given MediaTracks to display.
     *
     * mediaTrackList The MediaTracks to display.
     * mediaTrackType The MediaTracks type to show with the view.
     * initSelectedMediaTracks List of selected mediaTrackId
     * listener A [TbxTrackSelectionListener] to receive callbacks when the user modifies the track selection of the underlying MediaTracks.
     */
    fun init(mediaTrackList: ArrayList<MediaTrack>, mediaTrackType: Int, initSelectedMediaTracks: LongArray?, listener: TbxTrackSelectionListener? = null) {
        _mediaTrackList = mediaTrackList
        this.mediaTrackType = mediaTrackType
        // The first track in list order whose id is in the given array wins; for example, ids [5,
        // 9] against tracks 3, 9, 5 select 9.
        selectedTrackId = if (initSelectedMediaTracks != null) mediaTrackList.find { initSelectedMediaTracks.contains(it.id) }?.id else null
        trackListener = listener

        // The first two children are kept: the none button and the divider added in the
        // constructor. Everything from index 2 onward, the extra divider included, belongs to the
        // previous init call.
        for (i in childCount - 1 downTo 2) {
            removeViewAt(i)
        }

        if (_mediaTrackList.isEmpty()) {
            noneButton.isEnabled = false
            noneButton.visibility = View.GONE
        } else {
            // Only text tracks can be turned off, so the "none" choice is shown just for
            // TYPE_TEXT.
            noneButton.isEnabled = this.mediaTrackType == MediaTrack.TYPE_TEXT
            noneButton.visibility = if (this.mediaTrackType == MediaTrack.TYPE_TEXT) View.VISIBLE else View.GONE
            noneButton.isChecked = selectedTrackId == null
            val languageList = arrayListOf<String>()
            for (i in _mediaTrackList.indices) {
                if (noneButton.isEnabled && i == 0) {
                    // Adds a divider once, before the first track, to separate the visible "none"
                    // button from the tracks.
                    addView(inflater.inflate(R.layout.exo_list_divider, this, false))
                }
                val mediaTrack: MediaTrack = _mediaTrackList[i]
                val contentType = mediaTrack.contentType
                // Only display one MediaTrack per language; text tracks only when their content type is VTT or CEA
                val skip: Boolean  = when {
                    // Only non-null languages are recorded, so tracks without a language are never
                    // skipped as duplicates.
                    languageList.contains(mediaTrack.language) -> true
                    this.mediaTrackType == MediaTrack.TYPE_TEXT -> {
                        // A null content type makes this compare null with true, so such a text
                        // track is skipped.
                        contentType?.containsSomeOf(arrayOf<CharSequence>("vtt", "cea"), true) != true
                    }
                    else -> false
                }
                if (skip) {
                    continue
                }

                mediaTrack.language?.let { languageList.add(it) }
                val trackView = inflater.inflate(R.layout.tbx_track_selection_item, this, false) as RadioButton
                trackView.setBackgroundResource(backgroundResId)
                val language = mediaTrack.language
                // A tag such as "fr" shows as its display name in the default locale; a track
                // without a language gets no text.
                trackView.text = if (language != null) Locale.forLanguageTag(language).displayName else null
                // The boxed Long tag is how the click listener tells track buttons apart and
                // recovers the id.
                trackView.tag = mediaTrack.id
                trackView.isChecked = selectedTrackId != null && mediaTrack.id == selectedTrackId
                trackView.setOnClickListener(trackClickListener)
                addView(trackView)
                buttonsById.put(mediaTrack.id, trackView)
            }
        }
    }

    private fun clearSelection() {
        selectedTrackId?.let { buttonsById.get(it)?.isChecked = false }
    }

    private inner class TrackClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // Clicking a RadioButton checks it on its own, so only the old track button needs
            // unchecking here.
            if (view === noneButton) {
                clearSelection()
                selectedTrackId = null
            } else {
                clearSelection()
                if (view is RadioButton) {
                    val tag = view.tag
                    // Views without a Long tag only clear the old choice and leave selectedTrackId
                    // as it was.
                    if (tag is Long) {
                        noneButton.isChecked = false
                        view.isChecked = true
                        selectedTrackId = tag
                    }
                }
            }
            // The listener fires on every click, even when the same track is clicked again.
            trackListener?.onTrackSelectionChanged(selectedTrackId)
        }
    }

    interface TbxTrackSelectionListener {

        /**
         * Called when the selected track changes.
         *
         * @param selectedMediaTrackId The selected MediaTrack id.
         */
        fun onTrackSelectionChanged(selectedMediaTrackId: Long?)
    }
}
