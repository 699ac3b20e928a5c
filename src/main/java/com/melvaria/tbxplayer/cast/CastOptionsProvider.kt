/*
 * Supplies the Cast framework configuration. Both the notification target and the expanded
 * controller open ActivityCastControls, and the receiver application id comes from
 * TbxCastManager.chromeCastId. HintedImagePicker chooses artwork for each Cast surface: it treats
 * the first two metadata images as the thumbnail and the poster, and picks one based on the image
 * hint type. It then formats the chosen url through getFormattedImageUri with a ratio type and
 * wraps the result in a WebImage, or returns null when there is no usable url.
 */
package com.melvaria.tbxplayer.cast

import android.content.Context
import android.net.Uri
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.google.android.gms.common.images.WebImage
import com.melvaria.tbxcore.extension.getFormattedImageUri
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.view.ui.ActivityCastControls

class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions {

        val notificationOptions = NotificationOptions.Builder()
            .setTargetActivityClassName(ActivityCastControls::class.java.name).build()
        val mediaOptions = CastMediaOptions.Builder()
            .setImagePicker(HintedImagePicker())
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(ActivityCastControls::class.java.name).build()
        return CastOptions.Builder().apply {
            // When chromeCastId is null, setReceiverApplicationId is never called and the builder
            // keeps whatever it had by default.
            TbxCastManager.chromeCastId?.let { setReceiverApplicationId(it) }
        }.setCastMediaOptions(mediaOptions).build()

    }

    /**
     * No extra session providers are registered beyond the framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? = null


    /**
     * Use this custom image picker to select the best available image in the cast sdk
     */
    class HintedImagePicker : ImagePicker() {

        override fun onPickImage(mediaMetadata: MediaMetadata?, hints: ImageHints): WebImage? {
            // Without metadata or images, no artwork is offered for any hint type.
            if (mediaMetadata == null || !mediaMetadata.hasImages())
                return null

            val images: List<WebImage> = mediaMetadata.images
            // The position in the list decides the role: index 0 is the thumbnail and index 1 is
            // the poster. getOrNull yields null when fewer images exist, so a single-image item
            // has no poster.
            val thumbImage = images.getOrNull(0)
            val posterImage = images.getOrNull(1)

            val thumbImageUrl = thumbImage?.url
            val posterImageUrl = posterImage?.url

            // An image whose url equals Uri.EMPTY counts as missing, the same as having no image
            // at all.
            val thumbUrlExist = thumbImage != null && thumbImage.url != Uri.EMPTY
            val posterUrlExist = posterImage != null && posterImage.url != Uri.EMPTY

            // Each hint type prefers one image and falls back to the other. The unknown, dialog
            // background and expanded controller types prefer the poster; the notification and
            // mini controller thumbnails prefer the thumbnail; the lock screen prefers the poster;
            // any other type tries the thumbnail first. Null is returned when neither image has a
            // url.
            return (when (hints.type) {
                IMAGE_TYPE_UNKNOWN, IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND -> if (!posterUrlExist)
                    // A fallback to the thumbnail keeps the thumbnail ratio type, so the ratio
                    // always follows the image actually chosen here.
                    if (thumbUrlExist && thumbImageUrl != null) thumbImageUrl.getFormattedImageUri(Image.RatioType.CAST_THUMB) else null
                else
                    if (posterImageUrl != null) posterImageUrl.getFormattedImageUri(Image.RatioType.CAST_POSTER) else null
                IMAGE_TYPE_NOTIFICATION_THUMBNAIL -> if (!thumbUrlExist)
                    // The notification fallback formats the poster with the thumbnail ratio and
                    // passes false as the extra argument.
                    if (posterUrlExist && posterImageUrl != null) posterImageUrl.getFormattedImageUri(Image.RatioType.CAST_THUMB, false) else null
                else
                    if (thumbImageUrl != null) thumbImageUrl.getFormattedImageUri(Image.RatioType.CAST_THUMB) else null
                IMAGE_TYPE_MINI_CONTROLLER_THUMBNAIL -> if (!thumbUrlExist)
                    // The mini controller fallback, unlike the notification case, keeps the poster
                    // ratio for the poster url.
                    if (posterUrlExist && posterImageUrl != null) posterImageUrl.getFormattedImageUri(Image.RatioType.CAST_POSTER, false) else null
                else
                    if (thumbImageUrl != null) thumbImageUrl.getFormattedImageUri(Image.RatioType.CAST_THUMB) else null
                // Worked case: metadata holding only one image leaves posterUrlExist false, so the
                // thumbnail is formatted with CAST_THUMB and false.
                IMAGE_TYPE_LOCK_SCREEN_BACKGROUND -> if (posterUrlExist)
                    if (posterImageUrl != null) posterImageUrl.getFormattedImageUri(Image.RatioType.CAST_POSTER) else null
                else
                    if (thumbUrlExist && thumbImageUrl != null) thumbImageUrl.getFormattedImageUri(Image.RatioType.CAST_THUMB, false) else null
                IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND -> if (!posterUrlExist)
                    // Only when the poster is absent does this branch pass false; the poster path
                    // uses the default argument.
                    if (thumbUrlExist && thumbImageUrl != null) thumbImageUrl.getFormattedImageUri(Image.RatioType.CAST_THUMB, false) else null
                else
                    if (posterImageUrl != null) posterImageUrl.getFormattedImageUri(Image.RatioType.CAST_POSTER) else null
                else -> (
                        if (thumbUrlExist)
                            thumbImageUrl?.getFormattedImageUri(Image.RatioType.CAST_THUMB)
                        else (
                                if (posterUrlExist)
                                    posterImageUrl?.getFormattedImageUri(Image.RatioType.CAST_POSTER)
                                else null))
            })?.let { WebImage(it) }
        }
    }
}
