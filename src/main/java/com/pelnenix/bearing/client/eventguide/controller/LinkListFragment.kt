package com.pelnenix.bearing.client.eventguide.controller

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.util.getStringOrEmpty

/** A plain list screen of the event (me, more, home, contacts, my notes, one note, custom lists); a row with a link opens it. */
class LinkListFragment : Fragment() {
    /**
     * The title goes to text1 and the subtitle to text2; a null url means tapping the row does
     * nothing.
     */
    private class Row(val title: String, val subtitle: String? = null, val url: String? = null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        /**
         * requireArguments throws when the fragment was made without arguments, so it has to come
         * from newInstance or get its arguments some other way.
         */
        val uri = Uri.parse(requireArguments().getString(ARG_URL))
        val rows = rowsFor(uri)
        /**
         * The launch-menu hosts use more_list_item and every other host uses me_list_item; getView
         * expects both layouts to hold text1 and text2 views.
         */
        val rowLayout = if (uri.host == "more" || uri.host == "home") R.layout.more_list_item else R.layout.me_list_item
        return ListView(requireContext()).apply {
            if (uri.host == "me") {
                val user = User.getInstance()
                // The header shows the trimmed full name, e.g. a null first name and "Lee" give
                // "Lee". It falls back to the selected event's name only when both parts are
                // empty. It is added as not selectable, so tapping it fires no item click.
                addHeaderView(DataBindingUtil.inflate<ViewDataBinding>(inflater, R.layout.view_me_header, this, false).root.apply {
                    (this as TextView).text = "${user.firstName.orEmpty()} ${user.lastName.orEmpty()}".trim().ifEmpty { Event.getSelectedEvent()?.name }
                }, null, false)
            }
            adapter = object : ArrayAdapter<Row>(requireContext(), rowLayout, rows) {
                // Reuses convertView when one is given and sets both texts every time, so a
                // recycled row never keeps an old title; a null subtitle clears text2.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    (convertView ?: DataBindingUtil.inflate<ViewDataBinding>(inflater, rowLayout, parent, false).root).apply {
                        findViewById<TextView>(android.R.id.text1).text = rows[position].title
                        findViewById<TextView>(android.R.id.text2).text = rows[position].subtitle
                    }
            }
            // getItemAtPosition goes through the list's own adapter, which counts the "me" header.
            // The index therefore matches the tapped row, where rows[position] would be one off.
            setOnItemClickListener { parent, view, position, _ ->
                (parent.getItemAtPosition(position) as Row).url?.let { NavigationHelper.navigateToUrl(view.context, it) }
            }
        }
    }

    /**
     * Unknown or missing hosts yield an empty list. Contacts are the accepted ones, ordered by
     * last name and then first name, ignoring case, and titled "first last" trimmed. My notes rows
     * link to each note's URL, while single-note rows carry no url and so cannot be tapped.
     */
    private fun rowsFor(uri: Uri): List<Row> = when (uri.host) {
        "me" -> listOf(Row(getString(R.string.me_my_schedule), url = NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule")),
                Row(getString(R.string.me_my_notes), url = "nx://myNotes"),
                Row(getString(R.string.me_contacts), url = "nx://contacts"))
        "more", "home" -> launchItems().map { (name, url) -> Row(name, url = url) }
        "contacts" -> SyncObject.findByCriteria(Contact::class.java, "status = ?", arrayOf(Contact.Status.accepted.name),
                "last_name COLLATE NOCASE, first_name COLLATE NOCASE")
                .map { Row("${it.getAsString("first_name").orEmpty()} ${it.getAsString("last_name").orEmpty()}".trim(),
                        it.getAsString("organization_name"), detail("contacts", it.oid)) }
        "myNotes" -> notes(null).map { Row(SocialSharingHandler.getSharedItemName(it.entityTableName, it.entityRecordOid).orEmpty(),
                it.message, SocialSharingHandler.getNxUrlForNote(it.oid)) }
        "note" -> notes(uri.getQueryParameter("oid")).map { Row(it.message.orEmpty(),
                SocialSharingHandler.getSharedItemName(it.entityTableName, it.entityRecordOid)) }
        "customList" -> customList(uri.getQueryParameter("listName"))
        else -> emptyList()
    }

    /**
     * Status is tested with OR IS NULL because status != ? is not true for NULL in SQL, so rows
     * with no status would drop out. listOfNotNull adds the oid argument only when the oid clause
     * is added, which keeps placeholders and arguments matched: oid "42" gives three of each, and
     * null gives two. Rows come newest updated first.
     */
    private fun notes(oid: String?): List<CompassItem> = SyncObject.findByCriteria(CompassItem::class.java,
            "share_type = ? AND (status != ? OR status IS NULL)" + (if (oid != null) " AND oid = ?" else ""),
            listOfNotNull(CompassItem.ShareType.NOTE.name, CompassItem.Status.deleted.name, oid).toTypedArray(),
            "julianday(updated_at) DESC")

    /**
     * Speakers are the people named by some presenter row and allowed by their group restrictions.
     * "Sponsors" reads the sponsors provider, ordered by organization name. Any other name, null
     * included (queried as ""), reads the event's custom-list rows with that list_name, in
     * position order.
     */
    private fun customList(listName: String?): List<Row> = when (listName) {
        "Speakers" -> SyncObject.findByCriteria(Person::class.java, "oid IN (SELECT person_oid FROM presenters)", arrayOf<String>(),
                "display_name COLLATE NOCASE")
                .filter { GroupRestriction.isUserAllowedToViewEntity("people", it.oid) }
                .map { Row(it.displayName.orEmpty(), it.getAsString("title"), detail("people", it.oid)) }
        else -> {
            val sponsors = listName == "Sponsors"
            val listUri = if (sponsors) SponsorsContentProvider.getUri()
            else EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "custom-lists").build()
            query(listUri, if (sponsors) null else "list_name = ?", if (sponsors) null else arrayOf(listName.orEmpty()),
                    if (sponsors) "organization_name COLLATE NOCASE" else "position") {
                // A custom-list item with an empty url gets null, so its row does not navigate.
                if (sponsors) Row(it.getStringOrEmpty("organization_name"), null, detail("organizations", it.getStringOrEmpty("oid")))
                else Row(it.getStringOrEmpty("name"), null, it.getStringOrEmpty("url").ifEmpty { null })
            }
        }
    }

    /**
     * Maps each cursor row through row, in cursor order. A null cursor gives an empty list, and
     * use closes the cursor even if row throws.
     */
    private fun query(uri: Uri, selection: String?, args: Array<String>?, order: String, row: (Cursor) -> Row): List<Row> {
        val rows = ArrayList<Row>()
        requireContext().contentResolver.query(uri, null, selection, args, order)?.use { while (it.moveToNext()) rows.add(row(it)) }
        return rows
    }

    private fun detail(table: String, oid: String?) =
        Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", table).appendQueryParameter("oid", oid).toString()

    companion object {
        private const val ARG_URL = "url"

        // The only place in this code that sets the url argument onCreateView reads.
        fun newInstance(url: String) = LinkListFragment().apply { arguments = bundleOf(ARG_URL to url) }

        /**
         * The event's launch menu, as nx://home and nx://more list it and the event's drawer holds it: the launch
         * items with a URL, by position, less those whose group restrictions leave the user out; each as name and URL.
         */
        fun launchItems(): List<Pair<String, String>> =
            SyncObject.findByCriteria(LaunchItem::class.java, "url IS NOT NULL", arrayOf<String>(), "position")
                .filter { GroupRestriction.isUserAllowedToViewEntity("launch_items", it.oid) }
                .map { it.getAsString("name").orEmpty() to it.getAsString("url") }
    }
}
