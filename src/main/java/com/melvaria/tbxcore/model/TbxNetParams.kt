/*
 * Connection settings that player calls carry: base URL, jwt, project id and optional player and
 * profile ids. It is Serializable, so it can go into a Bundle.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TbxNetParams(
    @SerializedName("baseUrl") val baseUrl: String,
    @SerializedName("jwt") val jwt: String,
    @SerializedName("projectId") val projectId: String,
    @SerializedName("playerId") val playerId: String?,
    @SerializedName("profileId") val profileId: String?
) : Serializable
