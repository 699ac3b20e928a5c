/*
 * Resolves what a player screen should play and reports playback back to the services through the
 * parent view model's concurrence and event calls. A request is built from the current params or a
 * broadcast and sent to TbxPlayerUtils.getEntitlementAndCanPlay. The answer picks one entitlement,
 * adds DRM or HBO data, rebuilds the params and then fires a single-shot event telling the screen
 * to play, redirect or show an error. Progress is published through asyncProcessStatus,
 * currentPlaybackState and three SingleLiveEvent streams, and the player feeds its state changes
 * back through the player* methods. A fetch starts only while contentUrl is null, so switching
 * content clears it first.
 */
package com.melvaria.tbxplayer.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.melvaria.tbxcore.extension.firstThumbImageOrNull
import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxcore.model.content.Content
import com.melvaria.tbxcore.model.contenturl.ContentUrl
import com.melvaria.tbxcore.model.contenturl.Entitlement
import com.melvaria.tbxcore.model.unity.api.UnityEventsBufferStats
import com.melvaria.tbxcore.model.unity.player.UnityGetEntitlementsRequest
import com.melvaria.tbxcore.repository.UnityPlayerRepository
import com.melvaria.tbxcore.viewmodel.helpers.AsyncProcessStatus
import com.melvaria.tbxcore.viewmodel.helpers.AsyncResultData
import com.melvaria.tbxcore.viewmodel.helpers.SingleLiveEvent
import com.melvaria.tbxplayer.model.TbxPlayerEventError
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.model.TbxPlayerProviderError
import com.melvaria.tbxplayer.util.TbxPlayerUtils
import kotlinx.coroutines.launch

open class PlayerBaseServiceViewModel(app: Application) : ConcurrenceAndEventReportViewModel(app) {

    /**
     * States pushed to currentPlaybackState: NEW_CONTENT by changeToNextEpisode, READY by the
     * contentUrl setter or playerReady, and the rest by the player* callbacks; STOPPED is not set
     * anywhere in this class.
     */
    enum class PlaybackState {
        NONE,
        NEW_CONTENT,
        READY,
        BUFFERING,
        PLAYING,
        PAUSED,
        STOPPED,
        FINISHED,
    }

    /**
     * Any assignment, including reassigning the same object, clears the next-episode choice and
     * the started flag, so each new content starts with no next-episode decision.
     */
    var tbxPlayerParams : TbxPlayerParams? = null
        set(value) {
            field = value
            nextEpisodeChoice = null
            playbackAlreadyStarted = false
        }

    /**
     * Setting null also drops the chosen entitlement, and that null is what lets
     * startPlaybackFlowWithCurrentParams fetch again; a non-null value marks playback as READY.
     */
    var contentUrl: ContentUrl? = null
        set(value) {
            field = value
            if (value == null) {
                playableEntitlement = null
            } else {
                currentPlaybackState.value = PlaybackState.READY
            }
        }
    var playbackAlreadyStarted = false

    var playableEntitlement: Entitlement? = null

    /**
     * isMuteModeEnabled is copied into params.muteModeAvailable before each broadcast change or
     * next-episode fetch; the radio and PiP flags are not read here.
     */
    var isRadioModeEnabled = false
    var appIsBackgroundWithPip = false
    var isMuteModeEnabled = false

    /**
     * Null means no next-episode decision yet and true means go to the next episode; only
     * setNextEpisodeSettled sets it and the tbxPlayerParams setter resets it.
     */
    private var nextEpisodeChoice: Boolean? = null
    private var nextEpisodeOverlayCancelled = false

    var broadcastList: List<Broadcast>? = null

    // Single-shot events
    var generalSingleLiveEvent = SingleLiveEvent<SingleLiveEventType>()
    /**
     * Carries player error kinds, including SOURCE when a fetch yields neither a playable nor a
     * redirect entitlement.
     */
    var playerErrorSingleEvent = SingleLiveEvent<TbxPlayerEventError>()
    var pictureInPictureSingleEvent = SingleLiveEvent<PictureInPictureEvent>()

    /**
     * Observed playback state, written on the main thread by the setters and player callbacks
     * below.
     */
    val currentPlaybackState : MutableLiveData<PlaybackState> = MutableLiveData()

