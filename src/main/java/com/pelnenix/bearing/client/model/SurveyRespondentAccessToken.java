package com.pelnenix.bearing.client.model;

/** The token a survey respondent got for an event, kept in preferences. */
public final class SurveyRespondentAccessToken {
    private SurveyRespondentAccessToken() {
    }

    public static void clearRespondentForEvent(String eventOid) {
        // Only this event's respondent token is removed; other events keep theirs.
        Event.prefs().edit().remove("surveyRespondent_" + eventOid).apply();
    }
}
