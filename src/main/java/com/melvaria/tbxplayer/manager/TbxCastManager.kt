/*
 * Keeps one process-wide bridge between the app and the Google Cast framework. Initialization
 * stores a supplier for the receiver app id. Every Cast call goes through castContext, which
 * returns null while that id is missing or blank, so the other calls then do nothing or report
 * failure. startCastForEntitlement, or a session start where a listener supplies
 * castEntitlementParams, leads through launchCastContent into loadMedia, which builds MediaInfo
 * with tracks and passes the load result to handleLoadResult. Load outcomes and session changes
 * seen by CastSessionListener go out to every registered ITbxCastManagerListener through the lists
 * and fields held in this object.
 */
package com.melvaria.tbxplayer.manager

import android.content.Context
import android.content.Intent
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastReasonCodes
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.melvaria.tbxcore.model.AudioSubtitleTrack
import com.melvaria.tbxcore.model.contenturl.Entitlement
import com.melvaria.tbxcore.model.tbxCast.CastCustomData
import com.melvaria.tbxcore.util.ExceptionAndLogReporter
import com.melvaria.tbxplayer.extension.customCastDataForEntitlement
import com.melvaria.tbxplayer.extension.toWebImage
import com.melvaria.tbxplayer.model.TbxCastParams
import com.melvaria.tbxplayer.model.TbxPlayerCastEventError
import com.melvaria.tbxplayer.service.TbxPlayerService
import org.json.JSONException

/**
 * As an object, its listener and button lists outlive any single screen, so code that adds a view
 * or listener must remove it again.
 */
object TbxCastManager {

    /**
     * The session listener created by the most recent registration; it stays null until an
     * initialize call registers one, and refreshCastConfiguration detaches and reattaches it.
     */
    private var castListener: CastSessionListener? = null

    /**
     * Receives every launch and session callback in insertion order; add() keeps duplicates, so a
     * listener added twice is called twice and removeListener drops only one copy.
     */
    private val listeners = arrayListOf<ITbxCastManagerListener>()
    /**
     * Buttons kept so refreshCastConfiguration can set them up again; each entry is a view, so the
     * screen that hooked it must call removeMediaRouterButton.
     */
    private val mediaRouteButtons = arrayListOf<MediaRouteButton>()

    /**
     * Called on every read, so the app id can change after initialize; reading chromeCastId before
     * any initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var getCastAppId: () -> String

    val chromeCastId: String get() = getCastAppId()

    /**
     * Guard used by castContext and therefore by most Cast calls; the isInitialized check runs
     * first, so a supplier that was never set yields false instead of an exception.
     */
    val isInitializedAndEnabled: Boolean get() = ::getCastAppId.isInitialized && !getCastAppId().isNullOrBlank()

    /**
     * The supplier is stored before registering because registerSessionListener calls castContext,
     * which needs isInitializedAndEnabled to see the id.
     */
    fun initialize(context: Context, castAppId: (() -> String)) {
        getCastAppId = castAppId
        registerSessionListener(context)
    }

    /**
     * A null id changes nothing, so Cast stays disabled and no listener is created; a blank id
     * stores the supplier, but castContext then returns null, so the listener never reaches the
     * session manager.
     */
    fun initialize(context: Context, castAppId: String?) {
        if (castAppId != null) {
            getCastAppId = { castAppId }
            registerSessionListener(context)
        }
    }

