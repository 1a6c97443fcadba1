// Stand-in for com.cvent.analytics (the maker's analytics library): facts, toProp, and a client that records and logs them.
package com.cvent.analytics

import android.util.Log

open class CoreAnalyticsFact(val type: String, val props: Map<String, *>) {
    override fun toString() = "$type $props"
}

fun String.toProp(value: Any?): Pair<String, Any?> = this to value

object CoreAnalytics {
    /** Every fact tracked since start, oldest first. */
    val trackedFacts: MutableList<CoreAnalyticsFact> = java.util.Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun track(fact: CoreAnalyticsFact) {
        trackedFacts.add(fact)
        Log.i("CoreAnalytics", fact.toString())
    }
}
