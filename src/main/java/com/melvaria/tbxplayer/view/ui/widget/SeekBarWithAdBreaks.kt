/*
 * Draws a filled circle on an AppCompat seek bar for each ad break, placed by its playback
 * position across the width between the paddings. setAdBreaks stores the list, builds a paint only
 * when the list has entries, and invalidates the view. onDraw draws the markers over the normal
 * bar, and both methods are synchronized on the view.
 */
package com.melvaria.tbxplayer.view.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import com.google.android.gms.cast.AdBreakInfo
import kotlin.math.roundToInt

class SeekBarWithAdBreaks
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet) : AppCompatSeekBar(context, attrs) {

    // Converts 3 dp to whole pixels; for example, density 2.625 gives 7.875, rounded to 8.
    private val markerRadius =
        (context.resources.displayMetrics.density * 3.0).roundToInt()

    private var adBreaks: List<AdBreakInfo>? = null
    private var adBreakPaint: Paint? = null

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A null paint also marks an empty list, as set by setAdBreaks.
        if (adBreakPaint == null || adBreaks == null || adBreaks!!.isEmpty()) {
            return
        }
        val cy = (measuredHeight / 2f).roundToInt()
        val width = measuredWidth - paddingLeft - paddingRight
        for (adBreak in adBreaks!!) {
            // The bar's max is the stream duration in ms: a break outside it gets no marker.
            val position = adBreak.playbackPositionInMs
            if (position < 0 || position > max) {
                continue
            }
            // Example: max 600000, a usable width of 1000 px and a break at 150000 ms give 250 px
            // past paddingLeft.
            val scaledPosition = (position * width.toDouble() / max).toInt()
            val cx = paddingLeft + scaledPosition
            canvas.drawCircle(cx.toFloat(), cy.toFloat(), markerRadius.toFloat(), adBreakPaint!!)
        }
    }

    @Synchronized
    fun setAdBreaks(adBreakInfoList: List<AdBreakInfo>?, color: Int) {
        this.adBreaks = adBreakInfoList
        if (adBreakInfoList == null || adBreakInfoList.isEmpty()) {
            this.adBreakPaint = null
        } else {
            this.adBreakPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            // color is a color resource id resolved through ContextCompat, not an ARGB value.
            adBreakPaint!!.color = ContextCompat.getColor(context, color)
            adBreakPaint?.style = Paint.Style.FILL
        }
        invalidate()
    }
}
