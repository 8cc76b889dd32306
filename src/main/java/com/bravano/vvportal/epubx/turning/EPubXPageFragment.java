package com.bravano.vvportal.epubx.turning;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.viewer.epub.state.EpubBookState;

/**
 * Page fragment whose views are bound by ButterKnife in a(LayoutInflater, ...) and released in
 * q().
 */
public class EPubXPageFragment extends h {

    @BindView
    public TextView mChapterNameView;

    @BindView
    public TextView mPageNumViewL;

    @BindView
    public TextView mPageNumViewR;

    @BindView
    public WebView mDrawView;

    @BindView
    public WebView mComputeView;

    @BindView
    public ImageView mLeftBookmark;

    @BindView
    public ImageView mImageView;

    public EpubBookState epubState;

    private Unbinder unbinder;

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // The book state is only read when arguments were supplied; otherwise epubState stays
        // null.
        Bundle args = c();
        if(args != null) {
            epubState= (EpubBookState) args.getSerializable("epubState");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_epubx_page, container, false);
        // The Unbinder is kept so q() can clear the bound view fields when the view is torn down.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void q() {
        super.q();
        // Throws NullPointerException if q() runs without a prior view creation, since unbinder is
        // only set there.
        unbinder.unbind();
    }

    @Override
    public void t() {
        super.t();
    }
}
