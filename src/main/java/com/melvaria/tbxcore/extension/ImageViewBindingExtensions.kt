/*
 * Data binding adapters for ImageView that load images with Picasso and set activation, scale type
 * and visibility from layout attributes. Simple adapters load a URL or Image directly. The "Unity"
 * adapters build a URL through getFormattedImageUrl and hand it to
 * UnityImageUtils.PicassoLoadOnUnityImageBuilder, configure it, then call buildAndRun. Several
 * adapters share the "loadUnityImage" attribute but differ in their other attributes, so data
 * binding picks one by the set of attributes a layout gives, and most shorter ones forward to a
 * longer overload.
 */
package com.melvaria.tbxcore.extension

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.squareup.picasso.Picasso
import com.melvaria.tbxcore.R
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxcore.util.UnityImageUtils
import jp.wasabeef.picasso.transformations.BlurTransformation

@BindingAdapter("activated")
fun ImageView.setStateActivated(activated: Boolean?) {
    // A null binding value, such as before the variable is set, counts as not activated.
    isActivated = activated ?: false
}

@BindingAdapter("imageUrl")
fun ImageView.loadUrlImage(imageUrl: String?) {
    Picasso.get().load(imageUrl).error(R.drawable.ic_no_img_56).into(this)
}

@BindingAdapter("image")
fun ImageView.loadImage(image: Image?) {
    // A null Image or an empty URL starts no load, so the view keeps whatever drawable it already
    // shows.
    if (image != null && !TextUtils.isEmpty(image.url))
        Picasso.get().load(image.url).error(R.drawable.ic_no_img_56).into(this)
}

@BindingAdapter("imageUrlGoneIfEmpty")
fun ImageView.loadImageUrlGoneIfEmpty(imageUrl: String?) {
    // Visibility is restored with a URL, because a reused view may have been hidden by an earlier
    // empty one.
    if (!TextUtils.isEmpty(imageUrl)) {
        Picasso.get().load(imageUrl).into(this)
        visibility = View.VISIBLE
    } else visibility = View.GONE
}

@BindingAdapter("imageGoneIfEmpty")
fun ImageView.loadImageGoneIfEmpty(image: Image?) {
    // Unlike loadImage, an Image with no URL hides the view instead of leaving it unchanged, and a
    // later Image with a URL shows it again.
    if (image != null && !TextUtils.isEmpty(image.url)) {
        Picasso.get().load(image.url).into(this)
        visibility = View.VISIBLE
    } else visibility = View.GONE
}

@BindingAdapter("loadUnityImageUrlOrGone", "sizeCode", "noCropImageOption")
fun ImageView.loadUnityImageUrlOrGone(imageUrl: String?, sizeCode: String?, noCropImageOption: Boolean = false) {
    if (imageUrl.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        // A URL "a.jpg" with sizeCode "m" and noCropImageOption false becomes
        // "a.jpg?size=m&crop=resizeScaleAndCrop"; with a blank sizeCode it is
        // "a.jpg?crop=resizeScale" or "a.jpg?crop=resizeScaleAndCrop".
        val scale = if (noCropImageOption) "resizeScale" else "resizeScaleAndCrop"
        val formattedUrl = if (sizeCode.isNullOrBlank()) imageUrl+"?crop=$scale"
        else "$imageUrl?size=${sizeCode}&crop=$scale"
        Picasso.get().load(formattedUrl).into(this)
        visibility = View.VISIBLE
    }
}

@BindingAdapter("loadUnityImageBgBlurred", "sizeCode", "noCropImageOption", "successScaleType")
fun ImageView.loadUnityImageBgBlurred(image: Image?, sizeCode: Image.RatioType?, noCropImageOption: Boolean = true, successScaleType: ImageView.ScaleType?) {
    val formattedUrl = image?. let{getFormattedImageUrl(it, sizeCode, noCropImageOption)}
    // CENTER is set before the load starts; a successScaleType is handed to the builder only when
    // it is not null.
    scaleType = ImageView.ScaleType.CENTER
    if (formattedUrl.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        // The builder gets a blur transformation, no loading indicator, and hides the view when
        // the load fails.
        UnityImageUtils.PicassoLoadOnUnityImageBuilder(this, formattedUrl)
            .showLoading(false)
            .transformation(BlurTransformation(context))
            .onError { it.visibility = View.GONE }
            .also {
                if (successScaleType != null)
                    it.successScale(successScaleType)
            }.buildAndRun()
    }
}

@BindingAdapter("loadUnityImage", "sizeCode", "noCropImageOption", "showErrorPlaceholder", "invisibleOnError")
fun ImageView.loadUnityImage(image: Image?, sizeCode: Image.RatioType?, noCropImageOption: Boolean = true, showErrorPlaceholder: Boolean = true, invisibleOnError: Boolean = true) {
    val formattedUrl = image?. let{getFormattedImageUrl(it, sizeCode, noCropImageOption)}
    scaleType = ImageView.ScaleType.CENTER
    UnityImageUtils.PicassoLoadOnUnityImageBuilder(this, formattedUrl)
        .also {
            // With the placeholder turned off, a blank URL hides the view at once, while a real
            // URL hides it only if loading fails. INVISIBLE keeps the view's layout space and GONE
            // removes it. With the placeholder on, failure handling is left to the builder.
            if (!showErrorPlaceholder) {
                if (formattedUrl.isNullOrBlank()) {
                    visibility = if (invisibleOnError) View.INVISIBLE else View.GONE
                } else {
                    it.onError { img -> img.visibility = if (invisibleOnError) View.INVISIBLE else View.GONE }
                }
            }
        }.buildAndRun()
}

