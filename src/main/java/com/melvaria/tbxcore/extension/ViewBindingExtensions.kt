/*
 * Data binding adapters for plain views: a looping video player, layout width and height, the
 * selected state, and visibility switches driven by null, emptiness or a Boolean. Each adapter
 * acts only on the view it is attached to. GONE removes a view from layout, while INVISIBLE keeps
 * its space.
 */
package com.melvaria.tbxcore.extension

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.VideoView
import androidx.databinding.BindingAdapter
import java.util.ArrayList

@BindingAdapter("autoPlayUrl")
fun VideoView.videoViewAutoPlayUrl(url: String?) {
    // A missing URL, as before the bound variable is set, starts nothing.
    if (url == null) return
    // After the first start, the completion listener restarts playback, so the video loops until
    // the view is stopped or detached.
    setVideoURI(Uri.parse(url))
    start()
    setOnCompletionListener { start() }
}

@BindingAdapter("android:layout_width")
fun View.setLayoutWidth(width: Float) {
    val lp = layoutParams
    // The Float is truncated, so 12.7 becomes 12 pixels.
    lp.width = width.toInt()
    // The params are assigned back because changing the field alone does not make the view lay
    // itself out again.
    layoutParams = lp
}

@BindingAdapter("android:layout_height")
fun View.setLayoutHeight(height: Float) {
    val lp = layoutParams
    lp.height = height.toInt()
    layoutParams = lp
}

@BindingAdapter("selected")
fun View.setSelected(selected: Boolean?) {
    // Comparing with true treats null as not selected.
    isSelected = selected == true
}

@BindingAdapter("goneIfNotNull")
fun View.goneIfNotNull(value: Any?) {
    val visibility = if (value != null) View.GONE else View.VISIBLE
    setVisibility(visibility)
}

@BindingAdapter("goneIfNull")
fun View.goneIfNull(value: Any?) {
    val visibility = if (value == null) View.GONE else View.VISIBLE
    setVisibility(visibility)
}

@BindingAdapter("goneIfEmpty")
fun View.goneIfEmpty(list: ArrayList<String>?) {
    // Both a null list and an empty list hide the view.
    val visibility = if (list == null || list.size <= 0) View.GONE else View.VISIBLE
    setVisibility(visibility)
}

@BindingAdapter("goneIfEmpty")
fun View.goneIfEmpty(value: String?) {
    // TextUtils.isEmpty treats both null and "" as empty, but a string of spaces still shows the
    // view.
    val visibility = if (TextUtils.isEmpty(value)) View.GONE else View.VISIBLE
    setVisibility(visibility)
}

@BindingAdapter("goneIfFalse")
fun View.goneIfFalse(show: Boolean) {
    val visibility = if (show) View.VISIBLE else View.GONE
    setVisibility(visibility)
}

@BindingAdapter("goneIfTrue")
fun View.goneIfTrue(hide: Boolean) {
    val visibility = if (!hide) View.VISIBLE else View.GONE
    setVisibility(visibility)
}

@BindingAdapter("invisibleIfTrue")
fun View.invisibleIfTrue(hide: Boolean) {
    val visibility = if (hide) View.INVISIBLE else View.VISIBLE
    setVisibility(visibility)
}

@BindingAdapter("invisibleIfFalse")
fun View.invisibleIfFalse(show: Boolean) {
    val visibility = if (!show) View.INVISIBLE else View.VISIBLE
    setVisibility(visibility)
}
