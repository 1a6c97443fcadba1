/*
 * Every public call is turned into an event name with named values and goes through record, which
 * drops null values, adds the one-shot fromDEG marker, logs the event and hands a fact to
 * trackFact, which sends it only while the integration flag is on. pageViewed also sends a
 * navigation fact for pages opened from the event guide, plus a page-view fact. Counters count
 * each name in memory, with updates locked on the map.
 */
package com.pelnenix.bearing.analytics

import android.os.Bundle
import com.cvent.analytics.CoreAnalyticsFact
import com.pelnenix.bearing.analytics.facts.CCNavigationActionFact
import com.pelnenix.bearing.analytics.facts.CCPageViewFact
import com.pelnenix.bearing.analytics.facts.CCUserActionFact
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.util.CCLogger
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType

/** App analytics: each event is logged and sent to the analytics client while its integration is on; sync counters are kept in memory. */
object AnalyticsEngine {
    private const val TAG = "AnalyticsEngine"
    /**
     * Consumed by the next record call, which adds fromDEG=true to that event and clears it.
     */
    private var actionFromDEG = false
    /**
     * Counts per counter name since the process started; increment locks on this map while reading
     * and writing it.
     */
    val counters = HashMap<String, Int>()

    /** Marks the next logged event as started from the event guide (DEG). */
    @JvmStatic
    fun setIsActionFromDEG(fromDEG: Boolean) {
        actionFromDEG = fromDEG
    }

    @JvmStatic
    fun pageViewed(action: TrackedActionType, viewType: TrackedParameterType, oid: String?, args: Bundle?, params: TrackedParameterMap) {
        // A page opened from the event guide is also a navigation out of the guide.
        if (actionFromDEG) {
            // This check must come before record below, because record clears actionFromDEG.
            CCAnalyticsExtentions.trackFact {
                CCNavigationActionFact(viewType.toString(), oid.orEmpty(), TrackedParameterContext.ACTION_CONTEXT_NAX_EVENT_GUIDE.toString(), null, null)
            }
        }
        // Only the argument keys are sent, for example keys a and b give "a, b"; without args that
        // value is null and dropped.
        record(action.toString(), "viewType" to viewType.toString(), "oid" to oid, "params" to params.toString(),
                "args" to args?.keySet()?.joinToString())
        CCPageViewFact.track(viewType.toString(), oid, null, null)
    }

    @JvmStatic
    fun logNoteExport(context: TrackedParameterContext, count: Int) {
        record("note_export", "context" to context.toString(), "count" to count)
        CCAnalyticsExtentions.trackFact { CCUserActionFact("export", "note", "list", context.toString(), null, null, null) }
    }

    @JvmStatic
    fun logEmbeddedVideoMetrics(context: TrackedParameterContext, tableName: String, oid: String) =
            record("embedded_video", "context" to context.toString(), "tableName" to tableName, "oid" to oid)

    @JvmStatic
    fun logAppointment(scheduleItem: ScheduleItem, context: TrackedParameterContext?) =
            record("appointment", "context" to context?.toString(), "oid" to scheduleItem.oid)

    @JvmStatic
    fun logDownSyncDuration(duration: Long) = record("down_sync_duration", "duration" to duration)

    @JvmStatic
    fun logSyncRowChanges(rows: Int) = record("sync_row_changes", "rows" to rows)

    @JvmStatic
    fun incrementBigSyncCount() = increment("big_sync_count")

    @JvmStatic
    fun incrementDownSyncFailureCount() = increment("down_sync_failure_count")

    private fun increment(name: String) {
        // Reading, adding one and storing happen under one lock so concurrent increments are not
        // lost; the first call for a name gives 1.
        val count = synchronized(counters) { ((counters[name] ?: 0) + 1).also { counters[name] = it } }
        record(name, "count" to count)
    }

    private fun record(name: String, vararg params: Pair<String, Any?>) {
        // A LinkedHashMap keeps the order of the parameters, so the log shows, for example,
        // "note_export {context=X, count=2}".
        val props = params.filter { it.second != null }.toMap(LinkedHashMap<String, Any?>())
        if (actionFromDEG) {
            props["fromDEG"] = true
            actionFromDEG = false
        }
        CCLogger.log(TAG, "$name $props")
        CCAnalyticsExtentions.trackFact { CoreAnalyticsFact(name, props) }
    }
}
