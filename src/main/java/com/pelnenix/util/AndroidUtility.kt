/*
 * Hides the soft keyboard from the window of the view that has focus in an activity; with nothing
 * focused it does nothing.
 */
package com.pelnenix.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object AndroidUtility {
    @JvmStatic
    fun dismissKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
