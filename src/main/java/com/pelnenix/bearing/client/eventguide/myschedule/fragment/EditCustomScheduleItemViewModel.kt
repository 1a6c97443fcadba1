/*
 * Backs the form that creates or edits a user's own schedule item for an event, keeping every
 * editable value in a SavedStateHandle so the values survive process recreation. On creation, a
 * coroutine loads an existing item and its invitees from local storage only when no user edits are
 * already saved, then fills in start and end times and reminder choices. The start and end setters
 * keep the end after the start and recompute which reminder intervals are still usable. Date and
 * time pickers write back through those setters. Saving runs on the IO dispatcher, writes the
 * item, invitees and reminder locally, queues a sync for new items, and broadcasts the result.
 * Bound views observe changes through a private PropertyChangeRegistry.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.databinding.Bindable
import androidx.databinding.BindingAdapter
import androidx.databinding.Observable
import androidx.databinding.ObservableInt
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleSyncHelper
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.TimeZoneViewModel
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.SimpleTextWatcher
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDataModel
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.util.CCLogger
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.asSequence
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.date.DateUtility

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Needs the event under EVENT and the reminder labels under REMINDER_INTERVALS in the saved state.
 * Construction throws if either is missing. It is both a data-binding Observable and the listener
 * for the reminder spinner.
 */
