/*
 * Pulls event notifications from a server and stores the new ones in the event database. sync
 * starts an IO work block that builds a subscribe URL from a device endpoint setting, the selected
 * event and a stored since date. It fetches the body through stringRequestAsFlow and hands it to
 * saveNotifications, which deserializes the body, inserts unseen notifications in one transaction
 * and then notifies content observers. Afterwards the since date is recomputed from the latest
 * stored message, and that message goes to the recovery manager. The shared interrupt flag is
 * checked once per notification, and the done message is sent from a finally block, so early
 * returns also report completion.
 */
package com.pelnenix.bearing.client.notifications

import android.os.Messenger
import com.android.volley.toolbox.RequestFuture
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.EventNotification
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.model.ObjectJSONSerializer
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.notifications.push.PushNotificationRecoveryManager
import com.pelnenix.bearing.client.util.db.DBTransaction
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import com.pelnenix.bearing.net.httpclient.NetworkQueue
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import com.pelnenix.util.date.DateUtility
import java.security.SecureRandom
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.singleOrNull
import kotlinx.coroutines.runInterruptible
import org.json.JSONArray
import org.json.JSONException

/**
 * The interrupt flag is supplied by the caller, so whoever holds the same AtomicBoolean can stop a
 * save in progress.
 */
class NotificationSync(private val interrupt: AtomicBoolean) : ISyncTask {

    /**
     * Receives the newest stored event message once a sync pass gets past saving.
     */
    private val recoveryManager = PushNotificationRecoveryManager()

    override fun sync() {
        sync(null)
    }

    override fun sync(replyTo: Messenger?) {
        fun Exception.log(urlString: String?) {
            CCLogger.error(TAG, "sync", "Error trying to get notifications from server . Url = $urlString", this)
        }

        // Only the listed checked exceptions are caught; any other exception passes through the
        // catches, though the finally block still runs.
        work("NotificationsSync", Dispatchers.IO) {
            var urlString: String? = null
            try {
                // A missing apid setting and an empty one are treated alike.
                var endPoint = AppSetting.settingValueForName("apid")?.takeIf { it.isNotEmpty() }

                if (endPoint == null) {
                    // The fallback endpoint is new on each call, since nextDouble gives a fresh
                    // value in [0, 1) every time, for example "anonDevice-0.37...".
                    val randomDouble = SecureRandom().nextDouble()
                    endPoint = "anonDevice-$randomDouble"
                }

                // With no selected event nothing is fetched, but finally still sends the done
                // message.
                val eventId = Event.getSelectedEventOid()?.takeIf { it.isNotEmpty() } ?: return@work

                val user = User.getInstance()
                val userIdent = user.ident

                var lastSyncDate = EventSetting.settingValueForName("notificationLastSyncDate")
                if (lastSyncDate == null) {
                    // On first sync the since value is the epoch, so the request asks for
                    // everything.
                    lastSyncDate = DateUtility.formatDatetimeForRESTURL(Date(0))
                }

                val builder = NotificationSyncHelper.buildSubscribeNotificationUri(endPoint, eventId, "Event")
                builder.appendQueryParameter("since", lastSyncDate)

                if (!userIdent.isNullOrEmpty()) {
                    builder.appendQueryParameter("ident", userIdent)
                }

                urlString = builder.build().toString()
                // A failed request is logged as a warning and the flow emits nothing, so
                // singleOrNull gives null and the sync ends without saving or moving the since
                // date.
                val response = stringRequestAsFlow(urlString)
                    .catch { e -> CCLogger.warn(TAG, "syncNotificatdions", "Error trying to get notificatdions from server $urlString", e as? Exception, false) }
                    .singleOrNull() ?: return@work

                // runInterruptible runs the blocking database work so that coroutine cancellation
                // interrupts the thread; checkInterrupt's InterruptedException lands in the first
                // catch.
                runInterruptible { saveNotifications(response, eventId) }

                // The stored since date comes from local messages, not the server, and is written
                // even when the save transaction reported false.
                EventSetting.saveSettingValueForName(lastNotificationSyncDate, "notificationLastSyncDate", true)

                recoveryManager.checkForMissingPushNotifications(latestEventMessage)
            } catch (e: InterruptedException) {
                // Interrupted: stop without logging.
            } catch (e: ExecutionException) {
                e.log(urlString)
            } catch (e: InstantiationException) {
                e.log(urlString)
            } catch (e: JSONException) {
                e.log(urlString)
            } catch (e: IllegalAccessException) {
                e.log(urlString)
            } catch (e: TimeoutException) {
                e.log(urlString)
            } finally {
                SyncTaskHelper.sendDoneMessage(this@NotificationSync, replyTo)
            }
        }
    }

    @Throws(InterruptedException::class)
    fun checkInterrupt() {
        // Throws out of the per-notification loop, so an interrupt stops the save partway through.
        if (interrupt.get()) {
            throw InterruptedException()
        }
    }

