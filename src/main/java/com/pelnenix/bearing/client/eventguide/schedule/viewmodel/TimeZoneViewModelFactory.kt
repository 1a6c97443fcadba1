/*
 * Supplies TimeZoneViewModel instances built for one fixed event when the lifecycle library asks
 * for them.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.model.Event

class TimeZoneViewModelFactory(private val event: Event) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Subclasses also pass this check, so each must declare a public constructor taking only
        // an Event, or getConstructor throws.
        if (TimeZoneViewModel::class.java.isAssignableFrom(modelClass)) {
            return modelClass.getConstructor(Event::class.java).newInstance(event)
        }
        throw IllegalArgumentException("Expected different model class from " + modelClass.simpleName)
    }
}
