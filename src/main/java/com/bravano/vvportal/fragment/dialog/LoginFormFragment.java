/*
 * Drives sign-in through request callbacks and broadcasts. Each button in onClick starts a server
 * or SDK call whose callback hands the outcome to a broadcaster. LoginReceiver, registered for the
 * view's lifetime, turns the resulting actions into state text, re-enabled buttons, or a call to
 * onLoggedIn. onLoggedIn announces the sign-in and may start all downloads; finish then reports to
 * the listener and closes the form, either as a dialog or by popping the back stack. Subclasses
 * reuse the form through the static arguments builder and by overriding onLoggedIn.
 */
package com.bravano.vvportal.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.bookops.LoginBroadcaster;
import com.bravano.vvportal.bookops.RegisterResultBroadcaster;
import com.bravano.vvportal.bookops.ThirdLoginHelper;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.holder.item.ObjectHolder;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.util.BroadcastSender;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Map;

/**
 * Sign-in form: account and password go to the server; the member it answers with becomes current
 * (LoginBroadcaster), the app is told ("login_success"), and the listener gets the outcome. Shown
 * in the login container of the screen, or floating (LoginDialogFragment). The same account and
 * password can be registered (RegisterResultBroadcaster), a QQ user signs in through the QQ SDK
 * (ThirdLoginHelper), and one asked to bind a phone ("third_login_bind_pn") gives it here; one
 * whose member is signed in elsewhere ("third_login_kick_member") is told so.
 */
