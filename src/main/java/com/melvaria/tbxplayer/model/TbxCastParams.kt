/*
 * Bundles what a cast session needs: network params, entitlement, content URL, playback position
 * and the broadcast list. The cast custom data and the image set are derived lazily from these on
 * first read and then kept.
 */
package com.melvaria.tbxplayer.model

import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxcore.model.ImageSet
import com.melvaria.tbxcore.model.TbxNetParams
import com.melvaria.tbxcore.model.contenturl.ContentUrl
import com.melvaria.tbxcore.model.contenturl.Entitlement
import com.melvaria.tbxcore.model.tbxCast.CastCustomData
import com.melvaria.tbxplayer.extension.customCastData
import com.melvaria.tbxplayer.extension.getImagesSet

data class TbxCastParams (
    val netParams: TbxNetParams,
    val entitlement: Entitlement,
    val contentUrl: ContentUrl,
    val ctaChannel: String? = null,
    val isLiveProgressBar: Boolean = false,
    val videoPosition: Long,
    val isCastable: Boolean = false,
    val broadcastList: List<Broadcast>?
) {

    /**
     * Built by the customCastData extension on first read, then cached for this instance.
     */
    val customCastData: CastCustomData by lazy {
        customCastData()
    }

    // Broadcast (non audio-only) content prefers the images of its network's broadcast,
    // falling back to the content's own images.
    val imageSet: ImageSet? by lazy {
        val set = when {
            contentUrl.content.contentType.isBroadcast() && contentUrl.content.audioOnly != true ->
                broadcastList?.find { it.networkCode == contentUrl.content.network }?.images?.getImagesSet()
            else -> null
        }
        // A null from the broadcast branch falls back to the content's own images, for example
        // when no broadcast matches the network.
        set ?: contentUrl.content.images?.getImagesSet()
    }
}
