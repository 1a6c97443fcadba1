package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

/** Clickable text. */
class SimpleTextActionViewModel(val text: String, val action: (View) -> Unit) {
    fun onAction(view: View) = action(view)
}
