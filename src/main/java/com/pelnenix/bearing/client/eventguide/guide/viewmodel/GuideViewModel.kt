/*
 * Drives the event guide screen. loadCards builds the card list off the main thread while loading
 * is raised, then publishes it through cards. When the live_qa feature flag is on, checkLiveQA may
 * then append a Live Q&A action to the Happening Now card. Card edits are made in place in the
 * shared mutable list, and the changed index is published through cardChangedPositions.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField

import com.pelnenix.arch.lifecycle.ScopedViewModel
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.eventguide.guide.view.BaseContent
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsProvider
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers

import java.net.HttpURLConnection

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class GuideViewModel : ScopedViewModel() {

    val loading = ObservableBoolean()
    val cards = ObservableField<MutableList<GuideCard>>()
    /**
     * Holds the indices touched by the last in-place edit; the list in cards is changed rather
     * than replaced, so this is what observers see for such edits.
     */
    val cardChangedPositions = ObservableField<Set<Int>>()

    /**
     * Scans linearly for the first card with this id; the return inside forEachIndexed exits
     * getCardIndex itself because the lambda is inlined. Gives -1 when cards is unset or no card
     * matches.
     */
    private fun getCardIndex(id: Int): Int {
        cards.get()?.let { list ->
            list.forEachIndexed { index, card -> if (card.id == id) return index }
        }
        return -1
    }

    private fun getCardIndex(card: GuideCard) = getCardIndex(card.id)

    /**
     * Runs in uiScope and hops to Dispatchers.IO only for the card build. checkLiveQA starts only
     * after cards is set, because it looks up the Happening Now card in that list.
     */
    fun loadCards() {
        uiScope.launch {
            loading.set(true)

            cards.set(
                withContext(Dispatchers.IO) {
                    loadCardsFromBackend()
                }
            )

            loading.set(false)

            if (ApplicationSettings.isFeatureEnabled("live_qa")) {
                checkLiveQA()
            }
        }
    }

    private fun updateCard(card: GuideCard) {
        val index = getCardIndex(card)
        if (index > -1) {
            cards.get()?.set(index, card)
            cardChangedPositions.set(setOf(index))
        }

    }

    /**
     * Builds the list from GuideCardsProvider in this fixed order and drops cards whose contents
     * are null or empty. For example, if only the Happening Now and notes cards have contents, the
     * result holds those two at indices 0 and 1. That non-empty rule lets checkLiveQA read the
     * first content.
     */
    private fun loadCardsFromBackend(): MutableList<GuideCard> = listOf(R.id.happening_now_card, R.id.up_next_card,
        R.id.recent_session_card, R.id.build_schedule_card, R.id.featured_sessions_card, R.id.featured_speakers_card,
        R.id.featured_sponsors_card, R.id.event_survey_card, R.id.notes_card, R.id.contacts_card)
        .map { GuideCardsProvider[it] }.filter { !it.contents.isNullOrEmpty() }.toMutableList()

    /**
     * Sends a GET and blocks until the response arrives, so it is only called on Dispatchers.IO.
     */
    private fun loadLiveQAResult(uriBuilder: CompassUriBuilder) =
        CompassHttpClient.getInstance().get(uriBuilder.toString(), null, null).waitForResponse()

    internal suspend fun checkLiveQA() {
        val index = getCardIndex(R.id.happening_now_card)
        if (index > -1) {
            val card = cards.get()?.get(index) ?: return

            // only checking if it around the Happening Now action
            val cardContent = card.contents?.get(0) ?: return
            if (cardContent !is BaseContent) return
            if (cardContent.layoutId != R.layout.guide_card_schedule_base) return

            // The viewModel slot holds the schedule view model; the new action below is stored under
            // the same slot.
            if (cardContent.data[BR.viewModel] is ScheduleViewModel) {
                val session = (cardContent.data[BR.viewModel] as ScheduleViewModel).session
                    ?: return

                val uriBuilder = CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE)
                uriBuilder.appendPath(session.oid)

                val result = withContext(Dispatchers.IO) {
                    loadLiveQAResult(uriBuilder)
                }
                // Only a 200 with a JSON result is used; anything else leaves the card unchanged.
                // A missing JSON body is read as an empty object.
                if (result.statusCode == HttpURLConnection.HTTP_OK && (result is JsonHttpResult)) {
                    val state = SessionLiveQAState(result.json ?: JSONObject())
                    if (state.isEnabled) {
                        // Add Live Q&A action to the card
                        val qaAction = BaseContent(
                            R.layout.guide_card_schedule_action,
                            BR.viewModel,
                            LiveQAActionViewModel(state, session)
                        )

                        // card is the same object held in the list, so this adds the action in
                        // place; updateCard then reports its index.
                        card.addContent(qaAction)

                        // update the card
                        updateCard(card)
                    }
                }
            }
        }
    }
}
