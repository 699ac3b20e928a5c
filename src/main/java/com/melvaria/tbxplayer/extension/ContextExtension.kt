/*
 * Reports picture-in-picture support only on Android O or later devices that declare the
 * picture-in-picture feature.
 */
package com.melvaria.tbxplayer.extension

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun Context.hasPipSupport(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
