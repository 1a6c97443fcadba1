/*
 * Receives PubNub subscription events and acts only on published messages. Each payload is parsed
 * as JSON and unwrapped if nested under nameValuePairs. A payload with a text field goes to the
 * IOnMessageReceived listener as a Message; one without it is treated as a targeted message. A
 * targeted NEW_CHANNEL message starts a coroutine that refreshes the subscriptions and asks the
 * server for a channel between the sender and receiver, then hands the channel name to the
 * listener to subscribe to. The network work runs on Dispatchers.IO in this callback's own scope,
 * so the PubNub callback returns without waiting for it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.callback

import android.os.Messenger
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.model.TargetedMessage
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Callback notified of messages received by PubNub.
 */
class SubPnCallback(
    private val onMessageReceivedListener: MessagingService.IOnMessageReceived,
    private val serviceMessenger: Messenger?
) : SubscribeCallback() {

    /**
     * SupervisorJob keeps one failed channel request from cancelling the scope, so later targeted
     * messages can still launch their own coroutines.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("SubPnCallback"))

    override fun status(pubnub: PubNub, status: PNStatus) {

    }

    /**
     * Parse failures are logged and the message dropped. The listener is called only for messages
     * carrying a text field, on the thread that invoked this callback.
     */
    override fun message(pubnub: PubNub, message: PNMessageResult) {
        val channel = message.channel
        val msg: Message
        try {
            // The payload is re-serialised to a string and parsed with org.json. For example,
            // {"nameValuePairs":{"text":"hi"}} becomes {"text":"hi"} after the unwrap below.
            var messageJson = JSONObject(message.message.toString())
            if (messageJson.has("nameValuePairs")) {
                // the payload may arrive wrapped in a serialized JSONObject's name/value map
                messageJson = messageJson.getJSONObject("nameValuePairs")
            }
            if (!messageJson.has("text")) {
                // targeted message
                subscribeToNewMessageChannel(TargetedMessage(messageJson))
                return
            }
            // channel is the PubNub channel the message arrived on; it goes both into the Message
            // and to the listener.
            msg = Message(channel, messageJson)
        } catch (e: JSONException) {
            CCLogger.error(TAG, "message", "failed to parse json in message", e)
            return
        }

        onMessageReceivedListener.onMessageReceived(msg, channel)
    }

    /**
     * Returns without side effects for message types other than NEW_CHANNEL, or when reading the
     * type or metadata throws JSONException.
     */
    private fun subscribeToNewMessageChannel(targetedMessage: TargetedMessage) {
        val metadata: TargetedMessage.NewChannelMetadata
        try {
            if (targetedMessage.messageType != TargetedMessage.TargetedMessageType.NEW_CHANNEL) {
                // only the NEW_CHANNEL targeted message type is handled
                return
            }
            metadata = targetedMessage.metadata as TargetedMessage.NewChannelMetadata
        } catch (e: JSONException) {
            CCLogger.error(TAG, "subscribeToNewMessageChannel",
                "Unable to handle targeted message = $targetedMessage", e)
            return
        }

        coroutineScope.launch {
            val messagingApi = MessagingApiFactory.createMessagingAPI()
            val channelName = withContext(Dispatchers.IO) {
                // Kotlin property syntax for getSubscriptions(). A null result, when offline or
                // when the request fails, leaves the listener's subscriptions unchanged.
                val subscriptions = messagingApi.subscriptions
                if (subscriptions != null) {
                    onMessageReceivedListener.setSubscriptions(subscriptions)
                }

                // Asks for the channel shared by these two users. The name is null when
                // requestChannel returns null.
                messagingApi.requestChannel(listOf(metadata.senderOid, metadata.receiverOid))?.name
            }

            // serviceMessenger is only checked here and is never sent to. When it is null, the new
            // channel is not reported to the listener.
            if (serviceMessenger == null || channelName.isNullOrEmpty()) { // uninitialized channel name
                CCLogger.warn(
                    TAG, "subscribeToNewMessageChannel",
                    "Unable to request history for undefined targeted channel."
                )
            } else {
                onMessageReceivedListener.onNewChannelToSubscribe(channelName)
            }
        }
    }

    /**
     * This and the other remaining PubNub callbacks, like status, are empty, so presence, signal,
     * object and message-action events are dropped.
     */
    override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {

    }

    override fun signal(pubnub: PubNub, signal: PNSignalResult) {

    }

    override fun user(pubnub: PubNub, user: PNUserResult) {

    }

    override fun space(pubnub: PubNub, space: PNSpaceResult) {

    }

    override fun membership(pubnub: PubNub, membership: PNMembershipResult) {

    }

    override fun messageAction(pubnub: PubNub, messageAction: PNMessageActionResult) {

    }

    companion object {
        internal val TAG = SubPnCallback::class.java.simpleName
    }
}
