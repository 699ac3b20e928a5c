/*
 * Answer to a concurrence call. Only success == true counts as allowed, and null counts as not
 * allowed.
 */
package com.melvaria.tbxcore.model.unity.api

import com.google.gson.annotations.SerializedName

data class UnityConcurrenceResponse(
    @SerializedName("token") val token: String?,
    @SerializedName("success") val success: Boolean?
)
