package com.pelnenix.bearing.client.model;

/** Down-synced rows of sessions (activities). */
public class SessionDeserializer extends StreamingJsonDeserializer {
    public SessionDeserializer() {
        // Rows go to activities, the same as Session's @DatabaseTable.
        super("activities");
    }
}