    enum class SingleLiveEventType {
        PLAY_CONTENT_ON_PLAYER,
        PLAY_CONTENT_ON_CAST,
        PLAYER_CONNECTION_ERROR,
        CONCURRENCE_SHOW_ERROR_AND_QUIT,
        OPEN_REDIRECT,
        USER_LOGOUT,
        NEXT_EPISODE_CANCEL_STOP,
    }

    enum class PictureInPictureEvent {
        START, END
    }

    /**
     * The ordinal is sent as the process id in AsyncResultData, so reordering these entries
     * changes the ids observers compare against.
     */
    enum class ProcessId {
        GET_ENTITLEMENT,
        GET_ENTITLEMENT_URN_ERROR, // Result data holds the params' CTA urn
    }

    /**
     * Only fetches when params exist and the broadcast has an id and at least one network; the
     * first network is used and otherwise the call does nothing.
     */
    fun changeBroadcast(broadcast: Broadcast){
        broadcast.run {
            val params = tbxPlayerParams
            val broadcastId = id
            val networkId = networks?.firstOrNull()?.network
            if (params != null && broadcastId != null && networkId != null) {
                params.muteModeAvailable = isMuteModeEnabled
                val getEntitlementRequest = UnityGetEntitlementsRequest(
                    broadcastId,
                    networkId,
                    null,
                    null,
                    true,
                    null
                )
                fetchContentUrl(params, getEntitlementRequest)
            }
        }
    }

