/*
 * Session row plus a static rule that turns reservation, schedule and capacity facts into one of
 * the CAPACITY_STATUS_* codes.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

/** A session of the event (table activities). */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject {
    public static final int CAPACITY_STATUS_NONE = 0;
    public static final int CAPACITY_STATUS_AVAILABLE = 1;
    public static final int CAPACITY_STATUS_FULL = 2;
    public static final int CAPACITY_STATUS_WAITLIST = 3;
    public static final int CAPACITY_STATUS_PENDING = 4;
    public static final int CAPACITY_STATUS_SCHEDULED = 5;

    /** How a session's seats look to the user, one of the CAPACITY_STATUS_* codes. */
    public static int getCapacityStatus(boolean isScheduled, String capacityType, String sessionState, boolean isReservationPending,
                                        boolean isIntegrationEnabled, String externalSource, User user) {
        // Check order sets priority. A pending reservation beats being scheduled, and both beat
        // the capacity checks, so a scheduled session that is full still reports SCHEDULED.
        if (isReservationPending) return CAPACITY_STATUS_PENDING;
        if (isScheduled) return CAPACITY_STATUS_SCHEDULED;
        // No capacity type, unlimited capacity, an external source with integration off, or a user
        // blocked from the selected event all hide capacity. user must be non-null once this check
        // is reached.
        if (TextUtils.isEmpty(capacityType) || "unlimited".equals(capacityType)
                || (!TextUtils.isEmpty(externalSource) && !isIntegrationEnabled)
                || user.isBlockedFromEvent(Event.getSelectedEventOid())) return CAPACITY_STATUS_NONE;
        // Only a full session changes the result. Type waitlist with state full gives WAITLIST;
        // any other limited type with state full gives FULL.
        if ("full".equals(sessionState)) return "waitlist".equals(capacityType) ? CAPACITY_STATUS_WAITLIST : CAPACITY_STATUS_FULL;
        return CAPACITY_STATUS_AVAILABLE;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public String getLocationName() {
        return getAsString("location_name");
    }

    public boolean isPollAvailable() {
        return getBoolean("poll_available");
    }
}
