/*
 * Drives one ExoPlayer for a content entitlement. It builds a DASH, HLS or progressive source with
 * optional DRM, then prepares and seeks the player and reports playback events, progress marks and
 * concurrence updates to PlayerServiceViewModel. attachPlayerViews must run first, because it sets
 * the lateinit controls and view fields that preparation, ad setup and the player callbacks use.
 * startPlaybackForNewContent releases any current player, loads the bookmark, prepares a new
 * player and starts a Timer whose tasks post progress, next-episode, now-playing and
 * streaming-progress checks to the main thread. The class listens to its own player, so state,
 * error and play-when-ready callbacks drive buffering reports, resume adjustment, error recovery
 * and release, with eventSequence numbering the reported events.
 */
package com.melvaria.tbxplayer.view.ui

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.melvaria.tbxcore.managers.RuntimeDataManager
import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxcore.model.contenturl.Entitlement
import com.melvaria.tbxcore.model.contenturl.Entitlement.DecodeType
import com.melvaria.tbxcore.model.unity.api.UnityEventsBufferStats
import com.melvaria.tbxcore.util.ExceptionAndLogReporter
import com.melvaria.tbxcore.util.KotlinMagic
import com.melvaria.tbxplayer.model.TbxPlayerEventError
import com.melvaria.tbxplayer.util.CustomDashManifestParser
import com.melvaria.tbxplayer.util.DebugMediaSourceEventListener
import com.melvaria.tbxplayer.util.TbxAdsManager
import com.melvaria.tbxplayer.util.TbxMediaSessionHelper
import com.melvaria.tbxplayer.util.TbxPlayerAudioFocusManager
import com.melvaria.tbxplayer.util.TbxPlayerMediaSessionManager
import com.melvaria.tbxplayer.util.TbxPlayerNetTime
import com.melvaria.tbxplayer.util.TbxPlayerUtils
import com.melvaria.tbxplayer.util.ITbxPlayerControlsInterface
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventProgress
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventProgress.Complete
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventProgress.Ended
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventProgress.FirstQuartile
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventProgress.MidPoint
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventProgress.ProgressMark
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventProgress.ThirdQuartile
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventType.EVENT_CLOSE
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventType.EVENT_ERROR
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventType.EVENT_PAUSE
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventType.EVENT_RESUME
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventType.EVENT_RE_BUFFERING
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventType.EVENT_START
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventType.EVENT_START_BUFFERING
import com.melvaria.tbxplayer.viewmodel.ConcurrenceAndEventReportViewModel.PlayerEventType.EVENT_STREAMING_PROGRESS
import com.melvaria.tbxplayer.viewmodel.PlayerBaseServiceViewModel.PlaybackState
import com.melvaria.tbxplayer.viewmodel.PlayerServiceViewModel

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Open base player whose onInitPlayback hook subclasses can override. It is both the player
 * listener and the audio focus listener. Its fields (eventSequence, paused, buffering, seekable,
 * resume position) live on the instance, so they carry across player rebuilds, while the ExoPlayer
 * itself is replaced after each release.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
