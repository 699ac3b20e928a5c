/*
 * Builds and sends the player's playback reports: concurrence requests (now playing, stop) and
 * tracking events or progress marks. Each report method assembles its request from
 * TbxPlayerParams, the current position and an optional ExoPlayer Format, then launches a
 * coroutine in viewModelScope to send it, so the call returns before the network work is done.
 * concurrenceSessionId is shared state: both concurrence requests carry it, and stopping clears it
 * to an empty string. Subclasses implement onConcurrenceError, which the stop path calls when the
 * server answers with success false.
 */
package com.melvaria.tbxplayer.viewmodel

import android.app.Application
import androidx.lifecycle.viewModelScope
import app.playback.NowPlayingConcurrence
import app.playback.TrackingEventsPoster
import com.google.android.exoplayer2.Format
import com.melvaria.tbxcore.http.ApiRequestUnityTbxPlayer
import com.melvaria.tbxcore.model.unity.api.UnityConcurrenceRequest
import com.melvaria.tbxcore.model.unity.api.UnityConcurrenceResponse
import com.melvaria.tbxcore.model.unity.api.UnityEventsBufferStats
import com.melvaria.tbxcore.model.unity.api.UnityEventsContent
import com.melvaria.tbxcore.model.unity.api.UnityEventsEvent
import com.melvaria.tbxcore.model.unity.api.UnityEventsPlayback
import com.melvaria.tbxcore.model.unity.api.UnityEventsRequest
import com.melvaria.tbxcore.model.unity.api.UnityEventsResolution
import com.melvaria.tbxcore.model.unity.api.UnityEventsUser
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.util.TbxPlayerNetTime
import java.util.Locale
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.Seconds

abstract class ConcurrenceAndEventReportViewModel(app: Application) : TbxPlayerViewModelWithAsyncProcess(app) {

    /**
     * The value is lowercased by toUnityString before it goes into an event request, so
     * EVENT_START_BUFFERING is sent as "start-buffering".
     */
    enum class PlayerEventType(val value: String) {
        EVENT_PLAYING("playing"),
        EVENT_START("Start"),
        EVENT_STREAMING_PROGRESS("StreamingProgress"),
        EVENT_RESUME("Resume"),
        EVENT_PAUSE("Pause"),
        EVENT_CLOSE("Close"),
        EVENT_ERROR("PlaybackError"),
        EVENT_START_BUFFERING("Start-Buffering"),
        EVENT_RE_BUFFERING("Re-Buffering");

        fun toUnityString() = value.lowercase(Locale.getDefault())
    }


    /**
     * reportPlayerProgress sends the constant's name unchanged (for example "MidPoint") together
     * with its number (50).
     */
    enum class PlayerEventProgress(val value: Int) {
        ProgressMark(10),
        FirstQuartile(25),
        MidPoint(50),
        ThirdQuartile(75),
        Complete(95),
        Ended(99);
    }

    var netTime: TbxPlayerNetTime? = null

    private var sequenceNumber: Int = 0

    /**
     * The current value is copied into each concurrence request when the request is built, so
     * changing it later does not alter a request already in flight.
     */
    var concurrenceSessionId: String? = null

    /**
     * Called from inside the stop coroutine, only when the stop call succeeded and its response
     * has success set to false.
     */
    abstract fun onConcurrenceError()

    /**
     * The request is built before the coroutine starts, so it uses the session id as it is at call
     * time; the view model itself is passed to NowPlayingConcurrence.
     */
    fun concurrenceReportNowPlaying(contentId: String, params: TbxPlayerParams, currentPlayerPosition: Int) {

        val apiRequest = UnityConcurrenceRequest(
            params.netParams.playerId,
            currentPlayerPosition,
            concurrenceSessionId
        )

        val tbxNetParams = params.netParams
        viewModelScope.launch {
            NowPlayingConcurrence(tbxNetParams, contentId, apiRequest, this@ConcurrenceAndEventReportViewModel).execute()
        }
    }

