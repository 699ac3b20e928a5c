/*
 * Gson model of a broadcast. Its network and image accessors read only the first list entry and
 * return null when the list is null or empty.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

data class Broadcast(
        @SerializedName("id") val id: String?,
        @SerializedName("images") val images: ArrayList<Image>?,
        @SerializedName("networks") val networks: List<Network>?,
        @SerializedName("hasCatchUp") val hasCatchUp: Boolean?,
        @SerializedName("liveprogressbar") val isLiveProgressbar: Boolean?
) {
    val networkName: String?
        get() = networks?.firstOrNull()?.name

    val networkCode: String?
        get() = networks?.firstOrNull()?.network

    fun getFirstImage(): Image? {
        return images?.firstOrNull()
    }
}
