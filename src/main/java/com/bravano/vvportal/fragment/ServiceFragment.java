/*
 * Lists the member's services and keeps the list current through broadcasts. onCreateView
 * registers ServiceReceiver, asks the data broker for the stored list, and asks
 * WorkerResultBroadcaster for a fresh server result. A get_service_success broadcast makes the
 * page ask the broker again. Each return_service_data answer replaces the cached list and redraws
 * it under the current mode. Clicks on the switch holder change the mode, and a row's accessory
 * click opens that service's link.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.adapter.ServiceOrderAdapter;
import com.bravano.vvportal.bookops.WorkerResultBroadcaster;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Bookmark;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewholder.EmptyPurchaseHolder;
import com.bravano.vvportal.viewholder.ServiceHolder;
import com.bravano.vvportal.viewholder.ServiceSwitchHolder;

import java.util.ArrayList;

/**
 * The member's services: fetched from the server when the page opens, saved, and read back from the
 * local store through the data broker ("get_service_data"); the switch shows those only read
 * (mode -1) or those joined. A service's row opens its page.
 */
public class ServiceFragment extends PageFragment implements ServiceSwitchHolder.ServiceSwitchListener, ServiceHolder.ServiceListener {
    private ServiceOrderAdapter adapter;
    private ServiceReceiver receiver;
    /**
     * The last list received from the broker. It is null until the first answer arrives, and
     * show() draws nothing while it is null.
     */
    private ArrayList<ArrayList<Bookmark>> services;
    /**
     * The mode passed to the adapter (1 joined, -1 read). It is kept so each new answer is drawn
     * with the user's last choice.
     */
    private int mode = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service, container, false);
        bindTitle(view, getString(R.string.services_title));
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_service);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The empty-state holder is given the list's height as it is when the holder asks, not as
        // it was at creation.
        adapter = new ServiceOrderAdapter(getActivity(), new EmptyPurchaseHolder.ListHeightProvider() {
            @Override
            public int getHeight() {
                return list.getHeight();
            }
        }, this, this);
        list.setAdapter(adapter);

        receiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter("return_service_data");
        filter.addAction("get_service_success");
        BroadcastSender.registerReceiver(receiver, filter);
        BroadcastSender.sendBroadcast(new Intent("get_service_data"));
        // The user is dereferenced directly, so this page needs a signed-in member; with none,
        // this throws.
        WorkerResultBroadcaster.broadcastServiceResult(false, false, VVPApplication.instance.user.id, null);
        return view;
    }

    class ServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("get_service_success".equals(intent.getAction())) {
                // A server success does not carry the list itself; the page re-reads the list from
                // the local store, which answers with return_service_data.
                BroadcastSender.sendBroadcast(new Intent("get_service_data"));
            } else {
                // The cast is unchecked, so the broker must send an ArrayList of ArrayLists of
                // Bookmark under this key.
                services = (ArrayList<ArrayList<Bookmark>>) intent.getSerializableExtra("key_data_frag_data");
                show(mode);
            }
        }
    }

    private void show(int mode) {
        // The mode is recorded even before any list has arrived, so a switch tap made before the
        // first answer still applies once the answer comes.
        this.mode = mode;
        if (services != null) adapter.setServices(services, mode);
    }

    @Override
    public void onReadClick() {
        show(-1);
    }

    @Override
    public void onJoinClick() {
        show(1);
    }

    @Override
    public void onAccessoryClick(Bookmark service) {
        try {
            // The service's link is read from bookmarkColor. A null or unparsable value, or having
            // no app able to open it, is logged instead of crashing the page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(service.bookmarkColor)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onDestroyView() {
        // The receiver touches this view's adapter, so it is removed together with the view.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
