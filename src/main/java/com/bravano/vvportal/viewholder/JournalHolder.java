/*
 * Shows a channel as a journal pager of BookPage items and tracks whether the reader has reached
 * the last page. collectPages takes the page source and an optional cover series from the first
 * and last series of the channel, and may cap the pages at channelOpen. bindData loads those pages
 * into JournalPagerAdapter and stores the page count on the JournalVP. onPageSelected reports
 * progress and the last-page flag for sectionIndex. onOpenCover, a JournalVP callback, opens the
 * cover series found by the latest collectPages.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.customview.JournalVP;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.adapter2.JournalPagerAdapter;

import java.util.ArrayList;

public class JournalHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener, JournalVP.Callback {

    private final int sectionIndex;
    private final Activity activity;
    private final LayoutDimens config;
    private final NoteActionListener journalListener;
    private final ProgressListener pageListener;
    private final ViewerActionListener actionListener;

    /**
     * Reset to null by each collectPages call, so onOpenCover only sees a cover found during the
     * latest bind.
     */
    private Series coverBook;

    private JournalVP journalPager;
    private JournalPagerAdapter journalAdapter;

    private Channel bookSet;

    private int position;

    public JournalHolder(View itemView, int sectionIndex, Activity activity, NoteActionListener journalListener, ProgressListener listener, ViewerActionListener actionListener, LayoutDimens config) {

        super(itemView);

        this.sectionIndex = sectionIndex;
        this.activity = activity;
        this.config = config;
        this.journalListener = journalListener;
        this.pageListener = listener;
        this.actionListener = actionListener;
        findViews(itemView);
        setupViews();
    }

    private ArrayList<BookPage> collectPages(Channel bookSet) {
        ArrayList<BookPage> result = new ArrayList<>();

        // Only the first and last series are examined; any series between them is ignored.
        final int pageCount = bookSet.series.size();

        coverBook = null;

        if(pageCount>0){
            Series pageBook = null;
            Series storeBook = null;

            pageBook = bookSet.series.get(0);

            if (pageCount > 1) {
                storeBook = bookSet.series.get(pageCount - 1);
            }

            // a series of type 14 is the cover, the other one holds the pages
            if (pageBook.seriesType == 14) {
                // [cover(14), pages] yields that cover and the second series' pages. [pages,
                // cover(14)] yields that cover and the first series' pages. A lone type-14 series
                // leaves pageBook null, so no pages are collected.
                coverBook = pageBook;
                pageBook = storeBook;
            } else if (storeBook != null && storeBook.seriesType == 14) {
                coverBook = storeBook;
            }

            if (pageBook != null && pageBook.seriesUnits != null && !pageBook.seriesUnits.isEmpty()) {

                final int tierCount = pageBook.seriesUnits.size();
                // Unless channelState is 2, only the first channelOpen units are kept. With 10
                // units and channelOpen 3 that gives 3 pages. With channelOpen 10 or more, or
                // channelState 2, all 10 are kept.
                if (bookSet.channelState != 2 && tierCount > bookSet.channelOpen) {
                    for (int i = 0; i < bookSet.channelOpen; i++) {
                        result.add(pageBook.seriesUnits.get(i));
                    }
                } else {
                    result.addAll(pageBook.seriesUnits);
                }
            }
        }

        return result;
    }

    private void findViews(View itemView) {
        journalPager = itemView.findViewById(R.id.vp_journal);
    }

    private void setupViews() {
        journalAdapter = new JournalPagerAdapter(journalPager, activity, config, journalListener, null);
        journalPager.setAdapter(journalAdapter);
        journalPager.addOnPageChangeListener(this);

        // fixed height
        journalPager.getLayoutParams().height = config.pageContentHeight;

        journalPager.setCallback(this);
    }

    @Override
    public void onPageSelected(int position) {
        pageListener.onProgressChanged(position, this.position);
        // Stores the selected index on the pager before the last-page test, which compares against
        // the pageCount set in bindData.
        journalPager.currentIndex = position;
        // With 5 pages, selecting page 4 sets the flag to true and any other page sets it to
        // false.
        if (position == journalPager.pageCount - 1) {
            pageListener.onProgressFlagChanged(sectionIndex,true);
        } else{
            pageListener.onProgressFlagChanged(sectionIndex,false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    public void bindData(int position, Channel bookSet, int channelCurrentPage) {
        this.bookSet = bookSet;
        this.position = position;

        ArrayList<BookPage> series = collectPages(bookSet);
        // The adapter returns the page count, and the pager stores it for the last-page check in
        // onPageSelected.
        journalPager.pageCount = journalAdapter.setJournals(series);
        journalPager.setCurrentItem(channelCurrentPage);

        // A single-page journal is flagged as finished right after binding; with zero or several
        // pages the flag is left to onPageSelected.
        if (journalPager.pageCount == 1) {
            pageListener.onProgressFlagChanged(sectionIndex,true);
        }
    }

    @Override
    public void onOpenCover() {
        // Opens only a type-14 series found by the latest collectPages, passing the channel and
        // sectionIndex held by this holder.
        if (coverBook != null) {
            actionListener.onSeriesOpened(bookSet, coverBook, true, sectionIndex);
        }
    }
}
