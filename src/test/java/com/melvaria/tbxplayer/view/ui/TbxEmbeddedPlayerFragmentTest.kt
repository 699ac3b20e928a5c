/*
 * Checks that TbxEmbeddedPlayerFragment wraps the given iframe in an html body with no margin or
 * padding, changes its fixed 640 by 360 size to 100% width and height, and loads the result into
 * its web view.
 */
package com.melvaria.tbxplayer.view.ui

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.melvaria.tbxplayer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TbxEmbeddedPlayerFragmentTest {

    @Test
    fun embeddedHtmlIsLoadedFittedToTheViewport() {
        val fragment = TbxEmbeddedPlayerFragment.newInstance("""<iframe width="640" height="360" src="promo"></iframe>""")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val webView = fragment.requireView().findViewById<WebView>(R.id.article_content)
        // Read from Robolectric's record of the last loadDataWithBaseURL call; the match is exact,
        // so any change to the wrapper's markup or spacing fails it.
        assertEquals("""<html><body style="margin: 0; padding: 0"><iframe width="100%" height="100%" src="promo"></iframe></body></html>""",
            shadowOf(webView).lastLoadDataWithBaseURL?.data)
    }
}
