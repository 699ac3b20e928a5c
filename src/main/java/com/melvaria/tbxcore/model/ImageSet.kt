/*
 * Pairs a content's thumbnail image with its poster image.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName

data class ImageSet(
    @SerializedName("thumb") val thumb: Image,
    @SerializedName("poster") val poster: Image
)
