package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import androidx.lifecycle.SavedStateHandle
import kotlin.reflect.KProperty

/** Returns the stored value, or stores and returns [default] when the key is absent. */
fun <T> SavedStateHandle.getOrPut(key: String, default: T): T {
    // A key stored with null counts as present, so the default is not written and null is
    // returned.
    if (!contains(key)) set(key, default)
    @Suppress("UNCHECKED_CAST")
    return get<T>(key) as T
}

/** Delegates a property to the saved state under the property's own name. */
operator fun <T> SavedStateHandle.getValue(thisRef: Any?, property: KProperty<*>): T? = get<T>(property.name)

/**
 * Keyed by the property's name, so renaming the property loses any value saved under the old name.
 */
operator fun <T> SavedStateHandle.setValue(thisRef: Any?, property: KProperty<*>, value: T?) = set(property.name, value)
