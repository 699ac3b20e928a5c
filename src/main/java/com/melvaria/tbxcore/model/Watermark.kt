/*
 * Watermark that an entitlement carries, given only by its URL.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

data class Watermark(@SerializedName("url") val url: String?)
