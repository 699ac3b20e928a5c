/*
 * Gson model of one ad entry, with derived accessors for the ad URL, the VMAP format and preroll
 * placement.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

data class Ad(
        @SerializedName("contentType") val contentType: String,
        @SerializedName("url") private val _url: String?,
        @SerializedName("adsResponse") val adsResponse: String?,
        @SerializedName("type") val type: String?,
        @SerializedName("timeOffset") val timeOffset: String?) {

    /**
     * Returns the url field only when contentType contains vast (case-sensitive); otherwise it
     * returns adsResponse.
     */
    val url
        get() = if (contentType.contains("vast")) _url else adsResponse

    val isVmap
        get() = contentType == "VMAP"

    val isPreroll: Boolean
        get() = type == "preroll"
}
