/*
 * Finishes wiring the fragment to the player service once its binder arrives. It gives the
 * fragment the service's ExoPlayer and view model and syncs the player params one way or the
 * other. It then attaches the views, starts playback if autoPlay is set, and registers the
 * fragment and its outside listeners for events and tracking. The binder is kept so
 * removeListeners can later unregister those same listeners. removeListeners must run before
 * unbinding, while the binder is still set.
 */
package com.melvaria.tbxplayer.view.ui

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.melvaria.tbxcore.util.KotlinMagic
import com.melvaria.tbxplayer.service.TbxBasePlayerService

class PlayerServiceConnection(
    private val fragment: TbxBasePlayerFragment<TbxPlayerControls>
) : ServiceConnection {
    /**
     * Non-null only between a matching connect and removeListeners; other binder types never set
     * it.
     */
    private var binder: TbxBasePlayerService.VideoServiceBinder? = null

    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
        // Other binder types are ignored.
        if (iBinder is TbxBasePlayerService.VideoServiceBinder) {
            binder = iBinder
            fragment.serviceBound = true
            val playerView = fragment.binding.playerView
            playerView.player = iBinder.getExoPlayerInstance()
            fragment.serviceViewModel = iBinder.getServiceViewModel()

            // Params the fragment was given win and are pushed into the service. With none, the
            // fragment adopts whatever the running service already holds and switches its controls
            // to radio mode.
            if (fragment.mViewModel.tbxPlayerParams.value != null) {
                fragment.serviceViewModel?.tbxPlayerParams = fragment.mViewModel.tbxPlayerParams.value
            } else {
                /**
                 * Is audio mode if no tbxPLayerParams are sent to the fragment
                 */
                fragment.mViewModel.tbxPlayerParams.value = fragment.serviceViewModel?.tbxPlayerParams
                fragment.tbxPlayerControls?.setRadioMode(true)
                fragment.showControls()
            }

            KotlinMagic.letIfNotNull(
                fragment.binding.FragmentPlayerRootContainer,
                playerView,
                fragment.binding.adUiContainer,
                fragment.tbxPlayerControls
            ) { container, playerV, adContainer, controls ->
                iBinder.attachPlayerViews(container, playerV, adContainer, controls)
            }

            // autoPlay takes the same path as the user tapping the first play button.
            fragment.playerParams?.let { params ->
                if (params.autoPlay) {
                    fragment.mViewModel.onFirstPlayLoaderButtonClicked()
                }
            }

            // Listeners
            fragment.listener?.let { listener ->
                iBinder.addListener(listener)
            }

            iBinder.addListener(fragment)

            fragment.listenerTracking?.let { tracker ->
                iBinder.addListenerTracking(tracker)
            }

            iBinder.addListenerTracking(fragment)
        }
    }

    /**
     * Takes the listeners added above off the service, before the fragment unbinds.
     */
    fun removeListeners() {
        // Removes exactly the four listeners added on connect. If the fragment's listener fields
        // were reassigned since then, other objects are removed instead.
        binder?.apply {
            fragment.listener?.let { removeListener(it) }
            removeListener(fragment)
            fragment.listenerTracking?.let { removeListenerTracking(it) }
            removeListenerTracking(fragment)
        }
        // Clearing the binder makes a second call a no-op.
        binder = null
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
        // Only the flag is reset; the binder and the registered listeners are left as they are.
        fragment.serviceBound = false
    }
}
