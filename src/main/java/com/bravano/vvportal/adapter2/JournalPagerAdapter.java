/*
 * Shows one journal page per BookPage in a ViewPager. Each page is a JournalInnerView list driven
 * by a JournalAdapter that receives the page's index and the NoteActionListener. setJournals
 * replaces the content, notifies the pager, and returns the new count. setPrimaryItem keeps the
 * current page's view in the public primaryView field for code outside the adapter.
 */
package com.bravano.vvportal.adapter2;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.customview.JournalInnerView;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.adapter.JournalAdapter;

import java.util.ArrayList;

public class JournalPagerAdapter extends PagerAdapter {
    private final LayoutDimens displayConfig;
    private final LayoutInflater inflater;
    /**
     * A non-null list from the constructor is held as is, so setJournals also changes the caller's
     * list.
     */
    private ArrayList<BookPage> journals;
    private final NoteActionListener journalCallback;

    /**
     * Holds the latest view passed to setPrimaryItem, and stays null until the pager first calls
     * it.
     */
    public View primaryView;
    private Activity activity;

    public JournalPagerAdapter(ViewPager target, Activity activity, LayoutDimens displayConfig,
            NoteActionListener journalCallback, ArrayList<BookPage> journals) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.displayConfig = displayConfig;
        this.journalCallback = journalCallback;
        if (journals != null) {
            this.journals = journals;
        } else {
            this.journals = new ArrayList<>();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public int setJournals(ArrayList<BookPage> journals) {
        // Passing the adapter's own list is copied first; otherwise clear would empty the source
        // before addAll. A null list leaves the adapter empty.
        if (journals == this.journals) {
            journals = new ArrayList<>(journals);
        }
        this.journals.clear();
        if (journals != null && !journals.isEmpty()) {
            this.journals.addAll(journals);
        }
        notifyDataSetChanged();
        return this.journals.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BookPage page = journals.get(position);
        View root = inflater.inflate(R.layout.layout_journal_rv, container, false);

        JournalInnerView journalRv = (JournalInnerView) root.findViewById(R.id.rv_journal);

        // The list uses LinearLayoutManager's default vertical orientation.
        LinearLayoutManager layoutManager = new LinearLayoutManager(VVPApplication.appContext);
        JournalAdapter adapter =
                new JournalAdapter(activity, page, displayConfig, journalCallback, position);
        journalRv.setHasFixedSize(true);
        journalRv.setLayoutManager(layoutManager);
        journalRv.setAdapter(adapter);
        journalRv.setFocusable(false);

        container.addView(root);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return journals.size();
    }

    /**
     * The ViewPager calls this on its updates with the page it treats as current, so primaryView
     * follows the user's swipes.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        //判断当前的position的view,此position从0开始
        primaryView = (View) object;
    }
}
