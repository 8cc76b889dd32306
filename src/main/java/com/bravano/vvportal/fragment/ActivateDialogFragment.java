/*
 * Lets the member type an activation code and redeems it with the server. onOk trims the input,
 * checks the network, disables the OK button and sends the request. On success the response is
 * parsed on the app's executor, with a database connection opened and closed around it. A purchase
 * broadcast and a purchase sync follow only when the parse reports activation. Every outcome ends
 * in showResult, which posts to the main thread to re-enable the button, show a toast and, on
 * activation, close.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Announcement;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activation code entry: the code is sent to the server, and the items it unlocks are stored as
 * the member's purchases. As a page of its own (independent) or in a dialog's place.
 */
public class ActivateDialogFragment extends SimpleDialogFragment {
    // parseBuyStatus's answer when an entry was activated (status 1 or 4005).
    private static final int ACTIVATED = -11111;
    /**
     * Looked up in onViewReady; onOk reads it, so the view must be ready before OK is handled.
     */
    private EditText codeInput;
    /**
     * Results arrive on the executor or the request's callback thread, so UI changes are posted
     * through this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ActivateDialogFragment newInstance(boolean independent) {
        ActivateDialogFragment f = new ActivateDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("independent", independent);
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.activate_title);
    }

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.activate_message);
    }

    @Override
    protected boolean hasCancel() {
        return true;
    }

    @Override
    protected void onViewReady(View view) {
        codeInput = (EditText) view.findViewById(R.id.et_simple_dialog);
        codeInput.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onOk() {
        String code = codeInput.getText().toString().trim();
        // A blank or all-space code does nothing: no request, and the button stays enabled.
        if (TextUtils.isEmpty(code)) return;
        if (!ServerApi.isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays disabled until showResult runs, so repeated taps can't send the same code twice.
        okButton.setEnabled(false);
        ServerApi.requestActivate(code, new ResponseCallback() {
            @Override
            public void onSuccess(final String result, final Map<String, String> head) {
                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Stays MIN_VALUE if parsing throws, which differs from ACTIVATED and so
                        // counts as a failure.
                        int status = Integer.MIN_VALUE;
                        DbConnection db = DbConnectionManager.getInstance().openDatabase();
                        try {
                            status = ResponseParser.parseBuyStatus(db, result, null, false, new ArrayList<Announcement>(),
                                    new HashMap<String, Integer>(), head);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        } finally {
                            // Closed in finally so the connection is released even when parsing
                            // throws.
                            DbConnectionManager.getInstance().closeDatabase();
                        }
                        if (status == ACTIVATED) {
                            BroadcastSender.sendGotPurchase();
                            // The full records, with the items' names, as after other activations.
                            PayHelper.syncPurchases(VVPApplication.instance.user.id);
                        }
                        showResult(status == ACTIVATED);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed request skips the executor; showResult still posts to the main thread.
                showResult(false);
            }
        });
    }

    private void showResult(final boolean activated) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view is gone if the fragment was torn down while waiting; nothing is touched
                // then, not even the toast.
                if (getView() == null) return;
                okButton.setEnabled(true);
                // Uses the application context, so the toast does not depend on the fragment's
                // activity.
                Toast.makeText(VVPApplication.instance, activated ? R.string.activate_done : R.string.activate_failed, Toast.LENGTH_SHORT).show();
                if (activated) quit();
            }
        });
    }
}
