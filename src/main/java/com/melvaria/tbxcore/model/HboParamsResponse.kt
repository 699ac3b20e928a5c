package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

/**
 * Both parts are nullable; getHBOManifestInfo fails when manifestURL is missing.
 */
data class HboParamsResponse(
    @SerializedName("authZResponse") val authZResponse: AuthZResponse?,
    @SerializedName("playbackCtx") val playbackCtx: PlaybackCtx?
) {
    data class AuthZResponse(@SerializedName("token") val token: String?)

    /**
     * manifestURL is the XML manifest that holds the key id sent with the licence request.
     */
    data class PlaybackCtx(
        @SerializedName("licenseURL") val licenseURL: String?,
        @SerializedName("manifestURL") val manifestURL: String?
    )
}
