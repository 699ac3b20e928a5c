/*
 * Playback state nested in UnityEventsRequest; with no defaults, every field, including the nested
 * resolution object, must be passed explicitly.
 */
package com.melvaria.tbxcore.model.unity.api

import com.google.gson.annotations.SerializedName

data class UnityEventsPlayback (
    @SerializedName("position") val position: Int?,
    @SerializedName("timeSpent") val timeSpent: Int?,
    @SerializedName("bitrate") val bitrate: Int?,
    @SerializedName("resolution") val resolution: UnityEventsResolution?
)
