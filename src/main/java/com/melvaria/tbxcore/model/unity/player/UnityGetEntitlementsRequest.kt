/*
 * Body of the content URL request. contentId also fills the path. The network, time window and
 * flags are optional, and Gson's default settings leave out those that are null.
 */
package com.melvaria.tbxcore.model.unity.player

import com.google.gson.annotations.SerializedName

data class UnityGetEntitlementsRequest(
    @SerializedName("contentId") val contentId: String,
    @SerializedName("network") val network: String?,
    @SerializedName("startTime") val startTime: String?,
    @SerializedName("endTime") val endTime: String?,
    @SerializedName("liveProgressBar") val isLiveProgressBar: Boolean?,
    @SerializedName("crmIsBillboard") val crmIsBillboard: Boolean?
)
