/*
 * Gson-mapped body for a concurrence call; every field is nullable and all but player default to
 * null, so callers pass only the fields a call needs.
 */
package com.melvaria.tbxcore.model.unity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops shrinking from stripping this class; the JSON key for hboToken is hboAuthzToken.
 */
@Keep
data class UnityConcurrenceRequest(
    @SerializedName("player") val player : String?,
    @SerializedName("position") val position : Int? = null,
    @SerializedName("token") val token : String? = null,
    @SerializedName("timeSpent") val timeSpent : Int? = null,
    @SerializedName("sequenceNumber") val sequenceNumber : Int? = null,
    @SerializedName("event") val event : String? = null,
    @SerializedName("status") val status : String? = null,
    @SerializedName("hboAuthzToken") val hboToken: String? = null
)
