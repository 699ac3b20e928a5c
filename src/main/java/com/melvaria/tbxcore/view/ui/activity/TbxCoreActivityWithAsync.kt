/*
 * Activity base that creates its view model in onCreate and observes its asyncProcessStatus with
 * the activity as lifecycle owner. Each emitted value goes to processAsyncResponse, and observers
 * are removed in onDestroy.
 */
package com.melvaria.tbxcore.view.ui.activity

import android.os.Bundle
import androidx.lifecycle.Observer
import com.melvaria.tbxcore.view.ui.util.ITbxCoreUIAsyncResponse
import com.melvaria.tbxcore.viewmodel.helpers.AsyncResultData
import com.melvaria.tbxcore.viewmodel.helpers.TbxViewModelWithAsyncProcess

abstract class TbxCoreActivityWithAsync<VM : TbxViewModelWithAsyncProcess<AsyncResultData>> :
    TbxCoreActivity(), ITbxCoreUIAsyncResponse<AsyncResultData> {

    protected var viewModel: VM? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The nullable field allows onDestroy to skip removing observers if no view model was
        // stored.
        viewModel = createViewModel().also { viewModel ->
            viewModel?.let { observeViewModel(viewModel) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel?.let { removeObserveViewModel(it) }
    }

    open fun observeViewModel(viewModel: VM){
        viewModel.asyncProcessStatus.observe(this, Observer {
            processAsyncResponse(it)
        })
    }

    open fun removeObserveViewModel(viewModel: VM){
        viewModel.asyncProcessStatus.removeObservers(this)
    }

    override fun onAsyncProcessStatusLoading(isLoading: Boolean) {
        if(isLoading){
            hideKeyboard() // Hide keyboard while a process is loading
        }
    }

    override fun showLoading(show: Boolean) {
        // The interface's default runs first, then TbxCoreActivity's version, so both react to
        // every loading change.
        super<ITbxCoreUIAsyncResponse>.showLoading(show)
        super<TbxCoreActivity>.showLoading(show)
    }

    /**
     * Success is a no-op by default, so subclasses override this to use the result.
     */
    override fun onAsyncProcessStatusSuccess(data: AsyncResultData) {}

    /**
     * Creates the view model observed from onCreate until onDestroy
     */
    abstract fun createViewModel(): VM
}
