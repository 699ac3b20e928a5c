/*
 * Holds process-wide runtime values filled in by initialize: the app version, the device class and
 * the user agent. Before initialize runs, all three are empty strings and isAndroidTv is false.
 */
package com.melvaria.tbxcore.managers

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

import com.melvaria.tbxcore.R

object RuntimeDataManager {
    fun initialize(appVersion: String, app: Application) {
        this.appVersion = appVersion
        val uiModeManager = app.applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // TV mode is checked before the tablet resource flag, so a TV device that is also flagged
        // as a tablet is still classed as tv.
        device = if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION){
            "tv"
        } else if (app.applicationContext.resources.getBoolean(R.bool.isTablet)) {
            "tablet"
        } else {
            "mobile"
        }

        val toFormat = arrayOf<Any?>(device, Build.MODEL, Build.MANUFACTURER,
                Build.VERSION.RELEASE, appVersion)

        val toFormatStr = "tbxandroidapp %s %s %s %s %s"

        // Produces tbxandroidapp followed by the device class, model, manufacturer, OS release and
        // app version, separated by spaces.
        userAgent = String.format(toFormatStr, *toFormat)
    }

    var userAgent: String = ""
    var appVersion: String = ""
    var device: String = ""

    val isAndroidTv: Boolean
        get() = device == "tv"
}
