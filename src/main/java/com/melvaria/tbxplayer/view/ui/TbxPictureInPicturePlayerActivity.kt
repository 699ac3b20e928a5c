/*
 * Shows the player fragment in a window that turns into picture-in-picture the first time it
 * resumes, and tells the fragment about every change of that mode. A fragment already restored
 * after recreation is reused, so a second one is not added.
 */
package com.melvaria.tbxplayer.view.ui

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import com.melvaria.tbxcore.view.ui.activity.TbxCoreActivity
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.databinding.ActivityPlayerBinding

/**
 * Picture-in-picture screen for the playback already running in the player service: its player
 * fragment gets no params, so it takes the service's current ones.
 */
class TbxPictureInPicturePlayerActivity : TbxCoreActivity() {

    private lateinit var binding: ActivityPlayerBinding
    private lateinit var playerFragment: TbxPlayerFragment
    /**
     * Not saved in the instance state, so an activity rebuilt after a configuration change asks
     * again.
     */
    private var pictureInPictureRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_player)
        // After recreation the fragment manager has already restored the fragment, so only a first
        // start adds one.
        playerFragment = supportFragmentManager.findFragmentById(R.id.activity_player_content) as? TbxPlayerFragment
            ?: TbxPlayerFragment.newInstance(null, null).also {
                supportFragmentManager.beginTransaction().add(R.id.activity_player_content, it).commit()
            }
    }

    // The window shrinks to picture-in-picture once, when the screen first shows.
    override fun onResume() {
        super.onResume()
        if (!pictureInPictureRequested) {
            pictureInPictureRequested = true
            // Default params leave the aspect ratio and actions to the system.
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Both entering and leaving the mode reach the fragment.
        playerFragment.pictureInPictureMode(isInPictureInPictureMode)
    }

    override fun showLoading(show: Boolean) {
        // Uses this layout's progress container for the core activity's loading display; GONE also
        // frees its space.
        binding.activityPlayerContentProgressbarContainer.visibility = if (show) View.VISIBLE else View.GONE
    }
}
