package com.melvaria.tbxcore.extension

import android.net.Uri
import com.melvaria.tbxcore.model.Image

/**
 * Adds the resize query the image server reads: size is the ratio type's name, and crop is
 * "resizeScale" when no cropping is wanted, else "resizeScaleAndCrop". Null when the image has no
 * url.
 */
fun Image.getFormattedImageUrl(sizeCode: Image.RatioType?, noCropImageOption: Boolean): String? =
    url?.let { Uri.parse(it).getFormattedImageUri(sizeCode, noCropImageOption).toString() }

/**
 * Renamed on the JVM, where it has the same signature as the extension above.
 */
@JvmName("formatImageUrl")
fun getFormattedImageUrl(image: Image, sizeCode: Image.RatioType?, noCropImageOption: Boolean): String? =
    image.getFormattedImageUrl(sizeCode, noCropImageOption)

fun Uri.getFormattedImageUri(sizeCode: Image.RatioType?, noCropImageOption: Boolean = true): Uri =
    buildUpon().apply {
        // Without a sizeCode only crop is appended.
        sizeCode?.let { appendQueryParameter("size", it.name) }
        appendQueryParameter("crop", if (noCropImageOption) "resizeScale" else "resizeScaleAndCrop")
    }.build()

/**
 * Null when the list is empty or holds no thumb.
 */
fun List<Image>.firstThumbImageOrNull(): Image? = firstOrNull { it.isThumb() }

fun List<Image>.firstPosterImageOrNull(): Image? = firstOrNull { it.isPoster() }
