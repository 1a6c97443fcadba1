package com.pelnenix.bearing.client.account

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.NavigationHelper

/** Login state, logging out of an event, and the backend's login web page. */
class AuthenticationHelper {

    /** Drops the user's profile and tokens for [eventOid] and tells the screens. */
    fun logOutOfEvent(eventOid: String?) {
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
            openLoginPage(context, Event.getSelectedEventOid().orEmpty(), null, navUrl, true)
        }

        private fun openLoginPage(context: Context, eventOid: String, shortCode: String?, redirectUrl: String?, startWithLogin: Boolean) {
            val url = CompassUriBuilder(CompassUriBuilder.UrlType.LOGIN_PAGE, eventOid).apply {
                shortCode?.let { appendQueryParameter("short_code", it) }
                redirectUrl?.let { appendQueryParameter("redirect", it) }
                appendQueryParameter("start_with_login", startWithLogin.toString())
            }.toString()
            NavigationHelper.navigateToUrl(context, url)
        }
    }
}
