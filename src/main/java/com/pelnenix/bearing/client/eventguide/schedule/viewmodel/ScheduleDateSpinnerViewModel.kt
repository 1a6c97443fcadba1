/*
 * Supplies a schedule date spinner with a Cursor of (_id, display_text) rows, built from a content
 * query on spinnerUri and the event's date range. loadDateRangeData runs the query on the IO
 * dispatcher, passes the result through setupCursorWithEventRange and hands the cursor to
 * deliverResult on the main thread; deliverResult closes the cursor it replaces. Schedule
 * broadcasts and content changes reload only when the signed-in user's ident differs from the one
 * recorded at the last load. The held cursor is also closed when the view model is cleared.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import androidx.annotation.UiThread
import androidx.lifecycle.ObservedViewModel
import androidx.lifecycle.viewModelScope

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Language
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.getStringOrEmpty
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDate

/**
 * Base class for [ViewModel] providers of schedule date spinner data.
 */
abstract class ScheduleDateSpinnerViewModel internal constructor(
    internal val event: Event,
    internal val spinnerUri: Uri,
    observedUri: Uri?
) :
    ObservedViewModel<Cursor?>(observedUri) {
    /**
     * User ident recorded when a load starts; onContentChanged compares the current user against
     * it.
     */
    private var userIdent = ""
    
    /**
     * Reload when nothing is held yet, when the base class enables reloading on content changes or
     * has flagged a change, or when the caller forces it.
     */
    private fun shouldReload(forceReload: Boolean): Boolean {
        return data == null || enableReloadWhenContentChanged || contentChanged || forceReload
    }
    
    protected override val broadcastIntentFilter: IntentFilter
        get() = IntentFilter("com.pelnenix.schedule.scheduleItemsChanged")
    
    override fun onCleared() {
        super.onCleared()
        // Close only an open cursor, since the held data may be null or already closed.
        if (data?.isClosed?.not() == true) {
            data?.close()
        }
    }
    
    protected override fun onBroadcastReceived(context: Context?, intent: Intent?) {
        super.onBroadcastReceived(context, intent)
        onContentChanged()
    }
    
    override fun onContentChanged() {
        super.onContentChanged()
        // A change seen by the same user does not reload here; a different user forces a reload
        // past shouldReload.
        if (User.getInstance().ident != userIdent) {
            loadDateRangeData(true)
        }
    }
    
    /**
     * Grabs a new copy of the data cursor and sets up time range.
     */
    fun loadDateRangeData(forceReload: Boolean) {
        if (shouldReload(forceReload)) {
            // Cleared before the query starts, so a change reported while the query runs stays
            // flagged for the next load.
            contentChanged = false
            userIdent = User.getInstance().ident
            viewModelScope.launch(Dispatchers.IO) {
                val context = ApplicationDelegate.getContext()
                val queryCursor = context.contentResolver.query(
                    spinnerUri,
                    null,
                    null,
                    null,
                    null
                )
                // For events longer than seven days this may return queryCursor itself.
                val spinnerData = setupCursorWithEventRange(queryCursor, event)
                // Close the query cursor only when a new cursor replaced it; otherwise the
                // delivered cursor would already be closed.
                if (spinnerData != queryCursor) {
                    queryCursor?.close()
                }
                // deliverResult is a UI-thread method, so the result is posted back to Main.
                withContext(Dispatchers.Main) { deliverResult(spinnerData) }
            }
        } else {
            // Redelivers the held cursor; deliverResult sees the same instance and leaves it open.
            deliverResult(data)
        }
    }
    
    @UiThread
    override fun deliverResult(data: Cursor?) {
        if (this.data != null) {
            // The previous cursor is closed only if it is still open and is not the instance now
            // being delivered.
            val oldData = if (data != this.data && this.data?.isClosed?.not() == true) this.data else null
            // Closing runs in a coroutine on IO rather than on the UI thread.
            oldData?.let { viewModelScope.launch(Dispatchers.IO) { it.close() } }
        }
        super.deliverResult(data)
    }
    
    companion object {
        /**
         * The format to turn a date into a dateKey.
         */
        const val DATE_KEY_FORMAT = "YYYY MM dd e"
        
        /**
         * Converts a DateTime to a date key.
         */
        internal fun formatAsDateKey(date: LocalDate): String {
            return date.toString(DATE_KEY_FORMAT, Language.defaultLocale)
        }
        
        /**
         * Create the default spinner cursor with beginning/all/within and end.
         */
        @JvmStatic
        fun setupCursorWithEventRange(data: Cursor?, event: Event): Cursor {
            val timeZone = DateTimeZone.forTimeZone(TimeZoneDisplay.getPreferredTimeZone(event))
            val startDate = LocalDate(event.startDatetime, timeZone)
            val endDate = LocalDate(event.endDatetime, timeZone)
            // Inclusive count in the event's preferred time zone: an event ending on its start day
            // gives 0 + 1 = 1, and one ending two days later gives 3.
            val eventDays = Days.daysBetween(startDate, endDate).days + 1
            
            // A null query result or an event of more than seven days gets no per-day rows.
            if (data == null || eventDays > 7) {
                if (data != null) {
                    // A non-empty query result is returned unchanged, so the caller must not close
                    // it.
                    if (data.count > 0) return data
                }
                // Otherwise a single row with _id 1 holding the start date key.
                val dateDataSet = MatrixCursor(arrayOf("_id", "display_text"))
                dateDataSet.addRow(arrayOf<Any?>(1, formatAsDateKey(startDate)))
                return dateDataSet
            } else {
                
                val beforeEventLabel =
                    ApplicationDelegate.getContext().getString(R.string.schedule_schedule_before_event)
                val afterEventLabel =
                    ApplicationDelegate.getContext().getString(R.string.schedule_schedule_after_event)
                
                // The before and after labels are kept only if the query cursor already begins or
                // ends with them; these checks move that cursor's position.
                val beforeEventAdded =
                    data.count > 0 && data.moveToFirst() && beforeEventLabel == data.getStringOrEmpty("display_text")
                val afterEventAdded =
                    data.count > 0 && data.moveToLast() && afterEventLabel == data.getStringOrEmpty("display_text")
                
                val dateDataSet = MatrixCursor(arrayOf("_id", "display_text"))
                // Ids count up from 0: a 3-day event with both labels yields ids 0 to 4, as label,
                // three date keys, label.
                var index = 0
                if (beforeEventAdded) {
                    dateDataSet.addRow(arrayOf<Any>(index++, beforeEventLabel))
                }
                
                var day = startDate
                for (i in 0 until eventDays) {
                    dateDataSet.addRow(arrayOf<Any>(index++, formatAsDateKey(day)))
                    day = day.plusDays(1)
                }
                
                if (afterEventAdded) {
                    dateDataSet.addRow(arrayOf<Any>(index, afterEventLabel))
                }
                return dateDataSet
            }
        }
    }
    
}
