/*
 * Builds the detail screen's RecyclerView adapter from separate binders, each giving its row type
 * its own view holder and item count. The header binder is always added; the video, photo and
 * survey binders are added only when their lookups find data. Each binder works from values passed
 * in at construction, so the rows reflect the data as it was when the adapter was built.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.EmbeddedVideoHelper
import com.pelnenix.bearing.client.eventguide.detail.displayName
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder
import com.pelnenix.bearing.client.model.DetailPhotosModel
import com.pelnenix.bearing.client.model.EmbeddedVideo
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.Tag
import com.pelnenix.bearing.client.model.getRelatedObject

/**
 * Rows of the detail screen for one entity: header (name, title, description), embedded video,
 * photo strip and, for a session, its surveys and polls. Rows without data are left out.
 */
fun buildDetailAdapter(context: Context, tableName: String, oid: String, row: Map<String, String?>?): RecyclerViewDataBindAdapter {
    val adapter = RecyclerViewDataBindAdapter()
    adapter.addBinder(HeaderDataBinder(adapter, row))

    // A related video whose URL is null or blank gets no row.
    getRelatedObject(EmbeddedVideo::class.java, tableName, oid)?.embeddedUrl?.takeIf { it.isNotBlank() }?.let {
        adapter.addBinder(EmbeddedVideoDataBinder(adapter, it, tableName, oid))
    }

    val photos = DetailPhotosModel(tableName, oid)
    if (photos.allSortedPhotos.isNotEmpty()) {
        adapter.addBinder(PhotoDataBinder<PhotoDataBinder.ViewHolder>(adapter, photos, tableName, oid, context))
    }

    // Only the activities table is looked up as a session; any other table, or an oid with no
    // session, gets no survey row.
    val session = if (tableName == "activities") SyncObject.findFirstByOid(Session::class.java, oid) else null
    if (session != null) {
        val event = Event.getSelectedEvent()
        // The session's tag names, as a set, are passed on to pick the related surveys.
        val tags = Tag.getRelatedTagsForEntity("activities", oid, "name COLLATE NOCASE ASC").map { it.name }.toSet()
        // Polls need the POLL feature and standard surveys the SURVEY feature, as on the guide.
        val surveys = listOf(Survey.SurveyType.POLLING to Event.Feature.POLL, Survey.SurveyType.STANDARD to Event.Feature.SURVEY)
            .filter { event?.featureEnabled(it.second) == true }
            .flatMap { Survey.getRelatedSurveys(session, tags, it.first) }
        // The survey row appears only when some enabled kind found surveys. For example, with POLL
        // on and SURVEY off only polling surveys are fetched, and with no selected event neither
        // kind is queried.
        if (surveys.isNotEmpty()) adapter.addBinder(SurveyPollDataBinder(adapter, surveys, session))
    }
    return adapter
}

private class Holder(view: View) : RecyclerView.ViewHolder(view)

private class HeaderDataBinder(adapter: RecyclerViewDataBindAdapter, private val row: Map<String, String?>?) :
    RecyclerViewDataBinder<Holder>(adapter) {

    /**
     * Adds three TextViews in title, subhead, body order; bindViewHolder fills them by index, so
     * this order must match its list of texts.
     */
    override fun newViewHolder(parent: ViewGroup): Holder {
        val pad = parent.resources.getDimensionPixelSize(R.dimen.detail_padding)
        val layout = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        listOf(android.R.style.TextAppearance_Material_Title, android.R.style.TextAppearance_Material_Subhead,
            android.R.style.TextAppearance_Material_Body1).forEach {
            layout.addView(TextView(parent.context).apply { setTextAppearance(it) })
        }
        return Holder(layout)
    }

    /**
     * Index 0 gets the display name, 1 the title column and 2 the description rendered from HTML.
     * Null or blank texts are hidden, e.g. a title of "  " becomes GONE, so a null row leaves only
     * the padded, empty layout.
     */
    override fun bindViewHolder(holder: Holder, position: Int) {
        val texts = listOf(row?.displayName(), row?.get("title"),
            row?.get("description")?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) })
        texts.forEachIndexed { i, text ->
            val view = (holder.itemView as ViewGroup).getChildAt(i) as TextView
            view.text = text
            view.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    override fun getItemCount() = 1
}

private class EmbeddedVideoDataBinder(
    adapter: RecyclerViewDataBindAdapter,
    private val url: String,
    private val tableName: String,
    private val oid: String
) : RecyclerViewDataBinder<Holder>(adapter) {

    override fun newViewHolder(parent: ViewGroup) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.detail_row_video, parent, false))

    /**
     * The view tag records which URL this view was set up for, so a recycled view tagged with a
     * different URL is set up again.
     */
    override fun bindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        // The video is loaded once per row view, not again on every rebind.
        if (view.tag == url) return
        view.tag = url
        EmbeddedVideoHelper.setupEmbeddedVideo(url, view.findViewById(R.id.embedded_video_layout),
            view.findViewById(R.id.embedded_video_progress), view.findViewById(R.id.embedded_video),
            view.findViewById(R.id.embedded_video_offline), tableName, oid)
    }

    override fun getItemCount() = 1
}
