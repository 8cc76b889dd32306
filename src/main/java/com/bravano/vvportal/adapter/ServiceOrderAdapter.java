/*
 * Lists Bookmark services in one of two modes: selectedIndex -1 shows allServices, and any other
 * value shows filteredServices. Row 0 is a switch button that receives the current mode, and the
 * services follow from row 1. When both lists are empty, the whole list is a single placeholder
 * row. setServices replaces both lists and the mode at once.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.model.Bookmark;
import com.bravano.vvportal.viewholder.EmptyPurchaseHolder;
import com.bravano.vvportal.viewholder.ServiceHolder;
import com.bravano.vvportal.viewholder.ServiceSwitchHolder;

import java.util.ArrayList;

public class ServiceOrderAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ServiceSwitchHolder.ServiceSwitchListener switchListener;
    private ServiceHolder.ServiceListener serviceListener;
    private EmptyPurchaseHolder.ListHeightProvider noPurchaseListener;
    private ArrayList<Bookmark> allServices;
    private ArrayList<Bookmark> filteredServices;
    /**
     * True until setServices runs. Afterwards it is true only if at least one of the two lists was
     * non-empty, and the placeholder is bound with it.
     */
    private boolean loaded;
    private int selectedIndex;

    public ServiceOrderAdapter(Context context,
                               EmptyPurchaseHolder.ListHeightProvider noPurchaseListener,
                               ServiceSwitchHolder.ServiceSwitchListener switchListener,
                               ServiceHolder.ServiceListener serviceListener) {
        inflater = LayoutInflater.from(context);
        this.noPurchaseListener = noPurchaseListener;
        this.switchListener = switchListener;
        this.serviceListener = serviceListener;
        filteredServices = new ArrayList<>();
        allServices = new ArrayList<>();
        selectedIndex = -1;
        loaded = true;
    }

    @Override
    public int getItemCount() {
        // The placeholder is chosen only when both lists are empty, whatever the mode.
        if (allServices.isEmpty() && filteredServices.isEmpty()) {
            return 1;
        }

        // Position 0 holds the switch button
        return selectedIndex == -1 ? allServices.size() + 1 : filteredServices.size() + 1;
    }

    /**
     * Types are 0 for the placeholder, 2 for the switch at row 0 and 1 for a service. For example,
     * mode 1 with 2 filtered services gives 3 rows, and a mode whose own list is empty shows only
     * the switch row.
     */
    @Override
    public int getItemViewType(int position) {
        if (allServices.isEmpty() && filteredServices.isEmpty()) {
            return 0;
        } else {
            return position == 0 ? 2 : 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 0) {
            View rootView = inflater.inflate(R.layout.holder_no_purchase, parent, false);
            holder = new EmptyPurchaseHolder(rootView, noPurchaseListener);
        } else if (viewType == 2) {
            View rootView = inflater.inflate(R.layout.holder_service_switch_btn, parent, false);
            // This mode is only the one current at creation; onBindViewHolder calls setMode again,
            // so recycled switch rows follow later changes.
            holder = new ServiceSwitchHolder(rootView, selectedIndex, switchListener);
        } else {
            View rootView = inflater.inflate(R.layout.holder_service, parent, false);
            holder = new ServiceHolder(rootView, serviceListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServiceHolder) {
            Bookmark bookmark;
            if (selectedIndex == -1) {
                // Both reads subtract one for the switch row at position 0.
                bookmark = allServices.get(position - 1);
            } else {
                bookmark = filteredServices.get(position - 1);
            }

            ((ServiceHolder) holder).bindService(bookmark);
        } else if (holder instanceof ServiceSwitchHolder) {
            ((ServiceSwitchHolder) holder).setMode(selectedIndex);
        } else if (holder instanceof EmptyPurchaseHolder) {
            ((EmptyPurchaseHolder) holder).showEmptyState(2, loaded);
        }
    }

    /**
     * data must hold at least two lists, all services at index 0 and filtered ones at index 1, and
     * neither may be null.
     */
    public void setServices(ArrayList<ArrayList<Bookmark>> data, int selectedIndex) {
        // loaded drops to false and is raised again only by a non-empty list, so an all-empty
        // result binds the placeholder with false.
        loaded = false;
        this.selectedIndex = selectedIndex;
        this.allServices.clear();
        this.filteredServices.clear();

        ArrayList<Bookmark> allServices = data.get(0);
        ArrayList<Bookmark> filteredServices = data.get(1);

        if (!allServices.isEmpty()) {
            this.allServices.addAll(allServices);
            loaded = true;
        }
        if (!filteredServices.isEmpty()) {
            this.filteredServices.addAll(filteredServices);
            loaded = true;
        }

        notifyDataSetChanged();
    }
}
