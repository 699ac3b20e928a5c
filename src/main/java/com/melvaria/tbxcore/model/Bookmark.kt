package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

/**
 * The backend keeps positions in seconds, as the player reports them.
 */
data class Bookmark(@SerializedName("position") val position: Long?) {
    /**
     * E.g. 90 seconds gives 90000; null stays null.
     */
    val positionMillis: Long?
        get() = position?.times(1000)
}
