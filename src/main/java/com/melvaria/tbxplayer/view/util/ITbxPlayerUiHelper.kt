package com.melvaria.tbxplayer.view.util

import android.app.Activity
import android.view.Menu

/**
 * The default method does nothing, so an implementation that does not override it shows no Cast
 * button.
 */
interface ITbxPlayerUiHelper {

    /**
     * Sets up the Cast media route button on the given menu.
     * @param mediaRouterMenuItem The id of the menu item that holds the media route button.
     * @param menu The Menu in which you place your items.
     */
    fun addCastMediaRouterMenuItem(activity: Activity, mediaRouterMenuItem: Int, menu: Menu) {}
}
