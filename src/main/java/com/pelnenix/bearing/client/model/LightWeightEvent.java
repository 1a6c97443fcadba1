/*
 * Read-only view over an event directory JSON object that can travel between Android components as
 * a Parcelable. The whole object is written to the parcel as one string and parsed back on the
 * other side, so every key survives the round trip, not only those with getters.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** An event directory entry (JSON keys oid, name, icon_url, login_required, data_center, directory_info_url). */
public class LightWeightEvent implements Parcelable {
    private final JSONObject json;

    public LightWeightEvent(JSONObject json) {
        this.json = json;
    }

    public String getOid() {
        return json.optString("oid");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getIconUrl() {
        return json.optString("icon_url");
    }

    public boolean isLoginRequired() {
        return json.optBoolean("login_required");
    }

    public String getDataCenter() {
        // Unlike the other string getters, which give an empty string for a missing key, a missing
        // data center gives null.
        return json.optString("data_center", null);
    }

    public String getDirectoryInfoUrl() {
        return json.optString("directory_info_url");
    }

    public JSONObject getEventJson() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Creator<LightWeightEvent> CREATOR = new Creator<LightWeightEvent>() {
        @Override
        public LightWeightEvent createFromParcel(Parcel in) {
            try {
                // The parcel holds text produced by writeToParcel, so a parse failure is rethrown
                // unchecked instead of yielding an empty event.
                return new LightWeightEvent(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public LightWeightEvent[] newArray(int size) {
            return new LightWeightEvent[size];
        }
    };
}
