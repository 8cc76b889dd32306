/*
 * Shows who is signed in, their purchases, and buttons that open further pages. onCreateView binds
 * the buttons, builds the purchase list, registers ProfileReceiver, shows the member, and asks for
 * purchases with "per_get_purchase". The reply, "per_return_purchase", fills the list. Every other
 * registered action, such as sign-in, sign-out, a purchase or an edit of the member's details,
 * shows the member again and asks for purchases again. The fragment also listens to purchase rows
 * for cover and download taps.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.adapter.PurchaseAdapter;
import com.bravano.vvportal.bookops.FragmentNavigator;
import com.bravano.vvportal.bookops.LoginBroadcaster;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewholder.EmptyPurchaseHolder;
import com.bravano.vvportal.viewholder.PurchaseHolder;

import java.util.ArrayList;

/**
 * The profile tab: who is signed in (with sign-in or sign-out), the member's purchases (read from
 * the local store through the data broker, "per_get_purchase") with their downloads, and the ways
 * to the member's messages, services, details, activation codes and download setting.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener, PurchaseHolder.PurchaseListener {
    private TextView nameView;
    private Button loginButton;
    private PurchaseAdapter adapter;
    private ProfileReceiver receiver;
    /**
     * Kept in a field because the height provider below reads it each time it is asked, after the
     * list has been laid out.
     */
    private RecyclerView list;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        nameView = (TextView) view.findViewById(R.id.tv_profile_name);
        loginButton = (Button) view.findViewById(R.id.btn_profile_login);
        loginButton.setOnClickListener(this);
        view.findViewById(R.id.btn_profile_messages).setOnClickListener(this);
        view.findViewById(R.id.btn_profile_info).setOnClickListener(this);
        view.findViewById(R.id.btn_profile_activate).setOnClickListener(this);
        view.findViewById(R.id.btn_profile_network).setOnClickListener(this);
        view.findViewById(R.id.btn_profile_services).setOnClickListener(this);

        list = (RecyclerView) view.findViewById(R.id.rv_profile_purchase);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The provider hands EmptyPurchaseHolder the list's current height when it asks.
        adapter = new PurchaseAdapter(getActivity(), new Handler(Looper.getMainLooper()), this, new EmptyPurchaseHolder.ListHeightProvider() {
            @Override
            public int getHeight() {
                return list.getHeight();
            }
        });
        list.setAdapter(adapter);

        receiver = new ProfileReceiver();
        IntentFilter filter = new IntentFilter("per_return_purchase");
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("has_got_purchase");
        filter.addAction("alipay_success_to_purchase");
        filter.addAction("edit_info_success");
        filter.addAction("been_kick");
        BroadcastSender.registerReceiver(receiver, filter);
        // The member is shown right away from VVPApplication, before any broadcast arrives.
        showMember();
        BroadcastSender.sendBroadcast(new Intent("per_get_purchase"));
        return view;
    }

    /**
     * A missing user counts as a guest, as does a user of type 2.
     */
    private boolean isGuest() {
        AppInfo user = VVPApplication.instance.user;
        return user == null || user.type == 2;
    }

    private void showMember() {
        AppInfo user = VVPApplication.instance.user;
        if (isGuest()) {
            nameView.setText(R.string.profile_guest);
            loginButton.setText(R.string.profile_login);
        } else {
            // An empty nickname falls back to the account.
            nameView.setText(TextUtils.isEmpty(user.nickname) ? user.account : user.nickname);
            loginButton.setText(R.string.profile_logout);
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        // Pages opened from here get the activity as their quit listener only if it implements
        // QuitListener; otherwise they get null.
        QuitListener quit = activity instanceof QuitListener ? (QuitListener) activity : null;
        int id = v.getId();
        // The login button toggles: for a guest it closes the viewer activity, if it is one; for a
        // member it signs out.
        if (id == R.id.btn_profile_login) {
            if (isGuest()) {
                if (activity instanceof ViewerActionListener) ((ViewerActionListener) activity).onClose();
            } else {
                // Signing out makes the install's guest member current again, here and in the
                // stored member rows the next start reads.
                DbTaskRunner.removeRecordAsync(VVPApplication.instance.user);
                VVPApplication.instance.user = VVPApplication.instance.defaultAppInfo;
                // The sign-out broadcast reaches ProfileReceiver too, which shows the guest state
                // and reads purchases again.
                LoginBroadcaster.logout();
            }
        } else if (id == R.id.btn_profile_messages) {
            FragmentNavigator.showIndependentMessage(getFragmentManager(), R.id.fl_book_store_page, quit);
        } else if (id == R.id.btn_profile_info) {
            FragmentNavigator.showInfoDialog(getFragmentManager(), "FRAG_INFO", quit, R.id.fl_book_store_page);
        } else if (id == R.id.btn_profile_activate) {
            FragmentNavigator.showIndependentActivate(getFragmentManager(), R.id.fl_book_store_page, quit);
        } else if (id == R.id.btn_profile_network) {
            // The network choice dialog is given no quit listener.
            FragmentNavigator.showSingleChoiceDialog(getFragmentManager(), "FRAG_NETWORK_CHOICE", null, R.id.fl_book_store_page);
        } else if (id == R.id.btn_profile_services) {
            ServiceFragment services = new ServiceFragment();
            services.setQuitListener(quit);
            // Added over the store page and put on the back stack, so Back removes it and shows
            // this tab again.
            getFragmentManager().beginTransaction().addToBackStack(null).add(R.id.fl_book_store_page, services).commit();
        }
    }

    // A purchase's cover opens its detail page.
    @Override
    public void onCoverClick(View view, DownloadTask purchaseItem, int position) {
        // A Series opens with kind 2 and any other item with kind 1. A purchase with no item does
        // nothing, and so does one opened in an activity that is not a BaseActivity.
        BaseItem item = purchaseItem.taskItem;
        Activity activity = getActivity();
        if (item != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).startOpenBook(item.id, item instanceof Series ? 2 : 1, -1, item.itemTitle,
                    item.code, item.name, item.rank, item.tag, true, item.tags, null, "", "");
        }
    }

    @Override
    public void onDownloadClick(View view, DownloadTask purchaseItem, int position) {
        // The purchase itself is handed to the download dispatcher as the task.
        DownloadDispatcher.submitTask(purchaseItem);
    }

    class ProfileReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null purchase list becomes an empty one, so the adapter always gets a non-null
            // list.
            if ("per_return_purchase".equals(intent.getAction())) {
                ArrayList<DownloadTask> purchases = (ArrayList<DownloadTask>) intent.getSerializableExtra("key_data_frag_data");
                adapter.setItems(purchases == null ? new ArrayList<DownloadTask>() : purchases);
            } else {
                // Any other action means the member or purchases may have changed. The member is
                // shown again and the purchases are read again, and that answer comes back as
                // "per_return_purchase".
                showMember();
                BroadcastSender.sendBroadcast(new Intent("per_get_purchase"));
            }
        }
    }

    @Override
    public void onDestroyView() {
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
