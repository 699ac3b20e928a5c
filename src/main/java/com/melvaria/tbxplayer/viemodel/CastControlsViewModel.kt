/*
 * Backs the cast control screen by turning the state of the current cast session into LiveData for
 * the UI to observe, and by turning the UI's touches into commands for the remote media client. At
 * construction it sets default values, runs a first pass over the media info, and subscribes to
 * cast manager errors and session volume changes. Whenever the remote media client callback
 * reports a preload update, the media's custom data is read again and the seek bar mode and track
 * button visibility are recomputed. Errors from any source arrive as one-shot CAST_ERROR events on
 * singleEventAction.
 */
package com.melvaria.tbxplayer.viemodel

import android.app.Application
import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.melvaria.tbxcore.model.tbxCast.CastCustomData
import com.melvaria.tbxcore.util.ExceptionAndLogReporter
import com.melvaria.tbxcore.viewmodel.helpers.SingleLiveEvent
import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.model.TbxPlayerCastEventError
import com.melvaria.tbxplayer.viewmodel.TbxPlayerViewModelWithAsyncProcess

class CastControlsViewModel(app: Application) : TbxPlayerViewModelWithAsyncProcess(app) {
    /**
     * One-shot events for the view, delivered through singleEventAction rather than held as
     * persistent state.
     */
    enum class SingleEventType { USER_LOGOUT, OPEN_SUB_DIALOG, CAST_ERROR }
    /**
     * NONE means no mode has been chosen yet, DEFAULT is the standard seek bar, and CUSTOM_BAR is
     * a bar driven by durationInt from the custom data and the start of its seekable range.
     */
    enum class MediaSeekBarType { NONE, DEFAULT, CUSTOM_BAR }

    var isMuted: MutableLiveData<Boolean> = MutableLiveData()
    var isSubActive: MutableLiveData<Boolean> = MutableLiveData()
    var mediaSeekBarType: MutableLiveData<MediaSeekBarType> = MutableLiveData()
    var mediaSeekBarMediaEnable: MutableLiveData<Boolean> = MutableLiveData()
    var mediaSeekBarMediaProgress: MutableLiveData<Int> = MutableLiveData()
    var mediaSeekBarMediaMaxProgress: MutableLiveData<Int> = MutableLiveData()

    var brandPresenceImageUrl: MutableLiveData<String?> = MutableLiveData()
    var isLive: MutableLiveData<Boolean> = MutableLiveData()
    var hasCatchup: MutableLiveData<Boolean> = MutableLiveData()
    var showAudioSubtitlesButton: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Built in initRemoteMediaClientCallback; this class does not register it on a client itself.
     */
    var remoteMediaClientListener: RemoteMediaClient.Callback? = null
    var castCustomContent: MutableLiveData<CastCustomData> = MutableLiveData()
    var singleEventAction: SingleLiveEvent<SingleEventType> = SingleLiveEvent()
    // The cast manager and the session outlive this view model: onCleared removes both listeners.
    private lateinit var castManagerListener: TbxCastManager.ITbxCastManagerListener
    private lateinit var volumeListener: Cast.Listener

    init {
        mediaSeekBarType.value = MediaSeekBarType.NONE
        // Mute state is read once here; after that, volumeListener keeps it in step with the
        // session.
        updateMuteState()
        showAudioSubtitlesButton.value = false
        isLive.value = false
        hasCatchup.value = false
        mediaSeekBarMediaEnable.value = false

        // Runs before the listeners are attached, so the first processMediaInfo pass uses whatever
        // session exists at construction.
        initRemoteMediaClientCallback()
        castManagerListener = object : TbxCastManager.ITbxCastManagerListener {
            override fun onCastSessionConnectionBroken(errorType: TbxPlayerCastEventError) {
                singleEventAction.value = SingleEventType.CAST_ERROR
            }

            override fun onCastContentLaunchAttemptFailed(errorType: TbxPlayerCastEventError) {
                singleEventAction.value = SingleEventType.CAST_ERROR
            }
        }
        TbxCastManager.addListener(castManagerListener)
        volumeListener = object : Cast.Listener(){
            override fun onVolumeChanged() {
                super.onVolumeChanged()
                updateMuteState()
            }
        }
        // With no session at construction time, no volume listener is attached and isMuted keeps
        // its initial value.
        TbxCastManager.castSession(getContext())?.addCastListener(volumeListener)

    }

