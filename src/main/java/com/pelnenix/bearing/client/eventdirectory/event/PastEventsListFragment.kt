/*
 * Lists past events in the event directory. Its first-page URL carries window=past, and a
 * non-empty query adds hidden and search parameters and reports the search analytics context.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import androidx.loader.content.Loader

import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext

import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
class PastEventsListFragment : BaseEventListFragment() {

    fun getFirstPageUrl(): String {
        val builder = baseEventDirectoryUrl
        // Example: query "expo" appends hidden=true, search=expo, then window=past. Without a
        // query, only window=past is appended.
        if (!query.isNullOrEmpty()) {
            builder.appendQueryParameter("hidden", "true")
            builder.appendQueryParameter("search", query)
        }
        builder.appendQueryParameter("window", "past")
        return builder.toString()
    }

    override fun getMetricContext(): TrackedParameterContext {
        return if (!query.isNullOrEmpty())
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH
        else
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_PAST
    }

    override fun createLoader(): Loader<List<Any>> {
        return PastEventsListAsyncTaskLoader(getContext(), getFirstPageUrl())
    }

    override fun getLoaderId(): Int {
        // A loader id distinct from the current-and-future list's, so the two fragments' loaders
        // are tracked separately.
        return R.id.cc_ed_past_loader
    }

}
