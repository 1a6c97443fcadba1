/*
 * Wraps one ContentValues for key lookups. setValues with null swaps in an empty set, so
 * getAsString then returns null for any key.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentValues;

/** Thin holder around a row's ContentValues. */
public class ValueStore {
    private ContentValues values = new ContentValues();

    public void setValues(ContentValues values) {
        this.values = values == null ? new ContentValues() : values;
    }

    public String getAsString(String key) {
        return values.getAsString(key);
    }
}
