/*
 * Video width and height reported in a tracking event, both optional.
 */
package com.melvaria.tbxcore.model.unity.api

import com.google.gson.annotations.SerializedName

data class UnityEventsResolution(
    @SerializedName("width") val width: Int?,
    @SerializedName("height") val height: Int?
)
