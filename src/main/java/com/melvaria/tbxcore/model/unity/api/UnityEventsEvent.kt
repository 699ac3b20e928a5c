/*
 * One named event with a number and value, sent as the events field of UnityEventsRequest.
 */
package com.melvaria.tbxcore.model.unity.api

import com.google.gson.annotations.SerializedName

data class UnityEventsEvent(
    @SerializedName("name") val name: String?,
    @SerializedName("number") val number: Int?,
    @SerializedName("value") val value: Int?
)
