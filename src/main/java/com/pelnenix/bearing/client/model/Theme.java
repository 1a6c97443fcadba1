package com.pelnenix.bearing.client.model;

/** The event's theme (table themes, JSON in column json); nothing in this app reads a cached copy of it. */
@DatabaseTable(tableName = "themes")
public class Theme extends SyncObject {

    /** Called after the themes table syncs, to refresh a cached copy; no screen here reads one. */
    public static void refreshCachedThemeJson() {
    }
}
