/*
 * Posts a now-playing concurrence report for one content and copies the outcome into the shared
 * view model.
 */
package app.playback

import com.melvaria.tbxcore.http.ApiRequestUnityTbxPlayer
import com.melvaria.tbxcore.http.NetworkResponse
import com.melvaria.tbxcore.model.TbxNetParams
import com.melvaria.tbxcore.model.unity.api.UnityConcurrenceRequest
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel

class NowPlayingConcurrence(
    private val params: TbxNetParams,
    private val contentId: String,
    private val request: UnityConcurrenceRequest,
    private val viewModel: ConcurrenceAndEventReportViewModel
) {
    suspend fun execute() {
        with(ApiRequestUnityTbxPlayer.postConcurrenceNowPlaying(params, contentId, request)) {
            // A failed request changes nothing in the view model.
            if (isSuccess) {
                // The token is stored even when success is false; a null body clears the session
                // id.
                viewModel.concurrenceSessionId = responseData?.token
                // Only an explicit false triggers the error callback; a null flag or body does
                // not.
                if (responseData?.success == false) {
                    viewModel.onConcurrenceError()
                }
            }
        }
    }
}
