/*
 * Shows one province name in a list row. A tap anywhere on the row passes the name currently in
 * the text view to ProvinceSelectListener.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.util.TextViewUtil;

public class ProvinceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView provinceText;
    private final ProvinceSelectListener listener;

    public ProvinceHolder(View itemView, ProvinceSelectListener listener) {
        super(itemView);
        itemView.setOnClickListener(this);
        bindViews(itemView);
        this.listener = listener;
    }

    private void bindViews(View root) {
        provinceText = (TextView) root.findViewById(R.id.tv_province_item);
    }

    public void setProvinceName(String pName) {
        TextViewUtil.setTextIfValid(provinceText, pName);
    }

    @Override
    public void onClick(View v) {
        // The name is read back from the TextView rather than stored, so the listener gets exactly
        // what the row displays.
        String pName = provinceText.getText().toString();
        listener.onProvinceSelected(pName);
    }

    public interface ProvinceSelectListener {
        void onProvinceSelected(String pName);
    }
}
