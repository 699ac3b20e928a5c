/*
 * Adds the Cast media route button to a menu through the companion object, but only when the cast
 * manager reports itself initialized and enabled.
 */
package com.melvaria.tbxplayer.view.util

import android.app.Activity
import android.view.Menu
import com.google.android.gms.cast.framework.CastButtonFactory
import com.melvaria.tbxplayer.manager.TbxCastManager

class TbxPlayerUiHelper {
    companion object : ITbxPlayerUiHelper {
        override fun addCastMediaRouterMenuItem(activity: Activity, mediaRouterMenuItem: Int, menu: Menu) {
            // When this flag is false, the menu item is left untouched.
            if (TbxCastManager.isInitializedAndEnabled) {
                CastButtonFactory.setUpMediaRouteButton(activity, menu, mediaRouterMenuItem)
            }
        }
    }
}
