/*
 * Builds schedule date spinner view models by reflection, handing each one the event, spinner Uri
 * and observed Uri held by the factory.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelnenix.bearing.client.model.Event

/**
 * Look up factory for schedule date spinner [ViewModel]s.
 */
class ScheduleDateSpinnerViewModelFactory(
    private val event: Event,
    private val spinnerUri: Uri,
    private val observedUri: Uri?
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (ScheduleDateSpinnerViewModel::class.java.isAssignableFrom(modelClass)) {
            // The target class needs a public constructor taking (Event, Uri, Uri); Kotlin's
            // nullable Uri? parameter is a plain Uri to reflection, and getConstructor throws
            // NoSuchMethodException if none matches.
            @Suppress("UNCHECKED_CAST")
            return modelClass.getConstructor(
                Event::class.java,
                Uri::class.java,
                Uri::class.java
            )
                .newInstance(
                    event,
                    spinnerUri,
                    observedUri
                )
        } else {
            // Any class outside the ScheduleDateSpinnerViewModel hierarchy is rejected.
            throw IllegalArgumentException("Expected different model class from ${modelClass.simpleName}")
        }
    }
}
