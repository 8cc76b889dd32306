/*
 * Shows the options layout as a single-choice list of the network choices and checks the row that
 * matches the stored state. A tap stores that row's state, passes it to the listener and closes
 * the fragment. The listener is held only in a field, so a fragment the system recreates has none,
 * and a tap then only stores the choice.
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

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.startup.AppPreferences;

/**
 * The download setting: use the mobile network (state 1) or Wi-Fi only (state 2). The choice is
 * stored (AppPreferences.setMobileNetworkState) and handed to the choice listener.
 */
public class SingleChoiceDialogFragment extends BaseDialogFragment {

    public interface ChoiceListener {
        void onChoice(int mobileNetworkState);
    }

    private ChoiceListener choiceListener;

    public static SingleChoiceDialogFragment newInstance() {
        return new SingleChoiceDialogFragment();
    }

    public void setChoiceListener(ChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_options, container, false);
        ((TextView) view.findViewById(R.id.tv_options_title)).setText(R.string.network_choice_title);
        ListView list = (ListView) view.findViewById(R.id.lv_options);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Any stored state other than 1 checks the second row, so an unset or unknown value shows
        // as Wi-Fi only.
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.network_choices)));
        // Item 0 is state 1, item 1 is state 2.
        list.setItemChecked(AppPreferences.getMobileNetworkState() == 1 ? 0 : 1, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each row's state is its position plus one: tapping the second row (position 1)
                // stores state 2.
                int state = position + 1;
                AppPreferences.setMobileNetworkState(state);
                // The state is stored before the listener runs, so a listener that reads
                // AppPreferences sees the new value.
                if (choiceListener != null) choiceListener.onChoice(state);
                // As a dialog it is dismissed, allowing state loss so a late tap does not throw;
                // embedded in a screen it pops the back stack, or does nothing once detached.
                if (getShowsDialog()) {
                    dismissAllowingStateLoss();
                } else if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });
        return view;
    }
}
