/*
 * Binds EPubXPageFragment's seven view fields to views found in the inflated layout, and clears
 * them again on unbind. ButterKnife.bind in the fragment reaches this class through the
 * "_ViewBinding" naming convention and returns it as the fragment's Unbinder.
 */
package com.bravano.vvportal.epubx.turning;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.touchv.aj37cv1.R;

public class EPubXPageFragment_ViewBinding implements Unbinder {
    private EPubXPageFragment target;

    public EPubXPageFragment_ViewBinding(EPubXPageFragment target, View source) {
        this.target = target;

        // Each required lookup fails with an exception naming the field if the id is absent from
        // the layout or the view has another type. The fragment never holds a half-bound set of
        // views.
        target.mChapterNameView = Utils.findRequiredViewAsType(source, R.id.chapter_name1, "field 'mChapterNameView'", TextView.class);
        target.mPageNumViewL = Utils.findRequiredViewAsType(source, R.id.page_num_left1, "field 'mPageNumViewL'", TextView.class);
        target.mPageNumViewR = Utils.findRequiredViewAsType(source, R.id.page_num_right1, "field 'mPageNumViewR'", TextView.class);
        target.mDrawView = Utils.findRequiredViewAsType(source, R.id.draw_webview1, "field 'mDrawView'", WebView.class);
        target.mComputeView = Utils.findRequiredViewAsType(source, R.id.compute_webview1, "field 'mComputeView'", WebView.class);
        target.mLeftBookmark = Utils.findRequiredViewAsType(source, R.id.left_bookmark1, "field 'mLeftBookmark'", ImageView.class);
        target.mImageView = Utils.findRequiredViewAsType(source, R.id.show_webimage_imageview1, "field 'mImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        EPubXPageFragment target = this.target;
        // A second unbind throws, because the first call already dropped the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is dropped before the fields are nulled, so a repeated call is detected even
        // if clearing is interrupted.
        this.target = null;

        target.mChapterNameView = null;
        target.mPageNumViewL = null;
        target.mPageNumViewR = null;
        target.mDrawView = null;
        target.mComputeView = null;
        target.mLeftBookmark = null;
        target.mImageView = null;
    }
}
