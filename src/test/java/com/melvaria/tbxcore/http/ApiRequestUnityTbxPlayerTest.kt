/*
 * Checks that postConcurrenceNowPlaying turns each outcome of a concurrence call into the matching
 * NetworkResponse flag: a 200 body, a 403 error body, a refused connection and an empty JWT. A
 * local HttpServer on a free loopback port answers under /unity-dev/concurrence/ and records the
 * Authorization header of every request it gets. All four calls run in order in one test because
 * the header list is shared, and the last assertion counts requests across all of them.
 */
package com.melvaria.tbxcore.http

import com.melvaria.tbxcore.model.TbxNetParams
import com.melvaria.tbxcore.model.unity.api.UnityConcurrenceRequest
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * Concurrence calls through ApiCall.safeApiResult against a local server: each outcome becomes the
 * matching NetworkResponse.
 */
class ApiRequestUnityTbxPlayerTest {

    /**
     * Filled by the server's handler as requests arrive and read by the test after each blocking
     * call has returned.
     */
    private val seenAuthorization = mutableListOf<String?>()
    /**
     * Port 0 lets the system pick a free port, which baseUrl reads back; each test instance starts
     * its own server here, and stopServer stops it.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/unity-dev/concurrence/") { exchange ->
            seenAuthorization.add(exchange.requestHeaders.getFirst("Authorization"))
            // Only a path containing "/denied/" gets the 403 error body, so contentId "denied" is
            // the one that produces it.
            val forbidden = exchange.requestURI.path.contains("/denied/")
            val body = if (forbidden) """{"code":"CP-037","message":"expired"}""" else """{"token":"session-2","success":true}"""
            // The content length is body.length, which matches the byte count only because both
            // bodies are ASCII.
            exchange.sendResponseHeaders(if (forbidden) 403 else 200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}/unity-dev/"
    private val request = UnityConcurrenceRequest("player-1", 12, "session-1")

    @After
    fun stopServer() = server.stop(0)

    private fun nowPlaying(params: TbxNetParams, contentId: String) =
        runBlocking { ApiRequestUnityTbxPlayer.postConcurrenceNowPlaying(params, contentId, request) }

    @Test
    fun outcomesMapToNetworkResponses() {
        val params = TbxNetParams(baseUrl, "JWT token-1", "project", "player-1", null)

        val success = nowPlaying(params, "content-1")
        assertTrue(success.isSuccess)
        assertEquals("session-2", success.responseData?.token)
        assertEquals(listOf<String?>("JWT token-1"), seenAuthorization)

        val forbidden = nowPlaying(params, "denied")
        assertTrue(forbidden.isForbidden)
        assertEquals("CP-037", forbidden.error?.errorCode)
        assertEquals(403, forbidden.error?.responseCode)

        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connection is refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val unreachable = nowPlaying(params.copy(baseUrl = "http://127.0.0.1:$closedPort/unity-dev/"), "content-1")
        assertTrue(unreachable.isNoConnection)

        // With an empty jwt the call must fail without sending anything: a count of 2 means only
        // the success and 403 calls reached this server.
        val noToken = nowPlaying(params.copy(jwt = ""), "content-1")
        assertTrue(noToken.isError)
        assertEquals(ApiError.UNITY_NO_TOKEN, noToken.error?.errorCode)
        assertNull(noToken.responseData)
        assertEquals(2, seenAuthorization.size)
    }
}
