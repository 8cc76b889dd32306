/*
 * Shows a flat list of books as cover rows sized by SizedBookAdapter, with one listener shared by
 * every row. The constructor adopts the given list instead of copying it, so later setBooks and
 * clearBooks edits land in that same list.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.adapter.base.SizedBookAdapter;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.viewholder.BookItemHolder;

import java.util.ArrayList;

public class SimpleBookAdapter extends SizedBookAdapter {
    private final LayoutInflater inflater;
    private ArrayList<BookItem> books;
    private final CatalogListener listener;

    public SimpleBookAdapter(Context context, ArrayList<BookItem> books, CatalogListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;

        if (books != null) {
            this.books = books;
        } else {
            this.books = new ArrayList<>();
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.holder_more_book, parent, false);
        BookItemHolder holder = new BookItemHolder(rootView, coverWidth, coverHeight);
        holder.setListener(listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BookItemHolder) holder).bind(position, books.get(position));
    }

    public void setBooks(ArrayList<BookItem> books) {
        // If the adapter's own list were passed, clear() would empty it before addAll. Copying it
        // first keeps the contents, so 4 books stay 4 books.
        if (books == this.books) books = new ArrayList<>(books);
        this.books.clear();

        // A null argument just leaves the list empty.
        if (books != null) {
            this.books.addAll(books);
        }

        notifyDataSetChanged();
    }

    public void clearBooks() {
        books.clear();
        notifyDataSetChanged();
    }
}
