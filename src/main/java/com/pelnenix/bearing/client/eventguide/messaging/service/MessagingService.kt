/*
 * Runs a bound Android service that sits between bound clients and pubnub, with Messenger IPC as
 * the link. Binding starts a background initialization. If the user is authenticated, it loads the
 * messaging subscriptions, subscribes to the targeted and regular channels, and fetches pending
 * history for each channel. It then broadcasts a local change intent. Client messages arrive on
 * MessagingServiceHandler. Registration, direct-message state and count clearing are handled there
 * at once. Pubnub requests are copied into coroutines that wait for initialization first. Incoming
 * pubnub messages are forwarded to registered clients when they belong to the open direct-message
 * channel; otherwise they raise that channel's pending notification count.
 */
package com.pelnenix.bearing.client.eventguide.messaging.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.IBinder
import android.os.Messenger
import android.os.RemoteException

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback
import com.pelnenix.bearing.client.eventguide.messaging.filter.LastMessageHistoryFilter
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory
import com.pelnenix.bearing.client.eventguide.messaging.filter.PendingMessagesHistoryFilter
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNHistoryResult

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class MessagingService : Service() {

    /**
     * Its binder is what onBind returns, so every message a client sends reaches
     * MessagingServiceHandler.handleMessage.
     */
    private val messenger = Messenger(MessagingServiceHandler())
    /**
     * Messengers registered with 102 and removed with 103. Registration skips duplicates, and each
     * entry receives 107 for direct messages.
     */
    private val listOfClients: ArrayList<Messenger> = ArrayList()
    /**
     * Channel a client reported as open through 110, reset to null by 111. While it is set,
     * messages on it are forwarded rather than counted.
     */
    private var directMessageChannel: String? = null
    /**
     * Read from the bind intent extra "event_oid". It is attached to any MessagingChannel that
     * retrieveHistory creates for a channel missing from the subscriptions.
     */
    private var eventOid: String? = null

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope or its
     * siblings. onDestroy cancels the whole scope.
     */
    private val coroutineScope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                CoroutineName("MessagingService")
    )

    /**
     * Set by onBind. Pubnub requests join it while it is active, so they run only after the
     * subscriptions have been loaded.
     */
    private var initializeJob: Job? = null
    /**
     * Null until first loaded. It is replaced by updateSubscriptions and by the listener's
     * setSubscriptions.
     */
    private var subscriptions: MessagingSubscriptions? = null

    /**
     * Created on the first access that finds valid credentials and then kept; while there are none
     * (logged out, subscriptions not loaded yet) it is null and the next access tries again.
     */
    private var pubnubManagerInstance: PubnubManager? = null
    /**
     * Synchronized so that concurrent first accesses build only one manager. Once a manager
     * exists, later changes to the subscriptions' credentials do not replace it.
     */
    private val pubnubManager: PubnubManager?
        @Synchronized get() = pubnubManagerInstance ?: pubnubManagerFactory(subscriptions?.credentials).also { pubnubManagerInstance = it }
    /**
     * Reconnects pubnub on connectivity broadcasts, but only once subscriptions are loaded. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private val networkReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                subscriptions?.run {
                    pubnubManager?.reconnect()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Listen for network changes
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onBind(intent: Intent?): IBinder? {

        // Each bind overwrites eventOid and stores a new initialization job in initializeJob.
        eventOid = intent?.getStringExtra("event_oid")

        initializeJob = coroutineScope.launch {
            // Without authentication, subscriptions and the manager stay null. Pubnub requests
            // from clients then receive 113.
            if (!AuthenticationHelper.isAuthenticated()) {
                return@launch
            }

            // Subscriptions must be loaded first: initSubscriptions reads them, and the manager is
            // built from their credentials.
            updateSubscriptions()
            initSubscriptions()

            // Notify local receivers that messaging has changed
            val messagingInitialized = Intent("com.pelnenix.messagingChange")
            // Sent after initialization whenever the user is authenticated, even when no
            // subscriptions were returned.
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(messagingInitialized)
        }

        // Returned straight away; initialization keeps running in the background.
        return messenger.binder
    }

    override fun stopService(name: Intent): Boolean {
        if (DEBUG) {
            CCLogger.log(TAG, "stopService", "Stopping messaging service.")
        }
        return super.stopService(name)
    }

    /**
     * Cancels any initialization and request still running, and stops pubnub and clears client
     * and pending state so nothing survives the service.
     */
    override fun onDestroy() {
        super.onDestroy()
        initializeJob?.cancel()
        initializeJob = null
        coroutineScope.cancel()
        unregisterReceiver(networkReceiver)
        // Stops the manager through the getter.
        pubnubManager?.stopPubnub()
        listOfClients.clear()
        // Clears the pending counts held by PendingNotificationsCount.
        PendingNotificationsCount.clear()
    }

    /**
     * Runs on the IO dispatcher from com.pelnenix.util.coroutines and replaces the shared
     * subscriptions with whatever the API returns.
     */
    private suspend fun updateSubscriptions() = withContext(Dispatchers.IO) {

        // Retrieve subscription information.
        val user = User.getInstance()

        // If the access token has expired, wait briefly before requesting the subscriptions.
        user.accessTokenInfo?.let {
            // An expired token only causes a 1000 ms pause; no refresh is requested here.
            it.apply { if (isAccessTokenExpired) delay(1000) }
        }

        val api = MessagingApiFactory.createMessagingAPI()

        subscriptions = api.subscriptions
    }

    private fun initSubscriptions() {

        // Does nothing while subscriptions are null.
        subscriptions?.apply {
            val targetedChannel: String = this.targetedChannel

            // The targeted channel gets its own subscription before the others. After the loop,
            // the channel keys are passed with a SubPnCallback to initSubsAndListener, which
            // subscribes them and attaches OnMessageReceivedListener.
            subscribeTargetedChannel(targetedChannel)

            // Create the initial subscriptions
            val subscriptionsList = channels.asSequence()
                .onEach { entry ->
                    MessageHistoryFilterFactory.filterFromType(entry.value, MessageHistoryFilterFactory.PENDING)?.let {
                        // Uses the non-suspending overload without a reply address. The result
                        // only updates pending counts through the PENDING mode.
                        retrieveHistory(it)
                    }
                        ?: CCLogger.warn(TAG, "initSubscriptions", "Unable to retrieve history - filter is not defined for channel = ${entry.value}")
                }
                .map { entry -> entry.key }
                .toList()

            // Subscribe to the channels and register the message listener
            pubnubManager?.initSubsAndListener(subscriptionsList, SubPnCallback(OnMessageReceivedListener(), messenger))
        }

    }

    /**
     * Used both by client request 104 and by the listener's onNewChannelToSubscribe.
     */
    private fun subscribe(channel: String) {
        if (DEBUG) {
            CCLogger.log(TAG, "subscribe", "Receiving from channel = $channel")
        }

        pubnubManager?.newSubscription(channel)
    }

    /**
     * A null channel is ignored. Request 109 casts with as?, so a non-String payload ends up here
     * as null.
     */
    private fun unsubscribe(channel: String?) {
        channel?.let { pubnubManager?.unsubscribe(it) }
    }

    private fun sendPayload(payload: Message) {
        if (DEBUG) {
            CCLogger.log(TAG, "sendPayload", "Sending payload = $payload")
        }
        // The publish is silently skipped when no manager could be created.
        pubnubManager?.publishMessage(payload)
    }

    /**
     * Serves client request 101. This overload is suspending because it may reload subscriptions
     * before building the filter.
     */
    private suspend fun retrieveHistory(filterModel: FilterMessage, replyTo: Messenger?) {

        if (DEBUG) {
            CCLogger.log(TAG, "MessageSender.retrieveHistory", "Retrieving history for channel = ${filterModel.channel}, filterType = ${filterModel.filterType}, channels = ${subscriptions?.channels}")
        }

        // Update the subscriptions to make sure they are the latest version.
        if (filterModel.filterType == MessageHistoryFilterFactory.LAST || subscriptions == null) {
            // A LAST request always reloads the subscriptions, and a missing subscription set is
            // loaded. The call suspends until that finishes.
            updateSubscriptions()
        }

        // If the channel does not exist in the subscriptions, create it.
        val channel = subscriptions?.channels?.let {
            // Adds a missing channel to the shared map. For example, with channels {A}, a request
            // for B leaves {A, B}, so later replies report totalChannels 2.
            it[filterModel.channel] ?: run {
                val newChannel = MessagingChannel(filterModel.channel, eventOid, null)
                it[filterModel.channel] = newChannel
                newChannel
            }
        }

        // When subscriptions or channels are null, channel is null. The other overload then logs
        // and returns if the filter or its channel is undefined.
        retrieveHistory(MessageHistoryFilterFactory.filterFromType(channel, filterModel.filterType), replyTo)
    }

    private fun retrieveHistory(filter: MessageHistoryFilter?, replyTo: Messenger? = null) {
        if (filter == null) {
            CCLogger.warn(TAG, "retrieveHistory", "Could not retrieve history - filter is not defined.")
            return
        }
        val channel = filter.channel ?: run {
            CCLogger.error(TAG, "retrieveHistory", "Unable to retrieve history - channel is undefined.")
            return
        }

        // The mode is passed on so the callback can decide whether to update pending counts.
        val historyMode = MessageHistoryFilterFactory.typeForFilter(filter)

        // Last filters fetch their own count. Full and Pending fetch 100. A Pending filter with
        // start >= 0 reads forward (reverse true) from that timetoken; otherwise the newest
        // messages are read with start -1.
        when (filter) {
            is LastMessageHistoryFilter -> filter.run { getMessages(channel, count, false, -1, replyTo, historyMode) }
            is MessageHistoryFilter.FullMessageHistoryFilter -> getMessages(channel, 100, false, -1, replyTo, historyMode)
            is PendingMessagesHistoryFilter -> {
                if (filter.start >= 0) {
                    getMessages(channel, 100, true, filter.start, replyTo, historyMode)
                } else {
                    getMessages(channel, 100, false, -1, replyTo, historyMode)
                }
            }
        }
    }

    /**
     * Asynchronous. The result is handled in the pubnub callback, and nothing is returned to the
     * caller.
     */
    private fun getMessages(channel: String, count: Int?, reverse: Boolean, start: Long, replyTo: Messenger? = null, historyMode: Int) {
        pubnubManager?.getHistory(channel, count, reverse, start, object : PNCallback<PNHistoryResult>() {
            override fun onResponse(result: PNHistoryResult?, status: PNStatus) {
                // A null or unconvertible result becomes the fallback string, so MessageHistory is
                // still built and checked for validity.
                val resultString = MessageHistory.pnHistoryToString(result) ?: "[[],0,0]"
                val history = MessageHistory(channel, resultString)

                // Only the pending history mode updates the pending notification counts. Other
                // modes are only relayed to the requesting client.
                if (historyMode == MessageHistoryFilterFactory.PENDING) {
                    PendingNotificationsCount.handlePendingHistory(history, this@MessagingService)
                }

                if (replyTo != null) {
                    try {
                        val historyMessage = HistoryMessage()
                        historyMessage.history = history

                        subscriptions?.let {
                            // Channel details are read from the subscriptions as they stand when
                            // the response arrives, not when the request was made.
                            historyMessage.messageChannel = it.channels[channel]
                            historyMessage.totalChannels = it.channels.size
                        }

                        historyMessage.filterType = historyMode

                        // A valid history goes back as 105 carrying the HistoryMessage. An invalid
                        // one is answered with a bare 106, so the client still gets a reply.
                        if (history.isValid) {
                            replyTo.send(android.os.Message.obtain(null, 105, historyMessage))
                        } else {
                            CCLogger.warn(TAG, "getMessages.onResponse", "Skipping sending invalid history = ${history.history} to remote client.")
                            replyTo.send(android.os.Message.obtain(null, 106))
                        }
                    } catch (e: RemoteException) {
                        CCLogger.error(TAG, "getMessages.onResponse", "Unable to send history to remote client.", e)
                    }
                }
            }
        })
    }

    /**
     * Only records the channel; forwarding is decided in onMessageReceived.
     */
    private fun directMessageOpened(channel: String) {
        directMessageChannel = channel
    }

    private fun directMessageClosed() {
        directMessageChannel = null
    }

    /**
     * Same manager call as subscribe, without the debug log.
     */
    private fun subscribeTargetedChannel(channel: String) {
        pubnubManager?.newSubscription(channel)
    }

    /**
     * Handles 112 without reloading subscriptions, unlike a LAST request sent through 101.
     */
    private fun retrieveLastMessageHistories(replyTo: Messenger) {

        // An empty channel map gets one bare 105 reply. Otherwise each channel triggers its own
        // LAST request, and each sends its own 105 or 106. Null channels produce no reply, and
        // null subscriptions only log a warning.
        subscriptions?.also {
            // Gracefully exit back if there are no messaging channels for this event.
            if (it.channels?.isEmpty() == true) {
                try {
                    replyTo.send(android.os.Message.obtain(null, 105))
                } catch (e: RemoteException) {
                    CCLogger.error(TAG, "retrieveLastMessageHistories: no messages", "Unable to send message to remote client.", e)
                }
            } else {
                // Pull the last message from all channels.
                it.channels?.forEach { channel ->
                    retrieveHistory(MessageHistoryFilterFactory.filterFromType(channel.value, MessageHistoryFilterFactory.LAST), replyTo)
                }
            }
        } ?: CCLogger.warn(TAG, "retrieveLastMessageHistories: ", "called before subscriptions were ready.")
    }

    /**
     * A manager is built only when the publish, subscribe and auth keys are all non-null and
     * non-empty. Otherwise it logs an error and returns null, and the next access to pubnubManager
     * tries again.
     */
    private fun pubnubManagerFactory(credentials: MessagingCredentials?): PubnubManager? {
        val publishKey = credentials?.publishKey
        val subscribeKey = credentials?.subscribeKey
        val authKey = credentials?.authKey

        if (DEBUG) {
            CCLogger.log(TAG, "pubnubManagerFactory", "Starting pubnub with credentials = $credentials")
        }

        return if (!publishKey.isNullOrEmpty() && !subscribeKey.isNullOrEmpty() && !authKey.isNullOrEmpty()) {
            PubnubManager(credentials)
        } else {
            CCLogger.error(TAG, "pubnubManagerFactory", "Unable to start pubnub - invalid credentials.")
            null
        }
    }

    /**
     * Receives callbacks from the SubPnCallback given to initSubsAndListener.
     */
    private inner class OnMessageReceivedListener : IOnMessageReceived {

        override fun onMessageReceived(message: Message, channel: String) {

            // The catch sits inside the loop, so one unreachable client does not stop delivery to
            // the rest.
            if (directMessageChannel != null && directMessageChannel == channel) {
                for (client in listOfClients) {
                    try {
                        client.send(android.os.Message.obtain(null, 107, message))
                    } catch (e: RemoteException) {
                        CCLogger.error(TAG, "message", "Unable to send message to remote client.", e)
                    }
                }
            } else {
                // Any message on a channel other than the open direct one, including when none is
                // open, only raises that channel's count.
                PendingNotificationsCount.incrementCount(channel, this@MessagingService)
            }
        }

        override fun onNewChannelToSubscribe(channel: String) {
            subscribe(channel)
        }

        override fun setSubscriptions(apiSubscriptions: MessagingSubscriptions) {
            // Replaces the shared subscriptions; an existing manager keeps its credentials.
            this@MessagingService.subscriptions = apiSubscriptions
        }
    }

    interface IOnMessageReceived {
        fun onMessageReceived(message: Message, channel: String)

        fun onNewChannelToSubscribe(channel: String)

        fun setSubscriptions(apiSubscriptions: MessagingSubscriptions)
    }

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the service.
     */
    inner class MessagingServiceHandler : Handler() {
        override fun handleMessage(msg: android.os.Message) {
            // Requests 110 and 114 cast obj to String, so they need a String payload.
            when (msg.what) {
                // Register a client and confirm the registration
                102 -> {
                    // Messenger equality compares the underlying binders, so a client
                    // re-registering from the same Messenger is not added twice.
                    if (!listOfClients.contains(msg.replyTo)) {
                        listOfClients.add(msg.replyTo)
                    }
                    try {
                        // Confirmation 108 is sent even when the client was already registered.
                        msg.replyTo.send(android.os.Message.obtain(null, 108))
                    } catch (e: RemoteException) {
                        CCLogger.error(TAG, "handleMessage", "Unable to confirm the registration to remote client.", e)
                    }
                }

                // Unregister a client
                103 -> listOfClients.remove(msg.replyTo)

                // Direct message channel opened
                110 -> directMessageOpened(msg.obj as String)

                // Direct message channel closed
                111 -> directMessageClosed()

                // Clear the pending notifications count of a channel
                114 -> PendingNotificationsCount.setPendingNotificationsCount(msg.obj as String, 0, this@MessagingService)

                else -> {
                    // Unknown request types are dropped here.
                    if (!isPubnubCall(msg.what)) return

                    // Copied because the framework recycles the original Message after
                    // handleMessage returns, while the coroutine reads it later.
                    val message = android.os.Message.obtain(msg)

                    coroutineScope.launch {
                        // handle initial call
                        initializeJob?.run {
                            // For example, a 112 request arriving right after binding waits for
                            // the subscriptions to load. Once initialization has finished, there
                            // is no wait.
                            if (isActive) {
                                initializeJob?.join()
                            }
                        }
                        // Sends 113 to tell the client (if it gave a reply address) pubnub could not
                        // start, but the call still goes on to runPubnubCall, where every pubnub
                        // operation is skipped because of the null manager.
                        if (pubnubManager == null) {
                            try {
                                message.replyTo?.send(android.os.Message.obtain(null, 113))
                            } catch (e: RemoteException) {
                                CCLogger.error(TAG, "handleMessage", "Unable to send message to remote client.", e)
                            }
                        }

                        // The returned Boolean is not used here.
                        runPubnubCall(message)
                    }
                }
            }
        }

        // Runs the pubnub request selected by msg.what; returns false for unknown types and for the last messages request.
        protected suspend fun runPubnubCall(msg: android.os.Message): Boolean {

            with(msg) {

                when (what) {
                    100 -> sendPayload(obj as Message)

                    104 -> subscribe(obj as String)

                    109 -> unsubscribe(obj as? String)

                    // The only branch that suspends, since it may reload subscriptions first.
                    101 -> retrieveHistory(obj as FilterMessage, replyTo)

                    112 -> {
                        retrieveLastMessageHistories(replyTo)
                        return false
                    }
                    else -> return false
                }
            }
            return true
        }

        /**
         * Must list the same types as runPubnubCall. A type missing from this list is dropped, and
         * one missing from runPubnubCall does nothing.
         */
        private fun isPubnubCall(type: Int): Boolean = when (type) {
            100 -> true
            104 -> true
            109 -> true
            101 -> true
            112 -> true
            else -> false
        }
    }

    companion object {
        private val TAG = MessagingService::class.java.simpleName
        /**
         * False turns off every debug log; warnings and errors are logged regardless.
         */
        private val DEBUG = false
    }

}
