package com.pelnenix.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/** A round avatar: the person's image, or their initials while there is none. */
class PersonAvatarPendingImageLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PendingImageLayout(context, attrs) {

    private val initialsView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        // The grey oval is the initials view's own background, so it shows only while the initials
        // do.
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.GRAY)
        }
    }

    init {
        // Added after the image view, so it draws on top and covers the image while visible.
        addView(initialsView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Shows the initials over the image; null hides them so the loaded image shows. */
    fun showInitials(initials: String?) {
        initialsView.text = initials
        initialsView.visibility = if (initials == null) GONE else VISIBLE
    }
}
