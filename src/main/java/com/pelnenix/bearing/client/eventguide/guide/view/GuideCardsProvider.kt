/*
 * Builds the cards of the event guide screen from the selected event, the logged-in user and
 * locally synced data. The operator get takes a card resource id, runs that card's query helpers
 * and assembles a GuideCard from content blocks, each bound to its layout through the BR.viewModel
 * variable. A card only gets a title and content when its data condition holds. Otherwise the
 * default GuideCard() is returned unchanged. The object holds no state of its own: every call
 * reads the current event, user, settings and content providers again. All time windows are
 * formatted in the event's time zone.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.accounts.Account
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler
import com.pelnenix.bearing.client.eventguide.guide.util.FeaturedSpeakerHelper
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ContactViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.MapActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.NoteViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PollActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SurveyActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ViewAllContactsViewModel
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SettingsHelper
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.Tag
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.util.analytics.TrackedParameterContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Singleton with no fields, so each call reflects the database and login state at that moment; tap
 * actions built here also read state again when they run.
 */
object GuideCardsProvider {

    /**
     * Dispatches on the card id with when. Each branch reassigns guideCard only after its data
     * check passes, so unknown ids, or branches whose data is empty, return the default card
     * created below.
     */
    operator fun get(cardId: Int): GuideCard {
        // Starts as a default-constructed card and stays that way unless a branch below replaces
        // it.
        var guideCard = GuideCard()

        when (cardId) {
            R.id.build_schedule_card -> {
                val selectedEvent = Event.getSelectedEvent()
                // Shown only when the event has a personal schedule, the schedule is not hidden,
                // and the user has nothing on it yet. A null event fails the == true check, so no
                // card is built.
                if (selectedEvent?.isMyScheduleEnabled == true && !selectedEvent.featureEnabled(Event.Feature.HIDE_EVENT_SCHEDULE) && !hasItemOnMySchedule()) {
                    // The authentication check sits inside the click handler, so it reflects login
                    // state when tapped rather than when the card was built.
                    val action: (View) -> Unit = {
                        val uriBuilder = CompassUriBuilder()
                        uriBuilder.encodedPath("nx://activities")
                        uriBuilder.appendQueryParameter("tab", R.id.schedule_tab.toString())
                        val navUrl = uriBuilder.toString()
                        if (AuthenticationHelper.isAuthenticated()) {
                            it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, navUrl))
                        } else {
                            // The destination URL is handed to the login redirect along with the
                            // context.
                            AuthenticationHelper.redirectActivityToLoginPage(it.context, navUrl)
                        }
                    }

                    val buildScheduleViewModel = SimpleTextButtonViewModel(action = action)
                    // Body and button text are picked once at build time. If login state changes
                    // afterward, the text stays as built while the tap action still checks again.
                    if (AuthenticationHelper.isAuthenticated()) {
                        buildScheduleViewModel.text = getString(R.string.card_build_schedule_logged_in_body)
                        buildScheduleViewModel.actionText = getString(R.string.card_build_schedule_logged_in_button)
                    } else {
                        buildScheduleViewModel.text = getString(R.string.card_build_schedule_not_logged_in_body)
                        buildScheduleViewModel.actionText = getString(R.string.card_build_schedule_not_logged_in_button)
                    }

                    guideCard = GuideCard(
                            cardId = cardId,
                            title = getString(R.string.card_build_schedule_header))

                    // BaseContent binds a single view model to the given layout; the list and grid
                    // content types below take collections instead.
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_button_content, BR.viewModel, buildScheduleViewModel))
                }
            }

            R.id.contacts_card -> {
                // Declared var because it may be replaced by a truncated copy that has the
                // view-all tile appended.
                var contacts = getContacts()

                // getContacts returns only accepted contacts, newest updated first, so an empty
                // list means no card.
                if (!contacts.isEmpty()) {
                    val action: (View) -> Unit = {
                        it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, "nx://contacts"))
                    }
                    guideCard = GuideCard(
                            cardId = cardId,
                            title = getString(R.string.card_contacts_header),
                            footer = getString(R.string.card_contacts_footer),
                            footerAction = action)

                    // More than 15 contacts are cut to the first 15, and a
                    // ViewAllContactsViewModel tile is appended. For example, 20 contacts become
                    // 15 plus the tile, 16 items in all. Exactly 15 shows all 15 with no tile.
                    if (contacts.size > 15) {
                        // take returns a read-only List, so toMutableList is needed before add can
                        // be called.
                        contacts = contacts.take(15).toMutableList()
                        contacts.add(ViewAllContactsViewModel())
                    }

                    guideCard.addContent(HorizontalListContent(R.layout.guide_card_contact_vertical, BR.viewModel, contacts))

                    // The export tap does nothing unless the view's context is an
                    // AppCompatActivity, because showing the dialog needs its
                    // supportFragmentManager.
                    val exportViewModel = SimpleTextButtonViewModel(
                            actionText = getString(R.string.card_contacts_export_button),
                            action = { view ->
                                if (view.context is AppCompatActivity) {
                                    val accountSelectionDialog = AccountSelectionDialog()
                                    val bundle = Bundle()
                                    val contactsApiHandler = ContactsAPIHandler()
                                    // The dialog receives the available accounts through its
                                    // arguments Bundle under the key "accounts".
                                    bundle.putParcelableArray("accounts", contactsApiHandler.accounts)
                                    accountSelectionDialog.arguments = bundle
                                    // The delegate runs after the user picks an account, which may
                                    // be null, and starts the contact export screen with that
                                    // account passed as the "selectedAccount" extra.
                                    accountSelectionDialog.setDelegate(object : AccountSelectionDialog.AccountSelectionDelegate {
                                        override fun onSelectAccount(account: Account?) {
                                            // The analytics flag is set before the export screen
                                            // starts.
                                            AnalyticsEngine.setIsActionFromDEG(true)
                                            val navUrl = "nx://contactExport"
                                            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, navUrl)
                                                    .putExtra("selectedAccount", account)

                                            view.context.startActivity(intent)
                                        }
                                    })

                                    // The dialog is shown under the fragment tag "centerFragment"
                                    // in the hosting activity.
                                    accountSelectionDialog.show((view.context as AppCompatActivity).supportFragmentManager, "centerFragment")
                                }
                            })

                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_button_content, BR.viewModel, exportViewModel))
                }
            }

            R.id.event_survey_card -> {
                // The card exists only when the surveyHubUrl setting is non-null and non-empty.
                val surveyHubUrl = SettingsHelper.settingValueForName("surveyHubUrl")
                if (!surveyHubUrl.isNullOrEmpty()) {
                    // Login is treated as required when the setting is absent. Only a present
                    // setting that settingEnabledForKey reports as disabled turns it off.
                    val surveyHubLoginRequired =
                            SettingsHelper.settingValueForName("surveyHubLoginRequired") == null || SettingsHelper.settingEnabledForKey("surveyHubLoginRequired")
                    guideCard = GuideCard(
                            cardId = cardId,
                            title = getString(R.string.card_survey_hub_header))
                    val viewModel = SimpleTextButtonViewModel(
                            text = getString(R.string.card_survey_hub_text),
                            actionText = getString(R.string.card_survey_hub_button),
                            action = { view ->
                                if (surveyHubLoginRequired) {
                                    // With login required, the URL goes through DynamicLinkHelper;
                                    // otherwise it goes through NavigationHelper directly.
                                    DynamicLinkHelper.navigateToUrl(view.context, surveyHubUrl)
                                } else {
                                    NavigationHelper.navigateToUrl(view.context, surveyHubUrl)
                                }
                            })

                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_button_content, BR.viewModel, viewModel))
                }
            }

            R.id.featured_sessions_card -> {
                // getFeaturedSessions returns featured activities whose end time is after the
                // current time, ordered by start time and then name.
                val activities = getFeaturedSessions()
                if (!activities.isEmpty()) {
                    val action: (View) -> Unit = {
                        val uriBuilder = CompassUriBuilder()
                        uriBuilder.encodedPath("nx://activities")
                        uriBuilder.appendQueryParameter("tab", R.id.schedule_tab.toString())
                        val navUrl = uriBuilder.toString()
                        it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, navUrl))
                    }
                    guideCard = GuideCard(
                            cardId = cardId,
                            title = getString(R.string.card_featured_sessions_header),
                            footer = getString(R.string.card_featured_sessions_footer),
                            footerAction = action
                    )

                    val displayed: List<ScheduleViewModel>
                    val selectedEvent = Event.getSelectedEvent()

                    // Once the event has started, the first three sessions in query order are
                    // shown. Before that, ItemsRandomizer picks three, so the selection can differ
                    // between builds.
                    if (selectedEvent?.hasStarted() == true) {
                        displayed = activities.take(3).toMutableList()
                    } else {
                        displayed = ItemsRandomizer.randomize(activities, 3, false)
                    }

                    guideCard.addContent(VerticalListContent(R.layout.guide_card_schedule_base, BR.viewModel, displayed))
                }
            }

            R.id.featured_speakers_card -> {
                // An empty result means no card is built.
                val speakers = FeaturedSpeakerHelper.getFeaturedSpeakers()

                if (!speakers.isEmpty()) {
                    guideCard = GuideCard(cardId, getString(R.string.card_featured_speakers_header))

                    // The footer text and its action are set only when some launch item links to
                    // the speakers list and the user may view it. Otherwise the card has no
                    // footer.
                    if (isFeaturedSpeakersFooterVisible()) {
                        guideCard.footer = getString(R.string.card_featured_speakers_footer)
                        val action: (View) -> Unit = {
                            val uriBuilder = CompassUriBuilder()
                            uriBuilder.encodedPath("nx://customList")
                            uriBuilder.appendQueryParameter("listName", "Speakers")
                            uriBuilder.appendQueryParameter("title", getString(R.string.featured_speakers_title))
                            val navUrl = uriBuilder.toString()
                            it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, navUrl))
                        }
                        guideCard.footerAction = action
                    }

                    val displayed: List<PersonViewModel>
                    val selectedEvent = Event.getSelectedEvent()

                    // Capped at 16 speakers, taken in order once the event has started and chosen
                    // at random before that.
                    if (selectedEvent?.hasStarted() == true) {
                        displayed = speakers.take(16).toMutableList()
                    } else {
                        displayed = ItemsRandomizer.randomize(speakers, 16, false)
                    }

                    // Fewer than four speakers are stacked vertically. With four or more, the
                    // first is a full-width row and the rest go into a horizontal strip. For
                    // example, 10 speakers give 1 vertical and 9 horizontal; 3 speakers give 3
                    // vertical.
                    if (displayed.size < 4) {
                        guideCard.addContent(VerticalListContent(R.layout.guide_card_person_base, BR.viewModel, displayed))
                    } else {
                        guideCard.addContent(VerticalListContent(R.layout.guide_card_person_base, BR.viewModel,
                                displayed.take(1)))
                        guideCard.addContent(HorizontalListContent(R.layout.guide_card_person_vertical, BR.viewModel,
                                displayed.drop(1)))
                    }
                }
            }

            R.id.featured_sponsors_card -> {
                // Only featured sponsors that have a non-empty asset URL are listed, sorted by
                // organization name.
                val sponsors = getFeaturedSponsors()

                if (!sponsors.isEmpty()) {
                    val action: (View) -> Unit = {
                        val uriBuilder = CompassUriBuilder()
                        uriBuilder.encodedPath("nx://customList")
                        uriBuilder.appendQueryParameter("listName", "Sponsors")
                        uriBuilder.appendQueryParameter("title", getString(R.string.featured_sponsors_title))
                        val navUrl = uriBuilder.toString()
                        it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, navUrl))
                    }
                    guideCard = GuideCard(
                            cardId = cardId,
                            title = getString(R.string.card_featured_sponsors_header),
                            footer = getString(R.string.card_featured_sponsors_footer),
                            footerAction = action
                    )

                    // The grid has two columns. With an odd count the last sponsor spans both, so
                    // no row ends with an empty cell. For example, 5 sponsors give two rows of two
                    // and then one full-width tile.
                    if (sponsors.size % 2 == 1) {
                        sponsors.last().gridColumnSpan = 2
                    }

                    guideCard.addContent(GridContent(R.layout.guide_card_featured_sponsors_item, BR.viewModel, sponsors, 2))
                }
            }

            R.id.happening_now_card -> {
                // Sessions from the personal schedule, or all tracks when there is none, that
                // started before and end after the time from GuideHelper.getToday.
                val schedules = getHappeningNowSchedules()

                // One session shows its details plus polling actions, with clicks on the action
                // list disabled. Two or more show a concurrent-sessions message that links to the
                // schedule. Zero builds no card.
                if (schedules.size == 1) {
                    guideCard = GuideCard(cardId, getString(R.string.card_happening_now_header))
                    guideCard.addContent(BaseContent(R.layout.guide_card_schedule_base, BR.viewModel, schedules[0]))
                    guideCard.addContent(VerticalListContent(R.layout.guide_card_schedule_action, BR.viewModel,
                            getSurveyActions(schedules[0], Survey.SurveyType.POLLING), isClickable = false))
                } else if (schedules.size > 1) {
                    val action: (View) -> Unit = {
                        it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, getMyScheduleUrl()))
                    }
                    guideCard = GuideCard(
                            cardId = cardId,
                            title = getString(R.string.card_happening_now_header),
                            footer = getString(R.string.card_happening_now_footer),
                            footerAction = action
                    )

                    // The same action serves both the footer and the body text, so either one
                    // opens the schedule.
                    val viewModel = SimpleTextActionViewModel(getString(R.string.card_happening_now_concurrent_text), action)
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_action_content, BR.viewModel, viewModel))
                }
            }

            R.id.notes_card -> {
                // Non-deleted notes, most recently updated first.
                val notes = getNotes()

                if (!notes.isEmpty()) {
                    val action: (View) -> Unit = {
                        it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, "nx://myNotes"))
                    }
                    guideCard = GuideCard(
                            cardId = cardId,
                            title = getString(R.string.card_notes_header),
                            footer = getString(R.string.card_notes_footer),
                            footerAction = action
                    )

                    // The card lists at most three notes, but the export button below shares every
                    // note in the list.
                    guideCard.addContent(VerticalListContent(R.layout.guide_card_schedule_base, BR.viewModel,
                            notes.take(3), isSeprateNotes = true))

                    // The export tap copies every MyNote from the notes loaded when the card was
                    // built, builds a sharing intent for the selected event and logs the exported
                    // count.
                    val exportViewModel = SimpleTextButtonViewModel(
                            actionText = getString(R.string.card_notes_export_button),
                            action = { view ->
                                val notesSharingHelper = NotesSharingHelper()
                                val myNotes = ArrayList<MyNote>()
                                for (viewModel in notes) {
                                    // Each NoteViewModel wraps the MyNote that was built for it in
                                    // getNotes.
                                    myNotes.add(viewModel.note)
                                }

                                val intent = notesSharingHelper.getSharingIntent(Event.getSelectedEvent(), myNotes)
                                view.context.startActivity(intent)
                                AnalyticsEngine.logNoteExport(TrackedParameterContext.ACTION_CONTEXT_NAX_EVENT_GUIDE, notes.size)

                            })
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_button_content, BR.viewModel, exportViewModel))
                }
            }

            R.id.recent_session_card -> {
                // At most two sessions, newest end time first, each with at least one standard
                // survey action.
                val recentSessions = getRecentSessionSchedules()

                // If the two most recent share an end time, a concurrent message is shown.
                // Otherwise the most recent is shown with its survey actions. For example, end
                // times of 10:00 and 10:00 give the message, while 10:00 and 9:30 show the 10:00
                // session.
                if (recentSessions.size > 1 && recentSessions[0].endTime == recentSessions[1].endTime) {
                    val action: (View) -> Unit = {
                        it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, getMyScheduleUrl()))
                    }
                    guideCard = GuideCard(
                            cardId = cardId,
                            title = getString(R.string.card_recent_session_header),
                            footer = getString(R.string.card_recent_session_footer),
                            footerAction = action
                    )

                    val viewModel = SimpleTextActionViewModel(getString(R.string.card_recent_session_concurrent_text), action)
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_action_content, BR.viewModel, viewModel))
                } else if (recentSessions.size > 0) {
                    guideCard = GuideCard(cardId, getString(R.string.card_recent_session_header))
                    guideCard.addContent(BaseContent(R.layout.guide_card_schedule_base, BR.viewModel, recentSessions[0]))
                    // Survey actions are computed here again for the shown session, with the same
                    // STANDARD type used when filtering.
                    guideCard.addContent(VerticalListContent(R.layout.guide_card_schedule_action, BR.viewModel,
                            getSurveyActions(recentSessions[0], Survey.SurveyType.STANDARD), isClickable = false))
                }
            }

            R.id.up_next_card -> {
                // Sessions starting within the next 24 hours, in the sort order the criteria
                // builder supplies.
                val schedules = getUpNextSchedules()

                // Two leading sessions with the same start time collapse into a concurrent
                // message. Otherwise the first session is shown on its own.
                if (schedules.size > 1 && schedules[0].startTime == schedules[1].startTime) {
                    val action: (View) -> Unit = {
                        it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, getMyScheduleUrl()))
                    }
                    guideCard = GuideCard(
                            cardId = cardId,
                            title = getString(R.string.card_up_next_header),
                            footer = getString(R.string.card_up_next_footer),
                            footerAction = action
                    )

                    val viewModel = SimpleTextActionViewModel(getString(R.string.card_up_next_concurrent_text), action)
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_action_content, BR.viewModel, viewModel))
                } else if (schedules.size > 0) {
                    val schedule = schedules[0]

                    guideCard = GuideCard(cardId, getString(R.string.card_up_next_header))
                    guideCard.addContent(BaseContent(R.layout.guide_card_schedule_base, BR.viewModel, schedule))

                    val session = schedule.session
                    // A map action is added only when the session has a non-empty location oid.
                    if (session != null && !TextUtils.isEmpty(session.locationOid)) {
                        guideCard.addContent(BaseContent(R.layout.guide_card_schedule_action, BR.viewModel,
                                MapActionViewModel(session)))
                    }
                }
            }
        }

        return guideCard
    }

    /*------------------------ Utility Methods --------------------------------*/
    fun getString(@StringRes resId: Int): String {
        // Resolves strings through the application context, so this can be called from code that
        // holds no activity.
        return ApplicationDelegate.getContext().getString(resId)
    }

    /**
     * Used by the footer and body actions of the schedule cards. With a personal schedule enabled,
     * it returns the mySchedule URL after NavigatorUrl.interceptScheduleRelatedUrl processes it.
     * Otherwise it returns the activities URL with the schedule tab selected.
     */
    internal fun getMyScheduleUrl(): String {
        val selectedEvent = Event.getSelectedEvent()
        val scheduleUrl: String
        if (selectedEvent != null && selectedEvent.isMyScheduleEnabled) {
            scheduleUrl = NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule")
        } else {
            val uriBuilder = CompassUriBuilder()
            uriBuilder.encodedPath("nx://activities")
            uriBuilder.appendQueryParameter("tab", R.id.schedule_tab.toString())
            scheduleUrl = uriBuilder.toString()
        }

        return scheduleUrl
    }

    /**
     * Builds a new builder on every access, so each query helper can add its own time bounds
     * without affecting the others.
     */
    val myScheduleCriteriaHelperBuilder: ScheduleCriteriaHelper.Builder
        get() {
            val builder: ScheduleCriteriaHelper.Builder
            val selectedEvent = Event.getSelectedEvent()

            // Without a personal schedule, fall back to all activity tracks.
            if (selectedEvent != null && selectedEvent.isMyScheduleEnabled) {
                // Personal schedule: the my-schedule list, skipping declined invitations, limited
                // to the logged-in user's ident.
                builder = ScheduleCriteriaHelper.Builder()
                builder.listName("my-schedule")
                builder.ignoreState(ScheduleItemInvitee.State.DECLINED)
                builder.onlyLoggedInUser(User.getInstance().ident)
            } else {
                builder = ScheduleCriteriaHelper.Builder()
                builder.listName("activity-tracks")
            }

            return builder
        }

    /**
     * Queries the event's activity-tracks list for rows with featured = 1 that end after the
     * current time. A null event gives an empty list.
     */
    fun getFeaturedSessions(): List<ScheduleViewModel> {
        val selectedEvent = Event.getSelectedEvent()
        val viewModels = ArrayList<ScheduleViewModel>()

        if (selectedEvent != null) {
            val uriBuilder = EventContentProvider.buildListUri(selectedEvent, "activity-tracks")
            // With a zero-padded yyyy-MM-dd HH:mm:ss.SSS pattern, string order equals time order,
            // and Locale.US keeps the digits ASCII, so the SQL text comparison against
            // end_datetime works.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            // The format is set to the event's time zone, so the current time is written in the
            // same local time as the stored datetimes.
            dateFormat.timeZone = selectedEvent.timeZone()
            val cursor = ApplicationDelegate.getContext().contentResolver.query(uriBuilder.build(), null,
                    "featured = ? and end_datetime > ?",
                    arrayOf("1", dateFormat.format(GuideHelper.getToday(dateFormat.timeZone).time)),
                    "start_datetime, name COLLATE NOCASE ASC")

            // use closes the cursor even if a row fails to convert; a null cursor leaves the list
            // empty.
            cursor?.use {
                while (it.moveToNext()) {
                    val viewModel = ScheduleViewModel(it)
                    viewModels.add(viewModel)
                }
            }
        }

        return viewModels
    }

    /**
     * Returns sessions in progress at the time from GuideHelper.getToday, formatted in the event's
     * time zone. A null time zone yields an empty list.
     */
    private fun getHappeningNowSchedules(): List<ScheduleViewModel> {
        val timeZone = Event.getSelectedEventTimeZone()
        val schedules = ArrayList<ScheduleViewModel>()

        if (timeZone != null) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            dateFormat.timeZone = timeZone
            // Takes a new builder from myScheduleCriteriaHelperBuilder, so the bounds added here
            // stay local to this query.
            val builder = myScheduleCriteriaHelperBuilder
            // The same formatted time is passed as the start-before and end-after bounds. getToday
            // is called separately for each bound.
            builder.startTimeBefore(dateFormat.format(GuideHelper.getToday(dateFormat.timeZone).time))
            builder.endTimeAfter(dateFormat.format(GuideHelper.getToday(dateFormat.timeZone).time))

            val queryParts = builder.build()

            // No sort order is passed, so row order is whatever the provider returns.
            val cursor = ApplicationDelegate.getContext().contentResolver.query(queryParts.listUri, null, queryParts.selection,
                    queryParts.selectionArgs, null)

            cursor?.use {
                while (it.moveToNext()) {
                    // Built with the second argument false and no location text for the
                    // happening-now card.
                    val viewModel = ScheduleViewModel(it, false, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.NONE)
                    schedules.add(viewModel)
                }
            }
        }

        return schedules
    }

    /**
     * Wraps each survey of the given type that is related to the session, directly or through the
     * session's tags, in an action view model. The result is empty when the session is null or the
     * event lacks the matching feature.
     */
    private fun getSurveyActions(schedule: ScheduleViewModel, surveyType: Survey.SurveyType): List<ScheduleActionViewModel> {
        val activity = schedule.session
        val actions = ArrayList<ScheduleActionViewModel>()

        if (activity != null) {
            val selectedEvent = Event.getSelectedEvent()
            // Because && binds tighter than ||, this reads as (POLLING with POLL enabled) or
            // (STANDARD with SURVEY enabled); any other combination returns an empty list.
            if (!(surveyType == Survey.SurveyType.POLLING && selectedEvent?.featureEnabled(Event.Feature.POLL) == true || surveyType == Survey.SurveyType.STANDARD && selectedEvent?.featureEnabled(Event.Feature.SURVEY) == true)) {
                return actions
            }

            // The session's tag names are collected, case-insensitively sorted, and then passed as
            // a set, which removes duplicates.
            val sessionTags = Tag.getRelatedTagsForEntity("activities", activity.oid, "name COLLATE NOCASE ASC")
            val tagNames = ArrayList<String>()
            for (sessionTag in sessionTags) {
                tagNames.add(sessionTag.name)
            }

            val surveys = Survey.getRelatedSurveys(activity, tagNames.toSet(), surveyType)

            for (survey in surveys) {
                var viewModel: ScheduleActionViewModel? = null
                if (surveyType == Survey.SurveyType.POLLING) {
                    // With several surveys, the first action gets both top and bottom margins and
                    // later ones get no top margin. A single survey uses the constructor defaults.
                    // For example, three polls give margins (top+bottom), (no top), (no top).
                    if (surveys.size > 1 && actions.size == 0) {
                        viewModel = PollActionViewModel(
                                survey = survey,
                                activity = activity,
                                addTopMargin = true,
                                addBottomMargin = true)
                    } else if (surveys.size > 1 && actions.size > 0) {
                        viewModel = PollActionViewModel(
                                survey = survey,
                                activity = activity,
                                addTopMargin = false)
                    } else {
                        viewModel = PollActionViewModel(
                                survey = survey,
                                activity = activity)
                    }
                } else if (surveyType == Survey.SurveyType.STANDARD) {
                    if (surveys.size > 1 && actions.size == 0) {
                        viewModel = SurveyActionViewModel(
                                survey = survey,
                                activity = activity,
                                addTopMargin = true,
                                addBottomMargin = true)
                    } else if (surveys.size > 1 && actions.size > 0) {
                        viewModel = SurveyActionViewModel(
                                survey = survey,
                                activity = activity,
                                addTopMargin = false)
                    } else {
                        viewModel = SurveyActionViewModel(
                                survey = survey,
                                activity = activity)
                    }
                }

                if (viewModel != null) {
                    actions.add(viewModel)
                }
            }
        }

        return actions
    }

    /**
     * Returns schedule sessions that start after the time from GuideHelper.getToday and before the
     * same time plus 24 hours, in the event's time zone. A null time zone yields an empty list.
     */
    private fun getUpNextSchedules(): List<ScheduleViewModel> {
        val timeZone = Event.getSelectedEventTimeZone()

        val schedules = ArrayList<ScheduleViewModel>()

        if (timeZone != null) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            dateFormat.timeZone = timeZone
            val endCalendar = GuideHelper.getToday(dateFormat.timeZone)
            // Adding 24 hours rather than moving to midnight makes the window rolling. For
            // example, at 14:00 it ends at 14:00 the next day.
            endCalendar.add(Calendar.HOUR_OF_DAY, 24)

            val builder = myScheduleCriteriaHelperBuilder
            builder.startTimeAfter(dateFormat.format(GuideHelper.getToday(dateFormat.timeZone).time))
            builder.startTimeBefore(dateFormat.format(endCalendar.time))

            val queryParts = builder.build()
            val cursor = ApplicationDelegate.getContext().contentResolver.query(queryParts.listUri, null,
                    queryParts.selection, queryParts.selectionArgs, queryParts.sortOrder)

            cursor?.use {
                while (it.moveToNext()) {
                    // Location text is shown only when no map is available, which matches the card
                    // adding a map action only for sessions that have a location.
                    val viewModel = ScheduleViewModel(cursor = it, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.SHOW_IF_NO_MAP)
                    schedules.add(viewModel)
                }
            }
        }

        return schedules
    }

    /**
     * Only runs when the event has the survey feature. It finds sessions that ended within the
     * last 12 hours, newest first, and keeps the first two that have standard survey actions.
     */
    private fun getRecentSessionSchedules(): List<ScheduleViewModel> {
        val schedules = ArrayList<ScheduleViewModel>()
        val selectedEvent = Event.getSelectedEvent()

        if (selectedEvent?.featureEnabled(Event.Feature.SURVEY) == true) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            dateFormat.timeZone = selectedEvent.timeZone()

            val startCalendar = GuideHelper.getToday(dateFormat.timeZone)
            // Moving back 12 hours sets the lower bound. For example, at 15:00 sessions ending
            // after 03:00 and before 15:00 qualify.
            startCalendar.add(Calendar.HOUR_OF_DAY, -12)

            val builder = myScheduleCriteriaHelperBuilder
            builder.endTimeAfter(dateFormat.format(startCalendar.time))
            builder.endTimeBefore(dateFormat.format(GuideHelper.getToday(dateFormat.timeZone).time))

            val queryParts = builder.build()

            val cursor = ApplicationDelegate.getContext().contentResolver.query(queryParts.listUri, null,
                    queryParts.selection, queryParts.selectionArgs, "end_datetime DESC")

            cursor?.use {
                // Sessions without survey actions are skipped, so more than two rows may be read
                // before two are kept or the cursor runs out.
                while (it.moveToNext() && schedules.size < 2) {
                    val viewModel = ScheduleViewModel(cursor = it, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.NONE)
                    val surveyActions = getSurveyActions(viewModel, Survey.SurveyType.STANDARD)
                    if (surveyActions.size > 0) {
                        schedules.add(viewModel)
                    }
                }
            }
        }

        return schedules
    }

    /**
     * Returns true only if some launch item's url contains the customList path and both the
     * Speakers listName and title fragments, and group restrictions let the user view that item.
     */
    fun isFeaturedSpeakersFooterVisible(): Boolean {
        val items = SyncObject.findByCriteria(LaunchItem::class.java, "url LIKE ? AND url LIKE ? AND url LIKE ?", arrayOf("%nx://customList%", "%listName=Speakers%", "%title=Speakers%"))

        for (item in items) {
            // Returns on the first visible match. No match, or no items at all, yields false.
            if (GroupRestriction.isUserAllowedToViewEntity("launch_items", item.oid)) {
                return true
            }
        }

        return false
    }

    /**
     * Featured sponsors with a non-empty asset_url. IFNULL maps a null asset_url to an empty
     * string so those rows are excluded too. Sorted by organization name, ignoring case.
     */
    fun getFeaturedSponsors(): List<SponsorViewModel> {
        val cursor = ApplicationDelegate.getContext().contentResolver.query(SponsorsContentProvider.getUri(), null,
                "featured = ? AND IFNULL(asset_url, '') != ''", arrayOf("1"), "organization_name COLLATE NOCASE ASC")
        val featuredSponsors = ArrayList<SponsorViewModel>()

        cursor?.use {
            while (it.moveToNext()) {
                val viewModel = SponsorViewModel(it)
                featuredSponsors.add(viewModel)
            }
        }

        return featuredSponsors
    }

    /**
     * Always queries the my-schedule list for the logged-in user, ignoring declined items, whether
     * or not the event has personal schedules. Only the build-schedule card calls it, after
     * checking that setting.
     */
    fun hasItemOnMySchedule(): Boolean {
        val builder = ScheduleCriteriaHelper.Builder()
        builder.listName("my-schedule")
        builder.ignoreState(ScheduleItemInvitee.State.DECLINED)
        builder.onlyLoggedInUser(User.getInstance().ident)

        val queryParts = builder.build()

        val cursor = ApplicationDelegate.getContext().contentResolver.query(queryParts.listUri, null, queryParts.selection,
                queryParts.selectionArgs, null)

        cursor?.use {
            // Returning inside use still closes the cursor first. A null cursor falls through to
            // false.
            return it.count > 0
        }

        return false
    }

    /**
     * Accepted contacts, ordered by julianday(updated_at) descending, so the most recently updated
     * come first.
     */
    private fun getContacts(): MutableList<PersonViewModel> {
        val contacts = ArrayList<PersonViewModel>()
        // The status value is formatted into the SQL text in single quotes rather than passed as a
        // selection argument.
        val criteria = String.format("%s == '%s'", "status", Contact.Status.accepted)
        val orderBy = String.format("julianday(%s) DESC", "updated_at")

        val items = SyncObject.findByCriteria(Contact::class.java, criteria, orderBy)
        for (item in items) {
            val viewModel = ContactViewModel(item)
            contacts.add(viewModel)
        }

        return contacts
    }

    /**
     * Shared items of the NOTE type that are not marked deleted, newest updated first. Each is
     * wrapped with the name of the entity it was shared from.
     */
    private fun getNotes(): List<NoteViewModel> {
        val notes = ArrayList<NoteViewModel>()

        // The explicit IS NULL test is needed because in SQL a NULL status does not satisfy status
        // != ?, so those notes would otherwise be dropped.
        val criteria = "share_type = ?  AND ( status != ? OR status IS NULL )"

        val orderBy = String.format("julianday(%s) DESC", "updated_at")
        val selectionArgs = arrayOf(CompassItem.ShareType.NOTE.name, CompassItem.Status.deleted.name)

        val items = SyncObject.findByCriteria(CompassItem::class.java, criteria, selectionArgs, orderBy)
        for (item in items) {
            // The display name is looked up through the item's entity table and record oid.
            val name = SocialSharingHandler.getSharedItemName(item.entityTableName, item.entityRecordOid)
            val myNote = MyNote(item, name)
            val viewModel = NoteViewModel(myNote)

            notes.add(viewModel)
        }

        return notes
    }

}