    /**
     * Nothing in this class clears the flag once it is set.
     */
    override fun interrupt() {
        interrupt.set(true)
    }

    @Throws(
        JSONException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        InterruptedException::class
    )
    internal fun saveNotifications(json: String, eventOid: String?) {
        // The deserializer returns Any; only a List result is saved.
        val response: Any = ObjectJSONSerializer.deserializeJSONObject(JSONArray(json))

        val succeeded = StorageManager.getInstance().databaseQueryHelper.executeInTransaction(
            DBContext.DBContextType.EVENT, object : DBTransaction {
            override fun runWithDb(db: SQLiteDatabaseHolder): Boolean {
                // Stays false for a non-list response, so no change notification follows.
                var handledAllMessages = false
                if (response is List<*>) {
                    handledAllMessages = true
                    // Elements that are not Notification are dropped; ifEmpty with an empty
                    // sequence changes nothing.
                    for (notification in response.asSequence()
                        .map { element -> element as? Notification }
                        .filterNotNull()
                        .ifEmpty { emptySequence() }) {
                        checkInterrupt()
                        // Lets other threads waiting on the database run between inserts.
                        db.yieldIfContendedSafely()
                        try {
                            // Notifications already stored under the same oid are skipped and do
                            // not affect the result.
                            if (notificationDoesNotExist(notification)) {
                                val saved = saveNotification(notification)
                                handledAllMessages = handledAllMessages and saved
                            }
                        } catch (e: Exception) {
                            // One failed item is logged and the loop goes on, but the pass as a
                            // whole reports false.
                            CCLogger.error(
                                NotificationSync.TAG, "saveNotifications",
                                "Error in saving notification from response. Response = $response",
                                e
                            )
                            handledAllMessages = false
                        }
                    }
                }
                // True only if every new notification saved; executeInTransaction's result decides
                // whether observers are notified.
                return handledAllMessages
            }
        })
        if (succeeded) {
            val notificationsUri = EventContentProvider.buildEntityUri(
                eventOid, "notifications"
            ).build()
            ApplicationDelegate.getContext()
                .contentResolver.notifyChange(notificationsUri, null)
        }
    }

    companion object {
        private val TAG = NotificationSync::class.java.simpleName

        private fun saveNotification(notification: Notification): Boolean {
            // New rows start unread and are marked as updated by "C".
            notification.notificationState = Notification.NotificationState.UNREAD
            notification.updatedBy = "C"

            // A return of -1 from saveWithUpdatedAt counts as a failed insert.
            return notification.saveWithUpdatedAt(Date()) != -1L
        }

        val lastNotificationSyncDate: String
            /**
             * Formatted date for the REST url: one second after the created at date of the latest
             * event message, or the epoch when there is no stored message.
             * */
            get() {
                var notificationLastSyncDate: String? = null
                // The count covers Notification rows, while the latest message is an
                // EventNotification; if either is missing, the epoch is used.
                if (eventMessagesCount > 0) {
                    val latestEvent = latestEventMessage
                    if (latestEvent != null) {
                        val lastMessageDate = latestEvent.createdAt
                        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                        cal.time = lastMessageDate
                        // Adding one second moves past the newest message; createdAt 10:00:00 UTC
                        // gives since 10:00:01.
                        cal.add(Calendar.SECOND, 1)
                        notificationLastSyncDate = DateUtility.formatDatetimeForRESTURL(cal.time)
                    }
                }
                if (notificationLastSyncDate.isNullOrEmpty()) {
                    notificationLastSyncDate = DateUtility.formatDatetimeForRESTURL(Date(0))
                }
                return notificationLastSyncDate
            }

        private val eventMessagesCount: Long
            get() = SyncObject.getCount(Notification::class.java)

        val latestEventMessage: EventNotification?
            get() {
                // The order string and the "1" pick the single message with the newest
                // received_at, whose createdAt is then used above.
                val notifications = SyncObject.findByCriteria(
                    true,
                    EventNotification::class.java, null, null, "received_at DESC", "1"
                )
                return notifications.firstOrNull()
            }
    }

    private fun notificationDoesNotExist(notification: Notification): Boolean {
        // Counts stored rows with the same oid; zero means the notification is new.
        return SyncObject.getCount(Notification::class.java, "oid = ?", notification.oid) == 0L
    }
}

/**
 * The flow is cold: each collection queues a new request, and runInterruptible lets cancellation
 * interrupt the blocking wait, while request errors reach the collector's catch.
 */
fun stringRequestAsFlow(url: String): Flow<String> {
    return flow {
        val future = RequestFuture.newFuture<String>()
        val stringRequest = NetworkQueue.CCStringRequest(url, future, future)
        NetworkQueue.getInstance().addToRequestQueue(stringRequest)
        val responseAsString = runInterruptible { future.awaitStringRequest() }
        emit(responseAsString)
    }
}
