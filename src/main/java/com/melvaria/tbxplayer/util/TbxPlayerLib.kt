/*
 * Configures the player library with a Cast app id and a Cast event listener, then passes both to
 * TbxCastManager when initialize runs. The builder-style setters only store values and return
 * this, so they have to be called before initialize for it to see them. The companion exposes the
 * Cast shutdown calls as statics.
 */
package com.melvaria.tbxplayer.util

import android.app.Application
import android.content.Context
import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.model.TbxPlayerCastEventError
import kotlin.jvm.JvmStatic

class TbxPlayerLib(context: Context): TbxBasePlayerLib(context) {

    private var castAppIdValue: String? = null
    /**
     * This is the alternative to castAppIdValue. If both are set, initialize calls
     * TbxCastManager.initialize twice: first with the supplier, then with the value.
     */
    private var castAppIdSupplier: (() -> String)? = null

    fun castAppId(castAppId: String): TbxPlayerLib {
        castAppIdValue = castAppId
        return this
    }

    fun castAppId(castAppId: () -> String): TbxPlayerLib {
        castAppIdSupplier = castAppId
        return this
    }

    private var castEventListener: ITbxCastEventListener? = null
    fun castListener(listener: ITbxCastEventListener): TbxPlayerLib {
        castEventListener = listener
        return this
    }

    override fun initialize(app: Application) {
        super.initialize(app)

        castAppIdSupplier?.let {
            TbxCastManager.initialize(context,it)
        }

        castAppIdValue?.let {
            TbxCastManager.initialize(context,it)
        }

        castEventListener?.let {
            // Adapts TbxCastManager events to the public listener, renaming
            // onCastSessionDisconnected to onCastSessionCorrectlyDisconnected and not forwarding
            // the launched content id. It reads castEventListener when each event fires, so a
            // later castListener call changes where events go.
            TbxCastManager.addListener(object : TbxCastManager.ITbxCastManagerListener {
                override fun onCastContentLaunchAttempt() {
                    castEventListener?.onCastContentLaunchAttempt()
                }
                override fun onCastContentLaunchAttemptFailed(errorType: TbxPlayerCastEventError) {
                    castEventListener?.onCastContentLaunchAttemptFailed(errorType)
                }
                override fun onCastContentSuccessfullyLaunched(id: String) {
                    castEventListener?.onCastContentSuccessfullyLaunched()
                }
                override fun onCastSessionConnectionBroken(errorType: TbxPlayerCastEventError) {
                    castEventListener?.onCastSessionConnectionBroken(errorType)
                }
                override fun onCastSessionDisconnected() {
                    castEventListener?.onCastSessionCorrectlyDisconnected()
                }
                override fun onCastSessionStarting(castDeviceName: String?) {
                    castEventListener?.onCastSessionStarting(castDeviceName)
                }
                override fun onCastSessionSuccessfullyConnected() {
                    castEventListener?.onCastSessionSuccessfullyConnected()
                }
            })
        }
    }

    companion object: TbxBasePlayerLib.ITbxBasePlayerLibCompanion {

        const val ACTIVITY_CAST_CONTROL_RESULT_LOGOUT_ID = 1
        const val ACTIVITY_CAST_CONTROL_RESULT_ERROR_ID = 2

        @JvmStatic
        override fun abortCurrentCastDeviceConnectionAttempt(context: Context) {
            TbxCastManager.abortCurrentDeviceCastConnectionAttempt(context)
        }

        @JvmStatic
        override fun terminate(context: Context) {
            TbxCastManager.finishCastSession(context)
        }
    }
}
