/*
 * No-op implementation of MessageDialogFragment.Listener. All three image-loading callbacks have
 * empty bodies, so a caller can pass it when no reaction is needed.
 */
package com.bravano.vvportal.action;

import android.view.View;

import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;

public class EmptyDialogListener implements MessageDialogFragment.Listener {
    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view) {

    }
}
