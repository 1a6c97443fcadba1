/*
 * Walks the guide the way a user does. GuideFlows.openGuide opens the event and waits for its
 * sync; the tests then read the screen's texts and views, tap them through Screen, and check the
 * Intent each tap starts.
 */
package com.pelnenix.bearing.guide

import android.content.Intent
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.roundToInt

/** The guide as a user meets it: the event opened from the directory, its guide and a tap on it. */
@RunWith(RobolectricTestRunner::class)
class GuideFlowTest {
    @Before
    fun setUp() = StandIns.use()

    @Test
    fun `the opened event's guide shows the cards of its data`() {
        val guide = GuideFlows.openGuide()
        assertTrue(Screen.texts(guide).contains("Build Your Schedule"))
        // The card titles come from the view model in order, which the scroll below relies on:
        // Featured Sponsors is position 3.
        assertEquals(listOf("Build Your Schedule", "Featured Sessions", "Featured Speakers", "Featured Sponsors", "Surveys"),
            GuideFlows.viewModel(guide).cards.get()!!.map { it.title })
        // scrolled to Featured Sponsors: each sponsor's tile is as tall as its layout and shows its logo
        guide.findViewById<RecyclerView>(R.id.guide_cards_list).scrollToPosition(3)
        Screen.settle()
        val tiles = Screen.views(guide.window.decorView).filterIsInstance<GridLayout>().single().children.toList()
        // Each of the two tiles is 80 dp, converted with the display density and rounded to
        // pixels.
        assertEquals(List(2) { (80 * guide.resources.displayMetrics.density).roundToInt() }, tiles.map { it.height })
        // Logos load after layout, so this waits until every tile's first child shows a drawable.
        assertTrue(RestFlows.waitFor { tiles.all { ((it as ViewGroup).getChildAt(0) as ImageView).drawable != null } })
    }

    @Test
    fun `logged out, Log In opens the login page back to the schedule and a session row its detail`() {
        val guide = GuideFlows.openGuide()
        // Drains activities started while opening, so the next one read is the login page's.
        while (GuideFlows.nextStarted() != null) Unit
        check(Screen.tap(guide, "Log In"))
        val login = GuideFlows.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, login.action)
        assertTrue(login.dataString, login.data!!.path!!.endsWith("login/ev-harbor"))
        // The login page carries a redirect back to the schedule's activities link.
        assertTrue(login.dataString, login.data!!.getQueryParameter("redirect")!!.startsWith("nx://activities"))
        check(Screen.tap(guide, "The Web at Forty"))
        assertEquals("nx://detail?tableName=activities&oid=s-web", GuideFlows.nextStarted()!!.dataString)
    }
}
