package com.pelnenix.bearing.client.account

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import org.json.JSONException
import org.json.JSONObject

/** Login state, logging out of an event, and the backend's login web page and its answer. */
class AuthenticationHelper {

    /** Drops the user's profile and tokens for [eventOid] and tells the screens. */
    fun logOutOfEvent(eventOid: String?) {
        // A null or empty oid does nothing and sends no broadcast.
        if (eventOid.isNullOrEmpty()) return
        User.getInstance().clearEventProfile(eventOid)
        val context = ApplicationDelegate.getContext()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(USER_UPDATED))
    }

    companion object {
        const val USER_UPDATED = "com.pelnenix.userUpdated"

        @JvmStatic
        fun isAuthenticated(): Boolean = !User.getInstance().accessToken.isNullOrEmpty()

        /**
         * Opens the login page of [eventOid] (query: short_code, redirect = the nx:// URL to open
         * after login, start_with_login).
         */
        @JvmStatic
        @JvmOverloads
        fun redirectToLoginPage(eventOid: String, shortCode: String? = null, redirectUrl: String? = null,
                                startWithLogin: Boolean = false) {
            openLoginPage(ApplicationDelegate.getContext(), eventOid, shortCode, redirectUrl, startWithLogin)
        }

        /** Login page of the selected event that returns to [navUrl]. */
        @JvmStatic
        fun redirectActivityToLoginPage(context: Context, navUrl: String?) {
            // With no event selected, the page is opened for "".
            openLoginPage(context, Event.getSelectedEventOid().orEmpty(), null, navUrl, true)
        }

        /**
         * Keeps the login answer that the login page's redirect carries (event_oid, token, profile), tells the
         * screens, checks the token from now on and syncs the selected event again for the user's own rows; a login
         * without an event gives the app-level token (previews). Gives the event signed in to ("" for the app), null
         * when the link carries no answer or a wrong one.
         */
        @JvmStatic
        fun keepLoginAnswer(uri: Uri): String? {
            // No event_oid means the link carries no answer. An empty event_oid means an app-level
            // login.
            val eventOid = uri.getQueryParameter("event_oid") ?: return null
            val (token, profile) = try {
                // A missing token or profile becomes "". JSONObject("") throws, so a missing
                // profile gives null.
                AccessTokenInfo(uri.getQueryParameter("token").orEmpty()) to JSONObject(uri.getQueryParameter("profile").orEmpty())
            } catch (e: JSONException) {
                return null
            }
            // The token has to be limited to exactly this event. An app-level token has to be
            // limited to "".
            if (token.getAccessToken().isEmpty() || token.getLimitedTo() != eventOid) return null
            // An app-level login only keeps the token: no profile, no check, no sync.
            if (eventOid.isEmpty()) return eventOid.also { User.getInstance().saveAppAccessTokenInfo(token) }
            User.getInstance().saveAccessTokenFromSecureLogin(token, eventOid)
            User.getInstance().saveEventProfile(eventOid, profile)
            CheckAccessTokenExpiry.checkWhileOnline()
            // Only the selected event is synced now. Any other event gets its rows when it is
            // opened.
            if (eventOid == Event.getSelectedEventOid()) SyncService.start()
            return eventOid
        }

        /** [uri] without the login answer's parameters. */
        @JvmStatic
        fun withoutLoginAnswer(uri: Uri): String = uri.buildUpon().clearQuery().apply {
            uri.queryParameterNames.filter { it !in LOGIN_ANSWER }
                .forEach { key -> uri.getQueryParameters(key).forEach { appendQueryParameter(key, it) } }
        }.toString()

        private val LOGIN_ANSWER = setOf("event_oid", "token", "profile")

        private fun openLoginPage(context: Context, eventOid: String, shortCode: String?, redirectUrl: String?, startWithLogin: Boolean) {
            val url = CompassUriBuilder(CompassUriBuilder.UrlType.LOGIN_PAGE, eventOid).apply {
                shortCode?.let { appendQueryParameter("short_code", it) }
                redirectUrl?.let { appendQueryParameter("redirect", it) }
                // Always sent, as "true" or "false".
                appendQueryParameter("start_with_login", startWithLogin.toString())
            }.toString()
            NavigationHelper.navigateToUrl(context, url)
        }
    }
}
