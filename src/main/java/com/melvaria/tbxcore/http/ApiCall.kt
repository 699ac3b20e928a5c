package com.melvaria.tbxcore.http

import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Retrofit
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ApiCall {

    /**
     * Runs the call on the dispatcher and turns its result, or what it throws, into a
     * NetworkResponse. Cancellation and programming errors are thrown on.
     */
    suspend fun <T> safeApiResult(
        retrofit: Retrofit,
        dispatcher: CoroutineDispatcher,
        call: suspend (Retrofit) -> T
    ): NetworkResponse<T> = withContext(dispatcher) {
        try {
            NetworkResponse.createSuccess(call(retrofit))
        } catch (e: Exception) {
            // Order matters: MalformedJsonException, SocketTimeoutException, UnknownHostException
            // and ConnectException are all IOExceptions, so they must come before the IOException
            // branch.
            when (e) {
                is HttpException -> httpError(retrofit, e)
                is JsonParseException, is MalformedJsonException -> NetworkResponse.createParseError(e.message.orEmpty())
                is SocketTimeoutException -> NetworkResponse.createTimeout()
                is UnknownHostException, is ConnectException -> NetworkResponse.createNoConnection()
                is IOException -> NetworkResponse.createNetworkIssues()
                else -> throw e
            }
        }
    }

    /**
     * The error body is read as an ApiError when the client's converter can read it; otherwise
     * only the response code is kept.
     */
    private fun <T> httpError(retrofit: Retrofit, exception: HttpException): NetworkResponse<T> {
        val error = exception.response()?.errorBody()?.let { body ->
            runCatching {
                // A body that does not convert leaves an empty ApiError rather than failing the
                // call.
                retrofit.responseBodyConverter<ApiError>(ApiError::class.java, arrayOf()).convert(body)
            }.getOrNull()
        } ?: ApiError()
        // Set even on an empty ApiError, so callers always see the code.
        error.responseCode = exception.code()
        // 403 gets its own type so callers can tell forbidden from other errors.
        return if (exception.code() == HttpURLConnection.HTTP_FORBIDDEN) NetworkResponse.createForbidden(error)
        else NetworkResponse.createError(error)
    }
}
