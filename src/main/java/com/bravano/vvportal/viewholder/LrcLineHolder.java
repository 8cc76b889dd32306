/*
 * Shows one lyric line and reports taps by adapter position through LrcClickListener. bind()
 * records the position and locked flag, highlights the line only when it is selected and not
 * locked, and sets its text.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.TextViewUtil;
import com.bravano.vvportal.viewer.pageindex.OrderedItem;

public class LrcLineHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView lrcText;

    private final LrcClickListener listener;

    private int position;
    private boolean locked;

    public LrcLineHolder(View itemView, LrcClickListener listener) {
        super(itemView);
        this.listener = listener;
        bindViews(itemView);
    }

    private void bindViews (View v) {
        lrcText = (TextView) v.findViewById(R.id.tv_lrc);
    }

    public void bind(OrderedItem orderedItem, int position, boolean locked) {
        this.position = position;
        this.locked = locked;
        // The listener is attached only when unlocked and is never detached, so a recycled row
        // later bound as locked keeps it. onClick rechecks locked for that reason.
        if (!locked) lrcText.setOnClickListener(this);

        if (!locked && orderedItem.selected) {
            setHighlightColor();
        } else {
            setNormalColor();
        }
        TextViewUtil.setTextIfValid(lrcText, orderedItem.text);
    }

    @Override
    public void onClick(View v) {
        // position is the value passed to the last bind, not one read from the adapter at tap
        // time.
        if (!locked) listener.onLrcClick(position);
    }

    public void setNormalColor() {
        lrcText.setTextColor(VVPApplication.instance.getResources().getColor(R.color.lrc_def));
    }

    public void setHighlightColor() {
        lrcText.setTextColor(VVPApplication.instance.getResources().getColor(R.color.blue));
    }

    public interface LrcClickListener {
        void onLrcClick(int position);
    }
}
