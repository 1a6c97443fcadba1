/*
 * Reads tableName and oid from the arguments and loads that row once. It titles the activity with
 * the row's display name and lists the row through the adapter from buildDetailAdapter.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.client.eventguide.detail.adapter.buildDetailAdapter

/** Lists the rows of the entity given by the arguments "tableName" and "oid". */
class DetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val tableName = arguments?.getString("tableName").orEmpty()
        val oid = arguments?.getString("oid").orEmpty()
        // Missing arguments become "", and for those loadEntityRow returns null; the activity
        // title is then set to null and the header row shows no text.
        val row = loadEntityRow(tableName, oid)
        activity?.title = row?.displayName()
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = buildDetailAdapter(requireContext(), tableName, oid, row)
        }
    }
}
