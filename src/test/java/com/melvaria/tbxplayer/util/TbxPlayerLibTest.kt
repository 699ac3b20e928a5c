/*
 * Checks that error strings set on TbxPlayerLib before initialize replace ResStringsManager's own
 * text for those names, while ERROR_GENERAL_FORBIDDEN, which is not set, keeps its
 * error_general_forbidden resource.
 */
package com.melvaria.tbxplayer.util

import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.manager.ResStringsManager
import com.melvaria.tbxplayer.manager.StrName
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TbxPlayerLibTest {

    @Test
    fun eachErrorStringOfTheHostAppOverridesItsOwnMessage() {
        val app = RuntimeEnvironment.getApplication()
        // The setters chain on the builder, and initialize comes last.
        TbxPlayerLib(app).stringErrorGeneralUnknown(R.string.next_episode_cancel)
            .stringErrorConnectionIssues(R.string.next_episode_play_now).initialize(app)
        assertEquals(listOf(R.string.next_episode_cancel, R.string.next_episode_play_now, R.string.error_general_forbidden).map { app.getString(it) },
            listOf(StrName.ERROR_GENERAL_UNKNOWN, StrName.ERROR_GENERAL_CONNECTION_ISSUES, StrName.ERROR_GENERAL_FORBIDDEN)
                .map { ResStringsManager.getString(app, it) })
    }
}
