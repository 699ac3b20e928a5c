package com.melvaria.tbxplayer.util

import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.melvaria.tbxcore.util.ExceptionAndLogReporter

import java.io.IOException

/**
 * DebugMediaSourceEventListener
 *
 * Debug Media Source Events
 */
class DebugMediaSourceEventListener : MediaSourceEventListener {

    /**
     * Debug Listener. Error produced when an attempt to load a resource fails.
     *
     * This could indicate a problem with the media source or network.
     *
     * @param loadEventInfo Defines information about the media loaded.
     * @param mediaLoadData Defines the media being loaded.
     * @param error The load error.
     * @param wasCanceled Defines if was canceled.
     */
    override fun onLoadError(
            windowIndex: Int,
            mediaPeriodId: MediaSource.MediaPeriodId?,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean
    ) {
        // Runs the interface's default onLoadError before logging.
        super.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled)
        // The error is only logged here and is not rethrown or handled, so playback error handling
        // is unaffected by this listener.
        ExceptionAndLogReporter.logD("TbxPlayerEventDebug", "error: $error | eventInfo: $loadEventInfo | mediaLoadData: $mediaLoadData")
    }
}
