/*
 * Reads and writes name/value rows of the app database's app_settings table by handing that table
 * to EventSetting's shared read and write helpers.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.StorageManager;

/** Name/value settings of the app (table app_settings of the app database). */
public final class AppSetting {
    private AppSetting() {
    }

    public static String settingValueForName(String name) {
        return EventSetting.read(DBContextType.APP, "app_settings", name);
    }

    /**
     * The value comes before the name here, while the write call below takes the name first.
     */
    public static void saveSettingValueForName(String value, String name) {
        EventSetting.write(StorageManager.getInstance().getDatabase(DBContextType.APP), "app_settings", name, value, new ContentValues());
    }
}
