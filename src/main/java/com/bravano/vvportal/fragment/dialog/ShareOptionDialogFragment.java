/*
 * A plain page fragment, not a dialog, that reuses the options layout to list the share_options
 * array and reports the tapped row's position to the listener. It closes itself by popping the
 * back stack, so it leaves the screen only when it was added as the top back-stack entry.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

/**
 * Where to share: to another app (SHARE_TO_APP) or as a copied link (SHARE_COPY_LINK); the choice
 * goes to the listener and the page closes.
 */
public class ShareOptionDialogFragment extends com.bravano.vvportal.BaseFragment {
    /**
     * These values are row positions, so they hold only while R.array.share_options lists "to an
     * app" before "copy link".
     */
    public static final int SHARE_TO_APP = 0;
    public static final int SHARE_COPY_LINK = 1;

    public interface Listener {
        void onShareOption(int option);
    }

    private Listener listener;

    public static ShareOptionDialogFragment newInstance() {
        return new ShareOptionDialogFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_options, container, false);
        ((TextView) view.findViewById(R.id.tv_options_title)).setText(R.string.share_title);
        ListView list = (ListView) view.findViewById(R.id.lv_options);
        // This fragment uses the same dialog_options layout as OptionDialogFragment, with the
        // share title and share_options rows.
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.share_options)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (listener != null) listener.onShareOption(position);
                // The listener is called before the pop; when the fragment is no longer attached,
                // getFragmentManager() is null and nothing is popped.
                if (getFragmentManager() != null) getFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
