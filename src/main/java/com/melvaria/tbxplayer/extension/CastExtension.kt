/*
 * Builds the CastCustomData payload for a cast session from the params' network settings, an
 * entitlement and a content URL. customCastData passes the params' own entitlement and contentUrl
 * to customCastDataForEntitlement. That function assembles the event data, an optional
 * next-episode block and the content fields in the positional order the CastCustomData constructor
 * takes.
 */
package com.melvaria.tbxplayer.extension

import com.melvaria.tbxcore.managers.RuntimeDataManager
import com.melvaria.tbxcore.model.contenturl.ContentUrl
import com.melvaria.tbxcore.model.contenturl.Entitlement
import com.melvaria.tbxcore.model.tbxCast.CastCustomData
import com.melvaria.tbxcore.model.tbxCast.CastEventData
import com.melvaria.tbxcore.model.tbxCast.NextEpisode
import com.melvaria.tbxplayer.model.TbxCastParams

fun TbxCastParams.customCastData(): CastCustomData {
    return customCastDataForEntitlement(entitlement, contentUrl)
}

fun TbxCastParams.customCastDataForEntitlement(entitlement: Entitlement,
                                               contentUrl: ContentUrl): CastCustomData {
    val eventData = CastEventData(netParams.jwt,
            netParams.profileId,
            netParams.playerId,
            entitlement.contentType?.mimeType,
            RuntimeDataManager.userAgent)

    val nextContent = contentUrl.nextContent

    val nextSerie = contentUrl.nextContent?.serie

    // Next-episode info is built only when the next content also carries a serie, and a null
    // season list becomes an empty list.
    val nextEpisode: NextEpisode? = if (nextContent != null && nextSerie != null) {
        NextEpisode(nextSerie.id,
                    nextContent.seasonList ?: arrayListOf(),
                    nextContent.season,
                    nextContent.episode,
                    contentUrl.content.id)
    } else {
        null
    }

    return CastCustomData(entitlement.drmLicense,
            contentUrl.content.provider,
            netParams.baseUrl.trim().removeSuffix("/"),
            eventData,
            nextEpisode,
            -1.0,
            ctaChannel,
            contentUrl.content.network,
            contentUrl.content.id,
            0.0,
            contentUrl.content.duration?.toDouble()?.toString(),
            imageSet,
            isLiveProgressBar,
            null,
            entitlement.ads,
            entitlement.watermark,
            contentUrl.content.hasCatchUp,
            broadcastList?.toMutableList(),
            netParams,
            contentUrl.content.isFree,
            contentUrl.content.title)
}
