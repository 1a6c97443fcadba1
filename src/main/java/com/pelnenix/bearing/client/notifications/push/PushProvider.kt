package com.pelnenix.bearing.client.notifications.push

/** A push service the device registers with and listens to. */
interface PushProvider {
    /**
     * The token arrives later through the callback, not as a return value.
     */
    fun register(callback: PushTokenCallback)
    fun startListening()
    fun stopListening()
    fun isRegistered(): Boolean
    /**
     * When this is false, onTokenRefreshed does not register at all.
     */
    fun isPushEnabled(): Boolean
}

/** Receives the device's push token. */
fun interface PushTokenCallback {
    fun onTokenReceived(token: String)
}