public class LoginFormFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Called from finish: true after a sign-in, false when the user cancels.
     */
    public interface Listener {
        void onLoginResult(boolean success);
    }

    /**
     * Tag passed to ServerApi with both the login and the register requests.
     */
    private static final String TAG_REQUEST = "LoginFormFragment";
    private Listener listener;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView stateView;
    private Button loginButton;
    private Button registerButton;
    private EditText phoneInput;
    private Button bindButton;
    /**
     * Registered in onCreateView and removed in onDestroyView, so outcomes that arrive while the
     * view is gone are not handled.
     */
    private LoginReceiver receiver;

    public static LoginFormFragment newInstance(int state, boolean downloadAfterLogin) {
        LoginFormFragment f = new LoginFormFragment();
        f.setArguments(arguments(null, state, downloadAfterLogin));
        return f;
    }

    /**
     * Package-level so the subclasses build the same bundle. A null or empty title makes the form
     * show login_title.
     */
    static Bundle arguments(String title, int state, boolean downloadAfterLogin) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("state", state);
        args.putBoolean("downloadAfterLogin", downloadAfterLogin);
        return args;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.tv_login_title);
        // Arguments can be absent when the form is created directly; the title then falls back to
        // the default string.
        String title = getArguments() != null ? getArguments().getString("title") : null;
        titleView.setText(TextUtils.isEmpty(title) ? getString(R.string.login_title) : title);
        accountInput = (EditText) view.findViewById(R.id.et_login_account);
        passwordInput = (EditText) view.findViewById(R.id.et_login_password);
        stateView = (TextView) view.findViewById(R.id.tv_login_state);
        loginButton = (Button) view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        view.findViewById(R.id.btn_login_cancel).setOnClickListener(this);
        registerButton = (Button) view.findViewById(R.id.btn_login_register);
        registerButton.setOnClickListener(this);
        phoneInput = (EditText) view.findViewById(R.id.et_login_phone);
        bindButton = (Button) view.findViewById(R.id.btn_login_bind);
        bindButton.setOnClickListener(this);
        view.findViewById(R.id.btn_login_qq).setOnClickListener(this);

        receiver = new LoginReceiver();
        // The filter covers every outcome the three flows broadcast: password login, registration
        // step one and QQ login.
        IntentFilter filter = new IntentFilter("login_worker_success");
        filter.addAction("login_worker_fail");
        filter.addAction("register_one_success");
        filter.addAction("register_one_fail");
        filter.addAction("third_login_bind_pn");
        filter.addAction("third_login_success");
        filter.addAction("third_login_fail");
        filter.addAction("third_login_kick_member");
        BroadcastSender.registerReceiver(receiver, filter);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Cancel, bind and QQ are handled first because none of them uses the account and password
        // fields.
        if (v.getId() == R.id.btn_login_cancel) {
            finish(false);
            return;
        }
        if (v.getId() == R.id.btn_login_bind) {
            bindPhone();
            return;
        }
        if (v.getId() == R.id.btn_login_qq) {
            loginWithQq();
            return;
        }
        // The account is trimmed but the password is taken as typed, so spaces around a password
        // count as part of it.
        final String account = accountInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();
        // Register and login both need both fields and then a network connection, checked in that
        // order; a failed check only sets the state text and sends nothing.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            stateView.setText(R.string.login_missing);
            return;
        }
        if (!ServerApi.isNetworkConnected()) {
            stateView.setText(R.string.network_error);
            return;
        }
        if (v.getId() == R.id.btn_login_register) {
            register(account, password);
            return;
        }
        // The button stays disabled until LoginReceiver sees login_worker_success or
        // login_worker_fail, so repeated taps send only one request.
        loginButton.setEnabled(false);
        stateView.setText(R.string.login_running);
        ServerApi.login(TAG_REQUEST, account, password, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> head) {
                // The reply, its headers and the credentials go to LoginBroadcaster; the form
                // learns the outcome only from the broadcast that follows.
                LoginBroadcaster.loginInBackground(head, result, account, password);
            }

            @Override
            public void onFailure(Throwable error) {
                // A transport failure is reported as a failed login with code 0, so it reaches the
                // receiver the same way a server refusal does.
                LoginBroadcaster.broadcastLoginFail(0);
            }
        });
    }

    // Registration, step one (flag 40); the outcome comes back as "register_one_success".
    private void register(String account, String password) {
        // The button is re-enabled by a register_one broadcast or by onFailure.
        registerButton.setEnabled(false);
        ServerApi.register(TAG_REQUEST, account, password, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> head) {
                RegisterResultBroadcaster.runRegisterOne(40, result, head);
            }

            @Override
            public void onFailure(Throwable error) {
                registerButton.setEnabled(true);
                // Reading the string through the view's context does not depend on the fragment
                // still being attached when the callback runs.
                stateView.setText(stateView.getContext().getString(R.string.login_register_failed, 0));
            }
        });
    }

    // QQ sign-in: the SDK's login result goes to ThirdLoginHelper; its outcome comes back as
    // "third_login_success", "third_login_bind_pn", "third_login_kick_member" or "third_login_fail".
    private void loginWithQq() {
        stateView.setText(R.string.login_running);
        // A new SDK instance is created on each tap, using the app id from resources. The listener
        // keeps it so ThirdLoginHelper can use it.
        final Tencent tencent = Tencent.createInstance(getString(R.string.qq_app_id), getActivity());
        tencent.login(getActivity(), "get_user_info", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                ThirdLoginHelper.loginWithQq(tencent, new ObjectHolder(response));
            }

            @Override
            public void onError(UiError e) {
                // An SDK error and a user cancel are both reported as a failed third-party login,
                // which shows login_failed with code 0.
                ThirdLoginHelper.broadcastLoginFail();
            }

            @Override
            public void onCancel() {
                ThirdLoginHelper.broadcastLoginFail();
            }
        });
    }

    // Sends the phone for the QQ user in thirdUser (72922) off the main thread, as the QQ login
    // does; its answer is handled as that login's.
    private void bindPhone() {
        final String phone = phoneInput.getText().toString().trim();
        // With an empty phone the form only asks again; nothing is sent.
        if (TextUtils.isEmpty(phone)) {
            stateView.setText(R.string.login_bind_ask);
            return;
        }
        bindButton.setEnabled(false);
        stateView.setText(R.string.login_running);
        // The request is made on the app's executor; the UI changes only through the broadcasts
        // that follow.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean sent = ServerApi.bindPhone(phone, new ResponseCallback() {
                    @Override
                    public void onSuccess(String result, Map<String, String> head) {
                        // thirdUser is read when the reply arrives and must be set by then, or
                        // this throws. The reply is then completed as a QQ login using that user's
                        // token and profile.
                        AppInfo u = VVPApplication.instance.thirdUser;
                        ThirdLoginHelper.loginWithServer(head, result, u.loginToken, u.type, u.provinceId, u.sex,
                                u.nickname, VVPApplication.instance.thirdUserLogo);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        ThirdLoginHelper.broadcastLoginFail();
                    }
                });
                // A false return means no request went out and no callback will come. The failure
                // is broadcast here so the receiver re-enables the bind button.
                if (!sent) {
                    ThirdLoginHelper.broadcastLoginFail();
                }
            }
        });
    }

    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, by prefix, so it covers both register_one_success and
            // register_one_fail.
            if (action.startsWith("register_one")) {
                registerButton.setEnabled(true);
                // The server's code: 1 registered, anything else an error code.
                int code = "register_one_success".equals(action)
                        ? intent.getIntExtra("key_worker_data", 0) : intent.getIntExtra("key_worker_error_code", 0);
                // For example, register_one_fail carrying error code 5 shows login_register_failed
                // with 5, and a missing extra gives 0.
                stateView.setText(code == 1 ? getString(R.string.login_registered) : getString(R.string.login_register_failed, code));
                return;
            }
            if ("third_login_bind_pn".equals(action)) {
                // Reveals the phone field and bind button for the bind step and makes sure the
                // button can be pressed.
                phoneInput.setVisibility(View.VISIBLE);
                bindButton.setVisibility(View.VISIBLE);
                bindButton.setEnabled(true);
                stateView.setText(R.string.login_bind_ask);
                return;
            }
            if ("third_login_success".equals(action)) {
                onLoggedIn();
                return;
            }
            if ("third_login_fail".equals(action)) {
                // Re-enabling bind here lets a failed bind or QQ attempt be retried.
                bindButton.setEnabled(true);
                stateView.setText(getString(R.string.login_failed, 0));
                return;
            }
            if ("third_login_kick_member".equals(action)) {
                // The member is signed in on another device (1216), as a password sign-in reports it.
                stateView.setText(getString(R.string.login_failed, 1216));
                return;
            }
            // Only login_worker_success and login_worker_fail reach this point, since every other
            // action in the filter has already returned.
            loginButton.setEnabled(true);
            // The server's status: 1 signed in, anything else an error code.
            int status = "login_worker_success".equals(intent.getAction())
                    ? intent.getIntExtra("key_worker_data", 0) : intent.getIntExtra("key_worker_error_code", 0);
            // For example, login_worker_success carrying 1 signs in, while login_worker_fail with
            // error code 1216 shows login_failed with 1216.
            if (status == 1) {
                onLoggedIn();
            } else {
                stateView.setText(getString(R.string.login_failed, status));
            }
        }
    }

    /**
     * Overridable; subclasses do their own steps and then call this. The sign-in broadcast goes
     * out before finish, so it is sent before the listener is told and the form closes.
     */
    protected void onLoggedIn() {
        LoginBroadcaster.broadcastLogin();
        // Without arguments, downloadAfterLogin is treated as false and no downloads start.
        if (getArguments() != null && getArguments().getBoolean("downloadAfterLogin")) {
            DownloadDispatcher.startAllDownloads();
        }
        finish(true);
    }

    private void finish(boolean success) {
        if (listener != null) {
            listener.onLoginResult(success);
        }
        // A form shown as a dialog is dismissed with dismissAllowingStateLoss, which does not
        // throw if state is already saved. A form shown in a container pops the back stack
        // instead.
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        // The receiver updates this view's widgets, so it is removed together with the view.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
