/*
 * Pairs HBO params with manifest data and builds a Base64 custom-data header from them.
 * customHeaderBase64 stays null until setCustomHeaderForHBO is called.
 */
package com.melvaria.tbxcore.model

import android.util.Base64

import com.melvaria.tbxcore.util.ExceptionAndLogReporter

import java.io.UnsupportedEncodingException

data class HboResponse(
        val params: HboParamsResponse?,
        val manifest: HboManifestResponse?) {

        var customHeaderBase64: HashMap<String, String>? = null

        fun setCustomHeaderForHBO(operatorID: String, countryID: String) {
            // A missing token or KID is written into the header as the literal text null rather
            // than causing a failure.
            val rawHeader = "tokenID=${params?.authZResponse?.token}|${manifest?.skd}|" +
                    "operatorID=$operatorID|countryID=$countryID"
            var base64Header: String? = null
            try {

                val data = rawHeader.toByteArray(charset = charset("UTF-8"))
                base64Header = Base64.encodeToString(
                        data, Base64.NO_WRAP)

            } catch (e: UnsupportedEncodingException) {
                ExceptionAndLogReporter.logE("HBO header creator", e)
            }

            // Each call replaces the header map: it becomes null without an encoded value, and
            // otherwise holds only the dt-custom-data entry.
            this.customHeaderBase64 = base64Header?.let {
                HashMap<String, String>().apply {
                    this["dt-custom-data"] = it
                }
            }
        }
}
