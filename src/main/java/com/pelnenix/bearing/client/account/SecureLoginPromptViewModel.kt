/*
 * Copies the name, oid and icon URL from a LightWeightEvent for a secure login prompt. login sets
 * loginTriggered and opens the login page with startWithLogin set and the optional short code.
 */
package com.pelnenix.bearing.client.account

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.client.model.LightWeightEvent

@Keep
class SecureLoginPromptViewModel(lightweightEvent: LightWeightEvent, internal val shortCode: String?) : ViewModel() {
    val eventName: String = lightweightEvent.name
    val eventOid: String = lightweightEvent.oid
    val eventIconUrl: String = lightweightEvent.iconUrl

    var loginTriggered = false

    /**
     * Marks the login as triggered and opens the login page.
     */
    fun login() {
        loginTriggered = true
        AuthenticationHelper.redirectToLoginPage(eventOid, shortCode, startWithLogin = true)
    }
}
