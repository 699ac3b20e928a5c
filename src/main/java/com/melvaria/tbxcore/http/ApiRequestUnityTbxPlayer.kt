/*
 * Wraps each TbxPlayer endpoint in a suspend call that returns a NetworkResponse. Most methods
 * take the JWT and base URL from TbxNetParams. If either is null or blank they return an ERROR
 * response with UNITY_NO_TOKEN. Otherwise they build an authenticated client with
 * ApiConfig.getClient, create the TbxPlayer interface from it and run the request inside
 * ApiCall.safeApiResult with the dispatcher. The content URL and can-play requests use
 * LONG_TIMEOUT, while the concurrence, tracking, broadcast and content-by-id requests use
 * SHORT_TIMEOUT. The two HBO methods skip the token check and use an external client built on a
 * fixed base URL.
 */
package com.melvaria.tbxcore.http

import com.melvaria.tbxcore.http.enpoints.unity.TbxPlayer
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

object ApiRequestUnityTbxPlayer : ApiRequestBase() {

    suspend fun getContentUrl(
        params: TbxNetParams,
        contentId: String,
        request: UnityGetEntitlementsRequest
    ): NetworkResponse<ContentUrl> {
        val jwtToken = params.jwt
        val playerBaseUrl = params.baseUrl
        // This check runs before any client is built, so a missing token or base URL never reaches
        // ApiConfig. For example, jwt "abc" with baseUrl "  " fails here, because isNullOrBlank
        // treats a whitespace-only string as blank.
        if (jwtToken.isNullOrBlank() || playerBaseUrl.isNullOrBlank()) {
            return NetworkResponse.createError(ApiError.createWithErrorCode(ApiError.UNITY_NO_TOKEN))
        }
        // LONG_TIMEOUT is used here, as in postCanPlay and the HBO calls, while the concurrence,
        // tracking, broadcast and content-by-id requests use SHORT_TIMEOUT.
        val apiClient = ApiConfig.getClient(
            baseUrl = playerBaseUrl,
            token = jwtToken,
            timeoutType = ApiConfig.TimeoutType.LONG_TIMEOUT
        )
        val apiInterface = apiClient.create(TbxPlayer::class.java)
        // The endpoint call is written inside the lambda, so it is issued from within
        // ApiCall.safeApiResult rather than before it.
        return ApiCall.safeApiResult(apiClient, dispatcher) { apiInterface.getContentUrlCall(contentId, request) }
    }

    suspend fun postCanPlay(
        params: TbxNetParams,
        contentId: String,
        bodyRequest: UnityConcurrenceRequest
    ): NetworkResponse<UnityConcurrenceResponse> {
        val jwtToken = params.jwt
        val playerBaseUrl = params.baseUrl
        if (jwtToken.isNullOrBlank() || playerBaseUrl.isNullOrBlank()) {
            return NetworkResponse.createError(ApiError.createWithErrorCode(ApiError.UNITY_NO_TOKEN))
        }
        val apiClient = ApiConfig.getClient(
            baseUrl = playerBaseUrl,
            token = jwtToken,
            timeoutType = ApiConfig.TimeoutType.LONG_TIMEOUT
        )
        val apiInterface = apiClient.create(TbxPlayer::class.java)
        return ApiCall.safeApiResult(apiClient, dispatcher) {
            // The whole params object is passed to the endpoint along with the content id and
            // body, as the concurrence calls also do.
            apiInterface.postCanPlayCall(params, contentId, bodyRequest)
        }
    }

    /**
     * Get HBO auth parameters
     * FIXME: review the timeout
     */
    suspend fun getHboParams(
        url: String,
    ): NetworkResponse<HboParamsResponse> {
        val placeholderBaseUrl = "https://placehold.com/"
        // This method takes no TbxNetParams, so it has no JWT check and no token to pass. The
        // caller's url goes to getHboParamsCall unchanged.
        val apiClient = ApiConfig.getExternalClient(
            baseUrl = placeholderBaseUrl,
            timeoutType = ApiConfig.TimeoutType.LONG_TIMEOUT
        )
        // This safeApiResult overload gets no dispatcher. It hands the client to the lambda as it,
        // and the TbxPlayer interface is created there.
        return safeApiResult(apiClient) { it.create(TbxPlayer::class.java).getHboParamsCall(url) }
    }

    /**
     * Get HBO manifest
     * Api is fixed to recollect a XML and not JSON -> use a client with the right converter
     * FIXME: review the timeout
     */
    suspend fun getHboManifest(
        url: String,
    ): NetworkResponse<String> {
        val placeholderBaseUrl = "https://placehold.com/"
        val apiClient = ApiConfig.getExternalXmlClient(
            baseUrl = placeholderBaseUrl,
            timeoutType = ApiConfig.TimeoutType.LONG_TIMEOUT
        )
        // The result type is a plain String, the manifest body read through the XML client.
        return safeApiResult(apiClient) { it.create(TbxPlayer::class.java).getHboManifestCall(url) }
    }


