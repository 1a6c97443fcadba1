package com.pelnenix.bearing.guide

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.R
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.client.eventguide.guide.view.BaseContent
import com.pelnenix.bearing.client.eventguide.guide.view.GridContent
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsProvider
import com.pelnenix.bearing.client.eventguide.guide.view.HorizontalListContent
import com.pelnenix.bearing.client.eventguide.guide.view.VerticalListContent
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.util.db.DBContext
import com.pelnenix.bearing.client.util.db.StorageManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The guide as a user reaches it: sign in through the stand-in's login page, open an event from the directory. */
object GuideFlows {
    const val HARBOR = "ev-harbor"

    fun signIn(email: String, eventOid: String = HARBOR) {
        RestFlows.signIn(eventOid, email)
    }

    /** Launcher -> tap the event -> access dialog -> download -> the guide, once the event's sync has ended. */
    fun openGuide(name: String = "Harbor Tech Summit"): Activity {
        val guide = RestFlows.openEvent(name)
        // Waits at most 20 seconds for the sync, settling the UI every 200 ms.
        val end = System.currentTimeMillis() + 20_000
        while (SyncService.isRunning() && System.currentTimeMillis() < end) Screen.settle(200)
        // Taken after the sync, so times set with at() are measured from when the guide is shown.
        now = System.currentTimeMillis()
        return guide
    }

    fun viewModel(guide: Activity): GuideViewModel =
        ViewModelProvider((guide as FragmentActivity).supportFragmentManager.findFragmentById(R.id.content_frame)!!)[GuideViewModel::class.java]

    /** Loads the cards again, as the guide does when it comes back to the front, and gives them. */
    fun reload(guide: Activity): List<GuideCard> {
        viewModel(guide).loadCards()
        Screen.settle()
        return viewModel(guide).cards.get().orEmpty()
    }

    /** When the guide was last opened: the moment that [at] counts from, so equal minutes give equal texts. */
    var now = 0L

    /** Event-local "yyyy-MM-dd HH:mm:ss.SSS" text, minutes from [now]. */
    fun at(minutes: Int): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Europe/Berlin") }.format(now + minutes * 60_000L)

    fun sql(sql: String, vararg args: Any?) =
        StorageManager.getInstance().getDatabase(DBContext.EventDb(HARBOR)).execSQL(sql, arrayOf(*args))

    fun card(id: Int) = GuideCardsProvider[id]

    /** The models of a card's contents, in order. */
    fun items(card: GuideCard): List<Any?> = card.contents.orEmpty().flatMap {
        // Content of any other kind adds no models.
        when (it) {
            is BaseContent -> it.data.values.toList()
            is VerticalListContent -> it.items
            is HorizontalListContent -> it.items
            is GridContent -> it.items
            else -> emptyList()
        }
    }

    fun str(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Draws the card's contents as the guide does, taps the view around the text and gives the screen it started. */
    fun click(guide: Activity, card: GuideCard, text: String): Intent? {
        // Drains earlier intents so the one returned comes from this tap.
        while (nextStarted() != null) Unit
        val root = LinearLayout(guide)
        // The contents are drawn into a fresh layout, not the guide's list.
        card.contents!!.forEach { root.addView(it.createView(root)) }
        // First view whose text matches exactly; fails if there is none.
        var view: View? = Screen.views(root).first { it is TextView && it.text.toString() == text }
        // Climbs to the nearest ancestor that handles clicks; the !! below fails if none does.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        Screen.settle()
        return nextStarted()
    }

    fun footer(guide: Activity, card: GuideCard): Intent? {
        // Drains earlier intents so the one returned comes from the footer.
        while (nextStarted() != null) Unit
        card.onFooterClick(View(guide))
        return nextStarted()
    }
}
