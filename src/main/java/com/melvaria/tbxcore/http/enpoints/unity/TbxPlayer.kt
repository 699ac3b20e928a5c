/*
 * Retrofit service for playback. It fetches a content's URL and entitlements, checks and reports
 * concurrent playback, posts tracking events, lists a channel's broadcasts and reads a content.
 * Each method suspends and returns the converted body, or throws an HttpException on a non-2xx
 * answer. Some endpoints take a full URL instead of a relative path.
 */
package com.melvaria.tbxcore.http.enpoints.unity

import com.melvaria.tbxcore.model.HboParamsResponse
import com.melvaria.tbxcore.model.TbxNetParams
import com.melvaria.tbxcore.model.content.Content
import com.melvaria.tbxcore.model.contenturl.ContentUrl
import com.melvaria.tbxcore.model.unity.api.UnityConcurrenceRequest
import com.melvaria.tbxcore.model.unity.api.UnityConcurrenceResponse
import com.melvaria.tbxcore.model.unity.api.UnityEventsRequest
import com.melvaria.tbxcore.model.unity.api.UnityEventsResponse
import com.melvaria.tbxcore.model.unity.api.UnityGetBroadcastsResponse
import com.melvaria.tbxcore.model.unity.api.UnityGetPlayerWebApiDataRequest
import com.melvaria.tbxcore.model.unity.player.UnityGetEntitlementsRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Tag
import retrofit2.http.Url

/**
 * Unity player endpoints, relative to the environment's base URL.
 */
interface TbxPlayer {

    @POST("contents/{contentId}/url")
    suspend fun getContentUrlCall(
        @Path("contentId") contentId: String,
        @Body request: UnityGetEntitlementsRequest
    ): ContentUrl

    // The net params travel as the request's tag; the path needs only the content id.
    @POST("contents/{contentId}/canplay")
    suspend fun postCanPlayCall(
        @Tag params: TbxNetParams,
        @Path("contentId") contentId: String,
        @Body bodyRequest: UnityConcurrenceRequest
    ): UnityConcurrenceResponse

    /**
     * The full URL is given on each call, so the client's base URL is not used, and the body needs
     * a client whose converter reads JSON.
     */
    @GET
    suspend fun getHboParamsCall(@Url url: String): HboParamsResponse

    /**
     * The manifest comes back as a String, which needs a client with the scalars converter, such
     * as the one getExternalXmlClient builds.
     */
    @GET
    suspend fun getHboManifestCall(@Url url: String): String

    /**
     * Same tag, path id and body as postCanPlayCall, under the concurrence path.
     */
    @POST("concurrence/{contentId}/canplay")
    suspend fun postConcurrenceCanPlayCall(
        @Tag params: TbxNetParams,
        @Path("contentId") contentId: String,
        @Body bodyRequest: UnityConcurrenceRequest
    ): UnityConcurrenceResponse

    /**
     * Reports that the content is playing, with the same tag and body as the can-play checks.
     */
    @POST("concurrence/{contentId}/nowplaying")
    suspend fun postConcurrenceNowPlayingCall(
        @Tag params: TbxNetParams,
        @Path("contentId") contentId: String,
        @Body bodyRequest: UnityConcurrenceRequest
    ): UnityConcurrenceResponse

    /**
     * Sent with the same tag and body as the other concurrence calls, to the stop path.
     */
    @POST("concurrence/{contentId}/stop")
    suspend fun postConcurrenceStopCall(
        @Tag params: TbxNetParams,
        @Path("contentId") contentId: String,
        @Body bodyRequest: UnityConcurrenceRequest
    ): UnityConcurrenceResponse

    /**
     * Posts tracking events, and nothing in the answer is read.
     */
    @POST("events")
    suspend fun postTrackingEventsCall(@Body bodyRequest: UnityEventsRequest): UnityEventsResponse

    /**
     * A POST despite the get in its name, because the project id and player travel in the body.
     */
    @POST("channels/{channelId}/broadcasts")
    suspend fun getPlayerWebApiBroadcastListCall(
        @Path("channelId") channelId: String,
        @Body request: UnityGetPlayerWebApiDataRequest
    ): UnityGetBroadcastsResponse

    /**
     * Declared nullable so that a 2xx answer without a body returns null instead of throwing.
     */
    @GET("contents/{contentId}")
    suspend fun getContentByIdCall(@Path("contentId") contentId: String): Content?
}
