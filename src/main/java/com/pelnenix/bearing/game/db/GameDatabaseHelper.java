/*
 * Creates and opens the SQLite database game.db, where each table's rows are keyed by an
 * autoincrement _id. The schema is at version 1; an upgrade drops every table and recreates it, so
 * stored rows are lost. getWritableDatabase opens the database through SQLiteOpenHelper, which
 * runs onCreate on first open, and wraps the handle in an SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/** Opens game.db with the seven tables GameContentProvider serves. */
public class GameDatabaseHelper {
    /**
     * Each entry is a table name followed by its column list. One string therefore serves CREATE
     * TABLE whole and DROP TABLE once cut at the first space. In game_info, a second row with the
     * same event_oid replaces the first.
     */
    private static final String[] TABLES = {
            "achievements (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, event_oid TEXT, category_oid TEXT, name TEXT, description TEXT, points INTEGER, image_url TEXT, sort_order INTEGER)",
            "categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, event_oid TEXT, name TEXT, sort_order INTEGER)",
            "game_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT UNIQUE ON CONFLICT REPLACE, enabled INTEGER, ends_at TEXT, end_date TEXT, end_time TEXT, time_zone TEXT)",
            "rule_actions (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, event_oid TEXT, achievement_oid TEXT, action TEXT, table_name TEXT, entity_oid TEXT, points INTEGER)",
            "player_progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, player_oid TEXT, achievement_oid TEXT, progress INTEGER, completed INTEGER, updated_at TEXT)",
            "player (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, event_oid TEXT, first_name TEXT, last_name TEXT, image_url TEXT, points INTEGER, rank INTEGER)",
            "player_actions (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, action TEXT, table_name TEXT, entity_oid TEXT, created_at TEXT, synced INTEGER)"
    };

    private final SQLiteOpenHelper helper;

    public GameDatabaseHelper(Context context) {
        helper = new SQLiteOpenHelper(context, "game.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (String table : TABLES) {
                    // The table name ends at the first space; for example, the categories entry
                    // yields just categories.
                    db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
                }
                onCreate(db);
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        return new SQLiteDatabaseHolder(helper.getWritableDatabase());
    }
}
