/*
 * Checks the analytics facts the app records in CoreAnalytics.trackedFacts for event sessions,
 * page views, navigation and user actions, and which log calls reach the ErrorTracker log tag.
 * setUp clears the recorded facts and, by reflection, two static fields that would otherwise carry
 * over from an earlier test in the same run: the last page-view fact and the guide's open count.
 */
package com.pelnenix.bearing.analytics

import android.preference.PreferenceManager
import android.util.Log
import com.cvent.analytics.CoreAnalytics
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.util.CCLogger
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Before
    fun setUp() {
        StandIns.use()
        CoreAnalytics.trackedFacts.clear()
        // lastFact is reset so a page view left by an earlier test cannot change which views below
        // count as repeats.
        Class.forName("com.pelnenix.bearing.analytics.facts.CCPageViewFact").getDeclaredField("lastFact")
            .apply { isAccessible = true }.set(null, null)
        // Guide screens of earlier tests were never destroyed.
        EventGuideController::class.java.getDeclaredField("openCount").apply { isAccessible = true }.setInt(null, 0)
    }

    /**
     * Keeps the recorded facts whose type string matches, such as cc_session_end or cc_page_view.
     */
    private fun facts(type: String) = CoreAnalytics.trackedFacts.filter { it.type == type }

    @Test
    fun closingTheGuideEndsTheEventSession() {
        val guide = RestFlows.openEvent("Harbor Tech Summit")
        assertTrue(guide is EventGuideController)
        // Waiting 20 ms before finishing means the session's duration must be at least 20.
        Thread.sleep(20)
        guide.finish()
        // finish alone runs no lifecycle callbacks under Robolectric; driving pause, stop and
        // destroy through the controller must yield exactly one cc_session_end, tagged with
        // ev-harbor.
        RestFlows.controllerOf(guide).pause().stop().destroy()
        val end = facts("cc_session_end").single()
        assertTrue(end.props.toString(), (end.props["duration"] as Long) >= 20)
        assertEquals("ev-harbor", (end.props["item"] as CCAnalyticsCommonData).ref)
    }

    @Test
    fun pageViewsDropRepeatsAndNeedTheIntegration() {
        fun view(oid: String) = AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TITLE,
            oid, null, TrackedParameterMap())
        // Of the four views only the immediate repeat of s-keynote is dropped; s-keynote after
        // s-lab counts again, leaving three cc_page_view facts.
        view("s-keynote"); view("s-keynote"); view("s-lab"); view("s-keynote")
        assertEquals(listOf("s-keynote", "s-lab", "s-keynote"), facts("cc_page_view").map { (it.props["item"] as CCAnalyticsCommonData).ref })

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("feature_core_analytics_integration", false).commit()
        // With feature_core_analytics_integration off, this fifth view adds no cc_page_view;
        // event_page_viewed stays at 4, the four earlier calls with the repeat included.
        view("s-lab")
        assertEquals(3, facts("cc_page_view").size)
        // The engine's own record follows the same switch.
        assertEquals(4, facts("event_page_viewed").size)
    }

    @Test
    fun pageOpenedFromTheGuideIsOneNavigationAndNoteExportAUserAction() {
        // With the action marked as coming from the guide, only the first of the two list views
        // becomes a cc_navigation_action, in the event guide context.
        AnalyticsEngine.setIsActionFromDEG(true)
        for (oid in listOf("ch-1", "ch-2")) AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST,
            oid, null, TrackedParameterMap())
        val navigation = facts("cc_navigation_action").single()
        assertEquals("ch-1", (navigation.props["item"] as CCAnalyticsCommonData).ref)
        assertEquals("action_context_nax_event_guide", (navigation.props["context"] as CCAnalyticsCommonData).area)
        // An export with count 2 must still give a single cc_user_action, action export on an item
        // of type note.
        AnalyticsEngine.logNoteExport(TrackedParameterContext.ACTION_CONTEXT_NAX_EVENT_GUIDE, 2)
        val action = facts("cc_user_action").single()
        assertEquals("export", action.props["action"])
        assertEquals("note", (action.props["item"] as CCAnalyticsCommonData).type)
    }

    @Test
    fun loggedErrorsReachTheErrorTracker() {
        // ShadowLog collects every android.util.Log call under Robolectric; clearing it drops
        // lines from earlier steps.
        ShadowLog.clear()
        CCLogger.error("NotesTest", "save", "could not save", IllegalStateException("disk full"))
        CCLogger.warn("NotesTest", "save", "quietly", IllegalStateException("busy"), false)
        CCLogger.verbose("NotesTest", "save", "too fine")
        val tracked = ShadowLog.getLogsForTag("ErrorTracker")
        // Only the error reaches ErrorTracker; the warning passed false does not, yet is logged at
        // WARN, and the verbose line is not logged at all.
        assertEquals(listOf("disk full"), tracked.map { it.throwable.message })
        assertTrue(ShadowLog.getLogs().none { it.type == Log.VERBOSE && it.msg == "too fine" })
        assertTrue(ShadowLog.getLogs().any { it.type == Log.WARN && it.msg == "quietly" })
    }
}
