/*
 * Shows a flat list of books in a RecyclerView, one cover row per BookItem, sized by the
 * coverWidth and coverHeight inherited from SizedBookAdapter. The adapter keeps the list object it
 * is given instead of a copy, so setBooks, addBooks and clearBooks also change the caller's list,
 * and getBooks returns that same live list.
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

public class BookListAdapter3 extends SizedBookAdapter {
    private LayoutInflater inflater;
    private ArrayList<BookItem> books;
    private final CatalogListener listener;

    public BookListAdapter3(Context context, ArrayList<BookItem> books, CatalogListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;

        // A null list becomes an empty one, so getItemCount and the mutators never need a null
        // check.
        if (books == null) {
            this.books = new ArrayList<>();
        } else {
            this.books = books;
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
        // When the caller passes back the adapter's own list, clearing it would also empty the
        // source before addAll, so the contents are kept and only a full redraw is issued.
        if (books == this.books) {
            notifyDataSetChanged();
            return;
        }

        this.books.clear();

        if (books != null && !books.isEmpty()) {
            this.books.addAll(books);
        }

        notifyDataSetChanged();
    }

    public void addBooks(ArrayList<BookItem> books) {
        if (books == null || books.isEmpty()) return;

        // Appended rows start at the old size: with 5 books and 3 added, rows 5 to 7 are announced
        // as inserted.
        int oldIndex = this.books.size();
        this.books.addAll(books);

        notifyItemRangeInserted(oldIndex, books.size());
    }

    public ArrayList<BookItem> getBooks() {
        return books;
    }

    public void clearBooks() {
        books.clear();
        notifyDataSetChanged();
    }
}
