/*
 * Content part of a tracking event: its id, DRM scheme, MIME type and stream URL, with everything
 * but the id optional.
 */
package com.melvaria.tbxcore.model.unity.api

import com.google.gson.annotations.SerializedName

data class UnityEventsContent(
    @SerializedName("id") val id: String,
    @SerializedName("drmScheme") val drmScheme: String?,
    @SerializedName("mimeType") val mimeType: String?,
    @SerializedName("url") val url: String?
)
