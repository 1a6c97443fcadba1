/*
 * Writes the current user's access token into the WebView cookie store for a base URL, tied to one
 * event. With the "secure_login_flow" feature on, the token is wrapped in a JSON object,
 * URL-encoded and set as an "<eventOid>_tokens" cookie, then flushed. Otherwise a JSON object
 * mapping the event OID to the token is set as a "user_tokens" cookie, unencoded and without a
 * flush.
 */
package com.pelnenix.bearing.client.model

import android.webkit.CookieManager
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.util.CCLogger
import java.net.URLEncoder
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

class UserExtensions {
    companion object {
        private val TAG = UserExtensions::class.simpleName

        @JvmStatic
        fun addAccessTokenToCookies(eventOid: String?, baseUrl: String?) {
            // A null or empty OID or URL writes no cookie at all.
            if (!eventOid.isNullOrEmpty() && !baseUrl.isNullOrEmpty()) {
                try {
                    if (ApplicationSettings.isFeatureEnabled("secure_login_flow")) {
                        var cookieValue = JSONObject()
                                .apply {
                                    put("accessToken", User.getInstance().accessToken)
                                }
                                .toString()
                                .let {
                                    // Percent-escapes the JSON's braces and quotes using the
                                    // platform default charset.
                                    URLEncoder.encode(it, Charset.defaultCharset().name())
                                }

                        CookieManager.getInstance()
                                .apply {
                                    setCookie(baseUrl, "${eventOid}_tokens=$cookieValue")
                                    // Forces the cookie into persistent storage now instead of
                                    // waiting for the store's own sync.
                                    flush()
                                }
                    } else {
                        // Produces a value such as {"<eventOid>":"<token>"}.
                        val userTokenCookieValue = JSONObject().apply { put(eventOid, User.getInstance().accessToken) }
                        CookieManager.getInstance()
                                .setCookie(baseUrl, "user_tokens=$userTokenCookieValue")
                    }
                } catch (e: JSONException) {
                    CCLogger.error(TAG, "onStartup", "Error setting cookie", e)
                }
            }
        }
    }
}
