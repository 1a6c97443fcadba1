package com.pelnenix.bearing.client.notifications.push.sns

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import com.pelnenix.bearing.client.notifications.push.PushTokenCallback

/** Hands the Firebase token to the callback. */
fun snsPushRegisterListener(callback: PushTokenCallback): OnSuccessListener<InstanceIdResult> =
    OnSuccessListener { result -> callback.onTokenReceived(result.token) }
