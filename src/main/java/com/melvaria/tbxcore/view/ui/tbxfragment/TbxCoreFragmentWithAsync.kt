/*
 * Fills the parent's observe and remove hooks so that asyncProcessStatus values reach
 * processAsyncResponse. The fragment itself, not its view lifecycle, is the LiveData owner, so
 * observation lasts until the fragment is destroyed. Loading starts hide the keyboard.
 */
package com.melvaria.tbxcore.view.ui.tbxfragment

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.melvaria.tbxcore.view.ui.util.ITbxCoreUIAsyncResponse
import com.melvaria.tbxcore.viewmodel.helpers.AsyncResultData
import com.melvaria.tbxcore.viewmodel.helpers.TbxViewModelWithAsyncProcess

/**
 * Fragment base
 * Observes the async process status of its view model and processes each response.
 */
abstract class TbxCoreFragmentWithAsync<B : ViewDataBinding, VM : TbxViewModelWithAsyncProcess<AsyncResultData>> :
    TbxCoreFragmentBindViewModel<B, VM>(), ITbxCoreUIAsyncResponse<AsyncResultData> {

    override fun observeViewModel(viewModel: VM) {
        viewModel.asyncProcessStatus.observe(this, Observer {
            processAsyncResponse(it)
        })
    }

    override fun removeObserveViewModel(viewModel: VM) {
        viewModel.asyncProcessStatus.removeObservers(this)
    }

    override fun onAsyncProcessStatusLoading(isLoading: Boolean) {
        if(isLoading){
            hideKeyboard() // Hide keyboard while a process is loading
        }
    }

    override fun showLoading(show: Boolean) {
        // The interface's default runs first, then the parent class's showLoading.
        super<ITbxCoreUIAsyncResponse>.showLoading(show)
        super<TbxCoreFragmentBindViewModel>.showLoading(show)
    }
}
