/*
 * Bottom navigation whose tint is rebuilt from the current theme whenever refreshThemeValues is
 * called.
 */
package com.pelnenix.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.color.MaterialColors

/** Bottom tabs whose checked item takes the theme's primary colour. */
class StyledBottomNavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BottomNavigationView(context, attrs) {

    fun refreshThemeValues() {
        val checked = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary)
        // ColorStateList takes the first matching state set, so checked items get colorPrimary and
        // the empty set catches all others as gray; swapping the order would make every item gray.
        val tint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(checked, Color.GRAY)
        )
        // The same list tints icons and labels alike.
        itemIconTintList = tint
        itemTextColor = tint
    }
}
