/*
 * Checks the event guide shell: the bottom tabs and their screens, IntentBuilder's nx URL routing,
 * list links into detail screens, the drawer of an event without tabs, data-binding inflation, and
 * badge counts. Tests open an event through ShellFlows, then select bottom-navigation ids. Each
 * selection queues an intent that tab() starts, so every tab lands in a new activity. Fragment
 * checks read content_frame of EventGuideController. Badge checks change records, notify content
 * URIs or broadcast counts, and poll with ShellFlows.waitFor until the shown number changes.
 */
package com.pelnenix.bearing.shell

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnenix.bearing.DataBinderMapperImpl
import com.pelnenix.bearing.R
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.eventguide.controller.LinkListFragment
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity
import com.pelnenix.bearing.client.eventguide.gallery.GalleryActivity
import com.pelnenix.bearing.client.eventguide.guide.view.GuideFragment
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.databinding.GuideCardBaseBindingImpl
import com.pelnenix.bearing.databinding.MeListItemBindingImpl
import com.pelnenix.bearing.databinding.NaxGuideLayoutBindingImpl
import com.pelnenix.bearing.databinding.ViewMeHeaderBindingImpl
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import com.readystatesoftware.viewbadger.BadgeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Every test runs on a fixed 360 × 640 dp xhdpi configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShellTest {

    @Before
    fun setUp() = StandIns.use()

    private fun nav(screen: Activity) = screen.findViewById<BottomNavigationView>(R.id.bottom_navigation)

    /**
     * The cast throws for any screen other than EventGuideController; the result is null when
     * content_frame holds no fragment.
     */
    private fun content(screen: Activity) = (screen as EventGuideController).supportFragmentManager.findFragmentById(R.id.content_frame)

    /**
     * Selecting a bottom item starts an activity rather than switching in place. The intent is
     * read from the application's started queue and started.
     */
    private fun tab(screen: Activity, tab: Int): Activity {
        nav(screen).selectedItemId = tab
        Screen.settle()
        return Screen.start(ShellFlows.nextStarted())
    }

    /** The opened event's guide has four labelled tabs with icons, each opening its screen, then back to the guide. */
    @Test
    fun guideShellTabsOpenTheirScreens() {
        var screen = ShellFlows.open(ShellFlows.directory(), "Harbor Tech Summit") as EventGuideController
        assertTrue(content(screen) is GuideFragment)
        assertTrue(Screen.texts(nav(screen)).toString(), Screen.texts(nav(screen)).containsAll(listOf("Guide", "Schedule", "Me", "More")))
        (0 until 4).forEach { assertNotNull(nav(screen).menu.getItem(it).icon) }
        // The content description gives the tab's position: second of four.
        assertEquals("Schedule tab 2 of 4", screen.findViewById<View>(R.id.nav_schedule).contentDescription)
        // Me and More both show LinkListFragment. The loop ends on the guide tab to check the
        // return to it.
        for ((id, fragment) in listOf(R.id.nav_schedule to ScheduleFragment::class.java, R.id.nav_me to LinkListFragment::class.java,
                R.id.nav_more to LinkListFragment::class.java, R.id.nav_guide to GuideFragment::class.java)) {
            screen = tab(screen, id) as EventGuideController
            assertTrue(fragment.isInstance(content(screen)))
        }
    }

    /** The four tabs' nx:// targets and the screens of every nx:// link the code builds. */
    @Test
    fun everyNxUrlOpensItsScreen() {
        ShellFlows.open(ShellFlows.directory(), "Harbor Tech Summit")
        // The application is the context passed to the intent builder.
        val guide = ShellFlows.app
        // For each tab, a fresh guide screen is started and the item selected; the started
        // intent's data must be that tab's nx URL.
        for ((id, url) in listOf(R.id.nav_schedule to "nx://activities", R.id.nav_me to "nx://me", R.id.nav_more to "nx://more")) {
            val screen = Screen.start(IntentBuilder().buildBaseActivityIntentFromNxUrl(guide, "nx://guide"))
            nav(screen).selectedItemId = id
            assertEquals(url, ShellFlows.nextStarted().dataString)
        }
        val builder = IntentBuilder()
        // Detail and gallery URLs resolve to their own activity classes rather than the guide
        // controller.
        assertEquals(DetailActivity::class.java.name, builder.buildBaseActivityIntentFromNxUrl(guide, "nx://detail?tableName=activities&oid=s-keynote").component!!.className)
        assertEquals(GalleryActivity::class.java.name, builder.buildBaseActivityIntentFromNxUrl(guide, "nx://gallery?tableName=activities&oid=s-keynote").component!!.className)
        // Each URL starts a guide controller whose content frame holds the listed fragment; the
        // list-style URLs all use LinkListFragment.
        for ((url, fragment) in listOf("nx://mySchedule" to ScheduleFragment::class.java, "nx://guide" to GuideFragment::class.java,
                "nx://home" to LinkListFragment::class.java, "nx://contacts" to LinkListFragment::class.java, "nx://myNotes" to LinkListFragment::class.java,
                "nx://customList?listName=Speakers" to LinkListFragment::class.java)) {
            assertTrue(url, fragment.isInstance(content(Screen.start(builder.buildBaseActivityIntentFromNxUrl(guide, url)))))
        }
        // https and mailto URLs both become ACTION_VIEW intents.
        val web = builder.buildBaseActivityIntentFromNxUrl(guide, "https://example.com/a")
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Intent.ACTION_VIEW, builder.buildBaseActivityIntentFromNxUrl(guide, "mailto:info@example.com").action)
    }

    /** The me tab's links open the list screens, a contact opens its detail. */
    @Test
    fun linksOpenTheirScreens() {
        ShellFlows.signIn("ev-harbor", "ada@example.com")
        val guide = ShellFlows.open(ShellFlows.directory(), "Harbor Tech Summit")
        // Waits for the contact to arrive before the contact list is opened.
        assertTrue(ShellFlows.waitFor { SyncObject.findFirstByOid(Contact::class.java, "c-grace") != null })
        val me = tab(guide, R.id.nav_me)
        assertTrue(Screen.texts(me).toString(), Screen.texts(me).containsAll(listOf("Ada Lovelace", "My Schedule", "My Notes", "My Contacts")))
        ShellFlows.tapRow(me, "My Contacts")
        val contacts = Screen.start(ShellFlows.nextStarted())
        ShellFlows.tapRow(contacts, "Grace Hopper")
        val detail = ShellFlows.nextStarted()
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        // The contact row yields a detail intent carrying the contacts table and the contact's
        // oid.
        assertEquals("nx://detail?tableName=contacts&oid=c-grace", detail.dataString)
    }

    /** An event without bottom tabs: the toolbar's button opens the drawer on the launch menu (by position, less the item of a group the user is not in); a tap closes it, then the item's screen opens. */
    @Test
    fun drawerOpensTheLaunchMenusScreens() {
        ShellFlows.signIn("ev-expo", "ada@example.com")
        // This event needs its code and a signed-in user; the third argument is the code for the
        // dialog.
        val screen = ShellFlows.open(ShellFlows.directory(), "Partner Expo", "EXPO-7Q") as EventGuideController
        // Without bottom tabs the navigation view is not shown.
        assertFalse(nav(screen).isShown)
        screen.findViewById<View>(R.id.home_button).performClick()
        Screen.frames(screen)
        // Two entries show; the launch-menu item of a group the user is not in is left out.
        assertEquals(listOf("Expo schedule", "My contacts"), Screen.texts(screen.findViewById<View>(R.id.navigation_drawer)))
        assertTrue(Screen.tap(screen, "Expo schedule"))
        // Nothing is started at tap time; the activity starts only after the drawer has closed.
        assertNull(shadowOf(ShellFlows.app).peekNextStartedActivity())
        Screen.frames(screen)
        assertFalse(screen.isDrawerOpen)
        val schedule = Screen.start(ShellFlows.nextStarted())
        assertTrue(content(schedule) is ScheduleFragment)
        assertTrue(Screen.texts(schedule).toString(), Screen.texts(schedule).contains("Expo floor"))
    }

    /** The guide, its cards and the me screen are inflated through DataBindingUtil into the mapper's bindings. */
    @Test
    fun layoutsAreBoundThroughTheMapper() {
        val guide = ShellFlows.open(ShellFlows.directory(), "Harbor Tech Summit")
        assertTrue(DataBindingUtil.getBinding<ViewDataBinding>(content(guide)!!.requireView()) is NaxGuideLayoutBindingImpl)
        val cards = guide.findViewById<RecyclerView>(R.id.guide_cards_list)
        // Cards may appear after the guide opens, so the list is polled before each child's
        // binding is checked.
        assertTrue(ShellFlows.waitFor { cards.childCount > 0 })
        (0 until cards.childCount).forEach { assertTrue(DataBindingUtil.getBinding<ViewDataBinding>(cards.getChildAt(it)) is GuideCardBaseBindingImpl) }
        val me = tab(guide, R.id.nav_me)
        val bindings = Screen.views(me.window.decorView).mapNotNull { DataBindingUtil.getBinding<ViewDataBinding>(it) }
        assertEquals(1, bindings.count { it is ViewMeHeaderBindingImpl })
        // One header binding and three list-item bindings, one per link on the me screen.
        assertEquals(3, bindings.count { it is MeListItemBindingImpl })
        val view = View(guide).apply { tag = "layout/more_list_item_0" }
        // The view's tag names a different layout than the requested me_list_item, so the mapper
        // throws IllegalArgumentException.
        assertTrue(runCatching { DataBinderMapperImpl().getDataBinder(null, view, R.layout.me_list_item) }.exceptionOrNull() is IllegalArgumentException)
    }

    /** The me tab counts pending contact requests and invitations, the toolbar unread notifications; the me badge follows the broadcasts. */
    @Test
    fun badgesCountInvitesAndNotifications() {
        ShellFlows.signIn("ev-harbor", "ada@example.com")
        val screen = ShellFlows.open(ShellFlows.directory(), "Harbor Tech Summit")
        val me = nav(screen).findViewById<ViewGroup>(R.id.nav_me)
        // Null when no BadgeView exists under the me item or it is hidden.
        fun meBadge() = Screen.views(me).filterIsInstance<BadgeView>().firstOrNull()?.takeIf { it.isShown }?.text?.toString()
        // The toolbar badge's count is the first child TextView of the BadgeActionView, read only
        // when shown.
        fun toolbarBadge() = Screen.views(screen.window.decorView).filterIsInstance<BaseDrawerOrBottomNavActivity.BadgeActionView>()
            .firstOrNull()?.let { it.getChildAt(0) as TextView }?.takeIf { it.isShown }?.text?.toString()
        // Two pending items for the me badge, a contact request and an invitation, and three
        // unread notifications in the toolbar.
        assertTrue(ShellFlows.waitFor { meBadge() == "2" })
        assertTrue(ShellFlows.waitFor { toolbarBadge() == "3" })
        // The count is also spoken in the me tab's content description.
        assertEquals("Me 2 new items tab 3 of 4", me.contentDescription)

        // A down sync that changed the contacts table notifies its URI; the me badge counts again.
        val kath = SyncObject.findFirstByOid(Contact::class.java, "c-kath").apply { put("status", "accepted"); save() }
        // Notifying an unrelated table's URI leaves the badge at 2 even though the contact is
        // already accepted.
        screen.contentResolver.notifyChange(EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "maps").build(), null)
        Screen.settle()
        assertEquals("2", meBadge())
        // Notifying the contacts URI makes the badge recount, and the accepted contact drops it to
        // 1.
        screen.contentResolver.notifyChange(EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "contacts").build(), null)
        assertTrue(ShellFlows.waitFor { meBadge() == "1" })
        // Restores the contact's pending state for the next step.
        kath.apply { put("status", "pending"); save() }

        // Accepting the invitation lowers the count. Here the recount follows the
        // pending-notifications broadcast rather than a URI change.
        val invite = SyncObject.findFirstByOid(ScheduleItemInvitee::class.java, "inv-coffee-ada").apply { put("state", "accepted"); save() }
        PendingNotificationsCount.setPendingNotificationsCount("ch-ada-grace", 1, screen)
        assertTrue(ShellFlows.waitFor { meBadge() == "1" })
        invite.apply { put("state", "pending"); save() }
        // With the invitation pending again, signing in again brings the badge back to 2.
        ShellFlows.signIn("ev-harbor", "ada@example.com")
        assertTrue(ShellFlows.waitFor { meBadge() == "2" })
    }
}
