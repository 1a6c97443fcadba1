package com.pelnenix.bearing.client.eventguide.messaging.api

/** PubNub keyset and access-manager token handed out by the messaging backend. */
data class MessagingCredentials(val publishKey: String?, val subscribeKey: String?, val authKey: String?)
