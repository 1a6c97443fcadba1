package com.pelnenix.bearing.client.util.request

import android.os.Parcelable

/** An action run through a RequestHandler chain; Parcelable so it can travel inside a dialog. */
abstract class Request : Parcelable {
    /**
     * Runs when the user taps the negative button or cancels the dialog.
     */
    abstract fun onRequestCancelled()
}
