package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** The last tile of the contacts strip; it opens the full contacts list. */
class ViewAllContactsViewModel : PersonViewModel() {
    init {
        displayName = getString(R.string.card_contacts_footer)
    }

    override fun navigateToDetailPage(view: View) {
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://contacts"))
    }
}
