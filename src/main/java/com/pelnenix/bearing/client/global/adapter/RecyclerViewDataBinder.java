package com.pelnenix.bearing.client.global.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** One section of a RecyclerViewDataBindAdapter: makes and binds the view holders of its rows. */
public abstract class RecyclerViewDataBinder<T extends RecyclerView.ViewHolder> {
    /**
     * The adapter holding this section, available to subclasses.
     */
    protected final RecyclerViewDataBindAdapter dataBindAdapter;

    public RecyclerViewDataBinder(RecyclerViewDataBindAdapter dataBindAdapter) {
        this.dataBindAdapter = dataBindAdapter;
    }

    public abstract T newViewHolder(ViewGroup parent);

    /**
     * position counts from 0 within this section, not the whole list.
     */
    public abstract void bindViewHolder(T holder, int position);

    public abstract int getItemCount();
}
