/*
 * Hosts the attendee picker fragment full screen and turns the OK action into the activity result.
 * The launch extras built by the companion become the fragment's arguments, so the type, fixed and
 * preselected attendees arrive as one bundle. On OK the fragment's current selection is returned
 * under KEY_SELECTED.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel.Companion.KEY_IMMUTABLE
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel.Companion.KEY_SELECTED
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel.Companion.KEY_TYPE
import com.pelnenix.bearing.client.model.Attendee

/** Hosts AttendeePickerFragment; "done" returns the chosen attendees as result extra "selectedAttendees". */
class AttendeePickerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // with its state, and replacing it would lose the selection.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AttendeePickerFragment().apply { arguments = intent.extras }, TAG)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // A single item with the platform OK label, always shown as an action.
        menu.add(Menu.NONE, DONE, Menu.NONE, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            DONE -> {
                val picker = supportFragmentManager.findFragmentByTag(TAG) as? AttendeePickerFragment
                // If the fragment is not found, an empty list is returned instead of no extra.
                setResult(RESULT_OK, Intent().putParcelableArrayListExtra(KEY_SELECTED, picker?.selectedAttendees ?: arrayListOf()))
                finish()
            }
            // Up finishes without setResult, so the caller gets RESULT_CANCELED.
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        private const val TAG = "AttendeePickerFragment"
        /**
         * Id of the only item this activity adds to the menu.
         */
        private const val DONE = Menu.FIRST

        @JvmStatic
        fun buildAttendeePickerBundle(type: AttendeePickerViewModel.Type, immutable: Array<Attendee>, preSelected: ArrayList<Attendee>) =
            Bundle().apply {
                // The enum's name is stored so the view model can read it back with valueOf.
                putString(KEY_TYPE, type.name)
                putParcelableArray(KEY_IMMUTABLE, immutable)
                putParcelableArrayList(KEY_SELECTED, preSelected)
            }

        @JvmStatic
        fun buildAttendeePickerIntent(context: Context, type: AttendeePickerViewModel.Type, immutable: Array<Attendee>, preSelected: ArrayList<Attendee>): Intent =
            Intent(context, AttendeePickerActivity::class.java).putExtras(buildAttendeePickerBundle(type, immutable, preSelected))
    }
}
