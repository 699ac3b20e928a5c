/*
 * Holds the outcome of a request: a ResponseType plus, at most, data, an ApiError, a redirect URL
 * or an error message, each null unless set. The companion factories choose the constructor and
 * the type, and the is... properties read that type back. createFromNetworkResponse copies a
 * response into another data type, so a caller can map a result without losing its status, error
 * or URL.
 */
package com.melvaria.tbxcore.http

import kotlin.collections.listOf

class NetworkResponse<T> {
    var errorMessage: String? = null
    /**
     * Starts as UNKNOWN, but every constructor overwrites it.
     */
    var type: ResponseType = ResponseType.UNKNOWN
    var error: ApiError? = null
    var responseData: T? = null
    var redirectUrl: String? = null

    enum class ResponseType {
        SUCCESS, FORBIDDEN, REDIRECT, ERROR, JSON_PARSE_ERROR, SOCKET_CONNECTION_TIMEOUT, NETWORK_ISSUES, NO_CONNECTION, UNKNOWN
    }

    constructor(
        status: ResponseType,
        error: ApiError?
    ) {
        type = status
        this.error = error
    }

    constructor(status: ResponseType, data: T) {
        type = status
        responseData = data
    }

    /**
     * createRedirect lands on this overload: because that factory's T is generic, a String
     * argument cannot match the data constructor, so responseData stays null.
     */
    constructor(status: ResponseType, url: String) {
        type = status
        redirectUrl = url
    }

    constructor(status: ResponseType) {
        type = status
    }

    val isSuccess: Boolean
        get() = type == ResponseType.SUCCESS

    val isForbidden: Boolean
        get() = type == ResponseType.FORBIDDEN

    val isNoConnection: Boolean
        get() = type == ResponseType.NO_CONNECTION

    val isNetworkIssues: Boolean
        get() = type == ResponseType.NETWORK_ISSUES

    val isRedirect: Boolean
        get() = type == ResponseType.REDIRECT

    val isError: Boolean
        get() = type == ResponseType.ERROR

    /**
     * True for ERROR, JSON_PARSE_ERROR and UNKNOWN. It is false for SUCCESS, FORBIDDEN, REDIRECT
     * and the three connection types; for example, a createTimeout result gives false.
     */
    val isNotNetworkError: Boolean
        get() = listOf(
            ResponseType.ERROR,
            ResponseType.JSON_PARSE_ERROR,
            ResponseType.UNKNOWN
        ).contains(type)

    companion object {

        fun <T> createSuccess(data: T): NetworkResponse<T> {
            return NetworkResponse<T>(ResponseType.SUCCESS, data)
        }

        fun <T> createForbidden(error: ApiError): NetworkResponse<T> {
            return NetworkResponse<T>(ResponseType.FORBIDDEN, error)
        }

        fun <T> createError(error: ApiError): NetworkResponse<T> {
            return NetworkResponse(ResponseType.ERROR, error)
        }

        fun <T> createRedirect(url: String): NetworkResponse<T> {
            return NetworkResponse(ResponseType.REDIRECT, url)
        }

        fun <T> createRedirectToNoWhere(): NetworkResponse<T> {
            // The type is REDIRECT but redirectUrl stays null, so isRedirect is true with no URL
            // to follow.
            return NetworkResponse<T>(ResponseType.REDIRECT)
        }

        fun <T> createTimeout(): NetworkResponse<T> {
            return NetworkResponse(ResponseType.SOCKET_CONNECTION_TIMEOUT)
        }

        fun <T> createNetworkIssues(): NetworkResponse<T> {
            return NetworkResponse(ResponseType.NETWORK_ISSUES)
        }

        fun <T> createNoConnection(): NetworkResponse<T> {
            return NetworkResponse(ResponseType.NO_CONNECTION)
        }

        fun <K, T> createFromNetworkResponse(
            networkResponse: NetworkResponse<K>,
            convert: (K) -> T?
        ): NetworkResponse<T> {
            // The type, message, error and URL are copied as they are. Data goes through convert
            // only when it is non-null, and a null from convert leaves responseData null even on
            // SUCCESS. For example, SUCCESS with data 5 and convert { it.toString() } gives
            // SUCCESS with "5".
            val response = NetworkResponse<T>(networkResponse.type)
            response.errorMessage = networkResponse.errorMessage
            response.error = networkResponse.error
            response.redirectUrl = networkResponse.redirectUrl
            response.responseData = networkResponse.responseData?.let(convert)
            return response
        }

        fun <T> createParseError(message: String): NetworkResponse<T> {
            // This is the only factory that sets errorMessage; error stays null.
            val response = NetworkResponse<T>(ResponseType.JSON_PARSE_ERROR)
            response.errorMessage = message
            return response
        }

    }

}
