/*
 * Shows an ad notice through the base dialog's title, message and cancel button. OK tells the
 * listener, if one was set, and then closes. Without setAdListener, OK only closes.
 */
package com.bravano.vvportal.fragment;

import cn.touchv.aj37cv1.R;

/**
 * An advertisement notice: "view" hands the choice to the ad listener, "close" just closes.
 */
public class AdDialogFragment extends SimpleDialogFragment {

    public interface AdListener {
        void onAdClicked();
    }

    private AdListener adListener;

    public static AdDialogFragment newInstance() {
        return new AdDialogFragment();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.ad_dialog_title);
    }

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.ad_dialog_message);
    }

    @Override
    protected boolean hasCancel() {
        return true;
    }

    @Override
    protected void onOk() {
        if (adListener != null) adListener.onAdClicked();
        quit();
    }
}
