/*
 * Shows or clears an empty-list message inside a RecyclerView row. When show is true,
 * showEmptyState hides the icon and sorry view and empties the message at once. When show is
 * false, it posts a Runnable that picks an icon and string by type, shows the sorry view, and sets
 * the group's height to the ListHeightProvider's height minus 200. Posting defers that work until
 * the Handler's looper runs it, so the height is read after the current call has returned.
 */
package com.bravano.vvportal.viewholder;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.TextViewUtil;

public class EmptyPurchaseHolder extends RecyclerView.ViewHolder {
    private View sorryView;
    private View groupView;
    private ImageView icon;
    private TextView messageText;
    /**
     * Created in the constructor without a Looper argument, so it posts to the looper of the
     * thread that built the holder.
     */
    private Handler handler;
    private ListHeightProvider listener;

    public EmptyPurchaseHolder(View itemView, ListHeightProvider listener) {
        super(itemView);
        bindViews(itemView);
        handler = new Handler();
        this.listener = listener;
    }

    private void bindViews(View root) {
        groupView = root.findViewById(R.id.group_my_purchase_no_purchase);
        messageText = (TextView) root.findViewById(R.id.tv_my_purchase_no_purchase);
        icon = (ImageView) root.findViewById(R.id.iv_my_purchase_no_purchase);
        sorryView = root.findViewById(R.id.tv_purchase_sorry);
    }

    public void showEmptyState(final int type, boolean show) {
        final Resources rs = VVPApplication.instance.getResources();
        if (show) {
            icon.setVisibility(View.GONE);
            sorryView.setVisibility(View.GONE);
            messageText.setText("");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    icon.setVisibility(View.VISIBLE);
                    // Type 0 and every value other than 0 or 1 share the cry icon but show
                    // different strings. Type 1 uses the no-message icon.
                    if (type == 0) {
                        icon.setImageResource(R.mipmap.ic_cry);
                        TextViewUtil.setTextIfValid(messageText, rs.getString(R.string.sts_13025));
                        sorryView.setVisibility(View.VISIBLE);
                    } else if (type == 1) {
                        icon.setImageResource(R.mipmap.ic_no_msg);
                        TextViewUtil.setTextIfValid(messageText, rs.getString(R.string.sts_15036));
                        sorryView.setVisibility(View.VISIBLE);
                    } else {
                        icon.setImageResource(R.mipmap.ic_cry);
                        TextViewUtil.setTextIfValid(messageText, rs.getString(R.string.sts_15035));
                        sorryView.setVisibility(View.VISIBLE);
                    }
                    // The params are cast to RecyclerView.LayoutParams and resized in place. For
                    // example, a provider height of 1000 gives a group height of 800.
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) groupView.getLayoutParams();
                    lp.height = listener.getHeight() - 200;
                }
            });
        }
    }

    /**
     * Supplies the height the empty-message group is sized from. It is called only inside the
     * posted Runnable.
     */
    public interface ListHeightProvider {
        int getHeight();
    }

}
