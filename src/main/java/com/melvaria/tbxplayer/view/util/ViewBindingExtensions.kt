/*
 * Changes any subset of a view's margins and keeps the rest at their current values, then applies
 * the params again so the change takes effect.
 */
package com.melvaria.tbxplayer.view.util

import android.view.View
import android.view.ViewGroup

fun View.setMargins(left: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                    top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
                    right: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
                    bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) {

    (layoutParams as ViewGroup.MarginLayoutParams).apply {
        setMargins(left, top, right, bottom)
    }.also {
        // Assigning the params back goes through View.setLayoutParams, which requests a new
        // layout.
        layoutParams = it
    }
}
