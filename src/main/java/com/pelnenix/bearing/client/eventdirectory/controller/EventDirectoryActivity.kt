/*
 * Builds its layout in code, with a two-tab TabLayout above a fragment container. Selecting a tab
 * replaces the container's fragment with a new list fragment for that tab. On a fresh start the
 * first tab's list is shown; after recreation the fragment manager restores the fragment that was
 * there.
 */
package com.pelnenix.bearing.client.eventdirectory.controller

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment
import com.pelnenix.bearing.client.eventdirectory.event.PastEventsListFragment
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * The event directory (launcher): tabs of current and future events and of past events.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class EventDirectoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tabs = TabLayout(this).apply {
            addTab(newTab().setText(R.string.event_directory_current))
            addTab(newTab().setText(R.string.event_directory_past))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(tabs)
            // The container needs an id so that replace can target it and a saved fragment can be
            // restored into it.
            addView(FrameLayout(this@EventDirectoryActivity).apply { id = R.id.event_directory_list },
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Only a change of tab replaces the list; reselecting the current tab does nothing.
            override fun onTabSelected(tab: TabLayout.Tab) = showList(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Skipped after recreation, so a second fragment is not stacked on top of the one the
        // fragment manager restores.
        if (savedInstanceState == null) showList(0)
    }

    private fun showList(position: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.event_directory_list, if (position == 0) CurrentAndFutureEventsListFragment() else PastEventsListFragment())
            .commit()
    }
}
