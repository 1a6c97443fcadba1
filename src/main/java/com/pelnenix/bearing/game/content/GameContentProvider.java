/*
 * Serves the game tables (achievements, categories, game_info, rule_actions, player_progress,
 * player, player_actions) to other components through content URIs. A static UriMatcher turns each
 * incoming URI into a code, getTableName maps that code to one table, and each query or write
 * method runs directly on that table through the shared database helper. Queries register their
 * cursor for change notification on the requested URI, and writes that change at least one row
 * call notifyChange on the URI they were given. onCreate must have set the static database field
 * before any query or write runs.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends ContentProvider {
    private static final String TAG = GameContentProvider.class.getSimpleName();

    private static final String AUTHORITY = "com.pelnenix.app4ASPJI1Gar.game.provider";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes use the hundreds digit for the URI shape (1xx list, 2xx single item, 3xx update
     * path) and the last two digits for the table, so 105, 205 and 305 are all player.
     */
    private static final int ACHIEVEMENTS = 100;
    private static final int ACHIEVEMENT_ITEMS = 200;

    private static final int CATEGORIES = 101;
    private static final int CATEGORY_ITEMS = 201;

    private static final int GAME_INFO = 102;
    private static final int GAME_ITEMS = 202;

    private static final int RULE_ACTIONS = 103;
    private static final int RULE_ITEMS = 203;

    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER_PROGRESS_ITEMS = 204;
    private static final int PLAYER_PROGRESS_UPDATE = 304;

    private static final int PLAYER = 105;
    private static final int PLAYER_ITEMS = 205;
    private static final int PLAYER_UPDATE = 305;

    private static final int PLAYER_ACTIONS = 106;
    private static final int PLAYER_ACTIONS_ITEMS = 206;

    static {
        // Every table gets a list path and an item path, and only player_progress and player also
        // get an update path.
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENT_ITEMS);

        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORY_ITEMS);

        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_ITEMS);

        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ITEMS);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_ITEMS);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE);

        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ITEMS);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), PLAYER_UPDATE);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTIONS_ITEMS);
    }

    private static String getBasePath(String basePath) {
        return "game/" + basePath + "/";
    }

    /**
     * The "#" wildcard matches one numeric segment, so "game/player/42" matches PLAYER_ITEMS.
     */
    private static String getItemBasePath(String basePath) {
        return getBasePath(basePath) + "#";
    }

    /**
     * Update paths use their own "game/update/" prefix, but getTableName sends them to the same
     * table as the plain path.
     */
    private static String getUpdateBasePath(String basePath) {
        return "game/update/" + basePath + "/";
    }

    /**
     * The context is null until the provider is attached, and callers then skip notification
     * rather than failing.
     */
    @Nullable
    private ContentResolver getContentResolver() {
        if (getContext() == null) {
            return null;
        }

        return getContext().getContentResolver();
    }

    /**
     * For example, getUri("player") yields a URI that matches the PLAYER code.
     */
    public static Uri getUri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(path));
    }

    public static Uri getUpdateUri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(path));
    }

    /**
     * This field is static, so every instance shares the helper assigned by the most recent
     * onCreate.
     */
    private static GameDatabaseHelper database;

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unmatched URI throws here, before the database is opened.
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabase = database.getWritableDatabase();

        // The id segment of an item URI is not added to the filter, so callers must pass their own
        // selection to reach one row.
        Cursor cursor = sqLiteDatabase.query(tableName,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Changes later notified for this URI can then reach observers of the returned
                // cursor.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update paths have a type string, and every other URI, known or not, yields
        // null.
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_UPDATE:
                return "playerProgressUpdateType";
            case PLAYER_UPDATE:
                return "playerUpdateType";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long result;

        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabase = database.getWritableDatabase();
        result = sqLiteDatabase.insert(tableName, null, values);

        // A negative row id means the insert failed, so Uri.EMPTY is returned and nothing is
        // notified.
        if (result >= 0) {
            // The returned URI is built from the table name, not from the incoming URI, so an
            // insert made through an update path still gets the table's plain base path.
            Uri insertUri = ContentUris.withAppendedId(getUri(tableName), result);
            notifyChange(uri);
            return insertUri;
        }

        return Uri.EMPTY;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabase = database.getWritableDatabase();
        // Any database error is logged and thrown on to the caller, so no change is notified.
        try {
            result = sqLiteDatabase.delete(tableName,
                    selection,
                    selectionArgs);
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
            throw e;
        }

        // When no row matched, nobody is notified.
        if (result > 0) {
            notifyChange(uri);
        }
        return result;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result;

        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabase = database.getWritableDatabase();
        result = sqLiteDatabase.update(tableName,
                values,
                selection,
                selectionArgs);

        // Observers are notified only when at least one row changed.
        if (result > 0) {
            notifyChange(uri);
        }

        return result;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        int result = 0;

        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabase = database.getWritableDatabase();
        // The whole batch shares one transaction, and observers are notified once after the loop
        // rather than per row.
        sqLiteDatabase.beginTransaction();

        try {
            for (ContentValues value : values) {
                // insertOrThrow throws on failure, and the exception then leaves the method before
                // setTransactionSuccessful and notifyChange run.
                long _id = sqLiteDatabase.insertOrThrow(tableName, null, value);
                if (_id >= 0) {
                    result++;
                } else {
                    break;
                }
            }

            if (result >= 0) {
                sqLiteDatabase.setTransactionSuccessful();
                notifyChange(uri);
            }
        } finally {
            // Running endTransaction in finally means the transaction is closed even when an
            // insert threw.
            sqLiteDatabase.endTransaction();
        }

        return result;
    }

    private String getTableName(Uri uri) {
        // List, item and update codes of the same table resolve to one table name.
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS:
            case ACHIEVEMENT_ITEMS:
                return "achievements";

            case CATEGORIES:
            case CATEGORY_ITEMS:
                return "categories";

            case GAME_INFO:
            case GAME_ITEMS:
                return "game_info";

            case RULE_ACTIONS:
            case RULE_ITEMS:
                return "rule_actions";

            case PLAYER_PROGRESS:
            case PLAYER_PROGRESS_ITEMS:
            case PLAYER_PROGRESS_UPDATE:
                return "player_progress";

            case PLAYER:
            case PLAYER_ITEMS:
            case PLAYER_UPDATE:
                return "player";

            case PLAYER_ACTIONS:
            case PLAYER_ACTIONS_ITEMS:
                return "player_actions";

            default:
                // This case also covers UriMatcher.NO_MATCH, so every caller of getTableName fails
                // fast on a foreign URI.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private void notifyChange(@NonNull Uri uri) {
        ContentResolver resolver = getContentResolver();
        if (resolver != null) {
            try {
                // Passing a null observer notifies every registered observer, and a
                // ConcurrentModificationException is ignored so the write's result is still
                // returned.
                resolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException caught) {
            }
        }
    }
}
