/*
 * Defines the hooks a screen implements to react to an AsyncProcessStatus. Every hook defaults to
 * doing nothing, so implementers override only what they need. processAsyncResponse is the single
 * entry point that routes a status to those hooks.
 */
package com.melvaria.tbxcore.view.ui.util

import com.melvaria.tbxcore.viewmodel.helpers.AsyncProcessStatus
import com.melvaria.tbxcore.viewmodel.helpers.AsyncResultData

interface ITbxCoreUIAsyncResponse<T : AsyncResultData> {

    fun showLoading(show: Boolean) {

    }

    fun onAsyncProcessStatusLoading(isLoading: Boolean) {

    }

    fun onAsyncProcessStatusSuccess(data: T) {

    }

    fun onAsyncProcessStatusFailure(response: AsyncProcessStatus<T>) {

    }

    fun onAsyncProcessStatusNoConnection(response: AsyncProcessStatus<T>) {

    }

    fun processAsyncResponse(response: AsyncProcessStatus<T>) {
        // A status already flagged as used is ignored completely; this method only reads the flag
        // and never sets it.
        if (!response.wasUsed) {
            showLoading(response.isLoading)

            onAsyncProcessStatusLoading(response.isLoading)

            // Both loading hooks run on every status. Exactly one outcome hook follows, and only
            // once loading has finished: success receives just the data, while the other two
            // receive the whole status.
            if (response.isNotLoading) {
                if (response.isSuccess)
                    onAsyncProcessStatusSuccess(response.data)
                else if (response.isNoConnection)
                    onAsyncProcessStatusNoConnection(response)
                else
                    onAsyncProcessStatusFailure(response)
            }
        }
    }
}
