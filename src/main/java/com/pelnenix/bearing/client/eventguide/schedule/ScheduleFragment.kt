/*
 * Shows one day of a schedule list for the selected event, either all sessions or the user's own
 * schedule. onViewCreated picks the list from the URL, builds the list URI and two view models,
 * and wires the views. The date spinner view model's cursor reaches showDates, which rebuilds the
 * day spinner and calls selectDate; selectDate updates the time-zone header and calls loadRows,
 * which queries the content resolver off the main thread and refills the list. Between onStart and
 * onStop a content observer reloads the days whenever data under the list URI changes, and filter
 * and time-zone changes also end in a reload.
 */
package com.pelnenix.bearing.client.eventguide.schedule

import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemDialogFragment
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.AllSessionsScheduleDateSpinnerViewModel
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.MyScheduleDateSpinnerViewModel
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModelFactory
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemData
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.TimeZoneViewModel
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.TimeZoneViewModelFactory
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncDateHelper
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.util.db.DBContext
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.util.asSequence
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.getStringOrEmpty
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * Schedule screen for nx://activities (all sessions) and nx://mySchedule: date spinner, time-zone
 * header, filter banner and the list rows of the chosen day.
 */
class ScheduleFragment : Fragment(), AdapterView.OnItemSelectedListener {
    /**
     * Set from the selected event in onViewCreated; when no event is selected, that method returns
     * early and this and the other lateinit fields stay unset.
     */
    private lateinit var event: Event
    private lateinit var listName: String
    private lateinit var listUri: Uri
    /**
     * Null whenever no filter entry is set, so the banner hides and the criteria get no filter.
     */
    private var filter: ScheduleFilter? = null
    private lateinit var timeZoneModel: TimeZoneViewModel
    private lateinit var spinnerModel: ScheduleDateSpinnerViewModel
    private lateinit var header: TextView
    private lateinit var dates: ArrayAdapter<String>
    private lateinit var rows: ArrayAdapter<ScheduleListItemData>
    /**
     * Day values kept parallel to the spinner adapter: spinner position i is dateValues[i], either
     * a yyyy-MM-dd day or a label that did not match KEY.
     */
    private val dateValues = ArrayList<String>()
    /**
     * The day whose rows are shown; it is null until showDates runs, or when the list has no days.
     */
    private var dateValue: String? = null
    /**
     * Cancelled before each new load, so an older query that finishes late cannot overwrite newer
     * rows.
     */
    private var loadJob: Job? = null
    /**
     * Its Handler is on the main looper, so onChange runs on the main thread.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        // The days may change with the rows; a fresh date list reloads the rows of the chosen day.
        override fun onChange(selfChange: Boolean) = spinnerModel.loadDateRangeData(true)
    }

    private val mySchedule get() = listName == "my-schedule"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.schedule_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        event = Event.getSelectedEvent() ?: return
        val url = Uri.parse(arguments?.getString(ARG_URL) ?: "nx://activities")
        listName = if (url.host == "mySchedule") "my-schedule" else "activity-tracks"
        // A filter with no entries is dropped, so the rest of the screen can test for null.
        filter = ScheduleFilter(url).takeIf { it.hasFilter() }
        listUri = EventContentProvider.buildListUri(event, listName).build()
        timeZoneModel = ViewModelProvider(this, TimeZoneViewModelFactory(event))[TimeZoneViewModel::class.java]
        // The days come from a sibling list named after the main one, such as my-schedule-dates.
        val spinnerUri = EventContentProvider.buildListUri(event, "$listName-dates").build()
        // The same factory builds whichever spinner view model class the list needs.
        spinnerModel = ViewModelProvider(this, ScheduleDateSpinnerViewModelFactory(event, spinnerUri, listUri))[
            if (mySchedule) MyScheduleDateSpinnerViewModel::class.java else AllSessionsScheduleDateSpinnerViewModel::class.java]

        header = view.findViewById(R.id.schedule_time_zone_header)
        header.setOnClickListener { switchTimeZone() }
        showBanner(view)
        view.findViewById<View>(R.id.schedule_filter).setOnClickListener { chooseFilters(url) }
        view.findViewById<View>(R.id.schedule_add_item).apply {
            visibility = if (mySchedule) View.VISIBLE else View.GONE
            // Opened on childFragmentManager with a null oid, so it starts a new item; the button
            // shows only on my schedule.
            setOnClickListener { EditCustomScheduleItemDialogFragment.show(childFragmentManager, event, null) }
        }
        dates = ArrayAdapter<String>(view.context, android.R.layout.simple_spinner_item).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        view.findViewById<Spinner>(R.id.schedule_date_spinner).apply {
            adapter = dates
            onItemSelectedListener = this@ScheduleFragment
        }
        // Two-line rows: the name on top and, below, the time range, location and track joined by
        // " · " with nulls skipped, for example 9:00 AM - 10:00 AM · Hall A.
        rows = object : ArrayAdapter<ScheduleListItemData>(view.context, android.R.layout.simple_list_item_2, android.R.id.text1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    val item = getItem(position)!!
                    findViewById<TextView>(android.R.id.text1).text = item.name
                    findViewById<TextView>(android.R.id.text2).text =
                        listOfNotNull(timeRange(item), item.location, item.track).joinToString(" · ")
                }
        }
        view.findViewById<ListView>(R.id.schedule_list).apply {
            adapter = rows
            emptyView = view.findViewById(R.id.schedule_empty)
            setOnItemClickListener { _, _, position, _ -> open(rows.getItem(position)!!) }
        }
        // A closed cursor counts as none, which empties the days and then the rows.
        spinnerModel.liveData.observe(viewLifecycleOwner) { cursor -> showDates(cursor?.takeUnless { it.isClosed }) }
    }

    override fun onStart() {
        super.onStart()
        // Guards the case where onViewCreated returned early without a selected event.
        if (!::listUri.isInitialized) return
        // notifyForDescendants is true, so changes to URIs below the list URI also trigger a
        // reload.
        requireContext().contentResolver.registerContentObserver(listUri, true, observer)
        spinnerModel.loadDateRangeData(false)
    }

    override fun onStop() {
        super.onStop()
        requireContext().contentResolver.unregisterContentObserver(observer)
    }

    private fun showDates(cursor: android.database.Cursor?) {
        dateValues.clear()
        // Each row's display_text becomes a day value through toDateValue.
        cursor?.asSequence()?.forEach { dateValues.add(toDateValue(it.getStringOrEmpty("display_text"))) }
        dates.clear()
        dates.addAll(dateValues.map(::toDisplayText))
        // Keep the chosen day; otherwise open on today when the event runs today.
        val today = LocalDate(Date(), DateTimeZone.forTimeZone(timeZoneModel.preferredTimeZone)).toString()
        // The chosen day wins if it is still listed, then today, then the first entry: with days
        // [A, B, C], a dateValue of B gives 1; with dateValue gone and today being C it gives 2;
        // with neither it gives 0. An empty list also gives 0, and selectDate then gets null.
        val index = dateValues.indexOf(dateValue).takeIf { it >= 0 } ?: dateValues.indexOf(today).coerceAtLeast(0)
        view?.findViewById<Spinner>(R.id.schedule_date_spinner)?.setSelection(index)
        selectDate(dateValues.getOrNull(index))
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Reloads only when the position maps to a day other than dateValue, so selecting the day
        // already shown does nothing.
        if (dateValues.getOrNull(position) != dateValue) selectDate(dateValues.getOrNull(position))
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    private fun showBanner(view: View) = view.findViewById<TextView>(R.id.schedule_filter_banner).apply {
        // The banner text comes from the filter's names; the banner is hidden when there is no
        // filter.
        text = filter?.filterNames?.getFilterBannerText(context)
        visibility = if (filter == null) View.GONE else View.VISIBLE
    }

    /** Lets the user pick bookmarked sessions and the speakers, tracks and tags to show. */
    private fun chooseFilters(url: Uri) {
        // Starts from the current filter, or from a fresh one parsed from the URL when none is
        // set.
        val f = filter ?: ScheduleFilter(url)
        // choices and labels grow in step, so index i of choices, labels and checked all refer to
        // the same entry.
        val choices = arrayListOf("bookmarked" to "true")
        val labels = arrayListOf(ScheduleFilter.getCategoryName(requireContext(), "bookmarked"))
        val db = StorageManager.getInstance().getDatabase(DBContext.EventDb(event.oid))
        // Runs one query per category from QUERY_MAP; use closes each cursor.
        for (key in listOf("speaker_oid", "track_oid", "tag_oid")) db.rawQuery(ScheduleFilter.QUERY_MAP.getValue(key), null).use { c ->
            c.asSequence().forEach {
                choices.add(key to it.getStringOrEmpty("oid"))
                labels.add(ScheduleFilter.getCategoryName(requireContext(), key) + ": " + it.getStringOrEmpty("name"))
            }
        }
        val checked = choices.map { (key, oid) -> f.hasOidInFilter(key, oid) }.toBooleanArray()
        // Toggles only update the local array, and the filter changes only on OK, so cancelling
        // leaves it as it was.
        AlertDialog.Builder(requireContext()).setMultiChoiceItems(labels.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                f.clearAllFilter()
                choices.forEachIndexed { i, (key, oid) -> if (checked[i]) f.addFilter(key, oid) }
                // With no checked entries there is no filter, which hides the banner.
                filter = f.takeIf { it.hasFilter() }
                view?.let(::showBanner)
                loadRows()
            }.show()
    }

