/*
 * Runs video playback as an Android media browser service: onCreate builds the media session
 * manager, a PlayerServiceViewModel and a TBXPlayer that shares both, then observes the view
 * model's LiveData streams with the service as lifecycle owner. Each emitted value goes to a
 * private companion handler that turns it into callbacks on the registered event and tracking
 * listener lists. Clients that are not media browsers bind to a VideoServiceBinder to add or
 * remove listeners and attach their views. Start intents carry extras that replace content, pause,
 * stop, toggle or resume playback. onDestroy releases the session and player and drops the
 * observers, and it needs onCreate to have run first.
 */
package com.melvaria.tbxplayer.service

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.view.ViewGroup
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.google.android.exoplayer2.ui.PlayerView
import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxcore.viewmodel.helpers.AsyncProcessStatus
import com.melvaria.tbxcore.viewmodel.helpers.AsyncResultData
import com.melvaria.tbxplayer.extension.titleMovieOrSeries
import com.melvaria.tbxplayer.model.TbxPlayerEvent
import com.melvaria.tbxplayer.model.TbxPlayerEventError
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.model.TbxPlayerProviderError
import com.melvaria.tbxplayer.util.ITbxBasePlayerEventListener
import com.melvaria.tbxplayer.util.ITbxPlayerControlsInterface
import com.melvaria.tbxplayer.util.ITbxPlayerTrackingListener
import com.melvaria.tbxplayer.util.TbxPlayerAudioFocusManager
import com.melvaria.tbxplayer.util.TbxPlayerMediaSessionManager
import com.melvaria.tbxplayer.view.ui.TBXPlayer
import com.melvaria.tbxplayer.view.ui.TbxPlayerControls
import com.melvaria.tbxplayer.viewmodel.PlayerBaseServiceViewModel
import com.melvaria.tbxplayer.viewmodel.PlayerServiceViewModel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Open so that a subclass can override onGeneralSingleLiveEvent, which receives every single live
 * event type the companion handler does not handle itself.
 */
open class TbxBasePlayerService : TbxLifecycleMediaBrowserServiceCompat() {

    /**
     * Created in onCreate. Every use goes through ?., so player calls are skipped without error
     * while it is null. STOP_ACTION releases the player inside it but keeps this reference, which
     * is why play command 1 checks mTbxPlayer?.player rather than this field.
     */
    var mTbxPlayer: TBXPlayer? = null

    //Manejar la sesion de media
    private lateinit var mediaSessionManager: TbxPlayerMediaSessionManager

    //View Model de referencia
    lateinit var mViewModel: PlayerServiceViewModel

    // A listener may unbind, and so be removed, while the listeners are being told of an event.
    var listeners: MutableList<ITbxBasePlayerEventListener> = CopyOnWriteArrayList()
    /**
     * Copy-on-write like listeners. In this class only the PLAY_CONTENT_ON_PLAYER event notifies
     * these, passing the content title.
     */
    var trackingListeners: MutableList<ITbxPlayerTrackingListener> = CopyOnWriteArrayList()