    /**
     * Runs the entitlement lookup in viewModelScope, first publishing loading and then exactly one
     * outcome through a success, provider-error or URN-error callback.
     */
    private fun fetchContentUrl(
        params: TbxPlayerParams,
        request: UnityGetEntitlementsRequest
    ) {
        viewModelScope.launch {
            asyncProcessStatus.value = AsyncProcessStatus.createLoading()
            TbxPlayerUtils.getEntitlementAndCanPlay(
                params, request,
                {
                    // A false or null answer is reported as the device concurrence limit being
                    // reached, whatever else the response holds.
                    if (it?.canPlay == true) {
                        val contentUrl = it.contentUrl
                        val entitlements = contentUrl?.entitlementList
                        if (contentUrl?.content != null && !entitlements.isNullOrEmpty()) {
                            this@PlayerBaseServiceViewModel.contentUrl = contentUrl
                            this@PlayerBaseServiceViewModel.broadcastList = it.broadCastList

                            // Later matches overwrite earlier ones, so list order matters: with [A
                            // valid DRM not main, B valid DRM main] A is taken and then replaced
                            // by B, but with [A valid DRM main, B valid DRM not main] A stays; a
                            // media entitlement without DRM is always taken.
                            playableEntitlement = null
                            this@PlayerBaseServiceViewModel.contentUrl?.entitlementList?.forEach { entitlement ->
                                if (entitlement.decodeType != Entitlement.DecodeType.NONE) {
                                    if ((entitlement.hasValidDrm && (playableEntitlement == null || !playableEntitlement!!.hasDRM || entitlement.isKindMain)) ||
                                        (!entitlement.hasDRM && entitlement.type.isMedia)
                                    ) {
                                        playableEntitlement = entitlement
                                    }
                                }
                            }

                            // Failing here is only for having neither a playable nor a redirect
                            // entitlement; the error pair carries the params as they were before
                            // this fetch.
                            if (playableEntitlement == null && findRedirectEntitlement() == null) {
                                asyncProcessStatus.value = AsyncProcessStatus.createFailure(
                                    AsyncResultData(
                                        ProcessId.GET_ENTITLEMENT.ordinal,
                                        Pair(TbxPlayerProviderError.ENTITLEMENT_ERROR, tbxPlayerParams)
                                    )
                                )
                            } else {
                                if (playableEntitlement?.hasDRM == true) {
                                    // DRM entitlements are always played with the Widevine scheme
                                    // UUID.
                                    playableEntitlement?.drmUuid = C.WIDEVINE_UUID.toString()
                                }

                                (playableEntitlement?.hboAuthUrl)?.let { hboAuthUrl ->
                                    val url = Uri.parse(hboAuthUrl)
                                    // The manifest info is only kept when the auth URL carries
                                    // both operatorID and countryID, which become its custom
                                    // headers.
                                    val networkResponse = UnityPlayerRepository.getHBOManifestInfo(hboAuthUrl)
                                    if (networkResponse.isSuccess) {
                                        networkResponse.responseData?.let { hboResponse ->
                                            val operatorID = url.getQueryParameter("operatorID")
                                            val countryId = url.getQueryParameter("countryID")
                                            if (operatorID == null || countryId == null) {
                                                asyncProcessStatus.value = AsyncProcessStatus.createFailure(
                                                    AsyncResultData(
                                                        ProcessId.GET_ENTITLEMENT.ordinal,
                                                        Pair(TbxPlayerProviderError.CONTENT_ERROR, tbxPlayerParams)
                                                    )
                                                )
                                                // Returning from the callback skips rebuilding the
                                                // params and sends no play event, leaving the
                                                // failure as the only outcome.
                                                return@getEntitlementAndCanPlay
                                            }
                                            hboResponse.setCustomHeaderForHBO(operatorID, countryId)
                                            playableEntitlement?.hboDrmInfo = hboResponse
                                        }

                                    } else {
                                        asyncProcessStatus.value = AsyncProcessStatus.createFailure(
                                            AsyncResultData(
                                                ProcessId.GET_ENTITLEMENT.ordinal,
                                                Pair(TbxPlayerProviderError.CONTENT_ERROR, tbxPlayerParams)
                                            )
                                        )
                                        return@getEntitlementAndCanPlay
                                    }
                                }

                                // Inside apply, tbxPlayerParams still refers to the previous
                                // params, so the embed, restart, CTA, radio, mute and PiP flags
                                // carry over; the assignment then runs the setter and resets the
                                // next-episode state.
                                tbxPlayerParams = TbxPlayerParams(params.netParams, request.contentId).apply {
                                    network = request.network
                                    startTime = request.startTime
                                    endTime = request.endTime
                                    // Broadcast content fetched without a start time shows the
                                    // live progress bar.
                                    isLiveProgressBar = contentUrl?.content?.contentType?.isBroadcast() == true && request.startTime.isNullOrBlank()
                                    isReStartProgressBar = tbxPlayerParams?.isReStartProgressBar ?: false
                                    isEmbed = tbxPlayerParams?.isEmbed ?: false
                                    ctaChannel = tbxPlayerParams?.ctaChannel
                                    isCastable = contentUrl?.content?.isCastable() ?: false
                                    hasCatchUp = contentUrl?.content?.hasCatchUp ?: false
                                    radioModeAvailable = tbxPlayerParams?.radioModeAvailable ?: false
                                    muteModeAvailable = tbxPlayerParams?.muteModeAvailable ?: false
                                    newActivityForPiP = tbxPlayerParams?.newActivityForPiP ?: false
                                    playerProfile = params.playerProfile
                                    autoPlay = true
                                }

                                // The value is null here only when a redirect entitlement was
                                // found above, so the redirect branch below opens it.
                                if (playableEntitlement != null) {
                                    // Subclasses choose the event through
                                    // getSingleLiveEventTypeOnStartPlaybackForNewContent, for
                                    // example to play on cast.
                                    generalSingleLiveEvent.value = getSingleLiveEventTypeOnStartPlaybackForNewContent()
                                } else {
                                    val redirectEntitlement = findRedirectEntitlement()
                                    if (redirectEntitlement != null) {
                                        generalSingleLiveEvent.value = SingleLiveEventType.OPEN_REDIRECT
                                    } else {
                                        playerError(TbxPlayerEventError.SOURCE)
                                    }
                                }
                            }
                        } else {
                            asyncProcessStatus.value = AsyncProcessStatus.createFailure(
                                AsyncResultData(
                                    ProcessId.GET_ENTITLEMENT.ordinal,
                                    Pair(TbxPlayerProviderError.CONTENT_ERROR, tbxPlayerParams)
                                )
                            )
                        }
                    } else {
                        asyncProcessStatus.value = AsyncProcessStatus.createFailure(
                            AsyncResultData(
                                ProcessId.GET_ENTITLEMENT.ordinal,
                                Pair(TbxPlayerProviderError.DEVICE_CONCURRENCE_MAX_REACHED, tbxPlayerParams)
                            )
                        )
                    }
                },
                { playerProviderError, jsonError ->
                    asyncProcessStatus.value = when (playerProviderError) {
                        // Auth, geo and access failures become a forbidden status carrying the
                        // error and the raw JSON error so the screen can explain the block.
                        TbxPlayerProviderError.JWT_INVALID,
                        TbxPlayerProviderError.JWT_EXPIRED,
                        TbxPlayerProviderError.FORBIDDEN_CONTENT,
                        TbxPlayerProviderError.USER_GEO_BLOCK_CAN_NOT_PLAY,
                        TbxPlayerProviderError.USER_NO_HAS_ACCESS_URN -> {
                            AsyncProcessStatus.createForbidden(
                                AsyncResultData(
                                    ProcessId.GET_ENTITLEMENT.ordinal,
                                    Pair(playerProviderError, jsonError)
                                )
                            )
                        }

                        TbxPlayerProviderError.NO_CONNECTION -> {
                            AsyncProcessStatus.createNoConnection()
                        }
                        else -> {
                            AsyncProcessStatus.createFailure(
                                AsyncResultData(
                                    ProcessId.GET_ENTITLEMENT.ordinal,
                                    Pair(playerProviderError, jsonError)
                                )
                            )
                        }
                    }
                },
                {
                    // The result data holds the CTA urn from the current params instead of an
                    // error pair.
                    asyncProcessStatus.value = AsyncProcessStatus.createFailure(
                        AsyncResultData(
                            ProcessId.GET_ENTITLEMENT_URN_ERROR.ordinal,
                            tbxPlayerParams?.ctaUrn
                        )
                    )
                }
            )
        }
    }

