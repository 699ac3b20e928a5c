/*
 * Measures net playback time in whole seconds by sampling the player once a second and adding up
 * only stretches of steady forward progress. A jump such as a seek closes the current stretch into
 * accumulatedTime and starts a new one, and getTime closes it on demand. onDispose must be called
 * to stop the Timer thread.
 */
package com.melvaria.tbxplayer.util

import android.os.Handler
import com.google.android.exoplayer2.ExoPlayer
import com.melvaria.tbxcore.util.ExceptionAndLogReporter
import java.util.Timer
import java.util.TimerTask

class TbxPlayerNetTime(
    private val player: ExoPlayer,
    startPosition: Long,
    private val mainHandler: Handler
) {
    private var lastPosition: Long
    private var lastSyncPosition: Long

    private val timer: Timer = Timer()

    init {
        // startPosition is in milliseconds; every stored position is in seconds.
        val newStartPosition = if(startPosition != 0L) { startPosition / 1000 } else { startPosition }
        lastSyncPosition = newStartPosition
        lastPosition = newStartPosition

        timer.schedule(object : TimerTask() {
            override fun run() {
                onTimerTick()
            }
        }, 0, 1000 )
    }

    private var accumulatedTime: Long = 0

    fun onTimerTick() {
        // The Timer thread only posts here, so the player is read and the fields are updated on
        // the handler's thread.
        mainHandler.post {
            val newPosition = player.currentPosition / 1000
            val step = newPosition - lastPosition
            // Example: going from 10 to 11, or pausing at 10, extends the stretch. A seek from 10
            // to 50 (step 40) adds lastPosition minus lastSyncPosition, say 10 - 0, then restarts
            // the stretch at 50. Backward jumps close the stretch the same way.
            if(step == 0L || step == 1L) {
                lastPosition = newPosition
            } else {
                accumulatedTime += lastPosition - lastSyncPosition
                lastSyncPosition = newPosition
                lastPosition = lastSyncPosition
                ExceptionAndLogReporter.logD( "TbxPlayerNetTime", "Time: $accumulatedTime" )
            }
        }
    }

    /**
     * Adds the open segment at once and closes it, so it is never added twice; it restarts from the
     * player's position asynchronously on the main thread, so the returned total excludes time
     * after the last tick.
     */
    fun getTime(): Long {
        accumulatedTime += lastPosition - lastSyncPosition
        lastSyncPosition = lastPosition
        mainHandler.post {
            lastSyncPosition = player.currentPosition / 1000
            lastPosition = lastSyncPosition
            ExceptionAndLogReporter.logD( "TbxPlayerNetTime", "Time: $accumulatedTime" )
        }
        return accumulatedTime
    }

    fun onDispose() {
        timer.cancel()
    }
}
