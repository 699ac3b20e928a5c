/*
 * Creates Retrofit clients that differ only in timeout, body converter and whether a token is
 * attached, and each call builds a new OkHttp client. getClient parses JSON with Gson and adds the
 * token. getExternalClient parses JSON without a token, and getExternalXmlClient returns bodies as
 * plain text.
 */
package com.melvaria.tbxcore.http

import com.melvaria.tbxcore.managers.RuntimeDataManager
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit clients: every request carries the app's User-Agent, and the Unity client
 * also the jwt as its Authorization header, sent as given.
 */
object ApiConfig {

    /**
     * The same number of seconds is set for connect, read and write, so a whole request can take
     * longer than it.
     */
    enum class TimeoutType(val seconds: Long) {
        SHORT_TIMEOUT(15),
        LONG_TIMEOUT(30)
    }

    fun getClient(baseUrl: String, token: String, timeoutType: TimeoutType): Retrofit =
        build(baseUrl, token, timeoutType, GsonConverterFactory.create())

    fun getExternalClient(baseUrl: String, timeoutType: TimeoutType): Retrofit =
        build(baseUrl, null, timeoutType, GsonConverterFactory.create())

    /**
     * The body comes back as the raw String.
     */
    fun getExternalXmlClient(baseUrl: String, timeoutType: TimeoutType): Retrofit =
        build(baseUrl, null, timeoutType, ScalarsConverterFactory.create())

    private fun build(baseUrl: String, token: String?, timeoutType: TimeoutType, converter: Converter.Factory): Retrofit {
        // RuntimeDataManager.userAgent is read inside the interceptor, so each request gets the
        // value current when it is sent.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(timeoutType.seconds, TimeUnit.SECONDS)
            .readTimeout(timeoutType.seconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutType.seconds, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder().header("User-Agent", RuntimeDataManager.userAgent)
                // Only clients built with a token add this header, and header() replaces any value
                // the request already had.
                token?.let { request.header("Authorization", it) }
                chain.proceed(request.build())
            }
            .build()
        // Retrofit throws when the base URL's path does not end in a slash, and relative paths
        // such as contents/{contentId}/url are resolved against it.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(converter)
            .build()
    }
}
