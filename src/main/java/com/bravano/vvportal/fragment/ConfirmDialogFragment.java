/*
 * Fills in SimpleDialogFragment's title, message and cancel choice. Each button hook reports a
 * boolean to the listener, if one is set, and then closes the dialog.
 */
package com.bravano.vvportal.fragment;

import cn.touchv.aj37cv1.R;

/**
 * A confirmation in a dialog's place: OK or cancel, handed to the confirm listener, then closed.
 */
public class ConfirmDialogFragment extends SimpleDialogFragment {

    public interface ConfirmListener {
        void onConfirm(boolean confirmed);
    }

    /**
     * Not kept in the arguments; when it is null, either button still closes the dialog.
     */
    private ConfirmListener confirmListener;

    public static ConfirmDialogFragment newInstance() {
        return new ConfirmDialogFragment();
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.confirm_dialog_title);
    }

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.confirm_dialog_message);
    }

    @Override
    protected boolean hasCancel() {
        // Asks the base dialog for a cancel choice, which leads to onCancel.
        return true;
    }

    @Override
    protected void onOk() {
        if (confirmListener != null) confirmListener.onConfirm(true);
        quit();
    }

    @Override
    protected void onCancel() {
        if (confirmListener != null) confirmListener.onConfirm(false);
        quit();
    }
}
