package com.melvaria.tbxcore.model.tbxCast

import com.google.gson.annotations.SerializedName

/**
 * What the Cast receiver needs to report events to the backend on the sender's behalf.
 */
data class CastEventData(
    @SerializedName("jwt") val jwt: String,
    @SerializedName("profileId") val profileId: String?,
    @SerializedName("playerId") val playerId: String?,
    @SerializedName("mimeType") val mimeType: String?,
    @SerializedName("userAgent") val userAgent: String
)