@BindingAdapter("loadUnityImageSilently", "sizeCode", "noCropImageOption", "showErrorPlaceholder", "invisibleOnError")
fun ImageView.loadUnityImageSilently(image: Image?, sizeCode: Image.RatioType?, noCropImageOption: Boolean = true, showErrorPlaceholder: Boolean = true, invisibleOnError: Boolean = true) {
    // Data binding cannot pass a lambda through these attributes, so this adapter forwards with no
    // success callback.
    loadUnityImageSilently(image, sizeCode, noCropImageOption, showErrorPlaceholder, invisibleOnError, null)
}
/**
 * This overload has no binding annotation and is for calls from code that need to react once the
 * image has loaded.
 */
fun ImageView.loadUnityImageSilently(image: Image?, sizeCode: Image.RatioType?, noCropImageOption: Boolean = true, showErrorPlaceholder: Boolean = true, invisibleOnError: Boolean = true, onSuccess: ((ImageView) -> Unit)? = null) {
    val formattedUrl = image?. let{getFormattedImageUrl(it, sizeCode, noCropImageOption)}
    scaleType = ImageView.ScaleType.CENTER
    UnityImageUtils.PicassoLoadOnUnityImageBuilder(this, formattedUrl)
        .also {
            if (!showErrorPlaceholder) {
                if (formattedUrl.isNullOrBlank()) {
                    visibility = if (invisibleOnError) View.INVISIBLE else View.GONE
                } else {
                    // The loading indicator is turned off only when the placeholder is off and a
                    // URL exists.
                    it.showLoading(false)
                }
                it.onError { img -> img.visibility = if (invisibleOnError) View.INVISIBLE else View.GONE }
            }
            // The success callback is registered on every call and receives this ImageView; a null
            // callback makes it do nothing.
            it.onSuccess { onSuccess?.invoke(this) }
        }.buildAndRun()
}

@BindingAdapter(
    "loadUnityImage",
    "sizeCode",
    "noCropImageOption",
    "showErrorPlaceholder",
    "invisibleOnError",
    "successScaleType"
)
fun ImageView.loadUnityImage(
    image: Image?, sizeCode: Image.RatioType?,
    noCropImageOption: Boolean = true,
    showErrorPlaceholder: Boolean = true,
    invisibleOnError: Boolean = true,
    successScaleType: ImageView.ScaleType?
) {
    val formattedUrl = image?.let { getFormattedImageUrl(it, sizeCode, noCropImageOption) }
    scaleType = ImageView.ScaleType.CENTER
    UnityImageUtils.PicassoLoadOnUnityImageBuilder(this, formattedUrl)
        .also {
            if (successScaleType != null)
                it.successScale(successScaleType)
            // Same rule as the shorter overload: with no placeholder, a blank URL hides the view
            // at once, and a real URL hides it only on failure.
            if (!showErrorPlaceholder) {
                if (formattedUrl.isNullOrBlank())
                    visibility = if (invisibleOnError)
                        View.INVISIBLE else View.GONE
                else
                    it.onError { img -> img.visibility =
                        if (invisibleOnError) View.INVISIBLE else View.GONE }
            }
        }.buildAndRun()
}

@BindingAdapter("loadUnityImage", "sizeCode", "noCropImageOption", "showErrorPlaceholder")
fun ImageView.loadUnityImage(
    image: Image?,
    sizeCode: Image.RatioType?,
    noCropImageOption: Boolean = true,
    showErrorPlaceholder: Boolean = true
) {
    // This resolves to the five-Boolean overload with invisibleOnError false, so a failed or
    // missing image makes the view GONE.
    loadUnityImage(image, sizeCode, noCropImageOption, showErrorPlaceholder, false)
}

@BindingAdapter("loadUnityImage", "sizeCode", "noCropImageOption", "noImageScale")
fun ImageView.loadUnityImage(image: Image?, sizeCode: Image.RatioType?, noCropImageOption: Boolean = true, noImageScale: Float = 1f) {
    // This forwards to the overload that takes a scale type and a no-image scale, with FIT_CENTER
    // applied when the load succeeds.
    loadUnityImage(image, sizeCode, noCropImageOption, ImageView.ScaleType.FIT_CENTER, noImageScale)
}

@BindingAdapter("loadUnityImage", "sizeCode", "noCropImageOption")
fun ImageView.loadUnityImage(image: Image?, sizeCode: Image.RatioType?, noCropImageOption: Boolean = true) {
    // The no-image scale is left at its default of 1f.
    loadUnityImage(image, sizeCode, noCropImageOption, ImageView.ScaleType.FIT_CENTER)
}

@BindingAdapter("loadUnityImage", "sizeCode", "noCropImageOption", "successScaleType", "noImageScale")
fun ImageView.loadUnityImage(
    image: Image?,
    sizeCode: Image.RatioType?,
    noCropImageOption: Boolean = true,
    successScaleType: ImageView.ScaleType?,
    noImageScale: Float = 1f
) {
    val formattedUrl = image?.let { getFormattedImageUrl(it, sizeCode, noCropImageOption) }
    scaleType = ImageView.ScaleType.CENTER
    // noImageScale is passed to the builder on every load; what it scales is decided inside the
    // builder.
    UnityImageUtils.PicassoLoadOnUnityImageBuilder(this, formattedUrl)
        .noImageSizeScale(noImageScale)
        .also {
            if (successScaleType != null)
                it.successScale(successScaleType)
        }.buildAndRun()
}

@BindingAdapter("loadUnityImage", "noCropImageOption")
fun ImageView.loadUnityImage(image: Image?, noCropImageOption: Boolean = true) {
    // Passing no sizeCode lets getFormattedImageUrl build the URL without a ratio type.
    loadUnityImage(image, null, noCropImageOption, ImageView.ScaleType.FIT_CENTER)
}
