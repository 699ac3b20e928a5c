/*
 * Chains player endpoint calls into the two results the player needs. One is the entitlement with
 * its playback permission and broadcasts, the other the HBO DRM info with the manifest's key ids.
 * Calls run one after another, and a required step that fails ends the chain, passing on its
 * failure without data. Optional extras that fail are just left out. The HBO manifest arrives as
 * XML and is walked with a pull parser into the MPD model's shape.
 */
package com.melvaria.tbxcore.repository

import android.util.Xml
import com.melvaria.tbxcore.http.ApiRequestUnityTbxPlayer
import com.melvaria.tbxcore.http.NetworkResponse
import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxcore.model.HboManifestResponse
import com.melvaria.tbxcore.model.HboManifestResponseMpd
import com.melvaria.tbxcore.model.HboResponse
import com.melvaria.tbxcore.model.TbxNetParams
import com.melvaria.tbxcore.model.content.Content
import com.melvaria.tbxcore.model.contenturl.ContentUrl
import com.melvaria.tbxcore.model.unity.api.UnityConcurrenceRequest
import com.melvaria.tbxcore.model.unity.api.UnityGetPlayerWebApiDataRequest
import com.melvaria.tbxcore.model.unity.player.UnityGetEntitlementsRequest
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.StringReader

object UnityPlayerRepository {

    /**
     * canPlay is false when the answer's success is missing or false. contentUrl is never null in
     * what this repository builds. broadCastList stays null unless the content is live or a
     * broadcast and has a channel code.
     */
    data class GetEntitlementResponse(
        val canPlay: Boolean,
        val contentUrl: ContentUrl?,
        val broadCastList: List<Broadcast>?
    )

    /**
     * Fetches the content URL with its entitlements, then asks the backend whether this player may
     * play it; a failure of either is returned as it came. The content's images and, for live
     * content, the broadcasts of its channel are added when they can be had.
     */
    suspend fun getEntitlementAndCanPlay(
        netParams: TbxNetParams,
        request: UnityGetEntitlementsRequest
    ): NetworkResponse<GetEntitlementResponse> {
        val contentUrlResponse = ApiRequestUnityTbxPlayer.getContentUrl(netParams, request.contentId, request)
        val contentUrl = contentUrlResponse.responseData
        /**
         * A success with no body counts as a failure, so contentUrl is non-null below.
         */
        if (!contentUrlResponse.isSuccess || contentUrl == null) return failed(contentUrlResponse)

        /**
         * Runs only once the content URL is known, and the concurrence body carries just the
         * player id.
         */
        val canPlayResponse = ApiRequestUnityTbxPlayer.postCanPlay(
            netParams, request.contentId, UnityConcurrenceRequest(netParams.playerId)
        )
        /**
         * Any non-success stops here, and the fetched content URL is dropped.
         */
        if (!canPlayResponse.isSuccess) return failed(canPlayResponse)

        val content: Content? = contentUrl.content
        var broadcasts: List<Broadcast>? = null
        if (content != null) {
            // If the content lookup fails or has no images, the content keeps the images it came
            // with.
            @Suppress("DEPRECATION")
            ApiRequestUnityTbxPlayer.getContentById(content.id, netParams).responseData?.images?.let {
                content.images = it
            }
            val channelId: String? = content.channelCode
            // A failed broadcast call leaves broadcasts null and does not fail the whole result.
            if (channelId != null && (content.isLive || content.contentType == Content.ContentType.BROADCAST)) {
                broadcasts = ApiRequestUnityTbxPlayer.getPlayerWebApiBroadcastList(
                    netParams, channelId, UnityGetPlayerWebApiDataRequest(netParams.projectId, netParams.playerId)
                ).responseData?.broadcastList
            }
        }
        /**
         * Example: a can-play answer with success = null still gives a success response, with
         * canPlay = false.
         */
        return NetworkResponse.createSuccess(
            GetEntitlementResponse(canPlayResponse.responseData?.success == true, contentUrl, broadcasts)
        )
    }

    /**
     * Fetches the HBO params from the auth url, then the manifest they point at, whose key id the
     * licence request header carries.
     */
    suspend fun getHBOManifestInfo(url: String): NetworkResponse<HboResponse> {
        val paramsResponse = ApiRequestUnityTbxPlayer.getHboParams(url)
        val params = paramsResponse.responseData
        if (!paramsResponse.isSuccess || params == null) return failed(paramsResponse)
        // Params without a manifest URL are reported as a parse error, since there is nothing to
        // fetch next.
        val manifestUrl = params.playbackCtx?.manifestURL
            ?: return NetworkResponse.createParseError("No manifestURL in the HBO params")

        val manifestResponse = ApiRequestUnityTbxPlayer.getHboManifest(manifestUrl)
        val manifestXml = manifestResponse.responseData
        // As above, a success with an empty manifest body counts as a failure.
        if (!manifestResponse.isSuccess || manifestXml == null) return failed(manifestResponse)
        // Only XmlPullParserException is turned into a parse error, and other exceptions from
        // parsing propagate.
        return try {
            NetworkResponse.createSuccess(HboResponse(params, parseManifest(manifestXml)))
        } catch (e: XmlPullParserException) {
            NetworkResponse.createParseError(e.message.orEmpty())
        }
    }

    /**
     * Carries the failure of a response over to a response of another type. The mapping block
     * returns null, so no data goes with it.
     */
    private fun <K, T> failed(response: NetworkResponse<K>): NetworkResponse<T> =
        NetworkResponse.createFromNetworkResponse(response) { null }

    /**
     * Reads the adaptation sets of a DASH manifest with their content type and key ids.
     */
    private fun parseManifest(xml: String): HboManifestResponse {
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        val adaptationSets = mutableListOf<HboManifestResponseMpd.AdaptationSet>()
        // contentType and protections hold the adaptation set being read, and each AdaptationSet
        // start tag resets them. That keeps key ids of one set out of the next.
        var contentType: String? = null
        var protections = mutableListOf<HboManifestResponseMpd.ContentProtection>()
        // next() steps through every parse event until the document ends, and events other than
        // the three matched below are skipped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val start = parser.eventType == XmlPullParser.START_TAG
            when {
                start && parser.name == "AdaptationSet" -> {
                    contentType = parser.getAttributeValue(null, "contentType")
                    protections = mutableListOf()
                }
                // A ContentProtection without default_KID adds an entry with a null id. Entries
                // before the first AdaptationSet land in a list that the set's start tag replaces,
                // so they are dropped.
                start && parser.name == "ContentProtection" ->
                    protections.add(HboManifestResponseMpd.ContentProtection(parser.getAttributeValue(null, "default_KID")))
                // A set is added on its end tag. Example: an AdaptationSet with contentType
                // "video" and two ContentProtection children gives one set with two entries.
                parser.eventType == XmlPullParser.END_TAG && parser.name == "AdaptationSet" ->
                    adaptationSets.add(HboManifestResponseMpd.AdaptationSet(contentType, protections))
            }
        }
        // Sets from all Period elements go into a single Period.
        return HboManifestResponse(HboManifestResponseMpd(HboManifestResponseMpd.Period(adaptationSets)))
    }
}
