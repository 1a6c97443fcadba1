package com.pelnenix.bearing.client.model;

/** A contact the user exchanged details with (table contacts). */
@DatabaseTable(tableName = "contacts")
public class Contact extends SyncObject {
    /**
     * The constant names are lowercase, so name() gives, for example, "pending".
     */
    public enum Status { pending, accepted, declined }
}
