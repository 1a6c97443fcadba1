/*
 * Gives a view's click action a custom spoken label for screen readers.
 */
package com.pelnenix.bearing.client.util

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

object AccessibilityUtility {
    /** Makes screen readers announce "double tap to <content>" for the view's click action. */
    @JvmStatic
    fun setDoubleTapContent(view: View?, content: String) {
        view ?: return
        // The delegate replaces any earlier one on the view; a null view does nothing.
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Reuses the standard click id, so TalkBack reads content in place of its default
                // hint.
                info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, content))
            }
        })
    }
}
