/*
 * Base view model for the player: it creates result data keyed by process id and maps failed
 * network responses to user-facing string resource ids.
 */
package com.melvaria.tbxplayer.viewmodel

import android.app.Application
import com.melvaria.tbxcore.http.NetworkResponse
import com.melvaria.tbxcore.viewmodel.helpers.AsyncResultData
import com.melvaria.tbxcore.viewmodel.helpers.TbxViewModelWithAsyncProcess
import com.melvaria.tbxplayer.manager.ResStringsManager
import com.melvaria.tbxplayer.manager.StrName

open class TbxPlayerViewModelWithAsyncProcess(app: Application): TbxViewModelWithAsyncProcess<AsyncResultData>(app) {

    override fun createResultData(processId: Int): AsyncResultData = AsyncResultData(processId = processId)

    /**
     * Forbidden gets its own message; parse errors, timeouts, network issues and no connection all
     * share the connection message; any other type falls back to the unknown-error string.
     */
    override fun <T> getStringResIdForConnectionFailure(response: NetworkResponse<T>): Int {
        return when(response.type) {
            NetworkResponse.ResponseType.FORBIDDEN -> ResStringsManager.getResId(StrName.ERROR_GENERAL_FORBIDDEN)
            NetworkResponse.ResponseType.JSON_PARSE_ERROR,
            NetworkResponse.ResponseType.SOCKET_CONNECTION_TIMEOUT,
            NetworkResponse.ResponseType.NETWORK_ISSUES,
            NetworkResponse.ResponseType.NO_CONNECTION  -> ResStringsManager.getResId(StrName.ERROR_GENERAL_CONNECTION_ISSUES)
            else -> ResStringsManager.getResId(StrName.ERROR_GENERAL_UNKNOWN)
        }
    }
}
