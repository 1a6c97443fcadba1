/*
 * Reads an attendee's columns from its stored values and builds display strings from them. Names
 * go through join, which drops an empty part and trims the result. That way display names, the
 * suffix form and initials all cope with a missing first or last name.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.text.TextUtils;

/** An attendee of the event (table attendees). */
@DatabaseTable(tableName = "attendees")
public class Attendee extends SyncObject {
    public static final String TABLE_NAME = "attendees";
    public static final String[] COLUMNS = {"oid", "ident", "messaging_id", "first_name", "last_name", "suffix",
            "organization_name", "job_title", "avatar_url", "email", "visible_on_attendee_list"};

    public enum AttendeeDisplayOrder { fnln, lnfn }

    public Attendee() {
    }

    public Attendee(ContentValues values) {
        super(values);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public String getSuffix() {
        return getAsString("suffix");
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public String getJobTitle() {
        return getAsString("job_title");
    }

    public String getAvatarUrl() {
        return getAsString("avatar_url");
    }

    public boolean isVisibleOnAttendeeList() {
        return getBoolean("visible_on_attendee_list");
    }

    public void setVisibleOnAttendeeList(boolean visible) {
        putBoolean("visible_on_attendee_list", visible);
    }

    /** "First Last". */
    public String getName() {
        return getOrderedDisplayName(AttendeeDisplayOrder.fnln);
    }

    public String getOrderedDisplayName(AttendeeDisplayOrder order) {
        // lnfn gives "Last, First", and any other order, null included, gives "First Last". With
        // only the last name Doe, both orders give Doe.
        return order == AttendeeDisplayOrder.lnfn ? join(", ", getLastName(), getFirstName()) : join(" ", getFirstName(), getLastName());
    }

    /** "First Last Suffix", empty for a hidden profile. */
    public String fullNameWithSuffix() {
        // The name is already trimmed, and a missing suffix leaves it unchanged. For example, Ann
        // Lee with Jr gives Ann Lee Jr.
        return join(" ", getName(), getSuffix());
    }

    public String getInitials() {
        String f = getFirstName(), l = getLastName();
        // Takes the first character of each non-empty name and upper-cases them in the default
        // locale. For example, ann and Lee give AL, and no names give an empty string.
        return ((TextUtils.isEmpty(f) ? "" : f.substring(0, 1)) + (TextUtils.isEmpty(l) ? "" : l.substring(0, 1))).toUpperCase();
    }

    static String join(String sep, String a, String b) {
        // If the first part is empty, the result is the second part trimmed, or an empty string
        // when it is null.
        if (TextUtils.isEmpty(a)) return b == null ? "" : b.trim();
        // Only the joined text is trimmed, so spaces inside it stay. For example, " Ann " and
        // "Lee" with a space separator give "Ann  Lee" with two spaces.
        return TextUtils.isEmpty(b) ? a.trim() : (a + sep + b).trim();
    }
}
