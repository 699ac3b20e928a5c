/*
 * Buffering statistics nested under bufferStats in UnityEventsRequest.
 */
package com.melvaria.tbxcore.model.unity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers that omit arguments get zero or false rather than null, so those keys still reach
 * the JSON.
 */
@Keep
data class UnityEventsBufferStats (
    @SerializedName("currentTime") val currentTime: Int? = 0,
    @SerializedName("readyState") val readyState: Int? = 0,
    @SerializedName("secondsToLoad") val secondsToLoad: Double? = 0.0,
    @SerializedName("bufferCount") val bufferCount: Int? = 0,
    @SerializedName("scrubbing") val scrubbing: Boolean? = false
)
