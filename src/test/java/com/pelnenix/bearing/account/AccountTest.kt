/*
 * Drives the app's sign-in and sign-out paths end to end under Robolectric. Each test starts from
 * a fresh backend through StandIns.use, signs in through RestFlows, then sends the app to the
 * background and back, taps prompts or follows links, and checks the stored User state, the
 * started activities and the HTTP answers. Expiry is forced in two ways: by lowering the backend's
 * access lifetime before signing in, or by rewriting one expiry field of a saved token with save.
 * openedPage consumes the queue of started activities it looks at, so it must run after the step
 * that should open the page.
 */
package com.pelnenix.bearing.account

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.widget.TextView
import android.preference.PreferenceManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.account.CheckAccessTokenExpiry
import com.pelnenix.bearing.client.account.LoginLinkActivity
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.model.UserExtensions
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each use reads the Application Robolectric made for the current test, not one
     * captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Path relative to the backend's base URL, used to probe which access token the backend still
     * accepts.
     */
    private val subscriptions = "api/client/v3/events/ev-harbor/messaging/subscriptions"

    @Before
    fun setUp() = StandIns.use()

    /**
     * Polls through RestFlows.waitFor; generateSequence pops started activities until
     * nextStartedActivity gives null, and any stops at the first whose data string contains text,
     * leaving any later ones queued.
     */
    private fun openedPage(text: String) = RestFlows.waitFor {
        generateSequence { shadowOf(app).nextStartedActivity }.any { it.dataString.orEmpty().contains(text) }
    }

    /** Signs in with an access token inside its refresh window. */
    private fun signInExpiring(): AccessTokenInfo {
        // A 60 000 ms access lifetime puts the new token inside its refresh window; the finally
        // restores 3 600 000 ms even if signIn throws, so later sign-ins get long-lived tokens
        // again.
        StandIns.backend.accessTtlMs = 60_000
        try {
            return RestFlows.signIn("ev-harbor")
        } finally {
            StandIns.backend.accessTtlMs = 3_600_000
        }
    }

    /**
     * Round-trips the token through its JSON form, overwrites one field with value and stores the
     * result as the secure-login token for ev-harbor; an expiry of 1 lies far in the past.
     */
    private fun save(token: AccessTokenInfo, key: String, value: Long) =
        User.getInstance().saveAccessTokenFromSecureLogin(AccessTokenInfo(JSONObject(token.toString()).put(key, value)), "ev-harbor")

    @Test
    fun expiringTokenIsRefreshedWhenTheAppComesBack() {
        val old = signInExpiring()
        RestFlows.openEvent("Harbor Tech Summit")
        RestFlows.background()
        // Checks that shouldCheckExpiry is false for ev-harbor at this point, before the launcher
        // brings the app back.
        assertFalse(CheckAccessTokenExpiry.shouldCheckExpiry("ev-harbor"))
        RestFlows.launcher()
        // The refresh has happened once the stored access token differs from the one signed in
        // with.
        assertTrue(RestFlows.waitFor { User.getInstance().accessToken != old.getAccessToken() })
        // The backend must now refuse the old token with 401, so the refresh replaced it rather
        // than adding a second one.
        assertEquals(401, RestFlows.get(subscriptions, old.getAccessToken()).first)
        // Later requests carry the new token.
        assertEquals(200, CompassHttpClient.getInstance().get(StandIns.backend.baseUrl() + subscriptions, null, null).waitForResponse().statusCode)
    }

    @Test
    fun expiredOrRefusedRefreshLogsOutToTheLoginPage() {
        RestFlows.openEvent("Harbor Tech Summit")
        // First case: the refresh token has expired, so coming back from the background must open
        // the event's login page and drop the event's sign-in.
        save(RestFlows.signIn("ev-harbor"), "refreshTokenExpiry", 1)
        RestFlows.background()
        RestFlows.launcher()
        assertTrue(openedPage("login/ev-harbor"))
        assertFalse(User.getInstance().isAuthenticatedInEvent("ev-harbor"))

        // The stand-in answers 401 to a refresh token it does not know.
        save(AccessTokenInfo(JSONObject(RestFlows.signIn("ev-harbor").toString()).put("refresh_token", "rt-revoked")), "accessTokenExpiry", 1)
        // Second case: the access token has expired, so a refresh is attempted with a refresh
        // token the backend does not know; the outcome must match the first case.
        RestFlows.background()
        RestFlows.launcher()
        assertTrue(openedPage("login/ev-harbor"))
        assertFalse(User.getInstance().isAuthenticatedInEvent("ev-harbor"))
    }

    @Test
    fun loginFromTheSecureLoginPromptSignsInAndShowsTheEvent() {
        // Signing in and opening the event with code EXPO-7Q puts it in the directory;
        // logOutOfEvent then signs out, so tapping it shows the secure-login prompt.
        RestFlows.signIn("ev-expo")
        RestFlows.openEvent("Partner Expo", "EXPO-7Q")
        AuthenticationHelper().logOutOfEvent("ev-expo")
        val directory = RestFlows.launcher()
        assertTrue(Screen.tap(directory, "Partner Expo"))
        val prompt = ShadowDialog.getLatestDialog()
        assertTrue(Screen.texts(prompt.window!!.decorView).contains("Partner Expo"))
        // The button is found by its string resource text and clicked directly, because Screen.tap
        // searches only an activity's window, not a dialog's.
        Screen.views(prompt.window!!.decorView).first { it is TextView && it.text == app.getString(R.string.login_prompt_button) }.performClick()
        // last drains the queue and keeps the latest started activity, which must be the ev-expo
        // login page with start_with_login=true; it throws if nothing was started.
        val page = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertTrue(page.dataString, page.dataString!!.contains("login/ev-expo?start_with_login=true"))
        // The browser comes to the front with the page; back in the app, the prompt is gone.
        RestFlows.controllerOf(directory).pause().resume()
        assertFalse(prompt.isShowing)
        // browse signs in on the page with the given email; followStartedActivities then starts
        // each screen the app asks for until none is queued, and the last one must be the guide.
        val shown = Screen.followStartedActivities(RestFlows.start(RestFlows.browse(page, "ada@example.com")))
        assertTrue(User.getInstance().isAuthenticatedInEvent("ev-expo"))
        assertEquals(EventGuideController::class.java, shown.javaClass)

        // A link with a wrong or no login answer shows its screen and signs nobody in.
        AuthenticationHelper().logOutOfEvent("ev-expo")
        // Two links through LoginLinkActivity, the first with event_oid, token and profile
        // parameters, the second with none; both must end on the guide with ev-expo still signed
        // out.
        for (link in listOf("nx://guide?event_oid=ev-expo&token=%7B%22access_token%22%3A%22at-1%22%7D&profile=%7B%7D", "nx://me")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, LoginLinkActivity::class.java)
            assertEquals(EventGuideController::class.java, Screen.followStartedActivities(RestFlows.start(intent)).javaClass)
            assertFalse(User.getInstance().isAuthenticatedInEvent("ev-expo"))
        }
    }

    @Test
    fun dynamicLinksAndCookiesCarryTheUser() {
        val token = RestFlows.signIn("ev-harbor").getAccessToken()
        val guide = RestFlows.openEvent("Harbor Tech Summit")
        // Angle-bracket placeholders are filled from the signed-in attendee's profile and encoded,
        // so @ arrives as %40 and the & inside the badge field as %26.
        DynamicLinkHelper.navigateToUrl(guide, "https://surveys.example.com/s?id=<attendee_id>&n=<first_name>+<last_name>&e=<email>&b=<custom_field:badge>")
        assertTrue(openedPage("s?id=REG-1001&n=Ada+Lovelace&e=ada%40example.com&b=Speaker%20%26%20Host"))
        // A URL naming the diet custom field ends with the generic error toast.
        DynamicLinkHelper.navigateToUrl(guide, "https://surveys.example.com/s?d=<custom_field:diet>")
        assertEquals(app.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast())

        val base = StandIns.backend.baseUrl()
        // With the secure-login flow switch still at its default, the token goes into a per-event
        // cookie, ev-harbor_tokens, holding URL-encoded JSON with accessToken.
        UserExtensions.addAccessTokenToCookies("ev-harbor", base)
        val secure = "ev-harbor_tokens=" + URLEncoder.encode("{\"accessToken\":\"$token\"}", "UTF-8")
        assertTrue(CookieManager.getInstance().getCookie(base).contains(secure))
        // commit writes synchronously, so the next call already sees the switch off; the token
        // then goes into one user_tokens cookie mapping event oid to token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("feature_secure_login_flow", false).commit()
        UserExtensions.addAccessTokenToCookies("ev-harbor", base)
        assertTrue(CookieManager.getInstance().getCookie(base).contains("user_tokens={\"ev-harbor\":\"$token\"}"))

        // Once signed out, a link from the guide shows the access-login dialog; settle lets it
        // appear before the latest dialog is read.
        AuthenticationHelper().logOutOfEvent("ev-harbor")
        DynamicLinkHelper.navigateToUrl(guide, "https://surveys.example.com/s")
        Screen.settle()
        assertTrue(Screen.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(app.getString(R.string.access_login_title)))
    }
}
