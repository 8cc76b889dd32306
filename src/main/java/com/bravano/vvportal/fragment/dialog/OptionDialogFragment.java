/*
 * Shows a titled list built from the app_options string array and reports the tapped row by its
 * position. No arguments or saved state are involved: the listener set by setOptionListener is
 * called, then close() dismisses a floating dialog or pops the back stack when the fragment was
 * embedded.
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

/**
 * The app's options (search, messages, activation code, book packages): the one picked goes to the option listener
 * by its index (OPTION_*), then the dialog closes.
 */
public class OptionDialogFragment extends BaseDialogFragment {
    /**
     * These values match row positions, so they hold only while R.array.app_options keeps search,
     * messages, activation and book packages in this order.
     */
    public static final int OPTION_SEARCH = 0;
    public static final int OPTION_MESSAGES = 1;
    public static final int OPTION_ACTIVATE = 2;
    public static final int OPTION_BOOK_SETS = 3;

    public interface OptionListener {
        void onOptionSelected(int option);
    }

    private OptionListener optionListener;

    public static OptionDialogFragment newInstance() {
        return new OptionDialogFragment();
    }

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_options, container, false);
        ((TextView) view.findViewById(R.id.tv_options_title)).setText(R.string.options_title);
        ListView list = (ListView) view.findViewById(R.id.lv_options);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.app_options)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row position is passed as is; a listener left unset makes the tap just close
                // the dialog.
                if (optionListener != null) optionListener.onOptionSelected(position);
                close();
            }
        });
        return view;
    }

    private void close() {
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
