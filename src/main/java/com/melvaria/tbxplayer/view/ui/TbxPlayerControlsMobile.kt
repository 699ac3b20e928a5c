/*
 * Builds the mobile player control bar from views found under rootView and turns their taps into
 * calls on every entry in the inherited listenerList. The base class supplies the listener list
 * and the mode flags; this class changes views to match them, either by visibility or by shrinking
 * layout params. A fullscreen flag and a zapping flag together decide whether the horizontal
 * broadcast list and the bottom margin on the controls are shown. Cast setup runs only while
 * TbxCastManager reports it is initialized and enabled. setColorAccent must run before the
 * next-episode overlay is filled.
 */
package com.melvaria.tbxplayer.view.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxcore.model.content.Content
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.manager.ResStringsManager
import com.melvaria.tbxplayer.manager.StrName
import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.model.TbxPlayerParams.PlayerProfile
import com.melvaria.tbxplayer.view.adapter.TbxZappingBroadCastAdapter
import com.melvaria.tbxplayer.view.ui.widget.TbxNextEpisodeOverlayView
import com.melvaria.tbxplayer.view.ui.widget.TbxSeekBarExo
import com.melvaria.tbxplayer.view.util.setMargins

/**
 * Binds its views once in init, so rootView must already contain the player layout when the object
 * is built.
 */
class TbxPlayerControlsMobile(val context: Context?, val rootView: View) : TbxPlayerControls() {

    /**
     * Used to hidden buttons
     */
    private fun collapseLayout(view: View) {
        // If the view has no layout params, nothing changes, and the view is then assigned null
        // params.
        val layoutParams: ViewGroup.LayoutParams? = view.layoutParams
        layoutParams?.width = 0
        layoutParams?.height = 0
        view.layoutParams = layoutParams
    } // collapseLayout


    // region VIEWS
    private var brandImage: ImageView? = null
    private var playerControls: View? = null
    private var controlsLayout: LinearLayout? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var positionText: TextView? = null
    private var durationText: TextView? = null
    private var languageButton: ImageView? = null
    private var fullscreenButton: ImageView? = null
    private var muteButton: ImageButton? = null
    private var pipButton: ImageView? = null
    private var liveBadge: TextView? = null
    private var seekBarView: TbxSeekBarExo? = null
    private var backButton: ImageView? = null
    private var seriesTitle: TextView? = null
    private var contentTitle: TextView? = null
    private var previousButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var forwardButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var nextEpisodeView: TbxNextEpisodeOverlayView? = null
    private var audioOnlyButton: ImageView? = null
    private var castButton: MediaRouteButton? = null
    private var floatingList: RecyclerView? = null
    // endregion

    private val zappingMargin = 300


    // region PROPERTIES

    var isInFullscreenMode: Boolean = false
        set(value) {
            field = value
            // setFullScreenMode compares against this field, which already holds value here, so
            // the nested call that setFullScreenMode makes through its own assignment stops at its
            // guard.
            setFullScreenMode(value)
        } // isInFullscreenMode

    // endregion


    // region INIT
    init { initViews() }

