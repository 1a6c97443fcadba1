package com.pelnenix.bearing.client.model;

/** Down-synced rows of people. */
public class PersonDeserializer extends StreamingJsonDeserializer {
    public PersonDeserializer() {
        // Rows go to the people table, the same as Person's @DatabaseTable.
        super("people");
    }
}
