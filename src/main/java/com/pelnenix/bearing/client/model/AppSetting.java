package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;

/** Name/value settings of the app (table app_settings of the app database). */
public final class AppSetting {
    private AppSetting() {
    }

    public static String settingValueForName(String name) {
        return EventSetting.read(DBContextType.APP, "app_settings", name);
    }

    public static void saveSettingValueForName(String value, String name) {
        EventSetting.write(DBContextType.APP, "app_settings", name, value, new ContentValues());
    }
}