    /** Shows the times in the event's zone or in the device's, where the event lets attendees choose. */
    private fun switchTimeZone() {
        // A tap does nothing when the event does not allow time-zone adjustment.
        if (!timeZoneModel.isTimeZoneAdjustmentEnabled) return
        val local = TimeZoneDisplay.getTimeZoneDisplayType(event.oid) == TimeZoneDisplay.DisplayType.LOCAL
        // LOCAL switches to EVENT, and any other type switches to LOCAL.
        TimeZoneDisplay.setTimeZoneDisplayType(event.oid, if (local) TimeZoneDisplay.DisplayType.EVENT else TimeZoneDisplay.DisplayType.LOCAL)
        // The days depend on the zone, so the dates reload; the new cursor reaches showDates and
        // from there the rows.
        spinnerModel.loadDateRangeData(true)
    }

    private fun selectDate(value: String?) {
        dateValue = value
        // The time-zone view model needs the day to build the header text.
        timeZoneModel.selectedDateValue = value
        val text = if (timeZoneModel.shouldDisplayHeader()) timeZoneModel.timeZoneHeaderText else null
        header.text = text
        // The header is hidden when shouldDisplayHeader is false or the text is empty.
        header.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        loadRows()
    }

    private fun loadRows() {
        val criteria = ScheduleCriteriaHelper.Builder()
            .listName(listName)
            .dateValue(dateValue)
            .selectedEvent(event)
            .scheduleFilter(filter)
            .apply {
                // On my schedule, declined items are left out and the rows are limited to the
                // logged-in user.
                if (mySchedule) ignoreState(ScheduleItemInvitee.State.DECLINED).onlyLoggedInUser(User.getInstance().ident)
            }
            .build()
        // Taken on the main thread before the coroutine starts, since requireContext throws once
        // the fragment is detached.
        val resolver = requireContext().contentResolver
        loadJob?.cancel()
        // viewModelScope runs on the main thread, so the adapter is updated there once the query
        // returns from the IO context.
        loadJob = timeZoneModel.viewModelScope.launch {
            val items = withContext(Dispatchers.IO) {
                ScheduleListItemData.buildScheduleListItemData(
                    resolver.query(criteria.listUri, null, criteria.selection, criteria.selectionArgs, criteria.sortOrder)
                )
            }
            rows.clear()
            rows.addAll(items)
        }
    }

