package com.pelnenix.bearing.client.model;

/** A notification of the event as read from the notifications table (newest by received_at). */
public class EventNotification extends Notification {
}
