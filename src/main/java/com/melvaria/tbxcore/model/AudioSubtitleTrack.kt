/*
 * One audio or subtitle track of an entitlement: its format, where it is fetched, its language
 * code and a display label.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

data class AudioSubtitleTrack(
    @SerializedName("contentType") val contentType: Type?,
    @SerializedName("uri") val uri: String?,
    @SerializedName("lang") val langShortCode: String?,
    @SerializedName("label") val label: String?
) {
    /**
     * The text of a type is its MIME type.
     */
    enum class Type(private val mimeType: String) {
        /**
         * Gson accepts the lower-case name, the upper-case name or the MIME type, and any other
         * text leaves contentType null.
         */
        @SerializedName(value = "vtt", alternate = ["VTT", "text/vtt"])
        VTT("text/vtt"),

        @SerializedName(value = "ttml", alternate = ["TTML", "application/ttml+xml"])
        TTML("application/ttml+xml");

        override fun toString() = mimeType
    }
}
