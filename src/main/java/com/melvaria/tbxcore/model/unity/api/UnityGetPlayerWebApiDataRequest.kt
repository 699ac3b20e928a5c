/*
 * Body of the broadcast-list request: the project id and an optional player.
 */
package com.melvaria.tbxcore.model.unity.api

import com.google.gson.annotations.SerializedName

data class UnityGetPlayerWebApiDataRequest(
    @SerializedName("projectId") val projectId: String,
    @SerializedName("player") val player: String?
)
