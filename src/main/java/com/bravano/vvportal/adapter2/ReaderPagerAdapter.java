/*
 * Supplies the reader's side pager. Page 0 is a catalog fragment built from the reading session
 * and wired to the catalog, play and download listeners. Page 1 exists only when the book has
 * multimedia and is a playlist fragment for the book, wired to the resource listener. The
 * constructor only stores what each page needs, and getCount decides whether the second page
 * exists.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.action.ResourceListener;
import com.bravano.vvportal.fragment.CatalogFragment;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.ReadingSession;
import com.bravano.vvportal.multimedia.fragment2.PlaylistFragment;
import com.bravano.vvportal.viewer.state.BookCatalog;

public class ReaderPagerAdapter extends FragmentPagerAdapter {
    private final ReadingSession pageInfo;
    /**
     * Listener handed to the playlist page; the catalog page gets the three final listeners below
     * instead.
     */
    private ResourceListener mediaHolder;

    private final CatalogListener audioInfo;
    private final PlayListener listener;
    private final DownloadListener callback;
    private final boolean hasMultimedia;
    private final BookCatalog viewer;
    private final BookItem bookInfo;

    public ReaderPagerAdapter(FragmentManager fm, boolean hasMultimedia, ReadingSession pageInfo, BookCatalog viewer, BookItem b, ResourceListener mediaInfo, CatalogListener audioInfo, PlayListener listener, DownloadListener callback) {
        super(fm);
        this.hasMultimedia = hasMultimedia;
        this.viewer = viewer;
        this.bookInfo = b;
        this.pageInfo = pageInfo;
        this.mediaHolder = mediaInfo;
        this.audioInfo = audioInfo;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment;
        // FragmentPagerAdapter calls this only when it has no fragment for the position yet, so
        // listeners are attached once per created fragment.
        if (position == 0) {
            fragment = CatalogFragment.newInstance(pageInfo);
            ((CatalogFragment) fragment).setListeners(audioInfo, listener, callback);
        } else {
            // Any position other than 0 yields the multimedia page, so getCount() must never report more
            // than 2.
            fragment = PlaylistFragment.newInstance(viewer, bookInfo, 0, true);
            ((PlaylistFragment) fragment).setListener(mediaHolder);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Two pages when the book has multimedia, otherwise the catalog alone.
        return hasMultimedia ? 2 : 1;
    }
}
