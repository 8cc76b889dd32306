/*
 * Shows the pages of a series as a plain list of titles. newInstance stores the channel and series
 * as serializable arguments. onCreateView copies the series' units into a local list and builds
 * the titles from it in the same order. A tap sends the page at the tapped position to the
 * note-action listener, and the channel only supplies the title text.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;

/**
 * A news channel's full list: the web pages (news) of its series, by title; one picked goes to the
 * note listener, which opens it.
 */
public class WebUrlDetailFragment extends PageFragment {
    private NoteActionListener noteActionListener;

    public static WebUrlDetailFragment newInstance(Channel channel, Series series) {
        WebUrlDetailFragment f = new WebUrlDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("channel", channel);
        args.putSerializable("series", series);
        f.setArguments(args);
        return f;
    }

    /**
     * quitListener is the PageFragment field. noteActionListener is read at tap time, so it can
     * also be set after the view is built.
     */
    public void setListeners(QuitListener quitListener, NoteActionListener noteActionListener) {
        this.quitListener = quitListener;
        this.noteActionListener = noteActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_url_detail, container, false);
        Channel channel = (Channel) getArguments().getSerializable("channel");
        Series series = (Series) getArguments().getSerializable("series");
        bindTitle(view, channel != null ? channel.thumb : null);

        // The pages are held in a final local list the click listener can index. Because the
        // titles come from the same list, row i shows pages.get(i).
        final ArrayList<BookPage> pages = new ArrayList<>();
        // A missing series, or a series whose unit list is null, yields an empty list rather than
        // an error.
        if (series != null && series.seriesUnits != null) {
            pages.addAll(series.seriesUnits);
        }
        ArrayList<String> titles = new ArrayList<>();
        for (BookPage page : pages) {
            titles.add(page.title);
        }
        ListView list = (ListView) view.findViewById(R.id.lv_web_url_detail);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap with no listener set is dropped.
                if (noteActionListener != null) noteActionListener.onNoteChanged(pages.get(position));
            }
        });
        return view;
    }
}
