package com.melvaria.tbxplayer.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Parcelable
import android.view.KeyEvent

import com.melvaria.tbxcore.util.ExceptionAndLogReporter

/**
 * TbxPlayerRemoteControlReceiver
 *
 * Media Remote Controller events Receiver Class
 */
class TbxPlayerRemoteControlReceiver: BroadcastReceiver() {
    /**
     * Turns audio-becoming-noisy broadcasts and media-button key events into service intents named
     * by action. Unrecognised actions and key codes return without starting anything.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val senderAction = when {
            // Audio output becoming noisy, such as headphones being unplugged, is treated as
            // pause.
            AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action -> Intent("pauseAction")
            Intent.ACTION_MEDIA_BUTTON == intent.action -> {
                val keyEvent = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
                when (keyEvent.keyCode) {
                    // The headset hook button toggles playback, the same as the play/pause key.
                    KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        ExceptionAndLogReporter.logD("Detected play/pause event")
                        Intent("playPauseAction")
                    }
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        Intent("pauseAction")
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        ExceptionAndLogReporter.logD("Detected play event")
                        Intent("playAction")
                    }
                    KeyEvent.KEYCODE_MEDIA_STOP -> {
                        ExceptionAndLogReporter.logD("Detected stop event")
                        Intent("stopAction")
                    }
                    else -> return
                }
            }
            else -> return
        }
        // Sends the chosen action to the service.
        context.startService(senderAction)
    }
}
