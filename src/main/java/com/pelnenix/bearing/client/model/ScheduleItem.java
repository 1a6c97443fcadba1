/*
 * Schedule item row with typed access to its columns. Datetimes are stored and read in the event's
 * time zone through eventZone. Available actions are kept as JSON array text. saveWithStatus sets
 * the status column and then persists the row.
 */
package com.pelnenix.bearing.client.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** An entry of the user's schedule: a session or a custom appointment (table schedule_items). */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject {
    public enum Status { added, removed }

    public enum RegistrationStatus { registered, pending_registration, pending_unregistration, unregistered }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getNote() {
        return getAsString("note");
    }

    public void setNote(String note) {
        put("note", note);
    }

    public String getLocation() {
        return getAsString("location");
    }

    public void setLocation(String location) {
        put("location", location);
    }

    public String getAppointmentType() {
        return getAsString("appointment_type");
    }

    public void setAppointmentType(String type) {
        put("appointment_type", type);
    }

    public Date getStartDatetime() {
        return getDate("start_datetime", eventZone());
    }

    public void setStartDatetime(Date date) {
        putDate("start_datetime", date, eventZone());
    }

    public Date getEndDatetime() {
        return getDate("end_datetime", eventZone());
    }

    public void setEndDatetime(Date date) {
        putDate("end_datetime", date, eventZone());
    }

    public List<String> getAvailableActions() {
        List<String> list = new ArrayList<>();
        try {
            // A missing column or text that fails to parse is swallowed, so callers get an empty
            // list, or the actions read before the failure, never null.
            JSONArray a = new JSONArray(getAsString("available_actions"));
            for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
        } catch (JSONException | NullPointerException ignored) {
        }
        return list;
    }

    public void setAvailableActions(List<String> actions) {
        // Stored as JSON array text, the form getAvailableActions parses back, for example
        // ["cancel","edit"].
        put("available_actions", new JSONArray(actions).toString());
    }

    public void setIsUserUpdated(boolean updated) {
        putBoolean("is_user_updated", updated);
    }

    /** Saves the item with this schedule membership status. */
    public long saveWithStatus(Status status) {
        // A null status throws NullPointerException before anything is saved. name() stores the
        // constant's name, such as "removed".
        put("status", status.name());
        return save();
    }
}
