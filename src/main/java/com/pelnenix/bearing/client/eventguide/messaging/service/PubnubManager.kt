/*
 * Wraps one PubNub client, configured from the given messaging credentials, and exposes subscribe,
 * unsubscribe, publish and history calls on it. initSubsAndListener subscribes the starting
 * channels and registers a listener, which it stores. stopPubnub uses that stored listener to
 * detach it, then unsubscribes from every channel and ends with destroy, so the instance should
 * not be used after that. publishMessage converts the Message through JsonUtil.toMap before
 * sending.
 */
package com.pelnenix.bearing.client.eventguide.messaging.service

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.util.JsonUtil
import com.pelnenix.util.CCLogger
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNHistoryResult

class PubnubManager(private val credentials: MessagingCredentials) {
    private val TAG = PubnubManager::class.simpleName
    private val pubnub: PubNub
    /**
     * Null until initSubsAndListener runs. Holds only the listener from the latest call.
     */
    private var listener: SubPnCallback? = null

    init {
        val pubKey = credentials.publishKey
        val subKey = credentials.subscribeKey
        val authKey = credentials.authKey

        val pnConfiguration = PNConfiguration()
        pnConfiguration.subscribeKey = subKey
        pnConfiguration.publishKey = pubKey
        pnConfiguration.authKey = authKey
        // Setting "bearing.pubnub.origin" (host:port) points PubNub at a local stand-in over plain HTTP
        System.getProperty("bearing.pubnub.origin")?.let { pnConfiguration.setOrigin(it).setSecure(false) }
        pubnub = PubNub(pnConfiguration)
    }

    fun stopPubnub() {
        // The local copy lets the null check smart-cast the mutable property before it is passed
        // to removeListener.
        val listener = listener
        if (listener != null)
            pubnub.removeListener(listener)
        pubnub.unsubscribeAll()
        pubnub.destroy()
    }

    fun reconnect() {
        pubnub.reconnect()
    }

    fun initSubsAndListener(channelsToSubscribe: List<String>, listener: SubPnCallback) {
        pubnub.subscribe().channels(channelsToSubscribe).execute()
        pubnub.addListener(listener)
        this.listener = listener //kept so stopPubnub can remove it
    }

    fun newSubscription(channel: String) {
        // Skips the request when the client already lists the channel, so repeated calls for one
        // channel send a single subscribe.
        if (!pubnub.subscribedChannels.contains(channel))
            pubnub.subscribe().channels(mutableListOf(channel)).execute()
    }

    fun unsubscribe(channel: String) {
        pubnub.unsubscribe().channels(mutableListOf(channel)).execute()
    }

    fun publishMessage(message: Message) {
        // Fire-and-forget: the callback only logs an error status, and the caller gets no result
        // or failure signal.
        pubnub.publish().message(JsonUtil.toMap(message))
            .channel(message.channel)
            .async(object : PNCallback<PNPublishResult>() {
                override fun onResponse(result: PNPublishResult?, status: PNStatus) {
                    if (status.isError) {
                        CCLogger.error(
                            TAG, "onResponse",
                            "Unable to send message = $message to remote client; status = $status"
                        )
                    }
                }
            })
    }

    fun getHistory(
        channel: String,
        count: Int?,
        reverse: Boolean,
        startTime: Long,
        callback: PNCallback<PNHistoryResult>
    ) {
        val request = pubnub.history()

        // A negative startTime leaves the start bound unset, so PubNub uses its default position.
        // Zero and above are passed as the start timetoken. A null count is handed straight to the
        // request.
        if (startTime >= 0) {
            request.start(startTime)
        }

        request.channel(channel)
            .count(count)
            .reverse(reverse)
            .async(callback)
    }
}
