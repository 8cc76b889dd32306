/*
 * Builds one dialog view in one of two modes, chosen by whether arguments were set. With
 * arguments, the title, message and button texts come from the bundle, details from setDetails are
 * appended to the message, and a countdown may hold the positive button disabled. Without
 * arguments, the application's push title and content lists are shown and a click clears them. The
 * detail fields and the remaining countdown survive recreation through onSaveInstanceState and
 * onCreate, but the two listeners are held only in memory. Every click ends in close(), which
 * picks dismissal or a back-stack pop depending on how the fragment was added.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.QuitListener;

import java.util.ArrayList;

/**
 * Message dialog: a title, a message and up to three buttons whose click is handed to the
 * listener with the dialog's tag (positive = onLoadingStarted, negative = onLoadingFailed, neutral
 * = onLoadingComplete; the view passed is the check box when one is shown, else the button).
 * Without texts (newInstance()) it shows the push messages received since they were last read,
 * and closing it tells the quit listener.
 */
public class MessageDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public interface Listener {
        void onLoadingStarted(String tag, View view);

        void onLoadingFailed(String tag, View view);

        void onLoadingComplete(String tag, View view);
    }

    /**
     * Set by setListener; stays null unless the caller sets it, and onClick then skips the
     * callback but still closes.
     */
    private Listener listener;
    private QuitListener quitListener;
    private boolean showCheckBox;
    /**
     * The three detail strings and delaySec come from setDetails and are written to and read from
     * the saved state, so they survive a configuration change.
     */
    private String detailObject;
    private String detailMessage;
    private String detailBookName;
    /**
     * Counts down once per second while the countdown runs, so a saved state holds the seconds
     * still left rather than the starting value.
     */
    private int delaySec;

    private CheckBox checkBox;
    private Button positiveButton;
    /**
     * Carries the one-second countdown ticks; onDestroyView removes every pending tick.
     */
    private final Handler handler = new Handler();

    // Push messages shown here (no tag).
    public static MessageDialogFragment newInstance() {
        // No arguments bundle is set, so getArguments() returns null, which is the test
        // onCreateView and onClick use to choose push-message mode.
        return new MessageDialogFragment();
    }

    public static MessageDialogFragment newInstance(String tag, String title, String msg, String positive, String negative,
                                                    boolean cancelable, boolean cancelOnTouchOutside) {
        // Passing a null neutral text makes bindText hide the neutral button, so this form shows
        // at most two buttons.
        return newInstance(tag, title, msg, positive, negative, null, cancelable, cancelOnTouchOutside);
    }

    public static MessageDialogFragment newInstance(String tag, String title, String msg, String positive, String negative,
                                                    String neutral, boolean cancelable, boolean cancelOnTouchOutside) {
        MessageDialogFragment f = new MessageDialogFragment();
        Bundle args = new Bundle();
        // These keys are read back in onCreate ("cancelable"), onActivityCreated ("outside"),
        // onCreateView (texts) and onClick ("tag").
        args.putString("tag", tag);
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putString("neutral", neutral);
        args.putBoolean("cancelable", cancelable);
        args.putBoolean("outside", cancelOnTouchOutside);
        f.setArguments(args);
        return f;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setQuitListener(QuitListener quitListener) {
        this.quitListener = quitListener;
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    /**
     * What the message is about (an item and its book) and a wait: the positive button only
     * becomes usable after delaySec seconds.
     */
    public void setDetails(String object, String msg, int delaySec, String bookName) {
        this.detailObject = object;
        this.detailMessage = msg;
        this.delaySec = delaySec;
        this.detailBookName = bookName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // In push mode there are no arguments, so the dialog keeps the default cancelable
            // setting.
            setCancelable(args.getBoolean("cancelable"));
        }
        // Only a recreated fragment has saved state; these values replace the empty fields left
        // after recreation because setDetails is not called again then.
        if (savedInstanceState != null) {
            showCheckBox = savedInstanceState.getBoolean("showCheckBox");
            detailObject = savedInstanceState.getString("detailObject");
            detailMessage = savedInstanceState.getString("detailMessage");
            detailBookName = savedInstanceState.getString("detailBookName");
            delaySec = savedInstanceState.getInt("delaySec");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        Bundle args = getArguments();
        TextView titleView = (TextView) view.findViewById(R.id.tv_message_title);
        TextView msgView = (TextView) view.findViewById(R.id.tv_message_content);
        checkBox = (CheckBox) view.findViewById(R.id.cb_message);
        positiveButton = (Button) view.findViewById(R.id.btn_message_positive);
        Button negativeButton = (Button) view.findViewById(R.id.btn_message_negative);
        Button neutralButton = (Button) view.findViewById(R.id.btn_message_neutral);

        if (args == null) {
            // The push messages, newest last.
            ArrayList<String> titles = VVPApplication.instance.pushTitles;
            ArrayList<String> contents = VVPApplication.instance.pushContents;
            StringBuilder sb = new StringBuilder();
            // The titles list drives the loop; a title with no matching content gets an empty
            // line. For example, titles [A, B] and contents [a] give "A\na\n\nB\n".
            for (int i = 0; i < titles.size(); i++) {
                if (sb.length() > 0) sb.append("\n\n");
                sb.append(titles.get(i)).append('\n').append(i < contents.size() ? contents.get(i) : "");
            }
            titleView.setText(R.string.message_dialog_push_title);
            // An empty builder means no push messages have arrived since the lists were last
            // cleared, so the no-messages text is shown instead.
            msgView.setText(sb.length() == 0 ? getString(R.string.message_dialog_no_push) : sb.toString());
            positiveButton.setText(R.string.message_dialog_close);
            positiveButton.setOnClickListener(this);
            // Push mode offers only the close button; the negative and neutral buttons are hidden.
            negativeButton.setVisibility(View.GONE);
            neutralButton.setVisibility(View.GONE);
            return view;
        }

        bindText(titleView, args.getString("title"));
        String msg = args.getString("msg");
        // Non-empty details are added after the message, one per line, in the order book name,
        // item, detail message. For example, msg "Download?", book "Math", item null and message
        // "Ch 2" give "Download?\nMath\nCh 2".
        if (detailObject != null || detailMessage != null || detailBookName != null) {
            StringBuilder sb = new StringBuilder(msg == null ? "" : msg);
            for (String s : new String[]{detailBookName, detailObject, detailMessage}) {
                if (!TextUtils.isEmpty(s)) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(s);
                }
            }
            msg = sb.toString();
        }
        bindText(msgView, msg);
        bindText(positiveButton, args.getString("positive"));
        bindText(negativeButton, args.getString("negative"));
        bindText(neutralButton, args.getString("neutral"));
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        // The check box shows only when setShowCheckBox(true) was called, or restored from saved
        // state, before the view was built.
        checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        if (delaySec > 0) {
            // The label comes from the arguments, so the countdown text wraps the same positive
            // text that bindText set.
            startCountdown(args.getString("positive"), delaySec);
        }
        return view;
    }

    /**
     * Each call shows the label with the seconds left, disables the button and posts the next call
     * one second later with one second less. With delaySec 3, the button reads 3, then 2, then 1,
     * and at 0 it is enabled with the plain label.
     */
    private void startCountdown(final String label, final int seconds) {
        if (seconds <= 0) {
            positiveButton.setEnabled(true);
            positiveButton.setText(label);
            return;
        }
        positiveButton.setEnabled(false);
        positiveButton.setText(getString(R.string.message_dialog_countdown, label, seconds));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Storing the remaining seconds here is what lets onSaveInstanceState resume a
                // countdown after recreation.
                delaySec = seconds - 1;
                // positiveButton is null once onDestroyView has run, so a tick that still fires
                // does not touch a destroyed view.
                if (positiveButton != null) startCountdown(label, delaySec);
            }
        }, 1000);
    }

    /**
     * An empty or null text hides the view instead of showing a blank one; nothing makes it
     * visible again, because each onCreateView inflates fresh views.
     */
    private static void bindText(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // getDialog() is null when the fragment is embedded in a page rather than shown as a
        // dialog, and in push mode there is no "outside" flag to apply.
        if (getDialog() != null && args != null) {
            getDialog().setCanceledOnTouchOutside(args.getBoolean("outside"));
        }
    }

    @Override
    public void onClick(View v) {
        Bundle args = getArguments();
        // Clearing the shared lists marks the push messages as read, so the next push-mode dialog
        // starts empty.
        if (args == null) {
            VVPApplication.instance.pushTitles.clear();
            VVPApplication.instance.pushContents.clear();
            close();
            return;
        }
        String tag = args.getString("tag");
        // When the check box is shown, the listener gets it instead of the button so it can read
        // the checked state; the button id still decides which callback runs.
        View shown = showCheckBox ? checkBox : v;
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.btn_message_positive) {
                listener.onLoadingStarted(tag, shown);
            } else if (id == R.id.btn_message_negative) {
                listener.onLoadingFailed(tag, shown);
            } else {
                listener.onLoadingComplete(tag, shown);
            }
        }
        close();
    }

    // A floating dialog is dismissed; one added into a page container leaves it by the back stack.
    private void close() {
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
        // The quit listener runs after either way of closing, in push mode and in tagged mode
        // alike.
        if (quitListener != null) {
            quitListener.onQuit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showCheckBox", showCheckBox);
        outState.putString("detailObject", detailObject);
        outState.putString("detailMessage", detailMessage);
        outState.putString("detailBookName", detailBookName);
        outState.putInt("delaySec", delaySec);
    }

    @Override
    public void onDestroyView() {
        // Pending ticks are dropped before the view goes away; nulling the button also stops any
        // tick that ran anyway.
        handler.removeCallbacksAndMessages(null);
        positiveButton = null;
        super.onDestroyView();
    }
}
