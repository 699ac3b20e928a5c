/*
 * Holds an environment and its API base url; assigning type rebuilds url from the UNITY template,
 * with a suffix of -dev, -cert or none.
 */
package com.melvaria.tbxcore.model

import com.melvaria.tbxcore.BuildConfig

class UnityEnv(envType: Type) {

    enum class Type {
        DEV,
        CERT,
        PROD
    }

    private fun getUnityBaseUrlForEnv(type: Type): String {
        var suffix = ""
        when (type) {
            Type.DEV -> suffix = "-dev"
            Type.CERT -> suffix = "-cert"
            Type.PROD -> suffix = ""
        }
        return String.format(BuildConfig.API_PLACEHOLDER_URLS["UNITY"]!!, suffix)
    }

    var url = buildUrl
        private set

    var type : Type = Type.DEV
    set(value) {
        field = value
        url = getUnityBaseUrlForEnv(value)
    }

    companion object {

        var buildUrl: String = "https://api.example/v0/"

    }

    /**
     * Runs after url is set to buildUrl, and goes through the setter so that url is replaced by
     * the template-based address.
     */
    init {
        type = envType
    }
}