    override fun onCleared() {
        TbxCastManager.removeListener(castManagerListener)
        TbxCastManager.castSession(getContext())?.removeCastListener(volumeListener)
        super.onCleared()
    }

    fun getContext(): Context {
        return app.applicationContext
    }

    private fun processMediaInfo() {
        // Resetting to NONE on each pass lets the branch below choose the mode again from the
        // current custom data.
        mediaSeekBarType.value = MediaSeekBarType.NONE

        // Without custom data, castCustomContent keeps its previous value, and isLive, hasCatchup
        // and the watermark are not changed.
        if (currentMediaInfo()?.customData != null) {
            castCustomContent.value = TbxCastManager.getCustomDataFromRemoteMediaClient(getContext())
            isLive.value = castCustomContent.value?.isLive() ?: false
            hasCatchup.value = castCustomContent.value?.hasCatchup ?: false
            brandPresenceImageUrl.value =
                castCustomContent.value?.watermark?.url
        }

        castCustomContent.value?.let {
            if (mediaSeekBarType.value != MediaSeekBarType.DEFAULT) {
                currentMediaInfo()?.let { mediaInfo ->
                    if (mediaInfo.customData != null && mediaSeekBarType.value == MediaSeekBarType.NONE) {
                        // A live progress bar gives CUSTOM_BAR, starts at full duration and is
                        // enabled; anything else, including null, gives DEFAULT.
                        if (it.shouldShowLiveProgressBar == true) {
                            mediaSeekBarType.value = MediaSeekBarType.CUSTOM_BAR
                            mediaSeekBarMediaProgress.value = mediaSeekBarMediaMaxProgress.value
                            mediaSeekBarMediaMaxProgress.value = it.durationInt
                            mediaSeekBarMediaProgress.value = it.durationInt
                            mediaSeekBarMediaEnable.value = true
                        } else {
                            mediaSeekBarType.value = MediaSeekBarType.DEFAULT
                        }
                    }
                }
            }
            // The button only appears when there is more than one track: for example, 1 track
            // gives false and 2 tracks give true.
            showAudioSubtitlesButton.value = !currentMediaInfo()?.mediaTracks.isNullOrEmpty() && (currentMediaInfo()?.mediaTracks?.size ?: 0) > 1
        }
    }

    fun subtitleButtonTouch() {
        val session = TbxCastManager.castSession(getContext())
        if (session?.remoteMediaClient?.mediaInfo != null) {
            // The dialog opens only when the current media has at least one track; otherwise
            // subtitles are marked inactive and no event is sent.
            if ((session.remoteMediaClient?.mediaInfo?.mediaTracks?.size ?: 0) != 0) {
                isSubActive.value = true
                singleEventAction.value = SingleEventType.OPEN_SUB_DIALOG
            } else isSubActive.value = false
        }
    }

    // MEDIA CLIENT
    fun currentMediaInfo(): MediaInfo? {
        return currentRemoteMediaClient()?.mediaInfo
    }

    fun currentRemoteMediaClient(): RemoteMediaClient? {
        return TbxCastManager.castSession(getContext())?.remoteMediaClient
    }

    fun initRemoteMediaClientCallback() {
        remoteMediaClientListener = object : RemoteMediaClient.Callback() {
            override fun onAdBreakStatusUpdated() {
                ExceptionAndLogReporter.logD("MediaClient_Callback :: onAdBreakStatusUpdated")
            }

            override fun onMediaError(mediaError: MediaError) {
                super.onMediaError(mediaError)
                TbxCastManager.reportMediaDataCastError()
                ExceptionAndLogReporter.logD("MediaClient_Callback :: onMediaError = " + mediaError.type)
                singleEventAction.value = SingleEventType.CAST_ERROR
            }

            override fun onMetadataUpdated() {
                ExceptionAndLogReporter.logD("MediaClient_Callback :: onMetadataUpdated")
            }

            override fun onPreloadStatusUpdated() {
                ExceptionAndLogReporter.logD("MediaClient_Callback :: onPreloadStatusUpdated")
                processMediaInfo()
            }

            override fun onQueueStatusUpdated() {
                ExceptionAndLogReporter.logD("MediaClient_Callback :: onQueueStatusUpdated")
            }

            override fun onSendingRemoteMediaRequest() {
                ExceptionAndLogReporter.logD("MediaClient_Callback :: onSendingRemoteMediaRequest")
            }

            override fun onStatusUpdated() {
                ExceptionAndLogReporter.logD("MediaClient_Callback :: onStatusUpdated")
            }
        }
        // Calls the callback directly once, so the media state is processed straight away instead
        // of waiting for the first preload update.
        remoteMediaClientListener!!.onPreloadStatusUpdated()
    }

