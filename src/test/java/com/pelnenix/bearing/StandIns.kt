package com.pelnenix.bearing

import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount
import standin.BackendStandIn
import standin.PubNubStandIn

/** The backend stand-in on loopback, new for each test, PubNub's shared by the tests of one run, and the app pointed at them. */
object StandIns {
    private var current: BackendStandIn? = null
    /**
     * Port 0 takes any free port. Each newly started backend is given the one shared PubNub.
     */
    val backend: BackendStandIn get() = current ?: BackendStandIn.start(0).also { current = it; it.pubnub = pubnub }
    val pubnub: PubNubStandIn by lazy { PubNubStandIn.start(0) }

    /** Points the app at the stand-ins, a backend with none of an earlier test's changes, and forgets what an earlier test's app kept in static fields. */
    fun use() {
        // Clearing current makes the getter below start a fresh backend on its first use.
        current?.stop()
        current = null
        System.setProperty("bearing.backendUrl", backend.baseUrl())
        System.setProperty("bearing.pubnub.origin", pubnub.origin())
        resetAppState()
    }

    /** Robolectric makes a new Application per test; the app's singletons would still hold the old one's state. */
    fun resetAppState() {
        clear("com.pelnenix.bearing.client.util.db.StorageManager", "instance")
        clear("com.pelnenix.bearing.client.model.User", "instance")
        clear("com.pelnenix.bearing.client.model.Event", "selected")
        PendingNotificationsCount.clear()
    }

    private fun clear(className: String, field: String) {
        // The null receiver reads the field as static. A missing class or field throws, which
        // fails the test at once.
        Class.forName(className).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
