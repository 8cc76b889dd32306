/*
 * A non-cancellable dialog that only inflates the pay-progress layout.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseDialogFragment;

/**
 * Shown while an order is placed (PayHelper); it can't be cancelled, PayHelper dismisses it.
 */
public class PayProgressDialog extends BaseDialogFragment {

    public static PayProgressDialog newInstance() {
        PayProgressDialog dialog = new PayProgressDialog();
        // Not cancellable, so the back key and a touch outside leave it open until it is dismissed
        // in code.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pay_progress, container, false);
    }
}
