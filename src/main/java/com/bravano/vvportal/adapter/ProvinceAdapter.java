/*
 * Shows a fixed array of province names, one row each, with every row holder sharing the same
 * selection listener.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.viewholder.ProvinceHolder;

public class ProvinceAdapter extends RecyclerView.Adapter {
    private final String[] provinces;
    private final LayoutInflater inflater;
    private ProvinceHolder.ProvinceSelectListener listener;

    public ProvinceAdapter(Context context, String[] provinces,
                           ProvinceHolder.ProvinceSelectListener listener) {
        inflater = LayoutInflater.from(context);
        this.provinces = provinces;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The array is kept by reference, so its length sets the row count.
        return provinces.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.holder_province, parent, false);
        // The listener is attached once at creation; binding only changes the text, so recycled
        // holders keep it.
        return new ProvinceHolder(rootView, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ProvinceHolder) holder).setProvinceName(provinces[position]);
    }
}
