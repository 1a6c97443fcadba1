/*
 * Lists current and upcoming events in the event directory. It builds the first-page URL with
 * window=current and hands it to its loader. A non-empty search query adds hidden and search
 * parameters and switches the analytics context to search.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import androidx.loader.content.Loader

import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext

import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
class CurrentAndFutureEventsListFragment : BaseEventListFragment() {

    fun getFirstPageUrl(): String {
        val builder = baseEventDirectoryUrl
        // Example: query "jazz" appends hidden=true, search=jazz, then window=current. A null or
        // empty query appends only window=current.
        if (!query.isNullOrEmpty()) {
            builder.appendQueryParameter("hidden", "true")
            builder.appendQueryParameter("search", query)
        }
        builder.appendQueryParameter("window", "current")
        return builder.toString()
    }

    override fun getMetricContext(): TrackedParameterContext {
        return if (!query.isNullOrEmpty())
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH
        else
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE
    }

    override fun createLoader(): Loader<List<Any>> =
        CurrentAndFutureEventsListAsyncTaskLoader(context, getFirstPageUrl())

    override fun getLoaderId(): Int {
        return R.id.cc_ed_current_and_future_loader
    }
}
