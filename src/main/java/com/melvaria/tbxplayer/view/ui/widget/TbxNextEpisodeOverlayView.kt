/*
 * Inflates an overlay announcing the next episode, with a countdown text, an episode info line, a
 * thumbnail card and a close button. Setting remainingSeconds rewrites the countdown text.
 * setNextContent loads the thumbnail, sizes it by whether the chosen image is a poster, fills the
 * info line and colors the countdown. Tapping the card or the close button hides the overlay, then
 * reports onForcePlayNextEpisode or onClose to the one listener set by setListener.
 */
package com.melvaria.tbxplayer.view.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.melvaria.tbxcore.extension.setLayoutWidth
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxcore.model.content.Content
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.extension.textFromResString
import com.melvaria.tbxplayer.manager.ResStringsManager
import com.melvaria.tbxplayer.manager.StrName
import com.melvaria.tbxplayer.util.TbxPlayerUtils

class TbxNextEpisodeOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0 ): ConstraintLayout(context, attrs, defStyleAttr) {

    private var remainingSecondsText: TextView? = null
    private var episodeInfoText: TextView? = null
    private var nextImage: ImageView? = null

    private var listener: ITbxNextEpisodeOverlayViewListener? = null

    /**
     * The initial 1000 is never displayed, because the setter does not run for the property
     * initializer.
     */
    var remainingSeconds: Int = 1000
        set(value) {
            field = value
            remainingSecondsText?.text =
                ResStringsManager.getString(context, StrName.NEXT_EPISODE_SECONDS_REMAIN, value)

        }

    /**
     * Runs after the fields above are initialized, so the references found in initViews are not
     * overwritten.
     */
    init {
        initViews()
    }

    fun setListener(listener: ITbxNextEpisodeOverlayViewListener) {
        this.listener = listener
    }

    private fun initViews() {
        View.inflate(context, R.layout.tbx_next_episode_overlay, this)

        // During construction the view has no parent, so rootView is this view and the lookups
        // search the inflated layout. A missing optional id leaves its field null, and later ?.
        // calls skip it.
        val prefixText = rootView.findViewById<TextView?>(R.id.tbx_next_episode_time_remain_prefix)
        prefixText?.let {
            it.textFromResString(StrName.NEXT_EPISODE_SECONDS_REMAIN_PREFIX)
        }
        remainingSecondsText = rootView.findViewById(R.id.tbx_next_episode_remaining_seconds)
        episodeInfoText = rootView.findViewById(R.id.tbx_next_episode_episode_info)
        nextImage = rootView.findViewById(R.id.tbx_next_episode_image)

        val imageCard = rootView.findViewById<CardView?>(R.id.tbx_next_episode_image_layout)
        imageCard?.setOnClickListener{
            // The overlay hides itself before telling the listener, so a listener that wants it
            // shown again must restore visibility.
            visibility = GONE
            listener?.onForcePlayNextEpisode()
        }

        rootView.findViewById<ImageView>(R.id.tbx_next_episode_button_close).setOnClickListener {
            visibility = GONE
            listener?.onClose()
        }
    }

    private fun setImageSize(image: Image){
        val isPoster = image.isPoster()
        // getDimension returns pixels: 150sdp for a poster, 180sdp for any other image.
        val widthInPx = resources.getDimension(
            if(isPoster) R.dimen._150sdp else R.dimen._180sdp
        )
        nextImage?.setLayoutWidth(widthInPx)
    }

    fun setNextContent(nextContent: Content, colorTextTimeRemain: String) {
        nextImage?.let {
            // The helper returns the image it chose and a loader request. When it returns null,
            // the thumbnail is neither resized nor loaded.
            TbxPlayerUtils.setUpNextEpisodeViewImage(it, nextContent, true)?.let { pairResult ->
                setImageSize(pairResult.first)
                pairResult.second
                    .hideErrorPlaceholder(true)
                    .buildAndRun()
            }
        }
        episodeInfoText?.let {
            it.text = ResStringsManager.getString(context, StrName.NEXT_EPISODE_EPISODE_INFO, nextContent.season, nextContent.episode, nextContent.title)
        }
        remainingSecondsText?.let {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for text it cannot parse.
            it.setTextColor(Color.parseColor(colorTextTimeRemain))
        }
    }

    interface ITbxNextEpisodeOverlayViewListener {
        fun onForcePlayNextEpisode()
        fun onClose()
    }
}
