/*
 * Adds invitee rows for a schedule item to the local database. The organizer is stored first as
 * accepted, then each attendee as pending. Blank idents and idents already stored for that item
 * are skipped, so repeated calls do not add duplicates. The returned list holds only the rows this
 * call created.
 */
package com.pelnenix.bearing.client.model;

import java.util.ArrayList;
import java.util.List;

/** An invitee (attendee ident) of a schedule item; the organizer is one too (table schedule_item_invitees). */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject {
    public enum State {
        PENDING("pending"), ACCEPTED("accepted"), DECLINED("declined");

        private final String value;

        State(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /** Stores the organizer (accepted) and each attendee (pending) not yet invited; returns the new rows. */
    public static List<ScheduleItemInvitee> addAttendeesToScheduleItemInLocalDb(String organizerIdent, String scheduleItemOid, ArrayList<Attendee> attendees) {
        List<ScheduleItemInvitee> added = new ArrayList<>();
        // The organizer goes first, so an attendee carrying the organizer's ident is caught by the
        // duplicate check and stays accepted.
        add(added, scheduleItemOid, organizerIdent, true);
        if (attendees != null) for (Attendee a : attendees) add(added, scheduleItemOid, a.getIdent(), false);
        return added;
    }

    private static void add(List<ScheduleItemInvitee> added, String itemOid, String ident, boolean organizer) {
        if (ident == null || ident.isEmpty()
                || getCount(ScheduleItemInvitee.class, "schedule_item_oid = ? AND ident = ?", itemOid, ident) > 0) return;
        ScheduleItemInvitee invitee = new ScheduleItemInvitee();
        invitee.put("schedule_item_oid", itemOid);
        invitee.put("ident", ident);
        invitee.putBoolean("is_organizer", organizer);
        invitee.put("state", (organizer ? State.ACCEPTED : State.PENDING).value());
        // Tagged 'C', the same mark EventSetting uses for values written by the app.
        invitee.setUpdatedBy("C");
        invitee.save();
        added.add(invitee);
    }
}
