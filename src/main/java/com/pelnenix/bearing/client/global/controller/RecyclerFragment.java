package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;

/**
 * A fragment showing a list: it inflates getContentId(), whose RecyclerView has the id recycler_view,
 * and shows the view empty_list_view only while the list has no rows.
 */
public abstract class RecyclerFragment extends Fragment {
    protected RecyclerView recyclerView;

    public abstract int getContentId();

    /** The content the list shows; none unless a subclass lists a content provider's rows. */
    @Nullable
    public Uri getListUri() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(getContentId(), container, false);
        // The layout must contain recycler_view; otherwise the next line throws a
        // NullPointerException.
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        View emptyView = root.findViewById(R.id.empty_list_view);
        // The empty view is optional.
        if (emptyView != null) {
            // Checked on every layout pass, so it follows data changes once the list lays out
            // again. With no adapter set, the empty view shows.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                emptyView.setVisibility(adapter != null && adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            });
        }
        return root;
    }
}
