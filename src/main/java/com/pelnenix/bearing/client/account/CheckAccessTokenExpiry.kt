package com.pelnenix.bearing.client.account

import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import java.net.HttpURLConnection

/**
 * This will verify access token expiry as long as the user has network access and can log in to the app.
 *
 * It will check the expiry time of the access token and refresh it if it has expired.
 * If the refresh token has expired, it will log the user out of the current event.
 **/
object CheckAccessTokenExpiry :
    CoroutineScope by CoroutineScope(Dispatchers.IO) + SupervisorJob() + CoroutineName("CheckAccessTokenExpiry") {
    /**
     * Checked only when a check starts; an already-running delay keeps going after suspend is
     * called.
     */
    private var isSuspending = false
    private var job: Job? = null

    @JvmStatic
    @Synchronized
    fun checkWhileOnline() {
        // Cancelling first keeps at most one checking loop per scope, since each round re-enters
        // this method; one call at a time, so an outside call and a round cannot both keep a loop.
        job?.cancel()
        val selectedEvent = Event.getSelectedEvent()
        val eventOid = selectedEvent?.oid
        val startWithLogin = selectedEvent?.isLoginRequired ?: false

        if (shouldCheckExpiry(eventOid)) {
            job = launch {
                // Without token info there is nothing to refresh, so the loop stops until called
                // again.
                val accessTokenInfo = User.getInstance().accessTokenInfo ?: return@launch
                if (accessTokenInfo.isRefreshTokenExpired) {
                    // log out of the event after refresh token expires.
                    AuthenticationHelper().logOutOfEvent(eventOid)
                    // Redirect needs an event id; with a null oid the user is logged out but stays
                    // on the current screen.
                    eventOid?.let { AuthenticationHelper.redirectToLoginPage(it, startWithLogin = startWithLogin) }
                    return@launch
                }

                if (!accessTokenInfo.isAccessTokenExpired) {
                    // if the access token hasn't expired, wait until the next refresh time and check again
                    delay(accessTokenInfo.getNextRefreshTime())
                    checkWhileOnline()
                } else {
                    val refresh = CompassHttpClient.getInstance()
                        .post(accessTokenInfo.getRefreshUrl(), null, null).apply {
                            headers()?.put("Refresh-Token", accessTokenInfo.getRefreshToken())
                            setHighPriority()
                        }
                    val result = refresh.waitForResponse()

                    // Only 201 with a JSON body counts as a successful refresh; other statuses
                    // besides 401 end the loop without logging out.
                    if (result.statusCode == HttpURLConnection.HTTP_CREATED && result is JsonHttpResult) {
                        result.json?.let { jsonResponse ->
                            if (!eventOid.isNullOrEmpty()) {
                                val accessToken = jsonResponse.optString("accessToken")
                                accessTokenInfo.setAccessToken(accessToken)
                                // A missing expiry field makes optLong return 0.
                                accessTokenInfo.setAccessTokenExpiry(jsonResponse.optLong("accessTokenExpiry"))
                                // The updated token is saved against the event before waiting, so
                                // it survives if the loop is cancelled during the delay.
                                User.getInstance().saveAccessTokenFromSecureLogin(accessTokenInfo, eventOid)
                                // refresh successful, wait until the next refresh time and check again
                                delay(accessTokenInfo.getNextRefreshTime())
                                checkWhileOnline()
                            } else {
                                return@launch
                            }
                        } ?: return@launch
                    } else if (result.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // server says refresh token has expired, so log the user out
                        AuthenticationHelper().logOutOfEvent(eventOid)
                        eventOid?.let { AuthenticationHelper.redirectToLoginPage(it, startWithLogin = startWithLogin) }
                        return@launch
                    }
                }
            }
        }
    }

    @JvmStatic
    fun suspend() {
        isSuspending = true
    }

    @JvmStatic
    fun resume() {
        isSuspending = false
    }

    /**
     * All conditions must hold; a null or empty event oid disables checking even when
     * authenticated.
     */
    fun shouldCheckExpiry(eventOid: String?) = ApplicationSettings.isFeatureEnabled("secure_login_flow")
            && !isSuspending
            && NetworkAvailabilityCheck.isOnline()
            && AuthenticationHelper.isAuthenticated()
            && !eventOid.isNullOrEmpty()
}
