package com.melvaria.tbxcore.http

import com.melvaria.tbxcore.model.TbxNetParams
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import retrofit2.Retrofit

/**
 * Basisklasse für Request - Klassen von Backend APIs.
 *
 * Der Dispatcher für die entsprechenden Coroutine Methoden kann über [dispatcher] gesetzt werden.
 * Der Standard ist [Dispatchers.IO]
 *
 * Retrofit-Interface-Methoden können mit [ApiRequestBase.safeApiResult] eingefasst werden.
 */
open class ApiRequestBase {
    /**
     * Set this before starting calls. safeApiResult reads the dispatcher on every call.
     */
    var dispatcher: CoroutineDispatcher = Dispatchers.IO


    /**
     * The type must be reified so that C::class.java can be resolved, which is why this function
     * is inline.
     */
    protected inline fun <reified C> createRI(retrofit: Retrofit): C {
        return retrofit.create(C::class.java)
    }

    /**
     * Führt einen suspend Retrofit Aufruf über [ApiCall.safeApiResult] auf dem [dispatcher] aus.
     *
     * @param call as suspend
     */
    protected suspend fun <T> safeApiResult(retrofitInstance: Retrofit, call: suspend (Retrofit) -> T): NetworkResponse<T> =
            ApiCall.safeApiResult(retrofitInstance, dispatcher, call)

    /**
     * Erzeugt einen Retrofit Client aus jwt und baseUrl und ruft damit callBack auf.
     * Fehlt jwt oder baseUrl, wird ein Fehler mit [ApiError.UNITY_NO_TOKEN] geliefert.
     */
    protected inline fun <reified C, T> runUnityAuthBasedOrExternalCallBack(
        jwt: String? = null,
        baseUrl: String? = null,
        timeoutType: ApiConfig.TimeoutType = ApiConfig.TimeoutType.SHORT_TIMEOUT,
        callBack: (C, Retrofit) -> NetworkResponse<T>
    ): NetworkResponse<T> {
        // Blank strings are treated the same as null. No Retrofit client is built, and the
        // callback is never called.
        if (jwt.isNullOrBlank() || baseUrl.isNullOrBlank()) {
            return NetworkResponse.createError(ApiError.createWithErrorCode(
                ApiError.UNITY_NO_TOKEN))
        }
        // The service interface and the Retrofit instance are passed on together. The callback can
        // then build more services or run safeApiResult on the same client.
        val retrofitClient = ApiConfig.getClient(baseUrl, jwt, timeoutType).let {
            it.create(C::class.java) to it
        }
        return callBack(retrofitClient.first, retrofitClient.second)
    }

    /**
     * Erzeugt einen Retrofit Client aus jwt und baseUrl von netParams und ruft damit callBack auf.
     * Fehlt jwt oder baseUrl, wird ein Fehler mit [ApiError.UNITY_NO_TOKEN] geliefert.
     */
    protected inline fun <reified C, T> runTbxNetParamsCallback(
        netParams: TbxNetParams,
        timeoutType: ApiConfig.TimeoutType = ApiConfig.TimeoutType.SHORT_TIMEOUT,
        callBack: (C, Retrofit) -> NetworkResponse<T>
    ): NetworkResponse<T> {
        val jwt = netParams.jwt
        val baseUrl = netParams.baseUrl
        // The values are copied into locals so the null and blank check smart-casts them to
        // non-null for getClient.
        if (jwt.isNullOrBlank() || baseUrl.isNullOrBlank()) {
            return NetworkResponse.createError(ApiError.createWithErrorCode(
                ApiError.UNITY_NO_TOKEN))
        }
        // Both jwt and baseUrl are known to be non-blank here, so the client is always built with
        // a token.
        val retrofitClient = ApiConfig.getClient(baseUrl, jwt, timeoutType).let {
            it.create(C::class.java) to it
        }
        return callBack(retrofitClient.first, retrofitClient.second)

    }

}
