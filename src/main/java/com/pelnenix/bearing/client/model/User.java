/*
 * Keeps per-event profile JSON and access tokens as strings in one SharedPreferences file, under
 * the keys "profile_<eventOid>" and "token_<eventOid>", plus an app-wide "token_app". Most getters
 * read the currently selected event's profile and parse the stored JSON anew on each call. Missing
 * or unparsable data therefore reads as an empty profile with default values, not as an error.
 * Saving a profile sends a local user-updated broadcast; saving or clearing a token sends nothing.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app user. Per event it keeps a profile (JSON: oid, ident, first_name, last_name, registration_email,
 * invitation_ext_ref, custom_fields, blocked, poll_tester, visible_on_attendee_list) and an access token;
 * the app-level token serves previews. Stored in SharedPreferences "bearing_user".
 */
public class User {
    /**
     * The object has no fields of its own and all state lives in the preferences; getInstance is
     * synchronized, so concurrent first calls create only one instance.
     */
    private static User instance;

    public static synchronized User getInstance() {
        if (instance == null) instance = new User();
        return instance;
    }

    private static SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences("bearing_user", Context.MODE_PRIVATE);
    }

    private static JSONObject readJSON(String key) {
        String text = prefs().getString(key, null);
        try {
            // Unparsable stored text is treated like absent text and gives null.
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject profile(String eventOid) {
        JSONObject p = eventOid == null ? null : readJSON("profile_" + eventOid);
        // A null event oid or no stored profile gives an empty object, so the opt getters return
        // their defaults.
        return p == null ? new JSONObject() : p;
    }

    private JSONObject profile() {
        return profile(Event.getSelectedEventOid());
    }

    /** Stores the user's profile in an event (after login or a profile fetch). */
    public void saveEventProfile(String eventOid, JSONObject profile) {
        // apply() writes to disk later, but the in-memory preferences already hold the profile
        // when the broadcast goes out, so receivers that read it see the update.
        prefs().edit().putString("profile_" + eventOid, profile.toString()).apply();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    public void clearEventProfile(String eventOid) {
        // Removes both the profile and the token of the event, which makes isAuthenticatedInEvent
        // false for it.
        prefs().edit().remove("profile_" + eventOid).remove("token_" + eventOid).apply();
    }

    public void saveAccessTokenFromSecureLogin(AccessTokenInfo info, String eventOid) {
        prefs().edit().putString("token_" + eventOid, info.toString()).apply();
    }

    public void saveAppAccessTokenInfo(AccessTokenInfo info) {
        SharedPreferences.Editor e = prefs().edit();
        // A null info deletes the app token, after which canPreviewEvents returns false.
        if (info == null) e.remove("token_app");
        else e.putString("token_app", info.toString());
        e.apply();
    }

    public AccessTokenInfo getAccessTokenInfo() {
        String oid = Event.getSelectedEventOid();
        JSONObject json = oid == null ? null : readJSON("token_" + oid);
        return json == null ? null : new AccessTokenInfo(json);
    }

    public AccessTokenInfo getAppAccessTokenInfo() {
        JSONObject json = readJSON("token_app");
        return json == null ? null : new AccessTokenInfo(json);
    }

    public String getAccessToken() {
        AccessTokenInfo info = getAccessTokenInfo();
        // An empty token string is reported as null, the same as no token.
        return info == null || info.getAccessToken().isEmpty() ? null : info.getAccessToken();
    }

    public boolean canPreviewEvents() {
        return getAppAccessTokenInfo() != null;
    }

    public boolean isAuthenticatedInEvent(String eventOid) {
        // Either key counts, so a stored profile without a token still counts as authenticated.
        return prefs().contains("token_" + eventOid) || prefs().contains("profile_" + eventOid);
    }

    /** The ident in the selected event, "" when not logged in. */
    public String getIdent() {
        // optString gives "" for a missing key, which triggers the fallback to the token's ident;
        // with neither, the result is "".
        String ident = profile().optString("ident");
        if (ident.isEmpty()) {
            AccessTokenInfo info = getAccessTokenInfo();
            if (info != null) ident = info.getIdent();
        }
        return ident;
    }

    public String getOid() {
        // Unlike the name getters, a missing oid gives "" instead of null.
        return profile().optString("oid");
    }

    public String getFirstName() {
        return profile().optString("first_name", null);
    }

    public String getLastName() {
        return profile().optString("last_name", null);
    }

    public String getRegistrationEmail() {
        return profile().optString("registration_email", null);
    }

    public String getInvitationExtRef() {
        return profile().optString("invitation_ext_ref", null);
    }

    public Map<String, String> getCustomFieldsMap() {
        JSONObject fields = profile().optJSONObject("custom_fields");
        // null when the profile has no custom_fields object; optString turns each value into a
        // string.
        if (fields == null) return null;
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String k = it.next();
            map.put(k, fields.optString(k));
        }
        return map;
    }

    public boolean isBlockedFromEvent(String eventOid) {
        return profile(eventOid).optBoolean("blocked");
    }

    public boolean isPollTester() {
        return profile().optBoolean("poll_tester");
    }

    /** The local attendee row wins (it follows visibility changes); else the profile flag. */
    public boolean isVisibleOnAttendeeList(String eventOid) {
        // The attendee row is consulted only for the selected event, because getIdent returns the
        // ident of that event. For example, an attendee row marked hidden gives false even if the
        // profile still says true.
        if (eventOid != null && eventOid.equals(Event.getSelectedEventOid()) && !getIdent().isEmpty()) {
            Attendee me = SyncObject.findFirstByField(Attendee.class, "ident", getIdent());
            if (me != null) return me.isVisibleOnAttendeeList();
        }
        return profile(eventOid).optBoolean("visible_on_attendee_list");
    }
}