open class TbxBasePlayer(
    var app: Application,
    var viewModel: PlayerServiceViewModel,
    private val _tbxPlayerMediaSessionManager: TbxPlayerMediaSessionManager,
) : Player.Listener, TbxPlayerAudioFocusManager.AudioFocusListener {
    /**
     * Cookie store that the init block installs as the process default CookieHandler, so
     * HttpURLConnection-based requests keep the cookies that servers set.
     */
    private val cookieManager = CookieManager()
    /**
     * Main-looper handler. Timer tasks run on the Timer's own background thread and post their
     * work here, so the player and view model calls they trigger happen on the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Shared between the HTTP data source factory, as its transfer listener so each download feeds
     * the estimate, and the player builder, where adaptive track selection reads it.
     */
    private val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(app).build()
    /**
     * HTTP factory used for the stream, DASH chunks and manifest, HLS, progressive and extra-track
     * loading, with the user agent from RuntimeDataManager.
     */
    private val dataSourceFactory = DefaultHttpDataSource.Factory().also {
        it.setUserAgent(RuntimeDataManager.userAgent)
        it.setTransferListener(bandwidthMeter)
    }
    /**
     * Set by setupAdsManager on each preparation when the views and a seek bar exist; every use
     * goes through a safe call, so it may be null.
     */
    private var adsManager: TbxAdsManager? = null
    /**
     * One Timer per content. startPlaybackForNewContent cancels the previous one before scheduling
     * new tasks, and stopPlaybackByStartCasting cancels it without replacing it.
     */
    private var timer: Timer? = null
    /**
     * Cached content duration in ms, where 0 means not yet known, so the timer checks compute it
     * with getContentDurationMs and store it. STATE_READY refreshes it, and new content or casting
     * resets it to 0.
     */
    private var durationMs: Long = 0
    /**
     * Position in ms to seek to on the next preparation, or C.TIME_UNSET when there is none. It is
     * set from the bookmark, saved on release, and moved back in STATE_READY when it sits near the
     * end.
     */
    var resumePosition: Long = 0
        private set
    /**
     * Media item index paired with resumePosition. It is C.INDEX_UNSET after resetPlaybackPosition
     * and for live playback.
     */
    private var resumeWindowIndex = 0

    //Controls and Views
    lateinit var mTbxPlayerControls: TbxPlayerControls
    /**
     * Null between releaseAndDestroyPlayer and the next preparePlayerAndInitPlayback, which builds
     * a new player only while this is null.
     */
    var player: ExoPlayer? = null
    private lateinit var _playerView: PlayerView
    private lateinit var _adContainer: ViewGroup

    /**
     * Catch-up flag of the current content, taken as false when the content leaves it null, and
     * passed to the controls' live mode.
     */
    private var hasCatchUp = false
    /**
     * True unless the view model is in live mode. It chooses resume seeking over default-position
     * seeking and enables the near-end resume adjustment in STATE_READY.
     */
    private var vodMode = true
    /**
     * Gates checkNextEpisode. STATE_READY sets it to true for VOD.
     */
    private var nextEpisodeEnabled = true
    /**
     * Set whenever the player stops playing and cleared only when a next episode is triggered.
     * While it is set, later buffering is reported as re-buffering, not as start buffering.
     */
    private var paused = false
    /**
     * Set to true by the controls' isSeekable callback, which never stores false.
     * reportProgressMarks clears it after using it to send skipped marks, and while it is set,
     * re-buffering is not reported.
     */
    private var seekable = false
    /**
     * Reference point for the buffering start time sent with EVENT_START_BUFFERING. It is taken
     * again by preparePlayerAndInitPlayback, so each content counts from its own setup.
     */
    private var initNanos = System.nanoTime()
    /**
     * Time of the latest entry into STATE_BUFFERING. Subtracting initNanos from it gives the
     * start-buffering delay.
     */
    private var bufferStartNanos: Long = 0
    /**
     * Running number sent with each reported event. Callers increment it just before reporting, so
     * each report carries a new value, and it keeps counting across player rebuilds.
     */
    private var eventSequence = 0
    /**
     * True once the first buffering of a content has been reported as start buffering, so that
     * later buffering counts as re-buffering.
     */
    private var buffering = false
    /**
     * Marks a switch to the next episode. The next buffering then clears paused and buffering and
     * is reported as a fresh start.
     */
    private var nextEpisodeTriggered = false
    /**
     * Whether each progress mark was sent for the current content. Each preparation refills it
     * with false for every enum value in declaration order, and the seek catch-up loop in
     * reportProgressMarks walks that insertion order.
     */
    private val progressReported = LinkedHashMap<PlayerEventProgress, Boolean>()
    /**
     * Given to the player builder. Its DRM provider builds a session manager for each item it
     * creates through resolveDrmSessionManager.
     */
    private val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory).setDrmSessionManagerProvider {
        resolveDrmSessionManager(it)
    }
    /**
     * Adaptive track selector shared with the player, the event logger, the controls through
     * tbxPlayerListener, and the language and radio-mode parameter updates.
     */
    private val trackSelector = DefaultTrackSelector(app, AdaptiveTrackSelection.Factory())
    /**
     * Analytics listener that logs player events together with the selector's track information.
     */
    private val eventLogger = EventLogger(trackSelector)

    /**
     * Property initializers above run first, in declaration order, so trackSelector and the
     * factories already exist when language preferences are applied here.
     */
    init {
        applyLanguagePreferences()
        resetPlaybackPosition()
        // Audio focus callbacks go to whichever instance last assigned itself to this shared
        // listener.
        TbxPlayerAudioFocusManager.listener = this
        // ACCEPT_ORIGINAL_SERVER accepts a cookie only when its domain matches the server that
        // sent it.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        // The default is replaced only when some other handler is installed, so this instance's
        // store becomes the process default.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }
    }

    /**
     * Builds the media item for one entitlement, including subtitles and DRM, then picks the
     * source factory from its decode type. Any other decode type throws IllegalStateException,
     * which preparePlayerAndInitPlayback catches and reports as a SOURCE error. The extension only
     * shapes that exception's message.
     */
    private fun buildMediaSource(uri: Uri, entitlement: Entitlement, extension: String?): MediaSource {
        val mediaItemBuilder = MediaItem.Builder()
        mediaItemBuilder.setUri(uri)

        //Subtitles if exist
        mediaItemBuilder.setSubtitleConfigurations(TbxPlayerUtils.getMediaItemSubtitleList(entitlement))
        // The entitlement URL doubles as the media id.
        mediaItemBuilder.setMediaId(entitlement.url)

        //Entitlements with their own DRM info use its license URL and headers, the rest use Widevine
        if (!entitlement.drmUuid.isNullOrBlank()) {
            // Both branches enable multi-session. When the entitlement carries its own DRM info,
            // that info supplies the license URL and request headers under the entitlement's
            // scheme UUID. Otherwise drmLicense is used under the Widevine UUID and no extra
            // headers are set.
            val drmConfiguration = when {
                entitlement.hboDrmInfo != null -> MediaItem.DrmConfiguration.Builder(UUID.fromString(entitlement.drmUuid)).setLicenseUri(entitlement.hboDrmInfo?.params?.playbackCtx?.licenseURL).setMultiSession(true)
                    .setLicenseRequestHeaders(entitlement.hboDrmInfo?.customHeaderBase64 ?: emptyMap())
                else -> MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(entitlement.drmLicense).setMultiSession(true)
            }
            mediaItemBuilder.setDrmConfiguration(drmConfiguration.build())
        }

        val mediaItem = mediaItemBuilder.build()

        /**
         * Selects the type of media source for the player on the basis of the
         * entitlement's decode type.
         */
        val mediaSource: MediaSource = when (entitlement.decodeType) {
            // DASH manifests go through CustomDashManifestParser, and both chunks and manifest
            // load through the shared HTTP factory.
            DecodeType.DASH -> DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory
            ).setManifestParser(
                CustomDashManifestParser(),
            ).createMediaSource(mediaItem)
            DecodeType.HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            DecodeType.MP4 -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            else -> throw IllegalStateException(
                "Unsupported type: ${if (extension.isNullOrBlank()) Util.inferContentType(uri) else Util.inferContentType(".$extension")}",
            )
        }
        // Sets up log cat tags for debugging.
        mediaSource.addEventListener(mainHandler, DebugMediaSourceEventListener())
        return mediaSource
    }

    /**
     * Must be called before preparePlayerAndInitPlayback and before any player callback, because
     * it sets the lateinit controls and player view used there. It hands the controls the shared
     * track selector and routes their events back into this player and the view model.
     */
    fun attachPlayerViews(rootContainer: ViewGroup, playerView: PlayerView, adContainer: ViewGroup, tbxPlayerControls: TbxPlayerControls) {
        this._playerView = playerView
        this.mTbxPlayerControls = tbxPlayerControls
        mTbxPlayerControls.tbxPlayerListener = object : TbxPlayerControls.ITbxPlayerOnlyListener {
            override val trackSelector: DefaultTrackSelector get() = this@TbxBasePlayer.trackSelector
        }

        /**
         * Listener for the events raised by the player controls
         */
        mTbxPlayerControls.addListener(object : ITbxPlayerControlsInterface {
            // Only a true value is stored. reportProgressMarks clears the flag after it sends the
            // marks skipped by the seek.
            override fun isSeekable(isSeekable: Boolean) {
                super.isSeekable(isSeekable)
                if (isSeekable) seekable = isSeekable
            }

            override fun onArtworkChanged(artwork: Image?) {
                super.onArtworkChanged(artwork)
            }

            override fun onExitPlayer() {
                super.onExitPlayer()
            }

            override fun onFullscreenConfigChanged(toFullscreen: Boolean) {
                super.onFullscreenConfigChanged(toFullscreen)
            }

            // Seeks to the default position only when no start or end time bounds the content and
            // the position is not already within the last minute of the duration, as isLive
            // measures it.
            override fun onGoToLive() {
                val tbxPlayerParams = viewModel.tbxPlayerParams
                if (tbxPlayerParams?.startTime.isNullOrBlank() && tbxPlayerParams?.endTime.isNullOrBlank()) {
                    if (!isLive()) {
                        player?.seekToDefaultPosition()
                    }
                }
            }

            // Flags the switch so that the next buffering counts as a fresh start, then lets the
            // view model load the next episode.
            override fun onGoToNextEpisodeNow() {
                nextEpisodeTriggered = true
                viewModel.changeToNextEpisode()
            }

            override fun onGoToPictureInPicture(inPictureInPicture: Boolean) {
                super.onGoToPictureInPicture(inPictureInPicture)
            }

            override fun onLanguageButtonTap(tbxPlayerTrackSelector: DefaultTrackSelector) {
                super.onLanguageButtonTap(tbxPlayerTrackSelector)
            }

            // Flips the view model's mute flag, then updateVolume sets the player volume and the
            // controls to match.
            override fun onMuteButtonTap(isMuted: Boolean) {
                viewModel.isMuteModeEnabled = !viewModel.isMuteModeEnabled
                updateVolume()
            }

            override fun onNextEpisodeOverlayCanceled(stopPlayback: Boolean) {
                viewModel.setNextEpisodeOverlayCancelled(stopPlayback)
            }

            // Flips the view model's radio flag, then enables or disables the video renderers and
            // updates the notification and controls.
            override fun onRadioModeBtnStateChanged(isActive: Boolean) {
                viewModel.isRadioModeEnabled = !viewModel.isRadioModeEnabled
                applyRadioModeToRenderers()
            }

            override fun onSelectedBroadCast(broadcast: Broadcast?) {
                super.onSelectedBroadCast(broadcast)
            }

            override fun onUseArtworkChanged(canUse: Boolean) {
                super.onUseArtworkChanged(canUse)
            }

            override fun playPause(isPlaying: Boolean) = this@TbxBasePlayer.playPause(isPlaying)
        })
        this._adContainer = adContainer
        // Padding is in pixels, applied on every side of the subtitle view.
        playerView.subtitleView?.setPadding(60, 60, 60, 60)
    }

    /**
     * Falling behind the live window is recovered in place by seeking to the default position and
     * preparing again, with no error report. Every other error is reported as EVENT_ERROR and
     * mapped to a TbxPlayerEventError by its type. An invalid HTTP response while within the last
     * minute of the stream also rebuilds the player.
     */
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            //Catch up error case.
            player?.seekToDefaultPosition()
            player?.prepare()
        } else {
            // Pre-increment, so the error report carries a new sequence number.
            viewModel.reportPlayerEvent(player?.currentPosition, EVENT_ERROR, ++eventSequence, null, player?.videoFormat)
            // ExoPlayer reports its errors as ExoPlaybackException itself, which carries the type.
            if (error is ExoPlaybackException) {
                when (error.type) {
                    ExoPlaybackException.TYPE_SOURCE -> {
                        viewModel.playerError(TbxPlayerEventError.SOURCE)
                    }
                    // Renderer errors also log a decoder message when the cause is a decoder
                    // initialization failure. With no codec name, the message says the decoder
                    // query failed, a secure decoder was required, or no decoder exists for the
                    // MIME type. With a name, it says that decoder failed to start.
                    ExoPlaybackException.TYPE_RENDERER -> {
                        viewModel.playerError(TbxPlayerEventError.RENDERER)
                        var errorString: String? = null
                        if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                            val cause = error.rendererException
                            if (cause is DecoderInitializationException) {
                                // Special case for decoder initialization failures.
                                val decoderInitializationException = cause
                                errorString = when {
                                    decoderInitializationException.codecInfo?.name.isNullOrBlank() -> {
                                        when {
                                            decoderInitializationException.cause is DecoderQueryException -> {
                                                "Unable to query device decoders"
                                            }
                                            decoderInitializationException.secureDecoderRequired -> {
                                                "This device does not provide a secure decoder for ${decoderInitializationException.mimeType}"
                                            }
                                            else -> {
                                                "This device does not provide a decoder for ${decoderInitializationException.mimeType}"
                                            }
                                        }
                                    }
                                    else -> {
                                        "Unable to instantiate decoder ${decoderInitializationException.codecInfo?.name}"
                                    }
                                }
                            }
                        }
                        errorString?.let {
                            viewModel.tbxPlayerParams.let { ExceptionAndLogReporter.logE("[TbxPlayerError] contentId: ${it?.contentId} msg: $errorString") }
                        }
                    }
                    ExoPlaybackException.TYPE_UNEXPECTED -> {
                        viewModel.playerError(TbxPlayerEventError.UNEXPECTED)
                    }
                    // Remote errors are reported under the same SOURCE kind as source errors.
                    ExoPlaybackException.TYPE_REMOTE -> {
                        viewModel.playerError(TbxPlayerEventError.SOURCE)
                    }
                }
            }
            // The rebuild carries the mute state through muteModeAvailable, which preparation
            // reads to re-enable mute. resetPlaybackPosition makes the new player start from the
            // default position.
            if (error.cause is InvalidResponseCodeException && isLive()) {
                releaseAndDestroyPlayer()
                resetPlaybackPosition()
                viewModel.tbxPlayerParams?.muteModeAvailable = viewModel.isMuteModeEnabled
                preparePlayerAndInitPlayback()
            }
        }
    }

    /**
     * Resets the buffering reference time and the progress marks, configures the controls from the
     * content, builds a player if none exists, then sets the source, seeks and prepares.
     * attachPlayerViews must have run first. When the KotlinMagic.let call yields null, a SOURCE
     * error is reported and nothing is prepared.
     */
    fun preparePlayerAndInitPlayback() {
        initNanos = System.nanoTime()
        // Every mark starts unreported for this content, inserted in enum order.
        PlayerEventProgress.values().forEach { event ->
            progressReported[event] = false
        }
        viewModel.contentUrl?.run contentUrl@{
            _tbxPlayerMediaSessionManager.setMetaData(TbxMediaSessionHelper.generateMediaMetaData(this, viewModel.mainContentImage?.url))
            this@TbxBasePlayer.hasCatchUp = this.content.hasCatchUp ?: false
            vodMode = !viewModel.isLiveMode
            mTbxPlayerControls.run {
                setupZapping(viewModel.broadcastList, this@contentUrl.content.network ?: "")
                viewModel.tbxPlayerParams?.let { tbxParams ->
                    tbxParams.playerProfile?.let {
                        // Arguments: live flag, catch-up flag, player profile, and whether a start
                        // or end time bounds the playback.
                        setLiveMode(
                            !vodMode,
                            this@TbxBasePlayer.hasCatchUp,
                            it,
                            !viewModel.tbxPlayerParams?.startTime.isNullOrBlank() || !viewModel.tbxPlayerParams?.endTime.isNullOrBlank(),
                        )
                        isLive(viewModel.isLiveMode)
                        updatePlayerControls(it)
                    }
                }
            }
        }
        // A player lives until releaseAndDestroyPlayer nulls it, so the builder settings and
        // listeners are applied once per player.
        if (player == null) {
            mTbxPlayerControls.setRadioMode(viewModel.isRadioModeEnabled)

            //Build the player with custom buffering settings
            val loadControl = DefaultLoadControl.Builder()
                .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setBufferDurationsMs(10_000, 120_000, 1000, 1000)
                .setPrioritizeTimeOverSizeThresholds(true).build()
            // Extension renderers are enabled and are placed after the built-in renderers of the
            // same type.
            val renderersFactory =
                DefaultRenderersFactory(app).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

            // The load control keeps between 10 and 120 seconds buffered and needs 1 second of
            // media to start, or to resume after a rebuffer. Time thresholds take priority over
            // the byte target, which is left unset.
            player = ExoPlayer.Builder(app, renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .setSeekForwardIncrementMs(FAST_FORWARD_MS)
                .build().also {
                    it.run {
                        this.addListener(this@TbxBasePlayer)
                        this.addAnalyticsListener(eventLogger)
                        // Net time tracker bound to this player and the resume position.
                        // releaseAndDestroyPlayer disposes of it and sends the close event.
                        viewModel.netTime = TbxPlayerNetTime(this, resumePosition, mainHandler)
                        this@TbxBasePlayer._playerView.setPlayer(this)
                        // WAKE_MODE_NETWORK holds wake and Wi-Fi locks while playing, so streaming
                        // continues with the screen off.
                        this.setWakeMode(C.WAKE_MODE_NETWORK)
                        _tbxPlayerMediaSessionManager.attachExoPlayerInstance(this)
                        this@TbxBasePlayer.mTbxPlayerControls.setPlayer(this)
                        // Playback pauses when audio becomes noisy, for example when headphones
                        // are unplugged.
                        this.setHandleAudioBecomingNoisy(true)
                    }
                }
        }

        // Extracts the data from the entitlement object and initializes the player while
        // accounting for the extra requested tracks.
        KotlinMagic.let(
            player,
            viewModel.playableEntitlement,
            viewModel.tbxPlayerParams,
        ) { exoPlayer, entitlement, tbxParams ->
            try {
                val streamUri = Uri.parse(entitlement.url)
                val originalMediaSource =
                    buildMediaSource(streamUri, entitlement, entitlement.extension)
                // The built source is wrapped with the entitlement's extra tracks before it is
                // set.
                exoPlayer.setMediaSource(
                    TbxPlayerUtils.getMediaSourceWithExtraTracks(
                        entitlement,
                        originalMediaSource,
                        dataSourceFactory,
                    ),
                )
                // For VOD, a restart request seeks to 0. Otherwise the saved position is used when
                // an index or a non-zero position exists; a bookmark of 95,000 ms seeks to 95 s of
                // the current item. A C.TIME_UNSET position counts as present, and seekTo treats
                // it as the item's default position.
                if (vodMode) {
                    val haveResumePosition = resumeWindowIndex != C.INDEX_UNSET || resumePosition != 0L
                    if (viewModel.tbxPlayerParams?.isReStartProgressBar == true) {
                        resumeWindowIndex = exoPlayer.currentMediaItemIndex
                        exoPlayer.seekTo(resumeWindowIndex, 0)
                    } else {
                        if (haveResumePosition) {
                            resumeWindowIndex = exoPlayer.currentMediaItemIndex
                            exoPlayer.seekTo(resumeWindowIndex, resumePosition)
                        }
                    }
                } else {
                    // Live content always starts at the default position and drops any saved
                    // index.
                    resumeWindowIndex = C.INDEX_UNSET
                    exoPlayer.seekToDefaultPosition()
                }
                // Ads are set up after the source so the manager gets the prepared player.
                setupAdsManager(entitlement, exoPlayer)
            } catch (exception: IllegalStateException) {
                viewModel.playerError(TbxPlayerEventError.SOURCE)
                exception.message?.let { ExceptionAndLogReporter.logE(it) }
            }
            // The subclass hook runs, then radio and mute settings are applied to the player
            // before prepare.
            onInitPlayback()
            applyRadioModeToRenderers()
            if (viewModel.tbxPlayerParams?.muteModeAvailable == true) {
                viewModel.isMuteModeEnabled = true
                updateVolume()
            }
            // prepare comes first, then the audio focus request, then play-when-ready from the
            // params' autoPlay.
            exoPlayer.prepare()
            TbxPlayerAudioFocusManager.prepareToPlay()
            exoPlayer.setPlayWhenReady(tbxParams.autoPlay)
        } ?: kotlin.run { viewModel.playerError(TbxPlayerEventError.SOURCE) }
    }

    /**
     * Reports stop and close using the current position before the player is released, because the
     * position cannot be read afterwards. The resume position is saved before release, then the
     * player is nulled so the next preparation builds a new one. With no player, the reports carry
     * null positions and nothing is released.
     */
    fun releaseAndDestroyPlayer() {
        viewModel.apply {
            incrementSequenceNumber()
            concurrenceReportStopPlay(player?.currentPosition)
            _tbxPlayerMediaSessionManager.detachExoplayerInstance()
            TbxPlayerAudioFocusManager.informPlayerStopped()
            // The close event is sent only while a net time tracker exists, and the tracker is
            // nulled here, so a second call without a new player sends no second close.
            netTime?.run {
                this.onDispose()
                eventSequence++
                viewModel.reportPlayerEvent(player?.currentPosition, EVENT_CLOSE, eventSequence, null, player?.videoFormat)
                netTime = null
            }
        }
        adsManager?.finish()
        player?.run {
            // Default audio and subtitle languages are set again on the shared track selector
            // before this player is released.
            applyLanguagePreferences()
            saveResumePosition()
            this.release()
            player = null
            mTbxPlayerControls.setPlayer(null)
        }
    }

    /**
     * Order matters: the old player is released and saves its position, then the position is reset
     * and replaced by the new bookmark before preparation reads it. The controls get the main
     * image as artwork when radio mode is available or on, or the content is audio-only, and null
     * otherwise. A fresh Timer then schedules the periodic checks.
     */
    fun startPlaybackForNewContent() {
        releaseAndDestroyPlayer()
        resetPlaybackPosition()
        // Bookmark position in ms, or C.TIME_UNSET when the content has no bookmark.
        resumePosition = viewModel.contentUrl?.bookmark?.positionMillis ?: C.TIME_UNSET
        preparePlayerAndInitPlayback()
        mTbxPlayerControls.setupNewContentToPlaybackValues(
            viewModel.contentUrl?.content,
            viewModel.tbxPlayerParams?.radioModeAvailable ?: false,
            if (viewModel.tbxPlayerParams?.radioModeAvailable == true || viewModel.isRadioModeEnabled) {
                viewModel.mainContentImage
            } else {
                if (viewModel.contentUrl?.content?.audioOnly == true) {
                    viewModel.mainContentImage
                } else { null }
            },
        )
        // Cleared so that the timer checks compute the duration again for the new content.
        durationMs = 0
        // A cancelled Timer drops all of its tasks and cannot schedule again, so a new Timer is
        // created.
        timer?.cancel()
        timer = null
        timer = Timer()
        val timeTrackTask: TimerTask = object : TimerTask() {
            override fun run() {
                postProgressCheck()
            }
        }
        // Progress marks are checked every second, starting at once.
        timer?.schedule(timeTrackTask, 0, 1000)
        // The next-episode check is scheduled only for content that is not live and has a next
        // content.
        if (viewModel.contentUrl != null && viewModel.contentUrl?.content != null && !viewModel.contentUrl?.content!!.isLive && viewModel.contentUrl?.nextContent != null) {
            val nextEpisodeTask: TimerTask = object : TimerTask() {
                override fun run() {
                    postNextEpisodeCheck()
                }
            }
            timer?.schedule(nextEpisodeTask, 0, 1000)
        }
        val nowPlayingTask: TimerTask = object : TimerTask() {
            override fun run() {
                postNowPlayingReport()
            }
        }
        // The now-playing concurrence report runs every 10 seconds.
        timer?.schedule(nowPlayingTask, 0, 10000)
        val streamingProgressTask: TimerTask = object : TimerTask() {
            override fun run() {
                postStreamingProgressReport()
            }
        }
        // 50 * 10000 ms is 500 seconds, used as both the first delay and the period.
        timer?.schedule(streamingProgressTask, 50 * 10000, 50 * 10000)
    }

    /**
     * Stops the timer first so that no task posts checks against a player being released, then
     * releases the player and clears the resume position.
     */
    fun stopPlaybackByStartCasting() {
        durationMs = 0
        timer?.cancel()
        timer = null
        releaseAndDestroyPlayer()
        resetPlaybackPosition()
    }

    /**
     * Runs on the main thread each second. remainingSecs is whole seconds by integer division: a
     * 1,800,000 ms duration at position 1,786,500 ms gives 13. That is under 16, so the overlay is
     * filled and shown once, then its countdown updated on later ticks. With 16 or more seconds
     * left, the overlay is hidden.
     */
    private fun checkNextEpisode() {
        player?.let { exoPlayer ->
            val duration = if (durationMs > 0) {
                durationMs
            } else {
                getContentDurationMs(exoPlayer).also { durationMs = it }
            }
            val remainingSecs = (duration - exoPlayer.currentPosition) / 1000
            if (nextEpisodeEnabled && remainingSecs > 0) {
                if (remainingSecs < 16) {
                    viewModel.contentUrl?.run {
                        this.nextContent?.run {
                            // The populate step runs once, until the view model's settled flag is
                            // set; later ticks only update the countdown and re-show the overlay
                            // if the view model asks.
                            if (!viewModel.isNextEpisodeSettled()) {
                                mTbxPlayerControls.populateAndShowNextEpisode(this, remainingSecs.toInt())
                                viewModel.setNextEpisodeSettled()
                                _playerView.showController()
                            } else {
                                mTbxPlayerControls.updateNextEpisodeRemainingSecs(remainingSecs.toInt())
                                if (viewModel.mustShowNextEpisodeOverlay) {
                                    mTbxPlayerControls.updateNextEpisodeVisibility(true)
                                }
                            }
                            if (viewModel.mustShowNextEpisodeOverlay) { _playerView.showController() }
                        }
                    }
                } else if (remainingSecs == 0L) {
                    nextEpisodeTriggered = true
                    viewModel.changeToNextEpisode()
                } else {
                    mTbxPlayerControls.updateNextEpisodeVisibility(false)
                }
            }
        }
    }

    /**
     * Compares the whole-second position with marks at 10, 25, 50, 75, 95 and 99 percent of the
     * duration in seconds, rounded. For a 200 s duration they fall at 20, 50, 100, 150, 190 and
     * 198 s, and the tick at 100 s yields MidPoint. A mark is hit only when a once-a-second tick
     * lands on its exact second.
     */
    private fun reportProgressMarks() {
        player?.let { exoPlayer ->
            val duration = if (durationMs > 0) {
                durationMs
            } else {
                getContentDurationMs(exoPlayer).also { durationMs = it }
            } / 1000
            // Position is truncated to whole seconds.
            val position: Int = (exoPlayer.currentPosition / TimeUnit.SECONDS.toMillis(1)).toInt()
            val progress = when (position) {
                (duration * 0.1).roundToInt() -> ProgressMark
                (duration * 0.25).roundToInt() -> FirstQuartile
                (duration * 0.5).roundToInt() -> MidPoint
                (duration * 0.75).roundToInt() -> ThirdQuartile
                (duration * 0.95).roundToInt() -> Complete
                (duration * 0.99).roundToInt() -> Ended
                else -> null
            }
            progress?.let {
                // After a seek signal, every still-unreported mark in map order up to and
                // including the matched one is sent, so marks that the jump skipped are reported
                // too. seekable is cleared, so this catch-up happens once per signal.
                if (seekable) {
                    seekable = false
                    for ((event, reported) in progressReported) {
                        if (!reported) {
                            progressReported[event] = true
                            viewModel.reportPlayerProgress(exoPlayer.currentPosition, event, ++eventSequence)
                        }
                        if (event == it) {
                            break
                        }
                    }
                } else if (progressReported[it] != true) {
                    // Without a seek, the mark is reported on the first tick whose position
                    // matches.
                    progressReported[it] = true
                    viewModel.reportPlayerProgress(exoPlayer.currentPosition, it, ++eventSequence)
                }
            }
        }
    }

    /**
     * Runs on the main thread every 10 seconds. It sends only the position, with no sequence
     * number.
     */
    private fun reportNowPlaying() {
        player?.let {
            viewModel.concurrenceReportNowPlaying(it.currentPosition)
        }
    }

    /**
     * Runs on the main thread every 500 seconds, after postStreamingProgressReport has taken the
     * next number.
     */
    private fun reportStreamingProgress() {
        player?.let {
            // eventSequence is not incremented here. postStreamingProgressReport increments it
            // just before.
            viewModel.reportPlayerEvent(it.currentPosition, EVENT_STREAMING_PROGRESS, eventSequence, null, it.videoFormat)
        }
    }

    /**
     * For DASH, the manifest duration wins when it exceeds the player's: a 3,600,000 ms manifest
     * against a 3,598,000 ms player duration returns 3,600,000. Without a DASH manifest, or when
     * it is not longer, player.duration is returned, which is C.TIME_UNSET while the duration is
     * unknown.
     */
    private fun getContentDurationMs(player: ExoPlayer): Long {
        val manifestDuration = (player.currentManifest as? DashManifest)?.durationMs
        return if (manifestDuration != null && manifestDuration > player.duration) {
            //Prefer the DASH manifest duration when it is longer than the player's
            manifestDuration
        } else {
            player.duration
        }
    }

    /**
     * License requests go to licenseUrl through their own HTTP factory, whose user agent comes
     * from Util.getUserAgent instead of RuntimeDataManager. The item's license headers are passed
     * as key request parameters, and multi-session is on.
     */
    private fun createDrmSessionManager(
        drmScheme: UUID, licenseUrl: String, keyRequestProperties: Map<String, String>,
    ): DrmSessionManager {
        val widevineMediaDrmCallback = HttpMediaDrmCallback(
            licenseUrl,
            DefaultHttpDataSource.Factory().setUserAgent(
                Util.getUserAgent(app.applicationContext, app.packageName),
            ),
        )
        return DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(
            drmScheme,
        ) { uuid: UUID -> createMediaDrm(drmScheme, uuid) }.setMultiSession(true).setKeyRequestParameters(
            keyRequestProperties,
        ).build(widevineMediaDrmCallback)
    }

    /**
     * Opens the platform MediaDrm for drmScheme. The uuid argument is not read.
     */
    private fun createMediaDrm(drmScheme: UUID, uuid: UUID): ExoMediaDrm {
        return FrameworkMediaDrm.newInstance(drmScheme)
    }

    /**
     * Called through mediaSourceFactory's DRM provider for each item it builds. Items with a DRM
     * configuration get a session manager built from its scheme, license URI and headers; other
     * items fall through to a default manager.
     */
    private fun resolveDrmSessionManager(mediaItem: MediaItem): DrmSessionManager {
        mediaItem.localConfiguration?.drmConfiguration?.let { drmConfig ->
            return createDrmSessionManager(
                drmConfig.scheme, drmConfig.licenseUri.toString(), drmConfig.licenseRequestHeaders,
            )
        }
        return DefaultDrmSessionManager.Builder().build(HttpMediaDrmCallback("", DefaultHttpDataSource.Factory()))
    }

    /**
     * Hops from the Timer thread to the main thread, where the player and views are touched.
     */
    private fun postNextEpisodeCheck() {
        mainHandler.post { checkNextEpisode() }
    }

    /**
     * A new manager is created only when the player view, the controls and their seek bar exist;
     * otherwise adsManager keeps its earlier value.
     */
    private fun setupAdsManager(entitlement: Entitlement, player: Player) {
        if (this::_playerView.isInitialized && this::mTbxPlayerControls.isInitialized && mTbxPlayerControls.seekBar != null) {
            adsManager = TbxAdsManager(player, _adContainer, mTbxPlayerControls.seekBar!!)
            adsManager?.adTagURL = entitlement.availableAd?.url
        }
    }

    private fun postProgressCheck() {
        mainHandler.post { reportProgressMarks() }
    }

    private fun postNowPlayingReport() {
        mainHandler.post { reportNowPlaying() }
    }

    /**
     * The increment runs on the main thread together with the report, like every other
     * eventSequence increment, so they never interleave.
     */
    private fun postStreamingProgressReport() {
        // The increment is done on the main thread, with the report, so it never races the other
        // reports' increments.
        mainHandler.post {
            eventSequence++
            reportStreamingProgress()
        }
    }

    /**
     * Clears both resume values. The next VOD preparation still treats C.TIME_UNSET as a resume
     * position and seeks to the item's default position.
     */
    fun resetPlaybackPosition() {
        resumeWindowIndex = C.INDEX_UNSET
        resumePosition = C.TIME_UNSET
    }

    /**
     * Mute sets volume 0 and unmute sets 1 on the player; the controls' mute state is updated even
     * when there is no player.
     */
    private fun updateVolume() {
        if (viewModel.isMuteModeEnabled) {
            player?.setVolume(0f)
        } else {
            player?.setVolume(1f)
        }
        mTbxPlayerControls.setMuteMode(viewModel.isMuteModeEnabled)
    }

    /**
     * Each video renderer index is disabled while radio mode is on and enabled otherwise, with one
     * setParameters call per video renderer. The notification is updated to match. Without a
     * player, only the controls are updated.
     */
    private fun applyRadioModeToRenderers() {
        player?.let { exoPlayer ->
            // Disable the video renderers while radio mode is on, enable them otherwise
            for (i in exoPlayer.rendererCount - 1 downTo 0) {
                if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                    trackSelector.setParameters(
                        trackSelector.parameters.buildUpon()
                            .setRendererDisabled(i, viewModel.isRadioModeEnabled).build(),
                    )
                }
            }
            _tbxPlayerMediaSessionManager.showPlayerNotification(
                viewModel.isRadioModeEnabled, exoPlayer,
            )
        }
        mTbxPlayerControls.setRadioMode(viewModel.isRadioModeEnabled)
    }

    /**
     * Plays or pauses as the user, the host or a media button asks, and reports the pause or resume.
     */
    fun playPause(isPlaying: Boolean) {
        player?.playWhenReady = isPlaying
        // Incremented before the report, so the pause or resume event carries a new number.
        eventSequence++
        val type = if (isPlaying) EVENT_RESUME else EVENT_PAUSE
        viewModel.reportPlayerEvent(player?.currentPosition, type, eventSequence, null, player?.videoFormat)
    }

    // Audio focus: losing it pauses the player, regaining it resumes playback.
    override fun playbackNow() {
        // Called by the audio focus manager when focus is regained.
        player?.playWhenReady = true
    }

    override fun pausePlayback() {
        player?.playWhenReady = false
    }

    /**
     * Non-seekable items save C.TIME_UNSET, so the next preparation uses the default position. For
     * other items, the position is clamped to at least 0.
     */
    private fun saveResumePosition() {
        player?.let { player ->
            resumeWindowIndex = player.currentMediaItemIndex
            resumePosition =
                if (player.isCurrentMediaItemSeekable) max(0, player.currentPosition) else C.TIME_UNSET
        }
    }

    /**
     * Builds new selector parameters with the default audio and subtitle languages from
     * TbxPlayerUtils and applies them to the shared selector.
     */
    private fun applyLanguagePreferences() {
        trackSelector.buildUponParameters().apply {
            setPreferredAudioLanguage(TbxPlayerUtils.getDefaultAudioLang(app.baseContext))
            setPreferredTextLanguage(TbxPlayerUtils.getDefaultSubtitleLang(app.baseContext))
        }.build().run {
            trackSelector.setParameters(this)
        }
    }

    /**
     * True when the position is within the last minute up to the duration: with a 600,000 ms
     * duration, position 550,000 ms gives true and 530,000 ms gives false. Without a player it is
     * false.
     */
    fun isLive(): Boolean = player?.let { it.currentPosition <= (player?.duration ?: 0) && it.currentPosition > (player?.duration ?: 0) - TimeUnit.MINUTES.toMillis(1) } ?: false
    open fun onInitPlayback() {}

    /**
     * Any stop in playing, including buffering or the end of media, sets paused, which makes later
     * buffering count as re-buffering.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        if (isPlaying) {
            viewModel.playerPlaying()
        } else {
            paused = true
            viewModel.playerPaused()
        }
    }

    /**
     * Playback that stops at the end of a media item releases the player, and that release also
     * sends the close report.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
            releaseAndDestroyPlayer()
        }
    }

    /**
     * Maps player states to view model states and reports. A content's first buffering is reported
     * as start buffering and later ones as re-buffering. Ready applies resume, language and start
     * reporting, and ended either moves to the next episode or ends the list.
     */
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_IDLE -> {
                viewModel.playerIdle()
            }
            Player.STATE_BUFFERING -> {
                // Timestamp for the start-buffering delay below.
                bufferStartNanos = System.nanoTime()
                viewModel.playerBuffering()
                // A triggered next episode clears paused and buffering, so its first buffering is
                // reported as a new start.
                if (nextEpisodeTriggered) {
                    paused = false
                    buffering = false
                    nextEpisodeTriggered = false
                }
                // After a pause or an earlier buffering, this buffering is a re-buffer. It is not
                // reported while a seek signal is still pending in seekable.
                if (paused || buffering) {
                    if (!seekable) {
                        viewModel.reportPlayerEvent(player?.currentPosition, EVENT_RE_BUFFERING, ++eventSequence, null, player?.videoFormat)
                    }
                } else {
                    // This is the time in seconds from when this playback was set up until
                    // buffering began.
                    val startTime = (bufferStartNanos - initNanos) / 1_000_000_000.0
                    // startTime is in seconds: buffering that begins 1,500,000,000 ns after setup
                    // gives 1.5, passed as the third stats value.
                    val stats = UnityEventsBufferStats(null, null, startTime, null, null)
                    viewModel.reportPlayerEvent(player?.currentPosition, EVENT_START_BUFFERING, ++eventSequence, null, player?.videoFormat, stats)
                    buffering = true
                    nextEpisodeTriggered = false
                }
            }
            Player.STATE_READY -> {
                // For VOD, a resume position within the last 20 seconds is moved back to 30 seconds before the end.
                player?.let { exoPlayer ->
                    durationMs = getContentDurationMs(exoPlayer)
                    // A VOD resume position within the last 20 seconds moves to 30 seconds before
                    // the end. With a 3,600,000 ms duration and resumePosition 3,590,000 ms, the
                    // value lies in 3,580,000 to 3,600,000, so playback seeks to 3,570,000 ms.
                    // C.TIME_UNSET is negative and never falls in that range.
                    if (vodMode) {
                        nextEpisodeEnabled = true
                        if ((durationMs - 20000) <= resumePosition && resumePosition <= durationMs) {
                            resumePosition = durationMs - 30000
                            exoPlayer.seekTo(resumePosition)
                        }
                    }
                }
                // The language button is shown only when the mapped track info allows a language
                // dialog, and it stays hidden before track info exists.
                mTbxPlayerControls.setLangVisibility(
                    trackSelector.currentMappedTrackInfo?.let { TbxPlayerUtils.canShowLangSelectDialog(it) } ?: false,
                )
                if (mTbxPlayerControls.isLangVisible()) {
                    // While the language button is shown, the current selections are written back
                    // to the track selector as override parameters.
                    KotlinMagic.let(trackSelector.currentMappedTrackInfo, player?.currentTrackSelections) { mappedTrackInfo, trackSelectionArray ->
                        trackSelector.setParameters(
                            TbxPlayerUtils.getTrackSelectorOverrideParams(trackSelector, trackSelectionArray),
                        )
                    }
                }
                viewModel.playerReady()

                /**
                 * In case we are starting playback (vs resuming), we need to generate a report event of type start
                 */
                if (!viewModel.playbackAlreadyStarted) {
                    // The first ready state of a playback sends EVENT_START once; the view model
                    // flag keeps later ready states from repeating it.
                    viewModel.reportPlayerEvent(player?.currentPosition, EVENT_START, ++eventSequence, null, player?.videoFormat)
                    viewModel.playbackAlreadyStarted = true
                } else {
                    // On a later ready state, such as after a seek or a rebuffer, the view model
                    // state follows playWhenReady and the controller is shown.
                    viewModel.apply {
                        incrementSequenceNumber()
                        currentPlaybackState.value = if (player?.playWhenReady == true) PlaybackState.PLAYING else PlaybackState.PAUSED
                        this@TbxBasePlayer._playerView.showController()
                    }
                }
            }
            Player.STATE_ENDED -> {
                // The ads manager learns that the content finished before the next episode or the
                // end of the list is handled.
                adsManager?.informVideoComplete()
                if (viewModel.mustGoToNextEpisode) {
                    nextEpisodeTriggered = true
                    viewModel.changeToNextEpisode()
                } else {
                    viewModel.playerPlaybackListEnded()
                }
            }
        }
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {}

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason)
        // The controls' live flag is refreshed on each timeline change with the same last-minute
        // test as isLive.
        mTbxPlayerControls.isLive(isLive())
    }

    /**
     * Pauses only the ads manager; the content player is not touched here.
     */
    fun pause() { adsManager?.pause() }

    fun resume() { adsManager?.resume() }

    companion object {
        /**
         * Seek-forward increment given to the player builder, 15 seconds.
         */
        private const val FAST_FORWARD_MS = 15_000L
    }
}
