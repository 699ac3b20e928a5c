/*
 * Broadcasts of a channel, and the list may be null when the field is absent.
 */
package com.melvaria.tbxcore.model.unity.api

import com.google.gson.annotations.SerializedName
import com.melvaria.tbxcore.model.Broadcast

data class UnityGetBroadcastsResponse(
    @SerializedName("broadcasts") val broadcastList: List<Broadcast>?
)
