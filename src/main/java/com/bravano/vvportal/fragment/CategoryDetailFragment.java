/*
 * Builds a category page from two lists: the entries of the category, with a root entry added
 * first, and the books of the entry picked. Each pick resets paging and registers BookReceiver for
 * two action names built from suffix plus the pick count. requestPage asks the server for the next
 * page and hands the reply to MoreDataWorker under the same tag. The receiver then fills or
 * extends the book list. page and loading are shared by the scroll listener, requestPage and the
 * receiver, and together they allow only one request at a time. onCreateView must set suffix and
 * receiver before it makes the first pick.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.adapter.CategoryChildAdapter;
import com.bravano.vvportal.adapter.SmallImgAdapter;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.bookops.MoreDataWorker;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.CatalogItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewholder.CategoryChildViewHolder;

import java.util.ArrayList;
import java.util.Map;

/**
 * A category's page: the whole category (the root entry, id -1) and its sub-categories, and the
 * books of the one picked, fetched from the server (MoreDataWorker) a page at a time, the next one
 * when the list is scrolled to its end; a book picked opens its detail.
 */
public class CategoryDetailFragment extends PageFragment implements CategoryChildViewHolder.OnChildClickListener {
    private ViewerActionListener viewerActionListener;
    private PlayListener playListener;
    private Catalog catalog;
    private CategoryChildAdapter childAdapter;
    private SmallImgAdapter bookAdapter;
    private BookReceiver receiver;
    /**
     * The class name plus the creation time from the arguments keeps each instance's action names
     * apart from another instance's.
     */
    private String suffix;
    /**
     * Counts picks, so each pick listens on action names of its own.
     */
    private int picks;
    private int categoryId;
    /**
     * Sent with every request; false for the root entry and true for a sub-category.
     */
    private boolean onlyNode;
    // the pages shown, -1 once the server has no more
    private int page;
    /**
     * True while a request is pending; cleared on failure or on any broadcast for the current
     * pick.
     */
    private boolean loading;

    public static CategoryDetailFragment newInstance(Catalog catalog, long time, Channel channel) {
        CategoryDetailFragment f = new CategoryDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("catalog", catalog);
        args.putLong("time", time);
        args.putSerializable("channel", channel);
        f.setArguments(args);
        return f;
    }

    /**
     * Only takes effect on the book list if called before onCreateView, where the adapter is
     * built.
     */
    public void setListeners(ViewerActionListener viewerActionListener, QuitListener quitListener, PlayListener playListener) {
        this.viewerActionListener = viewerActionListener;
        this.quitListener = quitListener;
        this.playListener = playListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_detail, container, false);
        // The catalog argument must be present, since its fields are read without a null check.
        catalog = (Catalog) getArguments().getSerializable("catalog");
        bindTitle(view, catalog.icon);
        CatalogItem root = new CatalogItem(-1, catalog.type, catalog.code, catalog.parent, catalog.name, catalog.id,
                catalog.icon, catalog.index, 0, catalog.tag, catalog.parentType);
        // The root is added to a copy of the list, so the catalog passed in keeps its own list.
        // The field is then replaced by a Catalog holding the longer list, which the child adapter
        // and onChildClicked use.
        ArrayList<CatalogItem> entries = new ArrayList<>(catalog.list);
        entries.add(0, root);
        catalog = new Catalog(catalog.id, catalog.type, catalog.code, catalog.parent, catalog.name, catalog.icon,
                catalog.index, entries, catalog.level, catalog.tag, catalog.url, catalog.parentType);
        RecyclerView children = (RecyclerView) view.findViewById(R.id.rv_category_detail);
        children.setLayoutManager(new LinearLayoutManager(getActivity()));
        childAdapter = new CategoryChildAdapter(getActivity(), catalog, this);
        children.setAdapter(childAdapter);

        RecyclerView books = (RecyclerView) view.findViewById(R.id.rv_category_books);
        books.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts without items. Without setListeners, the host activity must implement
        // ViewerActionListener, or the cast throws.
        bookAdapter = new SmallImgAdapter(getActivity(), null, new LayoutDimens(getResources()), 1,
                viewerActionListener != null ? viewerActionListener : (ViewerActionListener) getActivity());
        books.setAdapter(bookAdapter);
        books.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires on each scroll event at the bottom, but loading and page -1 in requestPage
                // stop repeat requests.
                if (!recyclerView.canScrollVertically(1)) requestPage();
            }
        });

        suffix = getClass().getSimpleName() + getArguments().getLong("time");
        receiver = new BookReceiver();
        // Picks the root entry, which loads page 1; this comes last because it needs suffix and
        // receiver.
        onChildClicked(0, true, root);
        return view;
    }

    @Override
    public void onChildClicked(int position, boolean isRoot, CatalogItem category) {
        // Selection is by object identity; the root passed from onCreateView is the same object
        // placed at the head of the list.
        for (CatalogItem item : catalog.list) {
            item.selected = item == category;
        }
        childAdapter.notifyDataSetChanged();
        // The root entry's own id is -1, so the catalog's id is used for it instead.
        categoryId = isRoot ? catalog.id : category.id;
        onlyNode = !isRoot;
        // The pages of an earlier pick no longer reach the list.
        BroadcastSender.unregisterReceiver(receiver);
        // picks is raised before both names are built, so they share the new number. With suffix
        // S, the second pick listens for "more_successS2" and "more_failS2", and replies tagged S1
        // match nothing.
        IntentFilter filter = new IntentFilter("more_success" + suffix + ++picks);
        filter.addAction("more_fail" + suffix + picks);
        BroadcastSender.registerReceiver(receiver, filter);
        // Reset even if a request is still pending, so the new pick always starts at page 1.
        page = 0;
        loading = false;
        requestPage();
    }

    private void requestPage() {
        // page -1 means the server has no more pages.
        if (loading || page < 0) return;
        loading = true;
        // Captured when the request is made, so the reply is broadcast for the pick that asked for
        // it.
        final String tag = suffix + picks;
        // With page pages shown, the next one is page + 1; a fresh pick asks for 1.
        ServerApi.requestCategoryBooks(tag, catalog.type, categoryId, catalog.parent, catalog.name, page + 1,
                onlyNode, new ResponseCallback() {
                    @Override
                    public void onSuccess(String result, Map<String, String> head) {
                        MoreDataWorker.fetchMoreData(tag, result);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // Failure only clears the flag, so the next scroll to the bottom asks for
                        // the same page again.
                        loading = false;
                    }
                });
    }

    class BookReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared for either action. A broadcast with no data returns before page changes, so
            // the same page can be asked for again.
            loading = false;
            ArrayList<BookItem> books = (ArrayList<BookItem>) intent.getSerializableExtra("key_worker_data");
            if (books == null) return;
            // The first page replaces the previous pick's books; later pages are appended.
            if (++page == 1) {
                bookAdapter.setItems(books);
            } else {
                bookAdapter.appendItems(books);
            }
            // An empty page ends paging. An empty first page still clears the list first, then
            // page becomes -1.
            if (books.isEmpty()) page = -1;
        }
    }

    @Override
    public void onDestroyView() {
        // No more pages reach this view after it is gone.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
