/*
 * Draws a two-button switch between read and join and reports taps on either button to a
 * ServiceSwitchListener. The highlighted button follows the mode field. Styles are applied at
 * construction and again on each setMode call, while a tap only calls the listener, so the caller
 * must call setMode for the highlight to move.
 */
package com.bravano.vvportal.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;

public class ServiceSwitchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView readButton;
    private TextView joinButton;

    private final ServiceSwitchListener listener;
    private int mode;

    public ServiceSwitchHolder(View itemView, int mode, ServiceSwitchListener listener) {
        super(itemView);
        this.mode = mode;
        this.listener = listener;

        bindViews(itemView);
        setupListeners();
    }

    private void bindViews(View v) {
        readButton = (TextView) v.findViewById(R.id.tv_service_read);
        joinButton = (TextView) v.findViewById(R.id.tv_service_join);
    }

    private void setupListeners() {
        // Styles are applied once here so the initial mode is shown before any tap.
        updateButtonStyles();
        readButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
    }

    /**
     * Update button background and text color based on current mode.
     * mode == -1 means "read" is selected; anything else means "join" is selected.
     */
    private void updateButtonStyles() {
        // Resources come from the application instance, not from the item view's context.
        Resources res = VVPApplication.instance.getResources();

        if (mode == -1) {
            readButton.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_left_selected));
            joinButton.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_right));
            readButton.setTextColor(res.getColor(R.color.white));
            joinButton.setTextColor(res.getColor(R.color.blue));
        } else {
            readButton.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_left));
            joinButton.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_right_selected));
            readButton.setTextColor(res.getColor(R.color.blue));
            joinButton.setTextColor(res.getColor(R.color.white));
        }
    }

    /**
     * After construction this is the only way the highlight changes, so call it once a tap has
     * been handled.
     */
    public void setMode(int newMode) {
        this.mode = newMode;
        updateButtonStyles();
    }

    public interface ServiceSwitchListener {
        void onReadClick();
        void onJoinClick();
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons wired in setupListeners have this holder as their click listener,
        // and any other view id is ignored.
        switch (view.getId()) {
            case R.id.tv_service_read:
                listener.onReadClick();
                break;
            case R.id.tv_service_join:
                listener.onJoinClick();
                break;
            default:
                // unrecognized view id, nothing to do
                break;
        }
    }
}
