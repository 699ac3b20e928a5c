/*
 * Gson-mapped network entry exposing its brand presence image and name through ContentProvider,
 * with name defaulting to an empty string when omitted.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

data class Network (
    @SerializedName("urn")
    var urn: String?,

    @SerializedName("order")
    var order: Int?,

    @SerializedName("network")
    var network: String?,

    @SerializedName("embed")
    var embed: Boolean?,

    @SerializedName("watermarkImage")
    var watermarkImage: Image?,

    @SerializedName("brandPresenceImage")
    override val brandPresenceImage: Image?,

    @SerializedName("name")
    override val name: String? = ""
): ContentProvider
