/*
 * Gson model of a channel that supplies the ContentProvider brandPresenceImage and name properties
 * from JSON fields with the same names.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

data class Channel(
        @SerializedName("code")  val code: String?,
        @SerializedName("urn") val urn: String?,
        @SerializedName("brandPresenceImage") override val brandPresenceImage: Image?,
        @SerializedName("name") override val name: String?
) : ContentProvider
