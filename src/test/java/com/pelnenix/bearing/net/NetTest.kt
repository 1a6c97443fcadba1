/*
 * Calls the backend from StandIns through CompassHttpClient and reads the answers as a coroutine
 * flow. It also checks which host patterns CertificateTransparencyUtil returns for an environment
 * name.
 */
package com.pelnenix.bearing.net

import com.pelnenix.bearing.R
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.net.httpclient.CertificateTransparencyUtil
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpRequestException
import com.pelnenix.bearing.net.httpclient.asFlow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class NetTest {
    @Before
    fun setUp() = StandIns.use()

    /**
     * Builds the full URL from the backend's base URL; both other arguments are null here.
     */
    private fun get(path: String) = CompassHttpClient.getInstance().get(StandIns.backend.baseUrl() + path, null, null)

    @Test
    fun gzippedAnswerIsReadThroughTheFlow() {
        // The app asks for gzip and the stand-in packs its JSON answers.
        val json = runBlocking { get("api/client/v2/event_directory?window=current").asFlow().first() }
        // The unpacked body parses as JSON whose first event is the harbor event.
        assertEquals("ev-harbor", json.getJSONArray("events").getJSONObject(0).getString("oid"))
        try {
            // Collected again after the first failure, the flow still throws the request's error.
            runBlocking { get("api/client/v3/nothing").asFlow().retry(1).first() }
            fail()
        } catch (e: HttpRequestException) {
            // The thrown error keeps the failure it came from as its cause.
            assertNotNull(e.cause)
        }
    }

    @Test
    fun certificateTransparencyHostsFollowTheEnvironment() {
        // The environment configured in the app's resources must give the main host pattern and
        // the CDN one.
        val env = RuntimeEnvironment.getApplication().getString(R.string.cc_environment)
        assertEquals(listOf("*.pelnenix.com", "*.cdn.pelnenix.com"), CertificateTransparencyUtil.getHosts(env))
        assertEquals(listOf("*.qa.pelnenix.com", "*.cdn.pelnenix.com"), CertificateTransparencyUtil.getHosts("QA"))
        // A name that matches no environment gives only the CDN pattern.
        assertEquals(listOf("*.cdn.pelnenix.com"), CertificateTransparencyUtil.getHosts("elsewhere"))
    }
}
