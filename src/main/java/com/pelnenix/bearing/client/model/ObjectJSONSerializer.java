package com.pelnenix.bearing.client.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns server JSON into Java: arrays into Lists, and an object wrapped under one root key naming a model class
 * ({"notification": {...}} or {"event_notification": {...}}) into that SyncObject. Other values stay as they are.
 */
public final class ObjectJSONSerializer {
    private ObjectJSONSerializer() {
    }

    public static Object deserializeJSONObject(Object json) throws JSONException, InstantiationException, IllegalAccessException {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            // Recursive, so arrays of wrapped objects become lists of SyncObjects.
            for (int i = 0; i < array.length(); i++) list.add(deserializeJSONObject(array.get(i)));
            return list;
        }
        // Only single-key objects can be wrapped models. {"a":1,"b":2} is returned unchanged.
        if (json instanceof JSONObject && ((JSONObject) json).length() == 1) {
            JSONObject object = (JSONObject) json;
            String root = object.keys().next();
            Class<?> c = modelClass(root);
            // The root value must be an object, so {"event": "x"} stays as it is. newInstance
            // needs a public no-argument constructor.
            if (c != null && object.optJSONObject(root) != null) {
                SyncObject o = (SyncObject) c.newInstance();
                o.readJSON(object.getJSONObject(root));
                return o;
            }
        }
        return json;
    }

    /** "event_notification" -> EventNotification, when that is a SyncObject of this package. */
    private static Class<?> modelClass(String root) {
        StringBuilder name = new StringBuilder();
        for (String part : root.split("_")) {
            // Empty parts are dropped, so "event__notification" also gives EventNotification.
            if (!part.isEmpty()) name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            Class<?> c = Class.forName("com.pelnenix.bearing.client.model." + name);
            // Classes of the package that are not SyncObjects are refused, which keeps the cast in
            // deserializeJSONObject valid.
            return SyncObject.class.isAssignableFrom(c) ? c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
