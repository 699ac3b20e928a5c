/*
 * Shows and drives the content playing on a cast receiver. A UIMediaController binds title,
 * play/pause, loading, position, duration and the default seek bar straight to the receiver's
 * status. CastControlsViewModel supplies the live flag, the custom seek bar values and one-time
 * events. onCreate registers the view model's remote client callback and builds the controller
 * before any observer is attached; onDestroy unregisters the callback and disposes the controller.
 * Events open the language dialog or end the screen with a result code, and the volume bar writes
 * straight to the cast session.
 */
package com.melvaria.tbxplayer.view.ui

import android.os.Bundle
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController
import com.melvaria.tbxcore.view.ui.activity.TbxCoreActivity
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.databinding.ActivityCastControlsBinding
import com.melvaria.tbxplayer.manager.ResStringsManager
import com.melvaria.tbxplayer.manager.StrName
import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.util.TbxPlayerLib
import com.melvaria.tbxplayer.viemodel.CastControlsViewModel
import com.melvaria.tbxplayer.viemodel.CastControlsViewModel.MediaSeekBarType
import com.melvaria.tbxplayer.viemodel.CastControlsViewModel.SingleEventType
import com.melvaria.tbxplayer.viemodel.CastControlsViewModelFactory
import com.melvaria.tbxplayer.view.ui.dialog.TbxDialogLangSelector

/**
 * Expanded controller of the content being cast. It finishes with
 * ACTIVITY_CAST_CONTROL_RESULT_ERROR_ID on a cast error and ..._LOGOUT_ID on a logout.
 */
class ActivityCastControls : TbxCoreActivity() {

    private lateinit var binding: ActivityCastControlsBinding
    private lateinit var viewModel: CastControlsViewModel
    /**
     * Null until bindMediaController runs in onCreate, so every use goes through ?.
     */
    private var uiMediaController: UIMediaController? = null
    /**
     * Makes sure the duration view is bound to the controller once, however often isLive reports
     * false.
     */
    private var durationBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_cast_controls)
        viewModel = ViewModelProvider(this, CastControlsViewModelFactory(application)).get(CastControlsViewModel::class.java)
        binding.viewModel = viewModel
        binding.lifecycleOwner = this

        // Registers on the client that is current at creation; if the listener or the client is
        // null, nothing is registered.
        viewModel.remoteMediaClientListener?.let { viewModel.currentRemoteMediaClient()?.registerCallback(it) }
        // Built here so the isLive and seek bar observers below find the controller set.
        bindMediaController()

        // Names the receiver device; with no session, null is passed as the name.
        binding.actCastControlsReceiverName.text = ResStringsManager.getString(
            this, StrName.CAST_CONTROLS_SEND_TO, TbxCastManager.castSession(this)?.castDevice?.friendlyName,
        )
        // Ends the cast session and the screen without setting a result, so the caller gets the
        // default cancelled result.
        binding.castDisconnectButton.setOnClickListener {
            TbxCastManager.finishCastSession(this)
            finish()
        }

        // The dialog opens only while media info exists, and it gets the receiver's active track
        // ids to preselect them; the chosen audio and text ids go back to the view model.
        viewModel.singleEventAction.observe(this) { event ->
            when (event) {
                SingleEventType.OPEN_SUB_DIALOG -> viewModel.currentMediaInfo()?.let { mediaInfo ->
                    TbxDialogLangSelector(mediaInfo, viewModel.currentRemoteMediaClient()?.mediaStatus?.activeTrackIds) { audioId, textId ->
                        viewModel.changeMediaTrack(audioId, textId)
                    }.show(supportFragmentManager, "TbxDialogLangSelector")
                }
                SingleEventType.CAST_ERROR -> finishWithResult(TbxPlayerLib.ACTIVITY_CAST_CONTROL_RESULT_ERROR_ID)
                SingleEventType.USER_LOGOUT -> finishWithResult(TbxPlayerLib.ACTIVITY_CAST_CONTROL_RESULT_LOGOUT_ID)
                else -> {}
            }
        }

        // A live stream shows the live label where the duration goes.
        viewModel.isLive.observe(this) { isLive ->
            if (isLive) {
                binding.actCastControlsStreamDuration.text = ResStringsManager.getString(this, StrName.CAST_CONTROLS_LIVE_NOW)
            } else if (!durationBound) {
                // Set before binding, so a later false value does not bind the same view a second
                // time.
                durationBound = true
                uiMediaController?.bindTextViewToStreamDuration(binding.actCastControlsStreamDuration)
            }
        }

        // The default bar follows the receiver; the custom (live) bar is driven by the view model.
        val seekBar = binding.actCastControlsStreamPositionSeekBar
        viewModel.mediaSeekBarType.observe(this) { type ->
            when (type) {
                MediaSeekBarType.DEFAULT -> uiMediaController?.bindSeekBar(seekBar)
                MediaSeekBarType.CUSTOM_BAR -> seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    // Only the position where the user lets go is sent, so dragging does not seek
                    // at every step.
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        viewModel.mediaSeekBarOnStopTrackingTouch(seekBar.progress)
                    }
                })
                else -> {}
            }
        }
        // Null values show as 0, so an unknown length leaves an empty bar.
        viewModel.mediaSeekBarMediaMaxProgress.observe(this) { seekBar.max = it ?: 0 }
        viewModel.mediaSeekBarMediaProgress.observe(this) { seekBar.progress = it ?: 0 }
    }

    private fun bindMediaController() {
        // Each binding keeps its view in step with the receiver's status until dispose runs in
        // onDestroy.
        uiMediaController = UIMediaController(this).apply {
            bindTextViewToMetadataOfCurrentItem(binding.actCastTitle, MediaMetadata.KEY_TITLE)
            // The stop icon is used for streams that can only be stopped, not paused; the final
            // false keeps the button visible while loading.
            bindImageViewToPlayPauseToggle(
                binding.actCastControlsBtnPlay,
                ContextCompat.getDrawable(this@ActivityCastControls, R.drawable.exo_icon_play)!!,
                ContextCompat.getDrawable(this@ActivityCastControls, R.drawable.exo_icon_pause)!!,
                ContextCompat.getDrawable(this@ActivityCastControls, R.drawable.exo_icon_stop)!!,
                binding.actCastControlsLoading, false,
            )
            bindViewToLoadingIndicator(binding.actCastControlsLoading)
            // true lets the position view show the live text instead of a time for live streams.
            bindTextViewToStreamPosition(binding.actCastControlsStreamPosition, true)
        }

        // The volume bar sets the receiver's volume, from 0 to its maximum.
        val volumeBar = binding.actCastControlsSeekbarVolume
        // The session volume runs from 0.0 to 1.0 and is scaled to the bar: with max 100, a volume
        // of 0.35 shows as 35. With no session the bar shows 0.
        volumeBar.progress = ((TbxCastManager.castSession(this)?.volume ?: 0.0) * volumeBar.max).toInt()
        volumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user moves are sent, so setting progress above does not echo back; progress
                // 35 of 100 sets 0.35.
                if (fromUser) TbxCastManager.castSession(this@ActivityCastControls)?.volume = progress.toDouble() / seekBar.max
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun finishWithResult(resultCode: Int) {
        // The result is set before finish so the caller receives it.
        setResult(resultCode)
        finish()
    }

    override fun onDestroy() {
        // Unregisters from the client that is current now, and disposes the controller so its
        // bindings stop updating the views.
        viewModel.remoteMediaClientListener?.let { viewModel.currentRemoteMediaClient()?.unregisterCallback(it) }
        uiMediaController?.dispose()
        super.onDestroy()
    }
}