    /**
     * Used to init all views from the video layout
     */
    private fun initViews() {
        // player controls
        playerControls = rootView.findViewById(R.id.controls_player)
        controlsLayout =  rootView.findViewById(R.id.exo_controls_layout)
        seekBarView = playerControls?.findViewById(R.id.exo_progress)
        // Returning false leaves the touch to the seek bar itself. On finger lift every listener
        // is told that seeking is allowed.
        seekBarView?.setOnTouchListener { _: View, motionEvent: MotionEvent ->
            if(motionEvent.action == MotionEvent.ACTION_UP) listenerList.forEach { it.isSeekable(true) }
            false
        } // exo_progress

        playButton = rootView.findViewById(R.id.exo_play)
        pauseButton = rootView.findViewById(R.id.exo_pause)
        positionText = rootView.findViewById(R.id.exo_position)

        durationText = rootView.findViewById(R.id.exo_duration)
        rootView.findViewById<View>(R.id.rootControls)
        previousButton = rootView.findViewById(R.id.exo_prev)
        rewindButton = rootView.findViewById(R.id.exo_rew)
        forwardButton = rootView.findViewById(R.id.exo_ffwd)
        nextButton = rootView.findViewById(R.id.exo_next)
        rootView.findViewById<View>(R.id.lyTopControls)

        languageButton = rootView.findViewById(R.id.language)
        fullscreenButton = rootView.findViewById(R.id.exo_fullscreen)
        pipButton = rootView.findViewById(R.id.goToPiP)
        muteButton = rootView.findViewById(R.id.muteButton)
        liveBadge = rootView.findViewById(R.id.exo_livebadge)

        // Dispatches only when tbxPlayerListener is set, because its track selector is passed on
        // to each listener.
        languageButton?.setOnClickListener {
            tbxPlayerListener?.also { playerListener ->
                listenerList.forEach { it.onLanguageButtonTap(playerListener.trackSelector) }
            }
        } // languageButton

        backButton = rootView.findViewById(R.id.back)
        backButton?.setOnClickListener { listenerList.forEach { it.onExitPlayer() } } // backButton
        seriesTitle = rootView.findViewById(R.id.content_title)
        contentTitle = rootView.findViewById(R.id.content_season)


        floatingList = rootView.findViewById(R.id.rv_floating_view)

        brandImage = rootView.findViewById(R.id.brandPresence)

        audioOnlyButton = rootView.findViewById(R.id.onlyAudioBtn)
        // Passes the button's current activated state and does not toggle it; setRadioMode is what
        // changes that state.
        audioOnlyButton?.setOnClickListener { view ->
            listenerList.forEach { it.onRadioModeBtnStateChanged(view.isActivated) }
        } // audioOnlyButton.setOnClickListener


        nextEpisodeView = rootView.findViewById(R.id.tbx_next_episode_view)
        nextEpisodeView?.setVisibility(View.GONE)

        // Both overlay actions hide the overlay before notifying. Closing reports a cancel and
        // then an exit to each listener in turn.
        nextEpisodeView?.setListener(object: TbxNextEpisodeOverlayView.ITbxNextEpisodeOverlayViewListener {
            override fun onClose() {
                nextEpisodeView?.setVisibility(View.GONE)
                listenerList.forEach {
                    it.onNextEpisodeOverlayCanceled(false)
                    it.onExitPlayer() }
            } // onClose

            override fun onForcePlayNextEpisode() {
                nextEpisodeView?.setVisibility(View.GONE)
                listenerList.forEach { it.onGoToNextEpisodeNow() }
            } // onForcePlayNextEpisode

        }) // nextEpisodeView


        // Property initializers declared further down run after this init block, so this flag
        // still reads false at this point.
        if (formerlyAddedCastListener) initCast()


        // region CLICK LISTENER
        fullscreenButton?.visibility = if (fullscreenSupported) View.VISIBLE else View.GONE
        fullscreenButton?.setOnClickListener { setFullScreenMode(!isInFullscreenMode) }
        pipButton?.setOnClickListener { listenerList.forEach { it.onGoToPictureInPicture(true) } }
        // Sends the current mute state, not the toggled one; the listener is expected to call
        // setMuteMode with the new value.
        muteButton?.setOnClickListener { listenerList.forEach { it.onMuteButtonTap(isMuteModeOn) } } // exo_mute
        liveBadge?.setOnClickListener { listenerList.forEach { listener -> listener.onGoToLive() } }
        playButton?.setOnClickListener { listenerList.forEach { it?.playPause(true) } }
        pauseButton?.setOnClickListener { listenerList.forEach { it?.playPause(false) } }
        // endregion

    } // initViews


    /**
     * Only MINIMALIST collapses the four transport buttons, and no other profile restores them. It
     * throws if any of those four views is missing from the layout.
     */
    override fun updatePlayerControls(playerProfile: PlayerProfile) {
        if (playerProfile == PlayerProfile.MINIMALIST) {
            collapseLayout(previousButton!!)
            collapseLayout(rewindButton!!)
            collapseLayout(forwardButton!!)
            collapseLayout(nextButton!!)
        } // if (playerProfile == PlayerProfile.MINIMALIST)
    } // updatePlayerControls
    // endregion


