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
     * Turns audio-becoming-noisy broadcasts and media-button key events into player service intents
     * carrying the command the service reads. Unrecognised actions and key codes return without
     * starting anything.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val commandIntent = when {
            // Audio output becoming noisy, such as headphones being unplugged, is treated as
            // pause.
            AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action -> serviceIntent(context).putExtra("pauseAction", true)
            Intent.ACTION_MEDIA_BUTTON == intent.action -> {
                val keyEvent = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
                // A press sends a key down and a key up: only the down acts, once.
                if (keyEvent.action != KeyEvent.ACTION_DOWN) return
                when (keyEvent.keyCode) {
                    // The headset hook button toggles playback, the same as the play/pause key.
                    KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        ExceptionAndLogReporter.logD("Detected play/pause event")
                        serviceIntent(context).putExtra("playPauseAction", 0)
                    }
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        serviceIntent(context).putExtra("pauseAction", true)
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        ExceptionAndLogReporter.logD("Detected play event")
                        serviceIntent(context).putExtra("playPauseAction", 1)
                    }
                    KeyEvent.KEYCODE_MEDIA_STOP -> {
                        ExceptionAndLogReporter.logD("Detected stop event")
                        serviceIntent(context).putExtra("stopAction", true)
                    }
                    else -> return
                }
            }
            else -> return
        }
        // Sends the chosen action to the service.
        context.startService(commandIntent)
    }

    private fun serviceIntent(context: Context) = Intent(context, TbxPlayerService::class.java)
}
