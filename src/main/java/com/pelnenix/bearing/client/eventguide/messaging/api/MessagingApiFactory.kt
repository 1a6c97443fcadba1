/*
 * Creates the MessagingAPI that callers use; each call builds a new PublicanMessagingAPI after
 * checking the event's GROUP_MESSAGING feature flag.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api

import com.pelnenix.bearing.client.model.Event

object MessagingApiFactory {

    @JvmStatic
    fun createMessagingAPI(): MessagingAPI {
        return if (Event.isFeatureEnabled(Event.Feature.GROUP_MESSAGING)) {
            PublicanMessagingAPI()
        } else PublicanMessagingAPI()
    }
}
