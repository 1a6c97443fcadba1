/*
 * Joins the rows of several binders into one list by mapping each adapter position to a binder and
 * to a position inside that binder. getItemViewType finds the binder by subtracting section sizes
 * in order. onCreateViewHolder uses that index to ask the binder for a holder. onBindViewHolder
 * repeats the subtraction to get the local position.
 */
package com.pelnenix.bearing.client.global.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of sections: the rows of the binders follow each other in the order they were added,
 * and the view type of a row is the index of its binder.
 */
public class RecyclerViewDataBindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<RecyclerViewDataBinder<?>> binders = new ArrayList<>();

    public void addBinder(RecyclerViewDataBinder<?> binder) {
        binders.add(binder);
        // A new section changes the row count and the view types, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerViewDataBinder<?> binder : binders) {
            count += binder.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (int type = 0; type < binders.size(); type++) {
            // Example: with sections of 2 and 3 rows, position 3 gives 3-2=1, which is not
            // negative, then 1-3=-2, which is, so the type is 1.
            position -= binders.get(type).getItemCount();
            if (position < 0) return type;
        }
        // Reached when the position is at or beyond the total count. The message then shows what
        // is left after every section was subtracted, not the position that was asked for.
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return binders.get(viewType).newViewHolder(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Takes off the sizes of the earlier sections. For position 3 in the example above this
        // leaves 1, the second row of binder 1.
        for (int i = 0; i < type; i++) {
            position -= binders.get(i).getItemCount();
        }
        ((RecyclerViewDataBinder<RecyclerView.ViewHolder>) binders.get(type)).bindViewHolder(holder, position);
    }
}
