package com.pelnenix.bearing.client.eventguide.messaging.api;

import androidx.annotation.WorkerThread;

import java.util.List;

/** Messaging backend calls (Java, so Kotlin callers read getSubscriptions() as a property). Blocking. */
public interface MessagingAPI {
    MessagingSubscriptions getSubscriptions();

    @WorkerThread
    MessagingChannel requestChannel(List<String> userOids);

    boolean block(String channelOid, String userOid, boolean on);

    boolean carbonCopy(String text, String senderOid, String senderName, String receiverOid, String receiverName, String sendDate);
}