    /**
     * Requires a non-blank content id and no resolved contentUrl, so calling it again after a
     * successful fetch does nothing until contentUrl is cleared.
     */
    fun startPlaybackFlowWithCurrentParams() {
        val params = tbxPlayerParams
        val contentId = params?.contentId
        if (params != null && contentId != null && contentUrl == null && contentId.isNotBlank()) {
            fetchContentUrl(
                params,
                UnityGetEntitlementsRequest(
                    contentId,
                    params.network,
                    params.startTime,
                    params.endTime,
                    params.isLiveProgressBar,
                    crmIsBillboard = true
                )
            )
        }
    }

    /**
     * Drops the event when the position or params are missing; otherwise forwards it with the
     * playing entitlement's URL and the position converted by toSeconds.
     */
    fun reportPlayerEvent(
        currentPlayerPosition: Long?,
        event: PlayerEventType,
        numberEvent: Int,
        error: String? = null,
        videoFormat: Format? = null,
        bufferStats: UnityEventsBufferStats? = null
    ) {
        val params = tbxPlayerParams
        if (currentPlayerPosition != null && params != null) {
            super.reportPlayerEvent(params, playableEntitlement?.url, toSeconds(currentPlayerPosition), event, numberEvent, videoFormat, bufferStats)
        }
    }

    /**
     * Same guards and conversion as reportPlayerEvent, for progress events.
     */
    fun reportPlayerProgress(
        currentPlayerPosition: Long?,
        event: PlayerEventProgress,
        numberEvent: Int,
        videoFormat: Format? = null
    ) {
        val params = tbxPlayerParams
        if (currentPlayerPosition != null && params != null) {
            super.reportPlayerProgress(params, playableEntitlement?.url, toSeconds(currentPlayerPosition), event, numberEvent, videoFormat)
        }
    }

    /**
     * Broadcast and sport content always reports 0; other positions are truncated to whole
     * seconds, e.g. 125900 ms gives 125, also when no contentUrl is loaded.
     */
    fun toSeconds(positionMs: Long) = if (contentUrl !== null) {
        if (listOf(Content.ContentType.BROADCAST, Content.ContentType.SPORT).contains(contentUrl!!.content?.contentType)) {
            0
        } else {
            positionMs.toInt() / 1000
        }
    } else positionMs.toInt() / 1000

    /**
     * Open so subclasses can send a different start event for new content.
     */
    open fun getSingleLiveEventTypeOnStartPlaybackForNewContent() = SingleLiveEventType.PLAY_CONTENT_ON_PLAYER

    /**
     * Live or broadcast content counts as live only when it was opened without a start or end
     * time, so a catch-up window of a broadcast is not live.
     */
    val isLiveMode: Boolean get() {
        return if (contentUrl?.content?.isLive == true || contentUrl?.content?.contentType?.isBroadcast() == true) {
            // Only live when neither a start nor an end time is set
            tbxPlayerParams?.startTime.isNullOrBlank() && tbxPlayerParams?.endTime.isNullOrBlank()
        } else {
            false
        }
    }

    /* Returns the first entitlement whose type is a redirect
    * */
    fun findRedirectEntitlement(): Entitlement? {
        // Returns the first redirect in list order, or null when there is no content URL or list.
        contentUrl?.entitlementList?.forEach {
            if (it.type.isRedirect) {
                return it
            }
        }
        return null
    }

