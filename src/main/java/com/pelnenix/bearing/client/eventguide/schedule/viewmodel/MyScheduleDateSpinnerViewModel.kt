package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.net.Uri

import androidx.annotation.Keep

import com.pelnenix.bearing.client.model.Event

/**
 * ViewModel for providing date range for my schedules.
 */
@Keep
class MyScheduleDateSpinnerViewModel(
    event: Event,
    spinnerUri: Uri,
    observedUri: Uri?
) : ScheduleDateSpinnerViewModel(event, spinnerUri, observedUri)
