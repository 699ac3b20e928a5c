/*
 * Switches the host window into or out of full screen by showing or hiding the action bar and the
 * status and navigation bars. setupFullScreenMode picks a path by SDK level: API 30 and up uses
 * the window's insets controller, and older levels set window flags and decor view system UI
 * visibility flags. Implementers supply window and supportActionBar, which the default methods
 * read, along with loading, keyboard and back handling. On API 30 and up, LEAN_BACK, IMMERSIVE and
 * STICKY_IMMERSIVE all take the same hide branch.
 */
package com.melvaria.tbxcore.view.ui.activity

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.appcompat.app.ActionBar

interface ITbxCoreActivity {
    fun showLoading(show: Boolean)
    val supportActionBar: ActionBar?
    val window: Window
    fun hideKeyboard()
    fun onBackPressed()

    /**
     * Configure this activity to run in full screen mode
     */
    fun setupFullScreenMode(mode: FullScreenMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setupFullScreenModeApi30(mode) else setupFullScreenModeApiLess30(mode)
    }

    private fun setupFullScreenModeApiLess30(mode: FullScreenMode) {
        val decorView: View = window.decorView
        var uiVisibility = 0
        // For DISABLED, FLAG_FULLSCREEN and FLAG_TRANSLUCENT_NAVIGATION are masked out of a copy
        // of the attributes, which is then assigned back so the window applies it. uiVisibility
        // stays 0, so every system UI flag on the decor view is cleared.
        if (mode == FullScreenMode.DISABLED) {
            supportActionBar?.show()
            window.attributes = window.attributes.apply {
                flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                flags = flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION.inv()
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        } else {
            supportActionBar?.hide()
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            // These five flags hide both bars and lay content out behind them, with stable insets
            // so the layout does not jump when the bars reappear.
            uiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide navigation bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN //hide status bar
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        // The mode only adds an immersive flag on top of the base value. For example,
        // STICKY_IMMERSIVE gives the five hide flags plus SYSTEM_UI_FLAG_IMMERSIVE_STICKY, while
        // DISABLED reaches else and stays 0.
        uiVisibility = when (mode) {
            FullScreenMode.LEAN_BACK -> {
                uiVisibility
            }
            FullScreenMode.IMMERSIVE -> {
                (uiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE)
            }
            FullScreenMode.STICKY_IMMERSIVE -> {
                (uiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
            else -> {
                uiVisibility
            }
        }
        decorView.systemUiVisibility = uiVisibility
    }

    /**
     * If insetsController is null, the bars are left alone, but the action bar is still toggled.
     * Both branches set the same swipe behaviour, so the chosen mode changes nothing beyond show
     * versus hide.
     */
    private fun setupFullScreenModeApi30(mode: FullScreenMode) {
        if (mode == FullScreenMode.DISABLED) {
            supportActionBar?.show()
            window.insetsController?.show(WindowInsets.Type.statusBars()
                    or WindowInsets.Type.navigationBars())
            window.insetsController?.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            )
        } else {
            supportActionBar?.hide()
            window.insetsController?.hide(WindowInsets.Type.statusBars()
                    or WindowInsets.Type.navigationBars())
            window.insetsController?.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            )
        }
    }

    enum class FullScreenMode {
        /**
         * Disabled full screen mode
         */
        DISABLED,

        /**
         * Hides the system bars without any immersive flag.
         */
        LEAN_BACK,

        /**
         * Hides the system bars adding SYSTEM_UI_FLAG_IMMERSIVE before API 30.
         */
        IMMERSIVE,

        /**
         * Hides the system bars adding SYSTEM_UI_FLAG_IMMERSIVE_STICKY before API 30.
         */
        STICKY_IMMERSIVE
    }
 }
