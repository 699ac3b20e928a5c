package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

/**
 * The parts of a DASH manifest (MPD) that carry the content key id.
 */
data class HboManifestResponseMpd(@SerializedName("Period") val period: Period) {

    data class Period(@SerializedName("AdaptationSet") val adaptationSet: List<AdaptationSet>?)

    data class AdaptationSet(
        @SerializedName("contentType") val contentType: String?,
        @SerializedName("ContentProtection") val contentProtection: List<ContentProtection>?
    )

    /**
     * The name keeps the cenc prefix the manifest attribute carries.
     */
    data class ContentProtection(@SerializedName("cenc:default_KID") val defaultKid: String?)
}
