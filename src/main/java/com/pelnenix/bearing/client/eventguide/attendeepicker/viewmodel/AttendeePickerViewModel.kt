/*
 * Keeps the picker's state across configuration changes and pushes it to whichever
 * AttendeePickerView is attached. Attendees are deduplicated by ident through attendeesIdent,
 * which also feeds the search filter; select is the only method that adds to selected. restoreData
 * runs before restoreViews so the restored selection gets drawn, and view calls are skipped while
 * no view is attached.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerView
import com.pelnenix.bearing.client.model.Attendee

/**
 * Holds the picker's fixed (immutable) and chosen attendees and drives the chips through
 * [AttendeePickerView]; an appointment takes at most [MAX_INVITEES] invitees in all.
 */
class AttendeePickerViewModel(private val immutableAttendees: Array<Attendee>) : ViewModel() {
    enum class Type { MESSAGE, APPOINTMENT }

    /**
     * MESSAGE by default; only APPOINTMENT applies the invitee limit.
     */
    private var type = Type.MESSAGE
    private val selected = ArrayList<Attendee>()
    /**
     * Set only between onAttachView and onDetachView, so the view model drops the screen when it
     * detaches.
     */
    private var view: AttendeePickerView? = null

    /** Idents the search leaves out: immutable and selected attendees (the fragment adds the user). */
    val attendeesIdent: MutableSet<String> = immutableAttendees.mapNotNull { it.ident }.toMutableSet()

    /**
     * Returns the live list rather than a copy, so the caller sees later changes.
     */
    fun getSelectedAttendees(): ArrayList<Attendee> = selected

    fun restoreData(args: Bundle?) {
        // An unknown type name makes valueOf throw.
        args?.getString(KEY_TYPE)?.let { type = Type.valueOf(it) }
        // Preselected attendees go through select, so entries without an ident, duplicates and
        // immutable attendees are dropped here too.
        args?.getParcelableArrayList<Attendee>(KEY_SELECTED)?.forEach { select(it) }
    }

    fun onAttachView(view: AttendeePickerView) {
        this.view = view
    }

    fun onDetachView() {
        view = null
    }

    fun restoreViews() {
        // Immutable chips get no remove button, and the search field is disabled once the limit is
        // reached.
        immutableAttendees.forEach { view?.addAttendeeToView(it, false) }
        selected.forEach { view?.addAttendeeToView(it, true) }
        if (isFull()) view?.disableSearchView()
    }

    /** A search row was tapped. */
    fun addAttendee(attendee: Attendee?) {
        // Ignored when null, when the limit is reached, or when the ident is already taken.
        if (attendee == null || isFull() || !select(attendee)) return
        view?.run {
            addAttendeeToView(attendee, true)
            clearSearchView()
            (ApplicationDelegate.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(windowToken, 0)
            if (isFull()) disableSearchView()
        }
    }

    /** The remove button of a selected attendee's [chip] was tapped. */
    fun removeAttendee(chip: View, attendee: Attendee) {
        // Removes by ident, so every entry with that ident goes; reloadList lets the search show
        // the attendee again.
        selected.removeAll { it.ident == attendee.ident }
        attendeesIdent.remove(attendee.ident)
        view?.removeAttendeeFromView(chip)
        view?.reloadList()
    }

    private fun select(attendee: Attendee): Boolean {
        val ident = attendee.ident ?: return false
        // add returns false for an ident already present, which keeps selected free of duplicates.
        if (!attendeesIdent.add(ident)) return false
        selected.add(attendee)
        return true
    }

    /**
     * Example: with 2 immutable and 7 selected attendees, 9 >= 9 makes an appointment full; a
     * message is never full.
     */
    private fun isFull() = type == Type.APPOINTMENT && immutableAttendees.size + selected.size >= MAX_INVITEES

    companion object {
        const val MAX_INVITEES = 9
        const val KEY_TYPE = "attendeePickerType"
        const val KEY_IMMUTABLE = "immutableAttendees"
        const val KEY_SELECTED = "selectedAttendees"
    }
}
