/*
 * Shows the address that a new account must confirm and lets the user either ask the server to
 * send the activation email again or leave for sign-in. initView reads the stored account email
 * into the label. The finish button starts a resend request; a progress dialog wraps the call, and
 * the outcome appears in a result dialog that closes itself after two seconds. The pending request
 * is kept in resendDisposable so that onDestroyView can cancel it once the view is gone.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.ActivityUtils;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.dialog.ResultHintDialog;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.ErrorConsumer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class SignUpVerifyEmailFragment extends BaseFragment {

    @BindView(R.id.tv_email)
    TextView tvEmail;
    @BindView(R.id.btn_finish)
    Button btnFinish;
    @BindView(R.id.tv_return_to_login)
    TextView tvReturnToLogin;

    private ResultHintDialog signupDialog;
    private Disposable resendDisposable;

    public static SignUpVerifyEmailFragment newInstance() {
        return new SignUpVerifyEmailFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sign_up_verify_email;
    }

    @Override
    protected void initData() {
        // do nothing
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // get email address
        String emailAddress = AccountPrefs.getInstance().getAccountEmailAddress().trim();

        // show email address
        tvEmail.setText(emailAddress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing the request stops its success handler from opening a dialog for a fragment
        // whose view is destroyed. The null check covers leaving before any resend was requested.
        if (resendDisposable != null && !resendDisposable.isDisposed()) {
            resendDisposable.dispose();
        }
    }

    @OnClick({R.id.btn_finish, R.id.tv_return_to_login})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // The button bound to btn_finish does not close anything here; it triggers the
            // activation email resend.
            case R.id.btn_finish:
                requestResendActivationEmail();
                break;
            case R.id.tv_return_to_login:
                // goto account sign in activity
                ActivityUtils.startActivity(AccountSignInActivity.class);
                // finish current sign up activity
                getActivity().finish();
                break;
        }
    }

    private void requestResendActivationEmail() {
        Log.d("VerifyEmailFragment", "requestResendActivationEmail() called");
        String emailAddress = AccountPrefs.getInstance().getAccountEmailAddress();
        // doFinally dismisses the progress dialog on success, on error and on disposal alike. Any
        // result code other than ERROR_SUCCESS shows the failure variant of the result dialog,
        // while thrown errors go to ErrorConsumer instead.
        resendDisposable = apiService.registerResendActivationEmail(emailAddress)
                .compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(f -> showProgressDialog(getString(R.string.request_resend_activation_email_running)))
                .doFinally(() -> dismissProgressDialog())
                .subscribe(r -> showResendResultDialog(r.getResultCode() == ErrorCode.ERROR_SUCCESS),
                        new ErrorConsumer()
                );

    }

    private void showResendResultDialog(boolean success) {
        signupDialog = new ResultHintDialog(getActivity(), success);
        signupDialog.show();

        // auto dismiss dialog after the period of time
        Observable.timer(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    // The dialog may already have been closed by the user. Clearing the field
                    // afterwards lets a later check see that no dialog is open.
                    if (signupDialog != null && signupDialog.isShowing()) {
                        signupDialog.dismiss();
                        signupDialog = null;
                    }
                });
    }
}
