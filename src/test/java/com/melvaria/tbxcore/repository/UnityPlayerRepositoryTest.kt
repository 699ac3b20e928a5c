/*
 * Runs UnityPlayerRepository and the concurrence calls against the stub ContentBackend, which is
 * started before each test and stopped after it. The content id picks the backend's behaviour:
 * "movie" is entitled and playable, "movie-refused" is entitled but refused, and an unknown id
 * gets a 404. The playable test also chains a session, sending the token from nowplaying with the
 * stop call.
 */
package com.melvaria.tbxcore.repository

import com.melvaria.tbxcore.http.ApiRequestUnityTbxPlayer
import com.melvaria.tbxcore.model.TbxNetParams
import com.melvaria.tbxcore.model.UnityEnv
import com.melvaria.tbxcore.model.contenturl.Entitlement
import com.melvaria.tbxcore.model.unity.api.UnityConcurrenceRequest
import com.melvaria.tbxcore.model.unity.player.UnityGetEntitlementsRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.ContentBackend
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class UnityPlayerRepositoryTest {

    /**
     * An unsigned three-part token whose payload holds profile "profile-1", the same profile
     * netParams passes; each part is base64url without padding, as JWTs use.
     */
    private val jwt = "JWT " + listOf("""{"alg":"none"}""", """{"profile":"profile-1"}""")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"
    private val netParams = TbxNetParams(UnityEnv(UnityEnv.Type.DEV).url, jwt, "project-1", "player-1", "profile-1")

    @Before
    fun setUp() {
        ContentBackend.start()
    }

    @After
    fun tearDown() {
        ContentBackend.stop()
    }

    private fun getEntitlement(contentId: String) = runBlocking {
        UnityPlayerRepository.getEntitlementAndCanPlay(netParams, UnityGetEntitlementsRequest(contentId, null, null, null, false, true))
    }

    @Test
    fun playableContentGivesEntitlementAndConcurrenceSession() {
        val response = getEntitlement("movie")
        assertTrue(response.isSuccess)
        // canPlay is separate from isSuccess: a refused concurrence still gives a successful
        // response, as refusedConcurrenceCannotPlay shows.
        assertTrue(response.responseData!!.canPlay)
        assertEquals(Entitlement.DecodeType.MP4, response.responseData!!.contentUrl!!.entitlementList.single().decodeType)
        runBlocking {
            val nowPlaying = ApiRequestUnityTbxPlayer.postConcurrenceNowPlaying(netParams, "movie", UnityConcurrenceRequest("player-1", 2))
            assertEquals(true, nowPlaying.responseData?.success)
            // Stop carries the token that nowplaying returned, so it closes the session that was
            // just opened.
            val stop = ApiRequestUnityTbxPlayer.postConcurrenceStop(
                netParams, "movie", UnityConcurrenceRequest("player-1", 3, nowPlaying.responseData?.token)
            )
            assertEquals(true, stop.responseData?.success)
        }
    }

    @Test
    fun refusedConcurrenceCannotPlay() {
        val response = getEntitlement("movie-refused")
        assertTrue(response.isSuccess)
        assertFalse(response.responseData!!.canPlay)
    }

    @Test
    fun unknownContentIsAnError() {
        val response = getEntitlement("no-such-content")
        assertFalse(response.isSuccess)
        // The backend's 404 shows up as error.responseCode on a response that is not a success,
        // not as a thrown exception.
        assertEquals(404, response.error?.responseCode)
    }

    @Test
    fun hboManifestInfoCarriesTheManifestKeyId() {
        val response = runBlocking {
            UnityPlayerRepository.getHBOManifestInfo(ContentBackend.baseUrl + "hbo/auth/hbo-movie?operatorID=OP-1&countryID=AR")
        }
        assertTrue(response.isSuccess)
        // The skd field of the returned manifest must equal this exact key id string.
        assertEquals("8d4c2b1a-5e6f-4a7b-9c8d-0e1f2a3b4c5d", response.responseData?.manifest?.skd)
    }
}
