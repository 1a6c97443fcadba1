package com.pelnenix.view

import android.view.View
import android.widget.TextView
import com.pelnenix.bearing.R

/** The empty-state text of a list screen (the view with id empty_list_description). */
class EmptyListViewHolder(view: View?) {
    /**
     * A null view, or one without empty_list_description, makes setDescriptionText do nothing.
     */
    private val description: TextView? = view?.findViewById(R.id.empty_list_description)

    fun setDescriptionText(text: String?) {
        description?.text = text
    }
}