    /**
     * Format fields become null when videoFormat is null, so content type, bitrate and resolution
     * are simply sent empty; bufferStats is passed through unchanged.
     */
    fun reportPlayerEvent(
        params: TbxPlayerParams,
        playableUrl: String?,
        currentPlayerPosition: Int,
        event: PlayerEventType,
        numberEvent: Int,
        videoFormat: Format? = null,
        bufferStats: UnityEventsBufferStats? = null
    ) {
        val content = UnityEventsContent(params.contentId, videoFormat?.drmInitData?.schemeType, videoFormat?.sampleMimeType, playableUrl)
        // Whole seconds since params.startPlayerTime, truncated: a start 90.7 seconds ago gives
        // 90.
        val timeSpent = Seconds.secondsBetween(params.startPlayerTime, DateTime()).seconds
        val bitrate = videoFormat?.bitrate
        val resolution = UnityEventsResolution(videoFormat?.width, videoFormat?.height)
        val playback = UnityEventsPlayback(currentPlayerPosition, timeSpent, bitrate, resolution)
        val user = UnityEventsUser(params.netParams.profileId)
        // Event events carry no progress number, unlike those built by reportPlayerProgress.
        val unityEvent = UnityEventsEvent(event.toUnityString(), numberEvent, null)

        val apiRequest = UnityEventsRequest(
            content = content,
            playback = playback,
            user = user,
            playerID = params.netParams.playerId,
            null,
            2,
            events = unityEvent,
            bufferStats = bufferStats
        )

        val tbxNetParams = params.netParams
        viewModelScope.launch {
            TrackingEventsPoster(tbxNetParams, apiRequest).post()
        }
    }

    /**
     * Mirrors reportPlayerEvent, but the event name is not lowercased, the third event field holds
     * the progress number, and bufferStats is always null.
     */
    fun reportPlayerProgress(
        params: TbxPlayerParams,
        playableUrl: String?,
        currentPlayerPosition: Int,
        event: PlayerEventProgress,
        numberEvent: Int,
        videoFormat: Format? = null
    ) {
        val content = UnityEventsContent(params.contentId, videoFormat?.drmInitData?.schemeType, videoFormat?.sampleMimeType, playableUrl)
        val timeSpent = Seconds.secondsBetween(params.startPlayerTime, DateTime()).seconds
        val bitrate = videoFormat?.bitrate
        val resolution = UnityEventsResolution(videoFormat?.width, videoFormat?.height)
        val playback = UnityEventsPlayback(currentPlayerPosition, timeSpent, bitrate, resolution)
        val user = UnityEventsUser(params.netParams.profileId)
        val unityEvent = UnityEventsEvent(event.name, numberEvent, event.value)

        val apiRequest = UnityEventsRequest(
            content = content,
            playback = playback,
            user = user,
            playerID = params.netParams.playerId,
            null,
            2,
            events = unityEvent,
            bufferStats = null
        )

        val tbxNetParams = params.netParams
        viewModelScope.launch {
            TrackingEventsPoster(tbxNetParams, apiRequest).post()
        }
    }

    /**
     * The session id is cleared synchronously at the end of this method, whatever the network
     * result, after the request has already captured it.
     */
    fun concurrenceReportStopPlay(contentId: String, params: TbxPlayerParams, currentPlayerPosition: Int) {

        val apiRequest = UnityConcurrenceRequest(
            params.netParams.playerId,
            currentPlayerPosition,
            concurrenceSessionId
        )

        viewModelScope.launch {
            val result = ApiRequestUnityTbxPlayer.postConcurrenceStop(params.netParams, contentId, apiRequest)
            // A failed request skips both the second clear and the error callback.
            if (result.isSuccess) {
                concurrenceSessionId = ""

                val concurrenceResponse: UnityConcurrenceResponse? = result.responseData
                // A null response, or one whose success is null, does not count as an error; only
                // an explicit false does.
                if(concurrenceResponse?.success == false) {
                    onConcurrenceError()
                }
            }
        }

        concurrenceSessionId = ""
    }

    fun incrementSequenceNumber() {
        ++sequenceNumber
    }
}
