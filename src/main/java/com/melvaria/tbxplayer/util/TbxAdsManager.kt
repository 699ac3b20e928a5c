/*
 * Plays IMA ads alongside an ExoPlayer content player. Setting adTagURL either requests ads or
 * tears them down. When the loader delivers an AdsManager, its cue points are marked on the seek
 * bar and its events switch between ad and content playback. The adActive flag, set only through
 * setAdActive, is shared by the content progress provider and by pause and resume. The loader is
 * built in init, so it exists before any request can be made.
 */
package com.melvaria.tbxplayer.util

import android.view.View
import android.view.ViewGroup
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.android.exoplayer2.Player
import com.orhanobut.logger.Logger
import com.melvaria.tbxplayer.view.ui.widget.TbxSeekBarExo

class TbxAdsManager(private val _player : Player,
                    private val _adUiContainer : ViewGroup,
                    private val _tbxSeekBar : TbxSeekBarExo) :
    AdEvent.AdEventListener, AdErrorEvent.AdErrorListener
{
    // A non-null value starts a new request, and setting the same value again requests again; null
    // releases the ad player and manager through finish.
    var adTagURL: String? = null
        set(value) {
            field = value
            if (value != null)
            {
                requestAds(value)
            }
            else
                finish()
        }

    // Assigned in init, so every method after construction can use it.
    private lateinit var _adsLoader: AdsLoader
    private var adsManager: AdsManager? = null
    private var adActive = false
    private var _adDisplayContainer: AdDisplayContainer? = null

    private var sdkSettings : ImaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings()
    private val _sdkFactory = ImaSdkFactory.getInstance()

    init {
        initAdsLoader()
    }

    private fun initAdsLoader() {
        // The SDK-owned player renders ads inside _adUiContainer, the same view that setAdActive
        // shows and hides.
        _adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(_adUiContainer, ImaSdkFactory.createSdkOwnedPlayer(_adUiContainer.context, _adUiContainer))
        _adsLoader = _sdkFactory.createAdsLoader(_adUiContainer.context, sdkSettings, _adDisplayContainer)
        _adsLoader.addAdErrorListener(this)
        // Each loaded response replaces adsManager; listeners are attached before init() is called
        // on it.
        _adsLoader.addAdsLoadedListener {
            adsManager = it.adsManager.apply {
                addAdErrorListener(this@TbxAdsManager)
                addAdEventListener(this@TbxAdsManager)
                init()
                // Example: cue points [0.0, 30.0] become times [0, 30000] with both flags true.
                val cuePointsList = this.adCuePoints
                var i = 0
                val timeArray = LongArray(cuePointsList.size) {0L}
                val typeArray = BooleanArray(cuePointsList.size) {false}
                // Cue points come in seconds, the seek bar expects milliseconds
                cuePointsList.forEach()
                {
                    timeArray[i] = (it * 1000).toLong()
                    typeArray[i] = true
                    ++i
                }
                // The two arrays are parallel and have the same length as the count passed with
                // them.
                _tbxSeekBar.initialize(timeArray, typeArray, cuePointsList.size)
            }
        }
    }

    private fun requestAds(adsResponse: String) {

        // Create ad request
        val request = _sdkFactory.createAdsRequest()
        request.adsResponse = adsResponse
        // Ads do not start on their own; onAdEvent calls start() when LOADED arrives.
        request.setAdWillAutoPlay(false)
        // Report content progress only while no ad is showing
        request.contentProgressProvider = ContentProgressProvider {
            // ExoPlayer reports an unknown duration as a negative value, so duration <= 0 also
            // covers content that is not yet prepared.
            if (adActive || _player.duration <= 0) {
                VideoProgressUpdate.VIDEO_TIME_NOT_READY
            } else {
                VideoProgressUpdate(_player.currentPosition, _player.duration)
            }
        }

        _adsLoader.requestAds(request)
    }

    // The flag decides whether content progress is reported and whether pause and resume reach the
    // ad manager; the container is visible only while an ad is active.
    fun setAdActive(active: Boolean) {
        adActive = active
        _adUiContainer.visibility = if (active) View.VISIBLE else View.GONE
    }

    // Implement AdErrorListener
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        // On any error the SDK-owned player is released, the ad container is hidden and content
        // resumes, so playback is not left paused behind an ad.
        _adDisplayContainer?.player?.release()
        // Cleared so that a later finish does not release the same player again.
        _adDisplayContainer = null
        setAdActive(false)
        _player.playWhenReady = true
    }

    // Implement AdEventListener
    override fun onAdEvent(adEvent: AdEvent) {
        when (adEvent.type) {
            // Does nothing if no manager has been delivered yet.
            AdEvent.AdEventType.LOADED -> adsManager?.let { adManager ->
                adManager.start()
                val cuePoints = adManager.adCuePoints
                Logger.d("$cuePoints ")
            }
            // Content is paused for the whole time the ad is on screen.
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                    setAdActive(true)
                    _player.playWhenReady = false
            }
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                // Notify showing ads completed (resume content, remove overlays)
                setAdActive(false)
                _player.playWhenReady = true
            }
            // After this, pause and resume do nothing, because adsManager is null.
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                setAdActive(false)
                adsManager?.destroy()
                adsManager = null
            }
            else -> {}
        }
    }

    // Does not reset adActive or the container's visibility.
    fun finish()
    {
        _adDisplayContainer?.player?.release()
        _adDisplayContainer = null
        adsManager?.destroy()
        adsManager = null
    }

    fun pause() {
        if (adActive) {
            adsManager?.pause()
        }
    }

    fun resume() {
        if (adActive) {
            adsManager?.resume()
        }
    }

    // Tells the loader that content has ended, so post-roll ads can be played.
    fun informVideoComplete()
    {
        _adsLoader.contentComplete()
    }
}
