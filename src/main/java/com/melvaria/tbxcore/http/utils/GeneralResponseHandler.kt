package com.melvaria.tbxcore.http.utils

import com.melvaria.tbxcore.http.NetworkResponse

object GeneralResponseHandler {

    /**
     * Success and server errors go to their callbacks; no connection goes to onNoConnection; any
     * other failure (forbidden, timeout, network, parse) goes to onError with the message that
     * connectionFailureResId gives for it.
     */
    fun <T> handleSimpleResponse(
        response: NetworkResponse<T>,
        success: (response: NetworkResponse<T>) -> Unit,
        failure: (response: NetworkResponse<T>) -> Unit,
        onError: (errorCode: Int) -> Unit,
        onNoConnection: () -> Unit,
        connectionFailureResId: (response: NetworkResponse<T>) -> Int
    ) {
        // connectionFailureResId is called only in the else branch, so it never sees success,
        // error or no-connection responses.
        when (response.type) {
            NetworkResponse.ResponseType.SUCCESS -> success(response)
            NetworkResponse.ResponseType.ERROR -> failure(response)
            // onNoConnection gets no message id.
            NetworkResponse.ResponseType.NO_CONNECTION -> onNoConnection()
            else -> onError(connectionFailureResId(response))
        }
    }
}
