/*
 * Wraps the parsed MPD and exposes the default KID of the first content protection on the first
 * video adaptation set, matching the content type case-insensitively.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

data class HboManifestResponse(
    @SerializedName("MPD") var mpd: HboManifestResponseMpd) {

    val skd: String?
        get() = mpd.period.adaptationSet?.find {
            it.contentType.equals("video", ignoreCase = true) }?.contentProtection?.firstOrNull()?.defaultKid
}
