/*
 * Holds the fragment's player params and playback state as LiveData for the UI to observe. The
 * state starts at NEW_CONTENT when autoPlay is true and at NONE otherwise; the play button moves
 * it to NEW_CONTENT, and startNewContent always ends at REPLACE_CONTENT.
 */
package com.melvaria.tbxplayer.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.melvaria.tbxplayer.model.TbxPlayerParams

class TbxPlayerFragmentViewModel(application: Application, playerParams: TbxPlayerParams?) : TbxPlayerViewModelWithAsyncProcess(application) {

    enum class PlaybackState {
        NONE, NEW_CONTENT, READY, REPLACE_CONTENT
    }


    var tbxPlayerParams = MutableLiveData<TbxPlayerParams>().apply {
                                value = playerParams
    }

    val currentPlaybackState: MutableLiveData<PlaybackState> = MutableLiveData<PlaybackState>()

    init {
        // Missing params or a null autoPlay both give NONE.
        currentPlaybackState.value = if(tbxPlayerParams.value?.autoPlay == true) PlaybackState.NEW_CONTENT else PlaybackState.NONE
    }

    fun onFirstPlayLoaderButtonClicked() {
        currentPlaybackState.value = PlaybackState.NEW_CONTENT
    }

    fun startNewContent() {
        // A READY state is first moved to NEW_CONTENT, then the content is always replaced
        if(currentPlaybackState.value == PlaybackState.READY) {
            // setValue notifies active observers at once, so they see NEW_CONTENT before the
            // following REPLACE_CONTENT.
            currentPlaybackState.value = PlaybackState.NEW_CONTENT
        }
        currentPlaybackState.value = PlaybackState.REPLACE_CONTENT
    }

}
