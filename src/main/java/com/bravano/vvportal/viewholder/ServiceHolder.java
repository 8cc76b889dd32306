/*
 * Shows one Bookmark as a service row with its title, date and note, and passes the bound bookmark
 * to a ServiceListener when the accessory area is tapped.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.model.Bookmark;
import com.bravano.vvportal.util.TextViewUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView titleView;
    private TextView dateView;
    private TextView contentView;
    private View accessoryLayout;

    /**
     * Set by bindService and read by onClick; a tap before the first bind passes null.
     */
    private Bookmark service;
    private final ServiceListener listener;

    public ServiceHolder(View itemView, ServiceListener listener) {
        super(itemView);
        this.listener = listener;
        bindViews(itemView);
        setupListeners();
    }

    private void bindViews(View v) {
        titleView   = (TextView) v.findViewById(R.id.tv_service_title);
        dateView    = (TextView) v.findViewById(R.id.tv_service_date);
        contentView = (TextView) v.findViewById(R.id.tv_service_content);
        accessoryLayout = v.findViewById(R.id.rl_service_accessory);
    }

    private void setupListeners() {
        accessoryLayout.setOnClickListener(this);
    }

    /** Bind a Bookmark item to this holder's views. */
    public void bindService(Bookmark bookmark) {
        this.service = bookmark;

        TextViewUtil.setTextIfValid(titleView, bookmark.bookmarkTitle);

        // A new formatter is built on each bind, and it uses the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        // bookmarkTime is treated as seconds and multiplied by 1000L so the product is computed as
        // a long: 1,700,000,000 seconds becomes 1,700,000,000,000 milliseconds, far beyond int
        // range.
        String timeStr = formatter.format(new Date(bookmark.bookmarkTime * 1000L));
        TextViewUtil.setTextIfValid(dateView, timeStr);

        TextViewUtil.setTextIfValid(contentView, bookmark.bookmarkNote);
    }

    public interface ServiceListener {
        void onAccessoryClick(Bookmark bookmark);
    }

    @Override
    public void onClick(View v) {
        listener.onAccessoryClick(service);
    }
}
