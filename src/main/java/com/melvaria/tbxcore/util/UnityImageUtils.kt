package com.melvaria.tbxcore.util

import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.melvaria.tbxcore.R
import com.melvaria.tbxcore.extension.getFormattedImageUrl
import com.melvaria.tbxcore.model.Image
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic

/**
 * Utility for Unity specific image processing.
 */
object UnityImageUtils {

    /**
     * Caches the given [image] of the given [formatting type][sizeCode].
     */
    @JvmStatic
    suspend fun preCacheUnityImage(image: Image, sizeCode: Image.RatioType, noCropImageOption: Boolean): Boolean =
        suspendCoroutine { continuation ->
            Picasso.get().load(image.getFormattedImageUrl(sizeCode, noCropImageOption))
                .fetch(object : com.squareup.picasso.Callback {
                    // The continuation is resumed exactly once, either here or in onError, so the
                    // caller always gets a result.
                    override fun onSuccess() {
                        continuation.resume(true)
                    }

                    override fun onError(e: Exception?) {
                        // A failed fetch comes back as false instead of an exception, so callers
                        // must check the result.
                        continuation.resume(false)
                    }
                })
    }

    @JvmStatic
    private fun startPicassoLoadOnUnityImage(
        url: String?,
        viewTarget: ImageView,
        successScale: ImageView.ScaleType,
        noImageResId: Int,
        noImageSizeScale: Float = 1f,
        showLoading: Boolean = true,
        transformation: Transformation? = null,
        onError: ((ImageView) -> Unit)? = null,
        onSuccess: ((ImageView) -> Unit)? = null
    ) {
        // Without an error action, falls back to the scaled no-image resource.
        val onErrorFunc: () -> Unit = {
            onError?.invoke(viewTarget) ?: run {
                // This fallback runs only when no onError action was given.
                viewTarget.setImageResource(noImageResId)
                // Scale is applied to the view itself, so a later success must reset it; onSuccess
                // below does not.
                viewTarget.scaleX = noImageSizeScale
                viewTarget.scaleY = noImageSizeScale
                // CENTER shows the no-image drawable at its own size rather than stretched to the
                // view.
                viewTarget.scaleType = ImageView.ScaleType.CENTER
                val loadingPadding = viewTarget.context.resources.getDimension(R.dimen.loadingPadding).toInt()
                viewTarget.setPadding(
                    loadingPadding,
                    loadingPadding,
                    loadingPadding,
                    loadingPadding
                )
            }
        }
        // A null or blank url never reaches Picasso, so neither the placeholder nor the error
        // drawable is shown.
        if (url.isNullOrBlank()) {
            onErrorFunc()
        } else {
            // error() first shows ic_no_img_56 on failure, and then onErrorFunc may replace it
            // with the custom resource.
            Picasso.get().load(url)
                .let { if (showLoading) it.placeholder(R.drawable.progress_anim) else it }
                .let { if (transformation != null) it.transform(transformation) else it }
                .error(R.drawable.ic_no_img_56)
                .into(
                    viewTarget,
                    object : com.squareup.picasso.Callback {
                        override fun onSuccess() {
                            // Visibility is restored because the hide-on-error action may have
                            // left the view INVISIBLE or GONE.
                            viewTarget.visibility = View.VISIBLE
                            viewTarget.scaleType = successScale
                            // This clears the padding and the scale the no-image fallback may
                            // have set on an earlier load into the same view.
                            viewTarget.setPadding(0, 0, 0, 0)
                            viewTarget.scaleX = 1f
                            viewTarget.scaleY = 1f
                            onSuccess?.invoke(viewTarget)
                        }

                        override fun onError(e: Exception?) {
                            onErrorFunc()
                        }
                    }
                )
        }
    }