    // AUDIO & SUBTITLES BUTTON
    fun changeMediaTrack(audioId: Long, textId: Long?) {
        // Builds the full list of active track ids. Active tracks that are neither audio nor text,
        // such as video, are kept. For example, with active tracks [1 video, 2 audio, 3 text] and
        // a call with (4, null), where track 4 exists, the request is [1, 4].
        var hasFoundAudio = false
        // A null textId counts as already resolved, and no text track is added, which turns
        // subtitles off.
        var hasFoundText = textId == null
        val trackIds = ArrayList<Long>()

        currentRemoteMediaClient()?.mediaStatus?.activeTrackIds?.let { activeTrackIds ->
            currentRemoteMediaClient()?.mediaInfo?.mediaTracks?.forEach {

                if (activeTrackIds.contains(it.id) && !listOf(MediaTrack.TYPE_AUDIO, MediaTrack.TYPE_TEXT).contains(it.type)) {
                    trackIds.add(it.id)
                }
                if (!hasFoundAudio && it.id == audioId) {
                    hasFoundAudio = true
                }
                if (!hasFoundText) {
                    if (textId != null && it.id == textId) {
                        hasFoundText = true
                    }
                }
            }
        }
        // An id that does not match any track in the media is dropped rather than sent.
        if (hasFoundAudio) {
            trackIds.add(audioId)
        }
        if (hasFoundText && textId != null) {
            trackIds.add(textId)
        }
        // The array replaces the whole active set, which is why the non-audio, non-text tracks
        // were collected above.
        currentRemoteMediaClient()?.setActiveMediaTracks(trackIds.toLongArray())
    }

    // MUTE/UNMUTE

    fun updateMuteState() {
        val volume = TbxCastManager.castSession(getContext())?.volume
        val muteInSession = TbxCastManager.castSession(getContext())?.isMute ?: false
        // A volume of exactly 0.0 counts as muted even when the mute flag is off. With no session,
        // both checks fail and the result is false.
        val muteInAudio = volume == 0.0

        isMuted.value = muteInSession || muteInAudio
    }

    fun onTouchStreamDuration() {
        if(mediaSeekBarType.value == MediaSeekBarType.CUSTOM_BAR && currentMediaInfo() != null) {
            val mediaSeekOptions = MediaSeekOptions.Builder()
            // Long.MAX_VALUE asks for the largest possible position. The bar is then reset to full
            // duration, or to -1 when there is no custom data.
            mediaSeekOptions.setPosition(Long.MAX_VALUE)
            currentRemoteMediaClient()?.seek(mediaSeekOptions.build())

            mediaSeekBarMediaMaxProgress.value = castCustomContent.value?.durationInt ?: -1
            mediaSeekBarMediaProgress.value = castCustomContent.value?.durationInt ?: -1
        }
    }

    fun onTouchVolumeBtn() {
        if (currentRemoteMediaClient() != null) {
            // The local state is flipped before the remote call completes; volumeListener later
            // sets it again from the session.
            val mute = isMuted.value ?: false
            isMuted.value = mute.not()
            currentRemoteMediaClient()?.setStreamMute(mute.not())
        }
    }

    fun mediaSeekBarOnStopTrackingTouch(progress: Int) {
        if (mediaSeekBarType.value == MediaSeekBarType.CUSTOM_BAR) {
            val mediaSeekOptions = MediaSeekOptions.Builder()
            // setPosition takes milliseconds, so the sum is multiplied by 1000. For example, a
            // range start of 120 and a progress of 30 give 150000.
            mediaSeekOptions.setPosition(((castCustomContent.value?.getStartSeekableRangeInt() ?: 0) + progress) * 1000L)
            currentRemoteMediaClient()?.seek(mediaSeekOptions.build())
        }
    }
}
