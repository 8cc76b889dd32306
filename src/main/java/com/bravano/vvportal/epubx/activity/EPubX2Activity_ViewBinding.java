/*
 * Binds three views from the activity's layout into its fields by resource id and clears them
 * again on unbind, following ButterKnife's Unbinder pattern. Each lookup in the constructor throws
 * if the view is missing or has another type.
 */
package com.bravano.vvportal.epubx.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.epubx.activity.view.CustomViewPager;

public class EPubX2Activity_ViewBinding implements Unbinder {
    private EPubX2Activity activity;

    public EPubX2Activity_ViewBinding(EPubX2Activity activity, View source) {
        this.activity = activity;
        activity.mLeftBookmark = Utils.findRequiredViewAsType(source, R.id.left_bookmark2, "field 'mLeftBookmark'", ImageView.class);
        activity.rootGroup = Utils.findRequiredViewAsType(source, R.id.root_epub_x2, "field 'rootGroup'", ViewGroup.class);
        activity.mViewPager = Utils.findRequiredViewAsType(source, R.id.vpager, "field 'mViewPager'", CustomViewPager.class);
    }

    /**
     * Works only once: the activity reference is cleared first, so a second call throws
     * IllegalStateException.
     */
    @Override
    public void unbind() {
        EPubX2Activity activity = this.activity;
        if (activity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.activity = null;

        activity.mLeftBookmark = null;
        activity.rootGroup = null;
        activity.mViewPager = null;
    }
}