    data class PicassoLoadOnUnityImageBuilder(
        private val viewTarget: ImageView,
        private val url: String?
    ) {
        /**
         * The url is null when image is null, so buildAndRun goes straight to the error path.
         */
        constructor(viewTarget: ImageView, image: Image?, noCropImageOption: Boolean, sizeCode: Image.RatioType? = null): this(
            viewTarget,
            image?.getFormattedImageUrl(sizeCode, noCropImageOption)
        )

        @Suppress("MemberVisibilityCanBePrivate")
        var bInvisibleOnError: Boolean = false

        private var bOnError: ((ImageView) -> Unit)? = null
        private var bOnSuccess: ((ImageView) -> Unit)? = null
        private var bTransformation: Transformation? = null
        private var bShowLoading = true
        private var bSuccessScale = ImageView.ScaleType.FIT_CENTER
        /**
         * This default matches the drawable that Picasso's error() shows.
         */
        private var bNoImageResId: Int = R.drawable.ic_no_img_56
        private var bNoImageSizeScale: Float = 1f

        @Suppress("MemberVisibilityCanBePrivate")
        var bShowErrorPlaceholder: Boolean = true

        /**
         * Show/hide loading placeholder using the progress_anim while trying to get/set the image from the given URL.
         *
         * @param[show] `true` to show the loading placeholder; `false` to hide it.
         */
        @Suppress("unused")
        fun showLoading(show: Boolean) = apply { bShowLoading = show }

        /**
         * Specify which [scale type][successScale] to use for successfully adding the image to the view.
         * @param[scaleType] The scale type to use for successfully adding the image to the view.
         */
        fun successScale(scaleType: ImageView.ScaleType) = apply { bSuccessScale = scaleType }

        /**
         * Specify which [transformation][trans] to use before rendering the image on the view.
         * @param[trans] The transformation to use before rendering the image on the view.
         */
        fun transformation(trans: Transformation) = apply { bTransformation = trans }

        /**
         * Specify which [resource][id] to position on the view when a [url] could not be set.
         * @param[id] The resource to position on the view when a [url] could not be set.
         */
        fun noImageResIs(id: Int) = apply { bNoImageResId = id }

        /**
         * Specify the rendering [scale of the image][scale] to use when the placeholder for when the image gets set on
         * the view can not be loaded.
         * @param[scale] The scale factor to apply to the image before rendering it on the view when a [url] could not
         * be set.
         */
        @Suppress("unused")
        fun noImageSizeScale(scale: Float) = apply { bNoImageSizeScale = scale }

        /**
         * Executes an [action] when a [url] could not set the image on the view.
         * @param[action] The action to execute when a [url] could not set the image on the view.
         */
        fun onError(action: (ImageView) -> Unit) = apply {
            // The placeholder check is read when the action runs, so a later hideErrorPlaceholder
            // also suppresses it here.
            bOnError = { imageView ->
                if (bShowErrorPlaceholder) imageView.setImageResource(bNoImageResId)
                action(imageView)
            }
        }

        /**
         * Executes an [action] when a [url] successfully sets the image on the view.
         * @param[action] The action to execute when a [url] successfully sets the image on the view.
         */
        fun onSuccess(action: (ImageView) -> Unit) = apply { bOnSuccess = action }

        /**
         * Hides the error placeholder when there is an error for the image, instead of just showing the placeholder
         * no_image resource.
         *
         * @param[invisible] `true` to make the image invisibly on image set error; `false` to make it gone. When
         * `true`, the image will take space that the image would have occupied (same as using [View.INVISIBLE]).
         * When `false`, the image will not take any space (same as using [View.GONE]).
         */
        fun hideErrorPlaceholder(invisible: Boolean) = apply {
            // If onError comes after this, its action replaces this hide wrapper, so the view is
            // no longer hidden.
            bShowErrorPlaceholder = false
            bInvisibleOnError = invisible
            val previousOnError = bOnError
            // This wraps any earlier action: the view is hidden first, then the previous action
            // runs.
            bOnError = { imageView ->
                imageView.visibility = if (bInvisibleOnError) View.INVISIBLE else View.GONE
                previousOnError?.invoke(imageView)
            }
        }

        /**
         * Uses Picasso to do the library load and requested view placements.
         */
        fun buildAndRun() {
            // Values are read at call time, so the order of the builder calls only matters for the
            // onError wrapping.
            startPicassoLoadOnUnityImage(
                url = url,
                viewTarget = viewTarget,
                successScale = bSuccessScale,
                noImageResId = bNoImageResId,
                noImageSizeScale = bNoImageSizeScale,
                showLoading = bShowLoading,
                transformation = bTransformation,
                onError = bOnError,
                onSuccess = bOnSuccess
            )
        }
    }
}
