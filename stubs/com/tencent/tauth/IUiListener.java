/*
 * Stand-in for the Tencent QQ open SDK's com.tencent.tauth.IUiListener: the callback of an SDK call.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
