/*
 * Template for notice pages. onCreateView inflates a fixed layout, fills the title and message
 * from overridable getters, and wires both buttons to onOk and onCancel. It then hides the cancel
 * button unless hasCancel returns true, and calls onViewReady last so subclasses can add to or
 * change the view. By default both buttons simply call quit.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

/**
 * A notice page in a dialog's place: a message and an OK button that closes it. The other
 * notice pages (confirm, choice, info, activate, ad) build on it with their own texts and buttons.
 */
public class SimpleDialogFragment extends PageFragment {
    /**
     * These views are protected so subclasses can change them in onViewReady; they stay null until
     * onCreateView runs.
     */
    protected TextView messageView;
    protected Button okButton;
    protected Button cancelButton;

    public static SimpleDialogFragment newInstance() {
        return new SimpleDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_dialog, container, false);
        bindTitle(view, getTitle());
        messageView = (TextView) view.findViewById(R.id.tv_simple_dialog_message);
        okButton = (Button) view.findViewById(R.id.btn_simple_dialog_ok);
        cancelButton = (Button) view.findViewById(R.id.btn_simple_dialog_cancel);
        messageView.setText(getMessage());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        // The cancel listener is attached even when the button is hidden, so a subclass that shows
        // the button later needs no extra wiring.
        cancelButton.setVisibility(hasCancel() ? View.VISIBLE : View.GONE);
        // Runs after the texts, listeners and visibility are set, so an override here can replace
        // any of them.
        onViewReady(view);
        return view;
    }

    protected String getTitle() {
        return getString(R.string.simple_dialog_title);
    }

    protected CharSequence getMessage() {
        return getString(R.string.simple_dialog_message);
    }

    protected boolean hasCancel() {
        return false;
    }

    protected void onViewReady(View view) {
    }

    protected void onOk() {
        quit();
    }

    protected void onCancel() {
        quit();
    }
}
