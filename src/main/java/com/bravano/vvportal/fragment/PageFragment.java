package com.bravano.vvportal.fragment;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.action.QuitListener;

/**
 * Base of the pages FragmentNavigator stacks over the store: a title bar whose back button closes
 * the page through the quit listener.
 */
public abstract class PageFragment extends BaseFragment {
    protected QuitListener quitListener;

    public void setQuitListener(QuitListener quitListener) {
        this.quitListener = quitListener;
    }

    // Binds the page's title bar (layout_page_title) and keeps touches off the pages below.
    protected void bindTitle(View root, String title) {
        TextView titleView = (TextView) root.findViewById(R.id.tv_page_title);
        // A null title keeps whatever text the layout holds.
        if (title != null) {
            titleView.setText(title);
        }
        root.findViewById(R.id.iv_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit();
            }
        });
        // Returning true consumes every touch on the page root, so taps do not fall through to the
        // page beneath.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * The quit listener takes precedence. Without one the back stack is popped, and a detached
     * page (no fragment manager) does nothing.
     */
    protected void quit() {
        if (quitListener != null) {
            quitListener.onQuit();
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
