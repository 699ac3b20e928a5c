/*
 * Base view model that turns network responses into AsyncProcessStatus values published through
 * asyncProcessStatus. Subclasses provide the result data for each process id and the message
 * resource for connection failures.
 */
package com.melvaria.tbxcore.viewmodel.helpers

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.melvaria.tbxcore.http.NetworkResponse
import com.melvaria.tbxcore.http.utils.GeneralResponseHandler

abstract class TbxViewModelWithAsyncProcess<T : AsyncResultData>(app: Application) : AndroidViewModel(app) {

    var app = app
    var asyncProcessStatus = MutableLiveData<AsyncProcessStatus<T>>()

    // Returns the string resource id to be shown to the user on a connection failure
    abstract fun <T> getStringResIdForConnectionFailure(response: NetworkResponse<T>): Int

    abstract fun createResultData(processId: Int): T

    /**
     * The function's own T is separate from the class's T, so the response body type does not
     * depend on the result data type. Success and failure are passed straight through to
     * GeneralResponseHandler and post no status here. Only the error-code and no-connection
     * callbacks write asyncProcessStatus, and they do so through LiveData.setValue, which must run
     * on the main thread.
     */
    fun <T> handleAsyncSimpleResponse(
            response: NetworkResponse<T>,
            processId: Int,
            success: ((response: NetworkResponse<T>) -> Unit),
            failure: ((response: NetworkResponse<T>) -> Unit)
    ) {
        GeneralResponseHandler.handleSimpleResponse(response, success, failure,
                { errorCode ->
                    asyncProcessStatus.value =
                            AsyncProcessStatus.createFailure(errorCode, createResultData(processId))
                },
                {
                    asyncProcessStatus.value = AsyncProcessStatus.createNoConnection()
                },
                { getStringResIdForConnectionFailure(it) })
    }
}
