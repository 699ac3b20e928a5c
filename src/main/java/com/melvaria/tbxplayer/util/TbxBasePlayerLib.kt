package com.melvaria.tbxplayer.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import androidx.annotation.StringRes
import com.melvaria.tbxcore.model.unity.player.UnityGetEntitlementsRequest
import com.melvaria.tbxplayer.manager.ResStringsManager
import com.melvaria.tbxplayer.manager.StrName
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.model.TbxPlayerProviderError
import com.melvaria.tbxplayer.service.TbxPlayerRemoteControlReceiver
import com.melvaria.tbxplayer.service.TbxPlayerService

/**
 * Builder-style configuration for the player library. Setters return this for chaining, and
 * initialize applies the collected settings.
 */
open class TbxBasePlayerLib(var context: Context)
{
    /**
     * Shared default implementations. The companion gets all of them, and other implementers can
     * override any of them.
     */
    interface ITbxBasePlayerLibCompanion
    {
        fun changeCurrentPlayback(activity: Activity, tbxPlayerParams: TbxPlayerParams)
        {
            // Each helper sends a one-shot intent. startService creates the service if it is not
            // running; otherwise the intent goes to the running instance.
            val serviceIntent = Intent(activity, TbxPlayerService::class.java)
            // The service tells commands apart by extra key, so these key strings must match what
            // TbxPlayerService reads.
            serviceIntent.putExtra("tbxPlayerServiceActionReplaceContent", tbxPlayerParams)
            activity.startService(serviceIntent)
        }

        /**
         * Notify the service of the base app background state for Picture in Picture support.
         * @param activity generic activity instance needed to connect to your service.
         * @param isBackground true only when base app has been moved to background.
         */
        fun appBaseIsBackground(activity: Activity, isBackground: Boolean)
        {
            val serviceIntent = Intent(activity, TbxPlayerService::class.java)
            serviceIntent.putExtra("tbxAppIsBackgroundWithPip", isBackground)
            activity.startService(serviceIntent)
        }

        /**
         * Used to override base Strings with your own translated values.
         */
        fun overrideStrNameWithString(strName: StrName, string: String)
        {
            ResStringsManager.overrideStrNameWithString(strName, string)
        }

        /**
         * Validates an incoming playable request from base.
         * @param onValidationError fired if GetEntitlement response has errors -> notify user if needed.
         */
        suspend fun validateTbxParamsBeforeCallPlayer(
            tbxParamsToValidate: TbxPlayerParams,
            onValidationSuccess: () -> Unit,
            onValidationError: (TbxPlayerProviderError, String) -> Unit,
            onUrnIdNotFoundError: (urnId: String) -> Unit)
        {
            val request = UnityGetEntitlementsRequest(tbxParamsToValidate.contentId,
                tbxParamsToValidate.network,
                tbxParamsToValidate.startTime,
                tbxParamsToValidate.endTime,
                tbxParamsToValidate.isLiveProgressBar,
                true)
            // The error callbacks are passed through unchanged, and the success callback is
            // wrapped in a lambda.
            TbxPlayerUtils.getEntitlementAndCanPlay(tbxParamsToValidate, request, { onValidationSuccess() }, onValidationError, onUrnIdNotFoundError)
        }

        // Does nothing by default
        fun terminate(context: Context)
        {
        }

        // Does nothing by default
        fun abortCurrentCastDeviceConnectionAttempt(context: Context)
        {
        }

        /**
         * Used to override rooted device check.
         * @param override whether or not the player is able to play correctly on rooted devices. Default is false.
         */
        fun overrideAllowDeviceRootValue(override: Boolean)
        {
            // Takes effect immediately, unlike allowRootedDevices, which is applied only inside
            // initialize.
            TbxPlayerUtils.allowRootedDevices = override
        }
    }

    companion object: ITbxBasePlayerLibCompanion

    // General fields
    private var rootedDevicesAllowed = false

    // Error fields
    private var errorGeneralUnknownResId: Int? = null
    private var errorConnectionIssuesResId: Int? = null
    private var errorGenericForbiddenResId: Int? = null

    // API methods
    fun stringErrorGeneralUnknown(@StringRes errorStringId: Int): TbxBasePlayerLib
    {
        errorGeneralUnknownResId = errorStringId
        return this
    }

    fun stringErrorConnectionIssues(@StringRes errorStringId: Int): TbxBasePlayerLib
    {
        errorConnectionIssuesResId = errorStringId
        return this
    }

    fun stringErrorGenericForbidden(@StringRes errorStringId: Int): TbxBasePlayerLib
    {
        errorGenericForbiddenResId = errorStringId
        return this
    }

    fun allowRootedDevices(allow: Boolean): TbxBasePlayerLib
    {
        rootedDevicesAllowed = allow
        return this
    }

    // Remote control receiver handler
    private var remoteControlReceiver: TbxPlayerRemoteControlReceiver? = null

    open fun initialize(app: Application)
    {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON)
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

        // Register receiver.
        remoteControlReceiver = TbxPlayerRemoteControlReceiver()
        // Registered on the application context so the receiver outlives activities. Calling
        // initialize twice registers a second receiver. From API 33 the receiver must say whether
        // other apps may reach it: media buttons come from outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.applicationContext.registerReceiver(remoteControlReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            app.applicationContext.registerReceiver(remoteControlReceiver, intentFilter)
        }

        // Each message is overridden only if its own setter was called.
        errorGeneralUnknownResId?.let()
        {
            ResStringsManager.overrideStringResIdAvailable[StrName.ERROR_GENERAL_UNKNOWN] = it
        }
        errorConnectionIssuesResId?.let()
        {
            ResStringsManager.overrideStringResIdAvailable[StrName.ERROR_GENERAL_CONNECTION_ISSUES] = it
        }
        errorGenericForbiddenResId?.let()
        {
            ResStringsManager.overrideStringResIdAvailable[StrName.ERROR_GENERAL_FORBIDDEN] = it
        }

        // Copies the builder value over whatever overrideAllowDeviceRootValue set earlier.
        TbxPlayerUtils.allowRootedDevices = rootedDevicesAllowed
    }
}
