/*
 * Shows a search field above a list of directory events; subclasses supply the loader, its id and
 * the analytics context. A search action stores the text in query and restarts the loader, whose
 * result is filtered to LightWeightEvent items for the adapter. EventsListAsyncTaskLoader follows
 * each response's next link until the last page, then keeps the delivered list so a later start of
 * loading hands it back instead of fetching again. Taps and long presses on rows go back to the
 * fragment, which decides by whether the event has a local Event row.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.account.SecureLoginPromptDialog
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog
import com.pelnenix.bearing.client.navigation.access.openEventIntent
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.work

/**
 * A searchable list of directory events from the subclass's loader. A tap opens a downloaded event
 * or asks for the access code of another; a long press deletes a downloaded event.
 */
abstract class BaseEventListFragment : Fragment(), LoaderManager.LoaderCallbacks<List<Any>> {
    /**
     * Set by search, where empty text becomes null.
     */
    var query: String? = null
    /**
     * Created with the fragment, so a recreated view reattaches the same adapter and its last
     * events.
     */
    private val adapter = EventListAdapter()

    /** A new builder of the directory URL on each read. */
    val baseEventDirectoryUrl: CompassUriBuilder
        get() = CompassUriBuilder(CompassUriBuilder.UrlType.EVENT_DIRECTORY_V2)

    abstract fun getMetricContext(): TrackedParameterContext

    /**
     * Called from onCreateLoader for the first load and again after each search restart.
     */
    abstract fun createLoader(): Loader<List<Any>>

    /**
     * The same id goes to initLoader and restartLoader, so a search replaces the running load
     * instead of adding a second one.
     */
    abstract fun getLoaderId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Single line, so Enter triggers the editor action instead of inserting a newline.
        val search = EditText(context).apply {
            setHint(R.string.event_directory_search_hint)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // The action id is ignored, so any editor action runs the search; returning true
            // consumes it.
            setOnEditorActionListener { view, _, _ -> search(view.text.toString()); true }
        }
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@BaseEventListFragment.adapter
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            // MATCH_PARENT lets the list fill the space under the search field.
            addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initLoader reuses an existing loader with this id, for example after rotation, instead
        // of starting a new load.
        LoaderManager.getInstance(this).initLoader(getLoaderId(), null, this)
    }

    fun search(text: String) {
        // Example: searching with a cleared field sets query to null, and "expo" sets "expo".
        query = text.ifEmpty { null }
        LoaderManager.getInstance(this).restartLoader(getLoaderId(), null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Any>> = createLoader()

    override fun onLoadFinished(loader: Loader<List<Any>>, data: List<Any>) {
        // Any items in the result that are not LightWeightEvent are dropped here.
        adapter.events = data.filterIsInstance<LightWeightEvent>()
        adapter.notifyDataSetChanged()
    }

    override fun onLoaderReset(loader: Loader<List<Any>>) {
        // Clears the rows so the adapter keeps no data from a loader being torn down.
        adapter.events = emptyList()
        adapter.notifyDataSetChanged()
    }

    /**
     * An event counts as downloaded when its Event row exists locally; each call runs a database
     * lookup on the calling thread.
     */
    private fun isDownloaded(event: LightWeightEvent) = SyncObject.findFirstByOid(Event::class.java, event.oid) != null

    private fun onEventClicked(event: LightWeightEvent) {
        // The branches are checked in order. A downloaded, login-required event whose user is not
        // authenticated gets the login prompt instead of opening. An event that is not downloaded
        // always falls through to the access dialog, whatever its login setting.
        if (event.isLoginRequired && !User.getInstance().isAuthenticatedInEvent(event.oid)
                && ApplicationSettings.isFeatureEnabled("secure_login_flow") && isDownloaded(event)) {
            // Logged out of a downloaded login-required event (e.g. its refresh token expired).
            SecureLoginPromptDialog.newInstance(event, null).show(parentFragmentManager, "secureLoginPrompt")
        } else if (isDownloaded(event)) {
            startActivity(openEventIntent(requireContext(), event, null))
        } else {
            // The dialog gets the event and the metric context through properties set before show.
            CheckEventAccessDialog().apply {
                lightWeightEvent = event
                trackedContext = getMetricContext()
            }.show(parentFragmentManager, "checkEventAccess")
        }
    }

    private fun onEventLongClicked(event: LightWeightEvent): Boolean {
        // Returning false leaves the long press unhandled for events that are not downloaded, so
        // nothing is deleted.
        if (!isDownloaded(event)) return false
        // The application context is captured up front, so the toast does not depend on the
        // fragment still being attached.
        val context = requireContext().applicationContext
        // The deletion runs in the block given to work. The toast is posted through runOnUiThread
        // and is skipped if the fragment has no activity by then.
        work("deleteEvent") {
            deleteEvent(event)
            activity?.runOnUiThread { Toast.makeText(context, R.string.event_deleted, Toast.LENGTH_SHORT).show() }
        }
        return true
    }

    private inner class EventListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var events: List<LightWeightEvent> = emptyList()

        /**
         * Every row is a plain TextView padded from dimens, and there is a single view type.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                val horizontal = resources.getDimensionPixelSize(R.dimen.content_padding)
                val vertical = resources.getDimensionPixelSize(R.dimen.row_padding_vertical)
                setPadding(horizontal, vertical, horizontal, vertical)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val event = events[position]
            (holder.itemView as TextView).text = event.name
            // Listeners are set again on each bind because holders are reused for other positions.
            holder.itemView.setOnClickListener { onEventClicked(event) }
            holder.itemView.setOnLongClickListener { onEventLongClicked(event) }
        }

        override fun getItemCount() = events.size
    }
}

/**
 * Loads the events of a directory URL ({"events": [...], "next": "<url of the next page>"}), all pages.
 */
open class EventsListAsyncTaskLoader(context: Context?, private val url: String) : AsyncTaskLoader<List<Any>>(context!!) {
    /**
     * Last delivered list, null until the first delivery.
     */
    private var events: List<Any>? = null

    override fun onStartLoading() {
        // A cached list is delivered again when loading restarts; only a loader with nothing
        // cached forces a network load.
        events?.let { deliverResult(it) } ?: forceLoad()
    }

    override fun loadInBackground(): List<Any> {
        val events = ArrayList<Any>()
        var page: String? = url
        // Example: if URL A answers with next B, and B answers without next, two pages are read
        // and their events are appended in order. A response that is not JSON stops the loop and
        // keeps the pages already read.
        while (!page.isNullOrEmpty()) {
            val json = (CompassHttpClient.getInstance().get(page, null, null).waitForResponse() as? JsonHttpResult)?.json ?: break
            // A page without an events array adds nothing, but paging still goes on.
            json.optJSONArray("events")?.let { array -> (0 until array.length()).mapTo(events) { LightWeightEvent(array.getJSONObject(it)) } }
            // A missing next gives an empty string, which ends the loop. A next equal to the page
            // just read becomes null, so a page pointing to itself cannot loop forever.
            page = json.optString("next").takeIf { it != page }
        }
        return events
    }

    override fun deliverResult(data: List<Any>?) {
        // Stored before delivery so onStartLoading can hand it back later.
        events = data
        super.deliverResult(data)
    }
}

class CurrentAndFutureEventsListAsyncTaskLoader(context: Context?, url: String) : EventsListAsyncTaskLoader(context, url)

class PastEventsListAsyncTaskLoader(context: Context?, url: String) : EventsListAsyncTaskLoader(context, url)
