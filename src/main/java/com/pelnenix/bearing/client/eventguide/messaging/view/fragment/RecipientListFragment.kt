/*
 * Shows the recipients of a message as a vertical list with dividers. On each start it reads
 * attendee ids from the "attendee_list" argument and asks RecipientListViewModel for list items in
 * the view model's coroutine scope. It then installs a fresh RecipientListRecyclerAdapter on the
 * main dispatcher. It also sets the screen title, reports a page view to analytics, and shows the
 * up button on resume.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DividerItemDecoration
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.RecipientListRecyclerAdapter
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.RecipientListViewModel
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecipientListFragment: RecyclerFragment() {
    //region BaseFragment Overrides

    override fun onStart() {
        super.onStart()

        val viewModel = ViewModelProvider(this).get(RecipientListViewModel::class.java)

        // Without this argument nothing is loaded, and the list keeps whatever adapter it already
        // had.
        val attendeeList = arguments?.getStringArray("attendee_list")?.toList()
        attendeeList?.let {
            // The view model keeps the attendees it loaded first, so later starts skip the query
            // and only rebuild the items.
            viewModel.viewModelScope.launch {
                val recipientItems = viewModel.loadAttendeeListItems(it)

                // The adapter and the divider change views, so they are set on the main dispatcher
                // once loading is done.
                withContext(Dispatchers.Main) {
                    recyclerView.adapter = RecipientListRecyclerAdapter(recipientItems)
                    // onStart runs on every return to the screen, so the divider is added only once.
                    if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
                }
            }
        }

        activity?.title = getString(R.string.messaging_recipient_details)

        // The fragment arguments, including the id array, are sent along with the page view.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                                   TrackedParameterType.VIEW_TYPE_LIST,
                                   null,
                                   arguments,
                                   TrackedParameterMap().apply { put(TrackedParameterType.VIEW_TITLE, getString(R.string.messaging_recipient_details)) })
    }

    override fun onResume() {
        super.onResume()
        (activity as? BaseDrawerOrBottomNavActivity)?.showUpButton()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getContentId(): Int {
        return R.layout.recipient_list_layout
    }
    //endregion
}
