/*
 * The holder is a singleton, so the one listener is shared by the whole process. setListener
 * replaces any earlier listener and removeListener clears it. While no listener is set, incoming
 * events are dropped by the null-safe calls. A starting session, a successful connection and a
 * failed content launch are forwarded to the matching interface methods. A broken session goes to
 * processError with isConnectionError set to true.
 */
package com.syremex.helper

import android.content.Context

import com.melvaria.tbxplayer.model.TbxPlayerCastEventError
import com.melvaria.tbxplayer.util.ITbxCastEventListener

/**
 * Forwards Chromecast events from the player to a single registered listener.
 */
object TbxCastEventListenerImpl: ITbxCastEventListener {

    /**
     * Held here until removeListener or the next setListener call.
     */
    private var listener: ICastEventListener? = null
    fun setListener(listener: ICastEventListener) {
        this.listener = listener
    }

    fun removeListener() {
        listener = null
    }
    override fun onCastSessionStarting(castDeviceName: String?) {
        listener?.castSessionStartConnectionWithReceiver(castDeviceName)
    }
    override fun onCastSessionSuccessfullyConnected() {
        listener?.onCastSessionSuccessfullyConnected()
    }
    private fun processError(listener: ICastEventListener, errorType: TbxPlayerCastEventError, isConnectionError: Boolean) {

    }
    override fun onCastContentLaunchAttemptFailed(errorType: TbxPlayerCastEventError) {
        listener?.castLaunchError(errorType)
    }
    override fun onCastSessionConnectionBroken(errorType: TbxPlayerCastEventError) {
        listener?.let {
            processError(it, errorType, isConnectionError = true)
        }
    }

    /**
     * Default empty bodies let an implementer override only the events it handles.
     */
    interface ICastEventListener {
        fun castSessionStartConnectionWithReceiver(castDeviceName: String?) {}
        fun castSessionConnected() {}
        fun castConnectionBroken(errorType: TbxPlayerCastEventError) {}
        fun castLaunchError(errorType: TbxPlayerCastEventError) {}
        fun userLoggedOut() {}
        fun onCastSessionSuccessfullyConnected() {}

        /**
         * Has no default, so every implementer must provide a Context.
         */
        val context: Context
    }
}
