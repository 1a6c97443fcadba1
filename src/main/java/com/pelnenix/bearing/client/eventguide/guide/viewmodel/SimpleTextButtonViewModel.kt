package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

/** Text with a button below it. */
class SimpleTextButtonViewModel(
    var text: String = "",
    var actionText: String = "",
    val action: (View) -> Unit
) {
    fun onAction(view: View) = action(view)
}
