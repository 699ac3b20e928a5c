/*
 * Sets up runtime data from the launch extras and registers itself as the cast event listener for
 * as long as it lives. It puts a TbxPlayerFragment into a frame built in code. The fragment is
 * added only on a first start; after recreation the fragment manager restores it. Player and
 * provider errors both end the activity through finishWithError.
 */
package com.syremex.view.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.melvaria.tbxcore.managers.RuntimeDataManager
import com.melvaria.tbxcore.view.ui.activity.TbxCoreActivity
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.model.TbxPlayerEventError
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.model.TbxPlayerProviderError
import com.melvaria.tbxplayer.util.ITbxPlayerEventListener
import com.melvaria.tbxplayer.view.ui.TbxPlayerFragment
import com.syremex.helper.TbxCastEventListenerImpl

import org.json.JSONObject

/**
 * Full-screen player started by TbxPlayerModule.openSDKPlayerScreen: shows TbxPlayerFragment for the
 * "params" extra and, on a player or provider error, finishes with PLAYER_ERROR and an "error" extra
 * holding {"error": ..., "jsonError": ...} for the module to pass to JS.
 */
class PlayerActivity : TbxCoreActivity(), ITbxPlayerEventListener,
    TbxCastEventListenerImpl.ICastEventListener {

    /**
     * Set only on error; any other exit keeps the default result.
     */
    private val PLAYER_ERROR = 103

    override val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing versionName extra becomes an empty string.
        RuntimeDataManager.initialize(intent.getStringExtra("versionName").orEmpty(), application)
        TbxCastEventListenerImpl.setListener(this)
        // The frame carries the id the transaction targets, so a restored fragment finds its
        // container again.
        setContentView(FrameLayout(this).apply { id = R.id.player_container })

        if (savedInstanceState == null) {
            val params = intent.getSerializableExtra("params") as TbxPlayerParams
            // Passes this activity's class name to the fragment; castAvailable follows the content
            // params, not a separate extra.
            val playerFragment = TbxPlayerFragment.newInstance(
                params, PlayerActivity::class.java.name,
                goFullscreenOnLandscape = true,
                pictureInPictureAvailable = intent.getBooleanExtra("pictureInPicture", false),
                castAvailable = params.isCastable,
                isTablet = resources.getBoolean(R.bool.isTablet),
                colorAccent = intent.getStringExtra("colorPlayer").orEmpty()
            )
            supportFragmentManager.beginTransaction()
                .replace(R.id.player_container, playerFragment)
                .commit()
        }
    }

    override fun onPlayerError(error: TbxPlayerEventError) {
        finishWithError(error.name, null)
    }

    override fun onProviderError(error: TbxPlayerProviderError, jsonError: String?) {
        finishWithError(error.name, jsonError)
    }

    private fun finishWithError(error: String, jsonError: String?) {
        val result = JSONObject().put("error", error)
        // jsonError is left out when null or empty, so the result may hold only {"error": name}.
        if (!jsonError.isNullOrEmpty()) result.put("jsonError", jsonError)
        setResult(PLAYER_ERROR, Intent().putExtra("error", result.toString()))
        finish()
    }

    override fun onDestroy() {
        // Clears the listener set in onCreate so the shared holder no longer refers to this
        // finished activity.
        TbxCastEventListenerImpl.removeListener()
        super.onDestroy()
    }
}