    /** Sessions open their detail page; custom items open the edit dialog. */
    private fun open(item: ScheduleListItemData) {
        // activityOid comes first; on the all-sessions list a row's own oid is the session, while
        // on my schedule a row without activityOid is a custom item.
        val sessionOid = item.activityOid ?: item.oid.takeUnless { mySchedule }
        if (sessionOid != null) {
            startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(requireContext(), "nx://detail?tableName=activities&oid=$sessionOid"))
        } else if (item.isEditable || item.appointmentType == "native") {
            // The item's scheduleItemOid is used when set, otherwise the row's oid.
            EditCustomScheduleItemDialogFragment.show(childFragmentManager, event, item.scheduleItemOid ?: item.oid)
        }
    }

    private fun timeRange(item: ScheduleListItemData): String? {
        // Times are parsed in the event's zone and printed in the preferred zone as h:mm a.
        val format = SimpleDateFormat("h:mm a", Locale.getDefault()).apply { timeZone = timeZoneModel.preferredTimeZone }
        // Missing or unparsable times are skipped; with none left the result is null, so the row
        // drops the time part.
        return listOfNotNull(item.startDateTime, item.endDateTime)
            .mapNotNull { SyncDateHelper.parseDateString(it, event.timeZone())?.let(format::format) }
            .joinToString(" - ").ifEmpty { null }
    }

    companion object {
        const val ARG_URL = "url"
        /**
         * Captures four, two and two digits separated by spaces as year, month and day, with
         * anything after them ignored.
         */
        private val KEY = Regex("""(\d{4}) (\d{2}) (\d{2}).*""")

        /** The spinner key "yyyy MM dd e" becomes "yyyy-MM-dd"; the before/after labels stay as they are. */
        fun toDateValue(key: String): String =
            KEY.matchEntire(key)?.destructured?.let { (y, m, d) -> "$y-$m-$d" } ?: key

        /**
         * A yyyy-MM-dd value shows as weekday, month and day in the device locale; values that
         * fail to parse, such as the before/after labels, show unchanged.
         */
        private fun toDisplayText(value: String): String =
            runCatching { LocalDate.parse(value).toString("EEE, MMM d", Locale.getDefault()) }.getOrDefault(value)

        /**
         * The URL goes into the arguments, which onViewCreated reads under ARG_URL.
         */
        @JvmStatic
        fun newInstance(url: String) = ScheduleFragment().apply { arguments = bundleOf(ARG_URL to url) }
    }
}
