package com.bravano.vvportal.epubx.turning;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
 * Page fragment whose views are bound by ButterKnife in onCreateView and released in
 * onDestroyView.
 */
public class EPubXPageFragment extends Fragment {

    @BindView(R.id.chapter_name1)
    public TextView mChapterNameView;

    @BindView(R.id.page_num_left1)
    public TextView mPageNumViewL;

    @BindView(R.id.page_num_right1)
    public TextView mPageNumViewR;

    @BindView(R.id.draw_webview1)
    public WebView mDrawView;

    @BindView(R.id.compute_webview1)
    public WebView mComputeView;

    @BindView(R.id.left_bookmark1)
    public ImageView mLeftBookmark;

    @BindView(R.id.show_webimage_imageview1)
    public ImageView mImageView;

    public EpubBookState epubState;

    private Unbinder unbinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The book state is only read when arguments were supplied; otherwise epubState stays
        // null.
        Bundle args = getArguments();
        if(args != null) {
            epubState= (EpubBookState) args.getSerializable("epubState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_epubx_page, container, false);
        // The Unbinder is kept so onDestroyView can clear the bound view fields when the view is torn down.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Throws NullPointerException if it runs without a prior view creation, since unbinder is
        // only set there.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
