package com.pelnenix.bearing.client.model;

import java.util.Date;

/** A local reminder of a schedule item (table reminders, one per schedule item: its oid is the item's oid). */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject {
    /** Minutes before the start for each option: none, at start, 5, 15, 30 (R.array.schedule_screen_reminder_intervals). */
    private static final int[] MINUTES = {0, 0, 5, 15, 30};

    public static int reminderIntervalMinutesForIndex(int index) {
        // Indexes out of range give 0, the same as no reminder.
        return index < 0 || index >= MINUTES.length ? 0 : MINUTES[index];
    }

    /** The option index (1..4) of a lead time, or null. */
    public static Long reminderIntervalIndexForMinutes(long minutes) {
        // Starts at 1, so a lead of 0 minutes maps to "at start" (1) and never to "none" (0). For
        // example, 15 gives 3.
        for (int i = 1; i < MINUTES.length; i++) if (MINUTES[i] == minutes) return (long) i;
        return null;
    }

    public static Reminder reminderForOid(String remindableOid) {
        return findFirstByOid(Reminder.class, remindableOid);
    }

    public String getRemindableOid() {
        return getOid();
    }

    public void setRemindableOid(String oid) {
        // Setting the remindable oid rewrites this row's own oid.
        setOid(oid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public Date getStartDatetime() {
        return getDate("start_datetime", eventZone());
    }

    public void setStartDatetime(Date date) {
        putDate("start_datetime", date, eventZone());
    }

    public Date getFireDate() {
        return getDate("fire_date", eventZone());
    }

    public void setFireDate(Date date) {
        putDate("fire_date", date, eventZone());
    }
}
