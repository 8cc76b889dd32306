/*
 * Hosts a single journal row. The adapter always reports one item and builds its holder with the
 * journal and callbacks given to the constructor. Binding passes the adapter position together
 * with the position stored at construction.
 */
package com.bravano.vvportal.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.viewholder.JournalViewHolder;

public class JournalAdapter extends RecyclerView.Adapter {

    private final LayoutDimens listener;
    private final LayoutInflater inflater;
    private final BookPage journal;
    private final NoteActionListener config;
    /**
     * Supplied by the caller and passed to the holder on every bind; separate from the row
     * position.
     */
    private final int position;

    public JournalAdapter(Activity activity, BookPage journal, LayoutDimens listener, NoteActionListener config, int position) {

        inflater = LayoutInflater.from(activity);
        this.journal = journal;
        this.listener = listener;
        this.config = config;

        this.position = position;
    }

    @Override
    public int getItemCount() {
        // Exactly one row, even when journal is null.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((JournalViewHolder) holder, position);
    }

    public void bindItem(JournalViewHolder holder, int i) {
        // i is always 0 since only one row exists; position here is the constructor value, not
        // onBindViewHolder's parameter.
        holder.onLayoutChanged(i, position);
    }

    public JournalViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_journal, parent, false);
        // The journal is fixed in the holder at creation, so binding does not reassign it.
        return new JournalViewHolder(view, listener, journal, config);
    }
}
