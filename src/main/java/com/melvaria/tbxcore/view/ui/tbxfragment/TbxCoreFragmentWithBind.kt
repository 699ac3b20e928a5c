/*
 * Fragment base that builds its view from a data binding. The subclass's createBinding makes the
 * binding, with the view lifecycle owner, and its root becomes the fragment's view.
 */
package com.melvaria.tbxcore.view.ui.tbxfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding

abstract class TbxCoreFragmentWithBind<B : ViewDataBinding> : TbxCoreFragment(), ITbxCoreFragmentWithBind<B> {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createBinding(inflater, container, viewLifecycleOwner, savedInstanceState).root
}
