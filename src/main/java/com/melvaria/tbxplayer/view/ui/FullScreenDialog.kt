/*
 * Hosts the player view in a title-less fullscreen dialog; back dismisses it and, while the
 * fragment is fullscreen, moves the player back and turns fullscreen off on the controls.
 */
package com.melvaria.tbxplayer.view.ui

import android.app.Dialog
import android.content.Context

class FullScreenDialog(private val fragment: TbxPlayerFragment, context: Context)
    : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    override fun onBackPressed() {
        super.onBackPressed()
        if (fragment.isFullscreen) {
            fragment.closeFullscreenDialog()
            fragment.tbxPlayerControls?.setFullScreenMode(false)
        }
    }
}
