/*
 * Shows the member's details as the dialog message. For members only, it adds a name input, a
 * province list, and a receiver for "edit_info_success" that rebuilds the message from the current
 * user. Each edit is sent through WorkerBroadcaster.requestEditInfo: the name from onOk and the
 * province as soon as it is picked. Guests get a plain message with no inputs or receiver.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.adapter.ProvinceAdapter;
import com.bravano.vvportal.bookops.WorkerBroadcaster;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewholder.ProvinceHolder;

import java.util.Arrays;

/**
 * The signed-in member's details: name, account, phone, mail and province. The member may change
 * the name (OK sends it) and pick the province from the list; the server keeps each change.
 */
public class InfoDialogFragment extends SimpleDialogFragment implements ProvinceHolder.ProvinceSelectListener {
    private EditText nameInput;
    private BroadcastReceiver receiver;

    public static InfoDialogFragment newInstance() {
        return new InfoDialogFragment();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.info_dialog_title);
    }

    @Override
    protected CharSequence getMessage() {
        AppInfo user = VVPApplication.instance.user;
        if (user == null || user.type == 2) {
            return getString(R.string.info_dialog_guest);
        }
        // Province ids count from 1 in the order of the province list.
        String[] provinces = getResources().getStringArray(R.array.province);
        // For example, provinceId 3 shows provinces[2]. An id of 0 or below, or past the end of
        // the array, gives null, which is shown as "-".
        String province = user.provinceId > 0 && user.provinceId <= provinces.length ? provinces[user.provinceId - 1] : null;
        // Each empty field, and a missing province, is shown as "-".
        return getString(R.string.info_dialog_member, text(user.nickname), text(user.account), text(user.phone), text(user.mail), text(province));
    }

    @Override
    protected void onViewReady(View view) {
        AppInfo user = VVPApplication.instance.user;
        if (user == null || user.type == 2) {
            // Returning here leaves nameInput and receiver null, which onOk and onDestroyView
            // handle.
            return;
        }
        nameInput = (EditText) view.findViewById(R.id.et_simple_dialog);
        nameInput.setText(user.nickname);
        nameInput.setVisibility(View.VISIBLE);
        RecyclerView provinceList = (RecyclerView) view.findViewById(R.id.rv_simple_dialog);
        provinceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        provinceList.setAdapter(new ProvinceAdapter(getActivity(), getResources().getStringArray(R.array.province), this));
        provinceList.setVisibility(View.VISIBLE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getMessage reads the user again, so the text shows whatever the user object
                // holds when the broadcast arrives.
                messageView.setText(getMessage());
            }
        };
        BroadcastSender.registerReceiver(receiver, new IntentFilter("edit_info_success"));
    }

    @Override
    protected void onOk() {
        // For a guest nameInput is null, so the name is empty and the check below stops before the
        // user is read.
        String name = nameInput == null ? "" : nameInput.getText().toString().trim();
        // A name that is blank after trimming, or unchanged, sends nothing; the dialog closes
        // either way.
        if (!TextUtils.isEmpty(name) && !name.equals(VVPApplication.instance.user.nickname)) {
            WorkerBroadcaster.requestEditInfo(3, name);
        }
        quit();
    }

    @Override
    public void onProvinceSelected(String pName) {
        String[] provinces = getResources().getStringArray(R.array.province);
        // indexOf + 1 gives the same 1-based id that getMessage reads, so the third province sends
        // 3. A name not in the array gives 0.
        WorkerBroadcaster.requestEditInfo(1, Arrays.asList(provinces).indexOf(pName) + 1);
    }

    @Override
    public void onDestroyView() {
        if (receiver != null) {
            // Null for guests, who never register.
            BroadcastSender.unregisterReceiver(receiver);
        }
        super.onDestroyView();
    }

    private static String text(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }
}
