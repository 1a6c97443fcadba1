package com.pelnenix.bearing.client.eventguide.guide.util

object ItemsRandomizer {
    /** Picks up to count random items; keepOrder keeps the picked items in their list order. */
    @JvmStatic
    fun <T> randomize(items: List<T>, count: Int, keepOrder: Boolean): List<T> {
        val picked = items.indices.shuffled().take(count)
        return (if (keepOrder) picked.sorted() else picked).map { items[it] }
    }
}
