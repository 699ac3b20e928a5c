/*
 * Requests audio focus for media playback and tells one AudioFocusListener when to start or pause.
 * initialize must run first: it sets the lateinit audioManager and, on API 26 and later, builds
 * the focusRequest that prepareToPlay and informPlayerStopped hand to the system. prepareToPlay
 * either starts playback at once or records a delayed grant. Later focus changes reach
 * handleFocusChange, which uses the two flags to decide whether a gain should resume playback.
 */
package com.melvaria.tbxplayer.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

object TbxPlayerAudioFocusManager {

    private val mainHandler = Handler(Looper.getMainLooper())

    lateinit var audioManager: AudioManager
    private lateinit var focusRequest: AudioFocusRequest

    private val lock = Any()
    /**
     * While this or transientFocusLost is set, the next AUDIOFOCUS_GAIN calls playbackNow once and
     * clears both.
     */
    private var delayedFocusRequested = false
    private var transientFocusLost = false

    var listener: AudioFocusListener? = null

    fun initialize(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            val attr = AudioAttributes.Builder()
            attr.setUsage( AudioAttributes.USAGE_MEDIA )
            attr.setContentType( AudioAttributes.CONTENT_TYPE_MUSIC )
            builder.setAudioAttributes( attr.build() )
            // With this false, the system lowers the volume itself on a can-duck loss, which is
            // why handleFocusChange does nothing for that case.
            builder.setWillPauseWhenDucked( false )
            // Without this the system would never answer AUDIOFOCUS_REQUEST_DELAYED, so the
            // delayed branch below could not be taken.
            builder.setAcceptsDelayedFocusGain( true )
            builder.setOnAudioFocusChangeListener( focusChangeListener, mainHandler )

            focusRequest = builder.build()
        }
    }

    fun prepareToPlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when(audioManager.requestAudioFocus(focusRequest)) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    synchronized (lock) {
                        listener?.playbackNow()
                    }
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    synchronized (lock) {
                        delayedFocusRequested = true
                    }
                }
            }
        } else {
            // Before API 26 there is no focusRequest and no delayed grant, so only an immediate
            // grant starts playback.
            @Suppress("deprecation")
            val result = audioManager.requestAudioFocus(
                focusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                listener?.playbackNow()
            }
        }
    }

    /**
     * This is set when the object is created, before initialize runs, so it is ready when the
     * builder registers it.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange -> handleFocusChange(focusChange) }

    fun informPlayerStopped() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest)
        }  else {
            releaseAudioFocus()
        }
    }

    private fun handleFocusChange(focusChange: Int) {
        when(focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // A gain that follows neither a delayed grant nor a transient loss is ignored, so
                // playback does not resume on its own after a permanent loss.
                if (delayedFocusRequested || transientFocusLost) {
                    synchronized (lock) {
                        delayedFocusRequested = false
                        transientFocusLost = false
                    }
                    listener?.playbackNow()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                //set player to transient-ducked state (which is the default state,
                // so we don't need to do anything)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                //set player to transient state (stopping for now but expecting to resume soon)
                synchronized (lock) {
                    // Marking the loss as transient lets the next AUDIOFOCUS_GAIN restart
                    // playback.
                    transientFocusLost = true
                    delayedFocusRequested = false
                }
                listener?.pausePlayback()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                //set player to paused state, and no longer expect to have audio focus
                synchronized (lock) {
                    // Both flags are cleared, so any later gain is ignored and playback stays
                    // paused until prepareToPlay is called again.
                    transientFocusLost = false
                    delayedFocusRequested = false
                }
                listener?.pausePlayback()
            }
        }
    }

    @Suppress("deprecation")
    private fun releaseAudioFocus() {
        // The listener that requested focus is the one that abandons it.
        audioManager.abandonAudioFocus(focusChangeListener)
    }

    interface AudioFocusListener {
        fun playbackNow()
        fun pausePlayback()
    }
}
