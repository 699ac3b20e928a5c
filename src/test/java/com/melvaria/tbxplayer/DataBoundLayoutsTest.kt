/*
 * Inflates the player module's data-bound layouts under Robolectric and runs two binding adapters
 * and the mobile controls on real views. The first test uses reflection over each generated
 * binding's public fields to require that every View field was found in its layout. The last test
 * inflates the fragment layout and checks that the MINIMALIST profile collapses the next button
 * and the progress bar to zero width.
 */
package com.melvaria.tbxplayer

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.view.ContextThemeWrapper
import com.melvaria.tbxcore.extension.loadImageGoneIfEmpty
import com.melvaria.tbxcore.extension.videoViewAutoPlayUrl
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxplayer.databinding.ActivityCastControlsBinding
import com.melvaria.tbxplayer.databinding.ActivityPlayerBinding
import com.melvaria.tbxplayer.databinding.DialogLangSelectorBinding
import com.melvaria.tbxplayer.databinding.FragmentEmbeddedplayerBinding
import com.melvaria.tbxplayer.databinding.FragmentTbxplayerBinding
import com.melvaria.tbxplayer.databinding.TbxplayerZappingItemBinding
import com.melvaria.tbxplayer.model.TbxPlayerParams.PlayerProfile
import com.melvaria.tbxplayer.view.ui.TbxPlayerControlsMobile
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataBoundLayoutsTest {

    /**
     * Layouts are inflated through an AppCompat NoActionBar theme wrapped around the application
     * context.
     */
    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_NoActionBar))

    @Test
    fun eachLayoutInflatesThroughItsBindingWithEveryViewFound() {
        listOf(
            ActivityCastControlsBinding.inflate(inflater),
            ActivityPlayerBinding.inflate(inflater),
            DialogLangSelectorBinding.inflate(inflater),
            FragmentEmbeddedplayerBinding.inflate(inflater),
            FragmentTbxplayerBinding.inflate(inflater),
            TbxplayerZappingItemBinding.inflate(inflater)
        ).forEach { binding ->
            assertNotNull(binding)
            // Only public fields whose type is a View subclass are checked, and the failure
            // message names the binding class and field.
            binding!!.javaClass.fields.filter { View::class.java.isAssignableFrom(it.type) }.forEach {
                assertNotNull("${binding.javaClass.simpleName}.${it.name}", it.get(binding))
            }
        }
    }

    @Test
    fun bindingAdaptersIgnoreAMissingValueAndShowALaterImage() {
        // A null url must be accepted without throwing; the test makes no other assertion about
        // it.
        VideoView(inflater.context).videoViewAutoPlayUrl(null)
        // Registers PicassoProvider so that Picasso has a context before loadImageGoneIfEmpty
        // loads an image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val image = ImageView(inflater.context)
        // Null comes first and an image second, so the later call must leave the view VISIBLE
        // after the empty value.
        image.loadImageGoneIfEmpty(null)
        image.loadImageGoneIfEmpty(Image("file:///thumb.png", null))
        assertEquals(View.VISIBLE, image.visibility)
    }

    @Test
    fun playerControllerHoldsTheViewsTheMinimalistProfileCollapses() {
        val root = FragmentTbxplayerBinding.inflate(inflater)!!.root
        // The controls are built on the inflated root, so they find their views by id inside it.
        TbxPlayerControlsMobile(root.context, root).apply {
            updatePlayerControls(PlayerProfile.MINIMALIST)
            setLiveMode(true, false, PlayerProfile.MINIMALIST, false)
        }
        // A width of 0 keeps the view in the layout while taking up no space.
        assertEquals(0, root.findViewById<View>(R.id.exo_next).layoutParams.width)
        assertEquals(0, root.findViewById<View>(R.id.exo_progress).layoutParams.width)
    }
}