    /**
     * For live content the image comes from the matching broadcast in broadcastList, then falls
     * back to the first thumbnail and then to the first image of the content.
     */
    val mainContentImage: Image?
        get() {
            var image: Image? = null
            if (contentUrl?.content?.isLive == true) {
                image = broadcastList?.firstOrNull{ it.id == contentUrl?.content?.id }?.getFirstImage()
            }
            return image
                ?: contentUrl?.content?.images?.firstThumbImageOrNull()
                ?: contentUrl?.content?.images?.firstOrNull()
        }


    val mustGoToNextEpisode get() = nextEpisodeChoice == true

    /**
     * Shown only after a next-episode choice is made and until the overlay is cancelled.
     */
    val mustShowNextEpisodeOverlay get() = isNextEpisodeSettled() && !nextEpisodeOverlayCancelled

    fun isNextEpisodeSettled() = nextEpisodeChoice != null

    /**
     * Marks the overlay as cancelled and, when stopPlayback is true, asks the screen to stop.
     */
    fun setNextEpisodeOverlayCancelled(stopPlayback: Boolean) {
        this.nextEpisodeOverlayCancelled = true
        if (stopPlayback) {
            generalSingleLiveEvent.value = SingleLiveEventType.NEXT_EPISODE_CANCEL_STOP
        }
    }

    /**
     * Reassigning the params runs the setter and resets the next-episode state; clearing
     * contentUrl is what allows the new fetch. With no next id the params stay unchanged and the
     * current content is fetched again.
     */
    fun changeToNextEpisode() {
        nextEpisodeID()?.let {
            tbxPlayerParams = tbxPlayerParams?.apply {
                contentId = it
                muteModeAvailable = isMuteModeEnabled
            }
        }
        contentUrl = null
        currentPlaybackState.value = PlaybackState.NEW_CONTENT
        startPlaybackFlowWithCurrentParams()
    }

    fun setNextEpisodeSettled() {
        this.nextEpisodeChoice = true
    }

    /**
     * Skipped when the position or params are missing; the position goes through toSeconds before
     * reaching the concurrence service.
     */
    fun concurrenceReportNowPlaying(currentPlayerPosition: Long?){
        val params = tbxPlayerParams
        if (currentPlayerPosition != null && params != null) {
            super.concurrenceReportNowPlaying(params.contentId, params, toSeconds(currentPlayerPosition))
        }
    }

    /**
     * Same guards as concurrenceReportNowPlaying, reporting that playback stopped.
     */
    fun concurrenceReportStopPlay(currentPlayerPosition: Long?){
        val params = tbxPlayerParams
        if (currentPlayerPosition != null && params != null) {
            super.concurrenceReportStopPlay(params.contentId, params, toSeconds(currentPlayerPosition))
        }
    }

    /**
     * A concurrence failure from the parent view model asks the screen to show the error and quit.
     */
    override fun onConcurrenceError() {
        generalSingleLiveEvent.value = SingleLiveEventType.CONCURRENCE_SHOW_ERROR_AND_QUIT
    }

    // Player events
    fun playerReady() { currentPlaybackState.value = PlaybackState.READY }
    /**
     * Each player callback maps one-to-one to a PlaybackState; idle maps to NONE.
     */
    fun playerPlaying() { currentPlaybackState.value = PlaybackState.PLAYING }
    fun playerPaused() { currentPlaybackState.value = PlaybackState.PAUSED }
    fun playerIdle() { currentPlaybackState.value = PlaybackState.NONE }
    fun playerBuffering() { currentPlaybackState.value = PlaybackState.BUFFERING }
    fun playerPlaybackListEnded() { currentPlaybackState.value = PlaybackState.FINISHED }
    /**
     * Errors go out as single-shot events, so each reaches observers once.
     */
    fun playerError(error: TbxPlayerEventError) { playerErrorSingleEvent.value = error }

    fun playerErrorNoConnection() { generalSingleLiveEvent.value = SingleLiveEventType.PLAYER_CONNECTION_ERROR }

    fun playerIsPiP(isPiP: Boolean) {
        // True maps to START and false to END.
        pictureInPictureSingleEvent.value = when (isPiP) {
            true -> PictureInPictureEvent.START
            else -> PictureInPictureEvent.END
        }
    }

    /**
     * Null when no content URL is loaded or the content has no next item.
     */
    fun nextEpisodeID() : String? {
        return contentUrl?.nextContent?.id
    }

}
