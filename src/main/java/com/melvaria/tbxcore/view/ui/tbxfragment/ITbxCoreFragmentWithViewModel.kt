/*
 * Hooks that a fragment implements to create, observe and stop observing its view model.
 */
package com.melvaria.tbxcore.view.ui.tbxfragment

interface ITbxCoreFragmentWithViewModel<VM> {

    fun createViewModel(): VM

    fun observeViewModel(viewModel: VM)

    fun removeObserveViewModel(viewModel: VM)
}
