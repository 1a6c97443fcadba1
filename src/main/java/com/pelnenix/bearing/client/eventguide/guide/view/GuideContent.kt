package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel

/** A block of a guide card: its items are inflated with layoutId and bound under the variable brId. */
abstract class GuideContent(val layoutId: Int, val brId: Int) {
    abstract fun createView(parent: ViewGroup): View

    protected fun bindItem(parent: ViewGroup, item: Any?): View {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), layoutId, parent, false)
        binding.setVariable(brId, item)
        binding.executePendingBindings()
        return binding.root
    }
}

/** One model bound to one layout. */
class BaseContent(layoutId: Int, brId: Int, model: Any) : GuideContent(layoutId, brId) {
    val data: Map<Int, Any> = mapOf(brId to model)

    override fun createView(parent: ViewGroup) = bindItem(parent, data[brId])
}

/** Items stacked vertically; rows can be made not clickable or separated by dividers. */
class VerticalListContent(
    layoutId: Int,
    brId: Int,
    val items: List<*>,
    val isClickable: Boolean = true,
    val isSeprateNotes: Boolean = false
) : GuideContent(layoutId, brId) {
    override fun createView(parent: ViewGroup): View {
        val list = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }
        items.forEachIndexed { index, item ->
            if (isSeprateNotes && index > 0) {
                list.addView(View(parent.context).apply { setBackgroundColor(0x1F000000) },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
            }
            val row = bindItem(list, item)
            if (!isClickable) {
                row.setOnClickListener(null)
                row.isClickable = false
            }
            list.addView(row)
        }
        return list
    }
}

/** Items in a horizontally scrolling strip. */
class HorizontalListContent(layoutId: Int, brId: Int, val items: List<*>) : GuideContent(layoutId, brId) {
    override fun createView(parent: ViewGroup): View {
        val strip = LinearLayout(parent.context)
        items.forEach { strip.addView(bindItem(strip, it)) }
        return HorizontalScrollView(parent.context).apply {
            isHorizontalScrollBarEnabled = false
            addView(strip)
        }
    }
}

/** Items in a grid of spanCount equal columns; a sponsor may span several columns. */
class GridContent(layoutId: Int, brId: Int, val items: List<*>, val spanCount: Int) : GuideContent(layoutId, brId) {
    override fun createView(parent: ViewGroup): View {
        val grid = GridLayout(parent.context).apply { columnCount = spanCount }
        items.forEach { item ->
            val span = (item as? SponsorViewModel)?.gridColumnSpan ?: 1
            val tile = bindItem(grid, item)
            (tile.layoutParams as GridLayout.LayoutParams).apply {
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, span, 1f)
                width = 0
            }
            grid.addView(tile)
        }
        return grid
    }
}
