package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.client.eventguide.guide.view.GuideContent

/** One card of the event guide: a title, content blocks and an optional footer link. */
class GuideCard(
    val cardId: Int = 0,
    val title: String = "",
    var footer: String? = null,
    var footerAction: ((View) -> Unit)? = null
) {
    val id: Int
        get() = cardId

    var contents: MutableList<GuideContent>? = null
        private set

    fun addContent(content: GuideContent) {
        (contents ?: mutableListOf<GuideContent>().also { contents = it }).add(content)
    }

    fun onFooterClick(view: View) {
        footerAction?.invoke(view)
    }
}
