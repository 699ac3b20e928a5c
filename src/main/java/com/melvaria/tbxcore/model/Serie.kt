/*
 * Gson-mapped series identity with required id and titles and an optional short id.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

data class Serie(
    @SerializedName("id")
    val id: String,

    @SerializedName("title")
    val title: String,

    @SerializedName("alternativeTitle")
    val alternativeTitle: String,

    @SerializedName("shortId")
    val shortId: String?

)
