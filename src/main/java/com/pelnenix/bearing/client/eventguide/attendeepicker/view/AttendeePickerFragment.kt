/*
 * Lets the user search attendees by name and pick them, showing each pick as a chip beside the
 * search field. Each edit in the search field restarts a cursor loader over the attendee content
 * provider, and the adapter shows the rows it returns. The view model is created in onCreate, or
 * in onStart if it is still null. It is attached in onCreateView and detached in onDestroyView,
 * and it drives chips and the search field through the AttendeePickerView overrides. The
 * searchTerm field, set by onPerformSearch, later decides which empty-state message onLoadFinished
 * shows.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.attendeepicker.adapter.AttendeesSearchRecyclerAdapter
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModelFactory
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.view.EmptyListViewHolder

open class AttendeePickerFragment : RecyclerFragment(), LoaderManager.LoaderCallbacks<Cursor>,
    AttendeePickerView {
    /**
     * Set in setupResources and shown by showEmptyStatePage for the default state, so a subclass
     * overriding setupResources can supply its own text.
     */
    var defaultEmptyStateText: String? = null

    var viewModel: AttendeePickerViewModel? = null
        private set

    var binding: AttendeePickerLayoutBinding? = null
        private set

    private var adapter: AttendeesSearchRecyclerAdapter? = null

    /**
     * Last term passed to onPerformSearch; onLoadFinished reads it, not the loader's arguments, to
     * pick the empty state.
     */
    private var searchTerm = ""

    private var emptyListViewHolder: EmptyListViewHolder? = null

    /**
     * Lazy, so it is read once and cached; if first read while the fragment has no view, it stays
     * null for good.
     */
    override val windowToken: IBinder? by lazy { view?.rootView?.windowToken }

    /**
     * Null until initViewModel has run.
     */
    val selectedAttendees: ArrayList<Attendee>?
        get() = viewModel?.getSelectedAttendees()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A null savedInstanceState means a fresh fragment, so only then does the view model
        // restore its selection from the arguments; after recreation it already holds it.
        initViewModel(arguments, savedInstanceState == null)
    }

    override fun onStart() {
        super.onStart()

        // Fallback that builds the view model without restoring arguments if onCreate left it
        // null.
        if (viewModel == null) {
            initViewModel(arguments, false)
        }
        val parameterMap = TrackedParameterMap()
        parameterMap.put(TrackedParameterType.VIEW_TITLE, activity?.title)
        AnalyticsEngine.pageViewed(
            TrackedActionType.EVENT_PAGE_VIEWED,
            TrackedParameterType.VIEW_TYPE_LIST, null, arguments, parameterMap
        )
        view?.findViewById<EditText>(R.id.search_field)?.requestFocus()
    }

    /**
     * @param arguments Arguments passed into a fragment
     * @param isNew     Flag to indicate whether the fragment is new or it has been restored after
     * a configuration change.  Selected attendees are already restored if
     * the fragment is not new.
     */
    private fun initViewModel(arguments: Bundle?, isNew: Boolean) {
        // Attendees under "immutableAttendees" are passed to the factory; a missing key gives an
        // empty array.
        val immutableAttendees =
            arguments?.getParcelableArray("immutableAttendees")
                ?.let {
                    SyncObject.restoreObjectFromParcelableArray(
                        it,
                        Attendee::class.java
                    ).toTypedArray()
                } ?: emptyArray<Attendee>()
        // Scoped to this fragment, so the same instance survives a configuration change and the
        // factory is used only when none exists yet.
        viewModel = ViewModelProviders.of(
            this,
            AttendeePickerViewModelFactory(immutableAttendees)
        ).get(AttendeePickerViewModel::class.java)
        viewModel?.also { if (isNew) it.restoreData(arguments) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        rootView?.let {
            // Binds the root view returned by the superclass instead of inflating a new one.
            binding = DataBindingUtil.bind(rootView)
            // Starts with no cursor; rows arrive through swapCursor in onLoadFinished.
            adapter = AttendeesSearchRecyclerAdapter(null, viewModel)
            recyclerView.adapter = adapter


            val dividerItemDecoration = DividerItemDecoration(
                activity,
                DividerItemDecoration.VERTICAL
            )
            recyclerView.addItemDecoration(dividerItemDecoration)

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Hides the keyboard as soon as the user starts dragging the list.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        activity?.let { activity ->
                            activity.currentFocus?.let {
                                val softInput =
                                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                                softInput?.hideSoftInputFromWindow(it.windowToken, 0)
                            }
                        }
                    }
                }
            })
            // Attaching before restoreViews means any view callbacks restoreViews makes, such as
            // addAttendeeToView, reach this fragment.
            viewModel?.onAttachView(this)
            viewModel?.restoreViews()
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created only here, after onCreateView, so earlier showEmptyStatePage calls do nothing
        // through the null-safe calls.
        emptyListViewHolder = EmptyListViewHolder(this.view)

        setupResources()
        binding?.searchField?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Elvis binds tighter than >=, so a null text counts as length 0. Typing "J"
                    // searches "", and "Jo" searches "Jo".
                    if (s?.length ?: 0 >= 2) {
                        onPerformSearch(s.toString())
                    } else {
                        onPerformSearch("")
                    }

                }

                override fun afterTextChanged(s: Editable) {}
            })
        }
    }

    /**
     * Open so subclasses can change the title, the default empty text and the search icon state.
     */
    open fun setupResources() {
        activity?.setTitle(getString(R.string.schedule_add_invitees_title))

        defaultEmptyStateText = getString(R.string.schedule_add_invitees_empty_set)
        showEmptyStatePage("emptyStateDefault")

        binding?.searchIcon?.visibility = View.VISIBLE
        binding?.searchText?.visibility = View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, rather than querying again.
        startLoader(false, searchTerm)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel?.onDetachView()
    }

    override fun getListUri(): Uri {
        return AttendeeContentProvider.getUri(Attendee.TABLE_NAME)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

        // Matches the term against first name, last name, or the full "first last" string, where a
        // null or empty part becomes a single space.
        val MATCH_FIRST_OR_LAST = "(a.first_name ${DatabaseQueryHelper.getSingleBoundedLikeStatement()}" +
                " OR a.last_name ${DatabaseQueryHelper.getSingleBoundedLikeStatement()}" +
                " OR coalesce(nullif(a.first_name,''), ' ') || ' ' || coalesce(nullif(a.last_name, ''),' ') ${DatabaseQueryHelper.getSingleBoundedLikeStatement()})"

        // The visibility flag is accepted in any of its three stored forms: '1', 't' or 'true'.
        val ATTENDEE_SEARCH_SELECTION =
            "(visible_on_attendee_list = '1' OR visible_on_attendee_list = 't' OR visible_on_attendee_list = 'true')" +
                    " AND " + MATCH_FIRST_OR_LAST

        // The current user is always excluded along with the already selected attendees
        val attendeeIdents = viewModel?.attendeesIdent ?: mutableSetOf<String>()
        attendeeIdents.add(User.getInstance().ident)
        val identList = attendeeIdents.toList()
        // Placeholders start at ?2 because argument 1 is the search term; with two idents this
        // yields "?2, ?3".
        val formattedAttendeeIdent = identList.indices.joinToString(", ", transform = { index -> "?${index + 2}" })

        val LIVE_ATTENDEE_SEARCH_SELECTION =
            "AND a.ident NOT IN ($formattedAttendeeIdent)"
        // Shadows the field. An empty term passes through unchanged, and only a non-empty one is
        // rewritten by getBoundedLikeValue.
        var searchTerm = args?.getString("searchTerm", "")
        if (!searchTerm.isNullOrEmpty()) {
            searchTerm = searchTerm?.let(DatabaseQueryHelper::getBoundedLikeValue)
        }

        // context!! throws if the fragment is detached. Rows are sorted case-insensitively by
        // first name, last name, then suffix, with nulls sorted as empty strings.
        return CursorLoader(
            context!!, listUri,
            AttendeeContentProvider.getProjection(Attendee.COLUMNS),
            (ATTENDEE_SEARCH_SELECTION + LIVE_ATTENDEE_SEARCH_SELECTION),
            arrayOf(searchTerm) + identList,
            "COALESCE(a.first_name,'') COLLATE NOCASE ASC, COALESCE(a.last_name,'') COLLATE NOCASE ASC, COALESCE(a.suffix,'') COLLATE NOCASE ASC"
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        adapter?.swapCursor(cursor)
        // The error state applies only when a non-empty search returns no rows; an empty search
        // always shows the default text.
        val emptyStateFlag = if (searchTerm.isNotEmpty() && adapter?.itemCount == 0) {
            "emptyStateError"
        } else {
            "emptyStateDefault"
        }

        showEmptyStatePage(emptyStateFlag)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's cursor when the loader is reset.
        adapter?.swapCursor(null)
    }

    fun onPerformSearch(searchTerm: String) {
        this.searchTerm = searchTerm
        adapter?.searchTerm = searchTerm

        // Updates the fragment and adapter terms first, so highlighting and the empty state match
        // the new query.
        startLoader(true, searchTerm)
    }

    private fun startLoader(isReload: Boolean, searchTerm: String) {
        val args = Bundle()
        args.putString("searchTerm", searchTerm)
        if (isReload) {
            // restartLoader discards the previous query so the new term takes effect.
            loaderManager.restartLoader(R.id.cc_add_attendees_loader, args, this)
        } else {
            loaderManager.initLoader(R.id.cc_add_attendees_loader, args, this)
        }
    }

    override fun addAttendeeToView(attendee: Attendee, isRemovable: Boolean) {
        val inflater = LayoutInflater.from(context)
        val attendeeChipLayoutBinding = AttendeeChipLayoutBinding.inflate(
            inflater,
            binding?.attendeesField,
            false
        )
        attendeeChipLayoutBinding.attendee = attendee
        attendeeChipLayoutBinding.isRemovable = isRemovable
        attendeeChipLayoutBinding.viewModel = this.viewModel

        val view = attendeeChipLayoutBinding.root

        //Add it before the search field
        binding?.attendeesField?.addView(
            view,
            binding?.attendeesField?.childCount?.takeIf { it > 0 }?.minus(1) ?: 0
        )
    }

    override fun removeAttendeeFromView(attendeeView: View) {
        binding?.attendeesField?.removeView(attendeeView)
        // Removing a chip turns typing back on.
        enableSearchView()
    }

    override fun clearSearchView() {
        // setText("") fires onTextChanged, which runs an empty search and reloads the list.
        binding?.searchField?.setText("")
        showEmptyStatePage("emptyStateDefault")
    }

    override fun reloadList() {
        // Passes the current text directly, so this reload skips the two-character minimum applied
        // while typing.
        onPerformSearch(binding?.searchField?.text.toString())
    }

    override fun disableSearchView() {
        // TYPE_NULL blocks typing in the field. Removing a chip turns typing back on.
        binding?.searchField?.inputType = InputType.TYPE_NULL
    }

    private fun enableSearchView() {
        binding?.searchField?.inputType = InputType.TYPE_CLASS_TEXT
    }

    fun showEmptyStatePage(state: String) {
        // An error state while attendee sync still has work left shows the syncing message. Any
        // other non-default state falls through to the no-results message.
        if ("emptyStateDefault" == state) {
            emptyListViewHolder?.setDescriptionText(defaultEmptyStateText)

        } else if ("emptyStateError" == state && AttendeeSync.hasRemainingAttendeesToSync()) {
            emptyListViewHolder?.setDescriptionText(getString(R.string.attendees_list_syncing_message))

        } else {
            emptyListViewHolder?.setDescriptionText(getString(R.string.attendees_search_empty_set_msg))
        }
    }

    override fun getContentId(): Int {
        // Layout id the superclass is given for this fragment's content.
        return R.layout.attendee_picker_layout
    }

    companion object
}