    /**
     * Call after the app id may have changed. Removing before adding keeps the listener registered
     * once. When Cast turns out disabled the hooked buttons are dropped, so they must be hooked
     * again after a later re-enable.
     */
    fun refreshCastConfiguration(context: Context) {
        castListener?.let { castListener ->
            castContext(context)?.sessionManager?.removeSessionManagerListener(
                castListener,
                CastSession::class.java
            )
        }
        if (isInitializedAndEnabled) {
            castListener?.let { castListener ->
                castContext(context)?.sessionManager?.addSessionManagerListener(
                    castListener,
                    CastSession::class.java
                )
            }
            mediaRouteButtons.forEach { mediaRouteButton: MediaRouteButton ->
                CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton)
            }
        } else {
            mediaRouteButtons.clear()
        }
    }

    /**
     * Replaces castListener with a new instance bound to this context; that context is kept for
     * the life of the listener and later used to stop TbxPlayerService.
     */
    private fun registerSessionListener(context: Context) {
        val sessionListener = CastSessionListener(context)
        castListener = sessionListener
        castContext(context)?.sessionManager?.addSessionManagerListener(
            sessionListener,
            CastSession::class.java
        )
    }

    /**
     * Null when there is no session, no loaded media or no custom data, or when parsing fails.
     */
    fun getCustomDataFromRemoteMediaClient(ctx: Context): CastCustomData? =
        castSession(ctx)?.remoteMediaClient.parseCustomData()

    /**
     * Adds each button once; when Cast is not yet enabled, setup waits for
     * refreshCastConfiguration.
     */
    fun hookMediaRouterButton(context: Context, mediaRouteButton: MediaRouteButton) {
        if (mediaRouteButtons.isEmpty() || !mediaRouteButtons.contains(mediaRouteButton)) {
            mediaRouteButtons.add(mediaRouteButton)
            if (isInitializedAndEnabled) {
                CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton)
            }
        }
    }

    fun removeMediaRouterButton(mediaRouteButton: MediaRouteButton) {
        mediaRouteButtons.remove(mediaRouteButton)
    }

    /**
     * Returns null instead of throwing: a disabled Cast skips the lookup, and any exception from
     * getSharedInstance is reported and swallowed.
     */
    fun castContext(cxt: Context): CastContext? =
        if (isInitializedAndEnabled) try {
            CastContext.getSharedInstance(cxt)
        } catch (e: Exception) {
            ExceptionAndLogReporter.onException(e)
            null
        } else null

    /**
     * Null when Cast is disabled or no session is current.
     */
    fun castSession(cxt: Context): CastSession? = castContext(cxt)?.sessionManager?.currentCastSession

    /**
     * A session that is still connecting counts as casting, so callers treat a pending connection
     * like an active one.
     */
    fun isCurrentlyCasting(cxt: Context): Boolean {
        return isInitializedAndEnabled && (castSession(cxt)?.isConnected == true
                || castSession(cxt)?.isConnecting == true)
    }

    /**
     * Passing true asks the framework to stop casting on the receiver as well as end the local
     * session; abortCurrentDeviceCastConnectionAttempt makes the same call.
     */
    fun finishCastSession(ctx: Context) {
        castContext(ctx)?.sessionManager?.endCurrentSession(true)
    }

    fun abortCurrentDeviceCastConnectionAttempt(ctx: Context) {
        castContext(ctx)?.sessionManager?.endCurrentSession(true)
    }

    /**
     * Raises a broken-connection event through the same listeners without any session callback;
     * reportUserLogoutDuringCastReproduction does the same with USER_LOGOUT.
     */
    fun reportMediaDataCastError() {
        listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
            tbxCastManagerListener.onCastSessionConnectionBroken(TbxPlayerCastEventError.MEDIA_DATA_ERROR)
        }
    }

    fun reportUserLogoutDuringCastReproduction() {
        listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
            tbxCastManagerListener.onCastSessionConnectionBroken(TbxPlayerCastEventError.USER_LOGOUT)
        }
    }

    /**
     * With no current session nothing is loaded, and listeners get CAST_SESSION_NOT_READY at once.
     */
    fun startCastForEntitlement(ctx: Context, tbxParams: TbxCastParams) {
        castSession(ctx)?.let { castSession ->
            launchCastContent(ctx, tbxParams, castSession)
        } ?: listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
            tbxCastManagerListener.onCastContentLaunchAttemptFailed(
                TbxPlayerCastEventError.CAST_SESSION_NOT_READY
            )
        }
    }

    /**
     * Checks run in order: non-castable content ends the session; a session neither connected nor
     * connecting also ends it; content already playing with the same id reports success without
     * reloading; otherwise listeners hear onCastContentLaunchAttempt before loadMedia.
     */
    private fun launchCastContent(context: Context, params: TbxCastParams, session: CastSession) {
        if (params.isCastable) {
            if (!session.isConnected && !session.isConnecting) {
                castContext(context)?.sessionManager?.endCurrentSession(true)
                listeners.forEach { it.onCastContentLaunchAttemptFailed(TbxPlayerCastEventError.CAST_SESSION_NOT_READY) }
                return
            }
            // Comparing the contentId in the receiver's custom data avoids restarting a stream the
            // receiver is already playing.
            session.remoteMediaClient?.let { client ->
                if (client.isPlaying && session.remoteMediaClient.parseCustomData()?.contentId == params.contentUrl.content.id) {
                    listeners.forEach {
                        it.onCastContentSuccessfullyLaunched(
                            params.contentUrl.content.id
                        )
                    }
                    return
                }
            }
            listeners.forEach { it.onCastContentLaunchAttempt() }
            // Success is reported only from the load result callback, with the contentId captured
            // before loading.
            loadMedia(params, session) { id: String ->
                listeners.forEach { it.onCastContentSuccessfullyLaunched(id) }
            }
        } else {
            castContext(context)?.sessionManager?.endCurrentSession(true)
            listeners.forEach { it.onCastContentLaunchAttemptFailed(TbxPlayerCastEventError.NOT_CASTABLE_CONTENT) }
        }
    }

    /**
     * Builds MediaInfo for params.entitlement.url and loads it with autoplay; if the session has
     * no RemoteMediaClient, listeners get CAST_SESSION_NOT_READY instead.
     */
    private fun loadMedia(params: TbxCastParams, session: CastSession, successMediaClientAction: (String) -> Unit) {
        session.remoteMediaClient?.let { client ->
            val mimeType = params.entitlement.contentType?.mimeType.orEmpty()
            val contentId = params.contentUrl.content.id
            // Resume a bit earlier than the last known position
            val playSince = when {
                // A live progress bar passes Long.MAX_VALUE as the position; otherwise positions
                // above 10000 ms move back 10000, so 25000 becomes 15000, while 8000 or exactly
                // 10000 start at 0.
                params.isLiveProgressBar -> Long.MAX_VALUE
                params.videoPosition > 10000 -> params.videoPosition - 10000
                else -> 0L
            }
            val loadOptions = MediaLoadOptions.Builder()
                .setAutoplay(true)
                .setPlayPosition(playSince)
                .build()
            val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
            movieMetadata.putString(MediaMetadata.KEY_TITLE, params.contentUrl.content.title)
            // The thumb is added before the poster, so it is the first image in the metadata.
            params.imageSet?.let { imageSetData ->
                movieMetadata.addImage(imageSetData.thumb.toWebImage())
                movieMetadata.addImage(imageSetData.poster.toWebImage())
            }

            // Every builder pre-increments id, so the first track gets 2, and one shared counter
            // keeps ids unique across language and subtitle tracks.
            val mediaTracks = arrayListOf<MediaTrack>()
            var id = 1L
            params.contentUrl.run {
                // Example with two languages and one subtitle on params.entitlement: language
                // track 2, subtitle 3, language track 4, subtitle 5, because the subtitles of
                // params.entitlement follow each language entry.
                if (!(entitlementLanguageFilteredList.isNullOrEmpty())) {
                    entitlementLanguageFilteredList?.forEach { entitlement: Entitlement ->
                        val customCastData = params.customCastDataForEntitlement(entitlement, this)
                        val audioTrack =
                            MediaTrack.Builder(++id, MediaTrack.TYPE_VIDEO)
                                .setName(entitlement.language)
                                .setContentType(entitlement.contentType?.mimeType)
                                .setCustomData(customCastData.getJsonObject())
                                .setContentId(entitlement.url)
                                .build()
                        mediaTracks.add(audioTrack)
                        // mediaTracks returns the last id it used, so the next language continues
                        // from there.
                        val (newId, moreMediaTracks) = mediaTracks(id, params.entitlement)
                        mediaTracks.addAll(moreMediaTracks)
                        id = newId
                    }
                } else {
                    // Without a language list, only the subtitle tracks of params.entitlement are
                    // sent.
                    val (newId, moreMediaTracks) = mediaTracks(id, params.entitlement)
                    mediaTracks.addAll(moreMediaTracks)
                    id = newId
                }
            }

            // Live content is declared STREAM_TYPE_LIVE and anything else buffered; the custom
            // data set here is what parseCustomData later reads from the receiver's mediaInfo.
            MediaInfo.Builder(params.entitlement.url)
                .setStreamType(if (params.contentUrl.content.isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimeType)
                .setMetadata(movieMetadata)
                .setCustomData(params.customCastData.getJsonObject())
                .setMediaTracks(mediaTracks)
                .build().also { mediaInfo ->
                    client.load(mediaInfo, loadOptions)
                        .setResultCallback { result: RemoteMediaClient.MediaChannelResult ->
                            handleLoadResult(successMediaClientAction, contentId, result)
                        }
                }
        } ?: listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
            tbxCastManagerListener.onCastContentLaunchAttemptFailed(
                TbxPlayerCastEventError.CAST_SESSION_NOT_READY
            )
        }
    }

    /**
     * Returns the last id used together with the tracks so the caller can keep numbering; lastId
     * itself is never assigned, only ids above it.
     */
    @JvmStatic
    private fun mediaTracks(
        lastId: Long, entitlement: Entitlement
    ): Pair<Long, List<MediaTrack>> {
        var id = lastId
        val mediaTracks = arrayListOf<MediaTrack>()
        // Entries from subtitleList are always added; tracksList entries are added only when
        // hasTextTracks is true and only those of type VTT, all declared as text/vtt subtitles.
        entitlement.subtitleList?.forEach { subtitle: AudioSubtitleTrack ->
            val track =
                MediaTrack.Builder(++id, MediaTrack.TYPE_TEXT)
                    .setContentType("text/vtt")
                    .setName(subtitle.label)
                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                    .setContentId(subtitle.uri)
                    .setLanguage(subtitle.langShortCode)
                    .build()
            mediaTracks.add(track)
        }
        if (entitlement.hasTextTracks == true) {
            for (audioSubtitleTrack in entitlement.tracksList.orEmpty()) {
                if (audioSubtitleTrack.contentType == AudioSubtitleTrack.Type.VTT) {
                    val track =
                        MediaTrack.Builder(++id, MediaTrack.TYPE_TEXT)
                            .setContentType("text/vtt")
                            .setName(audioSubtitleTrack.label)
                            .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                            .setContentId(audioSubtitleTrack.uri)
                            .setLanguage(audioSubtitleTrack.langShortCode)
                            .build()
                    mediaTracks.add(track)
                }
            }
        }
        return Pair(id, mediaTracks)
    }

    /**
     * Success passes the captured content id to the callback. Canceled or interrupted loads
     * default to DEVICE_DISAPPEAR_NOT_RESPONDING and any other failure to UNKNOWN, but a present
     * mediaError turns either one into MEDIA_DATA_ERROR.
     */
    private fun handleLoadResult(
        successMediaClientAction: (String) -> Unit,
        id: String,
        result: RemoteMediaClient.MediaChannelResult
    ) {
        if (result.status.isSuccess) {
            successMediaClientAction(id)
        } else if (result.status.isCanceled || result.status.isInterrupted) {
            var errorType = TbxPlayerCastEventError.DEVICE_DISAPPEAR_NOT_RESPONDING
            result.mediaError?.let {
                errorType = TbxPlayerCastEventError.MEDIA_DATA_ERROR
            }
            listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
                tbxCastManagerListener.onCastContentLaunchAttemptFailed(
                    errorType
                )
            }
        } else {
            var errorType = TbxPlayerCastEventError.UNKNOWN
            result.mediaError?.let {
                errorType = TbxPlayerCastEventError.MEDIA_DATA_ERROR
            }
            listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
                tbxCastManagerListener.onCastContentLaunchAttemptFailed(
                    errorType
                )
            }
        }
    }

    fun addListener(listener: ITbxCastManagerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ITbxCastManagerListener) {
        listeners.remove(listener)
    }

    /**
     * Declared inside the object, so code elsewhere needs TbxCastManager in scope, for example
     * through with(TbxCastManager); both catch branches report the exception and return null.
     */
    fun RemoteMediaClient?.parseCustomData(): CastCustomData? {
        val customDataJson = this?.mediaInfo?.customData
        return if (customDataJson == null) null else try {
            CastCustomData.parseJson(customDataJson.toString())
        } catch (e: JSONException) {
            ExceptionAndLogReporter.onException(e)
            null
        } catch (e: Exception) {
            ExceptionAndLogReporter.onException(e)
            null
        }
    }

    /**
     * Keeps the context that registered it; end, resume-failure and start-failure callbacks all go
     * to handleSessionError, while suspension maps its own reason.
     */
    private class CastSessionListener(private val context: Context) :
        SessionManagerListener<CastSession> {

        override fun onSessionEnding(session: CastSession) {
        }

        override fun onSessionResuming(session: CastSession, sessionId: String) {
        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            handleSessionError(error)
        }

        /**
         * A resumed session counts as connected, but unlike onSessionStarted it launches no
         * content.
         */
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            listeners.forEach {
                it.onCastSessionSuccessfullyConnected()
            }
        }

        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            handleSessionError(error)
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            val errorType = when (reason) {
                // A suspended device connection is treated as the device no longer responding.
                // Every other reason counts as unknown.
                CastStatusCodes.DEVICE_CONNECTION_SUSPENDED -> {
                    TbxPlayerCastEventError.DEVICE_DISAPPEAR_NOT_RESPONDING
                }
                else -> {
                    TbxPlayerCastEventError.UNKNOWN
                }
            }
            listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
                tbxCastManagerListener.onCastSessionConnectionBroken(errorType)
            }
        }

        /**
         * Each listener that supplies castEntitlementParams starts its own launch before any
         * listener hears onCastSessionSuccessfullyConnected, so two such listeners start two
         * loads.
         */
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            listeners.forEach { tbxCastManagerListener ->
                tbxCastManagerListener.castEntitlementParams?.also { params ->
                    launchCastContent(context, params, session)
                }
            }
            listeners.forEach {
                it.onCastSessionSuccessfullyConnected()
            }
        }

        /**
         * The device name is null when the session has no castDevice.
         */
        override fun onSessionStarting(session: CastSession) {
            listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
                tbxCastManagerListener.onCastSessionStarting(session.castDevice?.friendlyName)
            }
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            handleSessionError(error)
        }

        /**
         * castReasonCode is null when castContext is unavailable, and a null or unlisted reason
         * code falls through to the raw status code below.
         */
        private fun handleSessionError(error: Int) {
            var isHandled = false
            val castReasonCode = castContext(context)?.getCastReasonCodeForCastStatusCode(error)
            // Map the reason code first; fall back to the raw status code if it is not handled
            when (castReasonCode) {
                CastReasonCodes.CAST_INTERNAL_ERROR,
                CastReasonCodes.RECEIVER_APP_NOT_RUNNING,
                CastReasonCodes.SESSION_START_FAILED,
                CastReasonCodes.SESSION_RESUME_FAILED,
                CastReasonCodes.CAST_SOCKET_ERROR,
                CastReasonCodes.CAST_TIMEOUT,
                CastReasonCodes.NETWORK_ERROR,
                CastReasonCodes.CASTING_ROUTE_CHANGED,
                CastReasonCodes.APPLICATION_LAUNCH_ERROR -> {
                    isHandled = true
                    listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
                        tbxCastManagerListener.onCastSessionConnectionBroken(
                            TbxPlayerCastEventError.DEVICE_DISAPPEAR_NOT_RESPONDING
                        )
                    }
                }
                CastReasonCodes.CASTING_STOPPED -> {
                    isHandled = true
                    listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
                        tbxCastManagerListener.onCastSessionDisconnected()
                    }
                }
            }
            // The literal 2154 is grouped with SUCCESS and APPLICATION_NOT_RUNNING, so it reports
            // a plain disconnect rather than a broken connection.
            if (!isHandled) {
                when (error) {
                    CastStatusCodes.SUCCESS,
                    CastStatusCodes.APPLICATION_NOT_RUNNING,
                    2154 -> listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
                        tbxCastManagerListener.onCastSessionDisconnected()
                    }
                    CastStatusCodes.DEVICE_CONNECTION_SUSPENDED,
                    CastStatusCodes.ERROR_CAST_PLATFORM_INCOMPATIBLE,
                    CastStatusCodes.ERROR_CAST_PLATFORM_NOT_CONNECTED,
                    CastStatusCodes.ERROR_SERVICE_CREATION_FAILED,
                    CastStatusCodes.ERROR_SERVICE_DISCONNECTED,
                    CastStatusCodes.ERROR_STOPPING_SERVICE_FAILED -> listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
                        tbxCastManagerListener.onCastSessionConnectionBroken(
                            TbxPlayerCastEventError.DEVICE_DISAPPEAR_NOT_RESPONDING
                        )
                    }
                    else -> listeners.forEach { tbxCastManagerListener: ITbxCastManagerListener ->
                        tbxCastManagerListener.onCastSessionConnectionBroken(
                            TbxPlayerCastEventError.UNKNOWN
                        )
                    }
                }
            }
            // Runs after every mapping, so any ended session, failed start or failed resume stops
            // TbxPlayerService; stopService errors are reported, not rethrown.
            val intent = Intent(context, TbxPlayerService::class.java)
            try {
                context.stopService(intent)
            } catch (e: Exception) {
                ExceptionAndLogReporter.onException(e)
            }
        }
    }

    /**
     * Every member has a default, so implementers override only what they need; a non-null
     * castEntitlementParams makes onSessionStarted launch that content.
     */
    interface ITbxCastManagerListener {
        val castEntitlementParams: TbxCastParams? get() = null
        fun onCastContentLaunchAttempt() {}
        fun onCastContentSuccessfullyLaunched(id: String) {}
        fun onCastContentLaunchAttemptFailed(errorType: TbxPlayerCastEventError) {}
        fun onCastSessionSuccessfullyConnected() {}
        fun onCastSessionConnectionBroken(errorType: TbxPlayerCastEventError) {}
        fun onCastSessionStarting(castDeviceName: String?) {}
        fun onCastSessionDisconnected() {}
    }
}
