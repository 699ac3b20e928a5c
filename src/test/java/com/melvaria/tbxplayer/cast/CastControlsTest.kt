/*
 * Tests three cast-side pieces under Robolectric: whether the cast controls view model still hears
 * TbxCastManager after being cleared, whether the track list rebuilds on a repeated init, and
 * where SeekBarWithAdBreaks draws its break markers. The marker test records the circles drawn in
 * the marker colour on a Canvas subclass and compares their x positions with the bar's padded
 * width.
 */
package com.melvaria.tbxplayer.cast

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.android.gms.cast.AdBreakInfo
import com.google.android.gms.cast.MediaTrack
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.viemodel.CastControlsViewModel
import com.melvaria.tbxplayer.viemodel.CastControlsViewModelFactory
import com.melvaria.tbxplayer.view.ui.widget.SeekBarWithAdBreaks
import com.melvaria.tbxplayer.view.widget.TbxTrackSelectionCastView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CastControlsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val context = ContextThemeWrapper(app, R.style.Theme_AppCompat_NoActionBar)

    @Test
    fun theCastControlsViewModelStopsHearingCastErrorsOnceCleared() {
        val store = ViewModelStore()
        // Obtained through a provider on its own store, so store.clear() runs the view model's
        // onCleared.
        val viewModel = ViewModelProvider(store, CastControlsViewModelFactory(app))[CastControlsViewModel::class.java]
        store.clear()
        // Reported after clearing, so a null value shows the cleared view model received no single
        // event.
        TbxCastManager.reportMediaDataCastError()
        assertNull(viewModel.singleEventAction.value)
    }

    @Test
    fun theCastTrackListShowsTheRowsOfItsLastInitOnly() {
        val view = TbxTrackSelectionCastView(context)
        val audio = arrayListOf("en", "es").mapIndexedTo(ArrayList()) { id, language ->
            MediaTrack.Builder(id + 1L, MediaTrack.TYPE_AUDIO).setLanguage(language).build()
        }
        view.init(audio, MediaTrack.TYPE_AUDIO, null)
        // A second init must replace the rows rather than append to them: the four expected
        // children are what one init of two tracks makes.
        view.init(audio, MediaTrack.TYPE_AUDIO, null)
        // The hidden "none" row and its divider, then one row a track.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE), (0 until view.childCount).map { view.getChildAt(it).visibility })
    }

    @Test
    fun adBreakMarkersSitAtTheirPositionOnTheBar() {
        // With max at 4000, a break at 1000 is a quarter of the way along and one at 9000 lies
        // past the end.
        val bar = SeekBarWithAdBreaks(context, Robolectric.buildAttributeSet().build()).apply { max = 4000 }
        bar.setAdBreaks(listOf(1000L, 9000L).map { AdBreakInfo.Builder(it).setId("break-$it").build() }, android.R.color.white)
        // The exact 440 by 40 measure and layout give the bar a fixed width to work out marker
        // positions from.
        bar.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, 440, 40)
        val markers = mutableListOf<Float>()
        bar.draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                // Only circles drawn with the colour passed to setAdBreaks count as markers; for
                // example, with padding of 20 on each side the expected x is 20 + 400 / 4 = 120.
                if (paint.color == app.getColor(android.R.color.white)) markers.add(cx)
            }
        })
        // A quarter of the way along the bar; the break past its end has no marker.
        assertEquals(listOf(bar.paddingLeft + (440 - bar.paddingLeft - bar.paddingRight) / 4f), markers)
    }
}
