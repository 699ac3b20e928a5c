/*
 * Extends ExoPlayer's DefaultTimeBar so that ad markers come only from values stored by
 * initialize. setAdGroupTimesMs ignores its arguments and passes the stored arrays and count to
 * the base class. Until initialize runs, the base class receives null arrays and a count of zero.
 */
package com.melvaria.tbxplayer.view.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import com.google.android.exoplayer2.ui.DefaultTimeBar

@SuppressLint("CustomViewStyleable")
class TbxSeekBarExo: DefaultTimeBar {
    private var adGroupTimesMs: LongArray? = null
    private var playedAdGroups: BooleanArray? = null
    private var adGroupCount: Int

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        adGroupTimesMs = null
        playedAdGroups = null
        adGroupCount = 0
    }

    /**
     * Only stores the values without redrawing, so the markers change at the next
     * setAdGroupTimesMs call.
     */
    fun initialize(adGroupTimesMs: LongArray?, playedAdGroups: BooleanArray?, adGroupCount: Int) {
        this.adGroupTimesMs = adGroupTimesMs
        this.playedAdGroups = playedAdGroups
        this.adGroupCount = adGroupCount
    }

    override fun setAdGroupTimesMs(adGroupTimesMs: LongArray?, playedAdGroups: BooleanArray?, adGroupCount: Int) {
        super.setAdGroupTimesMs(this.adGroupTimesMs, this.playedAdGroups, this.adGroupCount)
    }
}
