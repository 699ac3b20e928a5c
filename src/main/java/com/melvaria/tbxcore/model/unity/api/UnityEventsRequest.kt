/*
 * Top-level events report combining content, playback, user and buffer statistics with player ID,
 * authorization token and version, each nested type serialized as a JSON object.
 */
package com.melvaria.tbxcore.model.unity.api

import com.google.gson.annotations.SerializedName

/**
 * events holds a single UnityEventsEvent rather than a list, so it is written as one JSON object;
 * Gson skips null fields by default.
 */
data class UnityEventsRequest (
    @SerializedName("content") val content: UnityEventsContent?,
    @SerializedName("playback") val playback: UnityEventsPlayback?,
    @SerializedName("user") val user: UnityEventsUser?,
    @SerializedName("playerID") val playerID: String?,
    @SerializedName("hboAuthzToken") val hboAuthzToken: String?,
    @SerializedName("version") val version: Int?,
    @SerializedName("events") val events: UnityEventsEvent?,
    @SerializedName("bufferStats") val bufferStats: UnityEventsBufferStats?
)
