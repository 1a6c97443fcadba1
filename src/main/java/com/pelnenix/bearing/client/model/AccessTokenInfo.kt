/*
 * Wraps a token JSON object and reads or writes its fields by key, so a missing key reads as an
 * empty string or 0. Setters write into that same object, and a JSONException from a write is
 * ignored. The expiry checks compare the current wall-clock milliseconds with the stored expiry
 * values. The access token counts as expired three minutes early. Equality and hash code are
 * delegated to the wrapped object.
 */
package com.pelnenix.bearing.client.model

import android.text.TextUtils
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

public class AccessTokenInfo {
    private val json: JSONObject

    /**
     * Parses the text; malformed JSON throws JSONException here rather than on a later read.
     */
    @Throws(JSONException::class)
    constructor(token: String) {
        this.json = JSONObject(token)
    }

    /**
     * Keeps the caller's object itself, so later setter calls also change the caller's JSON.
     */
    constructor(json: JSONObject) {
        this.json = json
    }

    fun getAccessToken(): String {
        return json.optString("access_token")
    }

    fun setAccessToken(accessToken: String) {
        try {
            json.put("access_token", accessToken)
        } catch (err: JSONException) {
        }
    }

    fun getAccessTokenExpiry(): Long {
        return json.optLong("accessTokenExpiry")
    }

    fun setAccessTokenExpiry(accessTokenExpiry: Long) {
        try {
            json.put("accessTokenExpiry", accessTokenExpiry)
        } catch (err: JSONException) {
        }
    }

    /**
     * Milliseconds until a refresh is due. For example, an expiry ten minutes from now gives 10 −
     * 3 = 7 minutes, or 420000. The result is negative once the refresh is due, and strongly
     * negative when no expiry is stored.
     */
    fun getNextRefreshTime(): Long {
        return getAccessTokenExpiry() - THRESHOLD_BEFORE_ACCESS_TOKEN_EXPIRY - System.currentTimeMillis()
    }

    fun getRefreshToken(): String {
        return json.optString("refresh_token")
    }

    fun getRefreshTokenExpiry(): Long {
        return json.optLong("refreshTokenExpiry")
    }

    fun getRefreshUrl(): String {
        return json.optString("refreshURL")
    }

    fun getIdent(): String {
        return json.optString("user_ident")
    }

    fun getLimitedTo(): String {
        return json.optString("limited_to")
    }

    fun setLimitedTo(eventOid: String) {
        try {
            json.put("limited_to", eventOid)
        } catch (err: JSONException) {
        }
    }

    /**
     * True whenever limited_to holds a non-empty value, for example after setLimitedTo with an
     * event oid.
     */
    val isEventLevelUser: Boolean
        get() = !TextUtils.isEmpty(getLimitedTo())
    /**
     * A missing expiry reads as 0, so the refresh token then counts as expired.
     */
    val isRefreshTokenExpired: Boolean
        get() = System.currentTimeMillis() > getRefreshTokenExpiry()
    /**
     * True from three minutes before the stored expiry. A missing expiry reads as 0, so the token
     * counts as expired.
     */
    val isAccessTokenExpired: Boolean
        get() = System.currentTimeMillis() > getAccessTokenExpiry() - THRESHOLD_BEFORE_ACCESS_TOKEN_EXPIRY

    override fun toString(): String {
        return json.toString()
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is AccessTokenInfo && json == other.json
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    companion object {
        // The access token counts as expired this long before its actual expiry, so it gets
        // refreshed ahead of time.
        private val THRESHOLD_BEFORE_ACCESS_TOKEN_EXPIRY = TimeUnit.MINUTES.toMillis(3)
        private val TIME_TO_RETRY_REFRESH = TimeUnit.MINUTES.toMillis(1)
    }
}
