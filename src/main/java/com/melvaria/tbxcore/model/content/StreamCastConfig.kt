/*
 * Cast settings of a content, where chromecast may be null when absent.
 */
package com.melvaria.tbxcore.model.content

import com.google.gson.annotations.SerializedName

data class StreamCastConfig(@SerializedName("device") val device: Device?) {
    data class Device(@SerializedName("chromecast") val chromecast: Boolean?)
}