@Keep
class EditCustomScheduleItemViewModel(private val savedStateHandle: SavedStateHandle) :
    TimeZoneViewModel(savedStateHandle.get(EVENT) ?: throw IllegalArgumentException("Required value was null.")),
    Observable, AdapterView.OnItemSelectedListener {

    /**
     * Reminder labels in index order. Index 0 is the "No reminder" entry, which is why
     * getUsableReminderOptions adds one to its count.
     */
    private val intervals = savedStateHandle.get<ArrayList<String>>(REMINDER_INTERVALS)!!
    private val editContext = savedStateHandle.getOrPut(EDIT_CONTEXT_KEY, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW)
    private val propertyChangeRegistry = PropertyChangeRegistry()
    private val scheduleHandler = MyScheduleHandler()

    /**
     * The leading slice of intervals whose reminder time is still in the future. adjustReminder
     * replaces it and then fires BR.usableReminders, so the "reminders" binding adapter
     * repopulates the spinner.
     */
    @get:Bindable
    var usableReminders: List<String> = intervals

    /**
     * Index into usableReminders. It is reset to 0 whenever the usable list changes, so it never
     * points past the list the spinner shows.
     */
    val reminderSelection = ObservableInt(0)
    /**
     * Gets the loaded title once init finishes, and only when that title is non-empty.
     */
    val titleObserver = MutableLiveData<String>()

    @get:Bindable
    var title: String? by savedStateHandle

    @get:Bindable
    var location: String? by savedStateHandle

    @get:Bindable
    var description: String? by savedStateHandle

    private val scheduleItemOid: String?
        get() {
            return savedStateHandle.get<String>("oid")
        }

    internal val eventCalendar: Calendar
        get() = Calendar.getInstance(event.timeZone())

    private val preferredCalendar: Calendar
        get() = Calendar.getInstance(preferredTimeZone)

    /**
     * Invitees already stored for an existing item. They are read-only here, and onAddInvitees
     * passes them to the picker separately from selectedAttendees. Setting this value refreshes
     * the invitees summary.
     */
    internal var immutableAttendees
        get() = savedStateHandle.get<Array<Attendee>?>(IMMUTABLE_ATTENDEES)
        set(value) {
            savedStateHandle[IMMUTABLE_ATTENDEES] = value
            notify(propertyId = BR.invitees)
        }

    /**
     * Invitees picked in this session. A null assignment is stored as an empty list, so after any
     * set the getter returns a non-null list.
     */
    internal var selectedAttendees: ArrayList<Attendee>?
        get() = savedStateHandle.get<ArrayList<Attendee>?>(SELECTED_ATTENDEES)
        set(value) {
            savedStateHandle[SELECTED_ATTENDEES] = value ?: arrayListOf()
            notify(propertyId = BR.invitees)
        }

    /**
     * Pins the inherited selected date to the start time. Writes from the parent class are dropped
     * so that its date handling follows the form.
     */
    override var selectedDate: Date?
        get() = startDateTime
        // Ignore any updates from parent scope and use the start date instead
        @Suppress("UNUSED_PARAMETER") set(value) {}

    /**
     * Store the new start first. The endDateTime setter called below compares against
     * startDateTime, so it must already see this value.
     */
    var startDateTime
        get() = savedStateHandle.get<Date>(START_DATETIME)
        internal set(eventStartDateTime) {
            savedStateHandle[START_DATETIME] = eventStartDateTime
            if (eventStartDateTime != null) {
                val endDateTime = endDateTime
                // Whenever the end is missing or not strictly after the new start, the end becomes
                // start plus one hour. For example, a start of 10:00 with an end of 9:30 gives an
                // end of 11:00.
                if (endDateTime == null || eventStartDateTime >= endDateTime) {
                    val calendar = eventCalendar
                    calendar.time = eventStartDateTime
                    // add 1hr for default to endDate
                    calendar.add(Calendar.HOUR_OF_DAY, 1)
                    this.endDateTime = calendar.time
                }
                // A later start can make longer reminder intervals usable again. The usable list
                // and the selection are recomputed on every non-null start.
                adjustReminder(eventStartDateTime)
                notify(propertyId = BR.timeZoneHeaderText)
            }
            notify(propertyId = BR.startTime)
            notify(propertyId = BR.startDate)
        }

    @get:Bindable
    val startDate
        get() = startDateTime?.toDateString()

    @get:Bindable
    val startTime: String?
        get() = startDateTime?.toTimeString()

    var endDateTime
        get() = savedStateHandle.get<Date>(END_DATETIME)
        /**
         * If the new end is not before the start, it is stored as is. Otherwise the end is cleared
         * and the value becomes the new start. The start setter then sees a null end and sets the
         * end to one hour later. For example, with a start of 10:00, asking for an end of 9:00
         * gives a start of 9:00 and an end of 10:00.
         */
        internal set(eventEndDateTime) {
            // Ensure that endDateTime is never before startDateTime
            val startDateTime = startDateTime
            if (startDateTime != null && startDateTime <= eventEndDateTime) {
                savedStateHandle[END_DATETIME] = eventEndDateTime
                notify(propertyId = BR.endTime)
                notify(propertyId = BR.endDate)
            } else {
                // reset end date time to null and set the new date using start date time set method
                savedStateHandle[END_DATETIME] = null
                this.startDateTime = eventEndDateTime
            }
        }

    @get:Bindable
    val endDate
        get() = endDateTime?.toDateString()

    @get:Bindable
    val endTime: String?
        get() = endDateTime?.toTimeString()

    /**
     * The form is in create mode when the saved state has no oid or an empty one.
     */
    @get:Bindable
    val isNewScheduleItem: Boolean
        get() = scheduleItemOid.isNullOrEmpty()

    @get:Bindable
    val invitees: String?
        get() {
            // The summary names the first fixed invitee, or else the first picked one. It counts
            // both lists together.
            val invitee = immutableAttendees?.takeIf {
                it.isNotEmpty()
            }?.first() ?: selectedAttendees?.takeIf {
                it.isNotEmpty()
            }?.first()

            val inviteeSize = (immutableAttendees?.size ?: 0) + (selectedAttendees?.size ?: 0)
            var displayText = invitee?.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.fnln)
            if (displayText?.isNotEmpty() == true && inviteeSize > 1) {
                // For example, 2 fixed invitees plus 1 picked invitee gives "Name, +2". If the
                // chosen invitee has no display name, the text falls back to the no-invitees
                // string even when other invitees exist.
                displayText += ", +${(inviteeSize - 1)}"
            }
            return if (displayText.isNullOrEmpty())
                ApplicationDelegate.getContext().getString(R.string.schedule_item_form_no_invitees)
            else displayText
        }

    @get:Bindable
    override val timeZoneHeaderText: String? get() = super.timeZoneHeaderText

    /**
     * True only when the saved state holds none of importantKeys. In that case loading from the
     * database cannot overwrite edits that were restored after recreation.
     */
    private val noUserChangesPresent: Boolean
        get() = savedStateHandle.keys().let {
            !it.any { key ->
                importantKeys.contains(key)
            }
        }

    /**
     * Runs once per ViewModel instance. The item and invitee lookups run on Dispatchers.IO, and
     * all assignments to state run back in viewModelScope.
     */
    init {
        viewModelScope.launch {
            // The stored item is loaded only for an edit whose saved state has no user changes. In
            // every other case scheduleItem stays null, and the form keeps whatever the saved
            // state already holds.
            val scheduleItem: ScheduleItem? = scheduleItemOid
                ?.takeIf { it.isNotEmpty() && noUserChangesPresent }
                ?.let { oid ->
                    withContext(Dispatchers.IO) {
                        SyncObject.findFirstByOid(ScheduleItem::class.java, oid)
                    }
                }

            if (scheduleItem == null) {
                // The pre-filled invitee is removed from the saved state when it is read, so it is
                // applied once and never added again after recreation.
                savedStateHandle.remove<Attendee?>(PREPOPULATE_INVITEE)?.let {
                    selectedAttendees = arrayListOf(it)
                }
            } else {
                // Reads the item's non-organizer invitees, sorted case-insensitively by last name,
                // then first name, then suffix. Null name parts sort as empty strings. Each row is
                // copied into ContentValues and turned into an Attendee.
                immutableAttendees = withContext(Dispatchers.IO) {
                    StorageManager.getInstance().writableDatabase?.run {
                        val builder = sqLiteQueryBuilder.apply {
                            tables = AppointmentDataModel.SCHEDULE_INVITEES_ATTENDEE_TABLE
                            projectionMap = AppointmentDataModel.appointmentAttendeeProjectionMap
                        }

                        builder.query(
                            /* projection= */ null,
                            /* selection= */ "schedule_item_oid = ? AND is_organizer = 0",
                            /* selectionArgs= */ arrayOf(scheduleItem.oid),
                            /* groupBy= */ null,
                            /* having= */ null,
                            "COALESCE(last_name,'') COLLATE NOCASE ASC, COALESCE(first_name,'') COLLATE NOCASE ASC, COALESCE(suffix,'') COLLATE NOCASE ASC"
                        ).asSequence().map {
                            ContentValues().apply {
                                DatabaseUtils.cursorRowToContentValues(it, this)
                            }.let(::Attendee)
                        }.toList()
                    }?.toTypedArray()
                }
            }

            scheduleItem?.run {
                // Raw writes skip the setters' end adjustment and reminder logic, so stored times
                // are kept exactly. The reminders are recomputed below through adjustReminder.
                savedStateHandle[START_DATETIME] = startDatetime
                savedStateHandle[END_DATETIME] = endDatetime
            }

            // No start from the item or the saved state. The suggested start is used once, and is
            // removed from the saved state so it is not reused. A missing or non-positive
            // suggestion falls back to the current time in the event time zone. Both paths go
            // through normalizeStartTime and the full setter, so a default end and the reminders
            // are also set.
            if (startDateTime == null) {
                startDateTime = normalizeStartTime(
                    savedStateHandle.remove<Long?>(SUGGESTED_STARTTIME)
                        ?.takeIf { it > 0 }
                        ?.let {
                            eventCalendar.apply {
                                timeInMillis = it
                            }.time
                        }
                        ?: run {
                            CCLogger.warn(TAG, "onCreateView: ", "start datetime null while initializing view")
                            eventCalendar.time
                        }
                )
            } else {
                // The start already exists, so only the reminder options are refreshed, and the
                // stored end is left unchanged.
                startDateTime?.let { adjustReminder(it) }
            }

            scheduleItem?.run {
                this@EditCustomScheduleItemViewModel.title = name
                this@EditCustomScheduleItemViewModel.location = location
                this@EditCustomScheduleItemViewModel.description = note
            }

            title?.takeIf { it.isNotEmpty() }?.let { titleObserver.value = it }
            // Refreshes every binding once, after all fields have been filled from the item or the
            // saved state.
            notify(BR._all)
        }
    }

    /**
     * Works in the event time zone. A day other than today starts at 8:00. Today keeps the current
     * hour and minute. Seconds and milliseconds are always cleared. For example, a suggested
     * 15:42:10 tomorrow becomes 8:00:00 tomorrow, and 15:42:10 today becomes 15:42:00.
     */
    internal fun normalizeStartTime(defaultStartDateTime: Date): Date {
        val calendar = eventCalendar
        calendar.time = defaultStartDateTime
        if (!DateUtility.isToday(calendar)) {
            calendar[Calendar.HOUR_OF_DAY] = 8  // default to 8:00 am when the date is not today
            calendar[Calendar.MINUTE] = 0
        }

        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        return calendar.time
    }

    /**
     * Tries indices 4 down to 1 and keeps the first whose interval in minutes fits the time
     * between start and now. The result is that index plus one, so it also counts "No reminder".
     * For example, if index 2 is the first that fits, it returns 3. If none fits, it returns 1.
     */
    private fun getUsableReminderOptions(startTime: Date, now: Date): Int {
        val differenceInMinutes = DateUtility.differenceInMinutes(startTime, now)
        // +1 to account for 'No reminder'
        return ((4 downTo 1).firstOrNull { differenceInMinutes >= Reminder.reminderIntervalMinutesForIndex(it) }
            ?: 0) + 1
    }

    internal fun adjustReminder(startTime: Date) {
        // Measures how far the start is from the current time, read through a calendar in the
        // event time zone.
        val currentTime = eventCalendar.time
        val usableCount = getUsableReminderOptions(startTime, currentTime)

        usableReminders = intervals.asSequence().take(usableCount).toList()

        notify(BR.usableReminders)
        reminderSelection.set(0)

        // When more than "No reminder" is usable, an edit restores its stored reminder. The stored
        // offset between start and fire date is mapped back to an interval index. That index is
        // kept only if it is inside the usable list, and otherwise the selection stays at 0.
        if (usableCount > 1) {
            val oid = scheduleItemOid
            if (!oid.isNullOrEmpty()) {
                Reminder.reminderForOid(oid)?.run {
                    Reminder.reminderIntervalIndexForMinutes(
                        DateUtility.absoluteDifferenceInMinutes(
                            startDatetime,
                            fireDate
                        )
                    )?.takeIf { it < usableCount }?.let { index ->
                        reminderSelection.set(index.toInt())
                    }
                }
            }
        }
    }

    /**
     * The invitee section shows only when the attendee_appointments feature is on and the event's
     * appointment mode is "native".
     */
    fun showAttendeesSection(): Boolean {
        return ApplicationSettings.isFeatureEnabled("attendee_appointments")
            && "native" == event.appointmentMode
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        reminderSelection.set(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        reminderSelection.set(0)
    }

    /**
     * Takes the date from the given instant as seen in the preferred time zone, then sets the
     * picked hour and minute. The time zone changes to the event zone after a field was set, so
     * getTime works out the instant from these wall-clock fields in the event zone.
     */
    internal fun getOnTimeSetListener(scheduleDate: ScheduleDate, date: Date): TimePickerDialog.OnTimeSetListener {
        return TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            val preferredCalendar = preferredCalendar
            preferredCalendar.time = date
            preferredCalendar[Calendar.HOUR_OF_DAY] = hourOfDay
            preferredCalendar[Calendar.MINUTE] = minute

            // set timezone to event as final selection is in event timezone
            preferredCalendar.timeZone = event.timeZone()
            setDate(scheduleDate, preferredCalendar)
        }
    }

    /**
     * Does nothing when the date is null. The dialog starts at the date's hour and minute in the
     * preferred time zone and uses a 12-hour clock.
     */
    private fun showTimePickerDialog(scheduleDate: ScheduleDate, date: Date?, context: Context) {
        date?.run {
            val listener = getOnTimeSetListener(scheduleDate, this)
            val preferredCalendar = this@EditCustomScheduleItemViewModel.preferredCalendar
            preferredCalendar.time = date
            TimePickerDialog(
                context,
                listener,
                preferredCalendar[Calendar.HOUR_OF_DAY],
                preferredCalendar[Calendar.MINUTE],
                false
            ).show()
        }
    }

    /**
     * Goes through the property setters, so picking a time applies the same start and end ordering
     * rules as other writes.
     */
    private fun setDate(scheduleDate: ScheduleDate, newDate: Calendar) {
        when (scheduleDate) {
            ScheduleDate.DATE_START -> {
                startDateTime = newDate.time
            }
            ScheduleDate.DATE_END -> {
                endDateTime = newDate.time
            }
            else -> {
                // schedule date will never be null
            }
        }
    }

    /**
     * Same approach as the time listener. Day, month and year are set in the preferred time zone,
     * and the fields are then read in the event zone. The month is zero-based, both from the
     * picker and in Calendar.
     */
    internal fun getOnDateSetListener(scheduleDate: ScheduleDate, date: Date): DatePickerDialog.OnDateSetListener {
        return DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val preferredCalendar = preferredCalendar
            preferredCalendar.time = date
            preferredCalendar[Calendar.DATE] = dayOfMonth
            preferredCalendar[Calendar.MONTH] = month
            preferredCalendar[Calendar.YEAR] = year

            // set timezone to event as final selection is in event timezone
            preferredCalendar.timeZone = event.timeZone()
            setDate(scheduleDate, preferredCalendar)
        }
    }

    /**
     * Does nothing when the date is null. The calendar view is hidden, so only the spinner-style
     * date picker shows.
     */
    private fun showDatePickerDialog(scheduleDate: ScheduleDate, date: Date?, context: Context) {
        date?.run {
            val listener = getOnDateSetListener(scheduleDate, this)
            val preferredCalendar = this@EditCustomScheduleItemViewModel.preferredCalendar
            preferredCalendar.time = date
            val datePickerDialog = DatePickerDialog(
                context,
                listener,
                preferredCalendar[Calendar.YEAR],
                preferredCalendar[Calendar.MONTH],
                preferredCalendar[Calendar.DATE]
            )
            datePickerDialog.datePicker.calendarViewShown = false
            datePickerDialog.show()
        }
    }

    fun showStartDatePicker(context: Context) {
        showDatePickerDialog(ScheduleDate.DATE_START, startDateTime, context)
    }

    fun showStartTimePicker(context: Context) {
        showTimePickerDialog(ScheduleDate.DATE_START, startDateTime, context)
    }

    fun showEndDatePicker(context: Context) {
        showDatePickerDialog(ScheduleDate.DATE_END, endDateTime, context)
    }

    fun showEndTimePicker(context: Context) {
        showTimePickerDialog(ScheduleDate.DATE_END, endDateTime, context)
    }

    /**
     * The checks run in order: signed-in user, not blocked from the event, and under the invitee
     * limit. The limit counts only the fixed invitees. The blocked and limit checks run only when
     * the event has a non-empty oid. The picker itself opens from a local broadcast that carries
     * both attendee lists.
     */
    fun onAddInvitees(context: Context) {
        if (!AuthenticationHelper.isAuthenticated()) {
            showToast(context, R.string.schedule_new_schedule_item_invitee_alert_message)
            return
        }

        event.oid?.takeIf { it.isNotEmpty() }?.let {
            when {
                User.getInstance().isBlockedFromEvent(it) -> {
                    showRemovedFromEventDialog(context)
                    return
                }
                (immutableAttendees?.size ?: 0) >= AttendeePickerViewModel.MAX_INVITEES -> {
                    showToast(context, R.string.schedule_add_invitees_errors_max_reached)
                    return
                }
                else -> {}
            }
        }

        Intent("com.pelnenix.create_or_edit_appointment.chooseAttendees").apply {
            putExtras(
                AttendeePickerActivity.buildAttendeePickerBundle(
                    AttendeePickerViewModel.Type.APPOINTMENT,
                    immutableAttendees ?: arrayOf(),
                    selectedAttendees ?: arrayListOf()
                )
            )
        }.let { intent ->
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * A title is the only required field. The times always hold values after init runs.
     */
    fun onSave(context: Context) {
        if (title.isNullOrEmpty()) {
            // No title
            showToast(context, R.string.schedule_new_schedule_item_activity_title_missing_alert_message)
            return
        }

        save(context)
    }

    /**
     * Stores the invitees locally whether the server call succeeds or fails. The offline toast
     * appears only when there were invitees and the failure code is DEVICE_OFFLINE. Every other
     * outcome shows the created toast.
     */
    internal fun getAddToScheduleCallback(
        context: Context,
        invitees: List<ScheduleItemInvitee>
    ) = object : HttpClientResultCallback<Any> {
        override fun didStartRequest() {}

        override fun didFinishRequest(statusCode: Int, headers: HttpHeaders, result: Any) {
            // add invitees to DB as the creation is successful
            scheduleHandler.addInvitees(invitees)
            showToast(context, R.string.schedule_new_schedule_item_appointment_created)
        }

        override fun didFinishWithError(hubError: HubError) {

            scheduleHandler.addInvitees(invitees)

            // display offline creation toast on mutation failure, with error code "Device Offline"
            if (invitees.isNotEmpty() && hubError.statusCode == HubError.HubErrorCode.DEVICE_OFFLINE) {
                showToast(context, R.string.appointment_offline_creation_toast)
            } else { // fallback: toast message
                showToast(context, R.string.schedule_new_schedule_item_appointment_created)
            }
        }
    }

    /**
     * Does blocking storage work and is called from save on Dispatchers.IO. If an edit's oid no
     * longer resolves, a new ScheduleItem is built, but isEdit stays true. The returned Pair holds
     * isEdit and the item that was written.
     */
    fun addOrUpdateScheduleItem(context: Context): Pair<Boolean, ScheduleItem> {
        val scheduleItemOid = scheduleItemOid
        val isEdit = !scheduleItemOid.isNullOrEmpty()
        val scheduleItem = (if (isEdit) SyncObject.findFirstByOid(ScheduleItem::class.java, scheduleItemOid) else null)
            ?: ScheduleItem()

        scheduleItem.run {
            name = this@EditCustomScheduleItemViewModel.title
            note = this@EditCustomScheduleItemViewModel.description
            location = this@EditCustomScheduleItemViewModel.location
            startDatetime = startDateTime
            endDatetime = this@EditCustomScheduleItemViewModel.endDateTime
            // Existing items are only marked as user-updated. New items get the native type and
            // the edit and delete actions, and are saved with the added status before invitees are
            // linked to their oid.
            if (isEdit) {
                // mark as updated
                setIsUserUpdated(true)
            } else {
                appointmentType = "native"
                availableActions = listOf("edit", "delete")
                // Set "schedule membership" status
                saveWithStatus(ScheduleItem.Status.added)
            }
        }

        // add all entries from invitees together with organizer (user)
        val invitees = ScheduleItemInvitee.addAttendeesToScheduleItemInLocalDb(
            User.getInstance().ident,
            scheduleItem.oid,
            selectedAttendees
        )

        // Edits update the item directly. New items go through the sync helper, and the returned
        // callback stores the invitees when the request finishes.
        if (isEdit) {
            scheduleHandler.updateScheduleItem(scheduleItem)
            scheduleHandler.addInvitees(invitees)

            // Only track edit if no attendees were present before
            if ((immutableAttendees.isNullOrEmpty())
                && (selectedAttendees?.size ?: 0) > 0
            ) {
                AnalyticsEngine.logAppointment(scheduleItem, editContext)
            }
        } else {
            MyScheduleSyncHelper.addToSchedule(scheduleItem, getAddToScheduleCallback(context, invitees))

            AnalyticsEngine.logAppointment(scheduleItem, editContext)
        }

        // A failure while creating the reminder is logged and does not stop the save, so the item
        // is still returned and broadcast.
        try {
            ReminderManager(context).dialogSelectedOptionAtIndexWithRemindable(
                reminderSelection.get(),
                scheduleItem,
                editContext
            )
        } catch (e: Exception) {
            val message = "Error creating reminder for custom schedule item = %s. Error message = %s".format(
                scheduleItem,
                e.localizedMessage
            )
            CCLogger.error(
                TAG,
                "addScheduleItem",
                message,
                e
            )
        }

        return Pair(isEdit, scheduleItem)
    }

    /**
     * The storage work runs on IO, and the result is handled back in viewModelScope. Status 1
     * means created and status 2 means updated. Only updates show a toast here, because creation
     * toasts come from the sync callback. The my-schedule list URI is notified afterwards so that
     * list reloads.
     */
    private fun save(context: Context) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            addOrUpdateScheduleItem(context)
        }.apply {
            var status = 1
            if (first) {
                status = 2
                showToast(context, R.string.schedule_new_schedule_item_appointment_updated)
            }
            finishWithStatus(context, second, status)
            EventContentProvider.notifyForUri(
                EventContentProvider.buildListUri(event, "my-schedule").build(),
                event,
                context.contentResolver
            )
        }
    }

    /**
     * Local broadcast that carries the status code and the saved item to whoever closes the form.
     */
    internal fun finishWithStatus(context: Context, scheduleItem: ScheduleItem, status: Int) {
        Intent("com.pelnenix.schedule.updated").apply {
            putExtra("itemStatusKey", status)
            putExtra("addedScheduleItem", scheduleItem)
        }.let { intent ->
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Formats in the preferred time zone, for example a weekday, month, two-digit day and
     * four-digit year.
     */
    internal fun Date.toDateString(): String {
        return DateUtility.formattedTimestamp("EEE, MMM dd, yyyy", this, preferredTimeZone)
    }

    /**
     * Formats in the preferred time zone with a 12-hour clock, for example "8:00 AM".
     */
    internal fun Date.toTimeString(): String {
        return DateUtility.formattedTimestamp("h:mm a", this, preferredTimeZone)
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        propertyChangeRegistry.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        propertyChangeRegistry.remove(callback)
    }

    /**
     * Every bindable change in this class goes through here. A property whose setter skips it will
     * not refresh its bound views.
     */
    private fun notify(propertyId: Int) {
        propertyChangeRegistry.notifyCallbacks(this, propertyId, null)
    }

    enum class ScheduleDate {
        DATE_START,
        DATE_END
    }

    companion object {
        private val TAG = EditCustomScheduleItemViewModel::class.java.simpleName

        @JvmStatic
        @BindingAdapter("textChangedListener")
        fun TextView.setTextChangedListener(oldWatcher: SimpleTextWatcher?, newWatcher: SimpleTextWatcher?) {
            removeTextChangedListener(oldWatcher)
            newWatcher?.let {
                addTextChangedListener(newWatcher)
            }
        }

        @JvmStatic
        @BindingAdapter("reminders")
        fun updateReminders(spinner: Spinner, oldReminders: List<String>?, newReminders: List<String>?) {
            (spinner.adapter as? ArrayAdapter<String>)?.run {
                clear()
                newReminders?.let { addAll(newReminders) }
            }
        }

        fun showToast(context: Context, messageId: Int) {
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT)?.show()
        }

        /**
         * Sends a local broadcast for the user-blocked case so another component can show the
         * dialog.
         */
        private fun showRemovedFromEventDialog(context: Context) {
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("com.pelnenix.create_or_edit_appointment.userBlocked"))
        }

        const val EVENT = "event"
        const val REMINDER_INTERVALS = "reminderIntervals"
        const val TITLE = "title"
        const val LOCATION = "location"
        const val DESCRIPTION = "description"
        const val START_DATETIME = "startDateTime"
        const val END_DATETIME = "endDateTime"
        const val IMMUTABLE_ATTENDEES = "immutableAttendees"
        const val SELECTED_ATTENDEES = "selectedAttendees"

        // value to be sent when we start editing an existing edit
        // defaults to the schedule view context
        private const val EDIT_CONTEXT_KEY = "editContextKey"
        const val SUGGESTED_STARTTIME = "suggestedStartTime"
        const val PREPOPULATE_INVITEE = "prepopulate_invitee"
        /**
         * A saved-state entry for any of these keys counts as a user change, and it stops init
         * from reloading the stored item.
         */
        private val importantKeys =
            arrayOf(TITLE, LOCATION, DESCRIPTION, START_DATETIME, END_DATETIME, IMMUTABLE_ATTENDEES, SELECTED_ATTENDEES)
    }
}
