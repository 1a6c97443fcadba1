/*
 * Extensions on Event. They store boolean preferences per event, keyed by the event's oid. They
 * read the raw date strings by column name and check whether the appointment mode is external.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.helper.PreferencesHelper

fun Event.setBooleanPreference(key: String, value: Boolean) {
    PreferencesHelper.setBooleanPreferenceForEvent(oid, key, value)
}

fun Event.getBooleanPreference(key: String): Boolean {
    return PreferencesHelper.getBooleanPreferenceForEvent(oid, key)
}

/**
 * False for a null event and for any mode other than "external".
 */
fun useCoreAppointments(event: Event?): Boolean {
    return "external" == event?.appointmentMode
}

fun Event.getStartDateString(): String? = getAsString("start_date")

fun Event.getEndDateString(): String? = getAsString("end_date")

fun Event.getStartDateTimeString(): String? = getAsString("start_datetime")

fun Event.getEndDateTimeString(): String? = getAsString("end_datetime")
