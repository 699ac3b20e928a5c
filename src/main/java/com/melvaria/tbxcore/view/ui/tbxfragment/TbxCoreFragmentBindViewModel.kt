package com.melvaria.tbxcore.view.ui.tbxfragment

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel

/**
 * The view model is created and observed in onCreate, and its observers are removed in onDestroy.
 */
abstract class TbxCoreFragmentBindViewModel<B : ViewDataBinding, VM : ViewModel> :
    TbxCoreFragmentWithBind<B>(), ITbxCoreFragmentWithViewModel<VM> {

    protected var viewModel: VM? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists, so observers cannot use viewLifecycleOwner here.
        viewModel = createViewModel().also { observeViewModel(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel?.let { removeObserveViewModel(it) }
    }
}
