/*
 * Saves schedule items and invitees locally first, then sends the matching PUT or POST through the
 * shared HTTP client as a retryable request.
 */
package com.pelnenix.bearing.client.eventguide.myschedule

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpRequest
import org.json.JSONArray
import org.json.JSONObject

/** Stores schedule changes locally and queues them for the backend (retried while the event stays selected). */
class MyScheduleHandler {

    fun updateScheduleItem(item: ScheduleItem) {
        item.save()
        send(CompassHttpClient.getInstance().put(itemUrl(item.oid), item.toJSON(), null))
    }

    fun addInvitees(invitees: List<ScheduleItemInvitee>) {
        invitees.forEach { it.save() }
        // Sends one POST per schedule item, so three invitees spread over two items send two
        // requests, each with its own "invitees" array.
        invitees.groupBy { it.getAsString("schedule_item_oid") }.forEach { (itemOid, group) ->
            val body = JSONObject().put("invitees", JSONArray(group.map { it.toJSON() }))
            send(CompassHttpClient.getInstance().post("${itemUrl(itemOid)}/invitees", body, null))
        }
    }

    private fun itemUrl(oid: String?) =
        CompassUriBuilder(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL).apply { appendEncodedPath(oid) }.toString()

    private fun send(request: HttpRequest) {
        // Retries are tied to the selected event's oid, and dispatch gets no callback, so the
        // outcome is not reported back here.
        request.retryable(Event.getSelectedEventOid())
        request.dispatch(null)
    }
}
