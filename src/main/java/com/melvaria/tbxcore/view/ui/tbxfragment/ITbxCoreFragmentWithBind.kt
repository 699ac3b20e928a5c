/*
 * Fragment contract for inflating a data-bound layout from getLayoutId and handing the binding to
 * bindContent before it is returned.
 */
package com.melvaria.tbxcore.view.ui.tbxfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner

interface ITbxCoreFragmentWithBind<B : ViewDataBinding> {

    fun getLayoutId(): Int

    fun bindContent(binding: B)

    fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        lifecycleOwner: LifecycleOwner,
        savedInstanceState: Bundle?
    ): B {
        // The lifecycle owner is set before bindContent so that LiveData bound in the layout is
        // observed from the start. Passing false for attachment leaves adding the root to the
        // caller.
        return DataBindingUtil.inflate<B>(
            inflater, getLayoutId(), container, false
        ).also { binding ->
            binding.lifecycleOwner = lifecycleOwner
            bindContent(binding)
        }
    }
}
