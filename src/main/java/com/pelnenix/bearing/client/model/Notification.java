/*
 * Notification row with a state enum, plus one process-wide Observable that listeners register
 * with to hear about state changes. saveWithUpdatedAt stamps the dates and saves the row. When the
 * save succeeds, it posts forceNotifyObservers to the main thread, which can also be called
 * directly to notify every registered observer.
 */
package com.pelnenix.bearing.client.model;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/** A push/in-app message of the event (table notifications); observers hear when states change. */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {
    public enum NotificationState { UNREAD, READ, DELETED }

    private static final Observable STATE = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            // java.util.Observable notifies nobody unless setChanged was called first, so it is
            // set on every call.
            setChanged();
            super.notifyObservers(arg);
        }
    };

    public static void registerStateChangeObserver(Observer observer) {
        STATE.addObserver(observer);
    }

    public static void unregisterStateChangeObserver(Observer observer) {
        STATE.deleteObserver(observer);
    }

    public static void forceNotifyObservers() {
        STATE.notifyObservers(null);
    }

    public NotificationState getNotificationState() {
        String s = getAsString("notification_state");
        // valueOf throws IllegalArgumentException when the stored text is not one of the enum
        // names.
        return s == null ? null : NotificationState.valueOf(s);
    }

    public void setNotificationState(NotificationState state) {
        put("notification_state", state == null ? null : state.name());
    }

    /** Saves with this updated_at (and received_at when unset) and tells the observers (on the main thread); -1 when not written. */
    public long saveWithUpdatedAt(Date updatedAt) {
        setUpdatedAt(updatedAt);
        if (getAsString("received_at") == null) putDate("received_at", updatedAt, SyncDateHelper.UTC);
        long result = save();
        // Posting to the main looper runs observer callbacks on the UI thread even when the save
        // happens on a background thread.
        if (result != -1) new Handler(Looper.getMainLooper()).post(Notification::forceNotifyObservers);
        return result;
    }
}
