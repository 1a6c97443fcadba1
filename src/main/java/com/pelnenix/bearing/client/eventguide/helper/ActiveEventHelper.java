package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;

import com.pelnenix.bearing.client.model.Event;

/** The event the guide currently shows. */
public final class ActiveEventHelper {
    private ActiveEventHelper() {
    }

    public static Event getActiveEvent(Context context) {
        return Event.getSelectedEvent();
    }
}