    //region CONCURRENCE
    private suspend fun concurrenceCall(
        params: TbxNetParams,
        call: suspend (TbxPlayer) -> UnityConcurrenceResponse
    ): NetworkResponse<UnityConcurrenceResponse> {
        // All three concurrence methods share this helper. It applies the same token and base URL
        // check, always uses SHORT_TIMEOUT, and lets the caller's lambda choose which TbxPlayer
        // endpoint runs.
        val jwtToken = params.jwt
        val playerBaseUrl = params.baseUrl
        if (jwtToken.isNullOrBlank() || playerBaseUrl.isNullOrBlank()) {
            return NetworkResponse.createError(ApiError.createWithErrorCode(ApiError.UNITY_NO_TOKEN))
        }
        val apiClient = ApiConfig.getClient(
            baseUrl = playerBaseUrl,
            token = jwtToken,
            timeoutType = ApiConfig.TimeoutType.SHORT_TIMEOUT
        )
        val apiInterface = apiClient.create(TbxPlayer::class.java)
        // call receives the interface only inside safeApiResult, so the chosen endpoint request
        // starts there.
        return ApiCall.safeApiResult(apiClient, dispatcher) { call(apiInterface) }
    }

    suspend fun postConcurrenceCanPlay(
        params: TbxNetParams,
        contentId: String,
        bodyRequest: UnityConcurrenceRequest
    ): NetworkResponse<UnityConcurrenceResponse> {
        // The lambda captures params a second time, because the endpoint needs it as well as the
        // token check.
        return concurrenceCall(params) {
            it.postConcurrenceCanPlayCall(params, contentId, bodyRequest)
        }
    }

    suspend fun postConcurrenceNowPlaying(
        params: TbxNetParams,
        contentId: String,
        bodyRequest: UnityConcurrenceRequest
    ): NetworkResponse<UnityConcurrenceResponse> {
        return concurrenceCall(params) {
            // This is the same flow as postConcurrenceCanPlay; only the endpoint named in the
            // lambda differs.
            it.postConcurrenceNowPlayingCall(params, contentId, bodyRequest)
        }
    }

    suspend fun postConcurrenceStop(
        params: TbxNetParams,
        contentId: String,
        bodyRequest: UnityConcurrenceRequest
    ): NetworkResponse<UnityConcurrenceResponse> {
        return concurrenceCall(params) {
            // This is the same flow again, targeting the stop endpoint.
            it.postConcurrenceStopCall(params, contentId, bodyRequest)
        }
    }

    //endregion

    suspend fun postTrackingEvents(
        params: TbxNetParams,
        bodyRequest: UnityEventsRequest
    ): NetworkResponse<UnityEventsResponse> {
        // Tracking events send only the body: unlike the concurrence calls, neither params nor a
        // content id reaches the endpoint.
        val jwtToken = params.jwt
        val playerBaseUrl = params.baseUrl
        if (jwtToken.isNullOrBlank() || playerBaseUrl.isNullOrBlank()) {
            return NetworkResponse.createError(ApiError.createWithErrorCode(ApiError.UNITY_NO_TOKEN))
        }
        val apiClient = ApiConfig.getClient(
            baseUrl = playerBaseUrl,
            token = jwtToken,
            timeoutType = ApiConfig.TimeoutType.SHORT_TIMEOUT
        )
        val apiInterface = apiClient.create(TbxPlayer::class.java)
        return ApiCall.safeApiResult(apiClient, dispatcher) { apiInterface.postTrackingEventsCall(bodyRequest) }
    }

    suspend fun getPlayerWebApiBroadcastList(
        params: TbxNetParams,
        channelId: String,
        request: UnityGetPlayerWebApiDataRequest
    ): NetworkResponse<UnityGetBroadcastsResponse> {
        val jwtToken = params.jwt
        val playerBaseUrl = params.baseUrl
        if (jwtToken.isNullOrBlank() || playerBaseUrl.isNullOrBlank()) {
            return NetworkResponse.createError(ApiError.createWithErrorCode(ApiError.UNITY_NO_TOKEN))
        }
        // The broadcast list is keyed by channelId, not by a content id, and uses the short
        // timeout.
        val apiClient = ApiConfig.getClient(
            baseUrl = playerBaseUrl,
            token = jwtToken,
            timeoutType = ApiConfig.TimeoutType.SHORT_TIMEOUT
        )
        val apiInterface = apiClient.create(TbxPlayer::class.java)
        return ApiCall.safeApiResult(apiClient, dispatcher) {
            apiInterface.getPlayerWebApiBroadcastListCall(channelId, request)
        }
    }


    /**
     * The result type is nullable Content, so a SUCCESS response can still carry null data.
     */
    @Deprecated("Is only called to get the images. We need to improve /url to avoid this callback")
    suspend fun getContentById(contentId: String, params: TbxNetParams): NetworkResponse<Content?> {
        val jwtToken = params.jwt
        val baseUrl = params.baseUrl
        if (jwtToken.isNullOrBlank() || baseUrl.isNullOrBlank()) {
            return NetworkResponse.createError(ApiError.createWithErrorCode(ApiError.UNITY_NO_TOKEN))
        }
        val apiClient = ApiConfig.getClient(
            baseUrl = baseUrl,
            token = jwtToken,
            timeoutType = ApiConfig.TimeoutType.SHORT_TIMEOUT
        )
        val apiInterface = apiClient.create(TbxPlayer::class.java)

        // This is the same token check, client and safeApiResult flow as the other player calls,
        // here with the short timeout.
        return ApiCall.safeApiResult(apiClient, dispatcher) {
            apiInterface.getContentByIdCall(contentId)
        }
    }

}
