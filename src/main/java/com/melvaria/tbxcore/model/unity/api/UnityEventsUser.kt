/*
 * User part of a tracking event, holding only the profile id.
 */
package com.melvaria.tbxcore.model.unity.api

import com.google.gson.annotations.SerializedName

data class UnityEventsUser(
    @SerializedName("profileId") val profileId: String?
)
