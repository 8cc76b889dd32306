package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.adapter.BookListAdapter3;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;

/**
 * A channel's full list ("more"): every book of every series the channel holds, under the
 * channel's title; a book picked goes to the catalog listener.
 */
public class MoreBookFragment extends PageFragment {
    private CatalogListener catalogListener;
    private PlayListener playListener;

    public static MoreBookFragment newInstance(int containerViewId, String channelTitle, int channelId, String channelCoverURL,
                                               int channelType, String time, long fragmentTime, Channel channel) {
        MoreBookFragment f = new MoreBookFragment();
        Bundle args = new Bundle();
        args.putInt("containerViewId", containerViewId);
        args.putString("channelTitle", channelTitle);
        args.putInt("channelId", channelId);
        args.putString("channelCoverURL", channelCoverURL);
        args.putInt("channelType", channelType);
        args.putString("time", time);
        args.putLong("fragmentTime", fragmentTime);
        args.putSerializable("channel", channel);
        f.setArguments(args);
        return f;
    }

    public void setListeners(PlayListener playListener, CatalogListener catalogListener, QuitListener quitListener) {
        this.playListener = playListener;
        this.catalogListener = catalogListener;
        this.quitListener = quitListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_book, container, false);
        Bundle args = getArguments();
        bindTitle(view, args.getString("channelTitle"));

        ArrayList<BookItem> books = new ArrayList<>();
        Channel channel = (Channel) args.getSerializable("channel");
        if (channel != null && channel.series != null) {
            for (Series series : channel.series) {
                if (series != null && series.bookList != null) {
                    books.addAll(series.bookList);
                }
            }
        }
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_more_book);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new BookListAdapter3(getActivity(), books, new CatalogListener() {
            @Override
            public void onCatalogSelected(BookItem bookItem) {
                if (catalogListener != null) catalogListener.onCatalogSelected(bookItem);
            }
        }));
        view.findViewById(R.id.tv_more_book_empty).setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }
}