    // region HANDLE VIEWS VISIBILITY - Updated when view has been initialized
    /**
     * Whether the language button is visible
     */
    override fun isLangVisible(): Boolean
        = (languageButton?.visibility == View.VISIBLE)


    override fun isAudioModeOn(): Boolean
            = (audioOnlyButton?.isActivated ?: false)

    override val seekBar: TbxSeekBarExo?
        get() = seekBarView


    /**
     * The live, catch-up and past-event flags are read after super has run. For MINIMALIST, live
     * without catch-up collapses the seek bar, position and duration and shows the badge. Live
     * with catch-up shows the position, badge and seek bar and collapses the duration. A past
     * event, or plain on-demand content, collapses the badge and shows the other three.
     */
    override fun setLiveMode(isLive: Boolean, hasCatchup: Boolean, playerProfile: PlayerProfile, isPastEvent:Boolean) {
        super.setLiveMode(isLive, hasCatchup, playerProfile, isPastEvent)

        if (playerProfile == PlayerProfile.MINIMALIST) {
            playerControls?.setVisibility(View.VISIBLE)
            if (isLiveMode && !isCatchUpMode) {
                collapseLayout(seekBarView!!)
                collapseLayout(positionText!!)
                collapseLayout(durationText!!)
                resetLiveLayout()
            } else if (isLiveMode) {
                resetPositionLayout()
                resetLiveLayout()
                collapseLayout(durationText!!)
                resetSeekBarLayout()
            } else if (isPastEventMode) {
                resetPositionLayout()
                collapseLayout(liveBadge!!)
                resetDurationLayout()
                resetSeekBarLayout()
            } else {
                collapseLayout(liveBadge!!)
                resetSeekBarLayout()
                resetPositionLayout()
                resetDurationLayout()
            } // if..else
        } else playerControls?.setVisibility(if (isLiveMode && !(isLiveMode && isCatchUpMode)) View.GONE else View.VISIBLE)

    } // setLiveMode

    
    private fun resetDurationLayout() {
        val layoutParams: ViewGroup.LayoutParams? = durationText?.layoutParams
        layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        durationText?.layoutParams = layoutParams
    } // resetDurationLayout


    private fun resetLiveLayout() {
        val layoutParams: ViewGroup.LayoutParams? = liveBadge?.layoutParams
        layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        liveBadge?.layoutParams = layoutParams
    } // resetLiveLayout


    private fun resetPositionLayout() {
        val layoutParams: ViewGroup.LayoutParams? = positionText?.layoutParams
        layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        positionText?.layoutParams = layoutParams
    } // resetPositionLayout


    /**
     * Restores the height but leaves the width at 0, unlike the other reset helpers.
     */
    private fun resetSeekBarLayout() {
        val layoutParams: ViewGroup.LayoutParams? = seekBarView?.layoutParams
        layoutParams?.width = 0
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        seekBarView?.layoutParams = layoutParams
    } // resetSeekBarLayout


    override fun setRadioMode(active: Boolean) {
        super.setRadioMode(active)
        audioOnlyButton?.apply {
            // Writes only on change, so a matching state leaves the button untouched.
            if (active != this.isActivated) this.isActivated = active
        } // audioOnlyButton
    } // setRadioMode


    /**
     * Swaps the icon only when the state really changes. The active state shows the sound-off
     * drawable.
     */
    override fun setMuteMode(active: Boolean) {
        if (isMuteModeOn != active) {
            isMuteModeOn = active
            muteButton?.setImageDrawable(
                context?.let { ContextCompat.getDrawable(it, if (active) R.drawable.ic_sound_of else R.drawable.ic_sound_on) }
            )
        } // if (isMuteModeOn != active)

    } // setMuteMode


    /**
     * Used to set the language button visibility
     * @param visible Boolean to set the language button to visible or hidden
     */
    override fun setLangVisibility(visible: Boolean) { languageButton?.setVisibility(if (visible) View.VISIBLE else View.GONE) }


