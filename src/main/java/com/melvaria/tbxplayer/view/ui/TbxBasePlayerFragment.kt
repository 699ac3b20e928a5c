/*
 * Abstract base fragment that shows the player UI while playback runs in a separate bound service.
 * onAttach resolves the event and tracking listeners, reads the argument bundle and creates the
 * view model. bindContent then builds the controls and binds the service, and
 * PlayerServiceConnection completes the wiring on connect. Playback-state changes seen on the view
 * model become startService intents carrying action extras, and disconnectService tears the
 * service down. Subclasses supply the controls, showControls and the language dialog.
 */
package com.melvaria.tbxplayer.view.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.melvaria.tbxcore.util.ExceptionAndLogReporter
import com.melvaria.tbxcore.view.ui.tbxfragment.ITbxCoreFragmentWithBind
import com.melvaria.tbxcore.view.ui.tbxfragment.ITbxCoreFragmentWithViewModel
import com.melvaria.tbxcore.view.ui.tbxfragment.TbxCoreFragment
import com.melvaria.tbxcore.view.ui.util.ITbxCoreUIAsyncResponse
import com.melvaria.tbxcore.viewmodel.helpers.AsyncProcessStatus
import com.melvaria.tbxcore.viewmodel.helpers.AsyncResultData
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.databinding.FragmentTbxplayerBinding
import com.melvaria.tbxplayer.model.TbxPlayerEvent
import com.melvaria.tbxplayer.model.TbxPlayerEventError
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.model.TbxPlayerProviderError
import com.melvaria.tbxplayer.service.TbxPlayerService
import com.melvaria.tbxplayer.util.ITbxPlayerEventListener
import com.melvaria.tbxplayer.util.ITbxPlayerTrackingListener
import com.melvaria.tbxplayer.util.TbxPlayerUtils
import com.melvaria.tbxplayer.viewmodel.PlayerServiceViewModel
import com.melvaria.tbxplayer.viewmodel.TbxPlayerFragmentViewModel
import com.melvaria.tbxplayer.viewmodel.TbxPlayerFragmentViewModel.PlaybackState
import com.melvaria.tbxplayer.viewmodel.TbxPlayerFragmentViewModelFactory

