package com.pelnenix.view.util

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.appcompat.widget.Toolbar

object MenuStyleHelper {
    /** Colours the toolbar's navigation icon (drawer or up arrow). */
    @JvmStatic
    fun tintDrawerUpButton(toolbar: Toolbar?, color: Int) {
        // mutate() stops the filter from tinting other toolbars that share this icon. A null
        // toolbar or icon does nothing.
        toolbar?.navigationIcon?.mutate()?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}
