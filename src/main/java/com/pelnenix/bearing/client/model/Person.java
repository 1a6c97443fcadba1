package com.pelnenix.bearing.client.model;

/** A speaker or other listed person (table people). */
@DatabaseTable(tableName = "people")
public class Person extends SyncObject {
    /** display_name, else "First Last". */
    public String getDisplayName() {
        String name = getAsString("display_name");
        // An empty display_name counts as missing.
        return name != null && !name.isEmpty() ? name : Attendee.join(" ", getAsString("first_name"), getAsString("last_name"));
    }
}
