package com.pelnenix.bearing.client.eventguide.controller

import android.Manifest
import android.accounts.Account
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.facts.CCSessionEndFact
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler
import com.pelnenix.bearing.client.eventguide.guide.view.GuideFragment
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.RecipientListFragment
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity

/**
 * The selected event's main screen: drawer and bottom tabs around the screen named by the
 * intent's nx:// URL (guide, activities/mySchedule, me, more, home, contacts, myNotes, note, customList,
 * recipients: a conversation's people, given as the extra "attendee_list"). The drawer holds the event's
 * launch menu, the list of nx://home and nx://more.
 * nx://contactExport exports the accepted contacts into the account given as "selectedAccount".
 */
class EventGuideController : BaseDrawerOrBottomNavActivity() {
    /**
     * True only after a bind succeeded, so onStop unbinds only a bound service.
     */
    private var messagingBound = false
    private val messagingConnection = object : ServiceConnection {
        // The binder is not used; the binding itself keeps the service running while bound.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }
    /**
     * A missing URL shows the guide.
     */
    private val uri: Uri
        get() = intent.data ?: Uri.parse("nx://guide")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Counts controllers open in the process, across instances; decremented in onDestroy.
        openCount++
        Event.getSelectedEvent()?.let {
            // A "title" query parameter overrides the event name.
            title = uri.getQueryParameter("title") ?: it.name
            // Recorded only while no positive open time is stored for this event, so later
            // openings keep the first.
            if (PreferencesHelper.getEventOpenedTimestamp(it.oid) <= 0) {
                CCSessionEndFact.setEventOpenedTimestamp(it.oid, System.currentTimeMillis())
            }
        }
        // Export shows no screen: it exports, or asks for the permission first, then finishes.
        if (uri.host == "contactExport") {
            if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) exportContacts()
            else requestPermissions(arrayOf(Manifest.permission.WRITE_CONTACTS), 1)
        } else if (savedInstanceState == null) {
            // Only on first creation; after recreation the fragment manager restores the screen.
            // Its tag is the full URL.
            exchangeFragmentByTag(screenFor(uri), uri.toString(), R.id.content_frame)
        }
        // Read again as the drawer starts to open, so a sync or sign-in since is shown.
        drawerLayout?.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                // Refills when the drawer starts to move while closed, not on every state change.
                if (newState != DrawerLayout.STATE_IDLE && !isDrawerOpen) fillDrawer()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Refilled on each resume, so returning from another screen shows current items.
        fillDrawer()
    }

    /** The launch menu as drawer items; a tap closes the drawer, and the item's link opens once it has closed. */
    private fun fillDrawer() {
        val menu = (drawer as? NavigationView)?.menu ?: return
        // Cleared first so a refill does not duplicate items.
        menu.clear()
        LinkListFragment.launchItems().forEachIndexed { i, (name, url) ->
            menu.add(Menu.NONE, i, i, name).setOnMenuItemClickListener {
                setDrawerClosedAction { NavigationHelper.navigateToUrl(this, url) }
                closeDrawer()
                true
            }
        }
    }

    private fun screenFor(uri: Uri): Fragment = when (uri.host) {
        "activities", "mySchedule" -> ScheduleFragment.newInstance(uri.toString())
        "me", "more", "home", "contacts", "myNotes", "note", "customList" -> LinkListFragment.newInstance(uri.toString())
        "recipients" -> RecipientListFragment().apply { arguments = intent.extras }
        else -> GuideFragment()
    }

    /** The bottom tab of the screen shown; the base class marks the guide tab for this controller. */
    override fun setBottomNavigationState() {
        // The base class runs first; the check below then picks the tab for this URL.
        super.setBottomNavigationState()
        val tab = when (uri.host) {
            "activities", "mySchedule" -> R.id.nav_schedule
            "me" -> R.id.nav_me
            "more" -> R.id.nav_more
            else -> R.id.nav_guide
        }
        bottomNavigationView?.menu?.findItem(tab)?.isChecked = true
    }

    /** Messaging runs while an event screen is shown to a logged-in user; the service keeps the pending counts. */
    override fun onStart() {
        super.onStart()
        val event = Event.getSelectedEvent()
        // No selected event or no logged-in user: messaging is not bound.
        if (event != null && AuthenticationHelper.isAuthenticated()) {
            messagingBound = bindService(Intent(this, MessagingService::class.java).putExtra("event_oid", event.oid), messagingConnection, BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        // unbindService throws for a connection that is not bound, hence the flag.
        if (messagingBound) unbindService(messagingConnection)
        messagingBound = false
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result (request cancelled) counts as denied; a denial finishes without
        // exporting.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) exportContacts() else finish()
    }

    private fun exportContacts() {
        @Suppress("DEPRECATION")
        val account = intent.getParcelableExtra<Account>("selectedAccount")
        // A null account exports to the device.
        val count = ContactsAPIHandler().exportContacts(account)
        // The plural form follows count, so 0 has its own message when no contact was written.
        Toast.makeText(this, resources.getQuantityString(R.plurals.contacts_exported, count, count), Toast.LENGTH_LONG).show()
        finish()
    }

    override fun onDrawerOpen() {
        invalidateOptionsMenu()
    }

    override fun onDrawerClose() {
        invalidateOptionsMenu()
    }

    override fun onDestroy() {
        openCount--
        // The last event screen closing ends the event session.
        if (openCount == 0 && isFinishing) {
            CCSessionEndFact.logEventSessionEndDuration(Event.getSelectedEvent()?.oid)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by all controllers; changed only in lifecycle callbacks on the main thread.
         */
        private var openCount = 0
    }
}
