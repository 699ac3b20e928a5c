package com.melvaria.tbxplayer.view.ui

import android.os.Bundle
import com.melvaria.tbxcore.view.ui.tbxfragment.TbxCoreFragmentWithBind
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.databinding.FragmentEmbeddedplayerBinding

class TbxEmbeddedPlayerFragment : TbxCoreFragmentWithBind<FragmentEmbeddedplayerBinding>() {

    private lateinit var _html : String

    /**
     * The HTML is edited as plain text, so any quoted width or height value anywhere in it is
     * rewritten, including text content.
     */
    private fun fitHtmlToViewport() {
        // A full document only gets zero margins on its body; a fragment is wrapped in a new html
        // and body first.
        if (_html.contains("<html"))
            _html = _html.replace("<body", "<body style=\"margin: 0; padding: 0\"")
        else _html = "<html><body style=\"margin: 0; padding: 0\">${_html}</body></html>"
        // A quoted value is replaced, e.g. width="640" becomes width="100%".
        _html = _html.replace(Regex("width=\"[^\"]*\""), "width=\"100%\"")
        _html = _html.replace(Regex("height=\"[^\"]*\""), "height=\"100%\"")
    }

    override fun bindContent(binding: FragmentEmbeddedplayerBinding) {
        binding.html = _html
    }

    override fun getLayoutId() = R.layout.fragment_embeddedplayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument yields an empty string, which is then wrapped as an empty page.
        _html = arguments?.getString("html", "") ?: ""
        fitHtmlToViewport()
    }

    companion object {

        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @param html a String with html to load.
         * @return A new instance of fragment TbxEmbeddedPlayerFragment.
         */
        fun newInstance(html: String) =
            TbxEmbeddedPlayerFragment().apply {
                arguments = Bundle().apply {
                    putString("html", html)
                }
            }
    }
}
