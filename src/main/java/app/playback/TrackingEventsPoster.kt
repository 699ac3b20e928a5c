/*
 * Sends one tracking-events request built from the given parameters.
 */
package app.playback

import com.melvaria.tbxcore.http.ApiRequestUnityTbxPlayer
import com.melvaria.tbxcore.model.TbxNetParams
import com.melvaria.tbxcore.model.unity.api.UnityEventsRequest

class TrackingEventsPoster(
    private val params: TbxNetParams,
    private val request: UnityEventsRequest
) {
    suspend fun post() {
        // The response is discarded, so failures are not reported to the caller.
        ApiRequestUnityTbxPlayer.postTrackingEvents(params, request)
    }
}