    // region FULLSCREEN CHANGE CONFIG
    /**
     * Used to show the zapping when fullscreen is on
     * @param isFullscreen value to set the fullscreen on or off
     */
    fun setFullScreenMode(isFullscreen: Boolean) {
        // This assignment re-enters through the property setter, and the guard ends that nested
        // call. So the icon swap, the zapping toggle and the single listener notification run once
        // for each real change.
        if (this.isInFullscreenMode != isFullscreen) {
            this.isInFullscreenMode = isFullscreen

            if (isFullscreen) {
                // Change fullscreen button image
                fullscreenButton?.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.exo_styled_controls_fullscreen_exit) })

                // The zapping list and its margin are touched only after setupZapping has accepted
                // a non-empty list. Leaving fullscreen hides the list and clears the margin.
                if (zappingActive) {
                    floatingList?.visibility = View.VISIBLE
                    controlsLayout?.setMargins(bottom = zappingMargin)
                } // if (zappingActive)
            } else {
                // Fullscreen we have to change the drawable
                fullscreenButton?.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.exo_styled_controls_fullscreen_enter) })

                if (zappingActive) {
                    floatingList?.visibility = View.GONE
                    controlsLayout?.setMargins(bottom = 0)
                } // if (zappingActive)
            } // if..else

            listenerList.forEach { it.onFullscreenConfigChanged(isFullscreen) }
        } // if (isInFullscreenMode != isFullscreen)
    } // setFullScreenMode


    private var fullscreenSupported = false
    /**
     * Used to show or hide the fullscreen button, the back button and the horizontal zapping
     */
    fun setupFullscreenConfiguration(supportFullscreenManagement: Boolean, goFullscreenOnLandscape: Boolean) {
        fullscreenSupported = supportFullscreenManagement

        fullscreenButton?.visibility = if (fullscreenSupported) View.VISIBLE else View.GONE

        // Show/Hide back button
        backButton?.setVisibility(if (!fullscreenSupported) View.VISIBLE else View.GONE) //backButton

        // Show/Hide horizontal zapping
        floatingList?.visibility = if (fullscreenSupported) View.GONE else View.VISIBLE
    } // setupFullscreenConfiguration


    private var zappingActive = false
    /**
     * Used to show or hide the zapping
     */
    override fun setupZapping(broadcasts: List<Broadcast>?, currentNetwork: String) {
        super.setupZapping(broadcasts, currentNetwork)
        if (broadcasts != null
            && broadcasts.isNotEmpty()) {
            if (floatingList != null) {
                zappingActive = true
                brandImage?.isVisible = false

                // Create adapter
                floatingList?.adapter = TbxZappingBroadCastAdapter(
                    broadcasts,
                    currentNetwork,
                    object : TbxZappingBroadCastAdapter.TbxZappingBroadCastInterface {
                        override fun selectedBroadCast(broadcast: Broadcast) {
                            listenerList.forEach { it.onSelectedBroadCast(broadcast) }
                        }
                    }) // floatingList

                floatingList?.setHasFixedSize(true)
                floatingList?.alpha = 1f

                floatingList?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

                // Scroll to current network
                broadcasts.withIndex().forEach { (i, cb) -> if (cb.networkCode == currentNetwork) { floatingList?.scrollToPosition(i) } }

                // The margin is applied now only if the list is already visible; otherwise
                // setFullScreenMode adds it on entering fullscreen.
                if (floatingList?.visibility == View.VISIBLE)
                    controlsLayout?.setMargins(bottom = zappingMargin)
            } // if (floatingList != null)
        } else zappingActive = false
    } // setupZapping


    /**
     * Used to show or hide the PiP button
     * @param visible boolean to show or hide the PiP button
     */
    fun setupPictureInPicture(visible: Boolean) { pipButton?.setVisibility(if (visible) View.VISIBLE else View.GONE) }

    // CAST
    private var formerlyAddedCastListener = false
    /**
     * Finds the media route button, makes it visible and hands it to TbxCastManager, all only when
     * cast is initialized and enabled and a context is present.
     */
    private fun initCast() {
        if (TbxCastManager.isInitializedAndEnabled) {
            castButton = rootView.findViewById(R.id.media_route_button)
            castButton?.visibility = View.VISIBLE
            context?.let { c -> castButton?.let{ mr -> TbxCastManager.hookMediaRouterButton(c, mr) } } // exo_cast Google Cast Button
        } // if
    } // initCast


    /**
     * Used to show the cast button
     * @param visible boolean value to set the cast button to visible or hidden
     */
    fun setupCast(visible: Boolean) { castButton?.visibility = (if (visible) View.VISIBLE else View.GONE) }


    /**
     * Always makes the badge visible. The argument only picks between the current and not-current
     * backgrounds.
     */
    override fun isLive(live: Boolean) {
        liveBadge?.visibility = View.VISIBLE
        liveBadge?.apply {
            this.setBackgroundResource(if (live) R.drawable.ic_live_current else R.drawable.ic_live_not_current) }
    } // isLive


    /**
     * Reads _colorAccent, so setColorAccent must have been called first; reading an unset lateinit
     * throws.
     */
    override fun populateAndShowNextEpisode(nextContent: Content, secsRemain: Int) {
        nextEpisodeView?.setNextContent(nextContent, _colorAccent)
        nextEpisodeView?.remainingSeconds = secsRemain
        nextEpisodeView?.setVisibility(View.VISIBLE)
    } // populateAndShowNextEpisode


    override fun updateNextEpisodeRemainingSecs(secs: Int) { nextEpisodeView?.remainingSeconds = secs }
    override fun updateNextEpisodeVisibility(visible: Boolean) { nextEpisodeView?.setVisibility(if (visible) View.VISIBLE else View.GONE) }
    // endregion


    // region SET DATA INTO THE VIEWS - Updated when view has been initialized

    /**
     * Variable to store the current color accent.
     */
    private lateinit var _colorAccent: String

    fun setColorAccent(color: String) {
        _colorAccent = color
    } // setColorAccent

    /**
     * Call to update all the content information into the views
     */
    override fun setupNewContentToPlaybackValues(content: Content?, onlyAudioBtnVisible: Boolean, artworkBgImage: Image?) {
        // With null content the titles keep their old text, but the audio button visibility and
        // the overlay hiding below still apply.
        super.setupNewContentToPlaybackValues(content, onlyAudioBtnVisible, artworkBgImage)

        content?.apply {
            // Without a season, the title goes in the content line and the series line is cleared.
            // With a season, a formatted season, episode and title line is shown, with the series
            // title above it.
            if (this.season == null) {
                contentTitle?.text = this.title
                seriesTitle?.text = null
            } else {
                // Requires a non-null context whenever the content has a season.
                contentTitle?.text = ResStringsManager.getString(context!!, StrName.SEASON_EPISODE, season, episode, title)
                seriesTitle?.text = serie?.title
            } // if..else

        } // content

        audioOnlyButton?.isVisible = onlyAudioBtnVisible
        // Each new content hides any next-episode overlay left from the previous item.
        nextEpisodeView?.setVisibility(View.GONE)
    } // setupNewContentToPlaybackValues

    // endregion

    fun addCastListener(listener: TbxCastManager.ITbxCastManagerListener) {
        // Does nothing unless cast is enabled. The first add sets up the cast button, and every
        // call registers the listener.
        if (TbxCastManager.isInitializedAndEnabled) {
            if (!formerlyAddedCastListener) {
                formerlyAddedCastListener = true
                initCast()
            } // if (!formerlyAddedCastListener)

            TbxCastManager.addListener(listener)
        } //if (TbxCastManager.isInitializedAndEnabled)
    } // addCastListener


    fun removeCastListener(listener: TbxCastManager.ITbxCastManagerListener) {
        if (TbxCastManager.isInitializedAndEnabled) {
            // Clearing the flag lets the next addCastListener call run initCast again.
            if (formerlyAddedCastListener) {
                formerlyAddedCastListener = false
                initCast()
            } // if (formerlyAddedCastListener)

            TbxCastManager.removeListener(listener)
        } // if (TbxCastManager.isInitializedAndEnabled)
    } // removeCastListener
    // endregion

}
