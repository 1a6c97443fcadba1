package com.pelnenix.bearing.client.model;

/** An entry of the event's launch menu (table launch_items). */
@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject {
}
