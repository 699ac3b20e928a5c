/*
 * Checks that UnityEnv.url fills the UNITY placeholder with a suffix for each type: "-dev" for
 * DEV, "" for PROD and "-cert" for CERT.
 */
package com.melvaria.tbxcore.model

import com.melvaria.tbxcore.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class UnityEnvTest {

    @Test
    fun urlFollowsTheEnvironment() {
        val placeholder = BuildConfig.API_PLACEHOLDER_URLS["UNITY"]!!
        assertEquals(String.format(placeholder, "-dev"), UnityEnv(UnityEnv.Type.DEV).url)
        assertEquals(String.format(placeholder, ""), UnityEnv(UnityEnv.Type.PROD).url)
        val env = UnityEnv(UnityEnv.Type.PROD)
        // The type is changed after construction, so url must follow the current type, not the one
        // it was built with.
        env.type = UnityEnv.Type.CERT
        assertEquals(String.format(placeholder, "-cert"), env.url)
    }
}