@Suppress("UNCHECKED_CAST")
abstract class TbxBasePlayerFragment<C: TbxPlayerControls> : TbxCoreFragment(),
    ITbxCoreUIAsyncResponse<AsyncResultData>,
    ITbxCoreFragmentWithViewModel<TbxPlayerFragmentViewModel>,
    ITbxCoreFragmentWithBind<FragmentTbxplayerBinding>,
    ITbxPlayerEventListener,
    ITbxPlayerTrackingListener {

    /**
     * Set in onCreateView; reading it earlier throws.
     */
    lateinit var binding: FragmentTbxplayerBinding
    var listener: ITbxPlayerEventListener? = null
    var listenerTracking: ITbxPlayerTrackingListener? = null
    /**
     * Stays null until initPlayerControls runs or if the subclass returns null. The
     * `isAudioModeOn() != true` checks treat null as not in audio mode.
     */
    var tbxPlayerControls: C? = null

    /**
     * Parameters sent to the fragment
     */
    var playerParams : TbxPlayerParams? = null

    /**
     * Class name of the app's main activity, passed to the player service
     */
    var mainActivityClassName: String? = null

    /**
     * Assigned by PlayerServiceConnection on connect, so appIsBackgroundWithPip and
     * getCurrentTbxPlayerParams fall back to false and null before that.
     */
    var serviceViewModel: PlayerServiceViewModel? = null
    /**
     * Only assigned in bindContent's non-rooted branch. In this code serviceBound turns true only
     * there or from this connection, so disconnectService never reads it uninitialised.
     */
    private lateinit var serviceConnection: PlayerServiceConnection
    /**
     * Set once bindService is asked for, before the binder arrives (PlayerServiceConnection sets it
     * again then); guards disconnectService against unbinding twice.
     */
    var serviceBound: Boolean = false
    /**
     * When set, the next onResume finishes the host activity.
     */
    var isCastControlsActivityCalled = false
    /**
     * While true, onPause sends no pause and onDetach does not disconnect. It is also checked at
     * attach time to stop any playback.
     */
    var isPictureInPicture = false
    lateinit var mViewModel: TbxPlayerFragmentViewModel


    /**
     * Builds the arguments bundle for a new instance.
     */
    companion object {
        const val TAG = "BASPLAYFRAG"
        const val ARG_PLAYER_PARAMS = "PlayerViewParams"
        const val ARG_MAIN_ACTIVITY_NAME = "MainActivityClassName"

        /**
         * Null params are left out, so processCreatedWithBundle reads null back. The class name is
         * always put, and may be null.
         */
        @JvmStatic
        fun getNewInstanceBundle(
            tbxPlayerParams: TbxPlayerParams?,
            mainActivityClassName: String?
        ): Bundle {

            val args = Bundle()
            if (tbxPlayerParams != null) {
                args.putSerializable(ARG_PLAYER_PARAMS, tbxPlayerParams)
            }
            args.putString(ARG_MAIN_ACTIVITY_NAME, mainActivityClassName)

            return args
        }
    }

    open fun processCreatedWithBundle(bundle: Bundle?){
        // The nullable cast turns a missing key or a null bundle into null rather than throwing.
        playerParams = bundle?.getSerializable(ARG_PLAYER_PARAMS) as TbxPlayerParams?
        mainActivityClassName = bundle?.getString(ARG_MAIN_ACTIVITY_NAME)
    }

    //region PlayerControls Configuration
    abstract fun constructTbxPlayerControls(fragmentTbxPlayerBinding: FragmentTbxplayerBinding): C?

    open fun initPlayerControls(fragmentTbxPlayerBinding: FragmentTbxplayerBinding){

        // If the subclass returns null, no control listener is attached.
        tbxPlayerControls = constructTbxPlayerControls(fragmentTbxPlayerBinding)

        tbxPlayerControls?.addListener(PlayerControlsListener(fragmentTbxPlayerBinding, this))
    }

    abstract fun showControls()

    abstract fun openDialogLangSelector(trackSelector: DefaultTrackSelector)
    //endregion

    //region Lifecycle
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val parent = this.parentFragment

        // The parent fragment takes priority over the host activity. A listener set by hand before
        // attach survives only when neither implements the interface.
        when{
            parent is ITbxPlayerEventListener -> {
                listener = parent
            }
            context is ITbxPlayerEventListener -> {
                listener = context
            }
            else -> {
                ExceptionAndLogReporter.logW("$context or parent fragment must implement ITbxPlayerEventListener. Ignore if you set listener variable manually")
            }
        }

        when{
            parent is ITbxPlayerTrackingListener -> {
                listenerTracking = parent
            }
            context is ITbxPlayerTrackingListener -> {
                listenerTracking = context
            }
            else -> {
                ExceptionAndLogReporter.logW(
                    TAG, "$context or parent fragment must implement ITbxPlayerEventListener. Ignore if you set listener variable manually"
                )
            }
        }

        // Must come before createViewModel, whose factory reads playerParams.
        processCreatedWithBundle(arguments)
        mViewModel = createViewModel()

        // disconnectService only acts if serviceBound is already true.
        if(isPictureInPicture){
            stopCurrentPlayback()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = createBinding(inflater, container, this, savedInstanceState)
        // Relies on mViewModel having been created in onAttach.
        binding.viewModel = mViewModel

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel(mViewModel)
    }

    fun onViewCreated(){
        observeViewModel(mViewModel)
    }

    override fun onPause() {
        super.onPause()

        // Example: with controls still null, `null != true` is true, so a pause is still sent. In
        // audio mode or PiP, playback keeps running when the fragment pauses.
        if(tbxPlayerControls?.isAudioModeOn() != true && !isPictureInPicture) {
            try {
                // The pause goes to the service as a start intent with the pauseAction extra, not
                // through the binder.
                val pauseIntent = Intent(activity, TbxPlayerService::class.java).apply {
                    putExtra("pauseAction", true)
                }
                activity?.startService(pauseIntent)
            } catch (e: Exception) {
                ExceptionAndLogReporter.onException(e)
            }
        }
    }

    fun appIsBackgroundWithPip() = serviceViewModel?.appIsBackgroundWithPip ?: false

    fun pictureInPictureMode(isPip : Boolean) {
        serviceViewModel?.playerIsPiP(isPip)
    }

    override fun onResume() {
        super.onResume()

        if(isCastControlsActivityCalled) {
            activity?.finish()
        }
    }

    fun onBackPressed(){
        // In audio mode the service stays bound so playback continues after leaving.
        if(tbxPlayerControls?.isAudioModeOn() != true) {
            disconnectService()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        showLoading(false)
        hideKeyboard()

        removeObserveViewModel(mViewModel)
    }

    override fun onDetach() {
        super.onDetach()

        // Same condition as onPause. In audio mode or PiP the service outlives the fragment.
        if(tbxPlayerControls?.isAudioModeOn() != true && !isPictureInPicture) {
            disconnectService()
        }
    }

    fun disconnectService(){
        // Guards against unbinding an unbound service. If any step throws, the flag stays true, so
        // a later call tries again.
        if(serviceBound){
            try {
                serviceViewModel?.playableEntitlement = null
                // Must run before unbindService while the binder is still held, or the listeners
                // stay registered on the service.
                serviceConnection.removeListeners()
                activity?.unbindService(serviceConnection)
                // Stopping as well as unbinding ends the service even though it was also started
                // through startService intents.
                activity?.stopService(Intent(activity, TbxPlayerService::class.java))
                serviceBound = false
            }catch (e: Exception){
                ExceptionAndLogReporter.onException(e)
            }
        }
    }

    override fun onAsyncProcessStatusLoading(isLoading: Boolean) {
        if (isLoading) hideKeyboard()
    }

    // Both supertypes define showLoading; the host activity shows the loading indicator.
    override fun showLoading(show: Boolean) {
        super<TbxCoreFragment>.showLoading(show)
    }
    //endregion

    //region ViewModel Configuration
    /**
     * Creates the ViewModel associated with this fragment.
     */
    final override fun createViewModel(): TbxPlayerFragmentViewModel {

        val factory = TbxPlayerFragmentViewModelFactory(
            requireActivity().application,
            playerParams
        )

        // ViewModelProvider returns the existing instance for this fragment if there is one. The
        // factory, and the playerParams it captures, is only used the first time.
        mViewModel  = ViewModelProvider(this, factory)
            .get(TbxPlayerFragmentViewModel::class.java)
        return mViewModel
    }

    override fun observeViewModel(viewModel: TbxPlayerFragmentViewModel) {
        // Update UI in response to async task status changes
        viewModel.asyncProcessStatus.observe(viewLifecycleOwner) { asyncProcessStatus: AsyncProcessStatus<AsyncResultData> ->
            handleAsyncStatus(this, asyncProcessStatus)
        }

        viewModel.currentPlaybackState.observe(viewLifecycleOwner) { currentPlaybackState ->
            handlePlaybackState(this, currentPlaybackState)
        }
    }

    override fun removeObserveViewModel(viewModel: TbxPlayerFragmentViewModel) {
        viewModel.asyncProcessStatus.removeObservers(this)
        viewModel.currentPlaybackState.removeObservers(this)
    }

    private fun handleAsyncStatus(
        fragment: TbxBasePlayerFragment<*>,
        asyncProcessStatus: AsyncProcessStatus<AsyncResultData>
    ) {
        fragment.processAsyncResponse(asyncProcessStatus)
    }

    private fun handlePlaybackState(
        fragment: TbxBasePlayerFragment<*>,
        playbackState: TbxPlayerFragmentViewModel.PlaybackState?
    ) {
        // Each state becomes a startService intent with its own action extra. Only REPLACE_CONTENT
        // carries the params, and it carries none when playerParams is null. Null and other states
        // send nothing.
        when (playbackState) {
            PlaybackState.READY -> {
                val tbxPlayerIntent = Intent(fragment.activity, TbxPlayerService::class.java).apply {
                    putExtra("tbxPlayerServiceActionContinuePlayback", true)
                }
                fragment.activity?.startService(tbxPlayerIntent)
            }
            PlaybackState.NEW_CONTENT -> {
                val tbxPlayerIntent = Intent(fragment.activity, TbxPlayerService::class.java).apply {
                    putExtra("tbxPlayerServiceActionNewContent", true)
                }
                fragment.activity?.startService(tbxPlayerIntent)
            }
            PlaybackState.REPLACE_CONTENT -> {
                val tbxPlayerIntent = Intent(fragment.activity, TbxPlayerService::class.java).apply {
                    fragment.playerParams?.let {
                        putExtra("tbxPlayerServiceActionReplaceContent", it)
                    }
                }
                fragment.activity?.startService(tbxPlayerIntent)
            }
            else -> {}
        }
    }
    //endregion

    //region Extras
    fun retryPlaybackAfterConnectionLost(){
        // Setting READY again fires the observer, which sends the continue-playback intent to the
        // service. It is a LiveData value set, so call it on the main thread.
        mViewModel.currentPlaybackState.value = PlaybackState.READY
    }

    fun stopCurrentPlayback(){
        disconnectService()
    }

    fun changeToNewContent(tbxPlayerParams: TbxPlayerParams) {
        // The field and the view model are both updated before startNewContent, so anything
        // reading either afterwards sees the new params.
        playerParams = tbxPlayerParams
        mViewModel.tbxPlayerParams.value = playerParams
        mViewModel.startNewContent()
    }

    fun getCurrentTbxPlayerParams() = serviceViewModel?.tbxPlayerParams
    //endregion

    //region Listener
    override fun onPlayerEvent(event: TbxPlayerEvent) {
        // Only PLAYBACK_ENDED tears the service down; other events are ignored here.
        if(event == TbxPlayerEvent.PLAYBACK_ENDED){
            disconnectService()
        }
    }

    override fun onProviderError(error: TbxPlayerProviderError, message: String?) {
        // Only these two provider errors end the session; other errors leave the service bound.
        if (error == TbxPlayerProviderError.FORBIDDEN_CONTENT || error == TbxPlayerProviderError.DEVICE_LOGOUT) {
            disconnectService()
        }
    }

    override fun onUrnPackageMissing(urn: String) {
        disconnectService()
    }
    //endregion

    override fun getLayoutId() = R.layout.fragment_tbxplayer

    override fun bindContent(binding: FragmentTbxplayerBinding) {
        initPlayerControls(binding)

        // On a rooted device only the error is reported and the service is never bound.
        // serviceBound stays false, so disconnectService does nothing.
        if(TbxPlayerUtils.isDeviceRooted()){
            listener?.onPlayerError(TbxPlayerEventError.DEVICE_ROOTED)
        }else {
            serviceConnection = PlayerServiceConnection(this as TbxBasePlayerFragment<TbxPlayerControls>)

            val serviceIntent = Intent(activity, TbxPlayerService::class.java)
            playerParams?.let {
                serviceIntent.putExtra("player_params", it)
            }
            serviceIntent.putExtra("app_main_activity_classname", mainActivityClassName)
            // False when there is no activity or the bind is refused. The connection's callback
            // sets it again once the binder arrives.
            serviceBound = activity?.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE) == true
        }

        // Focus goes to the player view whether or not the service was bound.
        binding.playerView.requestFocus()
    }
}
