/*
 * Supplies SecureLoginPromptViewModel instances to a ViewModelProvider, passing the stored
 * LightWeightEvent and short code.
 */
package com.pelnenix.bearing.client.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.model.LightWeightEvent

class SecureLoginViewModelFactory(private val lightWeightEvent: LightWeightEvent, private val shortCode: String?) : ViewModelProvider.Factory{
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts the class itself or a subclass. The reflective call needs a public constructor
        // taking (LightWeightEvent, String), and a null short code can fill it.
        if (SecureLoginPromptViewModel::class.java.isAssignableFrom(modelClass)) {
            @Suppress("UNCHECKED_CAST")
            return modelClass.getConstructor(LightWeightEvent::class.java, String::class.java).newInstance(lightWeightEvent, shortCode)
        }
        // Any other requested class fails at once.
        throw IllegalArgumentException("View model ${modelClass.simpleName} doesn't match ${SecureLoginPromptViewModel::class.java.simpleName}")
    }
}
