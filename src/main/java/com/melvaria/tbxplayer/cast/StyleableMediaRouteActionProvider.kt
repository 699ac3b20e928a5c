/*
 * Media route action provider that swaps the button's remote indicator for the
 * externalRouteEnabledDrawable from the MediaRouter theme. It does this both when the button is
 * created and whenever the button is fetched.
 */
package com.melvaria.tbxplayer.cast

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.mediarouter.R
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton

class StyleableMediaRouteActionProvider(context: Context) : MediaRouteActionProvider(context) {

    fun applyExternalRouteDrawable(button: MediaRouteButton?) {
        if (button == null) return
        ContextThemeWrapper(context, R.style.Theme_MediaRouter).apply {
            // The attributes are resolved through mediaRouteButtonStyle under Theme_MediaRouter.
            // The TypedArray is recycled straight away, because the drawable, once obtained, no
            // longer depends on it.
            val attributes = this.obtainStyledAttributes(
                    null, R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0)
            val icon = attributes.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
            attributes.recycle()

            icon?.apply {
                // Copying the button's drawable state makes the new icon render the same state as
                // the button currently shows.
                this.state = button.drawableState
                button.setRemoteIndicatorDrawable(this)
            }
        }
    }

    override fun getMediaRouteButton(): MediaRouteButton? {
        return super.getMediaRouteButton().also { applyExternalRouteDrawable(it) }
    }

    override fun onCreateMediaRouteButton(): MediaRouteButton {
        return super.onCreateMediaRouteButton().also { applyExternalRouteDrawable(it) }
    }
}