    companion object {
        // Intent extra keys: onStartCommand reads them and onBind reads ARG_MAIN_ACTIVITY_NAME.
        // PAUSE_ACTION and STOP_ACTION act on presence alone. PLAY_PAUSE_ACTION carries an int,
        // where 0 toggles and 1 plays.
        const val APP_IS_BACKGROUND_WITH_PIP = "tbxAppIsBackgroundWithPip"
        const val ARG_PLAYER_PARAMS = "player_params"
        const val ARG_MAIN_ACTIVITY_NAME = "app_main_activity_classname"
        const val SERVICE_ACTION_REPLACE_CONTENT = "tbxPlayerServiceActionReplaceContent"
        const val SERVICE_ACTION_CONTINUE_PLAYBACK = "tbxPlayerServiceActionContinuePlayback"
        const val PAUSE_ACTION = "pauseAction"
        const val PLAY_PAUSE_ACTION = "playPauseAction"
        const val PLAY_ACTION = "playAction"
        const val STOP_ACTION = "stopAction"

        //Para reproducir si hay un nuevo contenido
        const val SERVICE_ACTION_NEW_CONTENT = "tbxPlayerServiceActionNewContent"

        // Runs for each asyncProcessStatus emission. A null status, or one already marked wasUsed,
        // is ignored, and nothing here sets wasUsed. Otherwise every listener first gets
        // LOADING_SHOW or LOADING_HIDE, and only a status that reports not loading goes on to the
        // process-specific handling.
        private fun handleAsyncProcessStatus(
            baseService: TbxBasePlayerService,
            asyncProcessStatus: AsyncProcessStatus<AsyncResultData>?,
        ) {
            if (asyncProcessStatus != null) {
                if (!asyncProcessStatus.wasUsed) {
                    baseService.listeners.forEach { listener ->
                        listener.onPlayerEvent(
                            if (asyncProcessStatus.isLoading()) {
                                TbxPlayerEvent.LOADING_SHOW
                            } else {
                                TbxPlayerEvent.LOADING_HIDE
                            },
                        )
                    }

                    if (asyncProcessStatus.isNotLoading()) {
                        val resultData = asyncProcessStatus.data

                        // processId is compared with enum ordinals, so it must hold
                        // PlayerBaseServiceViewModel.ProcessId ordinal values. Any other id, or
                        // null data, produces no further callback.
                        when (resultData?.processId) {
                            PlayerBaseServiceViewModel.ProcessId.GET_ENTITLEMENT_URN_ERROR.ordinal -> {
                                // Only a String extraData reaches onUrnPackageMissing; null or any
                                // other type is dropped.
                                asyncProcessStatus.data?.extraData?.let {
                                    (it as? String)?.let {
                                        baseService.listeners.forEach { listener ->
                                            listener.onUrnPackageMissing(it)
                                        }
                                    }
                                }
                            }
                            PlayerBaseServiceViewModel.ProcessId.GET_ENTITLEMENT.ordinal -> {
                                // extraData may be a Pair whose first element is the error and
                                // whose second is an optional message. For example,
                                // Pair(FORBIDDEN_CONTENT, 42) is sent with the message "" because
                                // 42 is not a String. The first element must be a
                                // TbxPlayerProviderError or the cast throws ClassCastException.
                                val extraDataPair =
                                    asyncProcessStatus.data?.extraData as? Pair<*, *>

                                if (extraDataPair != null) {
                                    if (extraDataPair.second is String) {
                                        baseService.notifyProviderError(
                                            extraDataPair.first as TbxPlayerProviderError,
                                            (extraDataPair.second as String),
                                        )
                                    } else {
                                        baseService.notifyProviderError(
                                            extraDataPair.first as TbxPlayerProviderError,
                                            "",
                                        )
                                    }
                                } else {
                                    // Without a Pair, the error comes from the status itself: a
                                    // forbidden status gives FORBIDDEN_CONTENT and anything else
                                    // gives UNKNOWN, both with a null message.
                                    baseService.notifyProviderError(
                                        if (asyncProcessStatus.isForbidden()) {
                                            TbxPlayerProviderError.FORBIDDEN_CONTENT
                                        } else {
                                            TbxPlayerProviderError.UNKNOWN
                                        },
                                        null,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Forwards the error event unchanged to every listener; with no listeners registered it is
        // dropped.
        private fun handlePlayerError(
            baseService: TbxBasePlayerService,
            playerErrorEvent: TbxPlayerEventError,
        ) {
            baseService.listeners.forEach { listener ->
                listener.onPlayerError(playerErrorEvent)
            }
        }

        // Maps START to onPictureInPictureMode(true) and END to false; null or any other value is
        // ignored.
        private fun handlePictureInPictureEvent(
            baseService: TbxBasePlayerService,
            pipEvent: PlayerBaseServiceViewModel.PictureInPictureEvent?,
        ) {
            when (pipEvent) {
                PlayerBaseServiceViewModel.PictureInPictureEvent.START -> {
                    baseService.listeners.forEach { listener ->
                        listener.onPictureInPictureMode(true)
                    }
                }
                PlayerBaseServiceViewModel.PictureInPictureEvent.END -> {
                    baseService.listeners.forEach { listener ->
                        listener.onPictureInPictureMode(false)
                    }
                }

                else -> {
                    /* NOT to handle */
                }
            }
        }

        // Sends two events per state: first the state-specific event, then a loading event. For
        // example, BUFFERING yields PLAYER_BUFFERING then LOADING_SHOW, PLAYING yields
        // PLAYBACK_PLAYING then LOADING_HIDE, and null or an unlisted state yields only
        // LOADING_HIDE.
        private fun handlePlaybackState(
            baseService: TbxBasePlayerService,
            currentPlaybackState: PlayerBaseServiceViewModel.PlaybackState?,
        ) {
            when (currentPlaybackState) {
                PlayerBaseServiceViewModel.PlaybackState.READY -> {
                    baseService.listeners.forEach { listener ->
                        listener.onPlayerEvent(TbxPlayerEvent.PLAYER_READY)
                    }
                }
                PlayerBaseServiceViewModel.PlaybackState.BUFFERING -> {
                    baseService.listeners.forEach { listener ->
                        listener.onPlayerEvent(TbxPlayerEvent.PLAYER_BUFFERING)
                    }
                }
                PlayerBaseServiceViewModel.PlaybackState.FINISHED -> {
                    baseService.listeners.forEach { listener ->
                        listener.onPlayerEvent(TbxPlayerEvent.PLAYBACK_ENDED)
                    }
                }
                PlayerBaseServiceViewModel.PlaybackState.PAUSED -> {
                    baseService.listeners.forEach { listener ->
                        listener.onPlayerEvent(TbxPlayerEvent.PLAYBACK_PAUSE)
                    }
                }
                PlayerBaseServiceViewModel.PlaybackState.PLAYING -> {
                    baseService.listeners.forEach { listener ->
                        listener.onPlayerEvent(TbxPlayerEvent.PLAYBACK_PLAYING)
                    }
                }

                else -> {
                    /* Not to handle */
                }
            }

            // Sits outside the when, so every state, null included, sets the loading indicator,
            // and any state other than BUFFERING hides it.
            baseService.listeners.forEach { listener ->
                listener.onPlayerEvent(
                    if (currentPlaybackState == PlayerBaseServiceViewModel.PlaybackState.BUFFERING) {
                        TbxPlayerEvent.LOADING_SHOW
                    } else {
                        TbxPlayerEvent.LOADING_HIDE
                    },
                )
            }
        }

        // Dispatches one-shot view model events. The types listed here are handled in place and
        // all others go to onGeneralSingleLiveEvent.
        private fun handleSingleLiveEvent(
            baseService: TbxBasePlayerService,
            singleLiveEventType: PlayerBaseServiceViewModel.SingleLiveEventType,
        ) {
            when (singleLiveEventType) {
                PlayerBaseServiceViewModel.SingleLiveEventType.CONCURRENCE_SHOW_ERROR_AND_QUIT -> {
                    // The player is stopped once, whether or not any listener is told.
                    //Detener reproductor
                    baseService.mTbxPlayer?.player?.stop()
                    baseService.listeners.forEach { listener ->
                        listener.onProviderError(
                            TbxPlayerProviderError.DEVICE_CONCURRENCE_MAX_REACHED,
                        )
                    }
                }
                PlayerBaseServiceViewModel.SingleLiveEventType.PLAYER_CONNECTION_ERROR -> {
                    baseService.listeners.forEach { listener ->
                        listener.onProviderError(
                            TbxPlayerProviderError.NO_CONNECTION,
                        )
                    }
                }
                PlayerBaseServiceViewModel.SingleLiveEventType.USER_LOGOUT -> {
                    baseService.listeners.forEach { listener ->
                        listener.onProviderError(
                            TbxPlayerProviderError.DEVICE_LOGOUT,
                        )
                    }
                }
                PlayerBaseServiceViewModel.SingleLiveEventType.PLAY_CONTENT_ON_PLAYER -> {
                    // Tracking fires only when isLive is explicitly false. Null content or a null
                    // isLive is not equal to false, so no onPlayerView is sent, yet playback still
                    // starts below. A missing title is reported as an empty string.
                    if (baseService.mViewModel.contentUrl?.content?.isLive == false) {
                        val title =
                            baseService.mViewModel.contentUrl?.content?.titleMovieOrSeries()
                        baseService.trackingListeners.forEach { listener ->
                            listener.onPlayerView(title ?: "")
                        }
                    }

                    baseService.mTbxPlayer?.startPlaybackForNewContent()
                }
                PlayerBaseServiceViewModel.SingleLiveEventType.OPEN_REDIRECT -> {
                    //Si hay algun redir, lo mostramos siempre que sea el caso
                    val redirEntitlement = baseService.mViewModel.findRedirectEntitlement()
                    // With no redirect entitlement the event has no effect.
                    if (redirEntitlement != null) {
                        //Mostraremos el redireccionamiento
                        baseService.listeners.forEach { listener ->
                            listener.onRedirectOpen(redirEntitlement.url)
                        }
                    }
                }
                // Listeners hear PLAYBACK_ENDED before stopSelf. stopSelf only ends the started
                // state, so a service with bound clients keeps running until they unbind.
                PlayerBaseServiceViewModel.SingleLiveEventType.NEXT_EPISODE_CANCEL_STOP -> {
                    baseService.listeners.forEach { listener ->
                        listener.onPlayerEvent(TbxPlayerEvent.PLAYBACK_ENDED)
                    }

                    baseService.stopSelf()
                }

                else -> {
                    //Escuchar en la clase heredada cualquier otra necesidad
                    baseService.onGeneralSingleLiveEvent(singleLiveEventType)
                }
            }
        }
    }

    /**
     * mediaSessionManager and mViewModel are lateinit, so this throws
     * UninitializedPropertyAccessException if onCreate has not assigned them.
     */
    override fun onDestroy() {
        super.onDestroy()

        //Cancelar sesion
        mediaSessionManager.destroy()

        //Destruir clase
        mTbxPlayer?.releaseAndDestroyPlayer()

        // removeObservers(this) drops every observer registered with the service as owner,
        // covering the five streams observed in observeViewModel.
        mViewModel.generalSingleLiveEvent.removeObservers(this)
        mViewModel.asyncProcessStatus.removeObservers(this)
        mViewModel.playerErrorSingleEvent.removeObservers(this)

        mViewModel.currentPlaybackState.removeObservers(this)
        mViewModel.pictureInPictureSingleEvent.removeObservers(this)
    }

    /**
     * Public so that the companion handlers can call it. message may be null, as in the UNKNOWN
     * and FORBIDDEN_CONTENT fallbacks.
     */
    fun notifyProviderError(
        providerError: TbxPlayerProviderError,
        message: String?,
    ) {
        listeners.forEach { listener ->
            listener.onProviderError(providerError, message)
        }
    }

    /**
     * Each call registers five new observers tied to the service lifecycle. onCreate calls it
     * once; a second call would add a second set of observers and deliver every value twice.
     */
    fun observeViewModel() {
        mViewModel.generalSingleLiveEvent.observe(this) {
            handleSingleLiveEvent(this, it)
        }

        mViewModel.pictureInPictureSingleEvent.observe(this) {
            handlePictureInPictureEvent(this, it)
        }

        mViewModel.asyncProcessStatus.observe(this) {
            handleAsyncProcessStatus(this, it)
        }

        mViewModel.playerErrorSingleEvent.observe(this) {
            handlePlayerError(this, it)
        }

        mViewModel.currentPlaybackState.observe(this) {
            handlePlaybackState(this, it)
        }
    }

    /**
     * Both extras are applied on every bind, media browser binds included, so the view model
     * params and main activity name follow the latest binding intent.
     */
    override fun onBind(intent: Intent): IBinder? {
        // A media browser client (the MediaBrowserService action) gets the base class's binder.
        val browserBinder = super.onBind(intent)

        if (intent.hasExtra("PLAYER_PARAMS")) {
            // The extra must hold a TbxPlayerParams; the cast throws if it holds another type or
            // null.
            val playerParams = intent.getSerializableExtra("PLAYER_PARAMS") as TbxPlayerParams
            mViewModel.tbxPlayerParams = playerParams
        }

        if (intent.hasExtra(ARG_MAIN_ACTIVITY_NAME)) {
            mediaSessionManager.setAppMainActivityClassName(
                intent.getStringExtra(ARG_MAIN_ACTIVITY_NAME),
            )
        }

        // Any other bind gets a new binder; each one shares the service's listener lists.
        return browserBinder ?: VideoServiceBinder()
    }

    //Enlazamos el servicio, con toda su vida mientras siga en ejecucion
    inner class VideoServiceBinder : Binder() {

        /**
         * Añadir un escuchador para escuchar los eventos que desee
         * */
        fun addListener(listener: ITbxBasePlayerEventListener) {
            // A listener added twice is notified twice, until it is removed as often.
            listeners.add(listener)
        }

        /**
         * Duplicates are kept, as with addListener.
         */
        fun addListenerTracking(listener: ITbxPlayerTrackingListener) {
            trackingListeners.add(listener)
        }

        /**
         * Removes one matching entry by equals; removing a listener that is not registered does
         * nothing.
         */
        fun removeListener(listener: ITbxBasePlayerEventListener) {
            listeners.remove(listener)
        }

        fun removeListenerTracking(listener: ITbxPlayerTrackingListener) {
            trackingListeners.remove(listener)
        }

        /**
         * Cuando se llama esta funcion, el servicio procedera a realizar un update a los views de exoplayer
         * y vincular todo, play, pause, siguiente,etc
         * */
        fun attachPlayerViews(
            rootContainer: ViewGroup,
            playerView: PlayerView,
            adContainer: ViewGroup,
            playerControls: TbxPlayerControls,
        ) {
            // playerControlsListener is a service property set during construction, so it exists
            // before any bind. It forwards broadcast selections to the view model.
            playerControls.addListener(playerControlsListener)

            // If mTbxPlayer is null, the controls listener is still added but no views are
            // attached.
            mTbxPlayer?.attachPlayerViews(rootContainer, playerView, adContainer, playerControls)
        }

        /**
         * Both getters return null while mTbxPlayer is null; getExoPlayerInstance also returns
         * null when it holds no player.
         */
        fun getExoPlayerInstance() = mTbxPlayer?.player
        fun getServiceViewModel() = mTbxPlayer?.viewModel
    }

    /**
     * Order matters: the session manager and view model must exist before TBXPlayer receives them.
     * observeViewModel comes last so that no handler runs before the fields it reads are assigned.
     */
    override fun onCreate() {
        super.onCreate()

        mediaSessionManager = TbxPlayerMediaSessionManager(this)

        //Tenemos que manejar el audio focus en el servicio
        TbxPlayerAudioFocusManager.initialize(this@TbxBasePlayerService)

        //Inicializamos la clase que sera encargada de la reproduccion de video
        mViewModel = PlayerServiceViewModel(this.application)
        mTbxPlayer =
            TBXPlayer(this.application, mViewModel, mediaSessionManager)

        observeViewModel()
    }

    /**
     * Escuchar en la clase heredada cualquier otra necesidad
     * */
    open fun onGeneralSingleLiveEvent(singleLiveEventType: PlayerBaseServiceViewModel.SingleLiveEventType) {}

    //------------ MEDIABROWSERCOMPAT (REQUERIDOS) ----------//
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?,
    ): MediaBrowserServiceCompat.BrowserRoot? {
        // Every client package gets the same root with no extras, so no browser connection is
        // refused here.
        return MediaBrowserServiceCompat.BrowserRoot("TbxPlayerMediaRootId", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    ) {
        // Only the id TbxPlayerEmptyMediaRootId gets null. Every other parent, including the root
        // id returned by onGetRoot, gets an empty list, so no media items are offered for
        // browsing.
        result.sendResult(if (("TbxPlayerEmptyMediaRootId" == parentId)) null else arrayListOf())
    }
    //----------------------------------------//

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //Hablitar pausa en el player/Botones
        MediaButtonReceiver.handleIntent(mediaSessionManager.mediaSession, intent)

        // The intent is null when the system restarts the service, and then only the media button
        // call above runs. Each extra is checked on its own, in this order, so one intent may
        // carry several commands. For example, PAUSE_ACTION together with PLAY_PAUSE_ACTION 1
        // pauses and then plays.
        intent?.apply {
            if (hasExtra(SERVICE_ACTION_REPLACE_CONTENT)) {
                // A null value under this key does nothing; a non-null value must be
                // TbxPlayerParams or the cast throws.
                getSerializableExtra(SERVICE_ACTION_REPLACE_CONTENT)?.let { replaceContentParams ->
                    //Estableceremos los nuevos valores, simulando que ejecutamos este servicio en una nueva instancia, algo asi como el reinicio del viewmodel
                    mViewModel.tbxPlayerParams = replaceContentParams as TbxPlayerParams

                    //Eliminar los datos anteriores
                    mViewModel.contentUrl = null
                    // Both earlier results are cleared so that the restarted flow cannot reuse the
                    // old content's URL or entitlement.
                    mViewModel.playableEntitlement = null
                    //Y cargar los valores a reproducir
                    mViewModel.startPlaybackFlowWithCurrentParams()
                }
            }

            // The params are stored and the started service is then asked to stop; bound clients
            // keep it running.
            if (hasExtra(ARG_PLAYER_PARAMS)) {
                val params = getSerializableExtra(ARG_PLAYER_PARAMS) as TbxPlayerParams
                mViewModel.tbxPlayerParams = params
                stopSelf()
            }

            if (hasExtra(PAUSE_ACTION)) {
                mTbxPlayer?.playPause(false)
            }

            // Stopping releases the player, so a later play command (value 1 below) prepares it again.
            if (hasExtra(STOP_ACTION)) {
                mTbxPlayer?.releaseAndDestroyPlayer()
            }

            // A missing extra defaults to -1, which matches neither branch.
            when (intent?.getIntExtra(PLAY_PAUSE_ACTION, -1)) {
                // Toggles from the current state: playWhenReady true leads to playPause(false).
                // Nothing happens while there is no player.
                0 -> {
                    mTbxPlayer?.player?.apply {
                        //Invertir Play/Pause
                        mTbxPlayer?.playPause(!playWhenReady)
                    }
                }
                1 -> {
                    //Tenemos que reiniciar el VOD o empezar el directo sino esta iniciado o detenido completamente
                    if (mTbxPlayer?.player == null) {
                        mTbxPlayer?.preparePlayerAndInitPlayback()
                    }

                    mTbxPlayer?.playPause(true)
                }
            }

            // Unlike the replace action, this keeps contentUrl and the current params and clears
            // only the entitlement before restarting the flow.
            if (intent?.getBooleanExtra(SERVICE_ACTION_NEW_CONTENT, false) == true) {
                mViewModel.playableEntitlement = null
                mViewModel.startPlaybackFlowWithCurrentParams()
            }

            // Prepares unconditionally, unlike command 1, which prepares only when there is no
            // player. It also sets playWhenReady directly instead of going through playPause.
            if (intent?.getBooleanExtra(SERVICE_ACTION_CONTINUE_PLAYBACK, false) == true) {
                mTbxPlayer?.preparePlayerAndInitPlayback()
                mTbxPlayer?.player?.playWhenReady = true
            }

            // Only ever set to true here; nothing in this class sets it back.
            if (intent?.getBooleanExtra(APP_IS_BACKGROUND_WITH_PIP, false) == true) {
                mViewModel.appIsBackgroundWithPip = true
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Null selections are ignored; a non-null broadcast goes to mViewModel.changeBroadcast.
     */
    private val playerControlsListener = object : ITbxPlayerControlsInterface {
        override fun onSelectedBroadCast(selectedBroadcast: Broadcast?) {
            selectedBroadcast?.let { netTelevisionBroadcast ->
                mViewModel.changeBroadcast(netTelevisionBroadcast)
            }
        }
    }
}
