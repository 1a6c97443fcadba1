package com.pelnenix.bearing

import standin.BackendStandIn
import standin.PubNubStandIn

/** The backend and PubNub stand-ins on loopback, shared by the tests of one run, and the app pointed at them. */
object StandIns {
    val backend: BackendStandIn by lazy { BackendStandIn.start(0) }
    val pubnub: PubNubStandIn by lazy { PubNubStandIn.start(0) }

    /** Points the app at the stand-ins and forgets what an earlier test's app kept in static fields. */
    fun use() {
        System.setProperty("bearing.backendUrl", backend.baseUrl())
        System.setProperty("bearing.pubnub.origin", pubnub.origin())
        resetAppState()
    }

    /** Robolectric makes a new Application per test; the app's singletons would still hold the old one's state. */
    fun resetAppState() {
        clear("com.pelnenix.bearing.client.util.db.StorageManager", "instance")
        clear("com.pelnenix.bearing.client.model.User", "instance")
        clear("com.pelnenix.bearing.client.model.Event", "selected")
    }

    private fun clear(className: String, field: String) {
        Class.forName(className).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
